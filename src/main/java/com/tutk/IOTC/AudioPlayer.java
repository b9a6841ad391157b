/*
 * The AudioTrack is built on the first Play from the rate and channel count set before then; later
 * setAudioEnvironment calls do not change a track already built.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Keeps the audio format that AudioDecodeThread reports and plays 16-bit PCM given to Play in it.
 */
final class AudioPlayer {

	private int sampleRate = 8000;
	private int channels = 1;
	private AudioTrack track;

	/**
	 * bits is ignored; output is always 16-bit PCM. Channels 2 means stereo, and any other value
	 * means mono.
	 */
	public void setAudioEnvironment(int sampleRate, int channels, int bits) {
		this.sampleRate = sampleRate;
		this.channels = channels;
	}

	public void Play(byte[] data, int size) {
		if (track == null) {
			int config = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, config, AudioFormat.ENCODING_PCM_16BIT,
					AudioTrack.getMinBufferSize(sampleRate, config, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
			track.play();
		}
		track.write(data, 0, size);
	}
}
