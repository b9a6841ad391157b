/*
 * Shows stored snapshots in a swipeable gallery and lets the user delete the one on screen.
 * onCreate wires the action bar's back and delete buttons, shows the static PhotoListEntry list
 * through AdapterUtil.QGalleryAdapter and jumps to the filePosition extra. Deleting asks for
 * confirmation, removes the selected item through the adapter and reports the outcome in a toast.
 * Turning to landscape hides the action bar and hint and goes full screen; portrait reverses this.
 * Leaving by the back key, the back button or a delete at position 0 sets RESULT_OK first.
 */
package com.lorrevio.coolcamhbplus;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jwzh.ipcam.main.R;
import com.lorrevio.coolcamhbplus.mode.PhotoListEntry;
import com.lorrevio.coolcamhbplus.mode.QScreenWHEntry;
import com.lorrevio.coolcamhbplus.util.AdapterUtil;
import com.lorrevio.coolcamhbplus.util.LogUtil;
import com.lorrevio.coolcamhbplus.view.QGallery;

public class PhotoViewerActivity extends Activity implements View.OnClickListener {

    private QGallery photoQGallery;
    private TextView tvZoomOrRestoreHint;
    private PhotoListEntry photoListEntry;
    private ActionBar actionBar;
    private AdapterUtil.QGalleryAdapter galleryAdapter;
    private Button btnBack;
    private int filePosition;
    private boolean isFullScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        LogUtil.logForClassSimpleName(this);

        super.onCreate(savedInstanceState);

        actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);

        // The title-bar views belong to the action bar's custom view, which is why they can be
        // found before setContentView.
        ImageButton bar_btn = (ImageButton) findViewById(R.id.bar_btn);
        bar_btn.setBackgroundResource(R.drawable.btn_delete_switch);
        bar_btn.setVisibility(View.VISIBLE);

        bar_btn.setOnClickListener(this);

        TextView tv = (TextView) findViewById(R.id.bar_text);
        tv.setText(this.getText(R.string.ctxViewSnapshot));

        btnBack = (Button) findViewById(R.id.btnLeft);
        btnBack.setBackgroundResource(R.drawable.btn_selector_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setEnabled(true);
        btnBack.setOnClickListener(this);

        System.gc();

        this.setContentView(R.layout.activity_photo_view);

        // get param
        Intent i = getIntent();
        // Extras must be present; a missing filePosition reads as 0, the first photo.
        filePosition = i.getExtras().getInt("filePosition");

        // The photo list comes from the static instance rather than the intent, so it must be
        // filled before this screen starts.
        photoListEntry = PhotoListEntry.photoListEntryInstance;

        tvZoomOrRestoreHint = (TextView) findViewById(R.id.tvZoomOrRestoreHint);
        photoQGallery = (QGallery) findViewById(R.id.photoQGallery);
        photoQGallery.setVerticalFadingEdgeEnabled(false);
        photoQGallery.setHorizontalFadingEdgeEnabled(false);

        galleryAdapter = new AdapterUtil.QGalleryAdapter(this, photoListEntry);
        photoQGallery.setAdapter(galleryAdapter);
        photoQGallery.setSelection(filePosition);

        // The display size is handed to QScreenWHEntry; the returned instance is not kept here.
        final int screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        final int screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        QScreenWHEntry.getScreenWHEntryInstance(screenWidth, screenHeight);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                quitTheActivity();
                break;
            // Deletion happens only on the positive button; the negative button falls to the
            // default branch and the dialog just closes.
            case R.id.bar_btn: {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                int location = photoQGallery.getSelectedItemPosition();
                                LogUtil.logD(PhotoViewerActivity.this, "location = " + location);
                                // The adapter reports whether the removal worked, and the toast
                                // reflects that result.
                                if (galleryAdapter.removeChildViewAtPosition(location)) {
                                    Toast.makeText(PhotoViewerActivity.this,
                                        getResources().getString(R.string.delete_photo_succeed), Toast.LENGTH_SHORT)
                                        .show();
                                } else {
                                    Toast.makeText(PhotoViewerActivity.this,
                                        getResources().getString(R.string.delete_photo_failed), Toast.LENGTH_SHORT)
                                        .show();
                                }
                                // Only position 0 closes the screen, and it does so even if the
                                // removal failed or other photos remain; deleting at any other
                                // position keeps the viewer open.
                                if (location == 0) {
                                    quitTheActivity();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.dlgAreYouSureToDeleteThisSnapshot))
                    .setPositiveButton(getResources().getString(R.string.dlgDeleteSnapshotYes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.dlgDeleteSnapshotNo), dialogClickListener)
                    .show();
            }
                break;
            default:
                ;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The isFullScreen flag keeps the window flags from being set or cleared twice;
        // orientations other than landscape and portrait change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isFullScreen == false) {
                setFullScreen();
            }
            tvZoomOrRestoreHint.setVisibility(View.GONE);
            actionBar.hide();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isFullScreen == true) {
                quitFullScreen();
            }
            actionBar.show();
            tvZoomOrRestoreHint.setVisibility(View.VISIBLE);
        }
    }

    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        isFullScreen = true;
    }

    /**
     * Clears FLAG_FULLSCREEN through the window attributes, also clears FLAG_LAYOUT_NO_LIMITS,
     * then records that full screen is off.
     */
    private void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        isFullScreen = false;
    }

    /**
     * Every exit through here returns RESULT_OK with an empty intent, including the one after a
     * delete.
     */
    private void quitTheActivity() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The back key finishes with RESULT_OK first and the event is still passed to the superclass
     * afterwards; other keys only go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:// Quit the activity.
                quitTheActivity();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
