package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import java.util.Arrays;

/**
 * Fetches the paths queued in SingleDownloadManager, one at a time.
 * Exchange: a SingleDownloadSendThread asks for the path (2130706432); the camera answers 2130706433
 * with the transfer channel at offset 8 and 4001 at offset 12; the manager then sends the ready
 * request (2130706434) and wakes responseLock. The manager keeps the channel to itself, so this
 * thread's own listener stores it in manager.channelIndex and wakes responseLock too; the thread
 * opens that channel once and reads the file's chunks from it, as DownloadThread2 does.
 */
final class SingleDownloadThread extends Thread {

	// how long to wait for the camera's answer, and for the next chunk of a file
	private static final long ANSWER_TIMEOUT = 10000L;
	private static final long CHUNK_TIMEOUT = 30000L;

	private SingleDownloadManager manager;
	private volatile boolean running;
	private int avIndex = -1;
	private int openChannel = -1;

	private final IRegisterIOTCListener answerListener = new IRegisterIOTCListener() {
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
			if (camera != manager.camera || avIOCtrlMsgType != 2130706433 || data == null || data.length < 16)
				return;
			int channel = Packet.byteArrayToInt_Little(data, 8);
			if (channel > 0 && Packet.byteArrayToInt_Little(data, 12) == 4001) {
				synchronized (manager.responseLock) {
					manager.channelIndex = channel;
					manager.responseLock.notifyAll();
				}
			}
		}

		public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		}

		public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFormat, byte[] extraData, boolean audioFlag, int extraDataLength) {
		}

		public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		}

		public void receiveSessionInfo(Camera camera, int resultCode) {
		}

		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		}
	};

	/**
	 * The byte argument is unused.
	 */
	SingleDownloadThread(SingleDownloadManager manager, byte ignored) {
		this.manager = manager;
		running = true;
	}

	public void stopThread() {
		running = false;
	}

	@Override
	public void run() {
		manager.camera.registerIOTCListener(answerListener);
		try {
			while (running) {
				String path;
				// startDownload notifies downloadLock after queueing, so checking inside the lock
				// loses no wake-up.
				synchronized (manager.downloadLock) {
					if (manager.mRequestQuene.isEmpty()) {
						manager.downloadLock.wait();
						continue;
					}
					path = manager.mRequestQuene.Dequeue();
				}

				int channel = requestChannel(path);
				if (channel <= 0) {
					Glog.I(SingleDownloadManager.TAG, "no answer for " + path);
					continue;
				}

				// one transfer channel serves all requests; it is reopened only if it changes
				if (avIndex < 0 || channel != openChannel) {
					if (avIndex >= 0)
						AVAPIs.avClientStop(avIndex);
					avIndex = AVAPIs.avClientStart2(manager.camera.getMSID(), "admin", "888888", 30, new int[1], channel, new int[1]);
					openChannel = channel;
				}
				if (avIndex < 0) {
					Glog.I(SingleDownloadManager.TAG, "client start err " + avIndex);
					continue;
				}

				receive(path);
			}
		} catch (InterruptedException e) {
			// stopDownload interrupts the waits
		} finally {
			manager.camera.unregisterIOTCListener(answerListener);
			if (avIndex >= 0)
				AVAPIs.avClientStop(avIndex);
			avIndex = -1;
		}
	}

	/**
	 * Sends the request for path and returns the transfer channel from the answer, or -1.
	 * responseLock is held from before the request until the wait, so no answer is missed.
	 */
	private int requestChannel(String path) throws InterruptedException {
		synchronized (manager.responseLock) {
			manager.channelIndex = -1;
			// the client is ready before the request goes out
			manager.downloadReady = true;
			manager.sendThread = new SingleDownloadSendThread(manager, path);
			manager.sendThread.start();

			long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
			long left;
			while (running && manager.channelIndex <= 0 && (left = end - System.currentTimeMillis()) > 0)
				manager.responseLock.wait(left);
			return manager.channelIndex;
		}
	}

	/**
	 * Reads chunks until the one flagged last, giving each to the listener without the first
	 * chunk's 72-byte path header.
	 */
	private void receive(String path) throws InterruptedException {
		byte[] data = new byte[0x40000];
		int[] outBufSize = new int[1];
		int[] outFrmSize = new int[1];
		byte[] frameInfo = new byte[16];
		int[] outFrmInfoSize = new int[1];
		int[] frameNo = new int[1];
		boolean started = false;
		long lastData = System.currentTimeMillis();

		while (running) {
			int nReadSize = AVAPIs.avRecvFrameData2(avIndex, data, data.length, outBufSize, outFrmSize,
					frameInfo, frameInfo.length, outFrmInfoSize, frameNo);
			if (nReadSize > 0) {
				lastData = System.currentTimeMillis();
				boolean isStart = frameInfo[12] == 1;
				boolean isEnd = frameInfo[13] == 1;
				// chunks before the one flagged first are dropped
				if (!started && !isStart)
					continue;
				started = true;

				int from = isStart ? Math.min(72, nReadSize) : 0;
				SingelDownloadListener listener = manager.listener;
				if (listener != null)
					listener.getDownload(Arrays.copyOfRange(data, from, nReadSize), nReadSize - from, isStart, isEnd);
				if (isEnd) {
					if (listener != null)
						listener.getFinish(path);
					return;
				}
			} else if (nReadSize == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE || nReadSize == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT
					|| nReadSize == AVAPIs.AV_ER_INVALID_SID) {
				Glog.I(SingleDownloadManager.TAG, "transfer channel lost " + nReadSize);
				AVAPIs.avClientStop(avIndex);
				avIndex = -1;
				return;
			} else {
				if (System.currentTimeMillis() - lastData > CHUNK_TIMEOUT) {
					Glog.I(SingleDownloadManager.TAG, "no data for " + path);
					return;
				}
				Thread.sleep(50);
			}
		}
	}
}
