package com.torlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Settings screen, Draw following it, and the brush and text settings screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	// The menu item and a long press on the brush or text settings button open Settings;
	// its exit button closes it.
	@Test
	public void menuAndLongPressesOpenSettingsAndExitClosesIt() {
		Draw draw = DrawTestSupport.draw();
		RoboMenu menu = new RoboMenu(draw);
		draw.onCreateOptionsMenu(menu);
		draw.onOptionsItemSelected(menu.findItem(R.id.settings));
		assertOpened(draw, Settings.class);
		assertTrue(draw.findViewById(R.id.brush_settings_button).performLongClick());
		assertOpened(draw, Settings.class);
		assertTrue(draw.findViewById(R.id.text_settings_button).performLongClick());
		assertOpened(draw, Settings.class);

		Settings settings = settings();
		settings.findViewById(R.id.settings_exit_button).performClick();
		assertTrue(settings.isFinishing());
	}

	// Each list row of Settings is stored at once and Draw, alive behind it, follows it.
	@Test
	public void drawFollowsTheListRowsOfSettings() {
		Draw draw = DrawTestSupport.draw();
		Settings settings = settings();
		pick(settings, R.id.generalDrawBackgroundColorRelativeLayout, 2); // Black
		assertEquals(Color.BLACK, canvasPixel(draw));
		pick(settings, R.id.textTypeRelativeLayout, 1); // Text Anywhere
		assertFalse((Boolean) DrawTestSupport.field(draw, "isTextOnPath"));
		pick(settings, R.id.defaultOrientationRelativeLayout, 3); // 270
		assertEquals(270, (int) (Integer) DrawTestSupport.field(draw, "defaultOrientation"));
		// a key equal to Draw's but another String object is followed as well
		PreferenceManager.getDefaultSharedPreferences(draw).edit()
				.putInt(new String(Settings.KEY_DRAWING_COLOR), Color.GREEN).commit();
		assertEquals(Color.GREEN, ((Paint) DrawTestSupport.field(DrawTestSupport.canvas(draw), "mPaint")).getColor());
	}

	// The brush and text dialogs opened from Settings store their values, and Draw
	// follows brush colour and width, text colour, size and the font file.
	@Test
	public void drawFollowsTheBrushAndTextDialogsOfSettings() throws Exception {
		Draw draw = DrawTestSupport.draw();
		Settings settings = settings();

		settings.findViewById(R.id.drawingColorLiniearLayout).performClick();
		Dialog brush = ShadowDialog.getLatestDialog();
		brush.findViewById(R.id.colorBtn01).performClick(); // #000000
		SeekBar width = brush.findViewById(R.id.brush_size_slider);
		width.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		float chosenWidth = width.getProgress();
		brush.findViewById(R.id.dialog_ok_button).performClick();
		assertEquals(Color.BLACK, backgroundOf(draw.findViewById(R.id.brush_settings_button)));
		assertEquals(Color.BLACK, backgroundOf(settings.findViewById(R.id.settingsPaintBrushColor)));
		Paint brushPaint = DrawTestSupport.field(DrawTestSupport.canvas(draw), "mPaint");
		assertEquals(Color.BLACK, brushPaint.getColor());
		assertEquals(chosenWidth, brushPaint.getStrokeWidth(), 0f);
		assertTrue(chosenWidth != 6f);

		waitForFonts();
		settings.findViewById(R.id.textColorRelativeLayout).performClick();
		Dialog text = ShadowDialog.getLatestDialog();
		text.findViewById(R.id.colorBtn02).performClick(); // #FFFFFF
		((SeekBar) text.findViewById(R.id.text_size_slider)).setProgress(30); // size 40
		Spinner fonts = text.findViewById(R.id.fonts_plus_spinner);
		fonts.setSelection(1);
		ShadowLooper.idleMainLooper();
		text.findViewById(R.id.dialog_ok_button).performClick();
		assertEquals(Color.WHITE, backgroundOf(draw.findViewById(R.id.text_settings_button)));
		Paint textPaint = DrawTestSupport.field(DrawTestSupport.canvas(draw), "textPaint");
		assertEquals(Color.WHITE, textPaint.getColor());
		assertEquals(40f, textPaint.getTextSize(), 0f);
		assertEquals(Draw.EXTERNAL_FONTS_DIR + fonts.getSelectedItem() + ".ttf",
				DrawTestSupport.field(draw, "currentTypeFaceFileName"));
		assertSame(DrawTestSupport.field(DrawTestSupport.canvas(draw), "currentTypeFace"), textPaint.getTypeface());
	}

	// Each toggle is stored at once; Draw, started by another app to take a photo, hands
	// the photo back unedited once "edit photos taken for other apps" is switched off.
	@Test
	public void togglesAreStoredAndDrawReadsTheExternalCameraEdit() {
		Draw draw = DrawTestSupport.startDraw(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).get();
		Intent camera = shadowOf(draw).getNextStartedActivityForResult().intent;
		Settings settings = settings();
		int[] toggles = {R.id.focusSoundToggleBtn, R.id.selfTimerSoundToggleBtn, R.id.shutterSoundToggleBtn,
				R.id.continuousCameraToggleBtn, R.id.selfPortraitToggleBtn, R.id.externalAppCameraEditBtn};
		String[] keys = {Settings.KEY_FOCUS_SOUND, Settings.KEY_SELF_TIMER_SOUND, Settings.KEY_SHUTTER_SOUND,
				Settings.KEY_CONTINUOUS_CAMERA, Settings.KEY_SELF_PORTRAIT, Settings.KEY_EXTERNAL_APP_CAMERA_EDIT};
		for (int i = 0; i < toggles.length; i++) {
			ToggleButton toggle = settings.findViewById(toggles[i]);
			toggle.performClick();
			assertEquals(keys[i], toggle.isChecked(),
					PreferenceManager.getDefaultSharedPreferences(draw).getBoolean(keys[i], !toggle.isChecked()));
		}

		Uri photo = Uri.fromFile(new File("/nowhere/photo.jpg"));
		shadowOf(draw).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra(MakePhotoActivity.EXTRA_PICTURE_IMAGE, photo));
		assertTrue(draw.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
		assertEquals(photo, shadowOf(draw).getResultIntent().getData());
	}

	// PrefsPaintSettings shows the stored brush colour and width, opens PaintSettings from
	// each row and button, and shows what the dialog hands back.
	@Test
	public void prefsPaintSettingsShowsTheBrushAndWhatItsDialogHandsBack() {
		PreferenceManager.getDefaultSharedPreferences(Robolectric.buildActivity(Activity.class).get()).edit()
				.putInt(Settings.KEY_DRAWING_COLOR, Color.BLUE).putFloat(Settings.KEY_DRAWING_STROKEWIDTH, 12f).commit();
		PrefsPaintSettings screen = Robolectric.buildActivity(PrefsPaintSettings.class).setup().get();
		assertEquals(Color.BLUE, backgroundOf(screen.findViewById(R.id.settingsPaintBrushColor)));
		assertEquals("(12)", text(screen, R.id.settingsStrokeWidthNumber));

		int[] openers = {R.id.drawingColorLiniearLayout, R.id.settingsPaintBrushColor,
				R.id.drawingstrokewidthLiniearLayout, R.id.settingsStrokeWidth};
		for (int opener : openers) {
			screen.findViewById(opener).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof PaintSettings);
			assertTrue(dialog.isShowing());
			dialog.findViewById(R.id.colorBtn02).performClick(); // #FFFFFF
			SeekBar width = dialog.findViewById(R.id.brush_size_slider);
			width.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
			dialog.findViewById(R.id.dialog_ok_button).performClick();
			assertFalse(dialog.isShowing());
			assertEquals("(" + width.getProgress() + ")", text(screen, R.id.settingsStrokeWidthNumber));
		}
		assertEquals(Color.WHITE, backgroundOf(screen.findViewById(R.id.settingsPaintBrushColor)));

		// What OK handed back is stored, a cancelled choice is not: a new screen shows white.
		screen.findViewById(R.id.drawingColorLiniearLayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.colorBtn01).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_button).performClick();
		PrefsPaintSettings again = Robolectric.buildActivity(PrefsPaintSettings.class).setup().get();
		assertEquals(Color.WHITE, backgroundOf(again.findViewById(R.id.settingsPaintBrushColor)));
		assertEquals(text(screen, R.id.settingsStrokeWidthNumber), text(again, R.id.settingsStrokeWidthNumber));
	}

	// PrefsTextSettings shows the stored text colour and size, opens TextSettings from
	// each row and button, and shows what the dialog hands back.
	@Test
	public void prefsTextSettingsShowsTheTextAndWhatItsDialogHandsBack() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(Robolectric.buildActivity(Activity.class).get()).edit()
				.putInt(Settings.KEY_TEXT_COLOR, Color.GREEN).putFloat(Settings.KEY_TEXT_SIZE, 80f).commit();
		PrefsTextSettings screen = Robolectric.buildActivity(PrefsTextSettings.class).setup().get();
		assertEquals(Color.GREEN, backgroundOf(screen.findViewById(R.id.settingsTextColor)));
		assertEquals("(80)", text(screen, R.id.settingsTextSizeNumber));
		// The dialog starts from the stored size; Cancel stores nothing.
		screen.findViewById(R.id.textColorRelativeLayout).performClick();
		Dialog first = ShadowDialog.getLatestDialog();
		assertEquals("80", ((TextView) first.findViewById(R.id.text_size_text)).getText().toString());
		first.findViewById(R.id.colorBtn02).performClick();
		first.findViewById(R.id.dialog_cancel_button).performClick();
		assertEquals(Color.GREEN, PreferenceManager.getDefaultSharedPreferences(screen).getInt(Settings.KEY_TEXT_COLOR, 0));

		int[] openers = {R.id.textColorRelativeLayout, R.id.settingsTextColor,
				R.id.textsizeRelativeLayout, R.id.settingsTextSize};
		int size = 20;
		for (int opener : openers) {
			screen.findViewById(opener).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof TextSettings);
			assertTrue(dialog.isShowing());
			dialog.findViewById(R.id.colorBtn01).performClick(); // #000000
			((SeekBar) dialog.findViewById(R.id.text_size_slider)).setProgress(size - 10);
			dialog.findViewById(R.id.dialog_ok_button).performClick();
			assertFalse(dialog.isShowing());
			assertEquals("(" + size + ")", text(screen, R.id.settingsTextSizeNumber));
			size += 10;
		}
		assertEquals(Color.BLACK, backgroundOf(screen.findViewById(R.id.settingsTextColor)));

		// What OK handed back is stored: a new screen shows it. A fonts folder that cannot be
		// listed (a file in its place) leaves Fonts Plus empty.
		File fonts = new File(Draw.EXTERNAL_FONTS_DIR);
		File moved = new File(fonts.getPath() + ".moved");
		fonts.renameTo(moved);
		try {
			fonts.getParentFile().mkdirs();
			fonts.createNewFile();
			PrefsTextSettings again = Robolectric.buildActivity(PrefsTextSettings.class).setup().get();
			assertEquals(Color.BLACK, backgroundOf(again.findViewById(R.id.settingsTextColor)));
			assertEquals("(50)", text(again, R.id.settingsTextSizeNumber));
			again.findViewById(R.id.settingsTextColor).performClick();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(0, ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.fonts_plus_spinner)).getCount());
		} finally {
			fonts.delete();
			moved.renameTo(fonts);
		}
	}

	// A list choice stores its index and shows its label; Settings opens again on the stored
	// choice; Cancel keeps it.
	@Test
	public void listChoiceStoresItsIndexAndShowsItsLabel() {
		Settings settings = settings();
		assertEquals("90", text(settings, R.id.defaultOrientationSettings));
		assertEquals("Torlerex Default", text(settings, R.id.generalDrawBackgroundColorSettings));
		pick(settings, R.id.shareDirectlyToRelativeLayout, 2);
		assertEquals("Instagram", text(settings, R.id.shareDirectlyToSettings));
		pick(settings, R.id.cameraImageQualityRelativeLayout, 1);
		assertEquals("Fine", text(settings, R.id.cameraImageQualitySettings));
		pick(settings, R.id.generalHomePageRelativeLayout, 1);
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(settings).getInt(Settings.KEY_SHARE_DIRECTLY_TO, 0));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(settings).getInt(Settings.KEY_IMAGE_QUALITY, 0));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(settings).getInt(Settings.KEY_HOME_PAGE, 0));

		Settings again = settings();
		assertEquals("Instagram", text(again, R.id.shareDirectlyToSettings));
		assertEquals("Fine", text(again, R.id.cameraImageQualitySettings));
		assertEquals("Camera", text(again, R.id.generalHomePageSettings));
		again.findViewById(R.id.shareDirectlyToRelativeLayout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals("Instagram", text(again, R.id.shareDirectlyToSettings));
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(again).getInt(Settings.KEY_SHARE_DIRECTLY_TO, 0));
	}

	// A repeated tap on a row or button whose dialog is open opens no second dialog; once the
	// dialog closes (by a choice, OK or Cancel) the same view opens it again.
	@Test
	public void repeatedTapOpensNoSecondDialog() {
		Settings settings = settings();
		View row = settings.findViewById(R.id.textTypeRelativeLayout);
		row.performClick();
		Dialog first = ShadowDialog.getLatestDialog();
		row.performClick();
		assertSame(first, ShadowDialog.getLatestDialog());
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		row.performClick();
		assertNotSame(first, ShadowDialog.getLatestDialog());

		View brushButton = settings.findViewById(R.id.settingsPaintBrushColor);
		brushButton.performClick();
		Dialog brush = ShadowDialog.getLatestDialog();
		assertTrue(brush instanceof PaintSettings);
		int shown = ShadowDialog.getShownDialogs().size();
		brushButton.performClick();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		brush.findViewById(R.id.dialog_cancel_button).performClick();
		assertFalse(brush.isShowing());
		brushButton.performClick();
		assertTrue(brush.isShowing());

		PrefsTextSettings texts = Robolectric.buildActivity(PrefsTextSettings.class).setup().get();
		View sizeRow = texts.findViewById(R.id.textsizeRelativeLayout);
		sizeRow.performClick();
		shown = ShadowDialog.getShownDialogs().size();
		sizeRow.performClick();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	private static Settings settings() {
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	/** Taps the row and picks the item from the list of the dialog it opens. */
	private static void pick(Settings settings, int row, int item) {
		settings.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getListView().performItemClick(null, item, item);
		assertFalse(dialog.isShowing());
	}

	private static void assertOpened(Activity from, Class<?> screen) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	private static int canvasPixel(Draw draw) {
		View canvas = DrawTestSupport.canvas(draw);
		Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(bitmap));
		return bitmap.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2);
	}

	private static int backgroundOf(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Draw copies its fonts on a thread of its own; waits until they are in the fonts folder. */
	private static void waitForFonts() throws InterruptedException {
		File fonts = new File(Draw.EXTERNAL_FONTS_DIR);
		for (int i = 0; i < 100 && (Draw.isCopyingFontsInProgress || fonts.list() == null || fonts.list().length < 2); i++) {
			Thread.sleep(50);
		}
	}
}
