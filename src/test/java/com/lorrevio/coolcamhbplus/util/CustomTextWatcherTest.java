/*
 * Checks that CustomTextWatcher, with a limit of 4, cuts text that is too long and shows an alert
 * with the limit in it. Text at the limit passes with no alert.
 */
package com.lorrevio.coolcamhbplus.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomTextWatcherTest {

	@Test
	public void cutsOverLongTextAndShowsTheCount() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText edit = new EditText(activity);
		edit.addTextChangedListener(new CustomTextWatcher(activity, edit, 4));
		// Exactly four bytes is within the limit, so no dialog is shown.
		edit.setText("abcd");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		edit.setText("abcdef");
		assertEquals("abcd", edit.getText().toString());
		// The alert states the number of characters allowed.
		assertEquals("Limit: 4 characters", prompt());
		// "ab中" is 5 bytes: the cut would split 中, so it goes whole
		edit.setText("ab\u4e2d");
		// The cut would fall inside the three UTF-8 bytes of 中, so the whole character is dropped,
		// and the message then reads 2, not 4.
		assertEquals("ab", edit.getText().toString());
		assertEquals("Limit: 2 characters", prompt());
	}

	private static String prompt() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
