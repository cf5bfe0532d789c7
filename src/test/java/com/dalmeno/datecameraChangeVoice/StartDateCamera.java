package com.dalmeno.datecameraChangeVoice;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app: launches DateCamera under Robolectric and does what the Android host would, no
 * more: hands the preview surface's holder callbacks surfaceCreated and surfaceChanged with the
 * screen size. Robolectric starts each run as a fresh install, so the app asks its first-run
 * question; the start answers it with Cancel, as a user who knows the app would, and writes the
 * screen to target/DateCamera.png. Run it with mvn -q test -Dtest=StartDateCamera
 */
@RunWith(RobolectricTestRunner.class)
public class StartDateCamera {
	/** Launches DateCamera and gives its preview surface the host's two calls. */
	static DateCamera launch() {
		final DateCamera activity = Robolectric.setupActivity(DateCamera.class);
		final FrameLayout frame = activity.findViewById(R.id.preview);
		final SurfaceView preview = (SurfaceView) frame.getChildAt(0);
		final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, dm.widthPixels, dm.heightPixels);
		}
		return activity;
	}

	@Test
	public void start() throws Exception {
		final DateCamera activity = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Harness.idle();
		final Bitmap bitmap = Harness.screen(activity);
		final File file = new File("target/DateCamera.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("DateCamera's screen: " + file);
	}
}
