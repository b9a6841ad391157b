package com.tutk.IOTC;

/**
 * Started by SingleDownloadManager when the camera's answer came before the download thread was
 * ready: waits until manager.downloadReady, then sends the ready request for the answer's transfer
 * channel, hands the channel to the download thread and wakes it. stopDownload interrupts it.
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
		synchronized (manager.responseLock) {
			try {
				while (!manager.downloadReady)
					manager.responseLock.wait(100);
			} catch (InterruptedException e) {
				return;
			}
			manager.camera.sendIOCtrl(0, 2130706434, AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(sessionId));
			manager.channelIndex = sessionId;
			manager.responseLock.notifyAll();
		}
	}
}
