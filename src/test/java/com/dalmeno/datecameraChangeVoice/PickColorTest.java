/*
 * Opens PickColor from the intent that DateCamera starts for a colour control, then clicks
 * swatches and the done button. It checks the preview, the stored colour and, after a pause and
 * resume, the redrawn camera overlay.
 */
package com.dalmeno.datecameraChangeVoice;

import static com.dalmeno.datecameraChangeVoice.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PickColor, opened from DateCamera's colour controls. */
@RunWith(RobolectricTestRunner.class)
public class PickColorTest {
	private static PickColor open(DateCamera camera, String control) {
		tap(camera, control);
		// PickColor is built from the exact intent that DateCamera started, not from a bare one.
		return Robolectric.buildActivity(PickColor.class, shadowOf(camera).getNextStartedActivity()).setup().get();
	}

	private static int preview(PickColor pick) {
		return ((ColorDrawable) pick.findViewById(R.id.imageView_color).getBackground()).getColor();
	}

	@Test
	public void aTappedSwatchIsPreviewedStoredAsTheTextColourAndDrawn() {
		final DateCamera camera = start("DATECAMERA_TEXTSTR", "Hello");
		final PickColor pick = open(camera, "textColor");
		// The preview starts at the current text colour, here the default.
		assertEquals(0xFFFF00FF, preview(pick));
		assertEquals(27, ((ViewGroup) pick.findViewById(R.id.button_color0).getParent()).getChildCount());
		assertTrue(((LinearLayout) pick.findViewById(R.id.AdLayout)).getChildAt(0) instanceof AdView);
		pick.findViewById(R.id.button_color5).performClick();
		assertEquals(0xFF007FFF, preview(pick));
		pick.findViewById(R.id.button_colordone).performClick();
		// The colour is stored as the decimal string of its signed int value.
		assertEquals(String.valueOf(0xFF007FFF), pref("DATECAMERA_TEXTCOLOR"));
		assertTrue(pick.isFinishing());

		// After a pause and resume, the text line is drawn in the newly picked colour.
		camera.onPause();
		camera.onResume();
		assertTrue(count(screen(camera), 0xFF007FFF) > 1000);
	}

	@Test
	public void doneWithoutATapStoresTheDateColourItOpenedWith() {
		final DateCamera camera = start("DATECAMERA_DATECOLOR", String.valueOf(0xFF00FF00));
		final PickColor pick = open(camera, "dateColor");
		assertEquals(0xFF00FF00, preview(pick));
		pick.findViewById(R.id.button_colordone).performClick();
		assertEquals(String.valueOf(0xFF00FF00), pref("DATECAMERA_DATECOLOR"));
		// Only the date colour is stored, and the text colour key stays unset.
		assertNull(pref("DATECAMERA_TEXTCOLOR"));
	}
}
