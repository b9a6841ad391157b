package com.tutk.IOTC;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The per-device video view that MultiViewStatusBar shows and hides.
 */
public class Monitor extends View {

	public Monitor(Context context) {
		super(context);
	}

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
