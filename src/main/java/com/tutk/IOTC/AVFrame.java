package com.tutk.IOTC;

/**
 * One received frame and its 16-byte frame info: codec id (bytes 0-1), flags (byte 2; for video
 * bit 0 marks an I frame, for audio (rate index << 2) | (16-bit << 1) | stereo), camera index
 * (byte 3), online count (byte 4) and timestamp in ms (bytes 8-11), all little-endian.
 */
public class AVFrame {

	private static final int[] SAMPLE_RATES = { 8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000 };

	private final short codecId;
	private final byte flags;
	private final byte onlineNum;
	private final long timestamp;
	private final int frmSize;
	public byte[] frmData;

	public AVFrame(long frameNo, byte frameStatus, byte[] frameInfo, byte[] frameData, int frameSize) {
		codecId = Packet.byteArrayToShort_Little(frameInfo, 0);
		flags = frameInfo[2];
		onlineNum = frameInfo[4];
		timestamp = Packet.byteArrayToInt_Little(frameInfo, 8) & 0xFFFFFFFFL;
		frmData = frameData;
		frmSize = frameSize;
	}

	public short getCodecId() {
		return codecId;
	}

	public byte getFlags() {
		return flags;
	}

	public boolean isIFrame() {
		return (flags & 0x01) == 0x01;
	}

	public byte getOnlineNum() {
		return onlineNum;
	}

	public long getTimeStamp() {
		return timestamp;
	}

	public int getFrmSize() {
		return frmSize;
	}

	public static boolean parseIfIFrame(byte[] frameInfo) {
		return (frameInfo[2] & 0x01) == 0x01;
	}

	public static int getSamplerate(byte flags) {
		int index = (flags & 0xFF) >>> 2;
		return index < SAMPLE_RATES.length ? SAMPLE_RATES[index] : 8000;
	}

	/**
	 * Whether the audio decoder can play this codec: IMA ADPCM (139).
	 */
	public static boolean MediaCodecSupportCheck(short codecId) {
		return codecId == 139;
	}
}
