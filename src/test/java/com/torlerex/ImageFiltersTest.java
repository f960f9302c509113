/*
 * Runs ImageFilters on pictures generated in code under Robolectric's native graphics mode, so the
 * checks read pixel values that were actually drawn. The thirty filter calls are gathered into one
 * list of unary operators, so each general rule is looped over all of them: a fresh output of the
 * same size in ARGB_8888, an untouched input, and results that differ from one another. Separate
 * tests then pin exact pixel rules for negative, BGR, greyscale, blur and convert. Every picture
 * comes from colourful, and pixels flattens a bitmap into an int array so whole pictures compare
 * with array equality.
 */
package com.torlerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules of the FX filters and of convert, on pictures built here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFiltersTest {

	private final ImageFilters filters = new ImageFilters(RuntimeEnvironment.getApplication());

	@Test
	public void everyFilterLeavesItsInputUntouchedAndKeepsItsSize() {
		Bitmap picture = colourful(48, 36);
		// The snapshot is taken before any filter runs and is compared again after each filter, so
		// a filter that writes into its input fails under its own index.
		int[] before = pixels(picture);
		List<UnaryOperator<Bitmap>> all = all();
		for (int i = 0; i < all.size(); i++) {
			Bitmap out = all.get(i).apply(picture);
			assertNotSame("filter " + i, picture, out);
			assertEquals("filter " + i, 48, out.getWidth());
			assertEquals("filter " + i, 36, out.getHeight());
			assertEquals("filter " + i, Bitmap.Config.ARGB_8888, out.getConfig());
			assertArrayEquals("filter " + i, before, pixels(picture));
		}
	}

	@Test
	public void eachFilterLooksDifferentFromTheOthersAndFromThePicture() {
		Bitmap picture = colourful(48, 36);
		List<UnaryOperator<Bitmap>> all = all();
		// Slot 0 holds the unfiltered picture and slot i + 1 holds the result of filter i, so the
		// pairwise loop also catches a filter that returns the picture unchanged.
		int[][] results = new int[all.size() + 1][];
		results[0] = pixels(picture);
		for (int i = 0; i < all.size(); i++) {
			results[i + 1] = pixels(all.get(i).apply(picture));
		}
		for (int i = 0; i < results.length; i++) {
			// Because j starts at i + 1, each unordered pair is compared once: 31 arrays give 31 *
			// 30 / 2 = 465 comparisons.
			for (int j = i + 1; j < results.length; j++) {
				assertFalse("results " + i + " and " + j + " (0 is the picture)", Arrays.equals(results[i], results[j]));
			}
		}
	}

	@Test
	public void negativeTwiceGivesTheOriginal() {
		Bitmap picture = colourful(20, 10);
		Bitmap once = filters.applyNegativeEffect(picture);
		// Without this check, a negative that did nothing would pass the round trip below.
		assertFalse(Arrays.equals(pixels(picture), pixels(once)));
		assertArrayEquals(pixels(picture), pixels(filters.applyNegativeEffect(once)));
	}

	@Test
	public void bgrSwapsRedAndBlue() {
		Bitmap picture = colourful(20, 10);
		int[] in = pixels(picture), out = pixels(filters.applyBGREffect(picture));
		for (int i = 0; i < in.length; i++) {
			// The expected pixel is rebuilt with the red and blue arguments swapped, while alpha
			// and green are carried over unchanged.
			assertEquals(Color.argb(Color.alpha(in[i]), Color.blue(in[i]), Color.green(in[i]), Color.red(in[i])), out[i]);
		}
	}

	@Test
	public void greyscaleHasEqualChannels() {
		int[] out = pixels(filters.applyGreyscaleEffect(colourful(20, 10)));
		for (int p : out) {
			assertTrue(Integer.toHexString(p), Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
		}
		// Equal channels alone would pass for a flat output. In a 20 by 10 picture the first pixel
		// is rgb(0, 0, 30) and the last is rgb(255, 255, 30), so their greys must differ.
		assertTrue(out[0] != out[out.length - 1]);
	}

	@Test
	public void blurOfAUniformPictureStaysUniform() {
		Bitmap plain = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		plain.eraseColor(0xFF336699);
		// Every pixel has the same colour, so exact equality everywhere, borders included, means
		// the blur neither shifts the colour nor darkens the edges.
		for (int p : pixels(filters.applyGaussianBlurEffect(5f, plain))) {
			assertEquals(0xFF336699, p);
		}
	}

	@Test
	public void convertGivesAnIndependentCopy() {
		Bitmap picture = colourful(20, 10);
		int[] before = pixels(picture);
		Bitmap copy = filters.convert(picture, Bitmap.Config.ARGB_8888);
		assertNotSame(picture, copy);
		assertEquals(Bitmap.Config.ARGB_8888, copy.getConfig());
		// The source is erased and recycled after copying, so the copy's pixels can only match the
		// snapshot if they do not share the source's memory.
		picture.eraseColor(Color.BLACK);
		picture.recycle();
		assertArrayEquals(before, pixels(copy));
	}

	// ---- helpers ----

	// the 30 filters in Draw's FX order (1 to 30), with the arguments Draw passes
	private List<UnaryOperator<Bitmap>> all() {
		ImageFilters f = filters;
		// Colour dodge takes two bitmaps and is given the same picture as both. Indexes in the
		// failure messages are zero-based, one less than Draw's FX numbers.
		return Arrays.<UnaryOperator<Bitmap>> asList(f::applyGreyscaleEffect, f::applySepiaEffect,
				f::applyNegativeEffect, b -> f.applyGaussianBlurEffect(5f, b), f::applySketchEffect,
				f::applySharpenFilter, f::applyEmbose, f::applyColorBurn, b -> f.applyColorDodge(b, b),
				f::applyVividLight, f::applyPastelFilter, f::applyLomo1Effect, f::applyLomo2Effect,
				f::applyPolaroidEffect, f::applyBurntWoodEffect, f::applyVintage1Effect,
				f::applyVintage2Effect, f::applyVintage3Effect, f::applyVintage4Effect, f::applyBGREffect,
				f::applyLomo3Effect, f::applyTest1Effect, f::applyTest2Effect, f::applyTest3Effect,
				f::applyTest4Effect, f::applyTest5Effect, f::applyTest6Effect, f::applyTest7Effect,
				f::applyTest8Effect, f::applyTest9Effect);
	}

	// red across, green down and a blue checker: every channel varies, with edges
	private static Bitmap colourful(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// For example, in a 48 by 36 picture pixel (47, 35) gets red 255, green 255 and
				// blue (11 + 8) % 2 * 200 + 30 = 230. Dividing by w - 1 and h - 1 needs both sides
				// to be at least 2.
				b.setPixel(x, y, Color.rgb(x * 255 / (w - 1), y * 255 / (h - 1), (x / 4 + y / 4) % 2 * 200 + 30));
			}
		}
		return b;
	}

	private static int[] pixels(Bitmap b) {
		// Rows are stored one after another with a stride equal to the width, so pixel (x, y) sits
		// at index y * width + x.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}
}
