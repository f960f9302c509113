/*
 * Exercises the delete button's dialog in Draw by building a scene with strokes, a text and a
 * pattern background, choosing a list item and checking Draw's lists and buttons. paintScene and
 * textScene create the state through real clicks, swipes and a faked InputText result, choose
 * opens the dialog and confirms one item, and list and background read private fields by name
 * through DrawTestSupport. Item positions are shared by every mode while their labels change, so
 * one set of constants serves paint, text-anywhere and text-on-path. A dialog only acts on its
 * positive button; picking an item alone changes nothing.
 */
package com.torlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The delete button's dialog in paint, text-anywhere and text-on-path mode. */
@RunWith(RobolectricTestRunner.class)
public class DeleteDialogTest {

	/**
	 * Positions in the dialog's item list, the same in every mode even though the labels differ.
	 */
	private static final int CURRENT = 0;
	private static final int ALL = 1;
	private static final int PAINT_AND_TEXT = 2;
	private static final int BACKGROUND = 3;
	private static final int EVERYTHING = 4;

	@Test
	public void paintModeDialogDeletesStrokesAndCancelKeepsThem() {
		Draw draw = paintScene();
		List<Object> strokes = new ArrayList<>(list(draw, "drawnPaths"));
		draw.findViewById(R.id.delete_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select Delete Function", shadowOf(dialog).getTitle().toString());
		assertEquals(Arrays.asList(" Current Paint Path ", " All Paint Paths ", " All Paint & Text",
				" Background Image ", " Clear Everything "), items(dialog));
		// Picking an item only selects it; Cancel then discards the choice, so all three kinds of
		// content must still be there.
		shadowOf(dialog).clickOnItem(EVERYTHING);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals(strokes, list(draw, "drawnPaths"));
		assertEquals(1, list(draw, "textPaths").size());
		assertNotNull(background(draw));

		// Current removes the newest stroke, the blue one, and leaves the red one first in the
		// list.
		choose(draw, CURRENT);
		assertEquals(strokes.subList(0, 1), list(draw, "drawnPaths"));
		assertEquals(Color.RED, ((ColorDrawable) draw.findViewById(R.id.undo_button).getBackground()).getColor());

		draw = paintScene();
		// All clears drawn and undone strokes but keeps the text and background, and hides undo,
		// redo and eraser, since nothing is left to act on.
		choose(draw, ALL);
		assertTrue(list(draw, "drawnPaths").isEmpty());
		assertTrue(list(draw, "undonePaths").isEmpty());
		assertEquals(1, list(draw, "textPaths").size());
		assertNotNull(background(draw));
		assertEquals(View.GONE, draw.findViewById(R.id.undo_button).getVisibility());
		assertEquals(View.GONE, draw.findViewById(R.id.redo_button).getVisibility());
		assertEquals(View.GONE, draw.findViewById(R.id.eraser_button).getVisibility());
	}

	@Test
	public void sharedChoicesClearPaintTextAndBackground() {
		Draw draw = paintScene();
		// Paint & Text also empties the undo history, though the background stays.
		choose(draw, PAINT_AND_TEXT);
		assertTrue(list(draw, "drawnPaths").isEmpty() && list(draw, "undonePaths").isEmpty());
		assertTrue(list(draw, "textPaths").isEmpty());
		assertNotNull(background(draw));
		assertEquals(View.GONE, draw.findViewById(R.id.undo_button).getVisibility());

		draw = paintScene();
		// Background removes only the image; both strokes and the text remain.
		choose(draw, BACKGROUND);
		assertNull(background(draw));
		assertEquals(2, list(draw, "drawnPaths").size());
		assertEquals(1, list(draw, "textPaths").size());

		draw = paintScene();
		// After Clear Everything, Draw is back in paint mode.
		choose(draw, EVERYTHING);
		assertNull(background(draw));
		assertTrue(list(draw, "drawnPaths").isEmpty() && list(draw, "textPaths").isEmpty());
		assertTrue(DrawTestSupport.<Boolean>field(draw, "isDrawMode"));
	}

	@Test
	public void textAnywhereDialogDeletesTheSelectedOrAllTexts() {
		Draw draw = textScene("TextAnywhereButton");
		draw.findViewById(R.id.delete_button).performClick();
		assertEquals(" All Text Anywhere ", items(ShadowAlertDialog.getLatestAlertDialog()).get(1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// With no text selected, Current only shows a toast and deletes nothing.
		choose(draw, CURRENT);
		assertTrue(ShadowToast.showedCustomToast("Please select text to delete", R.id.text));
		assertEquals(1, list(draw, "textPaths").size());
		// a tap on the text selects it
		DrawTestSupport.swipe(DrawTestSupport.canvas(draw), 205, 195);
		choose(draw, CURRENT);
		assertTrue(list(draw, "textPaths").isEmpty());
		assertEquals(View.GONE, draw.findViewById(R.id.delete_button).getVisibility());

		draw = textScene("TextAnywhereButton");
		// All removes every text anywhere but keeps the stroke, and Draw stays in text mode with
		// Add Text shown.
		choose(draw, ALL);
		assertTrue(list(draw, "textPaths").isEmpty());
		assertEquals(1, list(draw, "drawnPaths").size());
		assertTrue(DrawTestSupport.<Boolean>field(draw, "isTextMode"));
		assertEquals(View.VISIBLE, draw.findViewById(R.id.add_text_button).getVisibility());
	}

	@Test
	public void textOnPathDialogDeletesTheNewestOrAllPathTexts() {
		Draw draw = textScene("TextOnPathButton");
		List<Object> texts = new ArrayList<>(list(draw, "drawnTextPaths"));
		draw.findViewById(R.id.delete_button).performClick();
		assertEquals(" Current Text on Path  ", items(ShadowAlertDialog.getLatestAlertDialog()).get(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Of the two path texts still drawn, Current drops the newer one; the undone list still
		// holds one.
		choose(draw, CURRENT);
		assertEquals(texts.subList(0, 1), list(draw, "drawnTextPaths"));
		assertEquals(1, list(draw, "undoneTextPaths").size());

		draw = textScene("TextOnPathButton");
		// All clears both path lists but not the stroke, and the undo-text button goes.
		choose(draw, ALL);
		assertTrue(list(draw, "drawnTextPaths").isEmpty() && list(draw, "undoneTextPaths").isEmpty());
		assertEquals(1, list(draw, "drawnPaths").size());
		assertEquals(View.GONE, draw.findViewById(R.id.undo_text_button).getVisibility());

		draw = textScene("TextOnPathButton");
		// Clear Everything also takes strokes and background, yet Draw stays in text mode, unlike
		// in paint mode.
		choose(draw, EVERYTHING);
		assertTrue(list(draw, "drawnTextPaths").isEmpty() && list(draw, "drawnPaths").isEmpty());
		assertNull(background(draw));
		assertTrue(DrawTestSupport.<Boolean>field(draw, "isTextMode"));
	}

	/** A pattern background, a text placed anywhere and two strokes (red, then blue), in paint mode. */
	private static Draw paintScene() {
		// The text is added in text mode, and the brush click then switches back to paint for the
		// strokes.
		Draw draw = DrawTestSupport.draw();
		pattern(draw);
		addText(draw, "TextAnywhereButton");
		draw.findViewById(R.id.draw_paint_brush).performClick();
		View dv = DrawTestSupport.canvas(draw);
		DrawTestSupport.swipe(dv, 20, 100, 300, 100);
		// Switches the brush to blue between the two strokes, so the deleted stroke can be told
		// from the kept one.
		draw.settingsChanged(false, Color.BLUE, 6, 0);
		DrawTestSupport.swipe(dv, 20, 300, 300, 300);
		return draw;
	}

	/**
	 * A pattern background, a stroke and, in text mode, "Hi" placed anywhere or laid along three
	 * swipes of which the last is undone.
	 */
	private static Draw textScene(String type) {
		Draw draw = DrawTestSupport.draw();
		pattern(draw);
		View dv = DrawTestSupport.canvas(draw);
		// The stroke is drawn before the text button, while Draw is still in its starting paint
		// mode.
		DrawTestSupport.swipe(dv, 20, 350, 300, 350);
		addText(draw, type);
		if (type.equals("TextOnPathButton")) {
			// Three three-point swipes at y of 50, 150 and 250 each lay a path text; undoing one
			// leaves two drawn and one undone.
			for (int y = 50; y < 300; y += 100) {
				DrawTestSupport.swipe(dv, 20, y, 150, y, 300, y);
			}
			draw.findViewById(R.id.undo_text_button).performClick();
		}
		return draw;
	}

	private static void pattern(Draw draw) {
		// Opens the pattern row and picks its first tile, which must set a background.
		draw.findViewById(R.id.draw_pattern_button).performClick();
		ViewGroup tiles = draw.findViewById(R.id.drawBackgroundImagesLinearlayout);
		tiles.getChildAt(0).findViewById(R.id.imageBackgroundRowImage).performClick();
		assertNotNull(background(draw));
	}

	private static void addText(Draw draw, String type) {
		draw.findViewById(R.id.draw_text_button).performClick();
		draw.findViewById(R.id.add_text_button).performClick();
		Intent started = shadowOf(draw).getNextStartedActivity();
		// Answers the add-text request the way InputText does, with the text and its type as
		// extras.
		shadowOf(draw).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra("inputtextbuffer", "Hi").putExtra("textTypeButton", type));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The dialog closes after each choice, so it is opened anew every time; the positive button
	 * carries out the picked item.
	 */
	private static void choose(Draw draw, int item) {
		draw.findViewById(R.id.delete_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	private static List<String> items(AlertDialog dialog) {
		List<String> items = new ArrayList<>();
		for (CharSequence item : shadowOf(dialog).getItems()) {
			items.add(item.toString());
		}
		return items;
	}

	/**
	 * Reads a private list of Draw by field name; callers compare contents or sizes.
	 */
	private static List<Object> list(Draw draw, String name) {
		return DrawTestSupport.field(draw, name);
	}

	private static Object background(Draw draw) {
		return DrawTestSupport.field(DrawTestSupport.canvas(draw), "backgroundImage");
	}
}
