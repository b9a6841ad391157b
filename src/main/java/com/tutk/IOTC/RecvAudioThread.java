/*
 * Waits until the camera has a session and this session has an AV index. It then reads audio in a
 * loop, copying each frame into a new AVFrame on session.audioFrames. The queue is cleared before
 * reading starts and again on exit.
 */
package com.tutk.IOTC;

import com.tutk.Logger.Glog;

/**
 * Receives the camera's audio frames into the session's audio queue, for AudioDecodeThread.
 */
final class RecvAudioThread extends Thread {

	private Camera camera = null;
	private CameraSession session = null;
	private volatile boolean running = true;

	public RecvAudioThread(Camera camera, CameraSession session) {
		this.camera = camera;
		this.session = session;
	}

	public void stopThread() {
		running = false;
	}

	@Override
	public void run() {
		// Checks again every 100 ms, or sooner if connectedLock is notified; stopThread also ends
		// the wait.
		while (running && (camera.sessionId < 0 || session.getAvIndex() < 0)) {
			try {
				synchronized (camera.connectedLock) {
					camera.connectedLock.wait(100);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		byte[] audioData = new byte[1280];
		byte[] frameInfo = new byte[24];
		int[] frameNo = new int[1];
		session.audioFrames.clear();
		while (running) {
			int nReadSize = AVAPIs.avRecvAudioData(session.getAvIndex(), audioData, audioData.length, frameInfo, frameInfo.length, frameNo);
			if (nReadSize > 0) {
				// Audio bytes count into the bitrate that RecvVideoThread reports.
				session.audioRate += nReadSize;
				byte[] frameBytes = new byte[nReadSize];
				System.arraycopy(audioData, 0, frameBytes, 0, nReadSize);
				session.audioFrames.push(new AVFrame(frameNo[0], (byte) 0, frameInfo, frameBytes, nReadSize));
			}
			else if (nReadSize == AVAPIs.AV_ER_DATA_NOREADY) {
				try {
					Thread.sleep(4);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else {
				break;
			}
		}
		// Cleared on exit, so no stale audio is left for a later reader.
		session.audioFrames.clear();

		Glog.I("IOTCamera", "===ThreadRecvAudio exit===");
	}
}
