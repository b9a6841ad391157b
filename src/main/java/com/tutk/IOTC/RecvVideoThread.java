/*
 * Receives live video for one session on its own thread. run() waits until the camera and the
 * session both have valid ids, queues the start command, reads frames until running is cleared,
 * and then queues the stop command unless waitForStartAck() asked it not to. Frames of codecs
 * 0x4E, 0x50 and 0x4C go into session.videoFrames in frame-index order, while codec 0x4F is
 * decoded to a Bitmap and passed straight to the camera's listeners. Once a second the thread
 * reports bitrate, frame rate and frame counts to those listeners, and every
 * session.flowInfoInterval seconds it sends a flow report to the camera. cancel(),
 * requestIFrameOnly(), waitReady() and waitForStartAck() act only through the flags that run()
 * checks.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tutk.Logger.Glog;

final class RecvVideoThread extends Thread {

	private Camera camera = null;
	private CameraSession session = null;
	private volatile boolean running = false;
	/**
	 * When true, run() flushes the AV client's video buffer before streaming, provided both ids
	 * are valid at that point.
	 */
	private boolean cleanVideoBuf = false;
	
	/**
	 * Checked only once, just before the start command, so a cancel() after that point has no
	 * effect.
	 */
	private boolean cancelled = false;
	/**
	 * Set by waitForStartAck(), and suppresses the stop command at the end of run().
	 */
	private boolean exitRequested = false;
	
	/**
	 * Once set, every frame that parseIfIFrame rejects is dropped, and nothing here clears it.
	 */
	private boolean iFrameOnly = false;
	
	/**
	 * Records whether run() queued the start command. waitForStartAck() reads it and resets it.
	 */
	private boolean startSent = false;
	
    public RecvVideoThread(Camera camera, CameraSession session, boolean cleanVideoBuf) {
        this.camera = camera;
        this.session = session;
        // Caps the session's frame queue at 1500 frames.
        this.session.videoFrames.setMaxFrames(1500);
        this.cleanVideoBuf = cleanVideoBuf;
    }

    /**
     * Polls every 500 ms until run() sets running (or the thread has ended), then clears it. The
     * receive loop ends after its current pass, and the stop command is still sent.
     */
    public void waitReady() {
    	while(!this.running && isAlive()) {
    		try { 
    			sleep(500);
            } 
    		catch (InterruptedException e) {
                e.printStackTrace();
            }
    	}
    	
    	this.running = false;
    }
    
    public void cancel() {
    	this.cancelled = true;
    }
    
    // Stops the thread without sending the stop command; returns whether the start command was sent.
    public boolean waitForStartAck() {
    	while(!this.running && isAlive()) {
    		try {
    			sleep(500);
            } 
    		catch (InterruptedException e) {
                e.printStackTrace();
            }
    	}
    	
    	// exitRequested is set before running is cleared, so the loop's exit path already sees it
    	// and skips the stop command.
    	exitRequested = true;
    	this.running = false;
    	
    	// Reset after it is read, so a second call returns false.
    	boolean send = startSent;
    	if(startSent) {
    		startSent = false;
    	}
    	return send;
    }
    
    public void requestIFrameOnly() {
    	this.iFrameOnly = true;
    }
    
    @Override
    public void run() {
        try {
        	System.gc();
        	
        	// Set before the wait below so that waitReady() and waitForStartAck() can see run()
        	// has begun.
        	running = true;
        	// Waits in 100 ms steps on camera.connectedLock until camera.sessionId and session.getAvIndex() are both
        	// non-negative. If running is cleared here, the start command is skipped.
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
        	
        	// Resets the counter that the per-second report reads, so bytes from an earlier run
        	// are not reported.
        	session.bitrate = 0;
        	
        	// One reusable receive buffer of 2088960 bytes. Every frame that is kept is copied out
        	// of it because the next read overwrites it.
        	byte[] frameData = new byte[2088960];
            byte[] frameInfo = new byte[24];
            int[] frameIndex = new int[1];
            int nTotalFrameCnt = 0;
            int nIncompleteCnt = 0;
            // Holds getOnlineNum() of the last frame and is passed to receiveFrameInfo each
            // second.
            byte resendCount = 0;
    		long flowTime = System.currentTimeMillis();
            long flowTime100 = System.currentTimeMillis();
            
            camera.frameWindowCount = 0;
            long nStartTime = System.currentTimeMillis();
            int[] outBufSize = new int[1];
            int[] outFrmSize = new int[1];
            int[] outFrmInfoBufSize = new int[1];
            
            if(camera.sessionId >= 0 && session.getAvIndex() >=0 && cleanVideoBuf) {
            	AVAPIs.avClientCleanVideoBuf(session.getAvIndex());
            }
            
            // Frames left from an earlier stream are dropped before the new stream starts.
            session.videoFrames.clear();
            
            if(running && camera.sessionId >= 0 && session.getAvIndex() >=0 && !cancelled) {
            	// Stored so that the stop command at the end names the same index.
            	camera.liveViewAvIndex = session.getAvIndex();
            	Glog.D("TestTool", "Send 'IOTYPE_USER_IPCAM_START' command.");
            	camera.ipCamStartTime = System.currentTimeMillis();
            	session.ioCtrlQueue.Enqueue(session.getAvIndex(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START, 
            			AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(camera.liveViewAvIndex));
            	Glog.D("TestTool", "Send 'IOTYPE_USER_IPCAM_START' command.(Done)");
            	startSent = true;
            }
            
            int nLastFrmCnt = 0;
            int nFlow_Bytes = 0, nFlow_outBytes = 0, nFlow_Frames = 0;
            // No frame index follows this value, so the first frame kept is an I-frame.
            long lastFrameIndex = 268435455L;
            int nReadSize;
            while (running) {
            	if(camera.sessionId >= 0 && session.getAvIndex() >= 0) {
            		// Example: an audioRate of 2000 plus a bitrate of 126000 bytes gives (128000
            		// << 3) / 1024 = 1000 kilobits per second. The three counters then restart
            		// from zero for the next second.
            		if(System.currentTimeMillis() - flowTime > 1000) {
            			flowTime = System.currentTimeMillis();
            			
            			/// deliver to caller
            			for(int j = 0; j < camera.listeners.size(); j++) {
                			IRegisterIOTCListener listener = camera.listeners.get(j);
                			listener.receiveFrameInfo(camera, session.getChannel(), ((session.audioRate + session.bitrate)<<3)/1024, session.frameRate, resendCount, nTotalFrameCnt, nIncompleteCnt);
                		}
                		
                		session.audioRate = 0;
                		session.bitrate = 0;
                		session.frameRate = 0;
            		}
                		
            		// session.flowInfoInterval is a period in seconds, and a value of 0 or less disables this
            		// report. flowFps subtracts the displayed-bitmap count gathered in the shared
            		// static counter.
            		if(session.flowInfoInterval > 0 && System.currentTimeMillis() - flowTime100 > (1000 * session.flowInfoInterval)) {
            			// Casting the millisecond clock to int keeps only its low 32 bits.
            			int flowTime_stamp = (int)System.currentTimeMillis();
            			int flowFps = (nFlow_Frames - Camera.nFlow_total_FPS_count);
            			
            			camera.sendIOCtrl(session.channel, 914, 
            					AVIOCTRLDEFs.SMsgAVIoctrlCurrentFlowInfo.parseContent(session.getChannel(), nFlow_Frames, flowFps, nFlow_outBytes, nFlow_Bytes, flowTime_stamp));
            			Camera.nFlow_total_FPS_count = 0;
            			flowTime100 = System.currentTimeMillis();
            			nFlow_Bytes = 0;
            			nFlow_outBytes = 0;
            			nFlow_Frames = 0;
            		}
            		
            		// Reads one frame into frameData, and frameIndex receives the frame's index. A
            		// non-negative result is taken as the frame's byte count, and the negative
            		// codes are handled by the error branches below.
            		nReadSize = AVAPIs.avRecvFrameData2(session.getAvIndex(), frameData, frameData.length, outBufSize,
            				outFrmSize, frameInfo, frameInfo.length, outFrmInfoBufSize, frameIndex);

                if (nReadSize >= 0) {
                	// Counted before the I-frame filter, so frames dropped by requestIFrameOnly()
                	// still add to bitrate and nTotalFrameCnt but skip the flow counters at the
                	// end of this branch.
                	session.bitrate += outBufSize[0];
                	nTotalFrameCnt++;
                	
                	if(iFrameOnly && !AVFrame.parseIfIFrame(frameInfo)) {
                		continue;
                	}
                	
                	byte[] frameBytes;
                	try {
                		frameBytes = new byte[nReadSize];
                	}
                	catch(OutOfMemoryError oom) {
                		Glog.D("ThreadRecvVideo2 ", "OutOfMemoryError"+oom);
                		Glog.D("TestTool", "Thread:"+getName()+", OutOfMemoryError:"+oom);
                		System.gc();
                		continue;
                	}
                	System.arraycopy(frameData, 0, frameBytes, 0, nReadSize);
                	AVFrame frame = new AVFrame(frameIndex[0], (byte)0, frameInfo, frameBytes, nReadSize);
                    
                	short codecId = frame.getCodecId();
                	resendCount = frame.getOnlineNum();
                	session.lastCodecId = codecId;
                	camera.codec_ID_for_recording = codecId;
                	// The recorder gets the shared receive buffer, not the copy, along with the
                	// frame's I-frame flag.
                	if(camera.videoRecorder.isRecording()) camera.videoRecorder.recordVideoFrame(frameData, nReadSize, frame.isIFrame());
                	// Continuity check: a frame that is not an I-frame is kept only when its index
                	// is exactly lastFrameIndex + 1. Example: with lastFrameIndex at 41, a
                	// non-I-frame with index 43 is dropped. So is one with index 44, because
                	// lastFrameIndex stays at 41 until an I-frame resets it.
                	if ( codecId == 0x4E || codecId==0x50) {
                		long nRecvFrameNo = frameIndex[0];
                		
						if(!frame.isIFrame() && nRecvFrameNo != lastFrameIndex + 1) {
							Glog.I("IOTCamera", "Incorrect frame no("+nRecvFrameNo+"), prev:"+lastFrameIndex+" -> drop frame");
                		}
						else {
							lastFrameIndex = nRecvFrameNo;
							camera.frameWindowCount++;
							session.videoFrames.push(frame);
						}
                	}
                	else if (codecId ==0x4F) {
                		camera.frameWindowCount++;
                		// This codec is decoded here into a Bitmap instead of being queued.
                		// Undecodable data yields null and is dropped, but camera.frameWindowCount was already
                		// counted.
                		Bitmap bmp = BitmapFactory.decodeByteArray(frameBytes, 0, nReadSize);
                		if(bmp != null) {
                			// For this codec, frameRate counts decoded bitmaps, and the per-second
                			// report passes that count on.
                			session.frameRate++;
                			// This static counter is shared by all instances and is reset by
                			// whichever thread sends the next flow report.
                			Camera.nFlow_total_FPS_count++;
                			Camera.nFlow_total_FPS_count_noClear++;
                			camera.decodedFrames++;
                			
                    		for(int j = 0; j < camera.listeners.size(); j++) {
    	            			IRegisterIOTCListener listener = camera.listeners.get(j);
            					listener.receiveFrameData(camera, session.getChannel(), bmp);
                    		}
    	            			
    	            		// The snapshot callback fires only when saving succeeds and camera.snapshotListener
    	            		// is set.
    	            		if(camera.snapshotRequested) {
    	            			camera.snapshotBitmap = bmp;
    	            			if(camera.saveBitmap(camera.snapshotBitmap) && camera.snapshotListener != null) {
    	            				camera.snapshotListener.OnSnapshotComplete();
    	            			}
    	            			// Cleared whether or not the save worked, so each request gets one
    	            			// attempt.
    	            			camera.snapshotRequested = false;
    	            		}
    	            			
    	            		// session.snapshot holds the most recently decoded bitmap.
    	            		session.snapshot = bmp;
                		}
					   
    	                // This codec is paced by a 32 ms pause after each frame, whether or not it
    	                // decoded.
    	                try {
    	                	Thread.sleep(32); 
    					} 
    	                catch (InterruptedException e) {
    						e.printStackTrace();
    					}
                	}
                	else if(codecId == 0x4C) {
                		long nRecvFrameNo = frameIndex[0];

            			if(frame.isIFrame() || nRecvFrameNo == lastFrameIndex+1) {
            				lastFrameIndex = nRecvFrameNo;
            				camera.frameWindowCount++;
            				session.videoFrames.push(frame);
            			}
                	}
                	
                	// Reached by every frame that gets past the filters. This includes codecs that
                	// no branch handles, which are counted but neither queued nor shown.
                	nFlow_Bytes += outBufSize[0];
                	nFlow_outBytes += outFrmSize[0];
                	nFlow_Frames++;
                } 
                else if (nReadSize == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
                	Glog.D("TestTool", "Thread:"+getName()+",AV_ER_SESSION_CLOSE_BY_REMOTE");
                	Glog.I("IOTCamera", "AV_ER_SESSION_CLOSE_BY_REMOTE");
                	
                	try {
					    Thread.sleep(3000);
				    } 
				    catch (InterruptedException e) {
				    	e.printStackTrace();
				    }
				    continue;
                } 
                else if (nReadSize == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                	Glog.D("TestTool", "Thread:"+getName()+",AV_ER_REMOTE_TIMEOUT_DISCONNECT");
                	Glog.I("IOTCamera", "AV_ER_REMOTE_TIMEOUT_DISCONNECT");
                	
                	try {
					    Thread.sleep(3000);
				    } 
				    catch (InterruptedException e) {
				    	e.printStackTrace();
				    }
				    continue;
                } 
                else if (nReadSize == AVAPIs.AV_ER_DATA_NOREADY) {
    				try {
					    Thread.sleep(32);
				    } 
				    catch (InterruptedException e) {
				    	e.printStackTrace();
				    }
    				continue;
                } 
                else if (nReadSize == AVAPIs.AV_ER_BUFPARA_MAXSIZE_INSUFF) {
                	continue;
	            }
                else if (nReadSize == AVAPIs.AV_ER_MEM_INSUFF) {
                	Glog.D("TestTool", "Thread:"+getName()+",AV_ER_MEM_INSUFF");
                	nTotalFrameCnt++;
                	nIncompleteCnt++;
                	nFlow_Frames++;
                    Glog.I("IOTCamera", "AV_ER_MEM_INSUFF");
                }
                else if (nReadSize == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
                	Glog.D("TestTool", "Thread:"+getName()+",AV_ER_LOSED_THIS_FRAME");
                	Glog.I("IOTCamera", "AV_ER_LOSED_THIS_FRAME");
                	nTotalFrameCnt++;
                	nIncompleteCnt++;
                	nFlow_Frames++;
                } 
                else if (nReadSize == AVAPIs.AV_ER_INCOMPLETE_FRAME) {
                	nFlow_Bytes += outBufSize[0];
                	nFlow_outBytes += outFrmSize[0];
                	nTotalFrameCnt++;
                	nFlow_Frames++;
                	session.bitrate += outBufSize[0];
                	if (outFrmInfoBufSize[0] == 0 || outFrmSize[0] != outBufSize[0] || frameInfo[2] == 0) {
                		nIncompleteCnt++;
                		Glog.I("IOTCamera", ((frameInfo[2] == 0)?"P":"I") + " frame, outFrmSize(" + outFrmSize[0] + ") = " + outFrmSize[0]
                				+ " > outBufSize(" + outBufSize[0] + ")");
                		continue;
                	}
                	byte[] frameBytes = new byte[outFrmSize[0]];
                	System.arraycopy(frameData, 0, frameBytes, 0, outFrmSize[0]);
                	// The codec is read from the first two bytes of frameInfo, little-endian.
                	int CodecId = Packet.byteArrayToShort_Little(frameInfo, 0);
                	// Partial frames of these two codecs are never kept.
                	if (0x4F == CodecId || 0x4C == CodecId) {
                		nIncompleteCnt++;
                		continue;
                	}
                	// Any other codec is counted as incomplete and is not kept.
                	if (0x4E != CodecId && 0x50 != CodecId) {
                		nIncompleteCnt++;
                	}
                	else {
                		if (outFrmInfoBufSize[0] == 0 || outFrmSize[0] != outBufSize[0] || frameInfo[2] == 0) {
                			nIncompleteCnt++;
                			Glog.I("IOTCamera", ((frameInfo[2] == 0)?"P":"I") + " frame, outFrmSize(" + outFrmSize[0] + ") = " + outFrmSize[0]
                					+ " > outBufSize(" + outBufSize[0] + ")");
                			continue;
                		}
                		AVFrame tmp = new AVFrame(frameIndex[0], (byte)0, frameInfo, frameBytes, outFrmSize[0]);
                		// Same index rule as the complete-frame path, and a break in the sequence
                		// counts as incomplete.
                		if (!tmp.isIFrame() && frameIndex[0] != lastFrameIndex+1) {
                			nIncompleteCnt++;
                			Glog.I("IOTCamera", "AV_ER_INCOMPLETE_FRAME - H264 or MPEG4 - LOST");
                		}
                		else {
                			lastFrameIndex = frameIndex[0];
                			camera.frameWindowCount++;
                			session.videoFrames.push(tmp);
                			nFlow_Bytes += outBufSize[0];
                			nFlow_outBytes += outFrmSize[0];
                			Glog.I("IOTCamera", "AV_ER_INCOMPLETE_FRAME - H264 or MPEG4");
                		}
                	}
                }
            	}
            	
            	// Every 10 s, logs how many complete frames per second arrived in the window.
            	// Example: 310 total, 10 incomplete and nLastFrmCnt 0 after 10000 ms give 300 *
            	// 1000 / 10000 = 30.
            	if(System.currentTimeMillis() - nStartTime > 10000) {
            		Glog.D("TestTool", "Average FPS:"+(nTotalFrameCnt-nIncompleteCnt-nLastFrmCnt)*1000L/(System.currentTimeMillis()-nStartTime)+"------in this 10 seconds.");
            		Glog.D("TestTool", "Frame count:"+nTotalFrameCnt+",Incomplete Frame:"+nIncompleteCnt+",(in this 10 seconds)");
            		nStartTime = System.currentTimeMillis();
            		nLastFrmCnt = nTotalFrameCnt-nIncompleteCnt;
            	}        
            }
            session.videoFrames.clear();
            
            // Skipped when waitForStartAck() set exitRequested. It is also skipped when an
            // exception ends the thread, because the catch blocks below bypass this step.
            if(camera.sessionId >= 0 && session.getAvIndex() >= 0 && !exitRequested) {
            	session.ioCtrlQueue.Enqueue(session.getAvIndex(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP, 
            			AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(camera.liveViewAvIndex));
            }

            Glog.I("IOTCamera", "===ThreadRecvVideo2 exit===");
            // These averages use the time since camera.getIpCamStartTime(), not the time this loop
            // ran.
            Glog.D("TestTool", "Total Receive Frame:"+nTotalFrameCnt+", average FPS:"+(nTotalFrameCnt*1000L)/(System.currentTimeMillis()-camera.getIpCamStartTime())+".");
            Glog.D("TestTool", "Total Incomplete Frame:"+nIncompleteCnt+", average Incomplete FPS:"+(nIncompleteCnt*1000L)/(System.currentTimeMillis()-camera.getIpCamStartTime())+".");
        } 
        catch (Exception e) {
        	e.printStackTrace();
        } 
        catch (OutOfMemoryError e) {
        	Glog.E("OutOfMemoryError", "OutOfMemoryError GC");
        	e.printStackTrace();
        }
    }
}
