/*
 * Shows the product manual as a single image from the app's assets inside a WebView, choosing a
 * Chinese or English picture from the current locale. onCreate must run initComponent before
 * loadHtmlCode because the WebView is looked up there, and initHtmlCode before loadHtmlCode
 * because it builds the HTML that gets loaded. The back button simply finishes.
 */
package com.lorrevio.coolcamhbplus;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.jwzh.ipcam.main.R;
import com.lorrevio.coolcamhbplus.util.LogUtil;

import java.util.Locale;

public class Product_Introduction extends SherlockActivity {

    private ImageButton btnBack;
    private WebView wvDirectionForUse;
    private String strHtml;
    private String pictureName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.product_introduction);

        LogUtil.logForClassSimpleName(this);

        initComponent();
        initHtmlCode();
        loadHtmlCode();
    }

    /**
     * Checks only the language part of the locale, so any Chinese locale, such as zh_TW, gets the
     * Chinese image.
     */
    private boolean isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    private void backPreviousActivity() {
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initComponent() {
        wvDirectionForUse = (WebView) this.findViewById(R.id.wvDirectionForUse);
        wvDirectionForUse.getSettings().setJavaScriptEnabled(true); // support
        // js
        wvDirectionForUse.getSettings().setSupportZoom(true); // set support
        // zoom
        wvDirectionForUse.getSettings().setBuiltInZoomControls(true); //
        // display zoom icon

        wvDirectionForUse.getSettings().setUseWideViewPort(true);
        wvDirectionForUse.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Together with the wide viewport set above, overview mode zooms the page out to fit the
        // screen width, and the zoom settings let the user enlarge the image again.
        wvDirectionForUse.getSettings().setLoadWithOverviewMode(true);

        wvDirectionForUse.setWebViewClient(new WebViewClientDemo());

        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Product_Introduction.this.backPreviousActivity();
            }
        });
    }

    private void initHtmlCode() {
        // 取得使用何种语言的使用说明
        if (isZh()) {
            // Chinese
            pictureName = "productmanualen0301_zh.png";
        } else {
            // English
            pictureName = "productmanualen0301.png";
        }

        // use asset image
        strHtml = "<img alt=\"Cool Cam使用说明\" src=\"file:///android_asset/" + pictureName + "\" />";
    }

    private void loadHtmlCode() {
        // The base URL is null, so the image is reached through the absolute asset URL in its src
        // attribute.
        wvDirectionForUse.loadDataWithBaseURL(null, strHtml, "text/html", "utf-8", null);
    }

    /**
     * Loads every link in this same WebView instead of handing it to another app; returning true
     * tells the WebView the load was handled here.
     */
    private class WebViewClientDemo extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
