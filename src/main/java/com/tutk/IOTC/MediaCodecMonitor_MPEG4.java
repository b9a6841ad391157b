package com.tutk.IOTC;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

/**
 * MediaCodecMonitor for MPEG-4 video: frames from the attached camera channel go into
 * VideoFrameQueue and a Mpeg4DecodeThread decodes them onto this view's surface. While autoStop
 * is set, the first rendered frame schedules one StopShowTask that asks showListener to stop
 * showing the camera 60 seconds later.
 */
public class MediaCodecMonitor_MPEG4 extends MediaCodecMonitor {

	/** Asked to stop showing the camera when the auto-stop time is up. */
	public interface ShowListener {
		void stopShow(Camera camera);
	}

	ShowListener showListener;
	boolean autoStop = true;

	private Mpeg4DecodeThread decodeThread;

	public MediaCodecMonitor_MPEG4(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShowListener(ShowListener listener) {
		showListener = listener;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		decodeThread = new Mpeg4DecodeThread(this, holder.getSurface());
		decodeThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (decodeThread != null) {
			decodeThread.cancel();
			decodeThread = null;
		}
	}
}
