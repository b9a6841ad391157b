/*
 * A themed alert dialog that shows a prompt text and, optionally, a progress bar from its own
 * layout.
 */
package com.lorrevio.coolcamhbplus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jwzh.ipcam.main.R;

public class custom_neo_Dialog_prompt extends AlertDialog
{
    private TextView string_txt;
    private ProgressBar pBar;
    private CharSequence title_text="";
    private boolean bShowBar=false;
    public custom_neo_Dialog_prompt(Context context, CharSequence title_text,boolean bShowBar)
    {
        super(context, R.style.ThemeDialogCustom);
        this.title_text=title_text;
        this.bShowBar=bShowBar;
    }


    /**
     * Runs on first show. The text view and bar are looked up only here, so setPromtMessage and
     * showProgressBar need the dialog to have been shown first, or they hit null fields.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neo_dialog_prompt);

        this.string_txt=(TextView)findViewById(R.id.string_txt);
        this.string_txt.setText(title_text);
        pBar =(ProgressBar)findViewById(R.id.progressBar1);

        // False leaves the bar as the layout declares it.
        if(bShowBar)
            pBar.setVisibility(View.VISIBLE);

    }

    public void setPromtMessage(CharSequence prompt)
    {
        string_txt.setText(prompt);
    }

    public void showProgressBar(boolean showPBar)
    {
        if(showPBar)
            pBar.setVisibility(View.VISIBLE);
        else
            pBar.setVisibility(View.GONE);
    }
}
