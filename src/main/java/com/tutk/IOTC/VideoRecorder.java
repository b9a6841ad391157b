package com.tutk.IOTC;

import com.tutk.Logger.Glog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the received video frames to a file between startRecording and stopRecording, from the
 * first I-frame on, so that the file can be decoded from its start.
 */
final class VideoRecorder {

	private FileOutputStream out;
	private boolean iFrameSeen;

	public synchronized boolean startRecording(String path) {
		stopRecording();
		try {
			out = new FileOutputStream(path);
			iFrameSeen = false;
			return true;
		}
		catch (IOException e) {
			Glog.E("IOTCamera", "startRecording " + path + ": " + e);
			return false;
		}
	}

	public synchronized void stopRecording() {
		if (out != null) {
			try {
				out.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			out = null;
		}
	}

	public synchronized boolean isRecording() {
		return out != null;
	}

	public synchronized void recordVideoFrame(byte[] data, int size, boolean iFrame) {
		if (out == null || !(iFrame || iFrameSeen)) return;
		iFrameSeen = true;
		try {
			out.write(data, 0, size);
		}
		catch (IOException e) {
			Glog.E("IOTCamera", "recordVideoFrame: " + e);
		}
	}
}
