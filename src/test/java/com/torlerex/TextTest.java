/*
 * Drives Draw, InputText and TextSettings under Robolectric with native graphics and checks text
 * behaviour by rendering the canvas view to a bitmap and counting pixels of an exact colour. Each
 * test writes the default shared preferences before building activities, because Draw and
 * InputText read the text type, colour and size from them when they start. addText goes from
 * Draw's add-text button to a built InputText and hands the result back to Draw. Private fields of
 * Draw, its canvas view and the stored text objects are read through DrawTestSupport.field. Tests
 * that need a font file first wait for Draw's font copy.
 */
package com.torlerex;

import static com.torlerex.DrawTestSupport.canvas;
import static com.torlerex.DrawTestSupport.draw;
import static com.torlerex.DrawTestSupport.field;
import static com.torlerex.DrawTestSupport.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** InputText, text on path, text anywhere, the text settings dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {

	/**
	 * Counts compare exact ARGB values, so edge pixels blended toward the background are not
	 * counted; hence thresholds such as "more than 50" rather than exact totals.
	 */
	private static final int TEXT_COLOR = Draw.DEFAULT_TEXT_COLOR;
	/**
	 * inkBounds treats every pixel of exactly this colour as empty canvas.
	 */
	private static final int BACKGROUND = 0xFF676767;

	@Test
	public void inputTextShowsHelpOnceAndReturnsTextWithThePressedButton() {
		InputText first = Robolectric.buildActivity(InputText.class).setup().get();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertEquals("Text Input - Help", shadowOf(help).getTitle().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.TextOnPathButton).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.TextAnywhereButton).getVisibility());
		((EditText) first.findViewById(R.id.inputTextBuffer)).setText("on a path");
		first.findViewById(R.id.TextOnPathButton).performClick();
		assertResult(first, "on a path", "TextOnPathButton");

		// With 1 under this key InputText shows only the Text Anywhere button; the first activity,
		// with no value stored, showed only Text On Path.
		prefs().edit().putInt("prefs_text_type_key", 1).commit();
		InputText second = Robolectric.buildActivity(InputText.class).setup().get();
		// The help dialog is still the latest one, so the second InputText showed none.
		assertSame(help, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, second.findViewById(R.id.TextOnPathButton).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.TextAnywhereButton).getVisibility());
		((EditText) second.findViewById(R.id.inputTextBuffer)).setText("anywhere");
		second.findViewById(R.id.TextAnywhereButton).performClick();
		assertResult(second, "anywhere", "TextAnywhereButton");
	}

	@Test
	public void textOnPathFollowsTheNextSwipeAndTextUndoRedoMoveIt() {
		Draw draw = draw();
		View dv = canvas(draw);
		draw.findViewById(R.id.draw_text_button).performClick();
		addText(draw, "Along the path", R.id.TextOnPathButton);
		// Text on a path draws nothing until a path is swiped.
		assertEquals(0, count(render(dv), TEXT_COLOR));

		swipe(dv, 20, 300, 120, 300, 220, 300, 320, 300, 420, 300);
		Bitmap laid = render(dv);
		assertTrue(count(laid, TEXT_COLOR) > 50);
		// A run of points along y = 300 leaves no text above y = 250, so the text follows the
		// swipe rather than a fixed spot.
		assertEquals(0, countIn(laid, TEXT_COLOR, new Rect(0, 0, dv.getWidth(), 250)));
		View undo = draw.findViewById(R.id.undo_text_button);
		View redo = draw.findViewById(R.id.redo_text_button);
		assertEquals(View.VISIBLE, undo.getVisibility());

		undo.performClick();
		assertEquals(0, count(render(dv), TEXT_COLOR));
		assertEquals(View.GONE, undo.getVisibility());
		assertEquals(View.VISIBLE, redo.getVisibility());

		redo.performClick();
		// Redo restores the same number of text pixels as before undo.
		assertEquals(count(laid, TEXT_COLOR), count(render(dv), TEXT_COLOR));
		assertEquals(View.GONE, redo.getVisibility());
	}

	@Test
	public void textAnywhereIsPlacedAtOnceDraggedAndTurnedAndResizedByItsArrow() {
		prefs().edit().putInt("prefs_text_type_key", 1).commit();
		Draw draw = draw();
		View dv = canvas(draw);
		draw.findViewById(R.id.draw_text_button).performClick();
		addText(draw, "Hi", R.id.TextAnywhereButton);
		// moved is start shifted by the swipe below: (210, 190) to (110, 340) is -100 in x and
		// +150 in y, so left 180 becomes 80 and top 120 becomes 270.
		Rect start = new Rect(180, 120, 300, 230);
		Rect moved = new Rect(80, 270, 200, 380);
		assertTrue(countIn(render(dv), TEXT_COLOR, start) > 50);

		swipe(dv, 210, 190, 160, 265, 110, 340);
		Bitmap after = render(dv);
		assertEquals(0, countIn(after, TEXT_COLOR, start));
		assertTrue(countIn(after, TEXT_COLOR, moved) > 50);

		RectF b = field(onlyText(draw), "savedMultiLineTextBounds");
		float r = field(dv, "expandArrowWidth");
		// The arrow sits outside the top-right corner of the bounds by expandArrowWidth; (ax, ay)
		// is the vector from the text centre to it.
		float px = b.centerX(), py = b.centerY(), ax = b.right + r - px, ay = b.top - r - py;
		touch(dv, MotionEvent.ACTION_DOWN, px + ax, py + ay);
		for (int i = 0; i < 100; i++) {
			// Dragging the arrow to half its distance from the centre shrinks the text; after 100
			// identical moves the size is just above 10.
			touch(dv, MotionEvent.ACTION_MOVE, px + ax / 2, py + ay / 2);
		}
		Paint paint = field(dv, "textPaint");
		assertTrue(paint.getTextSize() > 10 && paint.getTextSize() < 11);
		for (int i = 0; i < 200; i++) {
			// Twice the distance grows it; after 200 moves the size is just under 150.
			touch(dv, MotionEvent.ACTION_MOVE, px + 2 * ax, py + 2 * ay);
		}
		assertTrue(paint.getTextSize() > 149 && paint.getTextSize() < 150);
		// (-2ay, 2ax) is (2ax, 2ay) turned 90 degrees clockwise on screen, where y grows downward;
		// the length is unchanged, so the size holds and only the rotation changes, to 90.
		touch(dv, MotionEvent.ACTION_MOVE, px - 2 * ay, py + 2 * ax);
		touch(dv, MotionEvent.ACTION_UP, px - 2 * ay, py + 2 * ax);
		Object text = onlyText(draw);
		assertEquals(90f, (float) field(text, "savedRotation"), 0.5f);
		assertTrue(((Paint) field(text, "savedPaint")).getTextSize() > 149);
	}

	@Test
	public void textSettingsShowsTheCurrentStyleAndOkAppliesItToNewAndSelectedText() throws Exception {
		prefs().edit().putInt("prefs_text_type_key", 1).putInt("prefs_text_color_key", 0xFF00C000)
				.putFloat("prefs_text_size_key", 40f).commit();
		Draw draw = draw();
		waitForFonts();
		View dv = canvas(draw);
		draw.findViewById(R.id.draw_text_button).performClick();
		addText(draw, "Hi", R.id.TextAnywhereButton);
		// A single touch on the placed text selects it, so OK in the dialog applies to it as well.
		swipe(dv, 210, 190);

		Dialog ts = openTextSettings(draw);
		View sample = ts.findViewById(R.id.sample_text_layout);
		assertEquals("40", ((TextView) ts.findViewById(R.id.text_size_text)).getText().toString());
		Bitmap before = render(sample);
		assertTrue(count(before, 0xFF00C000) > 20);
		ts.findViewById(R.id.colorBtn04).performClick();
		((SeekBar) ts.findViewById(R.id.text_size_slider)).setProgress(90);
		// The slider shows progress plus 10: progress 90 gives size 100.
		assertEquals("100", ((TextView) ts.findViewById(R.id.text_size_text)).getText().toString());
		Bitmap red = render(sample);
		// colorBtn04 gives pure red, and the larger size covers more pixels than the size-40 green
		// sample did.
		assertTrue(count(red, 0xFFFF0000) > count(before, 0xFF00C000));
		Spinner fonts = (Spinner) ts.findViewById(R.id.fonts_plus_spinner);
		List<String> listed = new ArrayList<>();
		for (int i = 0; i < fonts.getCount(); i++) {
			listed.add((String) fonts.getItemAtPosition(i));
		}
		List<String> sorted = new ArrayList<>(listed);
		Collections.sort(sorted);
		// The spinner lists the copied fonts without the extension, in no fixed order, so the
		// sorted copy is compared.
		assertEquals(Arrays.asList("DejaVuSans", "DejaVuSansMono", "DejaVuSerif"), sorted);
		// Opening the dialog applies no font of itself; pick one other than the one shown.
		assertEquals(null, prefs().getString(TextSettings.KEY_SPINNER_SELECTED_FONT_PLUS, null));
		// Picking a font other than the shown one makes the selection change, so the sample must
		// render differently.
		String pick = "DejaVuSansMono".equals(fonts.getSelectedItem()) ? "DejaVuSerif" : "DejaVuSansMono";
		fonts.setSelection(listed.indexOf(pick));
		// Lets the spinner's selection callback run before the sample is rendered.
		ShadowLooper.idleMainLooper();
		assertFalse(red.sameAs(render(sample)));
		ts.findViewById(R.id.dialog_ok_button).performClick();

		String font = Draw.EXTERNAL_FONTS_DIR + pick + ".ttf";
		assertEquals(font, prefs().getString(TextSettings.KEY_TYPEFACE_FILE_NAME, null));
		assertStyle(field(onlyText(draw), "savedPaint"), 0xFFFF0000, 100f, font);
		addText(draw, "New", R.id.TextAnywhereButton);
		// Index 1 is the text added after the first, which takes the style OK stored.
		Object added = ((List<?>) field(draw, "textPaths")).get(1);
		assertStyle(field(added, "savedPaint"), 0xFFFF0000, 100f, font);
		assertEquals(font, field(added, "savedTypeFaceFileName"));

		ts = openTextSettings(draw);
		ts.findViewById(R.id.colorBtn11).performClick();
		((SeekBar) ts.findViewById(R.id.text_size_slider)).setProgress(10);
		// Cancel must leave the canvas paint and the stored font as OK set them.
		ts.findViewById(R.id.dialog_cancel_button).performClick();
		assertStyle(field(dv, "textPaint"), 0xFFFF0000, 100f, font);
		assertEquals(font, prefs().getString(TextSettings.KEY_TYPEFACE_FILE_NAME, null));
	}

	@Test
	public void multiLineTextBoundsHoldEveryLineAndRotatedHitsFollowTheTurn() {
		prefs().edit().putInt("prefs_text_type_key", 1).commit();
		Draw draw = draw();
		View dv = canvas(draw);
		draw.findViewById(R.id.draw_text_button).performClick();
		addText(draw, "i\nWW\ni", R.id.TextAnywhereButton);
		RectF b = field(onlyText(draw), "savedMultiLineTextBounds");
		Rect ink = inkBounds(render(dv));
		assertTrue(b.contains(new RectF(ink)));
		// "WW" is the widest line and the last "i" the lowest, so the bounds must reach each
		// within 30 pixels.
		assertTrue("widest line sets the width", b.right - ink.right < 30);
		assertTrue("last line sets the bottom", b.bottom - ink.bottom < 30);

		// A 200 x 50 box turned 30 degrees clockwise about its centre (100, 25), as onDraw turns it.
		RectF flat = new RectF(0, 0, 200, 50);
		// At angle 0, (180, 25) lies inside the box on its centre line.
		assertTrue(draw.mapPointAndCheckIfInsideTheRect(0, 180, 25, flat));
		// Turned 30 degrees, the offset (80, 0) from the centre lies 80 × sin 30 = 40 from the
		// long axis, more than the half-height of 25.
		assertFalse(draw.mapPointAndCheckIfInsideTheRect(30, 180, 25, flat));
		// The offset (78, 45) points 30 degrees below the x axis with length 90, so it lies on the
		// turned long axis within the half-length of 100.
		assertTrue(draw.mapPointAndCheckIfInsideTheRect(30, 178, 70, flat));
		// The offset (78, -45) is 60 degrees off the turned axis: 90 × sin 60 ≈ 78 from it,
		// outside.
		assertFalse(draw.mapPointAndCheckIfInsideTheRect(30, 178, -20, flat));
	}

	@Test
	public void storedTextAndTextOnPathSurviveSerialisation() throws Exception {
		Draw draw = draw();
		waitForFonts();
		String font = Draw.EXTERNAL_FONTS_DIR + "DejaVuSansMono.ttf";
		// Stored before either text is added so both records carry this font file name.
		prefs().edit().putString(TextSettings.KEY_TYPEFACE_FILE_NAME, font).commit();
		View dv = canvas(draw);
		draw.findViewById(R.id.draw_text_button).performClick();
		addText(draw, "on path", R.id.TextOnPathButton);
		swipe(dv, 20, 300, 150, 320, 300, 400);
		prefs().edit().putInt("prefs_text_type_key", 1).commit();
		addText(draw, "two\nlines", R.id.TextAnywhereButton);
		// The swipe from the text's own spot moves it, so savedX and savedY are not left at the
		// placement values.
		swipe(dv, 210, 190, 260, 290);

		Object text = ((List<?>) field(draw, "textPaths")).get(0);
		Object copy = roundTrip(text);
		for (String name : new String[] { "savedText", "savedX", "savedY", "savedMultiLineTextBounds",
				"saveDisplayExpandArrows", "savedRotation", "savedTypeFaceFileName" }) {
			// These fields are compared by equals; Paint and Path are compared separately below.
			assertEquals(name, (Object) field(text, name), (Object) field(copy, name));
		}
		assertSamePaint(field(text, "savedPaint"), field(copy, "savedPaint"));

		Object stroke = ((List<?>) field(draw, "drawnTextPaths")).get(0);
		Object strokeCopy = roundTrip(stroke);
		assertEquals("on path", field(strokeCopy, "savedText"));
		assertEquals(font, field(strokeCopy, "savedTypeFaceFileName"));
		assertSamePaint(field(stroke, "savedPaint"), field(strokeCopy, "savedPaint"));
		// Path is compared through its bounds.
		RectF path = new RectF(), pathCopy = new RectF();
		((Path) field(stroke, "savedPath")).computeBounds(path, true);
		((Path) field(strokeCopy, "savedPath")).computeBounds(pathCopy, true);
		assertEquals(path, pathCopy);
	}

	// ---- helpers ----

	private static android.content.SharedPreferences prefs() {
		// The application context reaches the same default preferences file that the activities
		// read.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void assertResult(Activity input, String text, String button) {
		assertTrue(input.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
		Intent data = shadowOf(input).getResultIntent();
		// InputText returns the typed text and the name of the pressed button as string extras.
		assertEquals(text, data.getStringExtra("inputtextbuffer"));
		assertEquals(button, data.getStringExtra("textTypeButton"));
	}

	/** Clicks Draw's add-text button, types the text in the InputText it starts and hands back its result. */
	private static void addText(Draw draw, String text, int button) {
		draw.findViewById(R.id.add_text_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(draw).getNextStartedActivityForResult();
		assertEquals(InputText.class.getName(), started.intent.getComponent().getClassName());
		InputText input = Robolectric.buildActivity(InputText.class, started.intent).setup().get();
		((EditText) input.findViewById(R.id.inputTextBuffer)).setText(text);
		input.findViewById(button).performClick();
		// The result InputText set is passed to Draw as the answer to its request; idling then
		// runs any work Draw posted on receiving it.
		shadowOf(draw).receiveResult(started.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static void assertStyle(Paint paint, int color, float size, String font) {
		assertEquals(color, paint.getColor());
		assertEquals(size, paint.getTextSize(), 0f);
		// The copy keeps colour and size and differs only by the typeface loaded from the file, so
		// equal widths of "il" tie the paint to that font.
		Paint expected = new Paint(paint);
		expected.setTypeface(Typeface.createFromFile(font));
		assertEquals(expected.measureText("il"), paint.measureText("il"), 0f);
	}

	private static Dialog openTextSettings(Draw draw) {
		draw.findViewById(R.id.text_settings_button).performClick();
		// Runs posted work first so the latest dialog is the one the button opened.
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof TextSettings && dialog.isShowing());
		return dialog;
	}

	private static Object onlyText(Draw draw) {
		List<?> texts = field(draw, "textPaths");
		assertEquals(1, texts.size());
		return texts.get(0);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal, and meta state is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static Bitmap render(View view) {
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	private static int count(Bitmap b, int color) {
		return countIn(b, color, new Rect(0, 0, b.getWidth(), b.getHeight()));
	}

	private static int countIn(Bitmap b, int color, Rect area) {
		// Only the part of the area inside the bitmap is scanned, and only exact colour matches
		// count.
		int w = b.getWidth(), h = b.getHeight(), n = 0;
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		for (int y = Math.max(0, area.top); y < Math.min(h, area.bottom); y++) {
			for (int x = Math.max(0, area.left); x < Math.min(w, area.right); x++) {
				n += px[y * w + x] == color ? 1 : 0;
			}
		}
		return n;
	}

	/** The box around every pixel that is not the canvas background. */
	private static Rect inkBounds(Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		// Starts inverted so union moves the box to the first ink pixel; a bitmap with no ink
		// returns (w, h, -1, -1).
		Rect ink = new Rect(w, h, -1, -1);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (px[y * w + x] != BACKGROUND) {
					ink.union(x, y);
				}
			}
		}
		return ink;
	}

	/** Waits for the CopyFontsThread that Draw starts to have copied the bundled fonts. */
	private static void waitForFonts() throws InterruptedException {
		File dir = new File(Draw.EXTERNAL_FONTS_DIR);
		// Polls up to 500 times, 10 ms apart, about 5 seconds in all.
		for (int i = 0; i < 500; i++) {
			String[] files = dir.list();
			// Ready only when all three fonts are listed and Draw's copying flag is clear; a
			// listing alone could show a file still being written.
			if (files != null && files.length == 3 && !Draw.isCopyingFontsInProgress) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("fonts not copied to " + dir);
	}

	private static Object roundTrip(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		// Java serialization to bytes and back gives a copy with no shared objects, so field
		// checks test what was written.
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	private static void assertSamePaint(Paint expected, Paint actual) {
		assertEquals(expected.getColor(), actual.getColor());
		assertEquals(expected.getTextSize(), actual.getTextSize(), 0f);
		assertEquals(expected.getFlags(), actual.getFlags());
		assertEquals(expected.getStyle(), actual.getStyle());
		// The typeface is compared through the measured width of "il", alongside colour, size,
		// flags and style.
		assertEquals(expected.measureText("il"), actual.measureText("il"), 0f);
	}
}
