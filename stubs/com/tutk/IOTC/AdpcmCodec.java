// Stand-in for the native audio codec library behind camera.audioCodec.mDecode and
// camera.audioCodec.mEncode: IMA ADPCM (codec id 139), written out in Java. 16-bit little-endian
// mono PCM becomes 4 bits a sample, low nibble first, with no block headers; the predictor and step
// index carry over from frame to frame, as in one continuous stream. An instance is either the
// encoder or the decoder of one stream.
package com.tutk.IOTC;

public class AdpcmCodec {
	public static final int CODEC_ID_ADPCM = 139;

	/** PCM bytes of one 40 ms frame at 8000 Hz, 16-bit mono. */
	private static final int FRAME_BYTES = 640;

	private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

	private static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31,
			34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230,
			253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282,
			1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
			5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350,
			22385, 24623, 27086, 29794, 32767 };

	private int predictor;
	private int index;

	/** Resets the stream state; true only for IMA ADPCM (139). */
	public boolean init(int codecId) {
		predictor = 0;
		index = 0;
		return codecId == CODEC_ID_ADPCM;
	}

	public void UnInit() {
		predictor = 0;
		index = 0;
	}

	public int getInputBufferSize() {
		return FRAME_BYTES;
	}

	public int getOutputBufferSize() {
		return FRAME_BYTES;
	}

	/** Encodes len bytes of PCM (two samples a byte out); returns the ADPCM byte count, len / 4. */
	public int encode(byte[] pcm, int len, byte[] out) {
		int n = Math.min(Math.min(len, pcm.length) / 4, out.length);
		for (int i = 0; i < n; i++) {
			int lo = encodeSample((short) ((pcm[4 * i] & 0xFF) | (pcm[4 * i + 1] << 8)));
			int hi = encodeSample((short) ((pcm[4 * i + 2] & 0xFF) | (pcm[4 * i + 3] << 8)));
			out[i] = (byte) (lo | (hi << 4));
		}
		return n;
	}

	/** Decodes len ADPCM bytes; returns the PCM byte count, 4 * len, capped by pcm.length. */
	public int decode(byte[] adpcm, int len, byte[] pcm) {
		int n = Math.min(Math.min(len, adpcm.length), pcm.length / 4);
		for (int i = 0; i < n; i++) {
			int lo = decodeSample(adpcm[i] & 0x0F);
			int hi = decodeSample((adpcm[i] >> 4) & 0x0F);
			pcm[4 * i] = (byte) lo;
			pcm[4 * i + 1] = (byte) (lo >> 8);
			pcm[4 * i + 2] = (byte) hi;
			pcm[4 * i + 3] = (byte) (hi >> 8);
		}
		return 4 * n;
	}

	private int encodeSample(int sample) {
		int step = STEP_TABLE[index];
		int diff = sample - predictor;
		int code = 0;
		if (diff < 0) {
			code = 8;
			diff = -diff;
		}
		int delta = step >> 3;
		if (diff >= step) {
			code |= 4;
			diff -= step;
			delta += step;
		}
		step >>= 1;
		if (diff >= step) {
			code |= 2;
			diff -= step;
			delta += step;
		}
		step >>= 1;
		if (diff >= step) {
			code |= 1;
			delta += step;
		}
		advance(code, delta);
		return code;
	}

	private int decodeSample(int code) {
		int step = STEP_TABLE[index];
		int delta = step >> 3;
		if ((code & 4) != 0) {
			delta += step;
		}
		if ((code & 2) != 0) {
			delta += step >> 1;
		}
		if ((code & 1) != 0) {
			delta += step >> 2;
		}
		advance(code, delta);
		return predictor;
	}

	/** Moves the predictor by delta (down when the sign bit 8 is set) and the step index. */
	private void advance(int code, int delta) {
		predictor += (code & 8) != 0 ? -delta : delta;
		predictor = Math.max(-32768, Math.min(32767, predictor));
		index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
	}
}
