/*
 * Each nested packer writes one message into a fixed-size little-endian array from a zero-filled
 * buffer, so any byte it does not write stays zero. For example, bytes 4-7 of the 8-byte stream
 * message are zero. putString always advances by the full field length, which keeps every later
 * field at a fixed offset. Camera uses SMsgAVIoctrlAVStream for audio start and stop, and
 * SFrameInfo to build the frame info passed with MediaCodec frames.
 */
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * IO-control types and the packers of their payloads, little-endian.
 */
public class AVIOCTRLDEFs {

	public static final int IOTYPE_USER_IPCAM_START = 0x1FF;
	public static final int IOTYPE_USER_IPCAM_STOP = 0x2FF;
	public static final int IOTYPE_USER_IPCAM_AUDIOSTART = 0x300;
	public static final int IOTYPE_USER_IPCAM_AUDIOSTOP = 0x301;

	/**
	 * The order is set before any put, so every multi-byte field is written little-endian.
	 */
	static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Puts the string's bytes, zero padded or cut to the field's length. */
	static void putString(ByteBuffer buf, String s, int length) {
		// For example, "abc" in a 16-byte field writes 3 bytes and skips 13. A 20-byte string is
		// cut to 16, which can split a multi-byte UTF-8 character.
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		buf.put(b, 0, Math.min(b.length, length));
		buf.position(buf.position() + length - Math.min(b.length, length));
	}

	public static class SMsgAVIoctrlAVStream {
		public static byte[] parseContent(int channel) {
			return buffer(8).putInt(channel).array();
		}
	}

	public static class SMsgAVIoctrlCurrentFlowInfo {
		public static byte[] parseContent(int channel, int totalFrames, int lostFrames, int outBytes, int bytes, int timestamp) {
			return buffer(24).putInt(channel).putInt(totalFrames).putInt(lostFrames).putInt(outBytes)
					.putInt(bytes).putInt(timestamp).array();
		}
	}

	/** Channel (0-3), path (4-75), flag (76). */
	public static class SMsgAVIoctrlDownloadReq {
		public static byte[] parseContent(int index, String path, byte flag) {
			// The 4-byte index is followed by the 72-byte path, the flag at 76, and bytes 77-79
			// left zero.
			ByteBuffer buf = buffer(80).putInt(index);
			putString(buf, path, 72);
			return buf.put(flag).array();
		}
	}

	public static class SMsgAVIoctrlSetClientRecvReadyReq {
		public static byte[] parseContent(int channel) {
			return buffer(8).putInt(channel).array();
		}
	}

	/**
	 * Command (0-3), sensor ID (4-19), name (20-51), index (52-55), three more ints (56-67), type
	 * (68), second index (72-75), sensitivity (76-79).
	 */
	public static class SMsgAVIoctrlEditNeoDevReq {
		public static byte[] parseContent(int cmd, String id, String name, int index, int a, int b, int c,
				byte type, int index2, int sensitivity) {
			ByteBuffer buf = buffer(80).putInt(cmd);
			putString(buf, id, 16);
			putString(buf, name, 32);
			buf.putInt(index).putInt(a).putInt(b).putInt(c).put(type);
			// The type at 68 moves the position to 69; jumping to 72 leaves 69-71 zero.
			buf.position(72);
			return buf.putInt(index2).putInt(sensitivity).array();
		}
	}

	/** Codec (0-1), flags (2), camera index (3), online count (4), timestamp (8-11); 16 bytes. */
	public static class SFrameInfo {
		public static byte[] parseContent(short codecId, byte flags, byte camIndex, byte onlineNum, int timestamp) {
			// The absolute putInt(8, ...) leaves the position alone. Bytes 5-7 and 12-15 stay
			// zero.
			return buffer(16).putShort(codecId).put(flags).put(camIndex).put(onlineNum).putInt(8, timestamp).array();
		}
	}
}
