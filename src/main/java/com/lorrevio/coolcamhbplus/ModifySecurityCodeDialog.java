/*
 * Alert dialog whose constructor inflates the modify_security_code layout as its content and sets
 * the given title; it adds no buttons or listeners, leaving those to whoever creates it.
 */
package com.lorrevio.coolcamhbplus;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.jwzh.ipcam.main.R;

public class ModifySecurityCodeDialog extends AlertDialog {

	protected ModifySecurityCodeDialog(Context context,String title) {
		super(context);	
		
		LayoutInflater inflater = (LayoutInflater) getContext()
                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.modify_security_code, null);
		setView(layout);
		
		setTitle(title);
	}	

}
