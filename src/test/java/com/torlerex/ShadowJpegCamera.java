package com.torlerex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test stand-in for the device camera's picture: Robolectric's ShadowCamera hands takePicture's
 * callbacks an empty byte array, so this shadow hands the jpeg callback a real JPEG instead, a
 * 200x100 photo whose left half is red and right half blue. Used via @Config(shadows = ...);
 * everything else stays Robolectric's ShadowCamera. Needs NATIVE graphics to encode the JPEG.
 */
@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {

	@RealObject
	private Camera camera;

	/** The JPEG bytes every picture taken hands on. */
	static byte[] photo() {
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLUE);
		canvas.clipRect(0, 0, 100, 100);
		canvas.drawColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(photo(), camera);
		}
	}
}
