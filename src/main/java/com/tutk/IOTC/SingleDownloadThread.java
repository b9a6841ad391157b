package com.tutk.IOTC;

import java.util.Arrays;

/**
 * Fetches the paths queued in SingleDownloadManager one at a time: a SingleDownloadSendThread asks
 * for the path, the camera's answer gives the transfer channel in manager.channelIndex (set by the
 * manager, or by the retry thread when the answer came before this thread was ready), and the
 * file's chunks go to the listener without the first chunk's 72-byte path header.
 */
final class SingleDownloadThread extends Thread {

	private SingleDownloadManager manager;
	private volatile boolean running = true;

	SingleDownloadThread(SingleDownloadManager manager) {
		this.manager = manager;
	}

	public void stopThread() {
		running = false;
	}

	@Override
	public void run() {
		int avIndex = -1;
		byte[] data = new byte[0x40000];
		byte[] frameInfo = new byte[16];
		int[] unused = new int[1];
		try {
			while (running) {
				String path;
				// startDownload notifies downloadLock after queueing, so no path is missed
				synchronized (manager.downloadLock) {
					path = manager.mRequestQuene.Dequeue();
					if (path == null) {
						manager.downloadLock.wait();
						continue;
					}
				}

				manager.channelIndex = -1;
				manager.sendThread = new SingleDownloadSendThread(manager, path);
				manager.sendThread.start();
				synchronized (manager.responseLock) {
					manager.downloadReady = true;
					while (manager.channelIndex <= 0)
						manager.responseLock.wait();
				}

				// one transfer channel serves all the requests
				if (avIndex < 0)
					avIndex = AVAPIs.avClientStart2(manager.camera.getMSID(), "admin", "888888", 30, unused, manager.channelIndex, unused);
				if (avIndex < 0)
					continue;

				boolean started = false;
				boolean end = false;
				while (running && !end) {
					int size = AVAPIs.avRecvFrameData2(avIndex, data, data.length, unused, unused, frameInfo, frameInfo.length, unused, unused);
					if (size <= 0) {
						Thread.sleep(50);
						continue;
					}
					// bytes 12 and 13 of the frame info flag the first and the last chunk;
					// chunks before the first are dropped
					boolean start = frameInfo[12] == 1;
					started |= start;
					if (!started)
						continue;
					end = frameInfo[13] == 1;
					int from = start ? 72 : 0;
					SingelDownloadListener listener = manager.listener;
					if (listener != null) {
						listener.getDownload(Arrays.copyOfRange(data, from, size), size - from, start, end);
						if (end)
							listener.getFinish(path);
					}
				}
			}
		} catch (InterruptedException e) {
			// stopDownload interrupts the waits
		}
		if (avIndex >= 0)
			AVAPIs.avClientStop(avIndex);
	}
}
