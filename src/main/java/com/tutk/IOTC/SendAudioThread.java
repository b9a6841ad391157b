/*
 * Streams microphone audio to the camera on its own thread. run() takes a free channel on the
 * camera's session, announces it with an IO control, and retries avServStart on that channel until
 * it succeeds or the thread is stopped. It then initialises the encoder and a recorder, and each
 * loop reads PCM, encodes it, plays it on camera.talkPlayer if that is set, and sends it with a
 * frame header. stopThread() exits the server, announces the stop and clears running, and run()
 * then releases everything it opened.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tutk.Logger.Glog;

/**
 * Records microphone audio at 8000 Hz, mono, 16-bit, then encodes it and sends each frame on a
 * server channel opened on the camera's session.
 */
final class SendAudioThread extends Thread {

	private Camera camera = null;
	private CameraSession session = null;
	/**
	 * Starts as true, so a stopThread() that runs before run() has obtained a channel still stops
	 * both loops.
	 */
	private volatile boolean running = true;
    private int serverId = -1;
	private int channel = -1;

    public SendAudioThread(Camera camera, CameraSession session) {
        this.camera = camera;
        this.session = session;
    }

    public void stopThread() {
    	// Acts only once run() holds a channel, and avServExit is issued before running is
    	// cleared.
    	if(camera.sessionId >= 0 && channel >= 0) {
    		AVAPIs.avServExit(camera.sessionId, channel);
    		camera.sendIOCtrl(session.channel, 849,
        			AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel));
    	}
        running = false;
    }
    
    @Override
    public void run() {
        AudioRecord audioRecord = null;
        super.run();
        
        if(camera.sessionId < 0) {
        	Glog.I("IOTCamera", "=== ThreadSendAudio exit because SID < 0 ===");
        	return;
        }

        channel = IOTCAPIs.IOTC_Session_Get_Free_Channel(camera.sessionId);
        if(channel < 0) {
        	Glog.I("IOTCamera", "=== ThreadSendAudio exit becuase no more channel for connection ===");
        	return;
        }
            
        camera.sendIOCtrl(session.channel, 848,
    			AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel));
        Glog.I("IOTCamera", "start avServerStart("+camera.sessionId+", "+channel+")");	
        // Failed attempts are retried at once with no pause. If the thread is stopped first,
        // serverId stays negative and no audio is sent.
        while(running && (serverId = AVAPIs.avServStart(camera.sessionId, null, null, 60, 0, channel)) < 0) {
        	Glog.I("IOTCamera", "avServerStart("+camera.sessionId+", "+channel+") : "+serverId);	
        }
        Glog.I("IOTCamera", "avServerStart("+camera.sessionId+", "+channel+") : "+serverId);	
        
        boolean encoderInit = camera.audioCodec.mEncode.init(session.getAudioCodec());
        
	    // If the encoder fails, no recorder is created, and the loop below spins without reading
	    // until it is stopped. A recorder that fails (no microphone, or no right to it) ends the
	    // thread through the teardown below.
	    if(running && encoderInit) {
	    	int minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	    	try {
	    		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
	                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
	    		audioRecord.startRecording();
	    	} catch (RuntimeException e) {
	    		Glog.E("IOTCamera", "AudioRecord: " + e);
	    		if(null != audioRecord) audioRecord.release();
	    		audioRecord = null;
	    		running = false;
	    	}
	    }
	    
	    // audioFrame is sized to the encoder's input and pcmFrameData to its output, so
	    // pcmFrameData holds encoded bytes, not PCM.
	    byte[] audioFrame = new byte[camera.audioCodec.mEncode.getInputBufferSize()];
	    byte[] pcmFrameData = new byte[camera.audioCodec.mEncode.getOutputBufferSize()];
	    int encodedSize = 0;
	    while (running) {
	    	if(encoderInit) {
	    		// Reads at most one encoder input buffer. A result of zero or less skips encoding
	    		// and sending.
	    		int readedSize = audioRecord.read(audioFrame, 0, audioFrame.length);
	            	
		    	if (readedSize > 0) {
		    		encodedSize = camera.audioCodec.mEncode.encode(audioFrame, readedSize, pcmFrameData);
	    			if(camera.talkPlayer != null) camera.talkPlayer.Play(pcmFrameData, encodedSize);
		    			
					// The header carries the session's audio codec and the current millisecond
					// time cast to int.
					byte []  frameInfo = AVIOCTRLDEFs.SFrameInfo.parseContent((short) session.getAudioCodec(), (byte) 2, 
							(byte) 0, (byte) 0, (int)System.currentTimeMillis());
		    		AVAPIs.avSendAudioData(serverId, pcmFrameData, encodedSize, frameInfo, 16);
		    	}
	    	}
    	}
	    
	    // Every path past the channel check runs this teardown in order: encoder, then recorder,
	    // then server, then channel.
	    camera.audioCodec.mEncode.UnInit();
	    if(null != audioRecord) {
	    	audioRecord.stop();
			audioRecord.release();
	    }
			
    	if (serverId >= 0) AVAPIs.avServStop(serverId);
        if (channel >= 0) IOTCAPIs.IOTC_Session_Channel_OFF(this.camera.sessionId,
        		channel);
        
        // Reset so that a later stopThread() finds no channel and does nothing.
        serverId = -1;
        channel = -1;
    	
        Glog.I("IOTCamera", "===ThreadSendAudio exit===");
    }
}
