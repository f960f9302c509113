/*
 * Drives Draw's DrawingView with synthetic touches and reads the result by drawing the view into a
 * bitmap with shot, then checking pixels at known coordinates. Setup records the empty canvas
 * colour at (5, 5) as bg and finds the undo, redo and eraser buttons, whose visibility and
 * background colours show the state of the stroke lists. Some tests reach private fields through
 * DrawTestSupport.field, or call settingsChanged directly instead of using the dialog.
 * strokeWithFrames differs from swipe by drawing a frame after every event.
 */
package com.torlerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Painting (strokes, undo, redo, eraser), the brush settings dialog, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintTest {

	private Draw draw;
	private View dv;
	private View undo;
	private View redo;
	private View eraser;
	/**
	 * Canvas colour before any stroke; tests compare against it to mean nothing is drawn at that
	 * point.
	 */
	private int bg;

	@Before
	public void start() {
		draw = DrawTestSupport.draw();
		dv = DrawTestSupport.canvas(draw);
		undo = draw.findViewById(R.id.undo_button);
		redo = draw.findViewById(R.id.redo_button);
		eraser = draw.findViewById(R.id.eraser_button);
		// Read before any touch, at a corner that no test stroke reaches.
		bg = shot(dv).getPixel(5, 5);
	}

	@Test
	public void strokesFollowTheFingerAndUndoRedoAndEraserWork() {
		// The default brush draws red, 6 wide. On a stroke along y 100, y 102 is inside the half
		// width of 3 and y 105 is outside it.
		DrawTestSupport.swipe(dv, 20, 100, 150, 100, 300, 100);
		Bitmap b = shot(dv);
		assertEquals(Color.RED, b.getPixel(150, 100));
		assertEquals(Color.RED, b.getPixel(150, 102));
		assertEquals(bg, b.getPixel(150, 105));
		assertEquals(View.VISIBLE, undo.getVisibility());
		// The undo button takes the colour of the newest stroke, just as redo below takes the
		// colour of the newest undone one.
		assertEquals(Color.RED, colour(undo));
		assertEquals(View.GONE, redo.getVisibility());
		assertEquals(View.VISIBLE, eraser.getVisibility());

		undo.performClick();
		assertEquals(bg, shot(dv).getPixel(150, 100));
		assertEquals(View.GONE, undo.getVisibility());
		assertEquals(View.VISIBLE, redo.getVisibility());
		assertEquals(Color.RED, colour(redo));

		redo.performClick();
		assertEquals(Color.RED, shot(dv).getPixel(150, 100));
		assertEquals(View.VISIBLE, undo.getVisibility());
		assertEquals(View.GONE, redo.getVisibility());

		eraser.performClick();
		// The eraser button is white while the eraser is on and reverts to 0x00676767 (alpha zero)
		// when it is off.
		assertEquals(Color.WHITE, colour(eraser));
		// The eraser stroke runs down x 150 from y 50 to 150 and crosses the red line only there,
		// so x 100 stays red.
		strokeWithFrames(150, 50, 150);
		b = shot(dv);
		assertEquals(bg, b.getPixel(150, 100));
		assertEquals(Color.RED, b.getPixel(100, 100));

		eraser.performClick();
		assertEquals(0x00676767, colour(eraser));
		DrawTestSupport.swipe(dv, 20, 200, 300, 200);
		assertEquals(Color.RED, shot(dv).getPixel(150, 200));
	}

	@Test
	public void brushSettingsDialogGivesTheNextStrokesItsBrush() {
		View settings = draw.findViewById(R.id.brush_settings_button);
		settings.performClick();
		ShadowLooper.idleMainLooper();
		Dialog ps = ShadowDialog.getLatestDialog();
		assertTrue(ps instanceof PaintSettings && ps.isShowing());
		// The dialog opens with the current brush width of 6.
		assertEquals("6", ((TextView) ps.findViewById(R.id.brush_size_text)).getText().toString());
		View wave = ((ViewGroup) ps.findViewById(R.id.brush_wave_layout)).getChildAt(0);
		// The first child of the wave layout is a preview stroke drawn in the current brush
		// colour.
		assertTrue(count(wave, Color.RED) > 0);

		ps.findViewById(R.id.colorBtn11).performClick();
		// Blue pixel count at width 6, kept as the baseline for the width change.
		int thin = count(wave, Color.BLUE);
		assertTrue(thin > 0);
		assertEquals(0, count(wave, Color.RED));
		SeekBar bar = ps.findViewById(R.id.brush_size_slider);
		// The listener is called directly with fromUser true, as a drag on the slider would call
		// it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30, true);
		assertEquals("30", ((TextView) ps.findViewById(R.id.brush_size_text)).getText().toString());
		// The width grew from 6 to 30, so the blue area must grow well past three times the thin
		// preview.
		assertTrue(count(wave, Color.BLUE) > 3 * thin);
		assertEquals(0, count(wave, Color.WHITE));
		ps.findViewById(R.id.glow_brush).performClick();
		assertTrue(count(wave, Color.WHITE) > 0);

		ps.findViewById(R.id.dialog_ok_button).performClick();
		assertFalse(ps.isShowing());
		assertEquals(Color.BLUE, colour(settings));
		// Only OK stores the choice: the glow brush is saved as type 1 in the default preferences.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(draw).getInt("prefs_drawing_brush_type_key", 0));
		DrawTestSupport.swipe(dv, 20, 100, 300, 100);
		Bitmap b = shot(dv);
		// The stroke is along y 100 at width 30: y 112 falls in the white core and y 120 in the
		// blue glow.
		assertEquals(Color.WHITE, b.getPixel(150, 112));
		assertTrue(blue(b.getPixel(150, 120)));

		settings.performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		// Each click builds a new dialog, and it reads back the saved width of 30 and the glow
		// type.
		assertNotSame(ps, again);
		assertTrue(again.isShowing());
		assertEquals("30", ((TextView) again.findViewById(R.id.brush_size_text)).getText().toString());
		assertEquals(R.id.glow_brush, ((RadioGroup) again.findViewById(R.id.brush_type_button_group)).getCheckedRadioButtonId());
		again.findViewById(R.id.colorBtn04).performClick();
		again.findViewById(R.id.normal_brush).performClick();
		// Cancel discards the new colour and the normal brush, so the stroke at y 250 still draws
		// a white core at 262 and blue glow at 270.
		again.findViewById(R.id.dialog_cancel_button).performClick();
		assertFalse(again.isShowing());
		DrawTestSupport.swipe(dv, 20, 250, 300, 250);
		b = shot(dv);
		assertEquals(Color.WHITE, b.getPixel(150, 262));
		assertTrue(blue(b.getPixel(150, 270)));

		settings.performClick();
		// The dialog is still rebuilt after a cancel.
		assertNotSame(again, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Given no paint, the dialog starts from width 6.
		PaintSettings plain = new PaintSettings(draw, draw, null);
		plain.show();
		assertTrue(plain.isShowing());
		assertEquals("6", ((TextView) plain.findViewById(R.id.brush_size_text)).getText().toString());
	}

	@Test
	public void undoAndRedoMoveTheNewestStrokeBetweenTheLists() {
		DrawTestSupport.swipe(dv, 20, 100, 300, 100);
		// Sets blue, width 6 and brush type 0 for the next strokes, bypassing the dialog.
		draw.settingsChanged(false, Color.BLUE, 6, 0);
		DrawTestSupport.swipe(dv, 20, 200, 300, 200);
		eraser.performClick();
		DrawTestSupport.swipe(dv, 150, 50, 150, 300);
		// field returns the lists themselves, not copies, so these references follow every later
		// undo and redo.
		List<Object> shown = DrawTestSupport.field(draw, "drawnPaths");
		List<Object> undone = DrawTestSupport.field(draw, "undonePaths");
		List<Object> all = new ArrayList<>(shown);
		assertEquals(3, all.size());
		// The colour the eraser stroke shows on the undo and redo buttons: half-transparent grey,
		// unlike the eraser button's fully transparent 0x00676767.
		int erased = 0x80676767;

		undo.performClick();
		// Undo moves the last stroke of drawnPaths to the end of undonePaths.
		assertEquals(all.subList(0, 2), shown);
		assertEquals(all.subList(2, 3), undone);
		assertEquals(Color.BLUE, colour(undo));
		assertEquals(erased, colour(redo));
		undo.performClick();
		assertEquals(Color.RED, colour(undo));
		assertEquals(Color.BLUE, colour(redo));
		undo.performClick();
		assertTrue(shown.isEmpty());
		// Undone strokes are appended, so the first stroke undone sits at index 0.
		assertEquals(Arrays.asList(all.get(2), all.get(1), all.get(0)), undone);
		assertEquals(View.GONE, undo.getVisibility());
		// With no strokes shown, the eraser button is hidden along with undo.
		assertEquals(View.GONE, eraser.getVisibility());
		assertEquals(Color.RED, colour(redo));

		redo.performClick();
		// Redo takes from the end of undonePaths, so these two clicks bring back strokes 0 and 1
		// in their original order.
		redo.performClick();
		assertEquals(all.subList(0, 2), shown);
		assertEquals(Color.BLUE, colour(undo));
		assertEquals(erased, colour(redo));
		redo.performClick();
		assertEquals(all, shown);
		assertTrue(undone.isEmpty());
		assertEquals(erased, colour(undo));
		assertEquals(View.GONE, redo.getVisibility());
	}

	@Test
	public void eraserStrokesClearTheCanvasUntilTheBrushComesBack() {
		DrawTestSupport.swipe(dv, 20, 100, 300, 100);
		eraser.performClick();
		strokeWithFrames(150, 50, 150);
		List<Object> shown = DrawTestSupport.field(draw, "drawnPaths");
		// Stroke 1 is the eraser stroke. Its paint keeps the CLEAR mode and the brush width of 6.
		Paint erase = DrawTestSupport.field(shown.get(1), "savedPaint");
		Object clear = DrawTestSupport.field(new PorterDuffXfermode(PorterDuff.Mode.CLEAR), "porterDuffMode");
		// The modes are compared through the porterDuffMode field of both xfermodes rather than as
		// the objects themselves.
		assertEquals(clear, DrawTestSupport.field(erase.getXfermode(), "porterDuffMode"));
		assertEquals(6f, erase.getStrokeWidth(), 0f);
		// a full redraw from the lists clears the same place again
		undo.performClick();
		// Undo redraws from the list without the eraser stroke, so the red comes back.
		assertEquals(Color.RED, shot(dv).getPixel(150, 100));
		redo.performClick();
		assertEquals(bg, shot(dv).getPixel(150, 100));

		// the brush settings and paint buttons switch the eraser off
		draw.findViewById(R.id.brush_settings_button).performClick();
		// Opening the settings dialog is enough to switch the eraser off.
		assertFalse(DrawTestSupport.<Boolean>field(draw, "eraser"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_button).performClick();
		eraser.performClick();
		draw.findViewById(R.id.draw_paint_brush).performClick();
		assertFalse(DrawTestSupport.<Boolean>field(draw, "eraser"));
		assertEquals(0x00676767, colour(eraser));
		DrawTestSupport.swipe(dv, 20, 200, 300, 200);
		// A stroke drawn after the eraser is switched off stores a paint with no xfermode.
		assertNull(DrawTestSupport.<Paint>field(shown.get(2), "savedPaint").getXfermode());
		assertEquals(Color.RED, shot(dv).getPixel(150, 200));
	}

	@Test
	public void eachBrushTypeDrawsItsOwnStroke() {
		// Brush types 0 to 3 draw strokes at y 50, 150, 250 and 350.
		for (int type = 0; type < 4; type++) {
			draw.settingsChanged(false, Color.RED, 6, type);
			DrawTestSupport.swipe(dv, 20, 50 + 100 * type, 150, 50 + 100 * type, 300, 50 + 100 * type);
			// a frame after each stroke, as a device draws one
			shot(dv);
		}
		checkBrushTypes(shot(dv));
		// undo and redo draw every stroke again from the list
		undo.performClick();
		redo.performClick();
		checkBrushTypes(shot(dv));
	}

	private void checkBrushTypes(Bitmap b) {
		// normal: a plain red line 6 wide
		assertEquals(Color.RED, b.getPixel(150, 50));
		// At y 54 the point is 4 from the centre, outside the half width of 3.
		assertEquals(bg, b.getPixel(150, 54));
		// glow: a white core in a red glow
		assertEquals(Color.WHITE, b.getPixel(150, 150));
		assertTrue(red(b.getPixel(150, 156)));
		// emboss: red shaded by the light
		assertTrue(red(b.getPixel(150, 250)) && b.getPixel(150, 250) != Color.RED);
		// dashed: white dashes over a red glow
		int white = 0;
		// Samples x 40, 45 and so on up to 275: 48 samples in all.
		for (int x = 40; x < 280; x += 5) {
			white += b.getPixel(x, 350) == Color.WHITE ? 1 : 0;
		}
		// Between 11 and 37 white samples means the line has both dashes and gaps.
		assertTrue(white > 10 && white < 38);
		assertTrue(red(b.getPixel(150, 356)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void strokesSurviveSerialisation() throws Exception {
		// The three strokes differ in colour, width, brush type, xfermode and path shape, so each
		// saved field is exercised.
		DrawTestSupport.swipe(dv, 20, 100, 150, 130, 300, 100);
		draw.settingsChanged(false, Color.BLUE, 20, 3);
		DrawTestSupport.swipe(dv, 20, 200, 160, 250, 300, 200);
		eraser.performClick();
		DrawTestSupport.swipe(dv, 150, 50, 170, 150, 150, 300);
		List<Object> strokes = DrawTestSupport.field(draw, "drawnPaths");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// The whole list goes through Java serialisation in one object.
		out.writeObject(strokes);
		out.close();
		List<Object> back = (List<Object>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(3, back.size());
		for (int i = 0; i < 3; i++) {
			Paint p = DrawTestSupport.field(strokes.get(i), "savedPaint");
			Paint q = DrawTestSupport.field(back.get(i), "savedPaint");
			assertEquals(p.getColor(), q.getColor());
			assertEquals(p.getStrokeWidth(), q.getStrokeWidth(), 0f);
			assertEquals(p.getXfermode() == null, q.getXfermode() == null);
			assertEquals(DrawTestSupport.<Integer>field(strokes.get(i), "savedBrushType"),
					DrawTestSupport.<Integer>field(back.get(i), "savedBrushType"));
			// Paths are compared as point approximations taken with a 0.5 error bound, with values
			// matching within 0.001.
			assertArrayEquals(DrawTestSupport.<Path>field(strokes.get(i), "savedPath").approximate(0.5f),
					DrawTestSupport.<Path>field(back.get(i), "savedPath").approximate(0.5f), 0.001f);
		}
		assertEquals(Color.BLUE, DrawTestSupport.<Paint>field(back.get(1), "savedPaint").getColor());
		assertEquals(3, (int) DrawTestSupport.<Integer>field(back.get(1), "savedBrushType"));
		assertNotNull(DrawTestSupport.<Paint>field(back.get(2), "savedPaint").getXfermode());
	}

	private static Bitmap shot(View v) {
		// The bitmap takes the view's current size, so the view must already be laid out. draw
		// paints its background as well as its strokes.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/**
	 * Only exact colour matches are counted, so anti-aliased edge pixels are left out.
	 */
	private static int count(View v, int colour) {
		Bitmap b = shot(v);
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		for (int p : pixels) {
			if (p == colour) {
				n++;
			}
		}
		return n;
	}

	private static boolean red(int c) {
		// A channel must lead the other two by more than 64. For example, 0xFFFF8080 passes, since
		// 255 > 128 + 64.
		return Color.red(c) > Color.green(c) + 64 && Color.red(c) > Color.blue(c) + 64;
	}

	private static boolean blue(int c) {
		return Color.blue(c) > Color.red(c) + 64 && Color.blue(c) > Color.green(c) + 64;
	}

	private static int colour(View v) {
		// Works only for views whose background is a ColorDrawable.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/** A stroke down a column with a frame drawn after each event, as a device redraws between them. */
	private void strokeWithFrames(float x, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y0, moves to y1 and lifts at y1. All three events share t as
		// their down time and are 1 ms apart.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { y0, y1, y1 };
		for (int i = 0; i < 3; i++) {
			dv.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], x, ys[i], 0));
			// The frame in between lets the view draw the partial eraser stroke, as a device
			// would.
			shot(dv);
		}
		ShadowLooper.idleMainLooper();
	}
}
