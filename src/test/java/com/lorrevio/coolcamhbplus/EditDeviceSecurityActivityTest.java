/*
 * Robolectric tests of the sensor edit screen against a StandInCamera. open registers a
 * StandInCamera under the test's UID, puts a connected MyCamera into the static
 * MainActivity.CameraList and launches the screen with extras for one sensor; tearDown undoes all
 * three. Each test first checks what the screen shows for the sensor ID, then presses OK or
 * Cancel. It then reads the commands the StandInCamera received through nextEditOrMarker, which
 * skips every command type other than 1096 and 999. Each test uses its own UID.
 */
package com.lorrevio.coolcamhbplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jwzh.ipcam.main.R;
import com.tutk.IOTC.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EditDeviceSecurityActivityTest {

	private MyCamera camera;
	private StandInCamera standIn;
	private ActivityController<EditDeviceSecurityActivity> screen;

	/** Connects a camera of MainActivity's list and opens the screen for its sensor. */
	private EditDeviceSecurityActivity open(String uid, String sensorId) {
		// Registered with the same password that start passes below.
		standIn = StandInCamera.add(uid, "888888");
		camera = new MyCamera("Hall", uid, "admin", "888888");
		// The list is static, so tearDown must remove the camera or it would stay in place for
		// later tests.
		MainActivity.CameraList.add(camera);
		camera.connect(uid);
		camera.start(0, "admin", "888888");
		Intent intent = new Intent().putExtra("NeoDevNodeInfo_szDevID", sensorId).putExtra("NeoDevNodeInfo_szDevName", "Porch")
				.putExtra("NeoDevNodeInfo_nIndex", 3).putExtra("dev_uuid", camera.getUUID()).putExtra("dev_uid", uid);
		screen = Robolectric.buildActivity(EditDeviceSecurityActivity.class, intent).setup();
		return screen.get();
	}

	@After
	public void tearDown() {
		MainActivity.CameraList.remove(camera);
		camera.disconnect();
		standIn.remove();
	}

	/** The first sensor edit (1096) or marker (999) that the stand-in camera received, within 10 s. */
	private StandInCamera.IOCtrl nextEditOrMarker() throws InterruptedException {
		// One deadline covers all the polls, so other commands arriving cannot stretch the wait
		// past about 10 s; on timeout poll returns null and the caller's read of type fails the
		// test.
		long deadline = System.currentTimeMillis() + 10000;
		StandInCamera.IOCtrl c;
		// The loop body is empty: each poll takes one command off the queue, and anything that is
		// neither 1096 nor 999 is dropped.
		while ((c = standIn.received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null
				&& c.type != 1096 && c.type != 999) {
		}
		return c;
	}

	private static String text(EditDeviceSecurityActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void okSendsTheIrSensor() throws Exception {
		EditDeviceSecurityActivity a = open("EDITSENSORUID0000001", "1234 56789A");
		// The ID is shown with its space, and the type text and the sensitivity row below follow
		// from the sensor chosen in open.
		assertEquals("1234 56789A|Porch|3|IR Sensor", text(a, R.id.txtDeviceID) + "|" + text(a, R.id.edtNickName) + "|"
				+ text(a, R.id.txtLocation) + "|" + text(a, R.id.txtType));
		assertEquals(View.VISIBLE, a.findViewById(R.id.linSensitivity).getVisibility());
		((Spinner) a.findViewById(R.id.spinSensitivity)).setSelection(2);
		// Runs the spinner's pending selection callback on the main looper, so the chosen level is
		// in place before OK is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) a.findViewById(R.id.edtNickName)).setText("Back door");
		a.findViewById(R.id.btnOK).performClick();
		// OK closes the screen at once; the command is awaited only afterwards, from the camera's
		// queue.
		assertTrue(a.isFinishing());

		StandInCamera.IOCtrl sent = nextEditOrMarker();
		assertEquals(1096, sent.type);
		ByteBuffer data = ByteBuffer.wrap(sent.data).order(ByteOrder.LITTLE_ENDIAN);
		// The ID field takes bytes 4 to 19 and the name bytes 20 to 51; the sent ID has no space,
		// "1234 56789A" becoming "123456789A", and trim removes the zero padding.
		assertEquals("123456789A|Back door", new String(sent.data, 4, 16).trim() + "|" + new String(sent.data, 20, 32).trim());
		// index, type 1 (IR), index again, level 5 (the third choice)
		assertArrayEquals(new int[] {3, 1, 3, 5}, new int[] {data.getInt(52), data.get(68), data.getInt(72), data.getInt(76)});
	}

	@Test
	public void emptyNameWarnsAndCancelSendsNothing() throws Exception {
		EditDeviceSecurityActivity a = open("EDITSENSORUID0000002", "12345676");
		assertEquals("Door Contact", text(a, R.id.txtType));
		// A door contact has no sensitivity setting, unlike the IR sensor above.
		assertEquals(View.GONE, a.findViewById(R.id.linSetSensitivity).getVisibility());
		((EditText) a.findViewById(R.id.edtNickName)).setText("");
		a.findViewById(R.id.btnOK).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning|Please enter a name.|OK", shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage() + "|"
				+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// The warning leaves the screen open, so nothing is sent for the empty name.
		assertFalse(a.isFinishing());

		a.findViewById(R.id.btnCancel).performClick();
		assertTrue(a.isFinishing());
		// the closed screen is no longer the camera's listener
		screen.pause().stop().destroy();
		// false here means the destroyed screen was no longer among the camera's listeners.
		assertFalse(camera.unregisterIOTCListener(a));
		// a marker sent after the screen closed comes first: the screen queued nothing
		camera.sendIOCtrl(0, 999, new byte[4]);
		// Since only edits and markers are looked at, a marker coming first proves that no 1096
		// edit was queued before it.
		assertEquals(999, nextEditOrMarker().type);
	}
}
