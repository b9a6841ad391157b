package com.tutk.IOTC;

import com.android.codec.avc.FFmpegDecoder;

/**
 * Destroys one FFmpeg decoder handle.
 */
final class DecoderDestroyer implements Runnable {
	private final long connId;

	DecoderDestroyer(long connId) {
		this.connId = connId;
	}

	@Override
	public final void run() {
		FFmpegDecoder.destroy(connId);
	}
}
