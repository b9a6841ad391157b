package com.tutk.IOTC;

import com.android.codec.avc.FFmpegDecoder;

/**
 * Destroys one FFmpeg decoder handle. The parent argument is not kept.
 */
final class DecoderDestroyer implements Runnable {
	private final long connId;

	DecoderDestroyer(VideoDecodeThread parent, long connId) {
		this.connId = connId;
	}

	@Override
	public final void run() {
		FFmpegDecoder.destroy(connId);
	}
}
