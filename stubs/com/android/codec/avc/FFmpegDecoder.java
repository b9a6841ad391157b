// Stand-in for the native FFmpeg decoder library (libFFmpeg JNI): there is no native code here;
// it hands each frame on to jcodec (org.jcodec:jcodec 0.2.5), H.264 to H264Decoder and MPEG-4
// part 2 to MPEG4Decoder, and converts the decoded picture to RGB565 pixels. jcodec has no HEVC
// decoder, so HEVC is refused (create2 returns 0).
package com.android.codec.avc;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.common.VideoDecoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class FFmpegDecoder {
	public static final int CODEC_ID_MPEG4 = 13;
	public static final int CODEC_ID_H264 = 28;
	public static final int CODEC_ID_HEVC = 174;

	/** One decoder and its buffers per handle. */
	private static final class State {
		final int codecId;
		final int maxWidth;
		final int maxHeight;
		final VideoDecoder decoder;
		byte[][] yuv;
		int codedWidth;
		int codedHeight;
		Picture rgb;

		State(int codecId, int maxWidth, int maxHeight, VideoDecoder decoder) {
			this.codecId = codecId;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.decoder = decoder;
		}
	}

	private static final Map<Long, State> decoders = new HashMap<Long, State>();
	private static long nextHandle = 1;

	private FFmpegDecoder() {
	}

	/** Returns a handle above 0, or 0 when the codec is not supported. */
	public static long create2(int maxWidth, int maxHeight, int bitsPerPixel, int threads, int codecId) {
		VideoDecoder decoder;
		if (codecId == CODEC_ID_H264) {
			decoder = new H264Decoder();
		} else if (codecId == CODEC_ID_MPEG4) {
			decoder = new MPEG4Decoder();
		} else {
			return 0;
		}
		int w = (Math.max(maxWidth, 16) + 15) & ~15;
		int h = (Math.max(maxHeight, 16) + 15) & ~15;
		synchronized (decoders) {
			long handle = nextHandle++;
			decoders.put(handle, new State(codecId, w, h, decoder));
			return handle;
		}
	}

	/**
	 * Decodes one frame of {@code length} bytes at {@code offset} of {@code in} (read through a
	 * duplicate, whatever its position and limit) and writes width * height RGB565 pixels, two
	 * little-endian bytes each, from index 0 of {@code out}. Returns the byte count written, or
	 * 0 (width and height 0) when no picture came out, -1 on a bad handle or a decoding error.
	 */
	public static int decodeToBuffer(long handle, ByteBuffer in, int offset, int length, ByteBuffer out,
			int[] width, int[] height) {
		width[0] = 0;
		height[0] = 0;
		State s;
		synchronized (decoders) {
			s = decoders.get(handle);
		}
		if (s == null || in == null || out == null || length <= 0) {
			return -1;
		}
		synchronized (s) {
			ByteBuffer data = in.duplicate();
			data.clear();
			data.position(offset);
			data.limit(offset + length);
			data = data.slice();

			Picture pic;
			try {
				pic = s.decoder.decodeFrame(data, buffersFor(s, data));
			} catch (RuntimeException e) {
				return -1;
			}
			if (pic == null) {
				return 0;
			}
			s.codedWidth = pic.getWidth();
			s.codedHeight = pic.getHeight();
			int w = pic.getCroppedWidth();
			int h = pic.getCroppedHeight();
			if (w <= 0 || h <= 0 || out.capacity() < w * h * 2) {
				return 0;
			}
			if (s.rgb == null || s.rgb.getWidth() != pic.getWidth() || s.rgb.getHeight() != pic.getHeight()) {
				s.rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
			}
			ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, s.rgb);

			// jcodec stores samples as value - 128, RGB interleaved in plane 0.
			byte[] rgb = s.rgb.getPlaneData(0);
			int stride = s.rgb.getWidth() * 3;
			int x0 = pic.getStartX();
			int y0 = pic.getStartY();
			int o = 0;
			for (int y = 0; y < h; y++) {
				int p = (y0 + y) * stride + x0 * 3;
				for (int x = 0; x < w; x++, p += 3) {
					int r = rgb[p] + 128;
					int g = rgb[p + 1] + 128;
					int b = rgb[p + 2] + 128;
					int px = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
					out.put(o++, (byte) px);
					out.put(o++, (byte) (px >> 8));
				}
			}
			width[0] = w;
			height[0] = h;
			return o;
		}
	}

	public static void destroy(long handle) {
		synchronized (decoders) {
			decoders.remove(handle);
		}
	}

	/**
	 * The planes jcodec decodes into. H264Decoder copies its reference pictures, so one buffer
	 * serves every frame; MPEG4Decoder keeps the returned picture itself as its reference, so it
	 * gets fresh planes each frame, of the last picture's size unless the frame brings a VOL
	 * header (00 00 01 2x), which may set a new size.
	 */
	private static byte[][] buffersFor(State s, ByteBuffer data) {
		if (s.codecId == CODEC_ID_H264) {
			if (s.yuv == null) {
				s.yuv = newPlanes(s.maxWidth, s.maxHeight);
			}
			return s.yuv;
		}
		if (s.codedWidth > 0 && !hasVolHeader(data)) {
			return newPlanes(s.codedWidth, s.codedHeight);
		}
		return newPlanes(s.maxWidth, s.maxHeight);
	}

	private static boolean hasVolHeader(ByteBuffer data) {
		for (int i = data.position(); i + 3 < data.limit(); i++) {
			if (data.get(i) == 0 && data.get(i + 1) == 0 && data.get(i + 2) == 1
					&& (data.get(i + 3) & 0xF0) == 0x20) {
				return true;
			}
		}
		return false;
	}

	private static byte[][] newPlanes(int w, int h) {
		return new byte[][] { new byte[w * h], new byte[w * h / 4], new byte[w * h / 4] };
	}
}
