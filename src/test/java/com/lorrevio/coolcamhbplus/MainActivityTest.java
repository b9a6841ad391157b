/*
 * Starts MainActivity twice over the two cameras named in the resources. In the first run only the
 * first UID has a StandInCamera; in the second the second UID is added with a different password.
 * Each run polls for up to 10 s, idling the main looper, until row 0 reads Online with a frame in
 * its Monitor and row 1 reads Offline. It then checks both rows' name, status and icon, the
 * DeviceList flags, and that the Monitor draws red at two opposite corners.
 */
package com.lorrevio.coolcamhbplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jwzh.ipcam.main.R;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/** The UIDs come from res/values/cameras.xml. */
	static final String UID1 = "STANDINUID000000001A", UID2 = "STANDINUID000000002B";

	@Test
	public void rowsFollowTheCameras() throws Exception {
		StandInCamera front = StandInCamera.add(UID1, "888888"), garden = null;
		// The Y, U, V values of red, which the pixel check at the end relies on.
		front.showPicture(76, 85, 255);
		try {
			// the second camera is unknown, then refuses the password
			for (int run = 0; run < 2; run++) {
				if (run == 1) garden = StandInCamera.add(UID2, "other");
				// A new activity each run, so the second run finds its cameras from scratch.
				ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
				try {
					LinearLayout rows = controller.get().findViewById(R.id.device_rows);
					assertEquals(2, rows.getChildCount());
					long deadline = System.currentTimeMillis() + 10000;
					Monitor monitor = rows.getChildAt(0).findViewById(R.id.monitor);
					// The loop ends as soon as all three conditions hold or the deadline passes;
					// the asserts that follow report which condition failed.
					while (!(text(rows, 0).equals("Online") && text(rows, 1).equals("Offline") && monitor.getFrame() != null)
							&& System.currentTimeMillis() < deadline) {
						Thread.sleep(50);
						// Runs the main-thread work posted from the camera threads, which is what
						// updates the row texts and the Monitor.
						shadowOf(Looper.getMainLooper()).idle();
					}
					assertRow(rows.getChildAt(0), "Front door", "Online", R.drawable.online);
					assertRow(rows.getChildAt(1), "Garden", "Offline", R.drawable.offline);
					assertTrue(MainActivity.DeviceList.get(0).Online && !MainActivity.DeviceList.get(1).Online);
					// the online row's Monitor draws the camera's red picture over all of itself
					Bitmap drawn = Bitmap.createBitmap(monitor.getWidth(), monitor.getHeight(), Bitmap.Config.ARGB_8888);
					monitor.draw(new Canvas(drawn));
					// Pixels one in from the top-left and bottom-right corners, so the picture
					// must be scaled to fill the whole view.
					for (int c : new int[] { drawn.getPixel(1, 1), drawn.getPixel(drawn.getWidth() - 2, drawn.getHeight() - 2) })
						assertTrue(Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80);
				} finally {
					// Destroyed inside the loop so that the first run's activity is gone before
					// the second starts.
					controller.destroy();
				}
			}
		} finally {
			front.remove();
			if (garden != null) garden.remove();
		}
	}

	static String text(LinearLayout rows, int i) {
		return ((TextView) rows.getChildAt(i).findViewById(R.id.txt_unline)).getText().toString();
	}

	static void assertRow(View row, String name, String status, int icon) {
		assertEquals(name, ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
		assertEquals(status, ((TextView) row.findViewById(R.id.txt_unline)).getText().toString());
		// Compares the resource the status icon's background was created from.
		assertEquals(icon, shadowOf(row.findViewById(R.id.icon_status).getBackground()).getCreatedFromResId());
	}
}
