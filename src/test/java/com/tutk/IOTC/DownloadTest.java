/*
 * Tests file downloads from StandInCamera through LargeDownloadManager and SingleDownloadManager,
 * with the test object as the camera listener and the download listener. answers collects the
 * camera's replies of types 2130706437 and 2130706433, finished collects the remote path of each
 * completed file, and chunks and flags record every getDownload call. Some tests hold a manager's
 * responseLock to force the camera's answer to arrive before the download thread waits for it. The
 * @After method stops any manager a test created before disconnecting the camera.
 */
package com.tutk.IOTC;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * File downloads from a stand-in camera through LargeDownloadManager and SingleDownloadManager;
 * the test is the listener of the camera and of the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest implements IRegisterIOTCListener, LargeDownloadListener, SingelDownloadListener {

	/**
	 * Static, so the UIDs keep increasing across the new test instance JUnit creates for each
	 * test, and no two tests register the same UID with StandInCamera.
	 */
	private static int cameras;
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private StandInCamera standIn;
	private Camera camera = new Camera();
	private LargeDownloadManager large;
	private SingleDownloadManager single;
	private LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
	private LinkedBlockingQueue<String> finished = new LinkedBlockingQueue<String>();
	private ByteArrayOutputStream chunks = new ByteArrayOutputStream();
	/**
	 * Two characters per getDownload call: 'S' or '-' for isStart, then 'E' or '-' for isEnd.
	 */
	private StringBuffer flags = new StringBuffer();

	@Before
	public void connect() throws Exception {
		String uid = "DOWNLOADTEST00000" + ++cameras;
		standIn = StandInCamera.add(uid, "888888");
		Camera.init();
		camera.connect(uid);
		camera.start(0, "admin", "888888");
		// Every test needs channel 0 connected before its download calls.
		await(() -> camera.isChannelConnected(0));
	}

	@After
	public void disconnect() {
		// Managers are stopped before the camera disconnects, so their threads do not outlive the
		// connection.
		if (large != null)
			large.stopDownload();
		if (single != null)
			single.stopDownload();
		camera.disconnect();
		standIn.remove();
	}

	@Test
	public void multiDownloadWritesEachFileAndStopDeletesTheIncompleteOne() throws Exception {
		byte[] small = content(70000);
		standIn.serveFile("/sd/a.avi", small);
		// b is 327680 bytes, much larger than a, so it is still being written well after a
		// finishes.
		standIn.serveFile("/sd/b.avi", content(10 * 32768));
		File a = new File(dir.getRoot(), "a.avi"), b = new File(dir.getRoot(), "b.avi");
		large = new LargeDownloadManager(camera, 0);
		large.mRequestQuene.Enqueue("/sd/a.avi", a.getPath());
		large.mRequestQuene.Enqueue("/sd/b.avi", b.getPath());
		large.startMultiDownload(this);
		assertEquals("/sd/a.avi", finished.poll(10, TimeUnit.SECONDS));
		assertArrayEquals(small, Files.readAllBytes(a.toPath()));
		// Waiting until b has bytes makes the stop come after b was opened for writing.
		await(() -> b.length() > 0);
		large.stopDownload();
		// The partly written file is deleted, and the file that finished earlier is kept.
		assertFalse(b.exists());
		assertTrue(a.exists());
	}

	@Test
	public void multiDownloadStartedAgainAfterAStopReportsOnlyTheFilesItWrote() throws Exception {
		standIn.serveFile("/sd/g.avi", content(100));
		byte[] file = content(200);
		standIn.serveFile("/sd/h.avi", file);
		File h = new File(dir.getRoot(), "h.avi");
		large = new LargeDownloadManager(camera, 0);
		large.mRequestQuene.Enqueue("/sd/g.avi", new File(dir.getRoot(), "g.avi").getPath());
		large.startMultiDownload(this);
		assertEquals("/sd/g.avi", finished.poll(10, TimeUnit.SECONDS));
		large.stopDownload();
		// started again: a store path that can't be opened, then one that can
		large.mRequestQuene.Enqueue("/sd/g.avi", new File(dir.getRoot(), "no/g.avi").getPath());
		large.mRequestQuene.Enqueue("/sd/h.avi", h.getPath());
		large.startMultiDownload(this);
		// The next finished path is h, which shows that the g entry that failed was never reported
		// as finished.
		assertEquals("/sd/h.avi", finished.poll(10, TimeUnit.SECONDS));
		assertArrayEquals(file, Files.readAllBytes(h.toPath()));
	}

	@Test
	public void multiDownloadGetsTheFileAlsoWhenTheAnswerComesFirst() throws Exception {
		byte[] file = content(100);
		standIn.serveFile("/sd/f.avi", file);
		File f = new File(dir.getRoot(), "f.avi");
		large = new LargeDownloadManager(camera, 0);
		large.mRequestQuene.Enqueue("/sd/f.avi", f.getPath());
		camera.registerIOTCListener(this);
		byte[] answer;
		synchronized (large.responseLock) {
			large.startMultiDownload(this);
			// the test takes the camera's answers and hands them on itself: one that comes before the
			// download thread waits for it is handed on at once
			camera.unregisterIOTCListener(large);
			// Java monitors are reentrant, so handing the answer on while this thread holds
			// responseLock cannot block on that lock.
			if ((answer = answers.poll(1, TimeUnit.SECONDS)) != null)
				large.receiveIOCtrlData(camera, 0, 2130706437, answer);
		}
		// No answer came within the second, so it is handed on after the lock is released, once it
		// arrives.
		if (answer == null)
			large.receiveIOCtrlData(camera, 0, 2130706437, answers.poll(10, TimeUnit.SECONDS));
		assertEquals("/sd/f.avi", finished.poll(10, TimeUnit.SECONDS));
		assertArrayEquals(file, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void largeDownloadGetsTheChunksOfTheChannelTheCameraGave() throws Exception {
		byte[] file = content(70000);
		standIn.serveFile("/sd/c.avi", file);
		camera.registerIOTCListener(this);
		// Asks the camera directly for /sd/c.avi on channel 0, so the answer comes to this test
		// rather than to a manager.
		camera.sendIOCtrl(0, 2130706436, AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(0, "/sd/c.avi", (byte) 0));
		large = new LargeDownloadManager(camera, 0);
		// The little-endian int at byte offset 4 of the answer is passed to startDownload.
		large.startDownload(Packet.byteArrayToInt_Little(answers.poll(10, TimeUnit.SECONDS), 4), this);
		await(() -> flags.indexOf("E") >= 0);
		// Three calls: the first with isStart, the middle one with neither flag, and the last with
		// isEnd.
		assertEquals("S----E", flags.toString());
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The first chunk starts with the requested path padded with zero bytes to 72 bytes, then
		// the file content follows.
		expected.write(Arrays.copyOf("/sd/c.avi".getBytes(), 72));
		expected.write(file);
		assertArrayEquals(expected.toByteArray(), chunks.toByteArray());
	}

	@Test
	public void singleDownloadGetsEachFileAlsoWhenTheAnswerComesFirst() throws Exception {
		byte[] first = content(70000), second = content(100);
		standIn.serveFile("/sd/d.avi", first);
		standIn.serveFile("/sd/e.avi", second);
		single = new SingleDownloadManager(camera, 0);
		camera.registerIOTCListener(this);
		single.setSingelDownloadListener(this);
		single.mRequestQuene.Enqueue("/sd/d.avi");
		// the download thread can't get ready before the camera's answer has come
		synchronized (single.responseLock) {
			single.startDownload();
			// Holding the lock until the answer is queued makes sure it arrives before the
			// download thread can wait for it.
			assertNotNull(answers.poll(10, TimeUnit.SECONDS));
		}
		assertEquals("/sd/d.avi", finished.poll(10, TimeUnit.SECONDS));
		single.mRequestQuene.Enqueue("/sd/e.avi");
		single.startDownload();
		assertEquals("/sd/e.avi", finished.poll(10, TimeUnit.SECONDS));
		// "S----E" for the 70000-byte file in three calls, then "SE" for the 100-byte file in a
		// single call that is both start and end.
		assertEquals("S----ESE", flags.toString());
		// Unlike the large download, the chunks hold only file content, with no path before it.
		assertArrayEquals(concat(first, second), chunks.toByteArray());
		single.stopDownload();
		await(DownloadTest::singleDownloadThreadsEnded);
	}

	@Test
	public void managersIgnoreAnotherCamerasAnswer() throws Exception {
		// A 16-byte little-endian answer with 1 at offset 8 and 4001 at offset 12.
		byte[] answer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(8, 1).putInt(12, 4001).array();
		single = new SingleDownloadManager(camera, 0);
		single.receiveIOCtrlData(new Camera(), 0, 2130706433, answer);
		// An answer from another Camera object starts no download thread.
		assertTrue(singleDownloadThreadsEnded());
		// the same answer from its own camera before the client is ready starts the retry thread
		single.receiveIOCtrlData(camera, 0, 2130706433, answer);
		assertFalse(singleDownloadThreadsEnded());
		single.stopDownload();
		await(DownloadTest::singleDownloadThreadsEnded);

		large = new LargeDownloadManager(camera, 0);
		// The answer comes from a different thread, so it would really block on responseLock while
		// the test holds it.
		Thread other = new Thread(() -> large.receiveIOCtrlData(new Camera(), 0, 2130706437, new byte[16]));
		// while the test holds responseLock, an answer acted on would block to wake the download thread
		synchronized (large.responseLock) {
			other.start();
			other.join(10000);
			// The thread finished while the test still held the lock, so the foreign camera's
			// answer was dropped without waiting on it.
			assertFalse(other.isAlive());
		}
	}

	private static boolean singleDownloadThreadsEnded() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Matches threads of these classes from any manager, not only from single.
			if (t instanceof SingleDownloadThread || t instanceof SingleDownloadSendThread || t instanceof SingleDownloadRetryThread)
				return false;
		}
		return true;
	}

	private static byte[] content(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * 31 + size);
		return b;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms and fails with "timed out" after 10 s.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	public void getDownload(byte[] data, int size, boolean isStart, boolean isEnd) {
		// Only the first size bytes of data are taken, because the buffer can be longer than the
		// chunk.
		chunks.write(data, 0, size);
		flags.append(isStart ? 'S' : '-').append(isEnd ? 'E' : '-');
	}

	public void getFinish(String path) {
		finished.add(path);
	}

	public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
		// Other IO control types from the camera are ignored.
		if (type == 2130706437 || type == 2130706433)
			answers.add(data);
	}

	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int format, byte[] info, boolean audio, int infoLength) {
	}

	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int online, int frames, int incomplete) {
	}

	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}
}
