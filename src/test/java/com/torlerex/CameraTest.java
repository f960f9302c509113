/*
 * Drives Draw and MakePhotoActivity under Robolectric with ShadowJpegCamera in place of the
 * camera, whose photo() bytes are what a capture is expected to write. Draw launches
 * MakePhotoActivity for a result with request code 0; capture() builds that activity and presses
 * its capture button, and the result it set is handed back to Draw through receiveResult, or
 * photoResult() builds such a result directly. The tests then read Draw's private state by field
 * name through DrawTestSupport, above all the canvas's backgroundImage. The static ShadowCamera
 * camera list and the default SharedPreferences are shared state, so both are set before any
 * activity starts.
 */
package com.torlerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/** The camera background, pictures for other apps, and the camera screen MakePhotoActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowJpegCamera.class)
public class CameraTest {

	/**
	 * Each test starts with exactly one camera, id 0, facing back; clearing first keeps a front
	 * camera added by another test in the static ShadowCamera list from carrying over.
	 */
	@Before
	public void backCameraOnly() {
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
	}

	// The camera button opens MakePhotoActivity; its photo becomes the background, the wide
	// photo turned a quarter clockwise (left half on top) and scaled to fill the canvas height.
	@Test
	public void cameraButtonPhotoBecomesBackground() throws Exception {
		// A plain launch, so the canvas exists and no camera is started until the button is
		// pressed.
		Draw draw = DrawTestSupport.draw();
		draw.findViewById(R.id.draw_camera_button).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(draw).getNextStartedActivityForResult();
		assertEquals(MakePhotoActivity.class.getName(), camera.intent.getComponent().getClassName());
		assertEquals(0, camera.requestCode);

		// The real MakePhotoActivity takes the picture, and its own result code and intent go back
		// to Draw unchanged, just as the platform would deliver them.
		MakePhotoActivity photo = capture(camera.intent);
		shadowOf(draw).receiveResult(camera.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		// Lets work that Draw posted while handling the result run before the background is read.
		ShadowLooper.idleMainLooper();

		Bitmap background = background(draw);
		int width = background.getWidth(), height = background.getHeight();
		// The photo is 200x100; turned a quarter it is 100x200, so filling a frame height of, say,
		// 800 gives a width of 400, half the height.
		assertEquals((int) DrawTestSupport.field(draw, "draw_framelayout_height"), height);
		assertEquals(height / 2, width);
		// The samples sit at the centres of the top-right and bottom-left quadrants, so their
		// colours show which way the photo was turned.
		assertRed(background.getPixel(width * 3 / 4, height / 4));
		assertBlue(background.getPixel(width / 4, height * 3 / 4));
	}

	// Home page "Camera" opens the camera at start; a cancelled camera leaves the canvas.
	@Test
	public void homePageCameraOpensCameraAndCancelKeepsCanvas() {
		// Written and committed before Draw starts because the home page is read at startup; with
		// 1 no button is clicked, yet a camera request is pending.
		prefs().putInt(Settings.KEY_HOME_PAGE, 1).commit();
		Draw draw = DrawTestSupport.draw();
		ShadowActivity.IntentForResult camera = shadowOf(draw).getNextStartedActivityForResult();
		assertEquals(MakePhotoActivity.class.getName(), camera.intent.getComponent().getClassName());
		assertEquals(0, camera.requestCode);
		// Skips MakePhotoActivity and answers with a ready photo file, which is enough to give the
		// canvas a background.
		shadowOf(draw).receiveResult(camera.intent, Activity.RESULT_OK, photoResult());
		Bitmap background = background(draw);

		draw.findViewById(R.id.draw_camera_button).performClick();
		camera = shadowOf(draw).getNextStartedActivityForResult();
		// A cancelled camera outside an IMAGE_CAPTURE run must touch nothing: the same Bitmap
		// object, not recycled, and Draw keeps running.
		shadowOf(draw).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertSame(background, background(draw));
		assertFalse(background.isRecycled());
		assertFalse(draw.isFinishing());
	}

	// IMAGE_CAPTURE with EXTRA_OUTPUT opens the camera with that Uri and shows Done only;
	// Done writes the edited picture (the canvas, not the 200x100 photo) there and returns RESULT_OK.
	@Test
	public void imageCaptureDoneWritesEditedPictureToExtraOutput() throws Exception {
		// A real, writable temporary file, so the Done path can succeed.
		File output = File.createTempFile("capture", ".jpg");
		Uri outputUri = Uri.fromFile(output);
		Draw draw = DrawTestSupport.startDraw(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)).get();
		// Started for another app, Draw offers only Done; Save and Share are hidden.
		assertEquals(View.GONE, draw.findViewById(R.id.draw_save_button).getVisibility());
		assertEquals(View.GONE, draw.findViewById(R.id.draw_share_button).getVisibility());
		assertEquals(View.VISIBLE, draw.findViewById(R.id.draw_done_button).getVisibility());
		ShadowActivity.IntentForResult camera = shadowOf(draw).getNextStartedActivityForResult();
		assertEquals(MakePhotoActivity.class.getName(), camera.intent.getComponent().getClassName());
		// The caller's Uri is passed on, so the raw photo is written there first and Done later
		// overwrites it.
		assertEquals(outputUri, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		MakePhotoActivity photo = capture(camera.intent);
		shadowOf(draw).receiveResult(camera.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		ShadowLooper.idleMainLooper();
		draw.findViewById(R.id.draw_done_button).performClick();

		assertTrue(draw.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
		Bitmap written = BitmapFactory.decodeFile(output.getPath());
		// The size of the decoded file matches the canvas, not the photo, which shows that Done
		// replaced the photo with the edited picture.
		assertEquals(DrawTestSupport.canvas(draw).getWidth(), written.getWidth());
		assertEquals(DrawTestSupport.canvas(draw).getHeight(), written.getHeight());

		// An EXTRA_OUTPUT that cannot be written to gives RESULT_CANCELED.
		Uri unwritable = Uri.fromFile(new File(output, "capture.jpg"));
		// The Uri names a child of the temp file, which is a plain file, so nothing can be opened
		// for writing there; no photo is taken before Done.
		draw = DrawTestSupport.startDraw(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, unwritable)).get();
		draw.findViewById(R.id.draw_done_button).performClick();
		assertTrue(draw.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(draw).getResultCode());
	}

	// With external-app camera edit off the photo's Uri goes straight back.
	@Test
	public void imageCaptureWithoutEditReturnsPhotoAtOnce() throws Exception {
		// With editing off, Draw finishes as soon as the camera answers, with no Done click and no
		// looper idle.
		prefs().putBoolean(Settings.KEY_EXTERNAL_APP_CAMERA_EDIT, false).commit();
		Draw draw = DrawTestSupport.startDraw(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).get();
		ShadowActivity.IntentForResult camera = shadowOf(draw).getNextStartedActivityForResult();
		Intent photo = photoResult();
		shadowOf(draw).receiveResult(camera.intent, Activity.RESULT_OK, photo);

		assertTrue(draw.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
		// The Uri that MakePhotoActivity put in EXTRA_PICTURE_IMAGE becomes the data of Draw's own
		// result.
		assertEquals(photo.getParcelableExtra(MakePhotoActivity.EXTRA_PICTURE_IMAGE), shadowOf(draw).getResultIntent().getData());
	}

	// A cancelled camera run for another app returns RESULT_CANCELED.
	@Test
	public void imageCaptureCancelledCameraReturnsCanceled() {
		// No preference is set, so editing stays at its default; a cancel here finishes Draw,
		// unlike the plain launch above.
		Draw draw = DrawTestSupport.startDraw(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).get();
		ShadowActivity.IntentForResult camera = shadowOf(draw).getNextStartedActivityForResult();
		shadowOf(draw).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

		assertTrue(draw.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(draw).getResultCode());
	}

	// GET_CONTENT (and PICK) show Done without opening the camera; Done saves the picture
	// into Draw.EXTERNAL_STORAGE_DIR and returns its file Uri.
	@Test
	public void getContentDoneSavesPictureAndReturnsItsUri() throws Exception {
		// PICK is checked only for its buttons; the save flow below runs through GET_CONTENT.
		Draw pick = DrawTestSupport.startDraw(new Intent(Intent.ACTION_PICK).setType("image/*")).get();
		assertEquals(View.VISIBLE, pick.findViewById(R.id.draw_done_button).getVisibility());
		assertEquals(View.GONE, pick.findViewById(R.id.draw_save_button).getVisibility());

		Draw draw = DrawTestSupport.startDraw(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).get();
		// Nothing was started for a result, so no camera was opened.
		assertNull(shadowOf(draw).getNextStartedActivityForResult());
		draw.findViewById(R.id.draw_done_button).performClick();

		assertTrue(draw.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
		File saved = new File(shadowOf(draw).getResultIntent().getData().getPath());
		assertEquals(new File(Draw.EXTERNAL_STORAGE_DIR), saved.getParentFile());
		assertTrue(saved.getName().startsWith("torlerex_img_"));
		assertTrue(saved.length() > 0);

		// The pictures folder cannot be made (a file stands in its place): RESULT_CANCELED.
		for (File old : saved.getParentFile().listFiles()) {
			old.delete();
		}
		saved.getParentFile().delete();
		saved.getParentFile().createNewFile();
		draw = DrawTestSupport.startDraw(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).get();
		draw.findViewById(R.id.draw_done_button).performClick();
		// Removed before the assertions, so a failing assertion cannot leave the plain file
		// blocking the folder for other tests.
		saved.getParentFile().delete();
		assertTrue(draw.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(draw).getResultCode());
	}

	// MakePhotoActivity: self portrait opens the front camera, not the first (back) one.
	@Test
	public void selfPortraitOpensFrontCamera() {
		// Id 1 for the front camera, so opening the first camera would give 0 and fail the check.
		ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
		prefs().putBoolean(Settings.KEY_SELF_PORTRAIT, true).commit();
		Robolectric.buildActivity(MakePhotoActivity.class).setup();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	// MakePhotoActivity: image quality index 2 (Normal) asks the camera for JPEG quality 75.
	@Test
	public void imageQualityIndexSetsJpegQuality() {
		prefs().putInt(Settings.KEY_IMAGE_QUALITY, 2).commit();
		MakePhotoActivity activity = Robolectric.buildActivity(MakePhotoActivity.class).setup().get();
		// Reads the private mCamera field of the running activity; its parameters come from
		// ShadowCamera.
		Camera camera = DrawTestSupport.field(activity, "mCamera");
		assertEquals(75, camera.getParameters().getJpegQuality());
	}

	// MakePhotoActivity: the JPEG goes to EXTRA_OUTPUT when given, else to a new
	// torlerex_img_*.jpg in Draw.EXTERNAL_STORAGE_DIR; either Uri comes back in PICTURE_IMAGE.
	@Test
	public void captureWritesJpegToExtraOutputElseNewFile() throws Exception {
		File output = File.createTempFile("output", ".jpg");
		Uri outputUri = Uri.fromFile(output);
		// The bytes in the given file must equal photo() exactly, so the JPEG is written as
		// received, with no re-encoding.
		MakePhotoActivity given = capture(new Intent().putExtra(MediaStore.EXTRA_OUTPUT, outputUri));
		assertEquals(Activity.RESULT_OK, shadowOf(given).getResultCode());
		assertEquals(outputUri, shadowOf(given).getResultIntent().getParcelableExtra(MakePhotoActivity.EXTRA_PICTURE_IMAGE));
		assertArrayEquals(ShadowJpegCamera.photo(), Files.readAllBytes(output.toPath()));

		// An empty intent has no EXTRA_OUTPUT, so the activity names a new file itself.
		MakePhotoActivity own = capture(new Intent());
		assertTrue(own.isFinishing());
		Uri uri = shadowOf(own).getResultIntent().getParcelableExtra(MakePhotoActivity.EXTRA_PICTURE_IMAGE);
		File file = new File(uri.getPath());
		assertEquals(new File(Draw.EXTERNAL_STORAGE_DIR), file.getParentFile());
		assertTrue(file.getName().matches("torlerex_img_.*\\.jpg"));
		assertArrayEquals(ShadowJpegCamera.photo(), Files.readAllBytes(file.toPath()));
	}

	// MakePhotoActivity: Back closes it with RESULT_CANCELED.
	@Test
	public void backGivesCanceled() {
		MakePhotoActivity activity = Robolectric.buildActivity(MakePhotoActivity.class).setup().get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	/** Starts MakePhotoActivity with the intent and presses its capture button. */
	private static MakePhotoActivity capture(Intent intent) {
		// setup() runs the activity through create, start and resume, so the camera is open before
		// the click.
		MakePhotoActivity activity = Robolectric.buildActivity(MakePhotoActivity.class, intent).setup().get();
		// Callers read the result right after this click, so they rely on the picture being taken
		// and the result being set within it.
		activity.findViewById(R.id.capture_button).performClick();
		return activity;
	}

	/** A camera result as MakePhotoActivity gives it, the photo in a file of its own. */
	private static Intent photoResult() {
		// IOException becomes an AssertionError, so callers need no throws clause.
		try {
			File file = File.createTempFile("photo", ".jpg");
			// The stream is closed before the Uri is returned, so the whole photo is on disk when
			// Draw reads it.
			FileOutputStream out = new FileOutputStream(file);
			out.write(ShadowJpegCamera.photo());
			out.close();
			return new Intent().putExtra(MakePhotoActivity.EXTRA_PICTURE_IMAGE, Uri.fromFile(file));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Reads the canvas view's private backgroundImage; it may be null when no background is set.
	 */
	private static Bitmap background(Draw draw) {
		return DrawTestSupport.field(DrawTestSupport.canvas(draw), "backgroundImage");
	}

	/**
	 * Only facing is set; every other CameraInfo field keeps its default.
	 */
	private static Camera.CameraInfo cameraInfo(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		return info;
	}

	/**
	 * Returns an editor; callers must commit before starting the activity that reads the value.
	 */
	private static android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/**
	 * Loose thresholds allow for JPEG and scaling shifts in colour; the failure message shows the
	 * pixel as hex ARGB.
	 */
	private static void assertRed(int pixel) {
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);
	}

	private static void assertBlue(int pixel) {
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60);
	}
}
