/*
 * Robolectric tests that press Draw's pattern, gallery, FX and frame buttons and check what the
 * canvas view then draws, with native graphics so that pixels can be compared exactly. setUp runs
 * before each test, so each test gets its own Draw and canvas view. The list buttons fill a strip,
 * and rows() collects the preview images from it. shot() renders the canvas into a bitmap once
 * queued main-looper work has run. The gallery test registers fake picker apps, answers the
 * started activity with a JPEG carrying an EXIF orientation, and reads the resulting background
 * from a field of the canvas view.
 */
package com.torlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The pattern, gallery, FX and frame buttons of Draw. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {

	/**
	 * The toast text is compared exactly, so any change of wording breaks
	 * fxWithoutBackgroundAsksForAPicture.
	 */
	private static final String ASK_FOR_PICTURE = "Please take a picture or load an Image from Gallery/Pattern";

	private Draw draw;
	private View dv;

	@Before
	public void setUp() {
		draw = DrawTestSupport.draw();
		dv = DrawTestSupport.canvas(draw);
	}

	@Test
	public void patternListsFifteenTilesAndTheChosenTileFillsTheCanvas() {
		List<ImageView> tiles = openList(R.id.draw_pattern_button);
		assertEquals(15, tiles.size());
		tiles.get(3).performClick();
		// the same tile chosen again draws as well
		tiles.get(3).performClick();

		// The loop expects the tile repeated from the top-left corner with no offset or scaling;
		// with a 64-pixel tile, for example, canvas pixel (70, 5) must equal tile pixel (6, 5).
		Bitmap tile = BitmapFactory.decodeResource(draw.getResources(), R.drawable.tile_04);
		Bitmap shot = shot();
		for (int y = 0; y < shot.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				assertEquals(x + "," + y, tile.getPixel(x % tile.getWidth(), y % tile.getHeight()), shot.getPixel(x, y));
			}
		}
	}

	@Test
	public void galleryChooserLeavesThisAppOutAndThePickedPhotoIsTurnedAndScaled() throws Exception {
		// Three apps answer the image pick; the chooser must leave out the com.torlerex one, so
		// two rows remain and row 1 is Files.
		addPicker("com.torlerex", "Torlerex");
		addPicker("com.example.photos", "Photos");
		addPicker("com.example.files", "Files");
		draw.findViewById(R.id.draw_gallery_button).performClick();

		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter apps = chooser.getListView().getAdapter();
		assertEquals(2, apps.getCount());
		View row = apps.getView(1, null, chooser.getListView());
		assertEquals("Files", ((TextView) row.findViewById(R.id.gallery_title)).getText().toString());
		shadowOf(chooser).clickOnItem(1);
		IntentForResult started = shadowOf(draw).getNextStartedActivityForResult();
		// The test expects the gallery pick to be started with request code 1 and aimed at the
		// chosen app's package.
		assertEquals(1, started.requestCode);
		assertEquals("com.example.files", started.intent.getComponent().getPackageName());

		// a landscape photo, red left and blue right, stored turned: EXIF says rotate 270
		Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		new Canvas(photo).drawRect(100, 0, 200, 100, blue);
		File file = new File(draw.getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		// JPEG compression smears the colours a little, which is why the later checks use the
		// loose reddish and blueish thresholds rather than exact colours.
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		// Rotate 270 turns the 200x100 picture into 100x200, the 1:2 shape that the size checks
		// below expect.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
		exif.saveAttributes();

		// The file's Uri comes back as the result of the started intent; idling the main looper
		// lets Draw finish handling it before the field is read.
		shadowOf(draw).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		ShadowLooper.idleMainLooper();

		// turned to portrait (1:2), then fitted to the drawing area's height
		Bitmap background = DrawTestSupport.field(dv, "backgroundImage");
		int height = DrawTestSupport.field(draw, "draw_framelayout_height");
		// For example, a drawing area 800 pixels tall must give a background 800 tall and 400
		// wide.
		assertEquals(height, background.getHeight());
		assertEquals(height / 2, background.getWidth());
		// turned a quarter anticlockwise: the right (blue) half is on top
		assertBlueish(background.getPixel(background.getWidth() / 2, height / 4));
		assertReddish(background.getPixel(background.getWidth() / 2, height * 3 / 4));

		// a portrait photo that EXIF turns to landscape keeps that shape: canvas wide, half as tall
		File tall = new File(draw.getCacheDir(), "tall.jpg");
		out = new FileOutputStream(tall);
		// Only the shape of this picture matters: rotate 90 turns 100x200 into 200x100, so it must
		// fill the width and be half as tall.
		Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		exif = new ExifInterface(tall.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		draw.findViewById(R.id.draw_gallery_button).performClick();
		// Item 0 is taken whichever app it names, since only the returned file is checked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		started = shadowOf(draw).getNextStartedActivityForResult();
		shadowOf(draw).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tall)));
		ShadowLooper.idleMainLooper();
		background = DrawTestSupport.field(dv, "backgroundImage");
		int width = DrawTestSupport.field(draw, "draw_framelayout_width");
		assertEquals(width, background.getWidth());
		assertEquals(width / 2, background.getHeight());
	}

	@Test
	public void fxWithoutBackgroundAsksForAPicture() {
		draw.findViewById(R.id.draw_fx_button).performClick();

		TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals(ASK_FOR_PICTURE, message.getText().toString());
		// No preview images in the strip means no FX list was opened.
		assertTrue(rows().isEmpty());
	}

	@Test
	public void fxListsThirtyOnePreviewsAndTheChosenFilterChangesThePicture() {
		// Tile 0 gives the canvas a background, so the FX list has a picture to work on.
		openList(R.id.draw_pattern_button).get(0).performClick();
		Bitmap original = shot();

		List<ImageView> filters = openList(R.id.draw_fx_button);
		assertEquals(31, filters.size());
		for (ImageView preview : filters) {
			assertNotNull(preview.getDrawable());
		}
		// Index 3 is expected to be the negative: each colour bit flipped and alpha kept, as
		// applyNegativeEffect does.
		filters.get(3).performClick(); // negative
		int negative = shot().getPixel(5, 5);
		assertEquals(original.getPixel(5, 5) ^ 0x00FFFFFF, negative);

		filters.get(0).performClick();
		// Index 0 must give the picture back unchanged; sameAs compares every pixel.
		assertTrue(original.sameAs(shot()));

		// a preview keeps the picture's shape
		Bitmap wide = draw.createSampleImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 75, 75);
		assertEquals(75, wide.getWidth());
		assertEquals(37, wide.getHeight());
	}

	@Test
	public void frameListsSeventeenFramesAndTheChosenOneLiesOverTheBorder() {
		openList(R.id.draw_pattern_button).get(0).performClick();
		Bitmap original = shot();
		int w = original.getWidth(), h = original.getHeight();

		List<ImageView> frames = openList(R.id.draw_frame_button);
		assertEquals(17, frames.size());
		frames.get(5).performClick();
		Bitmap framed = shot();
		int border = BitmapFactory.decodeResource(draw.getResources(), R.drawable.frame5).getPixel(0, 0);
		// The frame's corner must differ from the picture, or the two checks below could pass
		// without any frame being drawn.
		assertNotEquals(original.getPixel(0, 0), border);
		assertEquals(border, framed.getPixel(0, 0));
		assertEquals(border, framed.getPixel(w - 1, h - 1));
		// The centre keeps the picture, so the frame covers only the border.
		assertEquals(original.getPixel(w / 2, h / 2), framed.getPixel(w / 2, h / 2));

		frames.get(0).performClick();
		// Frame 0 must remove the frame and leave the canvas exactly as before.
		assertTrue(original.sameAs(shot()));
	}

	// ---- helpers ----

	// clicks the button and returns the preview images of the list it opens
	private List<ImageView> openList(int button) {
		draw.findViewById(button).performClick();
		// Idling runs the work queued on the main looper, so the strip is filled before rows()
		// reads it.
		ShadowLooper.idleMainLooper();
		return rows();
	}

	// the preview images in the strip (rows cleared by an earlier list have none)
	private List<ImageView> rows() {
		LinearLayout strip = (LinearLayout) draw.findViewById(R.id.drawBackgroundImagesLinearlayout);
		List<ImageView> images = new ArrayList<ImageView>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			ImageView image = (ImageView) strip.getChildAt(i).findViewById(R.id.imageBackgroundRowImage);
			// findViewById gives null for rows without the preview image, and those rows are
			// skipped.
			if (image != null) {
				images.add(image);
			}
		}
		return images;
	}

	// what the canvas shows
	private Bitmap shot() {
		// Queued redraws are run first, so the shot shows the latest choice.
		ShadowLooper.idleMainLooper();
		Bitmap shot = Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888);
		dv.draw(new Canvas(shot));
		return shot;
	}

	// an app whose activity answers ACTION_GET_CONTENT for images
	private void addPicker(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.nonLocalizedLabel = label;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Pick";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		shadowOf(draw.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), info);
	}

	private static void assertReddish(int c) {
		// The colour's hex value is the failure message, so a failed check shows which colour was
		// found.
		assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.blue(c) < 60);
	}

	private static void assertBlueish(int c) {
		assertTrue(Integer.toHexString(c), Color.blue(c) > 200 && Color.red(c) < 60);
	}
}
