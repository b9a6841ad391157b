package com.lorrevio.coolcamhbplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jwzh.ipcam.main.R;
import com.tutk.IOTC.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start: MainActivity launched under Robolectric with a stand-in camera online for
 * each camera in the settings; prints each device row as the screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

	@Test
	public void start() throws Exception {
		for (String item : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.cameras)) {
			String[] fields = item.split(",");
			StandInCamera.add(fields[1].trim(), fields[3].trim());
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		LinearLayout rows = controller.get().findViewById(R.id.device_rows);
		for (int i = 0; i < 100 && !allOnline(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			System.out.println(rows(row, R.id.txt_name) + " | " + rows(row, R.id.txt_unline) + " | "
					+ (shadowOf(row.findViewById(R.id.icon_status).getBackground()).getCreatedFromResId() == R.drawable.online
							? "online" : "offline"));
		}
		controller.destroy();
	}

	private static boolean allOnline() {
		for (DeviceInfo device : MainActivity.DeviceList) {
			if (!device.Online) return false;
		}
		return true;
	}

	private static CharSequence rows(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
