package com.tutk.IOTC;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Listening and talking through Camera and the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	/** A phone whose microphone can't be had: its recorder doesn't start. */
	@Implements(AudioRecord.class)
	public static class NoMicrophone {
		@Implementation
		protected void startRecording() {
			throw new IllegalStateException("startRecording() called on an uninitialized AudioRecord.");
		}
	}

	/** 16-bit little-endian PCM of a 1000 Hz tone at 8000 Hz, samples from..from+n. */
	static byte[] sine(int from, int n) {
		// Two bytes per sample, so n samples fill 2n bytes.
		ByteBuffer pcm = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
		// One period is 8 samples, which gives 1000 Hz at 8000 Hz; for i = 0..7 the values are 0,
		// 5656, 8000, 5656, 0, -5656, -8000, -5656. Because the phase comes from i itself,
		// sine(320, 320) continues exactly where sine(0, 320) ended.
		for (int i = from; i < from + n; i++) pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * i / 8)));
		return pcm.array();
	}

	/** Correlation of the first n samples of pcm with the tone. */
	static double correlation(byte[] pcm, int n) {
		// pcm must hold at least 2n bytes, or getShort runs past its end.
		ByteBuffer a = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN), b = ByteBuffer.wrap(sine(0, n)).order(ByteOrder.LITTLE_ENDIAN);
		double ab = 0, aa = 0, bb = 0;
		for (int i = 0; i < n; i++) {
			short x = a.getShort(), y = b.getShort();
			// Each product is at most 32767 squared, so the int multiply fits before it is widened
			// to double.
			ab += x * y;
			aa += x * x;
			bb += y * y;
		}
		// Normalised to the range -1..1 and equal to 1 when pcm is a positive multiple of the
		// tone; all-silent input gives 0/0 = NaN, which fails every "> 0.95" check.
		return ab / Math.sqrt(aa * bb);
	}

	/**
	 * Polls every 10 ms and fails the test by assertion once 10 s have passed without done
	 * becoming true.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10))
			assertTrue(System.currentTimeMillis() < end);
	}

	/**
	 * Control messages of other types are taken off the queue and discarded. Each poll waits up to
	 * 10 s, and an empty poll ends the search with an AssertionError.
	 */
	static StandInCamera.IOCtrl next(StandInCamera cam, int type) throws InterruptedException {
		for (StandInCamera.IOCtrl c; (c = cam.received.poll(10, TimeUnit.SECONDS)) != null;)
			if (c.type == type) return c;
		throw new AssertionError("no IO control " + type);
	}

	/** Whether a thread of the type runs that did not run before. */
	static boolean started(Set<Thread> before, Class<?> type) {
		// getAllStackTraces lists only live threads, so this is false once such a thread has
		// ended.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> type.isInstance(t) && !before.contains(t));
	}

	static Camera open(String uid) throws InterruptedException {
		Camera camera = new Camera();
		camera.connect(uid);
		// Channel 0 must be connected before any listening or talking call, so the method waits
		// for it.
		camera.start(0, "admin", "pw");
		await(() -> camera.isChannelConnected(0));
		return camera;
	}

	@Test
	public void listenPlaysTheCamerasTone() throws Exception {
		StandInCamera cam = StandInCamera.add("AUDIOLISTEN000000001", "pw");
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// The listener is static on ShadowAudioTrack and sees every AudioTrack write; the finally
		// block removes it.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		Camera camera = open(cam.uid);
		// The snapshot is taken after open, so only threads started by the audio calls count as
		// new.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try {
			camera.startListening(0);
			assertEquals(0, next(cam, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART).data[0]);
			// a frame of a codec that isn't decoded here comes first and is passed over
			for (StandInCamera.Channel c : StandInCamera.avIndexes.values())
				if (c.camera == cam && c.ch == 0) c.audio.add(new StandInCamera.Frame(StandInCamera.frameInfo((short) 138, (byte) 2, 0), new byte[160], 0));
			// The four 640-byte PCM chunks encode to 160 ADPCM bytes each, so 1280 samples, or
			// 2560 PCM bytes, should be played.
			AdpcmCodec enc = new AdpcmCodec();
			enc.init(139);
			for (int i = 0; i < 4; i++) {
				byte[] adpcm = new byte[160];
				enc.encode(sine(320 * i, 320), 640, adpcm);
				cam.sendAudio(adpcm);
			}
			await(() -> played.size() >= 2560);
			// If the 138 frame had been played, it would be part of the first 1280 samples and
			// break the match with the tone.
			assertTrue(correlation(played.toByteArray(), 1280) > 0.95);
			camera.stopListening(0);
			// stopListening has to end both the receive and decode threads, not just release the
			// output.
			assertNull(camera.audioOutput);
			assertFalse(started(before, RecvAudioThread.class) || started(before, AudioDecodeThread.class));
			// listening again: an interrupt ends the decoding too
			camera.startListening(0);
			// Only decoding threads started after the snapshot are considered, so this is the one
			// the second startListening started; get() fails if there is none.
			Thread decoder = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof AudioDecodeThread && !before.contains(t)).findFirst().get();
			decoder.interrupt();
			decoder.join(5000);
			assertFalse(decoder.isAlive());
			camera.stopListening(0);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
			camera.disconnect();
			cam.remove();
		}
	}

	@Test
	public void talkSendsTheMicrophone() throws Exception {
		StandInCamera cam = StandInCamera.add("AUDIOTALK00000000001", "pw");
		int[] at = new int[1];
		// at is a one-element array so the anonymous reader can advance it; every read returns len
		// bytes of the tone continuing from the previous read.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				System.arraycopy(sine(at[0], len / 2), 0, buf, off, len);
				at[0] += len / 2;
				return len;
			}
		});
		Camera camera = open(cam.uid);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try {
			camera.startSpeaking(0);
			// The first four data bytes of the type 848 message, read little-endian, are taken as
			// the channel that talking opened on the camera.
			int channel = Packet.byteArrayToInt_Little(next(cam, 848).data, 0);
			assertTrue(channel > 0);
			// At 160 ADPCM bytes per 320 samples, 640 bytes hold 1280 samples, which is what the
			// correlation below uses.
			await(() -> cam.talkAudio.size() >= 640);
			camera.stopSpeaking(0);
			// Stopping sends type 849 for the same channel.
			assertEquals(channel, Packet.byteArrayToInt_Little(next(cam, 849).data, 0));
			assertFalse(started(before, SendAudioThread.class));
			assertTrue(StandInCamera.avIndexes.values().stream().noneMatch(c -> c.camera == cam && c.ch == channel));
			// Each ADPCM byte decodes to two 16-bit samples, so the PCM buffer needs four bytes
			// for each input byte.
			byte[] adpcm = cam.talkAudio.toByteArray(), pcm = new byte[4 * adpcm.length];
			AdpcmCodec dec = new AdpcmCodec();
			// The decoder starts in the same initial state as the encoder, via init(139).
			dec.init(139);
			dec.decode(adpcm, adpcm.length, pcm);
			assertTrue(correlation(pcm, 1280) > 0.95);
		} finally {
			ShadowAudioRecord.clearSource();
			camera.disconnect();
			cam.remove();
		}
	}

	@Test
	@Config(shadows = NoMicrophone.class)
	public void talkWithoutAMicrophoneEndsAndClosesItsChannel() throws Exception {
		StandInCamera cam = StandInCamera.add("AUDIOTALK00000000002", "pw");
		Camera camera = open(cam.uid);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try {
			camera.startSpeaking(0);
			int channel = Packet.byteArrayToInt_Little(next(cam, 848).data, 0);
			// The talk thread must end by itself after startRecording throws, and must close the
			// channel it opened.
			await(() -> !started(before, SendAudioThread.class));
			assertTrue(StandInCamera.avIndexes.values().stream().noneMatch(c -> c.camera == cam && c.ch == channel));
		} finally {
			camera.disconnect();
			cam.remove();
		}
	}
}
