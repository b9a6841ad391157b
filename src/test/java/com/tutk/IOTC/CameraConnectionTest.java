/*
 * Tests the Camera session and channel life cycle against StandInCamera: connecting by UID,
 * retrying an unknown UID, opening and stopping AV channel 0, a wrong password, and IO controls in
 * both directions. Two Recorder listeners are registered so that each test can show that every
 * callback reaches every listener in the same order. setUp snapshots the live threads, and
 * tearDown disconnects and requires that no com.tutk.IOTC thread started since then is still
 * alive. That check also covers the short-lived extra Camera objects that some tests create and
 * drop.
 */
package com.tutk.IOTC;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Connection, AV channel and IO controls through Camera against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectionTest {

	/**
	 * Turns each callback into a string in thread-safe lists, because Camera calls it from its own
	 * threads while the test thread reads the lists.
	 */
	static class Recorder implements IRegisterIOTCListener {
		final List<String> session = new CopyOnWriteArrayList<String>();
		final List<String> channel = new CopyOnWriteArrayList<String>();
		final List<String> ioCtrls = new CopyOnWriteArrayList<String>();

		public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		}

		public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFormat,
				byte[] extraData, boolean audioFlag, int extraDataLength) {
		}

		public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
				int frameCount, int incompleteFrameCount) {
		}

		public void receiveSessionInfo(Camera camera, int resultCode) {
			// Session results are recorded in the order they arrive, so a list such as "[1, 2]"
			// checks the sequence as well as the values.
			session.add("" + resultCode);
		}

		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
			channel.add(avChannel + ":" + resultCode);
		}

		public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
			// Entries have the form "channel:type:[bytes]", for example "0:4660:[4, 5]".
			ioCtrls.add(avChannel + ":" + type + ":" + Arrays.toString(data));
		}
	}

	private final Camera camera = new Camera();
	private final Recorder first = new Recorder(), second = new Recorder();
	private Set<Thread> before;

	@Before
	public void setUp() {
		// Taken before Camera.init so that every library thread started by the test counts as new.
		before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		Camera.init();
		camera.registerIOTCListener(first);
		camera.registerIOTCListener(second);
	}

	/** Disconnect stops every thread that the camera started, whatever the test left open. */
	@After
	public void tearDown() {
		camera.disconnect();
		// Compares the list's text with "[]" so that a failure names the leftover thread classes.
		assertEquals("[]", cameraThreads().toString());
	}

	@Test
	public void connectsByUidAndDisconnects() throws Exception {
		StandInCamera.add("CONNECT0000000000001", "888888");
		camera.connect("CONNECT0000000000001");
		await(() -> second.session.contains("2"));
		assertEquals("[1, 2]", first.session.toString());
		assertEquals("[1, 2]", second.session.toString());
		assertTrue(camera.isSessionConnected());
		// CheckStatusThread's first check has run on the session
		await(() -> camera.sessionMode == 0);
		int sid = camera.getMSID();
		camera.disconnect();
		assertFalse(camera.isSessionConnected());
		// Checks the old session id directly through IOTCAPIs, showing that disconnect reached the
		// library and not only Camera's own state.
		assertEquals(-14, IOTCAPIs.IOTC_Session_Check(sid, new St_SInfo()));
	}

	@Test
	public void cameraGoneIsReportedByTheNextCheck() throws Exception {
		StandInCamera standIn = StandInCamera.add("GONE0000000000000001", "888888");
		camera.connect(standIn.uid);
		await(() -> camera.sessionMode == 0);
		standIn.remove();
		// the next check, 5 s after the first, finds the camera gone
		await(() -> first.session.contains("6"));
		assertEquals("[1, 2, 6]", first.session.toString());
	}

	@Test
	public void unknownUidIsRetriedWithBackOff() throws Exception {
		// a disconnect at once after the connect still ends the camera's threads (checked after each test)
		Camera quick = new Camera();
		// The threads of quick are not in the snapshot either, so tearDown also requires them to
		// be gone.
		quick.connect("UNKNOWN0000000000002");
		quick.disconnect();
		long start = System.nanoTime();
		camera.connect("UNKNOWN0000000000001");
		await(() -> first.session.size() >= 4);
		// Four reports took at least 900 ms, so the second attempt waited rather than retrying at
		// once.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(900));
		// Two attempts, each reporting 1 and then 4, and never 2.
		assertEquals("[1, 4, 1, 4]", first.session.subList(0, 4).toString());
		assertFalse(first.session.contains("2"));
		assertFalse(camera.isSessionConnected());
	}

	@Test
	public void opensAndStopsChannel() throws Exception {
		StandInCamera.add("CHANNEL0000000000001", "888888");
		camera.connect("CHANNEL0000000000001");
		camera.start(0, "admin", "888888");
		// a stop at once after the start still ends the channel's threads (checked after each test)
		Camera quick = new Camera();
		quick.connect("CHANNEL0000000000001");
		quick.start(0, "admin", "888888");
		quick.stop(0);
		quick.disconnect();
		await(() -> second.channel.contains("0:2"));
		// Starting the quick camera's channel on the same UID does not add callbacks to these
		// listeners, which belong only to camera.
		assertEquals("[0:1, 0:2]", first.channel.toString());
		assertEquals("[0:1, 0:2]", second.channel.toString());
		assertTrue(camera.isChannelConnected(0));
		// ConnectThread ends once connected; the channel's threads run until stop
		await(() -> !cameraThreads().contains("ConnectThread"));
		assertTrue(cameraThreads().containsAll(Arrays.asList("SendIOCtrlThread", "RecvIOCtrlThread")));
		camera.stop(0);
		assertFalse(camera.isChannelConnected(0));
		// An exact match: stop leaves only the session's status thread, and the quick camera's
		// threads must already be gone.
		assertEquals("[CheckStatusThread]", cameraThreads().toString());
	}

	@Test
	public void wrongPasswordOpensNoChannel() throws Exception {
		StandInCamera.add("WRONGPW0000000000001", "888888");
		camera.connect("WRONGPW0000000000001");
		camera.start(0, "admin", "000000");
		await(() -> first.channel.contains("0:5"));
		// StartDevThread gives up instead of retrying
		await(() -> !cameraThreads().contains("StartDevThread"));
		assertEquals("[0:1, 0:5]", first.channel.toString());
		assertFalse(camera.isChannelConnected(0));
	}

	@Test
	public void ioControlsGoBothWays() throws Exception {
		StandInCamera standIn = StandInCamera.add("IOCTRL00000000000001", "888888");
		camera.connect(standIn.uid);
		camera.start(0, "admin", "888888");
		camera.sendIOCtrl(0, 0x300, new byte[] { 1 });
		camera.sendIOCtrl(0, 0x301, new byte[] { 2, 3 });
		assertEquals("255:[0, 0, 0, 0]", next(standIn));
		// 0x300 is 768 and 0x301 is 769, and they arrive in the order they were sent.
		assertEquals("768:[1]", next(standIn));
		assertEquals("769:[2, 3]", next(standIn));
		standIn.sendIOCtrl(0x1234, new byte[] { 4, 5 });
		await(() -> second.ioCtrls.size() > 0);
		// 0x1234 arrives as type 4660 on channel 0, and both listeners get it.
		assertEquals("[0:4660:[4, 5]]", first.ioCtrls.toString());
		assertEquals("[0:4660:[4, 5]]", second.ioCtrls.toString());
	}

	private static String next(StandInCamera standIn) throws InterruptedException {
		StandInCamera.IOCtrl ioCtrl = standIn.received.poll(10, TimeUnit.SECONDS);
		// Returns null after 10 s without a message, so the assertEquals that follows fails and
		// shows null.
		return ioCtrl == null ? null : ioCtrl.type + ":" + Arrays.toString(ioCtrl.data);
	}

	/** The classes of the live library threads started since the test began. */
	private List<String> cameraThreads() {
		List<String> threads = new ArrayList<String>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Counts threads of any Camera, including the quick ones, but only if they are in this
			// library's package and were not alive before the test.
			if (!before.contains(thread) && thread.isAlive() && thread.getClass().getName().startsWith("com.tutk.IOTC.")) {
				threads.add(thread.getClass().getSimpleName());
			}
		}
		return threads;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Fails with "timed out" after 10 s; the condition is polled every 20 ms.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
}
