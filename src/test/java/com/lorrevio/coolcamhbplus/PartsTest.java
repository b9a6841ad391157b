/*
 * Tests three widgets inside a plain Activity. The prompt dialog shows its text and progress bar
 * and updates both afterwards. The security code dialog shows its title and its own view.
 * MultiViewStatusBar hides a device row when there is no device and shows or hides the row's
 * Monitor by the device's online flag.
 */
package com.lorrevio.coolcamhbplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jwzh.ipcam.main.R;
import com.lorrevio.coolcamhbplus.view.MultiViewStatusBar;
import com.lorrevio.coolcamhbplus.view.custom_neo_Dialog_prompt;
import com.tutk.IOTC.Monitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	/**
	 * JUnit creates a new test instance for each test method, so each test gets a fresh activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void promptShowsTextAndBar() {
		custom_neo_Dialog_prompt prompt = new custom_neo_Dialog_prompt(activity, "Saving", true);
		prompt.show();
		TextView text = prompt.findViewById(R.id.string_txt);
		View bar = prompt.findViewById(R.id.progressBar1);
		assertEquals("Saving", text.getText().toString());
		assertEquals(View.VISIBLE, bar.getVisibility());
		prompt.setPromtMessage("Saved");
		// Hiding sets GONE, not INVISIBLE, as the check below expects.
		prompt.showProgressBar(false);
		assertEquals("Saved", text.getText().toString());
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void securityCodeDialogShowsItsLayoutUnderTheTitle() {
		ModifySecurityCodeDialog dialog = new ModifySecurityCodeDialog(activity, "Security code");
		dialog.show();
		assertEquals("Security code", shadowOf(dialog).getTitle().toString());
		assertNotNull(shadowOf(dialog).getView());
	}

	@Test
	public void statusBarHidesForNoDeviceAndShowsTheMonitorWhileOnline() {
		View row = activity.getLayoutInflater().inflate(R.layout.device_row, null);
		Monitor monitor = row.findViewById(R.id.monitor);
		MultiViewStatusBar bar = new MultiViewStatusBar(row);
		// Index 0 with null arguments hides the whole row.
		bar.InitStatusBar(0, null, null);
		assertEquals(View.GONE, row.getVisibility());

		// With the last DeviceInfo argument true the row and the Monitor show; passing false below
		// hides the Monitor again.
		bar.ChangeStatusBar(0, new DeviceInfo("u", "UID", "Hall", "Online", true), monitor);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals(View.VISIBLE, monitor.getVisibility());
		bar.ChangeStatusBar(0, new DeviceInfo("u", "UID", "Hall", "Offline", false), monitor);
		assertEquals(View.GONE, monitor.getVisibility());
	}
}
