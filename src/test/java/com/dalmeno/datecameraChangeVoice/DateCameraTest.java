package com.dalmeno.datecameraChangeVoice;

import static com.dalmeno.datecameraChangeVoice.Harness.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DateCamera's start, settings, overlay, open-file, back-key and ad jobs. */
@RunWith(RobolectricTestRunner.class)
public class DateCameraTest {
	@Test
	public void startOpensTheCameraSetsTheLowSizeAndDrawsTheOverlayAndBanner() {
		final DateCamera activity = start("DATECAMERA_TEXTSTR", "Hello");
		final Camera camera = get(activity, "camera");
		assertNotNull(camera);
		assertArrayEquals(new int[] { 2592, 1920, 1600, 1280, 640, 320 }, get(activity, "pictureSizeWidth"));
		assertArrayEquals(new int[] { 1944, 1080, 1200, 720, 480, 240 }, get(activity, "pictureSizeHeight"));
		final Camera.Size picture = camera.getParameters().getPictureSize();
		final Camera.Size preview = camera.getParameters().getPreviewSize();
		assertEquals(get(activity, "lowWidth"), (Integer) picture.width);
		assertEquals(1600, picture.width);
		assertEquals(960, preview.width);
		assertEquals(picture.width * preview.height, picture.height * preview.width);

		final Bitmap screen = screen(activity);
		assertTrue(count(screen, 0xFF0000FF) > 1000); // the date, in the default date colour
		assertTrue(count(screen, 0xFFFF00FF) > 1000); // the text line, in the default text colour
		final LinearLayout adLayout = activity.findViewById(R.id.AdLayout);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
		assertEquals(150, adLayout.getChildAt(0).getHeight());
	}
}
