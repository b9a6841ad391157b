/*
 * Runnable that passes a stored FFmpeg decoder handle to FFmpegDecoder.destroy, so the release can
 * run off the calling thread.
 */
package com.tutk.IOTC;

import com.android.codec.avc.FFmpegDecoder;

/**
 * Destroys one FFmpeg decoder handle.
 */
final class DecoderDestroyer implements Runnable {
	private final long decoderHandle;

	DecoderDestroyer(long decoderHandle) {
		this.decoderHandle = decoderHandle;
	}

	@Override
	public final void run() {
		FFmpegDecoder.destroy(decoderHandle);
	}
}
