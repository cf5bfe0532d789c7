/*
 * Drives DateCamera through Harness taps and Robolectric shadows, then checks what ends up in the
 * app folder, the toasts, the media store and the next started activity. Saved photos are decoded
 * and sampled for the overlay colours. Videos are opened with FFmpegFrameGrabber so their size,
 * sample rate and channels can be read. The recording tests replace the microphone with a paced
 * sine source and push preview frames through the shadow camera by hand, advancing the main looper
 * between frames. Each test starts a fresh activity from stored settings, and the file counts
 * assume the folder holds only what that test made.
 */
package com.dalmeno.datecameraChangeVoice;

import static com.dalmeno.datecameraChangeVoice.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.nio.file.Files;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** DateCamera's capture jobs: photo, review, self-timer, video with changed voice, stamping a picked image. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	/**
	 * Lists files in the app folder whose names are the prefix, exactly ten characters, then the
	 * suffix. With "DateCamera" and ".jpg" this keeps DateCamera0101120000.jpg but drops
	 * DateCameraShare.jpg, whose middle part is only five characters. When the listing gives null
	 * because the folder is missing or unreadable, an empty array is returned, so callers can
	 * check the length directly.
	 */
	private static File[] saved(String prefix, String suffix) {
		final File[] files = folder().listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix)
				&& name.length() == prefix.length() + 10 + suffix.length());
		return files == null ? new File[0] : files;
	}

	/** Pixels close to the given colour, where the camera's picture was plain grey. */
	private static int stamped(Bitmap photo, int color) {
		// Samples every second pixel in each direction and counts those whose summed red, green
		// and blue distance from the colour is under 90. A 1280x720 photo gives 640x360 samples,
		// so thresholds such as 200 sit far below the total.
		int n = 0;
		for (int y = 0; y < photo.getHeight(); y += 2)
			for (int x = 0; x < photo.getWidth(); x += 2) {
				final int p = photo.getPixel(x, y);
				if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
						+ Math.abs(Color.blue(p) - Color.blue(color)) < 90)
					n++;
			}
		return n;
	}

	/**
	 * Asserts that the activity is finishing and returns the intent it started, or null if it
	 * started nothing.
	 */
	private static Intent restartedAs(Activity activity) {
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void autoSaveWritesTheStampedPhotoAndRestarts() {
		// With autosave left at its default, one shot writes the file at once, at the 1280x720
		// size that start chooses.
		final DateCamera activity = start("DATECAMERA_TEXTSTR", "Hello");
		tap(activity, "shot");
		final File[] photos = saved("DateCamera", ".jpg");
		assertEquals(1, photos.length);
		final Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
		assertEquals(1280, photo.getWidth());
		assertEquals(720, photo.getHeight());
		assertTrue(stamped(photo, 0xFFFF00FF) > 200); // the text line, in the default text colour
		assertTrue(stamped(photo, 0xFF0000FF) > 200); // the date, in the default date colour
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(photos[0].getName()));
		// The picture must be registered with the media store: some insert into the external
		// images URI has to carry a DATA path ending in the saved name.
		assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().stream()
				.anyMatch(s -> s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
						&& s.getContentValues().getAsString(MediaStore.MediaColumns.DATA).endsWith(photos[0].getName())));
		// After saving, DateCamera finishes and starts a new DateCamera.
		assertEquals(DateCamera.class.getName(), restartedAs(activity).getComponent().getClassName());
	}

	@Test
	public void reviewSharesSavesOrDiscards() {
		// With autosave off, the shot waits in review (bShot) and nothing is written yet.
		DateCamera activity = start("DATECAMERA_AUTOSAVE", "false");
		tap(activity, "shot");
		assertTrue(get(activity, "bShot"));
		assertEquals(0, saved("DateCamera", ".jpg").length);

		tap(activity, "share");
		// Sharing writes a fixed-name file. saved() ignores that file because "Share" is not ten
		// characters long, which is why the photo count below stays at zero.
		final File share = new File(folder(), "DateCameraShare.jpg");
		assertTrue(share.length() > 0);
		// The share goes out as a chooser that wraps an ACTION_SEND, with the JPEG attached as a
		// file URI stream.
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(share), send.getParcelableExtra(Intent.EXTRA_STREAM));

		tap(activity, "delete"); // the back control
		assertNotNull(restartedAs(activity));
		// Discarding also restarts, but leaves no photo behind.
		assertEquals(0, saved("DateCamera", ".jpg").length);

		activity = start("DATECAMERA_AUTOSAVE", "false");
		tap(activity, "shot");
		tap(activity, "save");
		assertEquals(1, saved("DateCamera", ".jpg").length);
		assertNotNull(restartedAs(activity));
	}

	@Test
	public void selfTimerShootsOnceTheTicksHaveCountedTwoSeconds() {
		// Per the test name, the stored timer value "1" gives a two-second countdown.
		final DateCamera activity = start("DATECAMERA_TIMER", "1");
		tap(activity, "shot");
		// During the countdown the screen shows a large digit, measured as more than 10000
		// exactly-white pixels.
		assertTrue(count(screen(activity), Color.WHITE) > 10000); // the countdown digit
		// At 1400 ms of looper time the countdown has not finished. Another 200 ms passes two
		// seconds, and the idle lets the posted shot run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertEquals(0, saved("DateCamera", ".jpg").length);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		idle();
		assertEquals(1, saved("DateCamera", ".jpg").length);
	}

	/**
	 * Builds a dark grey JPEG of the given size, used both as a preview frame and as a picked
	 * image. Its green channel of 0x44 is what the edit-file test looks for on screen.
	 */
	private static byte[] previewFrame(int width, int height) {
		final Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.DKGRAY);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/**
	 * Starts recording with a microphone that hands over its samples as fast as it hears them, and
	 * feeds the given number of frames, plus one that does not decode.
	 */
	private static Camera.Size record(DateCamera activity, int frames) throws InterruptedException {
		// Each read sleeps as long as its samples would last at 44100 Hz, so 4410 samples take 100
		// ms and audio arrives at real-time pace. The samples form a sine of amplitude 8000. An
		// interrupted sleep reports zero samples read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size * 1000L / 44100);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++)
					audio[offset + i] = (short) (8000 * Math.sin(i * 0.1));
				return size;
			}
		});
		final Camera camera = get(activity, "camera");
		// The frame is built at the camera's current preview size, so it has the preview's
		// dimensions.
		final Camera.Size size = camera.getParameters().getPreviewSize();
		final byte[] frame = previewFrame(size.width, size.height);
		tap(activity, "record");
		for (int i = 0; i < frames; i++) {
			shadowOf(camera).invokePreviewCallback(frame);
			// After the second real frame, a three-byte frame is injected, so recording must
			// survive a frame that does not decode.
			if (i == 1)
				shadowOf(camera).invokePreviewCallback(new byte[] { 1, 2, 3 });
			// The real sleep gives the audio thread time to run. The looper advance runs any
			// main-thread work due within those 100 ms.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return size;
	}

	@Test
	public void voiceSpeedCyclesAndTheVideoDeclaresTheChangedRate() throws Exception {
		DateCamera activity = start();
		// Voice speed starts at 2.0. One tap stores 1.0 and two more bring it back to 2.0, so the
		// control cycles through three values, and a restart reads the stored one.
		assertEquals(2.0, (double) get(activity, "voiceSpeed"), 0);
		tap(activity, "voiceSpeed");
		assertEquals("1.0", pref("DATECAMERA_VOICESPEED"));
		tap(activity, "voiceSpeed");
		tap(activity, "voiceSpeed");
		assertEquals("2.0", pref("DATECAMERA_VOICESPEED"));
		activity = start();
		assertEquals(2.0, (double) get(activity, "voiceSpeed"), 0);

		// Starting and stopping before any preview frame arrives must leave no video file.
		tap(activity, "record");
		tap(activity, "record"); // stopped before any frame came
		assertEquals(0, saved("DateCameraVideo", ".mp4").length);

		final Camera.Size size = record(activity, 10);
		tap(activity, "record");
		// After stopping, the audio thread is no longer alive.
		assertFalse(Harness.<Thread>get(activity, "audioThread").isAlive()); // done with the recorder

		final File[] videos = saved("DateCameraVideo", ".mp4");
		assertEquals(1, videos.length);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(videos[0].getName()));
		// Each video gets a preview image named after it. For example,
		// DateCameraVideo0101120003.mp4 gives preview0101120003.mp4.jpg.
		assertTrue(new File(folder(), videos[0].getName().replace("DateCameraVideo", "preview") + ".jpg").exists());
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videos[0])) {
			grabber.start();
			assertEquals(size.width, grabber.getImageWidth());
			assertEquals(size.height, grabber.getImageHeight());
			// The declared rate is the 44100 Hz microphone rate times the voice speed of 2.0,
			// which gives 88200, in a single channel.
			assertEquals(88200, grabber.getSampleRate());
			assertEquals(1, grabber.getAudioChannels());
			assertNotNull(grabber.grabSamples()); // the microphone was heard
		}
	}

	@Test
	public void leavingWhileRecordingFinishesTheVideo() throws Exception {
		final DateCamera activity = start();
		record(activity, 5);
		// Destroying the activity mid-recording must stop the audio thread and leave a video with
		// at least one decodable image.
		new Instrumentation().callActivityOnDestroy(activity);
		assertFalse(Harness.<Thread>get(activity, "audioThread").isAlive());
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(saved("DateCameraVideo", ".mp4")[0])) {
			grabber.start();
			assertNotNull(grabber.grabImage());
		}
	}

	@Test
	public void aVideoThatCannotBeWrittenIsReportedAndStopped() throws Exception {
		final DateCamera activity = start();
		// Deleting the folder and creating a plain file in its place makes writing the video fail
		// on the first frame.
		assertTrue(folder().delete() && folder().createNewFile()); // the folder is no longer one
		final Camera camera = get(activity, "camera");
		final Camera.Size size = camera.getParameters().getPreviewSize();
		tap(activity, "record");
		shadowOf(camera).invokePreviewCallback(previewFrame(size.width, size.height));
		// The failure is reported with the save-file error, and recording is switched off.
		assertEquals(activity.getString(R.string.error_savefile), ShadowToast.getTextOfLatestToast());
		assertFalse(get(activity, "bRecord"));
	}

	@Test
	public void aShotTheCameraRefusesCanBeTriedAgain() {
		final DateCamera activity = start();
		// With the camera released, each shot fails. Two shots give exactly two toasts, so every
		// failed try is reported and the next tap tries again.
		Harness.<Camera>get(activity, "camera").release(); // taken by another app
		tap(activity, "shot");
		tap(activity, "shot");
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.open_camera_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPickedImageIsShownStampedAndSavedAtItsSize() throws Exception {
		final DateCamera activity = start();
		// The edit-file control asks for any image through ACTION_PICK. The same pick intent is
		// reused for every result below.
		tap(activity, "editFile");
		final Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());

		// Cancelling leaves edit mode off, and so does picking a file that does not decode as an
		// image.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(get(activity, "bEditFile"));

		final File notImage = File.createTempFile("note", ".jpg");
		Files.write(notImage.toPath(), "no picture".getBytes());
		tap(activity, "editFile");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notImage)));
		assertFalse(get(activity, "bEditFile"));

		final File picked = File.createTempFile("picked", ".jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write(previewFrame(800, 600));
		}
		tap(activity, "editFile");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertTrue(get(activity, "bEditFile"));
		// In edit mode the picked dark grey image shows at (540, 400), with green within 8 of
		// 0x44. Tapping edit-file again returns to the camera view, which draws black there.
		assertEquals(0x44, Color.green(screen(activity).getPixel(540, 400)), 8); // the picked image shows
		tap(activity, "editFile"); // back to the camera
		assertFalse(get(activity, "bEditFile"));
		assertEquals(0, screen(activity).getPixel(540, 400) & 0xFFFFFF);

		tap(activity, "editFile");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// A shot in edit mode stamps the picked image and saves it at its own 800x600 size. The
		// lower threshold of 100 suits its 400x300 samples.
		tap(activity, "shot");
		final File[] photos = saved("DateCamera", ".jpg");
		assertEquals(1, photos.length);
		final Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
		assertEquals(800, photo.getWidth());
		assertEquals(600, photo.getHeight());
		assertTrue(stamped(photo, 0xFF0000FF) > 100);
	}
}
