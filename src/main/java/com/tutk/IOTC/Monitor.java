package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The per-device video view that MultiViewStatusBar shows and hides: it draws the latest frame
 * that an attached camera channel decodes, scaled into itself.
 */
public class Monitor extends View implements IRegisterIOTCListener {

	private Camera camera;
	private int channel = -1;
	// a copy, because VideoDecodeThread recycles the bitmap it hands out when it decodes the next
	private volatile Bitmap frame;
	private final Rect bounds = new Rect();

	public Monitor(Context context) {
		super(context);
	}

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attachCamera(Camera camera, int channel) {
		this.camera = camera;
		this.channel = channel;
		camera.registerIOTCListener(this);
	}

	public void deattachCamera() {
		if (camera != null)
			camera.unregisterIOTCListener(this);
		camera = null;
		channel = -1;
	}

	/** The latest frame, or null before the first. */
	public Bitmap getFrame() {
		return frame;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bmp = frame;
		if (bmp != null) {
			bounds.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(bmp, null, bounds, null);
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		if (camera != this.camera || avChannel != channel || bmp == null)
			return;
		frame = bmp.copy(bmp.getConfig(), false);
		postInvalidate();
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFormat, byte[] extraData, boolean audioFlag, int extraDataLength) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}
}
