/*
 * A timer task that, when it fires, asks the MPEG-4 decode thread's monitor listener, if one is
 * set, to stop showing that monitor's camera.
 */
package com.tutk.IOTC;

import com.tutk.Logger.Glog;

import java.util.TimerTask;

final class StopShowTask extends TimerTask {
	private Mpeg4DecodeThread owner;
	StopShowTask(Mpeg4DecodeThread mpeg4DecodeThread) {
		owner = mpeg4DecodeThread;
	}
	@Override
	public final void run() {
		Glog.I("videoCanvas", "do stop show video");
		if(owner.monitor.showListener != null)
		{
			owner.monitor.showListener.stopShow(owner.monitor.camera);
		}
	}
}
