/*
 * Runs Draw through Robolectric as a user would: first start and welcome dialog, scale bar, pinch
 * and pan, double back press, and recreation from saved state. Touches go in as MotionEvents built
 * by swipe, touchBar and fingers, and results are read from Draw's private fields by name through
 * DrawTestSupport. recreateThroughParcel pushes the saved Bundle through real Parcel bytes, so
 * only what Draw truly writes comes back. Files on disk, such as the fonts folder, outlive a
 * single activity, so that test deletes the folder first.
 */
package com.torlerex;

import static com.torlerex.DrawTestSupport.canvas;
import static com.torlerex.DrawTestSupport.field;
import static com.torlerex.DrawTestSupport.startDraw;
import static com.torlerex.DrawTestSupport.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start, zoom, back twice and recreation, through Draw as it runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest {

	/**
	 * The fonts folder is deleted first, so any copy found afterwards was made by this start.
	 */
	@Test
	public void firstStartShowsWelcomeOnceAndCopiesBundledFonts() throws Exception {
		File fonts = new File(Draw.EXTERNAL_FONTS_DIR);
		deleteTree(fonts);

		Draw draw = DrawTestSupport.draw();
		assertTrue(draw.findViewById(R.id.draw_frameLayout).isShown());
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		assertEquals("Welcome Message", shadowOf(welcome).getTitle().toString());
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(welcome.isShowing());

		// A second start finds the welcome already shown.
		DrawTestSupport.draw();
		// Still one dialog shown in total, so the second start did not show the welcome again.
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		String[] bundled = draw.getAssets().list("fonts");
		assertTrue(bundled.length > 0);
		// The fonts are copied off the main thread, so each copy is polled every 20 ms until its
		// length matches, for up to ten seconds overall.
		long deadline = System.currentTimeMillis() + 10000;
		for (String name : bundled) {
			InputStream in = draw.getAssets().open("fonts/" + name);
			// available() on an asset stream is taken here as the asset's full length.
			long size = in.available();
			in.close();
			File copy = new File(fonts, name);
			while (copy.length() != size && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertEquals(name, size, copy.length());
		}
	}

	@Test
	public void scaleBarPinchZoomAndDragPan() {
		Draw draw = DrawTestSupport.draw();
		View dv = canvas(draw);
		// One stroke before zooming, so that panning can later be shown to add none.
		swipe(dv, 40, 40, 80, 80);
		List<?> strokes = field(draw, "drawnPaths");
		assertEquals(1, strokes.size());

		draw.findViewById(R.id.scale_button).performClick();
		View bar = field(draw, "scaleLinearLayout");
		assertEquals(View.VISIBLE, bar.getVisibility());
		ShadowLooper.idleMainLooper();
		VerticalSeekBar seek = field(draw, "scaleSeekBar");
		TextView label = draw.findViewById(R.id.scale_button_textView);

		// The top of the bar is 4x; five of its thirty steps above the bottom is 1.5x.
		touchBar(seek, 0);
		assertEquals("x4.0", label.getText().toString());
		int track = seek.getHeight() - seek.getPaddingLeft() - seek.getPaddingRight();
		touchBar(seek, seek.getHeight() - seek.getPaddingLeft() - track * 5 / 30f);
		assertEquals("x1.5", label.getText().toString());
		assertEquals(1.5f, (float) field(draw, "mScaleFactor"), 0.001f);

		// Two fingers spreading apart zoom in, and the bar follows.
		long t = SystemClock.uptimeMillis();
		dv.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 100, 100));
		// The second finger, pointer index 1, goes down; it starts about 141 px from the first.
		dv.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
		// Each move spreads both fingers 10 px further along the diagonal; after six they are at
		// 40,40 and 260,260, about 311 px apart.
		for (int i = 1; i <= 6; i++) {
			dv.dispatchTouchEvent(fingers(t + 10 * i, MotionEvent.ACTION_MOVE, 100 - 10 * i, 100 - 10 * i, 200 + 10 * i, 200 + 10 * i));
		}
		dv.dispatchTouchEvent(fingers(t + 80, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 40, 260, 260));
		dv.dispatchTouchEvent(fingers(t + 90, MotionEvent.ACTION_UP, 40, 40));
		float zoom = field(draw, "mScaleFactor");
		assertTrue("zoom " + zoom, zoom > 1.8f);
		// Progress follows the zoom in 0.1x steps, truncated: a zoom of 2.17 gives 11.
		assertEquals((int) ((zoom - 1) * 10), seek.getProgress());

		// One finger pans the zoomed canvas and draws nothing.
		ShadowLooper.idleMainLooper();
		float x = field(draw, "mPosX");
		float y = field(draw, "mPosY");
		// The finger moves from 200,200 to 150,170, so the canvas moves by exactly -50 and -30,
		// unscaled by the zoom.
		swipe(dv, 200, 200, 170, 180, 150, 170);
		assertEquals(x - 50, (float) field(draw, "mPosX"), 0.001f);
		assertEquals(y - 30, (float) field(draw, "mPosY"), 0.001f);
		assertEquals(1, strokes.size());
	}

	@Test
	public void backTwiceWithinThreeSecondsLeaves() {
		Draw draw = DrawTestSupport.draw();
		draw.onBackPressed();
		assertEquals("Press Back again to Exit.", latestToastText());
		assertFalse(draw.isFinishing());

		// After three seconds the first press is forgotten.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		draw.onBackPressed();
		assertFalse(draw.isFinishing());
		// 2900 ms is within the three-second window, so this press leaves.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		draw.onBackPressed();
		assertTrue(draw.isFinishing());
	}

	@Test
	public void strokesTextsBackgroundAndModeSurviveRecreationThroughParcel() {
		ActivityController<Draw> controller = startDraw(null);
		Draw draw = controller.get();
		View dv = canvas(draw);
		// A red horizontal stroke at y 100 from x 30 to 150, which the pixel check after
		// recreation samples.
		swipe(dv, 30, 100, 60, 100, 120, 100, 150, 100);

		// Pattern 0 as background.
		draw.findViewById(R.id.draw_pattern_button).performClick();
		draw.findViewById(R.id.drawBackgroundImagesLinearlayout).findViewWithTag(0).performClick();
		Bitmap background = field(dv, "backgroundImage");
		int backgroundWidth = background.getWidth();
		int backgroundPixel = background.getPixel(5, 5);

		// Text on a path, then text anywhere.
		draw.findViewById(R.id.draw_text_button).performClick();
		// Text on a path is added first and laid along the next swipe; the text anywhere comes
		// last, so the restored mode must be text anywhere.
		addText(draw, "Path", "TextOnPathButton");
		swipe(dv, 30, 250, 100, 260, 200, 250);
		addText(draw, "Free", "TextAnywhereButton");

		// The saved state stays small: the background bitmap is not in it.
		Bundle state = new Bundle();
		draw.onSaveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// The saved state must be under a quarter of the bitmap's bytes, so the background cannot
		// be stored as pixels, yet it comes back with the same width and pixel.
		assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < background.getByteCount() / 4);
		parcel.recycle();

		Draw again = recreateThroughParcel(controller);
		View dv2 = canvas(again);
		assertEquals(1, ((List<?>) field(again, "drawnPaths")).size());
		assertEquals(1, ((List<?>) field(again, "drawnTextPaths")).size());
		assertEquals("Path", field(((List<?>) field(again, "drawnTextPaths")).get(0), "savedText"));
		assertEquals("Free", field(((List<?>) field(again, "textPaths")).get(0), "savedText"));
		Bitmap background2 = field(dv2, "backgroundImage");
		assertEquals(backgroundWidth, background2.getWidth());
		assertEquals(backgroundPixel, background2.getPixel(5, 5));
		assertTrue((Boolean) field(again, "isTextMode"));
		// The last text added was placed anywhere, so Draw must not come back in path mode.
		assertFalse((Boolean) field(again, "isTextOnPath"));
		assertEquals(View.VISIBLE, again.findViewById(R.id.add_text_button).getVisibility());

		// The restored stroke shows in the brush colour where it was drawn.
		Bitmap shown = Bitmap.createBitmap(dv2.getWidth(), dv2.getHeight(), Bitmap.Config.ARGB_8888);
		dv2.draw(new Canvas(shown));
		// 100,100 lies on the red stroke; the colour shows that the stroke was redrawn with its
		// brush.
		assertEquals(Color.RED, shown.getPixel(100, 100));
	}

	@Test
	public void undoneEraserStrokeSurvivesRecreationAndRedoes() {
		ActivityController<Draw> controller = startDraw(null);
		Draw draw = controller.get();
		swipe(canvas(draw), 20, 100, 80, 100, 140, 100, 200, 100);
		// The eraser stroke at x 110 crosses the red line and is then undone, so it lives only in
		// the redo history when state is saved.
		draw.findViewById(R.id.eraser_button).performClick();
		swipe(canvas(draw), 110, 60, 110, 100, 110, 140);
		draw.findViewById(R.id.undo_button).performClick();

		Draw again = recreateThroughParcel(controller);
		assertEquals(View.VISIBLE, again.findViewById(R.id.brush_settings_button).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.undo_button).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.redo_button).getVisibility());
		again.findViewById(R.id.redo_button).performClick();
		View dv = canvas(again);
		Bitmap shown = Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888);
		dv.draw(new Canvas(shown));
		// After redo, the eraser clears the line where it crossed at x 110, while 60,100 stays
		// red.
		assertEquals(Color.RED, shown.getPixel(60, 100));
		assertTrue(shown.getPixel(110, 100) != Color.RED);
	}

	/** Stops Draw as Android does, its saved state through a Parcel, and starts a new one from it. */
	private static Draw recreateThroughParcel(ActivityController<Draw> controller) {
		Bundle saved = new Bundle();
		// Pause, save and stop in the order Android uses before an activity is destroyed.
		controller.pause().saveInstanceState(saved).stop();
		Parcel out = Parcel.obtain();
		saved.writeToParcel(out, 0);
		// Going through raw bytes breaks every object reference, so each saved value must truly be
		// written to and read back from the Parcel.
		byte[] bytes = out.marshall();
		out.recycle();
		Parcel in = Parcel.obtain();
		in.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the position at the end, so it must go back to 0 before reading.
		in.setDataPosition(0);
		// Draw's class loader lets the Bundle rebuild the app's own Parcelable classes.
		Bundle restored = in.readBundle(Draw.class.getClassLoader());
		in.recycle();
		// The intent is taken before destroy, so the new Draw starts the same way.
		Intent intent = controller.get().getIntent();
		controller.destroy();
		// setup(restored) hands the Bundle to the new activity as its saved state.
		Draw again = Robolectric.buildActivity(Draw.class, intent).setup(restored).get();
		ShadowLooper.idleMainLooper();
		return again;
	}

	/** InputText's answer to the add-text button. */
	private static void addText(Draw draw, String text, String type) {
		draw.findViewById(R.id.add_text_button).performClick();
		// Add Text must start InputText for a result; its answer is then faked with the text and
		// type.
		Intent started = shadowOf(draw).getNextStartedActivityForResult().intent;
		assertEquals(InputText.class.getName(), started.getComponent().getClassName());
		shadowOf(draw).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra("inputtextbuffer", text).putExtra("textTypeButton", type));
	}

	private static String latestToastText() {
		Toast toast = ShadowToast.getLatestToast();
		// The toast uses a custom view, so the text is read from its R.id.text view.
		return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	private static void touchBar(View bar, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point act as a tap at height y; x 10 only needs to be
		// inside the bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_UP, 10, y, 0));
	}

	/** A touch event with one pointer per x, y pair. */
	private static MotionEvent fingers(long time, int action, float... xy) {
		// Pointers get ids 0 to n-1 in pair order; an odd trailing value is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Besides the pointers, pressure 1 and precision 1, every meta, button, device, edge,
		// source and flag value is 0.
		return MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void deleteTree(File f) {
		// listFiles() gives null for a plain file or a missing path, so those are deleted
		// directly, and a missing folder is no error.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
