/*
 * Tests the EventBus and two LogUtil classes, reading their output from Robolectric's ShadowLog.
 * The bus test registers, posts and unregisters, null included, and checks what the subscriber got
 * and how many entries were logged. The log tests check the entry types, tags and message
 * prefixes, and that an over-long error is split.
 */
package com.lorrevio.coolcamhbplus.bus;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BusTest {

	public static class Subscriber {
		final List<Object> got = new ArrayList<Object>();

		/**
		 * The handler that the posted CloseLiveViewEvent reaches.
		 */
		public void onClose(CloseLiveViewEvent event) {
			got.add(event);
		}
	}

	/** type:message of each entry logged under tag. */
	static String logs(String tag) {
		StringBuilder sb = new StringBuilder();
		// type is the android.util.Log priority: 2 verbose, 3 debug, 4 info, 5 warn, 6 error.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) sb.append(item.type).append(':').append(item.msg).append(' ');
		return sb.toString();
	}

	@Test
	public void registeredSubscriberGetsPostedEvents() {
		EventBus bus = EventBus.getDefault();
		Subscriber s = new Subscriber();
		CloseLiveViewEvent event = new CloseLiveViewEvent();
		bus.register(null);
		bus.register(s);
		bus.post(null);
		bus.post(null, "tag");
		bus.post(event);
		bus.post(event, "tag");
		bus.unregister(null);
		bus.unregister(s);
		bus.post(event);
		// One event from the plain post and one from the tagged post; the post after unregister
		// adds none.
		assertEquals(Arrays.asList(event, event), s.got);
		// This sequence writes exactly two entries under the bus's own tag.
		assertEquals(2, ShadowLog.getLogsForTag("------EventBus.java").size());
	}

	@Test
	public void logPrefixesCallerAndSplitsLongErrors() {
		String msg = "x".repeat(1500);
		// The three calls share one line, so the line read here matches the prefix of each.
		LogUtil.e(msg); LogUtil.ee("a"); LogUtil.w("b"); int line = new Throwable().getStackTrace()[0].getLineNumber();
		String at = "[logPrefixesCallerAndSplitsLongErrors:" + line + "]", all = at + msg;
		// The message gets a "[method:line]" prefix, and the result is split into 1000-character
		// error entries: 1500 x's plus the prefix give one entry of 1000 and one of the remaining
		// prefix length plus 500.
		assertEquals("6:" + all.substring(0, 1000) + " 6:" + all.substring(1000) + " ", logs("------BusTest.java"));
		// ee logs under the file tag followed by "#e0#".
		assertEquals("6:" + at + "a ", logs("BusTest.java#e0#"));
		assertEquals("5:" + at + "b ", logs("BusTest.java"));
		// With a tag given, the message is logged as it is, with no prefix.
		LogUtil.e("T", "c");
		LogUtil.w("T", "d");
		assertEquals("6:c 5:d ", logs("T"));
	}

	@Test
	public void utilLogTagsByTheContextsClass() {
		Context c = new ContextWrapper(RuntimeEnvironment.getApplication());
		com.lorrevio.coolcamhbplus.util.LogUtil.logv(c, "v");
		com.lorrevio.coolcamhbplus.util.LogUtil.logD(c, "d");
		com.lorrevio.coolcamhbplus.util.LogUtil.logI(c, "i");
		com.lorrevio.coolcamhbplus.util.LogUtil.logW(c, "w");
		com.lorrevio.coolcamhbplus.util.LogUtil.logE(c, "e");
		// Each entry is tagged with the simple class name of the context passed in, here
		// ContextWrapper.
		assertEquals("2:v 3:d 4:i 5:w 6:e ", logs("ContextWrapper"));
	}
}
