/*
 * Runs one file download on its own thread. run() opens a client session for fileId on the
 * camera's session, asks the camera to send, then reads frames until one carries the end flag,
 * handing each frame to every listener in manager.listeners. Between transfers the thread blocks
 * on manager.downloadLock, and each notify on that lock starts another pass over the same session.
 * stopThread() clears running and stops the session.
 */
package com.tutk.IOTC;

import com.tutk.Logger.Glog;

/**
 * Opens one client session for fileId and passes each received chunk to the listeners in
 * manager.listeners.
 */
final class DownloadThread extends Thread {

	private LargeDownloadManager manager;
	
	private int fileId = -1;
	private int sessionId = -1;
	
	/**
	 * One-element arrays that avClientStart2 fills as out-parameters.
	 */
	private int[] outLocalInfo = new int[1];
	private int[] outRemoteInfo = new int[1];
	
	private volatile boolean running = false;
	
	public DownloadThread(LargeDownloadManager manager, int fileId) {
		this.manager = manager;
		this.fileId = fileId;
	}
	
	public void stopThread() {
		running = false;
		if(sessionId >= 0) AVAPIs.avClientStop(sessionId);
	}
	
	@Override
	public void run() {
		running = true;
		// A negative fileId ends the thread before any session is opened.
		if(fileId < 0) return;
		sessionId = AVAPIs.avClientStart2(manager.camera.getMSID(), "admin", "PASSWORD_PLACEHOLDER", 30, outRemoteInfo, fileId, outLocalInfo);
		
		// The session is opened only once. After each transfer, or after a failed start, the
		// thread waits on manager.downloadLock, and each wake-up reuses the same session.
		while(running) {
			if(sessionId >= 0) {
				// Sent at the start of every pass, including passes after a wake-up, so each
				// transfer is requested again.
				manager.camera.sendIOCtrl(0, 2130706434, 
						AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(fileId));
				
				// Allocated once per pass and overwritten by every read, so a listener that keeps
				// data beyond its call must copy the first nReadSize bytes.
				byte[] data = new byte[256*1024];
		        int[] actualReadSize = new int[1];
		        int[] actualFrameSize = new int[1];
		        int[] expectedFrameSize = new int[1];
		        byte[] frameInfo = new byte[16];
		        int[] frameNo = new int[1];
		        int nReadSize = 0;
		        boolean bFind = false;
		        boolean bEnd = false;
				while(bEnd == false && running) {
					nReadSize = AVAPIs.avRecvFrameData2(sessionId, data, data.length, actualReadSize, actualFrameSize, frameInfo, frameInfo.length, expectedFrameSize, frameNo);
					Glog.I(LargeDownloadManager.TAG, "nReadSize = " + nReadSize);
					if(nReadSize > 0) {
						// Bytes 12 and 13 of frameInfo carry the start and end flags, and only the
						// value 1 counts as set.
						byte byStart = frameInfo[12];
						byte byEnd = frameInfo[13];
						Glog.I(LargeDownloadManager.TAG, "END = " + byEnd + "START = " + byStart + " " + frameNo[0]);
						
						// Skip frames until the first start frame arrives.
						if(bFind == false) {
							// A skipped frame goes straight to the next read, without the 200 ms
							// pause below.
							if(byStart== 1)	bFind = true;
							else continue;
						}
						// The first frame (index 0) that is also a start frame has its first 72
						// bytes logged as text.
						if(frameNo[0] == 0 && byStart == 1) {
							String path = new String(data, 0, 72);
							Glog.I(LargeDownloadManager.TAG, "path = " + path);
						}
						if(manager.listeners.size() > 0) {
							boolean isStart = ( byStart == 1 ? true : false);
							boolean isEnd = (byEnd == 1? true : false);
							for(LargeDownloadListener listener : manager.listeners) {
								listener.getDownload(data, nReadSize, isStart, isEnd);
							}
						}
						if(byEnd == 1) {
							bEnd = true;
						}
					}
					
					// Every read is followed by this pause, including a read that returned no
					// data.
					try {
						Thread.sleep(200);
					} 
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			else Glog.I("LargeDownloadManager", "client start err " + sessionId);
			
			synchronized(manager.downloadLock) {
				try {
					manager.downloadLock.wait();
				} 
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
