/*
 * Hardware-decodes queued encoded video frames with an Android MediaCodec that renders directly to
 * the given Surface, and paces them to their timestamps. run() builds and starts the decoder, then
 * loops until running is cleared. Each pass takes a frame from the shared static VideoFrameQueue
 * or retries the one held in monitor.currentFrame. It drops frames while playback lags, feeds any
 * codec config before frames, queues the frame, then drains one output buffer and updates the
 * monitor's FPS counters. Input or output stalls past the monitor's limits report Unavailable and
 * end the loop, and on exit the decoder is released and decodeLock waiters are woken.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.tutk.Logger.Glog;

import java.io.IOException;
import java.nio.ByteBuffer;

final class MediaCodecDecodeThread extends Thread {
	private int width;
	private int height;
	/**
	 * Pacing anchor: the frame timestamp and wall-clock time in ms that later frames are scheduled
	 * against; 0 means not yet set.
	 */
	private long baseTimestamp;
	private long baseWallClock;
	private long sleepDelay;
	private long lastTimestamp;
	/**
	 * Positive when frames are behind their due time, negative when ahead; above 2000 ms it starts
	 * frame dropping.
	 */
	private long lagTime;
	
	/**
	 * Input stall measurement: nowTime marks the start of the current stall window and goes back
	 * to 0 after a successful queue.
	 */
	private long inputStallTime;
	private long inputStallStart;
	private long nowTime;
	
	/**
	 * Output stall measurement: nowTimeOut moves only when the measured value passes 10000 ms,
	 * never on a successful output.
	 */
	private long outputStallTime;
	private long nowTimeOut;
	private long outputStallStart;
	private MediaCodec decoder;

	private MediaCodecMonitor monitor;
	private Surface surface;

	/**
	 * Volatile because cancel() clears it from another thread; the loop checks it once per pass.
	 */
	private volatile boolean running;
	private boolean skipping;
	private boolean waitingKeyFrame;
	private boolean readyNotified;
	private long lastFpsReset;
	
	public MediaCodecDecodeThread(MediaCodecMonitor monitor, Surface surface) {
		width = 1920;
		height = 1088;
		baseTimestamp = 0L;
		baseWallClock = 0L;
		sleepDelay = 0L;
		lastTimestamp = 0L;
		lagTime = 0L;
		
		inputStallTime = 0L;
		inputStallStart = 0L;
		nowTime = 0L;
		
		nowTimeOut = 0L;
		outputStallTime = 0L;
		outputStallStart = 0L;
		running = false;
		skipping = false;
		waitingKeyFrame = false;
		readyNotified = false;
		lastFpsReset = 0L;
		this.monitor = monitor;
		this.surface = surface;
		// Because this is true from construction, a started thread enters its loop; cancel()
		// before start() still lets run() create and release the decoder.
		running = true;
	}

	public final void cancel() {
		running = false;
	}
	
	@Override
	public final void run() {
		ByteBuffer codecBuffer = null;
		try {
			// start decoding from an I frame
			waitingKeyFrame = true;
			if (monitor.codecConfig != null) {
				try {
					codecBuffer = MediaCodecMonitor.wrapCodecConfig(monitor.codecConfig);
				} catch (IOException e) {
					Glog.I("IOTCamera", "IOException");
				}
			}
			
			Glog.I("IOTCamera", "create Video Format");

			// The 1920x1088 size is only a configure hint; the real decoded size is read back on
			// INFO_OUTPUT_FORMAT_CHANGED.
			MediaFormat mediaFormat = MediaFormat.createVideoFormat(monitor.mimeType, width, height);
			
			Glog.D("TestTool", "Try InitHardwareDecoder.(MediaCodec with codec ID " + monitor.mimeType + ".)");
			decoder = MediaCodec.createDecoderByType(monitor.mimeType);
			Glog.D("TestTool", "Try InitHardwareDecoder.(Done)");
			try {
				Glog.D("TestTool", "Try configure and start decoder.");
				// Configure or start failures are only logged and the thread carries on; a later
				// failed dequeueInputBuffer is then counted as an input stall.
				decoder.configure(mediaFormat, surface, null, 0);
				decoder.start();
				Glog.D("TestTool", "Try configure and start decoder.(Done)");
			} catch (Exception e) {
				e.printStackTrace();
				Glog.D("TestTool", "Thread:" + getName() + ",'Try configure and start decoder.' Exception:" + e);
			}

			ByteBuffer[] inputBuffers = null;
			try {
				inputBuffers = decoder.getInputBuffers();
			} catch (Exception e) {
			}
			
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

			while (running) {
				// give up on the hardware decoder when input or output stalls too long
				if(inputStallTime > MediaCodecMonitor.inputStallLimit || outputStallTime > MediaCodecMonitor.outputStallLimit && !monitor.ignoreOutputStall) {
					
					// Without a callback nothing happens here and the loop keeps running.
					if(monitor.monitorCallback != null) {
						Glog.E("IOTCamera", "Can not use media codec!!");
						Glog.D("TestTool", "Can not use media codec!");
						monitor.monitorCallback.Unavailable();
						outputStallTime = 0L;
						
						inputStallTime = 0L;
						
						running = false;
					}
				}
				
				/* feed encoded frames to MediaCodec decoder */
				int frameQueueSize = MediaCodecMonitor.VideoFrameQueue.size();
				// Output is dequeued only inside this block, so nothing is drained on passes where
				// the queue is empty.
				if(frameQueueSize > 0) {
					// a held frame is retried until the decoder accepts it
					if(!monitor.frameHeld) {
						monitor.currentFrame = MediaCodecMonitor.VideoFrameQueue.poll();
					}
					
					if(monitor.currentFrame == null) continue;
					
					// drop frames while decoding lags behind
					if(monitor.currentFrame != null) {
						if (lagTime > 2000L || skipping) {
							skipping = true;
							// Example: lagTime 2100, lastTimestamp 10000, frame at 10040 gives
							// skipTime 40 and lagTime 2060; dropping goes on until the summed
							// timestamp gaps use up the lag.
							long skipTime = monitor.currentFrame.getTimeStamp() - lastTimestamp;
							Glog.I("IOTCamera", "case 1. low decode performance, drop " + (monitor.currentFrame.isIFrame() ? "I" : "P") + " frame, skip time: " + (monitor.currentFrame.getTimeStamp() - lastTimestamp) + ", total skip: " + skipTime);
							lastTimestamp = monitor.currentFrame.getTimeStamp();
							lagTime -= skipTime;
							if (lagTime <= 0L) {
								skipping = false;
								waitingKeyFrame = true;
							}
							// a dropped frame is no longer held, so the next pass takes a new one
							monitor.frameHeld = false;
							continue;
						} else if (waitingKeyFrame) {
							// when skip frame, or start to decode, only decode from I frame data
							if (!monitor.currentFrame.isIFrame())
								continue;
							else
								waitingKeyFrame = false;
						}
					}
					
					try {
						if(monitor.codecConfig == null && monitor.currentFrame != null) {
							int inIndex = decoder.dequeueInputBuffer(0);
							if (inIndex >= 0) {
								inputStallTime = 0L;
								nowTime = 0L;
								
								monitor.frameHeld = false;
								
								ByteBuffer inputBuffer = inputBuffers[inIndex];
								inputBuffer.clear();
								// A frame larger than the buffer is dropped: the buffer goes back empty.
								int size = monitor.currentFrame.frmData.length <= inputBuffer.capacity() ? monitor.currentFrame.frmData.length : 0;
								inputBuffer.put(monitor.currentFrame.frmData, 0, size);
					            
					            //fill fill InputBuffer with valid data
					            decoder.queueInputBuffer(inIndex, 0, size, 0, 0);
					            
					            // Pacing applies only once the anchor is set, so the first queued
					            // frame gets no sleep and just sets the anchor below.
					            if (monitor.currentFrame != null && baseTimestamp != 0L && baseWallClock != 0L) {
									long baseTimeDelta = System.currentTimeMillis();
									
					            	// Due time minus now. Example: anchor 5000 at wall 100000,
					            	// frame 5100, now 100060 gives sleepDelay 40 and lagTime -40,
					            	// so the thread sleeps 40 ms. With now 102200 the result is
					            	// -2100: no sleep, and lagTime 2100 starts dropping.
					            	sleepDelay = baseWallClock + (monitor.currentFrame.getTimeStamp() - baseTimestamp) - baseTimeDelta;
									lagTime = -sleepDelay; // lagTime > 0 to video is lag, lagTime < 0 to video is fast
	
									if (sleepDelay >= 0L) {
										// reset base timestamp after a gap of more than a second
										if (monitor.currentFrame.getTimeStamp() - lastTimestamp > 1000L) {
											baseTimestamp = monitor.currentFrame.getTimeStamp();
											baseWallClock = baseTimeDelta;
											
											Glog.I("IOTCamera", "RESET base timestamp");
											
											// A large delay right after re-anchoring is cut to 33
											// ms.
											if (sleepDelay > 1000L)
												sleepDelay = 33;
										}
	
										// Any other wait is capped at one second.
										if (sleepDelay > 1000L)
											sleepDelay = 1000L;
	
										try {
											Thread.sleep(sleepDelay);
										} catch (Exception e) {
										}
									}
	
									lastTimestamp = monitor.currentFrame.getTimeStamp();
								}
					            
					            if(baseTimestamp == 0 || baseWallClock == 0) {
									baseTimestamp = monitor.currentFrame.getTimeStamp();
									lastTimestamp = baseTimestamp;
									baseWallClock = System.currentTimeMillis();
								}
							} else {//input buffer unavailable
								// The frame stays held and is retried on the next pass.
								Glog.I("IOTCamera", "input buffer not available " + inputStallTime);
								monitor.frameHeld = true;
								
								// calculate the stall time
								inputStallStart = System.currentTimeMillis();
								// nowTime is 0 at the first miss, so the difference exceeds 10000,
								// is zeroed and opens the window there; a miss 300 ms later then
								// gives 300. A stall longer than 10000 ms restarts the window at
								// 0.
								inputStallTime = inputStallStart - nowTime;
								if(inputStallTime > 10000)
								{
									inputStallTime = 0;
									nowTime = inputStallStart;
								}
							}
						} else if(monitor.codecConfig != null) {
							// With codec config set, the config goes in first, once, if codecBuffer
							// was built; the frame stays held for the next pass.
							int inIndex = decoder.dequeueInputBuffer(0);
							if(inIndex >= 0 ) {
								
								if(codecBuffer != null){
									ByteBuffer inputBuffer = inputBuffers[inIndex];
									inputBuffer.clear();
									inputBuffer.put(codecBuffer);
									// BUFFER_FLAG_CODEC_CONFIG makes the codec take this as setup
									// data, not a frame.
									decoder.queueInputBuffer(inIndex, 0, codecBuffer.limit(), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
								}
								// Cleared whether or not codecBuffer was built, so this step runs
								// at most once; frameHeld keeps the current frame for the next
								// pass. If no input buffer is free, codecConfig stays set and is
								// tried again.
								monitor.codecConfig = null;
								monitor.frameHeld = true;
							}
						}
					} catch (Exception e) {
						// Any exception while feeding input counts as an input stall and keeps the
						// frame held.
						Glog.I("IOTCamera", "dequeueInputBuffer err");
						monitor.frameHeld = true;
						// calculate the stall time
						inputStallStart = System.currentTimeMillis();
						inputStallTime = inputStallStart - nowTime;
						if(inputStallTime > 10000)
						{
							inputStallTime = 0;
							nowTime = inputStallStart;
						}
					}
				
					try {
						int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);

						if (outIndex >= 0) {
							//callback first ready frame
							if(!readyNotified && monitor.monitorCallback != null) {
								monitor.monitorCallback.monitorIsReady();
								readyNotified = true;
							}
							
							// outIndex-th output stream buffer is ready to be rendered
							outputStallTime = 0L;
							
							monitor.frameRendered = true;
							
							long fpsBaseTime =System.currentTimeMillis();
							// Every 1000 ms or more, the frames counted since the last window are
							// published to keepFPS and the count restarts.
							if (fpsBaseTime - monitor.lastFpsTime >= 1000L) {
								MediaCodecMonitor.keepFPS = MediaCodecMonitor.drawFPS;
								MediaCodecMonitor.drawFPS=0;
								monitor.lastFpsTime = fpsBaseTime;
							}
							
							boolean bRender = true;
							
							if(monitor.camera.getIsFirstFrame())
							{
								Glog.D("TestTool", "Try releaseOutputBuffer.");
							}
							
							try
							{
								// Rendering to the configured Surface happens here; a failure is
								// ignored and the frame is still counted.
								decoder.releaseOutputBuffer(outIndex, bRender);
							}
							catch(Exception e)
							{
								
							}
							
							if(monitor.camera.getIsFirstFrame())
							{
								Glog.D("TestTool", "Try releaseOutputBuffer.(Done)\nDecode first frame(hardware):" + (System.currentTimeMillis() - monitor.camera.getIpCamStartTime()) / 1000.0f + " s.");
								monitor.camera.setIsFirstFrame(false);
							}
							
							MediaCodecMonitor.drawFPS++;
							monitor.decodeCount++;
							MediaCodecMonitor.mDecodeCount_temp = monitor.decodeCount;
							
							if(monitor.camera != null) {
								monitor.camera.increaseDispFrmPreSec(false);
							}
							
							long nowFpsResetTime = System.currentTimeMillis();
							// Once per 60000 ms both camera per-second counters are called with
							// true; each rendered frame calls the display one with false.
							if(nowFpsResetTime - lastFpsReset > 60000) {								
								if(monitor.camera != null) {
									monitor.camera.increaseDispFrmPreSec(true);
									monitor.camera.increaseRecvFrmPreSec(true);
								}
								
								lastFpsReset = nowFpsResetTime;
							}
						
						} else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
							Glog.I("IOTCamera", "no output from decoder available " + outputStallTime);
							
							outputStallStart = System.currentTimeMillis();
							// The first TRY_AGAIN zeroes this value because nowTimeOut starts at
							// 0; after that it is measured from that point, not from the last
							// output, until it passes 10000 ms.
							outputStallTime = outputStallStart - nowTimeOut;
							if(outputStallTime > 10000)
							{
								outputStallTime = 0;
								nowTimeOut = outputStallStart;
							}
							
						} else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
							Glog.I("IOTCamera", "decoder output buffers changed");
						} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							// Subsequent data will conform to new format
							MediaFormat format = decoder.getOutputFormat();
							monitor.videoWidth = format.getInteger("width");
							monitor.videoHeight = format.getInteger("height");
							Glog.I("IOTCamera", "decoder output format changed: " + "w:" + monitor.videoWidth + ",h:" + monitor.videoHeight + "  =>" + format);
						} else {
							Glog.E( "IOTCamera", "unexpected result from decoder.dequeueOutputBuffer: " + outIndex);
						}
					} catch (IllegalStateException ex) {
					} catch (Exception e) {
					}
				}
				
			}

			try {
					// If stop throws IllegalStateException, release is still attempted in the
					// catch.
					decoder.stop();
					decoder.release();
					decoder = null;
				
			} catch (IllegalStateException ex) {
				Glog.E( "IOTCamera", "decoder stop/release ERROR!");
				ex.printStackTrace();
				decoder.release();
			}
			
			synchronized (monitor.decodeLock) {
				monitor.decodeLock.notifyAll();
			}
	
			System.out.println("===ThreadRender exit===");
		} catch (Throwable thrown) {
			// Any failure ends the thread with the original Throwable, and the decodeLock notify
			// above is then skipped.
			throw sneakyThrow(thrown);
		}
	}

	// rethrows checked exceptions that run() cannot declare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
