/*
 * Fills the app folder with three small marked photos, a short MP4 and its preview image, then
 * opens showPicture through DateCamera's open-file control and drives its buttons. The screen
 * keeps the file list in fileName, the current position in fileInd and the count in fileNum. The
 * tests read these by reflection and check the views, the seek bar, the dialogs and the files on
 * disk.
 */
package com.dalmeno.datecameraChangeVoice;

import static com.dalmeno.datecameraChangeVoice.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** showPicture, opened from DateCamera's open-file control, on three photos and a video. */
@RunWith(RobolectricTestRunner.class)
public class ShowPictureTest {
	/**
	 * The video created before each test, kept so it can be checked after deletion.
	 */
	private File video;

	/**
	 * Writes a white JPEG at full quality with an 8x8 red block in the top-left corner, so a
	 * rotation can be checked by where the red ends up.
	 */
	private static void photo(String name, int width, int height) throws Exception {
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				bitmap.setPixel(x, y, Color.RED); // the marked top-left corner
		try (FileOutputStream out = new FileOutputStream(new File(folder(), name))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	@Before
	public void saveFiles() throws Exception {
		folder().mkdirs();
		photo("DateCamera0101120000.jpg", 40, 20);
		photo("DateCamera0101120001.jpg", 40, 20);
		photo("DateCamera0101120002.jpg", 40, 20);
		// Three blank 64x48 frames make a short video. Its preview image is named from the video
		// file name plus .jpg.
		video = new File(folder(), "DateCameraVideo0101120003.mp4");
		try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(video, 64, 48)) {
			recorder.setFormat("mp4");
			recorder.start();
			for (int i = 0; i < 3; i++)
				recorder.record(new Frame(64, 48, Frame.DEPTH_UBYTE, 3));
		}
		photo("preview0101120003.mp4.jpg", 64, 48);
	}

	private static showPicture open() {
		final DateCamera camera = start();
		tap(camera, "openFile");
		final showPicture screen = Robolectric.buildActivity(showPicture.class,
				shadowOf(camera).getNextStartedActivity()).setup().get();
		// Advances the main looper by 100 ms after setup, before the tests look at the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return screen;
	}

	private static void click(showPicture screen, int button) {
		screen.findViewById(button).performClick();
		idle();
	}

	private static void delete(showPicture screen, int answer) {
		click(screen, R.id.imageButton_deleteFile);
		ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
		idle();
	}

	private static String shown(showPicture screen) {
		// Looks up the current index in the name list and returns just the file name.
		final String[] names = get(screen, "fileName");
		return new File(names[(int) get(screen, "fileInd")]).getName();
	}

	@Test
	public void browsesLastNameFirstAndWrapsRound() {
		final showPicture screen = open();
		final SeekBar seekBar = screen.findViewById(R.id.seekBar_picture);
		final VideoView videoView = screen.findViewById(R.id.videoView_main);
		// The last name is shown first. DateCameraVideo sorts after the digit-named photos, so the
		// video is at index 0, followed by 0002, 0001 and 0000.
		assertEquals(video.getName(), shown(screen));
		assertEquals(View.VISIBLE, videoView.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.imageButton_rotate).getVisibility());
		assertEquals("file://" + video.getPath(), shadowOf(videoView).getVideoPath());
		// Once the video is prepared, the media controller is showing. For a video the rotate
		// button is hidden.
		shadowOf(videoView).getOnPreparedListener().onPrepared(null);
		assertTrue(Harness.<MediaController>get(screen, "mediaController").isShowing());
		assertTrue(((LinearLayout) screen.findViewById(R.id.AdLayout)).getChildAt(0) instanceof AdView);

		click(screen, R.id.imageButton_next);
		assertEquals("DateCamera0101120002.jpg", shown(screen));
		assertEquals(1, seekBar.getProgress());
		// A photo shows the image view and the rotate button, and hides the video view.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imageView_main).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imageButton_rotate).getVisibility());
		assertEquals(View.INVISIBLE, videoView.getVisibility());
		click(screen, R.id.imageButton_next);
		click(screen, R.id.imageButton_next);
		assertEquals("DateCamera0101120000.jpg", shown(screen));
		// Next from the last index wraps to 0, and previous from 0 wraps to 3, which the seek bar
		// shows.
		click(screen, R.id.imageButton_next);
		assertEquals(video.getName(), shown(screen));
		click(screen, R.id.imageButton_previous);
		assertEquals("DateCamera0101120000.jpg", shown(screen));
		assertEquals(3, seekBar.getProgress());
	}

	@Test
	public void deleteAfterConfirmTakesAVideosPreviewAndClosesWhenNoneAreLeft() {
		final showPicture screen = open();
		// Answering no keeps the file. Answering yes deletes the video together with its preview
		// image and moves to the next file.
		delete(screen, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(video.exists());

		delete(screen, DialogInterface.BUTTON_POSITIVE);
		assertFalse(video.exists());
		assertFalse(new File(folder(), "preview0101120003.mp4.jpg").exists());
		assertEquals(3, (int) get(screen, "fileNum"));
		assertEquals("DateCamera0101120002.jpg", shown(screen));
		// Each further delete lowers the count, and the screen finishes once the count reaches
		// zero.
		for (int left = 2; left >= 0; left--) {
			assertFalse(screen.isFinishing());
			delete(screen, DialogInterface.BUTTON_POSITIVE);
			assertEquals(left, (int) get(screen, "fileNum"));
		}
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sharesTheShownFileAsVideoOrPhoto() {
		final showPicture screen = open();
		// The share type follows the file shown: video/mp4 for the video at index 0, then
		// image/jpeg after moving to the next photo.
		for (String type : new String[] { "video/mp4", "image/jpeg" }) {
			final String[] names = get(screen, "fileName");
			final File file = new File(names[(int) get(screen, "fileInd")]);
			click(screen, R.id.imageButton_shareFile);
			final Intent chooser = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(type, send.getType());
			assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
			click(screen, R.id.imageButton_next);
		}
	}

	@Test
	public void rotatesAPhotoCounterClockwiseInPlace() {
		final showPicture screen = open();
		click(screen, R.id.imageButton_next);
		// Rotating rewrites the file in place, so 40x20 becomes 20x40. A counter-clockwise turn
		// moves the red top-left corner to the bottom left, so green is low at 3,36 and high at
		// 16,3.
		click(screen, R.id.imageButton_rotate);
		final Bitmap rotated = BitmapFactory.decodeFile(new File(folder(), "DateCamera0101120002.jpg").getPath());
		assertEquals(20, rotated.getWidth());
		assertEquals(40, rotated.getHeight());
		assertTrue(Color.green(rotated.getPixel(3, 36)) < 80); // the red corner is now bottom left
		assertTrue(Color.green(rotated.getPixel(16, 3)) > 200);
	}

	@Test
	public void backClosesTheScreen() {
		final showPicture screen = open();
		// The back button finishes the screen.
		click(screen, R.id.imageButton_back);
		assertTrue(screen.isFinishing());
	}
}
