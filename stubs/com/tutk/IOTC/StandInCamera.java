// Stand-in for a real P2P IP camera, behind the IOTCAPIs and AVAPIs stand-ins: an in-process
// camera that a run or a test adds by UID and password. It sends what it is given (video and
// audio frames, IO controls, files on request, its picture when live video starts) to the
// client's AV channels, and keeps what it receives (IO controls, talk audio).
package com.tutk.IOTC;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class StandInCamera {

	public static final int DOWNLOAD_REQ = 2130706436, DOWNLOAD_RESP = 2130706437, RECV_READY = 2130706434;
	public static final int SINGLE_DOWNLOAD_REQ = 2130706432, SINGLE_DOWNLOAD_RESP = 2130706433;
	static final int CHUNK_SIZE = 32 * 1024;

	/** An IO control with its type and bytes. */
	public static class IOCtrl {
		public final int type;
		public final byte[] data;

		IOCtrl(int type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	/** A frame with its 16-byte frame info and its number. */
	static class Frame {
		final byte[] info;
		final byte[] data;
		final int no;

		Frame(byte[] info, byte[] data, int no) {
			this.info = info;
			this.data = data;
			this.no = no;
		}
	}

	/** One AV channel of a session, as the camera sees it. */
	static class Channel {
		final StandInCamera camera;
		final int sid;
		final int ch;
		final LinkedBlockingQueue<Frame> video = new LinkedBlockingQueue<Frame>();
		final LinkedBlockingQueue<Frame> audio = new LinkedBlockingQueue<Frame>();
		final LinkedBlockingQueue<IOCtrl> ioCtrls = new LinkedBlockingQueue<IOCtrl>();
		volatile boolean closed;

		Channel(StandInCamera camera, int sid, int ch) {
			this.camera = camera;
			this.sid = sid;
			this.ch = ch;
		}
	}

	static final Map<String, StandInCamera> cameras = new HashMap<String, StandInCamera>();
	static final Map<Integer, StandInCamera> sessions = new HashMap<Integer, StandInCamera>();
	static final Map<Integer, Channel> avIndexes = new HashMap<Integer, Channel>();
	static int nextSessionId = 0;
	static int nextAvIndex = 0;

	public final String uid;
	public final String password;
	volatile boolean gone;
	/** The IO controls received, in order. */
	public final LinkedBlockingQueue<IOCtrl> received = new LinkedBlockingQueue<IOCtrl>();
	/** The talk audio received on the speaker channel. */
	public final ByteArrayOutputStream talkAudio = new ByteArrayOutputStream();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	// per session: the transfer channel, and the file last asked for on it
	final Map<Integer, Integer> transferChannels = new HashMap<Integer, Integer>();
	final Map<Integer, String> requestedFiles = new HashMap<Integer, String>();
	final Map<Integer, Integer> freeChannels = new HashMap<Integer, Integer>();
	// H.264 frames of the camera's picture, the first an I-frame; none until showPicture
	byte[][] picture;

	StandInCamera(String uid, String password) {
		this.uid = uid;
		this.password = password;
	}

	public static synchronized StandInCamera add(String uid, String password) {
		StandInCamera camera = new StandInCamera(uid, password);
		cameras.put(uid, camera);
		return camera;
	}

	/** The camera goes away: it no longer answers its sessions. */
	public void remove() {
		synchronized (StandInCamera.class) {
			gone = true;
			cameras.remove(uid);
		}
	}

	public synchronized void serveFile(String path, byte[] content) {
		files.put(path, content);
	}

	/** Sends a video frame, stamped now, to the clients' channel 0. */
	public void sendVideo(short codecId, boolean iFrame, int frameNo, byte[] data) {
		byte[] info = frameInfo(codecId, (byte) (iFrame ? 1 : 0), (int) System.currentTimeMillis());
		for (Channel channel : channels(0)) channel.video.add(new Frame(info, data, frameNo));
	}

	/**
	 * Makes a solid 64x48 picture of the colour (Y, U, V) the camera's picture: three H.264 frames
	 * of it go to each client channel that starts live video.
	 */
	public synchronized void showPicture(int y, int u, int v) {
		H264Encoder encoder = H264Encoder.createH264Encoder();
		picture = new byte[3][];
		for (int i = 0; i < picture.length; i++) {
			ByteBuffer out = encode(encoder, y, u, v).getData();
			picture[i] = Arrays.copyOf(out.array(), out.limit());
		}
	}

	/** Encodes the next frame of the encoder: a solid 64x48 picture of the colour (Y, U, V). */
	public static VideoEncoder.EncodedFrame encode(H264Encoder encoder, int y, int u, int v) {
		Picture p = Picture.create(64, 48, ColorSpace.YUV420J);
		int[] yuv = { y, u, v };
		for (int k = 0; k < 3; k++) Arrays.fill(p.getPlaneData(k), (byte) (yuv[k] - 128));
		return encoder.encodeFrame(p, ByteBuffer.allocate(9999));
	}

	/** Sends an IMA ADPCM audio frame (8000 Hz, 16-bit, mono) to the clients' channel 0. */
	public void sendAudio(byte[] adpcm) {
		byte[] info = frameInfo((short) 139, (byte) 2, (int) System.currentTimeMillis());
		for (Channel channel : channels(0)) channel.audio.add(new Frame(info, adpcm, 0));
	}

	/** Sends an IO control to the clients' channel 0. */
	public void sendIOCtrl(int type, byte[] data) {
		for (Channel channel : channels(0)) channel.ioCtrls.add(new IOCtrl(type, data));
	}

	private List<Channel> channels(int ch) {
		List<Channel> list = new ArrayList<Channel>();
		synchronized (StandInCamera.class) {
			for (Channel channel : avIndexes.values()) {
				if (channel.camera == this && channel.ch == ch && !channel.closed) list.add(channel);
			}
		}
		return list;
	}

	static byte[] frameInfo(short codecId, byte flags, int timestamp) {
		return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort(codecId).put(flags).putInt(8, timestamp)
				.array();
	}

	/** What the camera does with an IO control that a client sent on channel. */
	synchronized void receive(Channel channel, int type, byte[] data) {
		received.add(new IOCtrl(type, data));
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (type == DOWNLOAD_REQ || type == SINGLE_DOWNLOAD_REQ) {
			String path = new String(data, 4, 72, StandardCharsets.UTF_8).trim();
			Integer transfer = transferChannels.get(channel.sid);
			if (transfer == null) {
				transfer = freeChannel(channel.sid);
				transferChannels.put(channel.sid, transfer);
			}
			requestedFiles.put(transfer, path);
			ByteBuffer out = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			if (type == DOWNLOAD_REQ) {
				out.putInt(4, transfer).put(8, (byte) (files.containsKey(path) ? 0 : 1));
			} else {
				out.putInt(8, transfer).putInt(12, files.containsKey(path) ? 4001 : -1);
			}
			channel.ioCtrls.add(new IOCtrl(type == DOWNLOAD_REQ ? DOWNLOAD_RESP : SINGLE_DOWNLOAD_RESP, out.array()));
		} else if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START && picture != null) {
			for (int i = 0; i < picture.length; i++) {
				byte[] info = frameInfo((short) 78, (byte) (i == 0 ? 1 : 0), (int) System.currentTimeMillis());
				channel.video.add(new Frame(info, picture[i], i + 1));
			}
		} else if (type == RECV_READY) {
			int transfer = in.getInt(0);
			String path = requestedFiles.remove(transfer);
			byte[] content = path == null ? null : files.get(path);
			if (content == null) return;
			// the first chunk starts with the 72-byte path header
			byte[] all = new byte[72 + content.length];
			byte[] name = path.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(name, 0, all, 0, Math.min(72, name.length));
			System.arraycopy(content, 0, all, 72, content.length);
			Channel target = channel(channel.sid, transfer);
			for (int off = 0, no = 0; off < all.length; off += CHUNK_SIZE, no++) {
				int len = Math.min(CHUNK_SIZE, all.length - off);
				byte[] chunk = new byte[len];
				System.arraycopy(all, off, chunk, 0, len);
				byte[] info = frameInfo((short) 0, (byte) 0, 0);
				info[12] = (byte) (off == 0 ? 1 : 0);
				info[13] = (byte) (off + len == all.length ? 1 : 0);
				target.video.add(new Frame(info, chunk, no));
			}
		}
	}

	synchronized int freeChannel(int sid) {
		Integer ch = freeChannels.get(sid);
		int next = ch == null ? 1 : ch + 1;
		freeChannels.put(sid, next);
		return next;
	}

	/** The channel object for (sid, ch), made on first use; not yet bound to an AV index. */
	static synchronized Channel channel(int sid, int ch) {
		for (Channel channel : pending) {
			if (channel.sid == sid && channel.ch == ch) return channel;
		}
		for (Channel channel : avIndexes.values()) {
			if (channel.sid == sid && channel.ch == ch && !channel.closed) return channel;
		}
		Channel channel = new Channel(sessions.get(sid), sid, ch);
		pending.add(channel);
		return channel;
	}

	static final List<Channel> pending = new ArrayList<Channel>();

	/** Binds (sid, ch) to a new AV index. */
	static synchronized int open(int sid, int ch) {
		Channel channel = channel(sid, ch);
		pending.remove(channel);
		int avIndex = nextAvIndex++;
		avIndexes.put(avIndex, channel);
		return avIndex;
	}
}
