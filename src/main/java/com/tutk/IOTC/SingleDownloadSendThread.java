/*
 * Sends one download request for its path through the manager's camera, tagged with the manager's
 * sessionIndex, and then ends.
 */
package com.tutk.IOTC;

/**
 * Sends the single-download request for one path; the answer (2130706433) reaches
 * SingleDownloadManager.receiveIOCtrlData.
 */
final class SingleDownloadSendThread extends Thread {

	private SingleDownloadManager manager;
	private String path;
	private volatile boolean running = true;

	SingleDownloadSendThread(SingleDownloadManager manager, String path) {
		this.manager = manager;
		this.path = path;
	}

	public void stopThread() {
		running = false;
	}

	@Override
	public void run() {
		// The request is a single call, so stopThread only stops it if called before this check
		// runs.
		if (running)
			manager.camera.sendIOCtrl(0, 2130706432,
					AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(manager.sessionIndex, path, (byte) 0));
	}
}
