package com.tutk.IOTC;

import com.tutk.Logger.Glog;

/**
 * Decodes queued audio frames, writes the PCM to the camera's audio output and sleeps about one
 * PCM buffer's playback time per frame.
 */
final class AudioDecodeThread extends Thread {
	private volatile boolean	running = true;
	private Camera	camera;
	private CameraSession	session;

	AudioDecodeThread(Camera camera, CameraSession session) {
		this.camera = camera;
		this.session = session;
	}

	public final void stopThread() {
		running = false;
	}
	
	@Override
	public final void run() {
		
		int framesPerSecond 			= 0;
		int nSampleRate				= -1;
		int nCh						= -1;
		int nSampleBit  			= -1;
		int need_init 				= 1;
		int index 					= -1;
		byte[] pcm 					= null;
		boolean bAudioInit 			= false;
		
		while(running) {
			if( session.audioFrames.getFrameCount() > 0) {				
				
				AVFrame avFrame = session.audioFrames.pop();				
				short audioCodec = avFrame.getCodecId();
				
				// Runs once, on the first supported frame and only without an audio callback. The
				// flags give the format: bit 0x02 means 16-bit, bit 0x01 means stereo.
				if( need_init == 1 && camera.audioCallback == false && AVFrame.MediaCodecSupportCheck(audioCodec) ) {	
					nSampleRate = AVFrame.getSamplerate( avFrame.getFlags() );
					
					if( (avFrame.getFlags() & 0x02) == 0x02 )
						nSampleBit = 1;
					else
						nSampleBit = 0;
					nCh = avFrame.getFlags() & 0x01;

		            camera.audioPlayer.setAudioEnvironment(nSampleRate, (nCh == 0) ? 1 : 2, (nSampleBit == 0) ? 8 : 16);
		            
					bAudioInit = camera.initAudio( nSampleRate, nCh, nSampleBit, audioCodec );
					pcm = new byte[camera.audioCodec.mDecode.getOutputBufferSize()];
					
					
					// A failed init ends the loop, so releaseAudio is not called.
					if( bAudioInit == false ) {
						break;
					}
					
					need_init = 0;
				}
					
				if( pcm != null ) {
					index = camera.audioCodec.mDecode.decode(avFrame.frmData, avFrame.getFrmSize(), pcm);
			        camera.audioOutput.write(pcm, 0, index);
					// Frames per second of PCM, e.g. 16-bit mono at 8000 Hz with 320 bytes decoded
					// gives 16000 / 320 = 50, so 20 ms of sleep. A frame that decodes to nothing
					// keeps the last pace.
					if( index > 0 )
						framesPerSecond = ((nSampleBit == 0) ? 8:16) * ( nSampleRate * (nCh == 0 ? 1:2)) / 8 / index;
				}
				
				try {
					// Nothing decoded yet (an audio callback, or a codec not decoded here): no pause.
					if( framesPerSecond > 0 )
						Thread.sleep(1000/framesPerSecond);
				} catch( InterruptedException  e) {
					e.printStackTrace();
					// an interrupt stops the thread, as stopThread does
					running = false;
				}						
					
			} else {
				try {
					Thread.sleep(4);
				} catch (InterruptedException e) {
					e.printStackTrace();
					running = false;
				}
			}
		}
		
		/* release the audio session */
		if( bAudioInit == true )
			camera.releaseAudio();
		
		Glog.I("IOTCamera", "===ThreadDecodeAudio exit===");
	}
}
