/*
 * Tests of the photo viewer, the recording player and the product manual. Photos and videos are
 * created in a fresh temporary folder, which PhotoListEntry is pointed at before the viewer opens.
 * The helpers drive a screen and assert on what follows: delete answers the confirm dialog, rotate
 * checks the hint, action bar and full-screen flag after each turn, and back checks that the
 * player closes. The player tests check the video path and state, the no-file dialog, and that no
 * Timer thread or rotation setting change outlives the screen.
 */
package com.lorrevio.coolcamhbplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.VideoView;

import com.jwzh.ipcam.main.R;
import com.lorrevio.coolcamhbplus.mode.PhotoListEntry;
import com.lorrevio.coolcamhbplus.view.CustomMediaController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

/** The photo viewer, the recording player and the product manual. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Each test gets a new empty folder, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static ActivityController<PhotoViewerActivity> photos(int position) {
		// filePosition selects the photo that is shown first.
		return Robolectric.buildActivity(PhotoViewerActivity.class, new Intent().putExtra("filePosition", position)).setup();
	}

	/** Presses the delete button in the action bar and answers Yes. */
	private static void delete(PhotoViewerActivity a) {
		a.getActionBar().getCustomView().findViewById(R.id.bar_btn).performClick();
		// Clicks Yes in the confirm dialog; the idle then runs the work it posts, such as the
		// toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the screen; the hint, the action bar and full screen follow. */
	private static void rotate(ActivityController<PhotoViewerActivity> controller, String orientation, boolean land) {
		RuntimeEnvironment.setQualifiers(orientation);
		// Applies the new qualifiers to the running activity; the checks read controller.get()
		// again in case the activity was recreated.
		controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		Activity a = controller.get();
		assertEquals(land ? View.GONE : View.VISIBLE, a.findViewById(R.id.tvZoomOrRestoreHint).getVisibility());
		assertEquals(!land, a.getActionBar().isShowing());
		// Full screen is read from the window's flags bit, set in landscape only.
		assertEquals(land, (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void photoViewerPagesDeletesRotatesAndGoesBack() throws Exception {
		File[] files = new File[3];
		for (int i = 0; i < files.length; i++) {
			files[i] = folder.newFile("IMG_" + i + ".jpg");
			try (FileOutputStream out = new FileOutputStream(files[i])) {
				// Real 4 by 4 JPEG data, so each file decodes as an image.
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// Must come before the viewer opens, since the viewer lists the photos from this folder.
		PhotoListEntry.getPhotoListEntryInstance(folder.getRoot());
		ActivityController<PhotoViewerActivity> controller = photos(1);
		PhotoViewerActivity a = controller.get();
		Gallery gallery = a.findViewById(R.id.photoQGallery);
		assertEquals(3, gallery.getCount());
		// Position 1 selects files[1], so the gallery keeps the order in which the files were
		// created.
		assertEquals(files[1], gallery.getSelectedItem());

		delete(a);
		// Only the selected photo is deleted.
		assertTrue(!files[1].exists() && files[0].exists() && files[2].exists());
		assertEquals("Photo deleted", ShadowToast.getTextOfLatestToast());
		// Deleting a photo other than the first keeps the viewer open; the last check shows that
		// deleting the first closes it.
		assertFalse(a.isFinishing());

		rotate(controller, "+land", true);
		rotate(controller, "+port", false);

		// Back finishes the viewer with RESULT_OK.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		controller.destroy();

		// deleting the first photo closes the viewer
		PhotoViewerActivity first = photos(0).get();
		// This viewer starts at position 0, so the first photo is the one deleted.
		delete(first);
		assertFalse(files[0].exists());
		assertTrue(first.isFinishing());
	}

	private static VideoPlayBackActivity player(String path) {
		return Robolectric.buildActivity(VideoPlayBackActivity.class, new Intent().putExtra("VIDEO_ITEM_PATH", path))
				.setup().get();
	}

	/** The back button closes the player (and stops its controller timer). */
	private static void back(VideoPlayBackActivity a) {
		a.findViewById(R.id.btnLeft).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void playerPlaysTheFile() throws Exception {
		File video = folder.newFile("REC_1.mp4");
		VideoPlayBackActivity a = player(video.getPath());
		VideoView view = a.findViewById(R.id.videoViewPlayBack);
		// The player resolves the given path to its absolute form.
		assertEquals(video.getAbsolutePath(), shadowOf(view).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
		// mMediaController is VideoView's private field, read by reflection.
		assertTrue(ReflectionHelpers.getField(view, "mMediaController") instanceof CustomMediaController);
		// An existing file brings up no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		back(a);
	}

	@Test
	public void playerPlaysOnAtAVolumeKeyAndLeavesNoTimerNorItsRotationSetting() throws Exception {
		ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
		// Set to 0 before the player opens, so the check after destroy shows that this value is
		// back in place.
		Settings.System.putInt(settings, Settings.System.ACCELEROMETER_ROTATION, 0);
		// Snapshot of the threads before the player opens, so only timers started by the player
		// are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<VideoPlayBackActivity> controller = Robolectric.buildActivity(VideoPlayBackActivity.class,
				new Intent().putExtra("VIDEO_ITEM_PATH", folder.newFile("REC_2.mp4").getPath())).setup();
		VideoPlayBackActivity a = controller.get();
		// A volume key leaves the video in the START state.
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(ShadowVideoView.START, shadowOf((VideoView) a.findViewById(R.id.videoViewPlayBack)).getCurrentVideoState());
		// turned to portrait again: the controller timer starts anew
		a.onConfigurationChanged(a.getResources().getConfiguration());
		controller.pause().stop().destroy();
		assertEquals(0, Settings.System.getInt(settings, Settings.System.ACCELEROMETER_ROTATION));
		// java.util.Timer names its threads "Timer-" plus a number; the loop polls for up to 10 s
		// for every new one to end, and fails once the time runs out.
		for (long end = System.currentTimeMillis() + 10000; Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)); Thread.sleep(10))
			assertTrue("a timer runs on", System.currentTimeMillis() < end);
	}

	@Test
	public void playerShowsTheNoFileDialog() {
		// The file is never created.
		VideoPlayBackActivity a = player(new File(folder.getRoot(), "gone.mp4").getPath());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Prompt|The file does not exist.", shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage());
		back(a);
	}

	/** The manual shows the image, which is in the assets. */
	private static Product_Introduction manualShows(String image) throws Exception {
		Product_Introduction a = Robolectric.buildActivity(Product_Introduction.class).setup().get();
		// The manual's HTML, as last loaded into the WebView with a base URL.
		String html = shadowOf((WebView) a.findViewById(R.id.wvDirectionForUse)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("src=\"file:///android_asset/" + image + "\""));
		// Throws and fails the test if the image is missing from the assets.
		a.getAssets().open(image).close();
		return a;
	}

	@Test
	public void manualShowsTheEnglishImageAndGoesBack() throws Exception {
		Product_Introduction a = manualShows("productmanualen0301.png");
		a.findViewById(R.id.btnBack).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh")
	public void manualShowsTheChineseImageUnderZh() throws Exception {
		manualShows("productmanualen0301_zh.png");
	}
}
