package com.sellavan.camcom;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start. Android is hosted here by Robolectric, so this does what the phone's launcher
 * does: it resolves the manifest's MAIN/LAUNCHER activity, creates it and tells which activity
 * shows. The README's start command runs it; the test command does not.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws ClassNotFoundException {
		Application application = RuntimeEnvironment.getApplication();
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity showing = Robolectric.buildActivity(main, launch).setup().get();
		System.out.println(showing.getClass().getSimpleName() + " showing");
	}
}
