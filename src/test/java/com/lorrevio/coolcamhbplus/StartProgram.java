package com.lorrevio.coolcamhbplus;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jwzh.ipcam.main.R;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.StandInCamera;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: MainActivity launched under Robolectric with a stand-in camera online for
 * each camera in the settings, each showing a picture of its own colour; prints each device row as
 * the screen shows it, with the size of the picture in its Monitor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	@Test
	public void start() throws Exception {
		// red, green, blue, ... as (Y, U, V)
		int[][] colours = { { 76, 85, 255 }, { 150, 44, 21 }, { 29, 255, 107 } };
		String[] cameras = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.cameras);
		for (int i = 0; i < cameras.length; i++) {
			String[] fields = cameras[i].split(",");
			int[] c = colours[i % colours.length];
			StandInCamera.add(fields[1].trim(), fields[3].trim()).showPicture(c[0], c[1], c[2]);
		}
		// the first native bitmap calls are made here, not by two cameras' decode threads at once
		Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).copyPixelsFromBuffer(ByteBuffer.allocateDirect(2));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		LinearLayout rows = controller.get().findViewById(R.id.device_rows);
		for (int i = 0; i < 100 && !allShown(rows); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			String picture = picture(row);
			System.out.println(rows(row, R.id.txt_name) + " | " + rows(row, R.id.txt_unline) + " | "
					+ (shadowOf(row.findViewById(R.id.icon_status).getBackground()).getCreatedFromResId() == R.drawable.online
							? "online" : "offline") + " | " + (picture == null ? "no picture" : picture));
		}
		controller.destroy();
	}

	private static boolean allShown(LinearLayout rows) {
		for (int i = 0; i < MainActivity.DeviceList.size(); i++) {
			if (!MainActivity.DeviceList.get(i).Online || picture(rows.getChildAt(i)) == null) return false;
		}
		return true;
	}

	/** The size of the picture that the row's Monitor shows, or null. */
	static String picture(View row) {
		Bitmap frame = ((Monitor) row.findViewById(R.id.monitor)).getFrame();
		return frame == null ? null : frame.getWidth() + "x" + frame.getHeight();
	}

	private static CharSequence rows(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
