/*
 * Shared helpers for the DateCamera tests. They cover stored settings in the app's preference
 * file, starting DateCamera after writing settings, reading private fields by reflection, touches
 * sent to the drawing view, and snapshots of the window. Every touch helper runs the main looper
 * afterwards, so tests can assert right after a tap.
 */
package com.dalmeno.datecameraChangeVoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.robolectric.util.ReflectionHelpers;

/** What the tests share: settings, starting DateCamera as the start does, touches, the screen. */
final class Harness {
	private Harness() {
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences("DALMENO_DATECAMERA", Context.MODE_PRIVATE);
	}

	static String pref(String key) {
		// Returns null when the key was never stored.
		return prefs().getString(key, null);
	}

	/** Stores the given key, value pairs (the intro as seen unless given), then starts DateCamera. */
	static DateCamera start(String... settings) {
		// The intro flag is written first, so a pair naming that key overrides it. Pairs are key
		// then value, and the commit completes before launch reads them.
		final SharedPreferences.Editor editor = prefs().edit().putString("DATECAMERA_INTRODUCTION", "false");
		for (int i = 0; i < settings.length; i += 2)
			editor.putString(settings[i], settings[i + 1]);
		editor.commit();
		return StartDateCamera.launch();
	}

	static <T> T get(Object object, String field) {
		// The caller's expected type is an unchecked cast, so a wrong type only fails where the
		// value is used.
		return ReflectionHelpers.getField(object, field);
	}

	/** Touches the middle of the control whose position DateCamera keeps as nameX, nameY. */
	static void tap(DateCamera activity, String control) {
		// Each control is treated as a square of iconWidth starting at nameX, nameY. A control at
		// 100,200 with width 80 is tapped at 140,240.
		final int size = get(activity, "iconWidth");
		final int x = Harness.<Integer>get(activity, control + "X") + size / 2;
		final int y = Harness.<Integer>get(activity, control + "Y") + size / 2;
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
	}

	static void touch(DateCamera activity, int action, float x, float y) {
		final View demoView = get(activity, "demoView");
		final long now = SystemClock.uptimeMillis();
		// The event goes straight to demoView rather than through the window, with zero meta
		// state.
		demoView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle();
	}

	static void idle() {
		// Runs everything queued on the main looper that is due now, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap screen(Activity activity) {
		final View view = activity.getWindow().getDecorView();
		// Draws the whole window, at its laid-out size, into a new bitmap.
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static int count(Bitmap bitmap, int color) {
		final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		int n = 0;
		// Counts exact ARGB matches, alpha included.
		for (int pixel : pixels)
			if (pixel == color)
				n++;
		return n;
	}

	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "DateCameraChangeVoice");
	}
}
