/*
 * Checks where StartActivity's two tap targets lead: the bottom layout to AboutActivity showing
 * the version, and the start button to CamcomActivity carrying the display height.
 */
package com.sellavan.camcom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Test
	public void aboutShowsVersion() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		start.findViewById(R.id.bottomLayout).performClick();
		// The click only records the intent, so it is taken from the shadow and used to build
		// AboutActivity by hand.
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("v1.0", ((TextView) about.findViewById(R.id.tr10)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w480dp-h854dp-mdpi")
	public void startButtonOpensCameraWithDisplayHeight() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		start.findViewById(R.id.startButton).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		// At mdpi a dp is one pixel, so the 854 dp screen gives a height between 811 and 859,
		// which CamcomActivity maps to main_854.
		assertEquals(start.getWindowManager().getDefaultDisplay().getHeight(), intent.getIntExtra("display_height", 0));
		CamcomActivity camera = Robolectric.buildActivity(CamcomActivity.class, intent).setup().get();
		ViewGroup content = camera.findViewById(android.R.id.content);
		assertEquals("main_854", content.getChildAt(0).getTag());
	}
}
