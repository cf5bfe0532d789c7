/*
 * Covers DateCamera's behaviour outside capture by tapping controls through Harness and reading
 * private fields, stored preferences, toasts, dialogs and the drawn screen. Dialog choices are
 * made by setting the shared spinner or edit text and then pressing a dialog button. Location text
 * relies on GeocoderStandIn and a shadow last-known location. Several tests restart the activity
 * to show that a setting was stored and reloaded, and the intro test clears preferences between
 * launches so the intro comes back.
 */
package com.dalmeno.datecameraChangeVoice;

import static com.dalmeno.datecameraChangeVoice.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** DateCamera's start, settings, overlay, open-file, back-key and ad jobs. */
@RunWith(RobolectricTestRunner.class)
public class DateCameraTest {
	@Test
	public void startOpensTheCameraSetsTheLowSizeAndDrawsTheOverlayAndBanner() {
		final DateCamera activity = start("DATECAMERA_TEXTSTR", "Hello");
		final Camera camera = get(activity, "camera");
		assertNotNull(camera);
		// The six picture sizes are kept as parallel width and height arrays. Start picks the
		// 1280x720 entry, the low width, for the picture.
		assertArrayEquals(new int[] { 2592, 1920, 1600, 1280, 640, 320 }, get(activity, "pictureSizeWidth"));
		assertArrayEquals(new int[] { 1944, 1080, 1200, 720, 480, 240 }, get(activity, "pictureSizeHeight"));
		final Camera.Size picture = camera.getParameters().getPictureSize();
		final Camera.Size preview = camera.getParameters().getPreviewSize();
		assertEquals(get(activity, "lowWidth"), (Integer) picture.width);
		assertEquals(1280, picture.width);
		assertEquals(1280, preview.width);
		// Cross-multiplying checks that the preview has the picture's shape: 1280 x 720 equals 720
		// x 1280.
		assertEquals(picture.width * preview.height, picture.height * preview.width);

		final Bitmap screen = screen(activity);
		// Overlay colours are counted as exact pixel matches on the drawn window. The banner's
		// AdView must be 150 pixels high.
		assertTrue(count(screen, 0xFF0000FF) > 1000); // the date, in the default date colour
		assertTrue(count(screen, 0xFFFF00FF) > 1000); // the text line, in the default text colour
		final LinearLayout adLayout = activity.findViewById(R.id.AdLayout);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
		assertEquals(150, adLayout.getChildAt(0).getHeight());
	}

	/**
	 * Presses 10 pixels inside the top-left corner of a control, sending only a down event.
	 */
	private static void touchIntro(DateCamera activity, String control) {
		touch(activity, MotionEvent.ACTION_DOWN, Harness.<Integer>get(activity, control + "X") + 10,
				Harness.<Integer>get(activity, control + "Y") + 10);
	}

