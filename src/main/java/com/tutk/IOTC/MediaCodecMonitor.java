/*
 * Decodes one camera channel's raw video frames onto this view's surface. The decode thread lives
 * only as long as the surface: surfaceCreated starts a MediaCodecDecodeThread on the holder's
 * surface, and surfaceDestroyed cancels it. Frames arrive through the listener callback, are
 * filtered by camera and channel, copied, and put on the static VideoFrameQueue. attachCamera must
 * come first, because frames are accepted only for the attached camera and channel.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shows an attached camera channel's H.264 video: the raw frames the camera hands to
 * receiveFrameDataForMediaCodec go into VideoFrameQueue, and a MediaCodecDecodeThread decodes them
 * onto this view's surface while the surface exists.
 */
public class MediaCodecMonitor extends SurfaceView implements SurfaceHolder.Callback, IRegisterIOTCListener {

	/** Told when the hardware decoder cannot be used, and when the first frame is shown. */
	public interface MonitorCallback {
		void Unavailable();

		void monitorIsReady();
	}

	/**
	 * Static, so every monitor instance shares this one queue, and attachCamera on any instance
	 * clears it for all.
	 */
	public static final ConcurrentLinkedQueue<AVFrame> VideoFrameQueue = new ConcurrentLinkedQueue<AVFrame>();

	// stall times in ms after which the decoder is given up
	static long inputStallLimit = 5000L;
	static long outputStallLimit = 5000L;

	static int keepFPS = 0;
	static int drawFPS = 0;
	static int mDecodeCount_temp = 0;

	byte[] codecConfig = null;
	String mimeType = "video/avc";
	boolean ignoreOutputStall = false;
	MonitorCallback monitorCallback;

	boolean frameHeld = false;
	AVFrame currentFrame;
	// set once the decoder has rendered a frame
	boolean frameRendered = false;
	long lastFpsTime = 0L;
	int decodeCount = 0;

	Camera camera;
	private int channel = -1;
	int videoWidth;
	int videoHeight;
	Object decodeLock = new Object();

	private MediaCodecDecodeThread decodeThread;

	public MediaCodecMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * Fails with IOException on a null or empty config. The buffer wraps the array directly, so
	 * later changes to config show through.
	 */
	static ByteBuffer wrapCodecConfig(byte[] config) throws IOException {
		if (config == null || config.length == 0)
			throw new IOException("no codec config");
		return ByteBuffer.wrap(config);
	}

	public void setMonitorCallback(MonitorCallback callback) {
		monitorCallback = callback;
	}

	public void attachCamera(Camera camera, int channel) {
		this.camera = camera;
		this.channel = channel;
		// Cleared before registering, so frames left from an earlier camera are not decoded as
		// this one's.
		VideoFrameQueue.clear();
		camera.registerIOTCListener(this);
	}

	public void deattachCamera() {
		if (camera != null)
			camera.unregisterIOTCListener(this);
		camera = null;
		// With camera null and channel -1, receiveFrameDataForMediaCodec rejects every later
		// frame.
		channel = -1;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface gets a new thread, which draws onto that surface.
		decodeThread = new MediaCodecDecodeThread(this, holder.getSurface());
		decodeThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (decodeThread != null) {
			// Cancelled and dropped, so a later surfaceCreated starts a fresh thread instead of
			// reusing this one.
			decodeThread.cancel();
			decodeThread = null;
		}
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFormat, byte[] extraData, boolean audioFlag, int extraDataLength) {
		// Cameras are compared by reference. Audio and frames for other channels are ignored.
		if (camera != this.camera || avChannel != channel || audioFlag)
			return;
		// Copies only the first length bytes, so the queued frame holds exactly length bytes and
		// does not share buf; for example, a 4096-byte buf with length 1500 queues a 1500-byte
		// array. extraData is passed as it is.
		VideoFrameQueue.add(new AVFrame(0, (byte) 0, extraData, Arrays.copyOf(buf, length), length));
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}
}
