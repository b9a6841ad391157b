package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.tutk.Logger.Glog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;

/**
 * Same feed-and-pace loop as MediaCodecDecodeThread, but for MPEG-4 at a fixed 640x360. It counts
 * failed input attempts instead of timing them and can schedule a stop-show timer.
 */
final class Mpeg4DecodeThread extends Thread
{
	// Define Field
	private int width;
	private int height;
	private long baseTimestamp;
	private long baseWallClock;
	private long sleepDelay;
	private long lastFrameTime;
	private long lastTimestamp;
	private long lagTime;
	private int inputStallCount;
	
	private MediaCodec decoder; 

	MediaCodecMonitor_MPEG4 monitor;
	private Surface surface;
	
	private volatile boolean running;


	public Mpeg4DecodeThread(MediaCodecMonitor_MPEG4 monitor, Surface surface) 
	{
		width = 640;
		height = 360;
		baseTimestamp = 0L;
		baseWallClock = 0L;
		sleepDelay = 0L;
		lastFrameTime = 0L;
		lastTimestamp = 0L;
		lagTime = 0L;
		inputStallCount = 0;
		
		running = false;

		this.monitor = monitor;
		this.surface = surface;
		
		running = true;
	}
	
	// Member function cancel()
	public final void cancel() 
	{
		running = false;
	}
	
	// Override run() from Thread
	@Override
	public final void run() 
	{
		ByteBuffer codecBuffer = null;
		
		try 
		{
			if (monitor.codecConfig != null) 
			{
				try 
				{
					codecBuffer = MediaCodecMonitor_MPEG4.wrapCodecConfig(monitor.codecConfig);
				} 
				catch (IOException e) 
				{
					Glog.I("IOTCamera", "IOException");
				}
			}

			Glog.I("IOTCamera", "create Video Format");

			 MediaFormat mediaFormat;
			 mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, width, height);
			 
			 // Failures here are not caught locally; they end the thread, and the finally block
			 // still releases the decoder and wakes the decodeLock waiters.
			 decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_MPEG4);  
			 decoder.configure(mediaFormat, surface, null, 0);  
			 decoder.start();

			ByteBuffer[] inputBuffers = decoder.getInputBuffers();

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

			boolean skipping = false;
			
