package com.tutk.IOTC;

import com.tutk.Logger.Glog;

/**
 * Started by SingleDownloadManager when the camera's answer came before the client was ready:
 * waits until manager.downloadReady, then sends the ready request for the answer's transfer
 * channel, hands that channel to the download thread and wakes it. Ends when interrupted.
 */
final class SingleDownloadRetryThread extends Thread {

	private SingleDownloadManager manager;
	private int sessionId;

	SingleDownloadRetryThread(SingleDownloadManager manager, int sessionId) {
		this.manager = manager;
		this.sessionId = sessionId;
	}

	@Override
	public void run() {
		try {
			while (true) {
				// downloadReady is set under responseLock, so it is read under it too
				synchronized (manager.responseLock) {
					if (manager.downloadReady) {
						Glog.I(SingleDownloadManager.TAG, "retry ready " + sessionId);
						manager.camera.sendIOCtrl(0, 2130706434,
								AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(sessionId));
						manager.channelIndex = sessionId;
						manager.responseLock.notifyAll();
						return;
					}
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// stopDownload interrupts it
		}
	}
}
