/*
 * After each edit, cuts an EditText's text back to a byte limit, counted in UTF-8, and shows the
 * resulting length in a message that dismisses itself after two seconds. Text with multi-byte
 * characters is cut by decoding a byte prefix; single-byte text is cut with a plain substring.
 */
package com.lorrevio.coolcamhbplus.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.jwzh.ipcam.main.R;

import java.io.UnsupportedEncodingException;

class CustomTextWatcher implements TextWatcher
{
	/**
	 * Must be an Activity, because showPromptDialog casts it to one.
	 */
	Context context=null;
	EditText editText=null;
	/**
	 * Byte limit; afterTextChanged reads this field, while the callbacks' own count parameters
	 * hide it.
	 */
	int count=0;
	public CustomTextWatcher(Context context,EditText editText,int count) {
		this.context=context;
		this.editText=editText;
		this.count=count;
	}
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {


	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {



	}

	public void afterTextChanged(Editable s) {
		String str=s.toString();
		byte[]b=str.getBytes();
		LogUtil.logD(context, "s = "+str+"; s.toString().getBytes().length = "+b.length);
		String limitName=context.getString(R.string.limit_name);
		String limitUnit=context.getString(R.string.limit_unit);

		// This block only runs when the encoded text is over the limit and holds a multi-byte
		// character; single-byte text is cut by the block after it. The first count bytes are
		// copied out and decoded again.
		if (b.length>count&&str.length()!=b.length) {
			byte[]practicalByte=new byte[count];
			// Copies b[0..count-1]; b is longer than count here, so the array fills and the loop
			// breaks.
			for(int i=0;i<b.length;i++){
				if (i<count) {
					practicalByte[i]=b[i];
					if (i==count-1) {
						break;
					}
				}

			}

			String subS1="";
			try {
				subS1 = new String(practicalByte, 0, practicalByte.length, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String subS2="";
			LogUtil.logD(context, "subS1 = "+subS1+"; subS1.length() = "+subS1.length()+"; str.length() = "+str.length());
			// Example, with count 4 and text "ab中" (5 bytes): the 4-byte prefix decodes to "ab"
			// plus replacement characters, which differs from the prefix of str, so the else
			// branch drops the last character of subS2 and gives "ab".
			if (subS1.length()>str.length()) {
				subS2=str.substring(0, str.length());
			}else {
				subS2=str.substring(0, subS1.length());
			}

			String practicalStr="";
			if (subS1.equalsIgnoreCase(subS2)) {
				practicalStr=subS1;
			}else{
				practicalStr=subS2.substring(0, subS2.length()-1);	
			}
			int nameCount=practicalStr.length();
			LogUtil.logD(context, "practicalStr = "+practicalStr+"; nameCount = "+nameCount);
			// setText runs this watcher again on the shortened text.
			editText.setText(practicalStr);

			showPromptDialog(limitName+nameCount+limitUnit, 2000, false);

		}
		// Equal lengths mean every character is one byte, so the first count characters are
		// exactly count bytes.
		if (str.length()==b.length&&str.length()>count) {
			int nameCount=count;
			showPromptDialog(limitName+nameCount+limitUnit, 2000, false);
			editText.setText(str.substring(0, count));
		}
	}
	public void showPromptDialog(CharSequence title_txt,final int time, final boolean bShowBar){
		// Shown here and again on the UI thread, where a Handler dismisses it after time
		// milliseconds.
		final AlertDialog dialog=new AlertDialog.Builder(context).setMessage(title_txt).create();
		dialog.show();
		((Activity)context).runOnUiThread(new Runnable() {
	
			public void run() {
	
				dialog.show();
				dialog.setCanceledOnTouchOutside(false);
				new Handler().postDelayed(new Runnable() {
	
					public void run() {
						if(dialog!=null)
						dialog.dismiss();
					}
				}, time);
	
			}
		});
	}
}
