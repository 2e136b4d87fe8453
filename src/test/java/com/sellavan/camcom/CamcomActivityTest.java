/*
 * Drives CamcomActivity under Robolectric and checks what it does with its camera, window, sensors
 * and system settings. Tests build the activity through launch or a controller, read the private
 * camera field by reflection, and step the paused main looper by exact milliseconds where the
 * activity posts delayed work. Two tests read accelerometer_rotation to see auto-rotate forced on
 * while the activity shows and put back when it goes.
 */
package com.sellavan.camcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import com.google.ads.AdView;
import java.security.Permission;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CamcomActivityTest {
	/**
	 * setup runs create, start and resume, so the camera is open when this returns; a null height
	 * leaves the extra out, which the layout test shows gives "main".
	 */
	private static ActivityController<CamcomActivity> launch(Integer displayHeight) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CamcomActivity.class);
		if (displayHeight != null) {
			intent.putExtra("display_height", displayHeight);
		}
		return Robolectric.buildActivity(CamcomActivity.class, intent).setup();
	}

	private static Camera camera(CamcomActivity activity) {
		return ReflectionHelpers.getField(activity, "camera");
	}

	private static int rotationSetting() throws Exception {
		return Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "accelerometer_rotation");
	}

	@Test
	public void displayHeightChoosesLayout() {
		// Each height sits on one side of a boundary: 810 and 860 give "main", 811 and 859 give
		// "main_854", so main_854 is picked from 811 through 859 at these points, and a missing
		// extra gives "main".
		Integer[] heights = {810, 811, 859, 860, null};
		String[] layouts = {"main", "main_854", "main_854", "main", "main"};
		for (int i = 0; i < heights.length; i++) {
			ViewGroup content = launch(heights[i]).get().findViewById(android.R.id.content);
			assertEquals("display_height " + heights[i], layouts[i], content.getChildAt(0).getTag());
		}
	}

	@Test
	public void surfaceStartsPortraitJpegPreview() {
		CamcomActivity activity = launch(null).get();
		ShadowCamera camera = shadowOf(camera(activity));
		assertFalse(camera.isPreviewing());
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surface_camera)).getFakeSurfaceHolder();
		// emitSurfaceChanged fires only the size change, so surfaceCreated is sent by hand first,
		// in the order a real surface goes through.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Once the surface exists and has a size, the camera must hold JPEG at quality 100, a
		// 90-degree display turn for portrait, and this holder as its preview display.
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 800);
		Camera.Parameters parameters = camera(activity).getParameters();
		assertEquals(ImageFormat.JPEG, parameters.getPictureFormat());
		assertEquals(100, parameters.getJpegQuality());
		assertEquals(90, camera.getDisplayOrientation());
		assertSame(holder, camera.getPreviewDisplay());
		assertTrue(camera.isPreviewing());
		assertTrue(camera.hasRequestedAutoFocus());
		int fullScreenKeptOn = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Masking keeps only the two flags, so other window flags don't matter, and both must be
		// set.
		assertEquals(fullScreenKeptOn, activity.getWindow().getAttributes().flags & fullScreenKeptOn);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(activity.getString(R.string.focus), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bannerLoadsTwoSecondsAfterCreation() {
		// Only create runs, so the two-second delay is counted from creation and not from resume.
		ActivityController<CamcomActivity> controller = Robolectric.buildActivity(CamcomActivity.class).create();
		LinearLayout preImage = controller.get().findViewById(R.id.pre_image);
		AdView banner = (AdView) preImage.getChildAt(preImage.getChildCount() - 1);
		// At 1999 ms no request has been made; one more millisecond reaches the 2000 ms delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertNull(banner.getRequest());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(banner.getRequest() != null);
		controller.destroy();
		assertNull(banner.getRequest());
	}

	@Test
	public void compassTurnsAgainstHeading() {
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		CamcomActivity activity = launch(null).get();
		View compass = activity.findViewById(R.id.ivCompass);

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {30, 0, 0}).build());
		Animation first = compass.getAnimation();
		// The compass turns against the heading: a heading of 30 turns it from 0 to -30 degrees.
		assertEquals(0f, (float) ReflectionHelpers.getField(first, "mFromDegrees"), 0);
		assertEquals(-30f, (float) ReflectionHelpers.getField(first, "mToDegrees"), 0);

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {30, 0, 0}).build());
		// The same heading again starts no new animation, so the first one is still attached.
		assertSame(first, compass.getAnimation());

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {90, 0, 0}).build());
		// The next turn starts where the last one ended: from -30 to -90 for a heading of 90.
		assertEquals(-30f, (float) ReflectionHelpers.getField(compass.getAnimation(), "mFromDegrees"), 0);
		assertEquals(-90f, (float) ReflectionHelpers.getField(compass.getAnimation(), "mToDegrees"), 0);
	}

	@Test
	public void flashToggleRestartsPreview() {
		CamcomActivity activity = launch(null).get();
		View flash = activity.findViewById(R.id.toggleFlashBtn);
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(activity).getParameters().getFlashMode());
		assertTrue(shadowOf(camera(activity)).isPreviewing());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
		assertTrue(shadowOf(camera(activity)).isPreviewing());
	}

	@Test
	public void tapOnPreviewFocuses() {
		CamcomActivity activity = launch(null).get();
		SurfaceView preview = activity.findViewById(R.id.surface_camera);
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 800);
		// cancelAutoFocus clears the shadow's focus request, so only the tap can set it again.
		camera(activity).cancelAutoFocus();
		preview.performClick();
		assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus());
		// While a photo is processed the preview is stopped, and a tap does not focus.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		camera(activity).cancelAutoFocus();
		// The no-op executor keeps the photo task from running, so the preview stays stopped after
		// the shot; since autoFocus throws without a preview, a tap that tried to focus would fail
		// the test.
		activity.findViewById(R.id.cameraButton).performClick();
		preview.performClick();
		assertFalse(shadowOf(camera(activity)).hasRequestedAutoFocus());
	}

	@Test
	@SuppressWarnings("removal") // System.exit must not end the test JVM.
	public void backQuitsAfter50ms() throws Exception {
		// Auto-rotate starts off, so 0 is the value that quitting must put back.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "accelerometer_rotation", 0);
		CamcomActivity activity = launch(null).get();
		Camera camera = camera(activity);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The quit is posted 50 ms after the key; at 49 ms the camera is still held and rotation
		// still forced on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(49));
		assertFalse(shadowOf(camera).isReleased());
		assertEquals(1, rotationSetting());

		SecurityManager previous = System.getSecurityManager();
		// This manager allows every permission but turns System.exit into a SecurityException
		// carrying the status, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String exit = null;
		try {
			// The last millisecond runs the quit; the exception ends that looper step at the exit
			// call, so releasing the camera and restoring rotation must already have run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			// The previous manager is put back even when no exit came, so later tests run as
			// before.
			System.setSecurityManager(previous);
		}
		assertEquals("exit 0", exit);
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(0, rotationSetting());
	}

	@Test
	public void autoRotateIsForcedWhileShownAndRestored() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ActivityController<CamcomActivity> controller = launch(null);
		// Resume forces auto-rotate on; pause releases the camera and puts back the value seen at
		// resume.
		assertEquals(1, rotationSetting());
		Camera first = camera(controller.get());
		controller.pause();
		assertEquals(1, rotationSetting());
		assertTrue(shadowOf(first).isReleased());

		// Written while paused, 0 becomes the value to restore: resume forces 1 again, and the
		// next pause puts back 0.
		Settings.System.putInt(resolver, "accelerometer_rotation", 0);
		controller.resume();
		assertEquals(1, rotationSetting());
		Camera second = camera(controller.get());
		assertFalse(shadowOf(second).isReleased());
		controller.pause();
		assertEquals(0, rotationSetting());
		assertTrue(shadowOf(second).isReleased());

		controller.resume();
		// stop and destroy leave the restored value alone.
		controller.pause().stop();
		assertEquals(0, rotationSetting());
		controller.destroy();
		assertEquals(0, rotationSetting());
	}
}
