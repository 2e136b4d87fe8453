/*
 * Takes photos through CamcomActivity with real graphics and reads back what it saves. Each test
 * starts from launch, which makes photo tasks run inline and adds an orientation sensor before the
 * activity is built. shoot clicks the camera button and drains the main looper, and shootAndRead
 * catches the bytes written for the n-th inserted image and decodes them. Readings go in through
 * read or orient, and the saved photo's size and where its reddish compass lands show how heading
 * and pitch turned it.
 */
package com.sellavan.camcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/** Photos from the camera stand-in's 1280x960 frame, decoded at 640x480, under real graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
	private final SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
	private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
	private ActivityController<CamcomActivity> controller;
	private CamcomActivity activity;
	private ShadowContentResolver resolver;

	@Before
	public void launch() {
		// Photo tasks run at once, so the test sees them end.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The sensor has to exist before setup, when the activity registers its listener.
		shadowOf(sensors).addSensor(orientation);
		controller = Robolectric.buildActivity(CamcomActivity.class).setup();
		activity = controller.get();
		resolver = shadowOf(activity.getContentResolver());
	}

	private void shoot() {
		activity.findViewById(R.id.cameraButton).performClick();
		// Draining the looper runs what the photo task posts back, such as the preview image and
		// the toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void read(float heading, float pitch) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {heading, 0, pitch}).build());
	}

	private void orient(float heading, float pitch) throws InterruptedException {
		// The activity reads the wall clock to take one reading each 100 ms.
		Thread.sleep(101);
		read(heading, pitch);
	}

	/** The next saved photo, decoded: the n-th image inserted since the activity started. */
	private Bitmap shootAndRead(int n) {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// The saved bytes land in this stream; if nothing decodable is written, decodeByteArray
		// gives null.
		resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + n), saved);
		shoot();
		return BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
	}

	private static boolean isCompass(int pixel) {
		// The plain frame is grey, red equal to green, so a red lead above 80 marks the compass:
		// grey gives 0, pure red gives 255.
		return Color.red(pixel) - Color.green(pixel) > 80;
	}

	@Test
	public void shotIsSavedAndPreviewed() {
		shoot();
		// The shot beeps, inserts one image named after the app, and shows a portrait preview of
		// 480 by 638.
		assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
		assertEquals(1, resolver.getInsertStatements().size());
		ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals(activity.getString(R.string.app_name), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.take_image)).getDrawable()).getBitmap();
		assertEquals(480, preview.getWidth());
		assertEquals(638, preview.getHeight());
		// After saving, the gallery button is enabled with a 50 by 50 thumbnail, the preview runs
		// again and sensorLinstener is registered once more.
		View gallery = activity.findViewById(R.id.imageLibButton);
		assertTrue(gallery.isEnabled());
		assertEquals(50, gallery.getBackground().getIntrinsicWidth());
		assertEquals(50, gallery.getBackground().getIntrinsicHeight());
		assertEquals(activity.getString(R.string.save_info), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.saved), ((TextView) activity.findViewById(R.id.photo_save_tips)).getText().toString());
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(sensors).hasListener(ReflectionHelpers.getField(activity, "sensorLinstener"), orientation));
	}

	@Test
	public void orientationTypeTurnsThePhoto() throws InterruptedException {
		// pitch, saved width and height, where the compass's middle lands
		int[][] cases = {{60, 640, 480, 32, 40}, {0, 480, 640, 439, 32}, {-60, 640, 480, 607, 439}};
		for (int i = 0; i < cases.length; i++) {
			int[] c = cases[i];
			orient(0, c[0]);
			if (c[0] == 60) {
				// A second reading within 100 ms is not taken.
				read(0, 0);
			}
			// i + 1 matches the n-th insert, since each case saves one more photo.
			Bitmap photo = shootAndRead(i + 1);
			assertEquals("pitch " + c[0], c[1], photo.getWidth());
			assertEquals("pitch " + c[0], c[2], photo.getHeight());
			assertTrue("pitch " + c[0], isCompass(photo.getPixel(c[3], c[4])));
			// The point mirrored through the centre must not be compass: for pitch 60 that is
			// (607, 439), from 640 - 1 - 32 and 480 - 1 - 40.
			assertTrue("pitch " + c[0], !isCompass(photo.getPixel(c[1] - 1 - c[3], c[2] - 1 - c[4])));
		}
	}

	@Test
	public void photoCompassIsTurnedByHeading() throws InterruptedException {
		orient(180, 0);
		Bitmap photo = shootAndRead(1);
		// Turned down, the arrow is widest at the top of its square: off its middle there, before
		// the photo's quarter turn, at (10, 8).
		assertTrue(isCompass(photo.getPixel(471, 10)));
	}

	@Test
	public void emptyPictureSavesNothing() {
		// The picture is static and shared by all tests, so finally puts back the plain frame for
		// the next one.
		CameraDeviceShadow.setPicture(new byte[0]);
		try {
			shoot();
		} finally {
			CameraDeviceShadow.setPicture(null);
		}
		// An empty picture inserts nothing and lats stays empty.
		assertTrue(resolver.getInsertStatements().isEmpty());
		assertTrue(activity.lats.isEmpty());
	}

	@Test
	public void photoPaneOpensAndCloses() {
		shoot();
		View pane = activity.findViewById(R.id.pre_image);
		int[] hidden = {R.id.cameraButton, R.id.imageLibButton, R.id.toggleFlashBtn};
		// Opening the gallery shows the pane and its close button and hides the three camera
		// controls; closing reverses each one.
		activity.findViewById(R.id.imageLibButton).performClick();
		assertEquals(View.VISIBLE, pane.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.closeButton).getVisibility());
		for (int id : hidden) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		activity.findViewById(R.id.closeButton).performClick();
		assertEquals(View.GONE, pane.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.closeButton).getVisibility());
		for (int id : hidden) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		activity.findViewById(R.id.imageLibButton).performClick();
		// Back while the pane is open closes the pane.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, pane.getVisibility());
	}

	@Test
	public void destroyCancelsRunningPhotoTask() {
		// This no-op executor replaces the inline one from launch, so the task is still pending
		// when destroy cancels it.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		shoot();
		AsyncTask task = activity.lats.get(0);
		controller.pause().stop().destroy();
		assertTrue(task.isCancelled());
	}
}
