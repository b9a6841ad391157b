package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.tutk.Logger.Glog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/**
 * One camera: the P2P session to it by UID and one CameraSession per AV channel. It starts and
 * stops the worker threads of each job and reports what happens to the registered listeners.
 */
public class Camera {

	public interface OnSnapshotListener {
		void OnSnapshotComplete();
	}

	/** The decoder and the encoder of the camera's audio codec. */
	static final class AudioCodec {
		final AdpcmCodec mDecode = new AdpcmCodec();
		final AdpcmCodec mEncode = new AdpcmCodec();
	}

	/**
	 * A first-in, first-out queue of IO controls waiting for SendIOCtrlThread. Every method locks
	 * this object. Dequeue returns null when empty.
	 */
	public static class IOCtrlQueue {

		/**
		 * One queued IO control: the AV index it was queued for, its type and its payload.
		 */
		public static class IOCtrlSet {

			public IOCtrlSet(int avIndex, int type, byte[] buf) {
				IOCtrlAvIndex = avIndex;
				IOCtrlType = type;
				IOCtrlBuf = buf;
			}

			public int IOCtrlAvIndex;
			public int IOCtrlType;
			public byte[] IOCtrlBuf;
		}

		private LinkedList<IOCtrlSet> queue = new LinkedList<IOCtrlSet>();

		public synchronized boolean isEmpty() {
			return queue.isEmpty();
		}

		public synchronized void Enqueue(int avIndex, int type, byte[] data) {
			queue.addLast(new IOCtrlSet(avIndex, type, data));
		}

		public synchronized IOCtrlSet Dequeue() {
			if (queue.isEmpty()) return null;
			return queue.removeFirst();
		}

		public synchronized void removeAll() {
			if (!queue.isEmpty())
				queue.clear();
		}
	}

	public static int nFlow_total_FPS_count = 0;
	public static int nFlow_total_FPS_count_noClear = 0;
	public static int view_Width = 0;
	public static int view_Height = 0;

	volatile int sessionId = -1;
	// the session id while IOTC_Connect_ByUID_Parallel runs, so the connect can be cancelled
	volatile int pendingSessionId = -1;
	volatile int sessionMode = -1;
	String uid;
	final Object connectedLock = new Object();
	final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private final List<CameraSession> sessions = new ArrayList<CameraSession>();
	private ConnectThread connectThread;
	private CheckStatusThread checkStatusThread;

	// resend flag out of avClientStart2, its raw result, and the AV index that live view started on
	int[] resendFlag = new int[1];
	int clientStartResult;
	int liveViewAvIndex;
	final VideoRecorder videoRecorder = new VideoRecorder();
	// one codec: its decoder plays the camera's audio, its encoder sends the microphone's
	final AudioCodec audioCodec = new AudioCodec();
	AudioPlayer talkPlayer;
	final AudioPlayer audioPlayer = new AudioPlayer();
	AudioTrack audioOutput;
	boolean audioCallback = false;

	final Object decoderLock = new Object();
	boolean mEnableDither = false;
	boolean skipFirstFrame = true;
	short codec_ID_for_recording;
	int decodedFrames;
	int frameWindowCount;
	long ipCamStartTime;
	private boolean isFirstFrame = true;

	volatile boolean snapshotRequested = false;
	Bitmap snapshotBitmap;
	OnSnapshotListener snapshotListener;
	private File snapshotDir;

	public static synchronized int init() {
		int ret = IOTCAPIs.IOTC_Initialize2(0);
		AVAPIs.avInitialize(32);
		return ret;
	}

	public boolean registerIOTCListener(IRegisterIOTCListener listener) {
		synchronized (listeners) {
			if (listeners.contains(listener)) return false;
			return listeners.add(listener);
		}
	}

