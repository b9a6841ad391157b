package com.tutk.IOTC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorrevio.coolcamhbplus.mode.PhotoListEntry;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Live video through Camera from the stand-in camera: software decoding, MJPEG, frame info,
 * snapshot, recording, the MediaCodec monitors, and the frame drop rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveVideoTest implements IRegisterIOTCListener {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Camera camera;
	StandInCamera cam;
	/**
	 * One encoder for the whole test, so each P-frame is coded against the frame encoded just
	 * before it.
	 */
	final H264Encoder enc = H264Encoder.createH264Encoder();
	/**
	 * Sum of all H.264 bytes sent, compared with the bit rates reported in infos.
	 */
	int sentBytes;
	// each delivered bitmap as "WxH" and the colour at 8 points across its middle row
	final List<String> frames = new CopyOnWriteArrayList<String>();
	/**
	 * Each entry is {time in ms, bitRate, frameCount, incompleteFrameCount}.
	 */
	final List<long[]> infos = new CopyOnWriteArrayList<long[]>();
	// each buffer that the MediaCodec decoders were given
	final List<String> fed = new CopyOnWriteArrayList<String>();

	@Test
	public void h264FramesAreDecodedAndPFramesAfterAGapDropped() throws Exception {
		open("VIDEOTEST00000000001", false);
		// The fifth encoded frame is the next key frame, so it arrives as an I-frame with number
		// 6.
		enc.setKeyInterval(4);
		// I 1 red (skipped as the first frame), P 2 green, P 4 and 5 blue after the gap, I 6 red
		h264(1, 76, 85, 255);
		h264(2, 150, 44, 21);
		h264(4, 29, 255, 107);
		h264(5, 29, 255, 107);
		h264(6, 76, 85, 255);
		// Waits for a report that counts all five frames, including those not shown.
		await(() -> frames.size() >= 2 && infos.size() > 1 && infos.get(infos.size() - 1)[2] == 5);
		assertEquals(Arrays.asList("64x48 gggggggg", "64x48 rrrrrrrr"), frames);
		long kbits = 0;
		for (long[] info : infos) kbits += info[1];
		// The reported bit rates add up to the bytes sent, in kilobits rounded down, give or take
		// 1.
		assertEquals(sentBytes * 8 / 1024, kbits, 1);
		long[] last = infos.get(infos.size() - 1);
		assertEquals(0, last[3]);
		// The last two reports are more than 950 ms apart.
		assertTrue(last[0] - infos.get(infos.size() - 2)[0] > 950);
	}

	@Test
	public void mpeg4FramesAreDecoded() throws Exception {
		open("VIDEOTEST00000000002", false);
		List<byte[]> f = mpeg4();
		// fixture frames 0 1 2 4 0 as numbers 1 2 3 5 6: number 4 is lost, so P frame 4 is dropped
		int[] order = { 0, 1, 2, 4, 0 };
		// i + 1 + i / 3 gives 1, 2, 3, 5, 6 for i = 0 to 4, so frame number 4 is skipped.
		for (int i = 0; i < 5; i++) cam.sendVideo((short) 76, order[i] == 0, i + 1 + i / 3, f.get(order[i]));
		await(() -> frames.size() >= 3);
		assertEquals(Arrays.asList("64x48 rrrbbbbb", "64x48 rrrrbbbb", "64x48 rrbbbbbb"), frames);
	}

	@Test
	public void mjpegFramesAreShownAndThoseBetweenStartAndStopRecordedFromAnIFrame() throws Exception {
		open("VIDEOTEST00000000003", false);
		byte[] blue = jpeg(32, 16, Color.BLUE), red = jpeg(16, 8, Color.RED);
		File file = new File(tmp.getRoot(), "rec");
		cam.sendVideo((short) 0x4F, true, 1, blue);
		await(() -> frames.size() == 1);
		assertTrue(camera.startRecording(file.getPath()));
		// P blue (before the first I-frame: not written), I red, P blue
		cam.sendVideo((short) 0x4F, false, 2, blue);
		cam.sendVideo((short) 0x4F, true, 3, red);
		cam.sendVideo((short) 0x4F, false, 4, blue);
		await(() -> frames.size() == 4);
		// Frame 5 comes after the stop, so it is shown but not written.
		camera.stopRecording();
		cam.sendVideo((short) 0x4F, true, 5, red);
		await(() -> frames.size() == 5);
		assertEquals(Arrays.asList("32x16 bbbbbbbb", "32x16 bbbbbbbb", "16x8 rrrrrrrr", "32x16 bbbbbbbb", "16x8 rrrrrrrr"),
				frames);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		written.write(red);
		written.write(blue);
		// MJPEG frames are written as raw JPEG bytes, one after another: the red I-frame, then the
		// blue P-frame.
		assertArrayEquals(written.toByteArray(), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void snapshotSavesTheNextDeliveredFrameOnce() throws Exception {
		open("VIDEOTEST00000000004", false);
		File dir = tmp.newFolder();
		AtomicInteger done = new AtomicInteger();
		camera.requestSnapshot(dir, done::incrementAndGet);
		h264(1, 76, 85, 255);
		h264(2, 150, 44, 21);
		h264(3, 29, 255, 107);
		// The red frame is not shown because it is the first frame, so the green frame 2 is the
		// first delivered and the one saved; the blue frame 3 is delivered after it.
		await(() -> frames.size() >= 2);
		List<File> photos = PhotoListEntry.getPhotoListEntryInstance(dir).photoList;
		assertEquals(1, photos.size());
		// The callback runs once, although two frames were delivered.
		assertEquals(1, done.get());
		byte[] jpg = Files.readAllBytes(photos.get(0).toPath());
		assertEquals("64x48 gggggggg", sig(BitmapFactory.decodeByteArray(jpg, 0, jpg.length)));
	}

	@Test
	public void mediaCodecMonitorDecodesH264AndSaysWhenReady() throws Exception {
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec());
		open("VIDEOTEST00000000005", true);
		// No Camera listener is needed here; progress is read from the monitor's decodeCount.
		MediaCodecMonitor m = new MediaCodecMonitor(RuntimeEnvironment.getApplication(), null);
		AtomicInteger ready = new AtomicInteger();
		m.setMonitorCallback(new MediaCodecMonitor.MonitorCallback() {
			public void Unavailable() {
			}

			public void monitorIsReady() {
				ready.incrementAndGet();
			}
		});
		m.attachCamera(camera, 0);
		// Decoding starts only once the surface exists.
		surface(m, m.decodeLock, true);
		try {
			for (int i = 1; i <= 3; i++) h264(i, 76, 85, 255);
			await(() -> m.decodeCount >= 2);
			// monitorIsReady is called once even though at least two frames were decoded.
			assertEquals(1, ready.get());
		}
		finally {
			// Destroying the surface in finally ends the decoder thread even if an assertion
			// failed.
			surface(m, m.decodeLock, false);
		}
	}

	@Test
	public void mpeg4MonitorDecodesAndItsStopTaskStopsTheShow() throws Exception {
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_MPEG4, codec());
		open("VIDEOTEST00000000006", true);
		MediaCodecMonitor_MPEG4 m = new MediaCodecMonitor_MPEG4(RuntimeEnvironment.getApplication(), null);
		Camera[] stopped = new Camera[1];
		m.setShowListener(c -> stopped[0] = c);
		m.attachCamera(camera, 0);
		surface(m, m.decodeLock, true);
		try {
			List<byte[]> f = mpeg4();
			for (int i = 0; i < 5; i++) cam.sendVideo((short) 76, i == 0, i + 1, f.get(i));
			// All five frame numbers are consecutive, so none are dropped and all five reach the
			// decoder.
			await(() -> m.decodeCount == 5);
			assertFalse(m.autoStop);
			// The task is run directly on the test thread, so the show listener has been called by
			// the time run returns.
			new StopShowTask(new Mpeg4DecodeThread(m, null)).run();
			assertSame(camera, stopped[0]);
		}
		finally {
			surface(m, m.decodeLock, false);
		}
	}

	@Test
	public void monitorsFeedTheCodecConfigFirstAndPassOverAFrameTooBigForTheDecoder() throws Exception {
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec());
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_MPEG4, codec());
		open("VIDEOTEST00000000007", true);
		// Declared outside the loop so the frame numbers keep rising across both monitors, which
		// share one camera.
		int no = 0;
		for (MediaCodecMonitor m : new MediaCodecMonitor[] { new MediaCodecMonitor(RuntimeEnvironment.getApplication(), null),
				new MediaCodecMonitor_MPEG4(RuntimeEnvironment.getApplication(), null) }) {
			fed.clear();
			m.codecConfig = new byte[] { 0, 0, 1, 9 };
			m.attachCamera(camera, 0);
			surface(m, m.decodeLock, true);
			try {
				// an I-frame larger than the decoder's 9999-byte input buffers, then two small frames
				cam.sendVideo((short) 78, true, ++no, new byte[10000]);
				cam.sendVideo((short) 78, true, ++no, new byte[] { 1 });
				cam.sendVideo((short) 78, false, ++no, new byte[] { 2 });
				await(() -> fed.size() >= 4);
				// The codec config is fed first, and the too-big frame reaches the decoder as an
				// empty buffer.
				assertEquals("[[0, 0, 1, 9], [], [1], [2]]", fed.toString());
			}
			finally {
				surface(m, m.decodeLock, false);
				// The first monitor is detached before the second is attached to the same camera.
				m.deattachCamera();
			}
		}
	}

	@Test
	public void mpeg4MonitorWhoseDecoderCannotBeConfiguredWakesItsWaiters() throws Exception {
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_MPEG4, new ShadowMediaCodec.CodecConfig(9999, 9999, new ShadowMediaCodec.CodecConfig.Codec() {
			public void process(ByteBuffer in, ByteBuffer out) {
			}

			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				throw new IllegalStateException("no decoder");
			}
		}));
		MediaCodecMonitor_MPEG4 m = new MediaCodecMonitor_MPEG4(RuntimeEnvironment.getApplication(), null);
		// The lock is taken before surface() so the notify from the failed set-up cannot come
		// before the wait. The monitor's decoder thread can only notify once wait releases the
		// lock.
		synchronized (m.decodeLock) {
			surface(m, m.decodeLock, true);
			long start = System.currentTimeMillis();
			m.decodeLock.wait(5000);
			// Woken well before the 5 s timeout, so the failed configuration notified the waiters.
			assertTrue(System.currentTimeMillis() - start < 4000);
		}
	}

	@Test
	public void waitingAgainOnAStoppedVideoReceiverReturns() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		open("VIDEOTEST00000000008", false);
		RecvVideoThread receiver = (RecvVideoThread) Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof RecvVideoThread && !before.contains(t)).findFirst().get();
		camera.stopShow(0);
		// stopShow waited on it once; the start was sent, and is reported once
		assertTrue(CompletableFuture.supplyAsync(receiver::waitForStartAck).get(5, TimeUnit.SECONDS));
		assertFalse(CompletableFuture.supplyAsync(receiver::waitForStartAck).get(5, TimeUnit.SECONDS));
	}

	@Test
	public void frameQueuePastItsLimitDropsTheOldestFrameAndThePFramesAfterIt() {
		FrameQueue q = new FrameQueue();
		q.setMaxFrames(3);
		// P 1, P 2, I 3, P 4, P 5, I 6, P 7, each frame's size its number
		for (int i = 1; i <= 7; i++) {
			byte[] info = new byte[16];
			// Frames 3 and 6 get 1 in byte 2 of the frame info, which marks them as I-frames.
			info[2] = (byte) (i % 3 == 0 ? 1 : 0);
			q.push(new AVFrame(0, (byte) 0, info, null, i));
			// After four pushes the queue still holds four frames, one more than its limit, so
			// nothing has been dropped at this point.
			if (i == 4) assertEquals(4, q.getFrameCount());
		}
		// Only frames 6 and 7 remain, in order.
		assertEquals(6, q.pop().getFrmSize());
		assertEquals(7, q.pop().getFrmSize());
		assertNull(q.pop());
	}

	/** Connects to a new stand-in camera and starts live video; returns when the camera was asked to send. */
	void open(String uid, boolean mediaCodec) throws Exception {
		Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		cam = StandInCamera.add(uid, "888888");
		Camera.init();
		camera = new Camera();
		camera.registerIOTCListener(this);
		camera.connect(uid);
		camera.start(0, "admin", "888888");
		camera.startShow(0, mediaCodec);
		StandInCamera.IOCtrl c;
		// Each poll waits up to 10 s and fails on timeout; messages of other types are skipped.
		do assertNotNull(c = cam.received.poll(10, TimeUnit.SECONDS));
		while (c.type != AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START);
	}

	@After
	public void close() {
		if (camera != null) camera.disconnect();
		if (cam != null) cam.remove();
	}

	/** Encodes a solid 64x48 picture of the colour (Y, U, V) and sends it as frame number no. */
	void h264(int no, int y, int u, int v) {
		VideoEncoder.EncodedFrame f = StandInCamera.encode(enc, y, u, v);
		// Only bytes up to the buffer's limit are copied, because the backing array can be longer
		// than the encoded frame.
		byte[] data = Arrays.copyOf(f.getData().array(), f.getData().limit());
		sentBytes += data.length;
		cam.sendVideo((short) 78, f.isKeyFrame(), no, data);
	}

	/** The fixture's frames, split before each VOP start code but the first. */
	static List<byte[]> mpeg4() throws Exception {
		byte[] s = LiveVideoTest.class.getResourceAsStream("red_blue_64x48.m4v").readAllBytes();
		List<byte[]> f = new ArrayList<byte[]>();
		int start = -1;
		for (int i = 0; i + 3 < s.length; i++) {
			// Matches the bytes 00 00 01 B6 at each position; i + 3 < length keeps the four reads
			// within the array.
			if (s[i] != 0 || s[i + 1] != 0 || s[i + 2] != 1 || s[i + 3] != (byte) 0xB6) continue;
			if (start >= 0) f.add(Arrays.copyOfRange(s, start, i));
			// At the first match nothing is added and start becomes 0, so any header bytes before
			// the first frame stay with it. Each later match ends the current frame and starts the
			// next one at i.
			start = start < 0 ? 0 : i;
		}
		// The bytes after the last match form the final frame.
		f.add(Arrays.copyOfRange(s, start, s.length));
		return f;
	}

	static byte[] jpeg(int w, int h, int colour) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG quality 90 keeps solid colours well within sig's thresholds.
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	ShadowMediaCodec.CodecConfig codec() {
		// 9999-byte input and output buffers, as the monitor test relies on.
		return new ShadowMediaCodec.CodecConfig(9999, 9999, (in, out) -> {
			byte[] b = new byte[in.remaining()];
			// The bytes are read through a duplicate so that in's position is unchanged for the
			// put that follows.
			in.duplicate().get(b);
			fed.add(Arrays.toString(b));
			// Passes the input to the output unchanged.
			out.put(in);
		});
	}

	/** Tells the view's surface callbacks that its surface was created, or destroyed (then waits for its decoder to end). */
	static void surface(SurfaceView view, Object decodeLock, boolean created) throws InterruptedException {
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(view).getFakeSurfaceHolder();
		// The lock is taken before the callbacks run, so the decoder's notify on ending cannot
		// come before the wait below.
		synchronized (decodeLock) {
			for (SurfaceHolder.Callback c : h.getCallbacks()) {
				if (created) c.surfaceCreated(h);
				else c.surfaceDestroyed(h);
			}
			// Waits at most 5 s; a timeout is not reported.
			if (!created) decodeLock.wait(5000);
		}
	}

	static String sig(Bitmap b) {
		String s = b.getWidth() + "x" + b.getHeight() + " ";
		// i = 1, 3, …, 15 give eight points at odd sixteenths of the width along the middle row;
		// for width 64 these are x = 4, 12, …, 60.
		for (int i = 1; i < 16; i += 2) {
			int c = b.getPixel(b.getWidth() * i / 16, b.getHeight() / 2);
			int r = Color.red(c), g = Color.green(c), u = Color.blue(c);
			// A channel above 200 with the other two below 80 counts as that colour; anything else
			// is '?'.
			s += r > 200 && g < 80 && u < 80 ? "r" : g > 200 && r < 80 && u < 80 ? "g" : u > 200 && r < 80 && g < 80 ? "b" : "?";
		}
		return s;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Fails with "timed out" after 10 s; the condition is polled every 20 ms.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		// Called from the camera's threads, so frames is a CopyOnWriteArrayList.
		frames.add(sig(bmp));
	}

	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
		// The time stamp is taken when the report arrives, so the test can check how far apart
		// reports are.
		infos.add(new long[] { System.currentTimeMillis(), bitRate, frameCount, incompleteFrameCount });
	}

	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFormat,
			byte[] extraData, boolean audioFlag, int extraDataLength) {
	}

	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}
}