	/**
	 * Clicks a button on the newest alert dialog, then runs the work that the click posts.
	 */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void introPagesAndEveryWayOut() {
		// Launching without Harness.start leaves the intro preference unset, so the intro dialog
		// appears.
		DateCamera activity = StartDateCamera.launch();
		assertEquals(activity.getString(R.string.showIntro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(get(activity, "bIntro"));
		// The stage starts at 0, and next, next, prev moves it through 1, 2 and back to 1. The
		// following next reaches 2 again, and the one after goes past it. That ends the intro,
		// stores "false" and shows the intro message.
		touchIntro(activity, "next");
		touchIntro(activity, "next");
		touchIntro(activity, "prev");
		assertEquals(1, (int) get(activity, "introStage"));
		touchIntro(activity, "next");
		touchIntro(activity, "next"); // past the last page
		assertFalse(get(activity, "bIntro"));
		assertEquals("false", pref("DATECAMERA_INTRODUCTION"));
		assertEquals(activity.getString(R.string.intro_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(get(StartDateCamera.launch(), "bIntro")); // asks no more

		// Clearing preferences brings the intro back. Skipping it stores "false", and so does
		// answering no in the opening dialog.
		prefs().edit().clear().commit();
		activity = StartDateCamera.launch();
		touchIntro(activity, "skip");
		assertFalse(get(activity, "bIntro"));
		assertEquals("false", pref("DATECAMERA_INTRODUCTION"));

		prefs().edit().clear().commit();
		activity = StartDateCamera.launch();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(get(activity, "bIntro"));
		assertEquals("false", pref("DATECAMERA_INTRODUCTION"));

		// From the settings panel, the intro can be shown again from its first page.
		tap(activity, "setting");
		tap(activity, "showIntro");
		assertTrue(get(activity, "bIntro"));
		assertEquals(0, (int) get(activity, "introStage"));
	}

	@Test
	public void settingsTogglesAreStoredAndKeptAndAnEmptyTapClosesThePanel() {
		DateCamera activity = start();
		// Each row holds a control, its boolean field and its preference key. Every toggle starts
		// on, so the first tap stores "false", and the record-audio toggle reports that it was
		// turned off.
		final String[][] toggles = { { "sound", "bSound", "DATECAMERA_SOUND" }, { "vibrate", "bVibrate", "DATECAMERA_VIBRATE" },
				{ "autoSave", "bAutoSave", "DATECAMERA_AUTOSAVE" }, { "recordAudio", "bRecordAudio", "DATECAMERA_RECORDAUDIO" } };
		tap(activity, "setting");
		assertTrue(get(activity, "bSetting"));
		for (String[] toggle : toggles) {
			tap(activity, toggle[0]);
			assertEquals("false", pref(toggle[2]));
		}
		assertEquals(activity.getString(R.string.recordaudio_off), ShadowToast.getTextOfLatestToast());
		// After a restart the stored off state is loaded, and a tap turns each toggle back on.
		activity = start();
		tap(activity, "setting");
		for (String[] toggle : toggles) {
			assertFalse(get(activity, toggle[1]));
			tap(activity, toggle[0]);
			assertTrue(get(activity, toggle[1]));
			assertEquals("true", pref(toggle[2]));
		}
		// A down touch where no control sits closes the settings panel.
		touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
		assertFalse(get(activity, "bSetting"));
	}

	@Test
	public void filterMovesOnlyThroughSupportedEffectsAndTheTimerCycles() {
		final DateCamera activity = start();
		final Camera camera = get(activity, "camera");
		tap(activity, "setting");
		// Each filter tap moves the camera colour effect to the next one in this order, ending
		// back at none.
		for (String effect : new String[] { "mono", "negative", "sepia", "none" }) {
			tap(activity, "filter");
			assertEquals(effect, camera.getParameters().getColorEffect());
		}
		// Timer taps go 1, 2, 3 and then back to 0, which shows the no-timer message.
		for (String timer : new String[] { "1", "2", "3", "0" }) {
			tap(activity, "timer");
			assertEquals(timer, pref("DATECAMERA_TIMER"));
		}
		assertEquals(activity.getString(R.string.no_timer), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraSwitchNeedsTwoCamerasAndReopensWithTheFront() {
		DateCamera activity = start();
		// With only one camera known, the switch shows a message, stores nothing and does not
		// restart.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		tap(activity, "setting");
		tap(activity, "cameraSwitch");
		assertEquals(activity.getString(R.string.camera_one), ShadowToast.getTextOfLatestToast());
		assertNull(pref("DATECAMERA_FRONTCAMERA"));
		assertFalse(activity.isFinishing());

		ShadowCamera.clearCameraInfo();
		activity = start();
		tap(activity, "setting");
		tap(activity, "cameraSwitch");
		// The switch stores the front camera and restarts, and the next start opens the
		// front-facing camera id.
		assertEquals("true", pref("DATECAMERA_FRONTCAMERA"));
		assertTrue(activity.isFinishing());
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		start();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void lightTogglesTheTorchWhereTheCameraHasOne() {
		DateCamera activity = start();
		final Camera camera = get(activity, "camera");
		tap(activity, "setting");
		tap(activity, "light");
		// On the back camera, the light toggles between torch and off.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		tap(activity, "light");
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

		// With the front camera stored, the light reports that no flash is available and stays
		// off.
		activity = start("DATECAMERA_FRONTCAMERA", "true");
		tap(activity, "setting");
		tap(activity, "light");
		assertEquals(activity.getString(R.string.flash_disable), ShadowToast.getTextOfLatestToast());
		assertFalse(get(activity, "bLight"));
	}

	@Test
	public void resolutionDialogSetsThePictureSizeAndAPreviewOfItsShape() {
		final DateCamera activity = start();
		final Camera camera = get(activity, "camera");
		tap(activity, "setting");
		tap(activity, "resolution");
		final Spinner spinner = get(activity, "spinner_source");
		// The spinner lists the sizes as width x height, in array order.
		assertEquals("2592x1944", spinner.getAdapter().getItem(0));
		assertEquals("320x240", spinner.getAdapter().getItem(5));
		// Choosing 1920x1080 sets that picture size with a 1280x720 preview of the same shape, and
		// stores the index.
		spinner.setSelection(1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1920, camera.getParameters().getPictureSize().width);
		assertEquals(1280, camera.getParameters().getPreviewSize().width);
		assertEquals(720, camera.getParameters().getPreviewSize().height);
		assertEquals("1", pref("DATECAMERA_RESOLUTION"));
	}

	@Test
	public void overlayFormatsSizeTextAndColourControls() {
		final DateCamera activity = start();
		// One spinner field is shared by the format, size and resolution dialogs, so it is read
		// once and set before each confirm.
		final Spinner spinner = get(activity, "spinner_source");
		tap(activity, "dateFormat");
		spinner.setSelection(2); // yyyy/MM/dd
		press(DialogInterface.BUTTON_POSITIVE);
		tap(activity, "timeFormat");
		spinner.setSelection(2); // HH:mm
		press(DialogInterface.BUTTON_POSITIVE);
		// After choosing the third date and time formats, the date string is a four-digit year,
		// month and day joined by slashes, then hours and minutes.
		assertTrue(((String) callInstanceMethod(activity, "getDateString")).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		assertEquals("2", pref("DATECAMERA_DATEFORMAT"));
		tap(activity, "size");
		spinner.setSelection(6);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("6", pref("DATECAMERA_TEXTSIZEIND"));

		final EditText text = get(activity, "editText_source");
		tap(activity, "text");
		// The text tokens expand to location parts. With no known location each token is empty,
		// which leaves only the slashes.
		text.setText("@where/@city/@loc");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("@where/@city/@loc", pref("DATECAMERA_TEXTSTR"));
		assertEquals("//", callInstanceMethod(activity, "getTextStr")); // no location known

		final Address place = new Address(Locale.US);
		place.setLatitude(39.78);
		place.setLongitude(-89.65);
		place.setLocality("Springfield");
		place.setAdminArea("Illinois");
		GeocoderStandIn.addPlace(place);
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.781721);
		fix.setLongitude(-89.650148);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		tap(activity, "text");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Springfield/Illinois/39.7817, -89.6501", callInstanceMethod(activity, "getTextStr"));

		// Each colour control stores which colour is being picked (0 for the date, 1 for the text)
		// and opens PickColor.
		tap(activity, "dateColor");
		assertEquals("0", pref("DATECAMERA_COLORIND"));
		assertEquals(PickColor.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		tap(activity, "textColor");
		assertEquals("1", pref("DATECAMERA_COLORIND"));
		assertEquals(PickColor.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theTickerLooksThePlaceUpOffTheMainThread() throws InterruptedException {
		final DateCamera activity = start("DATECAMERA_TEXTSTR", "@where");
		// The place records which thread asks for its locality, so the test can check that the
		// lookup ran off the main thread.
		final Thread[] lookedUpOn = new Thread[1];
		final Address place = new Address(Locale.US) {
			@Override
			public String getLocality() {
				lookedUpOn[0] = Thread.currentThread();
				return "Springfield";
			}
		};
		place.setLatitude(0);
		place.setLongitude(0);
		GeocoderStandIn.addPlace(place);
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// Three seconds of looper time let the ticker start the lookup. The loop then waits up to
		// 100 times 50 ms of real time for the background result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		for (int i = 0; i < 100 && !"Springfield".equals(callInstanceMethod(activity, "getTextStr")); i++)
			Thread.sleep(50);
		assertEquals("Springfield", callInstanceMethod(activity, "getTextStr"));
		assertNotEquals(Looper.getMainLooper().getThread(), lookedUpOn[0]);
	}

	@Test
	public void draggingMovesTheTextClampedAndStored() {
		final DateCamera activity = start();
		// Dragging shifts the text by the distance moved: going from 1000,800 to 1070,820 gives
		// shifts of 70 and 20.
		touch(activity, MotionEvent.ACTION_DOWN, 1000, 800);
		touch(activity, MotionEvent.ACTION_MOVE, 1070, 820);
		assertEquals(70, (int) get(activity, "drawTextShiftX"));
		assertEquals(20, (int) get(activity, "drawTextShiftY"));
		// On release the shift is stored. The y shift would be 200, but it is clamped to 75, half
		// the 150-pixel banner.
		touch(activity, MotionEvent.ACTION_UP, 1075, 1000);
		assertEquals("75", pref("DATECAMERA_DRAWTEXTSHIFTX"));
		assertEquals("75", pref("DATECAMERA_DRAWTEXTSHIFTY")); // clamped to half the banner
	}

	@Test
	public void openFileNeedsASavedFile() throws Exception {
		final DateCamera activity = start();
		// With no saved file, the open control shows a message and starts nothing. An empty file
		// with a saved photo's name is enough to open showPicture.
		tap(activity, "openFile");
		assertEquals(activity.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(new File(folder(), "DateCamera0101120000.jpg").createNewFile());
		tap(activity, "openFile");
		assertEquals(showPicture.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backLeavesReviewThenClosesSettingsThenAsksBeforeExiting() {
		final DateCamera activity = start("DATECAMERA_AUTOSAVE", "false");
		tap(activity, "shot");
		assertTrue(get(activity, "bShot"));
		// Back first leaves review, then closes settings without finishing, and only after that
		// asks before exiting. Confirming finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(get(activity, "bShot"));
		tap(activity, "setting");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(get(activity, "bSetting"));
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.exitMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