	public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
		return listeners.remove(listener);
	}

	public boolean isSessionConnected() {
		return sessionId >= 0;
	}

	public boolean isChannelConnected(int channel) {
		CameraSession session = getSession(channel);
		return sessionId >= 0 && session != null && session.getAvIndex() >= 0;
	}

	public int getMSID() {
		return sessionId;
	}

	/**
	 * Connects by UID in the background; the listeners get the session info as it goes.
	 */
	public void connect(String uid) {
		this.uid = uid;
		if (connectThread == null) {
			connectThread = new ConnectThread(this, 0);
			connectThread.start();
		}
		if (checkStatusThread == null) {
			checkStatusThread = new CheckStatusThread(this);
			checkStatusThread.start();
		}
	}

	/**
	 * Stops every channel and thread of the camera, then closes the session.
	 */
	public void disconnect() {
		List<CameraSession> open;
		synchronized (sessions) {
			open = new ArrayList<CameraSession>(sessions);
		}
		for (CameraSession session : open) {
			stop(session.getChannel());
		}
		if (connectThread != null) {
			connectThread.stopConnect();
			join(connectThread);
			connectThread = null;
		}
		if (checkStatusThread != null) {
			checkStatusThread.stopCheck();
			join(checkStatusThread);
			checkStatusThread = null;
		}
		if (sessionId >= 0) {
			IOTCAPIs.IOTC_Session_Close(sessionId);
			sessionId = -1;
		}
	}

	/**
	 * Opens an AV channel with the view account and password; the listeners get the channel info.
	 */
	public void start(int channel, String viewAccount, String viewPassword) {
		CameraSession session;
		synchronized (sessions) {
			if (getSession(channel) != null) return;
			session = new CameraSession(this, channel, -1, viewAccount, viewPassword);
			sessions.add(session);
		}
		session.startDevThread = new StartDevThread(this, session);
		session.startDevThread.start();
		session.sendIOCtrlThread = new SendIOCtrlThread(this, session);
		session.sendIOCtrlThread.start();
		session.recvIOCtrlThread = new RecvIOCtrlThread(this, session);
		session.recvIOCtrlThread.start();
	}

	/**
	 * Ends every thread of the channel and closes its AV index.
	 */
	public void stop(int channel) {
		CameraSession session = getSession(channel);
		if (session == null) return;
		stopShow(channel);
		stopListening(channel);
		stopSpeaking(channel);
		session.startDevThread.stopThread();
		session.sendIOCtrlThread.stopThread();
		session.recvIOCtrlThread.stopThread();
		if (session.getAvIndex() >= 0) {
			AVAPIs.avClientStop(session.getAvIndex());
		}
		join(session.startDevThread);
		join(session.sendIOCtrlThread);
		join(session.recvIOCtrlThread);
		session.setAvIndex(-1);
		session.ioCtrlQueue.removeAll();
		synchronized (sessions) {
			sessions.remove(session);
		}
	}

	public void sendIOCtrl(int channel, int type, byte[] data) {
		CameraSession session = getSession(channel);
		if (session != null) {
			session.ioCtrlQueue.Enqueue(session.getAvIndex(), type, data);
		}
	}

	/**
	 * Live video: RecvVideoThread fills the session's video queue; VideoDecodeThread decodes it
	 * for receiveFrameData, or, with mediaCodec, the raw frames go to receiveFrameDataForMediaCodec.
	 */
	public void startShow(int channel, boolean mediaCodec) {
		final CameraSession session = getSession(channel);
		if (session == null || session.recvVideoThread != null) return;
		isFirstFrame = true;
		session.recvVideoThread = new RecvVideoThread(this, session, true);
		session.recvVideoThread.start();
		if (!mediaCodec) {
			session.videoDecodeThread = new VideoDecodeThread(this, session, true);
			session.videoDecodeThread.start();
			return;
		}
		session.mediaCodecThread = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					AVFrame frame = session.videoFrames.pop();
					if (frame == null) {
						try {
							sleep(4);
						}
						catch (InterruptedException e) {
							break;
						}
						continue;
					}
					byte[] frameInfo = AVIOCTRLDEFs.SFrameInfo.parseContent(frame.getCodecId(), frame.getFlags(), (byte) 0,
							frame.getOnlineNum(), (int) frame.getTimeStamp());
					for (int i = 0; i < listeners.size(); i++) {
						listeners.get(i).receiveFrameDataForMediaCodec(Camera.this, session.getChannel(), frame.frmData,
								frame.getFrmSize(), frame.getCodecId(), frameInfo, false, frameInfo.length);
					}
				}
			}
		};
		session.mediaCodecThread.start();
	}

	public void stopShow(int channel) {
		CameraSession session = getSession(channel);
		if (session == null || session.recvVideoThread == null) return;
		session.recvVideoThread.waitReady();
		join(session.recvVideoThread);
		session.recvVideoThread = null;
		if (session.videoDecodeThread != null) {
			session.videoDecodeThread.waitForStart();
			join(session.videoDecodeThread);
			session.videoDecodeThread = null;
		}
		if (session.mediaCodecThread != null) {
			session.mediaCodecThread.interrupt();
			join(session.mediaCodecThread);
			session.mediaCodecThread = null;
		}
	}

	/**
	 * Listening: asks the camera for audio, receives it and plays it.
	 */
	public void startListening(int channel) {
		CameraSession session = getSession(channel);
		if (session == null || session.recvAudioThread != null) return;
		sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel));
		session.recvAudioThread = new RecvAudioThread(this, session);
		session.recvAudioThread.start();
		session.audioDecodeThread = new AudioDecodeThread(this, session);
		session.audioDecodeThread.start();
	}

	public void stopListening(int channel) {
		CameraSession session = getSession(channel);
		if (session == null || session.recvAudioThread == null) return;
		session.recvAudioThread.stopThread();
		session.audioDecodeThread.stopThread();
		join(session.recvAudioThread);
		join(session.audioDecodeThread);
		session.recvAudioThread = null;
		session.audioDecodeThread = null;
		sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel));
	}

	/**
	 * Talking: SendAudioThread records the microphone and sends it to the camera.
	 */
	public void startSpeaking(int channel) {
		CameraSession session = getSession(channel);
		if (session == null || session.sendAudioThread != null) return;
		session.sendAudioThread = new SendAudioThread(this, session);
		session.sendAudioThread.start();
	}

	public void stopSpeaking(int channel) {
		CameraSession session = getSession(channel);
		if (session == null || session.sendAudioThread == null) return;
		session.sendAudioThread.stopThread();
		join(session.sendAudioThread);
		session.sendAudioThread = null;
	}

	/**
	 * Sets up the decoder and the AudioTrack for the format of the camera's audio.
	 */
	synchronized boolean initAudio(int sampleRate, int channel, int sampleBit, int codecId) {
		if (!audioCodec.mDecode.init(codecId)) return false;
		int channelConfig = channel == 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = sampleBit == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
		try {
			audioOutput = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, bufferSize,
					AudioTrack.MODE_STREAM);
			audioOutput.play();
		}
		catch (Exception e) {
			Glog.E("IOTCamera", "initAudio: " + e);
			audioCodec.mDecode.UnInit();
			return false;
		}
		return true;
	}

	synchronized void releaseAudio() {
		audioCodec.mDecode.UnInit();
		if (audioOutput != null) {
			audioOutput.stop();
			audioOutput.release();
			audioOutput = null;
		}
	}

	/**
	 * The next delivered frame is saved into dir as an image file, then the listener is called.
	 */
	public void requestSnapshot(File dir, OnSnapshotListener listener) {
		snapshotDir = dir;
		snapshotListener = listener;
		snapshotRequested = true;
	}

	/**
	 * Writes the bitmap as a JPEG file into the snapshot folder; returns whether it did.
	 */
	public boolean saveBitmap(Bitmap bmp) {
		if (bmp == null || snapshotDir == null) return false;
		snapshotDir.mkdirs();
		File file = new File(snapshotDir, "IMG_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return written;
		}
		catch (Exception e) {
			Glog.E("IOTCamera", "saveBitmap: " + e);
			return false;
		}
	}

	public boolean startRecording(String path) {
		return videoRecorder.startRecording(path);
	}

	public void stopRecording() {
		videoRecorder.stopRecording();
	}

	public long getIpCamStartTime() {
		return ipCamStartTime;
	}

	public boolean getIsFirstFrame() {
		return isFirstFrame;
	}

	public void setIsFirstFrame(boolean first) {
		isFirstFrame = first;
	}

	public void increaseDispFrmPreSec(boolean reset) {
		decodedFrames = reset ? 0 : decodedFrames + 1;
	}

	public void increaseRecvFrmPreSec(boolean reset) {
		frameWindowCount = reset ? 0 : frameWindowCount + 1;
	}

	/**
	 * The first size bytes as hex, for the logs.
	 */
	static String getHex(byte[] buf, int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size && i < buf.length; i++) {
			sb.append(String.format("%02X ", buf[i]));
		}
		return sb.toString();
	}

	private CameraSession getSession(int channel) {
		synchronized (sessions) {
			for (CameraSession session : sessions) {
				if (session.getChannel() == channel) return session;
			}
		}
		return null;
	}

	private static void join(Thread thread) {
		try {
			thread.join(5000);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
