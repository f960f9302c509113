/*
 * Checks save and share end to end: a red stroke is drawn along y 100, a button is clicked, and
 * assertStrokeIn decodes the written JPEG and compares it with the canvas size and colours. Save
 * is checked through the toast text and the files in Draw.EXTERNAL_STORAGE_DIR, including the
 * failure when that path is a file. Share is checked through the progress dialog, my_work.jpg in
 * the app's external cache, and the chooser intent. The inner ACTION_SEND intent names a package
 * only when prefs_share_directly_to_key selects target 1, 2 or 3.
 */
package com.torlerex;

import static com.torlerex.DrawTestSupport.canvas;
import static com.torlerex.DrawTestSupport.startDraw;
import static com.torlerex.DrawTestSupport.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Save and share: the canvas written as JPEG files, read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {

	@Test
	public void saveWritesTheCanvasAsJpegAndSaysFileSaved() throws Exception {
		File dir = new File(Draw.EXTERNAL_STORAGE_DIR);
		File[] old = dir.listFiles();
		// The folder is emptied first so that exactly one file is there after saving.
		if (old != null) {
			for (File f : old) {
				f.delete();
			}
		}
		Draw draw = DrawTestSupport.draw();
		View dv = canvas(draw);
		swipe(dv, 20, 100, 80, 100, 140, 100, 200, 100);

		draw.findViewById(R.id.draw_save_button).performClick();

		TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals("File Saved", message.getText().toString());
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		// The expected name is torlerex_img_, then digits and dashes, an underscore, digits and
		// dots, and .jpg.
		assertTrue(saved[0].getName().matches("torlerex_img_[0-9-]+_[0-9.]+\\.jpg"));
		assertStrokeIn(saved[0], dv);
		// The paint mode comes back with its buttons.
		assertEquals(R.id.draw_paint_brush, ((RadioGroup) draw.findViewById(R.id.draw_button_group)).getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, draw.findViewById(R.id.brush_settings_button).getVisibility());

		// The pictures folder cannot be made (a file stands in its place): the message says so.
		saved[0].delete();
		dir.delete();
		dir.createNewFile();
		draw.findViewById(R.id.draw_save_button).performClick();
		// The file is removed right after the click, so later runs find no file in the folder's
		// place.
		dir.delete();
		message = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals("File Not Saved", message.getText().toString());
	}

	@Test
	public void shareWritesMyWorkAndOpensTheChooser() {
		Draw draw = DrawTestSupport.draw();
		View dv = canvas(draw);
		swipe(dv, 20, 100, 80, 100, 140, 100, 200, 100);

		draw.findViewById(R.id.draw_share_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Idling the main looper lets the share work finish; startDraw runs AsyncTasks inline.
		ShadowLooper.idleMainLooper();

		// The spinner was shown while the picture was written, and closed after.
		assertTrue(hasProgressBar(progress.getWindow().getDecorView()));
		assertFalse(progress.isShowing());
		File picture = new File(Environment.getExternalStorageDirectory(), "Android/data/com.torlerex/cache/my_work.jpg");
		assertStrokeIn(picture, dv);
		Intent chooser = shadowOf(draw).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// With no package set, the chooser offers every app that takes the image.
		assertNull(send.getPackage());
	}

	@Test
	public void shareTargetSettingNamesThePackage() {
		ActivityController<Draw> controller = startDraw(null);
		Draw draw = controller.get();
		// Targets 1, 2 and 3 map to these packages in order.
		String[] packages = { "com.whatsapp", "com.instagram.android", "com.facebook.orca" };
		for (int target = 1; target <= 3; target++) {
			PreferenceManager.getDefaultSharedPreferences(draw).edit()
					.putInt("prefs_share_directly_to_key", target).commit();
			draw.findViewById(R.id.draw_share_button).performClick();
			ShadowLooper.idleMainLooper();
			Intent chooser = shadowOf(draw).getNextStartedActivity();
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(packages[target - 1], send.getPackage());
			// Back from the chooser, the share button answers again.
			controller.pause().resume();
		}
	}

	private static boolean hasProgressBar(View v) {
		// A depth-first search of the view tree; it stops at the first ProgressBar found.
		if (v instanceof ProgressBar) {
			return true;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (hasProgressBar(g.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The JPEG has the canvas size, the red stroke along y 100 and the grey canvas below it. */
	private static void assertStrokeIn(File jpeg, View dv) {
		Bitmap picture = BitmapFactory.decodeFile(jpeg.getAbsolutePath());
		assertEquals(dv.getWidth(), picture.getWidth());
		assertEquals(dv.getHeight(), picture.getHeight());
		// x 110 lies on the stroke drawn from 20 to 200 along y 100. JPEG compression shifts
		// colours, so thresholds replace exact values.
		int stroke = picture.getPixel(110, 100);
		assertTrue(Integer.toHexString(stroke), Color.red(stroke) > 200 && Color.green(stroke) < 60 && Color.blue(stroke) < 60);
		int canvas = picture.getPixel(110, 200);
		// The canvas at y 200 must be greyish: red and blue within 20 of each other, with red
		// under 200.
		assertTrue(Integer.toHexString(canvas), Color.red(canvas) < 200 && Math.abs(Color.red(canvas) - Color.blue(canvas)) < 20);
	}
}
