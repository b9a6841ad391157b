/*
 * Decodes the session's queued video frames on its own thread and passes each one to the camera's
 * listeners as an RGB_565 Bitmap, paced by the frames' timestamps. MPEG4, H264 and HEVC frames go
 * through an FFmpeg decoder that is created on the first such frame and writes pixels into a
 * direct buffer, which is then copied into the bitmap. MJPEG frames are decoded by BitmapFactory
 * instead. Each frame's timing is measured against a base timestamp and wall-clock start, and the
 * resulting drift drives an optional policy that drops late P and MJPEG frames. When running turns
 * false, the loop ends and the decoder is destroyed on a separate thread.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.codec.avc.FFmpegDecoder;
import com.tutk.Logger.Glog;

import java.nio.ByteBuffer;

final class VideoDecodeThread extends Thread {
	/**
	 * Set true by run once setup is done and false by waitForStart; the loop checks it before each
	 * frame.
	 */
	private volatile boolean running = false;
	private boolean dropLateFrames;
	private Camera camera;
	private CameraSession session;
	/**
	 * Timestamp of the last frame that was dropped or paced; gaps from it drive both dropping and
	 * rebasing.
	 */
	private long lastTimestamp;
	/**
	 * Milliseconds the playback is behind schedule, set to minus the computed delay; positive
	 * means late.
	 */
	private long timeDrift;
	private int decoderCodecId;
	/**
	 * Once a P frame has been dropped for lateness, later P frames are dropped too until a frame
	 * is decoded, because they depend on the dropped one.
	 */
	private boolean skippingFrames = false;
	
	public VideoDecodeThread(Camera c, CameraSession session, boolean dropFrames) {
		super();
		camera = c;
		this.session = session;
		dropLateFrames = dropFrames;
	}

	/**
	 * Waits until the decoding loop is running, then asks it to stop.
	 */
	public final void waitForStart() {
		// Polls every 500 ms; an interrupt is logged and the wait goes on.
		while( !running ) {
			try {
				sleep(500);
			} catch ( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		// The loop notices this at its next check and exits.
		running = false;
	}

	@SuppressWarnings("unused")
	@Override
	public final void run() {
		System.gc();
		
		long startTime = 0;
		int frmSize = 0;
		long decoderHandle = -1;
		long timeStamp = 0;
		long delay = 0;
		
		// Counters and timing state start fresh on each run.
		camera.decodedFrames = 0;
		lastTimestamp = 0;
		timeDrift = 0;
		
		AVFrame avFrame;
		boolean softwareDecoderReady = false;
		
		// Staging buffer for the compressed frame handed to FFmpeg; it is grown when a frame is
		// larger.
		ByteBuffer yuv = ByteBuffer.allocateDirect(524288);
		Bitmap mCurrentImage = null;
		boolean mRgbImageReady = false;
		int[] nWidth = new int[1];
		int[] nHeight = new int[1];
		int nWidthSet = 0;
		int nHeightSet = 0;
		session.frameRate = 0;
		ByteBuffer cachedBuffer = null;
		int[] nFlags = new int[1];
		
		running = true;		
		camera.skipFirstFrame = true;
		
		System.gc();
		
		skippingFrames = false;
		
		long statsStartTime = 0;
		
		while( running ) {
			
			// Allocated inside the loop so that an OutOfMemoryError can be retried on the next
			// pass after a gc, for as long as running stays true.
			if( cachedBuffer == null ) {
				try {
					cachedBuffer = ByteBuffer.allocateDirect(4177920);
				} catch( OutOfMemoryError e ){
					Glog.D("decodeOutputBuffer allocateDirect" , "decodeOutputBuffer OutOfMemoryError" + e);
					System.gc();
					cachedBuffer = null;
					continue;
				}
			}
			
			if( session.videoFrames.getFrameCount() > 0 ) {
				avFrame = session.videoFrames.pop();
				if( avFrame == null ){
					continue;
				}
				frmSize = avFrame.getFrmSize();

				// codec 79 is MJPEG
				if( avFrame.getCodecId() == 79
						&& timeDrift > 1000l) {
					System.gc();
				}

				// Drop policy: a P frame, or an MJPEG frame, is skipped when drift exceeds 2000
				// ms. Subtracting the skipped timestamp span from the drift lets the drift shrink
				// as frames go by; for example, a drift of 2500 and a gap of 10040 - 10000 gives
				// 2460.
				if(dropLateFrames) {
				    if( (avFrame.isIFrame() == false &&
                            timeDrift > 2000l) ||
                            (avFrame.getCodecId() == 79 &&
                                    timeDrift > 2000l) ) {
                        long timeDifference = avFrame.getTimeStamp() - lastTimestamp;
                        Glog.I("IOTCamera", "case 1. low decode performance, drop " + (avFrame.isIFrame() ? "I" : "P") + " frame, skip time: " +
                                (avFrame.getTimeStamp() - lastTimestamp) + ", total skip: " + timeDifference);
                        lastTimestamp = avFrame.getTimeStamp();
                        timeDrift -= timeDifference;
                        skippingFrames = true;
                        continue;
				    }
				    else
				    {
				        if( avFrame.getCodecId() == 79 && timeDrift <= 1000l){
				            /* Just under threshold, reset skipping frames flag */
				            skippingFrames = false;
	                    }

						// Keeps dropping while skippingFrames is set, even after drift falls below
						// 2000 ms.
						if( (avFrame.isIFrame() == false && skippingFrames == true) ||
								(avFrame.getCodecId() == 79 && skippingFrames == true) ) {
							long timeDifference = avFrame.getTimeStamp() - lastTimestamp;
							Glog.I("IOTCamera", "case 2. low decode performance, drop " + (avFrame.isIFrame() ? "I" : "P") + " frame, skip time: " +
									(avFrame.getTimeStamp() - lastTimestamp) + ", total skip: " + timeDifference);
							lastTimestamp = avFrame.getTimeStamp();
							timeDrift -= timeDifference;
							continue;
						}
				    }
				}
				
				if( frmSize > 0 ) {
					// Cleared so that a failed or skipped decode leaves zero sizes and the frame
					// is not delivered below.
					nFlags[0] = 0;
					nWidth[0] = 0;
					nHeight[0] = 0;					
					
					/*
					 * reset skipping frames flag because the following frame
					 * is not dropped yet, it is qualified to be continued decoding
					 */
					skippingFrames = false;
					
					Glog.I("IOTCamera", "decode frame: " + (avFrame.isIFrame() ? "I" : "P"));
					
					switch( avFrame.getCodecId() ) {
						// 76: MPEG4, 78: H264, 80: HEVC
						case 76:
						case 78:
						case 80:
							// If create fails, softwareDecoderReady stays false, so creation is
							// attempted again on the next such frame.
							if( softwareDecoderReady == false ) {
								// initial video decoder
								decoderCodecId = FFmpegDecoder.CODEC_ID_H264;
								if( avFrame.getCodecId() == 76 ) {
									decoderCodecId = FFmpegDecoder.CODEC_ID_MPEG4;
								} else if(avFrame.getCodecId() == 80){
									decoderCodecId = FFmpegDecoder.CODEC_ID_HEVC;
								}
								
								try{
									Glog.D("TestTool", "Try FFmpegDecoder.create2(" + decoderCodecId + ").");
									synchronized(camera.decoderLock)
									{
										decoderHandle = FFmpegDecoder.create2(1920, 1088, 16, 4, decoderCodecId);										
									}
									Glog.D("TestTool", "Try FFmpegDecoder.create2(" + decoderCodecId + ").(Done)");
								}catch( Exception e) {
									e.printStackTrace();
									Glog.D("TestTool", "Thread:"+ getName() + ",Try FFmpegDecoder.create2(" + decoderCodecId + ").(Failed)" + e);
								}
								
								// 0 is a refused create, -1 one that threw
								if( decoderHandle == 0 || decoderHandle == -1 ) {
									session.decoderIndex = -1;
									Glog.E("IOTCamera", "InitDecoderV2 failed! ErrCode:" + decoderHandle + "L");                              
								}
								else {
									session.decoderIndex = 0;
									Glog.D("MultiView", "[" + session.avIndex + "] InitDecoderV2 idx:" + session.decoderIndex + " retVal:" + decoderHandle + "L");
									softwareDecoderReady = true;
								}
							}
							
							// Without a decoder the frame is not decoded, nWidth stays 0 and the
							// frame is not delivered.
							if( session.decoderIndex >= 0) {
								if( avFrame.frmData.length > yuv.capacity() ) {
									try {
										yuv = ByteBuffer.allocateDirect(avFrame.frmData.length);
									} catch( OutOfMemoryError e ) {
										Glog.D("yuv allocateDirect", "OutOfMemoryError" + e);
										System.gc();
										// Leaves the switch with zero sizes, so this frame is not
										// shown.
										break;
									}
								}
								yuv.clear();
								yuv.put(avFrame.frmData);
								// Writes decoded pixels into cachedBuffer and the picture size
								// into nWidth and nHeight.
								FFmpegDecoder.decodeToBuffer(decoderHandle, yuv, 0, avFrame.frmData.length,
										cachedBuffer, nWidth, nHeight);
							}
							
							break;
						case 79:
							// nWidth and nHeight stay 0 for MJPEG, which is accepted below by
							// codec id; a frame that fails to decode skips the rest, including the
							// frmData reset.
							mCurrentImage = BitmapFactory.decodeByteArray(avFrame.frmData, 0, frmSize);
							
							if( mCurrentImage == null )
								continue;
							
							// FPS limiter, after get JPEG bitmap
							try {
								Thread.sleep(32);
							} catch ( InterruptedException e ) {
								e.printStackTrace();
							}	
							break;
						default:
							break;
					}
					
					if(avFrame.getCodecId() == 76 || avFrame.getCodecId() == 78 
							|| avFrame.getCodecId() == 80){
						// RGB_565 byte count, e.g. 1280 * 720 << 1 = 1843200, for MPEG4, H264 and
						// HEVC; MJPEG passes the check below by its codec id.
						nFlags[0] = nWidth[0] * nHeight[0] << 1;
					}
					
					if( (nFlags[0] > 0 && nWidth[0] >0 && nHeight[0] > 0) ||
							avFrame.getCodecId() == 79) {
						nWidthSet = nWidth[0];
						nHeightSet = nHeight[0];
									
						if( avFrame.isIFrame() && avFrame.getCodecId() != 79 ) {					
							// The previous bitmap is recycled only once it has been delivered at
							// least once. For MJPEG, mCurrentImage is already the new frame.
							if ( mCurrentImage != null && !mCurrentImage.isRecycled() && mRgbImageReady == true ) {
								mCurrentImage.recycle();
								System.gc();
								mCurrentImage = null;
								mRgbImageReady = false;
							}
						}
	
						// With dither on, every codec except MPEG4 and MJPEG gets a fresh bitmap
						// on every frame without the previous one being recycled here.
						if(camera.mEnableDither && avFrame.getCodecId() != 76) {
							if( avFrame.getCodecId() != 79) {
								System.gc();
								try {
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inPurgeable = true;
									try {
										BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean( options, true);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (SecurityException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (NoSuchFieldException e) {
										e.printStackTrace();
									}
		
									mCurrentImage = Bitmap.createBitmap( nWidthSet, nHeightSet, Bitmap.Config.RGB_565);
								} catch(OutOfMemoryError e) {
									Glog.D("createBitmap 264", "OutOfMemoryError" + e);
									System.gc();
								}
							}
						} else if( avFrame.getCodecId() != 79 ) {
							// MJPEG keeps the bitmap that BitmapFactory decoded.
							if (mCurrentImage != null)
								mCurrentImage.recycle();
							try{
								Camera.view_Width = nWidthSet;
								Camera.view_Height = nHeightSet;
								mCurrentImage = Bitmap.createBitmap(nWidthSet, nHeightSet, Bitmap.Config.RGB_565);
							} catch(OutOfMemoryError e) {
								Glog.D("createBitmap MPEG4", "OutOfMemoryError" + e);
								System.gc();
							}
						}
						
						if( avFrame.getCodecId() != 79 ) {
							if ( mCurrentImage != null && !mCurrentImage.isRecycled() ) {
								if( cachedBuffer != null ) {
									// Rewind so the copy starts at the first decoded pixel.
									cachedBuffer.rewind();
									mCurrentImage.copyPixelsFromBuffer(cachedBuffer);
								}
							}
						}
						
						long temp = 0;
							
						// Pacing runs only after the first delivered frame has set the base. For
						// example, with a base timestamp of 5000 and a start of 100000, a frame
						// stamped 5100 at 100080 gives a delay of 20 ms, so the thread sleeps 20
						// ms and the drift becomes -20.
						if (avFrame != null && timeStamp != 0 && startTime != 0) {
							temp = System.currentTimeMillis();
							// time left until this frame is due, relative to the base timestamp
							delay = avFrame.getTimeStamp() - timeStamp + startTime - temp;
							timeDrift = -delay;

							if (delay >= 0) {
								// A gap of more than a second from the last frame rebases the
								// clock, so a pause in the stream does not cause a long sleep.
								if ((avFrame.getTimeStamp() - lastTimestamp) > 1000) {
									timeStamp = avFrame.getTimeStamp();
									startTime = temp;

									Glog.I("IOTCamera", "RESET base timestamp");

									if (delay > 1000)
										delay = 33; // reset delay value to default 30 FPS
								}

								if (delay > 1000)
									delay = 1000;

								try {
									sleep(delay);
								} catch (Exception e) {

								}
							}
							lastTimestamp = avFrame.getTimeStamp();
						}

						// Sets the base on the first delivered frame.
						if (timeStamp == 0 || startTime == 0) {
							timeStamp = avFrame.getTimeStamp();
							lastTimestamp = timeStamp;
							startTime = System.currentTimeMillis();
						}
						
						session.frameRate += 1;
						Camera.nFlow_total_FPS_count++;
						Camera.nFlow_total_FPS_count_noClear++;
						camera.decodedFrames++;
						
						// The first decoded frame is counted but not passed to listeners.
						if( camera.skipFirstFrame == true ) {
							camera.skipFirstFrame = false;
							continue;
						}
						
						int i=0;
						// Holds the listeners lock while calling each listener in order on this
						// thread.
						synchronized (camera.listeners) {
							for(i=0;i<camera.listeners.size();i++) {
								camera.listeners.get(i).receiveFrameData(camera, session.getChannel(), mCurrentImage);
							}
						}
						
						if( mCurrentImage != null )
							mRgbImageReady = true;
						
						// The listener is notified only if saving succeeds; the request is cleared
						// in either case.
						if (camera.snapshotRequested == true) {
							// save snapshot
							camera.snapshotBitmap = mCurrentImage;
							if(camera.saveBitmap(camera.snapshotBitmap)) {
								if(camera.snapshotListener!=null) {
									camera.snapshotListener.OnSnapshotComplete();
								}
							}
							camera.snapshotRequested = false;
						}
						
						session.snapshot = mCurrentImage;
						
						//update FPS
						long currTime = System.currentTimeMillis();
						// statsStartTime starts at 0, so the first delivered frame resets the
						// counters at once, and after that every 60 seconds.
						if ((currTime - statsStartTime) > 60000)
						{
							camera.decodedFrames = 0;
							camera.frameWindowCount = 0;
							statsStartTime = currTime;
						}
					}

				}
				// Drops the frame's data reference once it has been handled, including empty
				// frames.
				avFrame.frmData = null;
			} else {
				try {
					sleep(4);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// The destroy runs on its own thread, so this thread can exit without waiting for it.
		if( decoderHandle != -1 ) {
			(new Thread(new DecoderDestroyer(decoderHandle))).start();
		}
		if( camera.snapshotBitmap != null ) {
			camera.snapshotBitmap.recycle();
			camera.snapshotBitmap = null;
		}
		
		Glog.I("IOTCamera", "===ThreadSoftwareDecodeVideo exit===");
		// Average FPS is the total decoded frame count over the milliseconds since the camera
		// start time.
		Glog.D("TestTool", "Total Decode Frame:" + Camera.nFlow_total_FPS_count +
				", average FPS:" + ((Camera.nFlow_total_FPS_count * 1000L)/(System.currentTimeMillis() - camera.getIpCamStartTime())) + ".");
		
	}
}
