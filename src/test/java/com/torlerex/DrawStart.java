package com.torlerex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: opens Draw in Robolectric as a launcher would and saves its window as
 * target/screens/draw.png. Its name keeps Surefire from running it with the tests; the README's
 * start command names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawStart {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Draw draw = Robolectric.buildActivity(Draw.class, launch).setup().get();
		ShadowLooper.idleMainLooper();

		View window = draw.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));

		File out = new File("target/screens/draw.png");
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("Draw screen saved to " + out.getAbsolutePath());
	}
}
