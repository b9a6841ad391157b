/*
 * Checks that each of the four value types written by SharedPreferencesUtils reads back through
 * its key, and which preferences file holds the values. It also checks that each getter returns
 * the caller's default for a key never written, and that the push receiver is registered for the
 * push intent.
 */
package com.lorrevio.coolcamhbplus;

import static com.lorrevio.coolcamhbplus.SharedPreferencesUtils.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilsTest {

	@Test
	public void eachTypeReadsBackThroughItsKey() {
		Context c = RuntimeEnvironment.getApplication();
		// The non-short-circuit & runs all four setters even if one of them returns false.
		assertTrue(setStringValByKey(c, app_openfrom, "push") & setBooleanValByKey(c, app_exist_flag, true)
				& setIntValByKey(c, "int", 7) & setLongValByKey(c, "long", 1L << 40));
		assertEquals("push", getStringValByKey(c, app_openfrom, null));
		assertTrue(getBooleanValByKey(c, app_exist_flag, false));
		assertEquals(7, getIntValByKey(c, "int", 0));
		assertEquals(1L << 40, getLongValByKey(c, "long", 0));
		// A direct read from the preferences_key file shows that this is where the utils store
		// their values.
		assertEquals("push", c.getSharedPreferences(preferences_key, 0).getString(app_openfrom, null));
		// A key never written gives back the default passed in, for every type.
		assertEquals("d", getStringValByKey(c, "never", "d"));
		assertTrue(getBooleanValByKey(c, "never", true));
		assertEquals(-1, getIntValByKey(c, "never", -1));
		assertEquals(-2, getLongValByKey(c, "never", -2));
		// the push receiver is registered for the push intent
		assertEquals(GCMReceiver.class.getName(), c.getPackageManager().queryBroadcastReceivers(
				new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.jwzh.ipcam.main"), 0).get(0).activityInfo.name);
	}
}