			while (running) 
			{
				// Reports Unavailable after more than 20 failed input attempts and resets the
				// count, but keeps running. Without a callback the count keeps growing.
				if(inputStallCount > 20 && monitor.monitorCallback != null)
				{
					monitor.monitorCallback.Unavailable();
					inputStallCount = 0;
				}
				
				int frameQueueSize = MediaCodecMonitor_MPEG4.VideoFrameQueue.size();
				if (frameQueueSize > 0) 
				{
					// a held frame is retried until the decoder accepts it
					if(!monitor.frameHeld)
					{
						monitor.currentFrame = MediaCodecMonitor_MPEG4.VideoFrameQueue.poll();
					}
					
					if(monitor.currentFrame == null) 
					{
						continue;
					}
					
					// drop P frames while decoding lags behind
					if(monitor.currentFrame != null)
					{
						if (!monitor.currentFrame.isIFrame() && lagTime > 2000L) 
						{
							long skipTime = monitor.currentFrame.getTimeStamp() - lastTimestamp;
							Glog.I("IOTCamera", "case 1. low decode performance, drop " + (monitor.currentFrame.isIFrame() ? "I" : "P") + " frame, skip time: " + (monitor.currentFrame.getTimeStamp() - lastTimestamp) + ", total skip: " + skipTime);
							lastTimestamp = monitor.currentFrame.getTimeStamp();
							lagTime -= skipTime;
							skipping = true;
							// a dropped frame is no longer held, so the next pass takes a new one
							monitor.frameHeld = false;
							continue;
						}
						else if (!monitor.currentFrame.isIFrame() && skipping) 
						{
							long skipTime = monitor.currentFrame.getTimeStamp() - lastTimestamp;
							Glog.I("IOTCamera", "case 2. low decode performance, drop " + (monitor.currentFrame.isIFrame() ? "I" : "P") + " frame, skip time: " + (monitor.currentFrame.getTimeStamp() - lastTimestamp) + ", total skip: " + skipTime);
							lastTimestamp = monitor.currentFrame.getTimeStamp();
							lagTime -= skipTime;
							monitor.frameHeld = false;
							continue;
						}
					}
					
					try 
					{
						if (monitor.codecConfig == null && monitor.currentFrame != null)
						{
							int inIndex = decoder.dequeueInputBuffer(0);
							if (inIndex >= 0) 
							{
								// A taken buffer resets the failure count and ends skipping.
								inputStallCount = 0;
								skipping = false;
								
								monitor.frameHeld = false;

								ByteBuffer inputBuffer = inputBuffers[inIndex];								
								inputBuffer.clear();
								// A frame larger than the buffer is dropped: the buffer goes back empty.
								int size = monitor.currentFrame.frmData.length <= inputBuffer.capacity() ? monitor.currentFrame.frmData.length : 0;
								inputBuffer.put(monitor.currentFrame.frmData, 0, size);

					            //fill fill InputBuffer with valid data
					            decoder.queueInputBuffer(inIndex, 0, size, 0, 0);
					            
					            if (monitor.currentFrame != null && baseTimestamp != 0L && baseWallClock != 0L)
								{							
					            	long baseTimeDelta = System.currentTimeMillis();
					            	// Same due-time arithmetic as in MediaCodecDecodeThread; a
					            	// negative value means the frame is late and no sleep happens.
					            	sleepDelay = baseWallClock + (monitor.currentFrame.getTimeStamp() - baseTimestamp) - baseTimeDelta;
									lagTime = -sleepDelay; // lagTime > 0 to video is lag, lagTime < 0 to video is fast
	
									if (sleepDelay >= 0L) 
									{
										// reset base timestamp after a gap of more than a second
										if (monitor.currentFrame.getTimeStamp() - lastTimestamp > 1000L) 
										{
											baseTimestamp = monitor.currentFrame.getTimeStamp();
											baseWallClock = baseTimeDelta;
											
											Glog.I("IOTCamera", "RESET base timestamp");
											// Same capping: 33 ms right after a reset, otherwise
											// at most 1000 ms.
											if (sleepDelay > 1000L)
												sleepDelay = 33;
										}
		
										
										if (sleepDelay > 1000L)
											sleepDelay = 1000L;
										try 
										{
											Thread.sleep(sleepDelay);
										}
										catch (Exception e) 
										{
										}
									}
		
									lastTimestamp = monitor.currentFrame.getTimeStamp();
								}
					            
					            // The first queued frame fixes the base pair and clears skipping.
					            if(baseTimestamp == 0 || baseWallClock == 0) 
					            {
									baseTimestamp = monitor.currentFrame.getTimeStamp();
									lastTimestamp = baseTimestamp;
									baseWallClock = System.currentTimeMillis();
									skipping = false;
								}
					            
							} 
							else 
							{	//input buffer unavailable
								Glog.I("IOTCamera", "input buffer not available " + inputStallCount);
								
								monitor.frameHeld = true;
								// Reset only by a taken input buffer or an Unavailable report.
								inputStallCount++;
							}
	
						} 
						else if(monitor.codecConfig != null)
						{
							// The codec config goes in first, once; the frame stays held for the
							// next pass.
							int inIndex = decoder.dequeueInputBuffer(0);
							if(inIndex >= 0 ) 
							{
								if(codecBuffer != null)
								{
									ByteBuffer inputBuffer = inputBuffers[inIndex];
									inputBuffer.clear();
									inputBuffer.put(codecBuffer);
									decoder.queueInputBuffer(inIndex, 0, codecBuffer.limit(), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
								}
								monitor.codecConfig = null;
								monitor.frameHeld = true;
							}
						}
					} 
					catch (Exception e) 
					{
						Glog.I("IOTCamera", "dequeueInputBuffer err");
						monitor.frameHeld = true;
						inputStallCount++;
					}
				}
				
				// Unlike MediaCodecDecodeThread, output is drained every pass, even with an empty
				// queue.
				try 
				{
					int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);

					if (outIndex >= 0) 
					{
						// outIndex-th output stream buffer is ready to be rendered
						long fpsBaseTime = System.currentTimeMillis();
						if (fpsBaseTime - monitor.lastFpsTime >= 1000L) 
						{
							MediaCodecMonitor_MPEG4.keepFPS = MediaCodecMonitor_MPEG4.drawFPS;
							MediaCodecMonitor_MPEG4.drawFPS=0;
							monitor.lastFpsTime = fpsBaseTime;
						}
						
						boolean bRender = true;
						decoder.releaseOutputBuffer(outIndex, bRender);
						MediaCodecMonitor_MPEG4.drawFPS++;
						monitor.decodeCount++;
						MediaCodecMonitor_MPEG4.mDecodeCount_temp = monitor.decodeCount;
						
						// stop showing the video 60 seconds after the first rendered frame
						if(monitor.autoStop)
						{
							Glog.I("videoCanvas", "60 sec count backward begin.");
							monitor.autoStop = false;
							// Each Timer runs its own thread. autoStop is cleared first, so only
							// one 60000 ms task is scheduled.
							Timer justCountTime = new Timer();
							justCountTime.schedule(new StopShowTask(this), 60000);
						}
					} 
					else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER)  
					{
					} 
					else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
					{
						Glog.I("IOTCamera", "decoder output buffers changed");
					} 
					else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
					{
						// Subsequent data will conform to new format
						MediaFormat format = decoder.getOutputFormat();
						
						monitor.videoWidth = format.getInteger("width");
						monitor.videoHeight = format.getInteger("height");
						
						Glog.I("IOTCamera", "decoder output format changed: " + "w:" + monitor.videoWidth + ",h:" + monitor.videoHeight + "  =>" + format);
					} 
					else 
					{
						Glog.E("IOTCamera", "unexpected result from decoder.dequeueOutputBuffer: " + outIndex);
					}
				} 
				catch (IllegalStateException ex) 
				{
				} 
				catch (Exception e) 
				{
				}
				
			}

			decoder.stop();
			decoder.release();
			decoder = null;
	
			System.out.println("===ThreadRender exit===");
		} 
		catch (Throwable thrown) 
		{
			throw sneakyThrow(thrown);
		}
		finally
		{
			// Whatever ended the thread, the decoder is released and decodeLock waiters woken.
			if (decoder != null)
				decoder.release();
			synchronized (monitor.decodeLock) 
			{
				monitor.decodeLock.notifyAll();
			}
		}
	}

	// rethrows checked exceptions that run() cannot declare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Lets a checked throwable leave run() unwrapped.
		throw (T) thrown;
	}
}
