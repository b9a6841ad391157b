package com.tutk.IOTC;

import com.tutk.Logger.Glog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Worker that takes download requests from the manager's queue one at a time and writes each
 * received file to that request's store path.
 */
final class MultiDownloadThread extends Thread {
	
	MultiDownloadThread(LargeDownloadManager manager) {
		this.manager = manager;
		avIndex = -1;
		sessionId = -1;
		servType = new int[1];
		ioType = new int[1];
		running = false;
		incomplete = true;
	}

	@Override
    public final void run() {
        running = true;
        while(running) {
            if (!manager.mRequestQuene.isEmpty()) {
                currentInfo = manager.mRequestQuene.Dequeue();
                // Blocks until another thread notifies responseLock. The request goes out with the
                // lock held, so its answer can't notify before this wait has started.
                synchronized (manager.responseLock){
                    // ask the device to start sending the requested file
                    manager.camera.sendIOCtrl(0,
                    		2130706436,
                            AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(manager.sessionIndex, currentInfo.req_path, (byte)0));
                    try {
                        manager.responseLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // cancelled while waiting: no session is opened and no file written
                if (!running)
                    break;

                // A session opens only when the manager is not marked ready and setAvIndex has
                // given a non-negative index. Otherwise the session id from the previous request
                // is kept, and it stays -1 until one opens.
                if(!manager.downloadReady && avIndex >= 0) {
                    sessionId = AVAPIs.avClientStart2(manager.camera.getMSID(), "admin", "888888", 30, ioType, avIndex, servType);
                }

                // Without a session the request is dropped and the loop moves on to the next one.
                if (sessionId < 0)
                    continue;

                manager.downloadReady = true;

                manager.camera.sendIOCtrl(0,
                		2130706434,
                        AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(avIndex));

                // 0x40000 is 262144 bytes, and this length is passed as the receive limit.
                byte[] videoData = new byte[0x40000];
                int[] outBufSize = new int[1];
                int[] outFrmSize = new int[1];
                byte[] frmInfoBuf = new byte[16];
                int[] outFrmIdx = new int[1];
                int[] outBufSize2 = new int[1];
                boolean isFirst = false;
                boolean isFinish = false;
                boolean failed = false;

                // This is set per request, so cancel() deletes a partly written file.
                incomplete = true;
                storePath = currentInfo.store_path;
                File localFile = new File(storePath);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(localFile.getPath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                while (!isFinish && running) {

                    int nReadSize = AVAPIs.avRecvFrameData2(sessionId, videoData, videoData.length, outBufSize,
                            outFrmSize, frmInfoBuf, frmInfoBuf.length, outFrmIdx, outBufSize2);
                    
                    Glog.I(LargeDownloadManager.TAG, "nReadSize = " + nReadSize);
                    
                    // A zero or negative result writes nothing; the loop only sleeps and reads
                    // again.
                    if(nReadSize > 0)
                    {
	                    // bytes 13 and 12 of the frame info mark the last and the first chunk
	                    int END = frmInfoBuf[13];
	                    int START = frmInfoBuf[12];
	                    
	                    Glog.I(LargeDownloadManager.TAG, "END = " + END +"START = " + START +" " + outBufSize2[0]);
	                    
	                    // Chunks that arrive before the one flagged first are discarded, so the
	                    // file always starts with the first chunk.
	                    if (!isFirst) {
	                        if (START == 1)
	                            isFirst = true;
	                        else
	                            continue;
	                    }
	
	
	                    try {
	                        if(START == 1)
	                        {
	                            // the first chunk starts with a 72-byte path header
	                            String path = new String(videoData, 0, 72);
	                            Glog.I(LargeDownloadManager.TAG, "path = " + path);
	                            // Skips the header, e.g. 1000 bytes read writes 928.
	                            fos.write(videoData, 72, nReadSize - 72);
	                        }
	                        else
	                            fos.write(videoData, 0, nReadSize);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                        failed = true;
	                    }
	
	                    // incomplete is cleared only here, so cancel() keeps the file only once
	                    // its last chunk has been written. A file with a chunk that could not be
	                    // written is not reported as finished.
	                    if (END == 1) {
	                        isFinish = true;
	                        incomplete = failed;
	
	                        if(!failed && manager.listeners.size() > 0)
	                        {
	                            for(LargeDownloadListener listener:manager.listeners)
	                            {
	                                listener.getFinish(currentInfo.req_path);
	                            }
	                        }
	                    }
                    }

					try {
						// Waits 200 ms between reads whether or not data arrived.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                
                
            } else {
                // Idles while the queue is empty until multiLock is notified. The queue is checked
                // again under the lock, which startMultiDownload takes to notify.
                synchronized (manager.multiLock) {
                    try {
                        if (manager.mRequestQuene.isEmpty())
                            manager.multiLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
	
	/**
	 * Used only when run() opens a session; while it is -1, no session is opened.
	 */
	public final void setAvIndex(int avIndexForSendAudio) {
		this.avIndex = avIndexForSendAudio;
	}
	
	/**
	 * The loop stops after its current read, and the download session is stopped. The file at the
	 * latest request's path is deleted unless its last chunk arrived.
	 */
	public final void cancel() {
		running = false;
		if(sessionId >= 0) AVAPIs.avClientStop(sessionId);
        if(incomplete && storePath != null)
        {
            File file = new File(storePath);
            if(file.exists())
            {
                file.delete();
            }
        }
	}
	
	
	private LargeDownloadManager manager;
	
	private LargeDownloadManager.RequestQuene.DownloadInfo currentInfo;
	private String storePath;
	private int avIndex;
	private int sessionId;
	private int[] servType; 
	private int[] ioType;
	
	private volatile boolean running;
	private boolean incomplete;
}
