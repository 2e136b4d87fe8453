// Stand-in for the camera device under Robolectric: Robolectric's ShadowCamera, except that
// takePicture hands the JPEG callback a real JPEG, where ShadowCamera hands it an empty array,
// and autoFocus throws without a running preview, as a device does.
// Registered for every Robolectric run in robolectric.properties.
package com.sellavan.camcom;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraDeviceShadow extends ShadowCamera {
	private static byte[] picture;

	@RealObject
	private Camera camera;

	/** The data that the next pictures hand over; null gives a plain frame again. */
	public static void setPicture(byte[] data) {
		picture = data;
	}

	@Implementation
	protected void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(picture != null ? picture : plainFrame(), camera);
		}
	}

	@Implementation
	protected void autoFocus(AutoFocusCallback callback) {
		if (!isPreviewing()) {
			throw new RuntimeException("autoFocus failed");
		}
		super.autoFocus(callback);
	}

	/** A grey frame of the parameters' picture size, encoded as JPEG. */
	private byte[] plainFrame() {
		Size size = camera.getParameters().getPictureSize();
		Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.GRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
