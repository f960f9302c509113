package com.torlerex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;

/**
 * The photo filters of the FX list.<br>
 * Every effect reads the picture's pixels, works on them as plain ARGB int arrays and returns a
 * new ARGB_8888 bitmap of the same size; the picture passed in is never changed. The effects that
 * lay a texture scale one of the filter drawables to the picture and blend it over the result.
 */
public class ImageFilters {

	// blend modes of blendChannel
	private static final int MULTIPLY = 0;
	private static final int SCREEN = 1;
	private static final int OVERLAY = 2;
	private static final int BURN = 3;
	private static final int DODGE = 4;
	private static final int VIVID = 5;

	private Context context;

	public ImageFilters(Context context) {
		this.context = context;
	}

	/**
	 * An independent copy of the bitmap in the given config. The caller may recycle the source
	 * right after, so the copy never shares it.
	 */
	public Bitmap convert(Bitmap bitmap, Bitmap.Config config) {
		return bitmap.copy(config, true);
	}

	/** Luminance in all three channels. */
	public Bitmap applyGreyscaleEffect(Bitmap src) {
		int[] px = pixelsOf(src);
		greyscale(px);
		return bitmapOf(src, px);
	}

	/** Brown toned old photo (the classic sepia matrix). */
	public Bitmap applySepiaEffect(Bitmap src) {
		int[] px = pixelsOf(src);
		matrix(px, new float[] {
				0.393f, 0.769f, 0.189f, 0, 0,
				0.349f, 0.686f, 0.168f, 0, 0,
				0.272f, 0.534f, 0.131f, 0, 0,
				0, 0, 0, 1, 0 });
		return bitmapOf(src, px);
	}

	/** Each colour channel inverted, alpha kept: applied twice it gives the picture back. */
	public Bitmap applyNegativeEffect(Bitmap src) {
		int[] px = pixelsOf(src);
		for (int i = 0; i < px.length; i++) {
			px[i] ^= 0x00FFFFFF;
		}
		return bitmapOf(src, px);
	}

	/** Gaussian blur reaching radius pixels to each side (0 or less: a plain copy). */
	public Bitmap applyGaussianBlurEffect(float radius, Bitmap src) {
		return bitmapOf(src, blur(pixelsOf(src), src.getWidth(), src.getHeight(), radius));
	}

	/** Pencil sketch: the grey picture dodged by its blurred negative, dark lines on white. */
	public Bitmap applySketchEffect(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = pixelsOf(src);
		greyscale(px);
		int[] layer = px.clone();
		for (int i = 0; i < layer.length; i++) {
			layer[i] = 0xFF000000 | (~layer[i] & 0x00FFFFFF);
		}
		float radius = Math.max(1.5f, Math.min(6f, Math.min(w, h) / 100f));
		blend(px, blur(layer, w, h, radius), DODGE, 1f);
		return bitmapOf(src, px);
	}

	/** Sharpened edges (3x3 sharpen kernel). */
	public Bitmap applySharpenFilter(Bitmap src) {
		return bitmapOf(src, convolve(pixelsOf(src), src.getWidth(), src.getHeight(),
				new float[] { 0, -1, 0, -1, 5, -1, 0, -1, 0 }, 0));
	}

	/** Grey relief: the luminance through an emboss kernel on a mid grey. */
	public Bitmap applyEmbose(Bitmap src) {
		int[] px = pixelsOf(src);
		greyscale(px);
		return bitmapOf(src, convolve(px, src.getWidth(), src.getHeight(),
				new float[] { -1, -1, 0, -1, 0, 1, 0, 1, 1 }, 128));
	}

	/** Colour burn of the picture by a lightened copy of itself: deep, contrasty shadows. */
	public Bitmap applyColorBurn(Bitmap src) {
		int[] px = pixelsOf(src);
		int[] layer = px.clone();
		matrix(layer, scaleMatrix(0.5f, 0.5f, 0.5f, 127.5f, 127.5f, 127.5f));
		blend(px, layer, BURN, 1f);
		return bitmapOf(src, px);
	}

	/** Colour dodge of the first picture by the second (scaled to the first when sizes differ). */
	public Bitmap applyColorDodge(Bitmap src, Bitmap layer) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = pixelsOf(src);
		blend(px, resample(pixelsOf(layer), layer.getWidth(), layer.getHeight(), w, h), DODGE, 1f);
		return bitmapOf(src, px);
	}

	/** Vivid light of the picture with itself: darks burnt darker, lights dodged lighter. */
	public Bitmap applyVividLight(Bitmap src) {
		int[] px = pixelsOf(src);
		blend(px, px.clone(), VIVID, 0.7f);
		return bitmapOf(src, px);
	}

	/** Soft pastel: much less saturation, washed towards white with a touch of pink. */
	public Bitmap applyPastelFilter(Bitmap src) {
		int[] px = pixelsOf(src);
		matrix(px, saturationMatrix(0.45f));
		matrix(px, scaleMatrix(0.62f, 0.6f, 0.62f, 105, 95, 95));
		return bitmapOf(src, px);
	}

	/** Lomo: strong saturation and contrast, dark corners and the lomo 1 texture in overlay. */
	public Bitmap applyLomo1Effect(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = pixelsOf(src);
		matrix(px, saturationMatrix(1.6f));
		int[] s = sCurve(0.8f);
		lut(px, s, s, s);
		vignette(px, w, h, 0.75f);
		overlayTexture(px, w, h, R.drawable.lomo_1_filter, OVERLAY, 0.5f);
		return bitmapOf(src, px);
	}

	/** Cross processed lomo: hard red and green curves, flat yellowish blue, lomo 2 texture. */
	public Bitmap applyLomo2Effect(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = pixelsOf(src);
		int[] blue = new int[256];
		for (int v = 0; v < 256; v++) {
			blue[v] = 45 + v * 150 / 255;
		}
		lut(px, sCurve(1f), sCurve(0.5f), blue);
		vignette(px, w, h, 0.4f);
		overlayTexture(px, w, h, R.drawable.lomo_2_filter, MULTIPLY, 0.4f);
		return bitmapOf(src, px);
	}

	/** Warm lomo: saturated, red raised, blue cut and a deep round vignette. */
	public Bitmap applyLomo3Effect(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = pixelsOf(src);
		matrix(px, saturationMatrix(1.3f));
		matrix(px, scaleMatrix(1.25f, 1.1f, 0.85f, 10, 10, 0));
		vignette(px, w, h, 1.1f);
		return bitmapOf(src, px);
	}

	/** Instant photo: faded warm colours inside a white border with a wider bottom edge. */
	public Bitmap applyPolaroidEffect(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = pixelsOf(src);
		matrix(px, saturationMatrix(0.8f));
		matrix(px, scaleMatrix(0.82f, 0.8f, 0.72f, 40, 35, 30));
		int border = Math.min(w, h) / 20;
		int bottom = Math.min(border * 3, h / 4);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (x < border || x >= w - border || y < border || y >= h - bottom) {
					px[y * w + x] = 0xFFF8F6EE;
				}
			}
		}
		return bitmapOf(src, px);
	}

	/** Burnt wood: dark brown tones, scorched edges and the burnt wood texture multiplied in. */
	public Bitmap applyBurntWoodEffect(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = pixelsOf(src);
		greyscale(px);
		matrix(px, scaleMatrix(1.15f, 0.78f, 0.45f, -10, -15, -10));
		vignette(px, w, h, 0.9f);
		overlayTexture(px, w, h, R.drawable.burnt_wood_filter, MULTIPLY, 0.6f);
		return bitmapOf(src, px);
	}

	/** Vintage: warm faded colours, light vignette and the vintage 1 texture screened on. */
	public Bitmap applyVintage1Effect(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = pixelsOf(src);
		matrix(px, saturationMatrix(0.7f));
		matrix(px, scaleMatrix(0.9f, 0.85f, 0.7f, 30, 20, 15));
		vignette(px, w, h, 0.3f);
		overlayTexture(px, w, h, R.drawable.vintage_1_filter, SCREEN, 0.45f);
		return bitmapOf(src, px);
	}

	/** Yellowed print: little saturation, weak blue, lifted blacks and low contrast. */
	public Bitmap applyVintage2Effect(Bitmap src) {
		int[] px = pixelsOf(src);
		matrix(px, saturationMatrix(0.55f));
		matrix(px, scaleMatrix(0.8f, 0.78f, 0.55f, 45, 40, 10));
		return bitmapOf(src, px);
	}

	/** Split toned print: teal shadows and cream highlights. */
	public Bitmap applyVintage3Effect(Bitmap src) {
		int[] px = pixelsOf(src);
		for (int i = 0; i < px.length; i++) {
			int tone = mix(0xFF004650, 0xFFFFF0C8, luminance(px[i]) / 255f);
			px[i] = (px[i] & 0xFF000000) | (mix(px[i], tone, 0.45f) & 0x00FFFFFF);
		}
		return bitmapOf(src, px);
	}

	/** Faded rose print with film grain and soft dark corners. */
	public Bitmap applyVintage4Effect(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = pixelsOf(src);
		matrix(px, scaleMatrix(0.75f, 0.7f, 0.72f, 60, 30, 40));
		grain(px, 14);
		vignette(px, w, h, 0.5f);
		return bitmapOf(src, px);
	}

	/** Red and blue channels swapped. */
	public Bitmap applyBGREffect(Bitmap src) {
		int[] px = pixelsOf(src);
		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			px[i] = (p & 0xFF00FF00) | ((p >> 16) & 0xFF) | ((p & 0xFF) << 16);
		}
		return bitmapOf(src, px);
	}

	/** Channels turned round: red takes green, green takes blue, blue takes red. */
	public Bitmap applyTest1Effect(Bitmap src) {
		int[] px = pixelsOf(src);
		matrix(px, new float[] {
				0, 1, 0, 0, 0,
				0, 0, 1, 0, 0,
				1, 0, 0, 0, 0,
				0, 0, 0, 1, 0 });
		return bitmapOf(src, px);
	}

	/** Posterize: four levels per channel. */
	public Bitmap applyTest2Effect(Bitmap src) {
		int[] px = pixelsOf(src);
		int[] levels = new int[256];
		for (int v = 0; v < 256; v++) {
			levels[v] = Math.min(3, v / 64) * 85;
		}
		lut(px, levels, levels, levels);
		return bitmapOf(src, px);
	}

	/** Solarize: channel values above the middle inverted. */
	public Bitmap applyTest3Effect(Bitmap src) {
		int[] px = pixelsOf(src);
		int[] solar = new int[256];
		for (int v = 0; v < 256; v++) {
			solar[v] = v < 128 ? v : 255 - v;
		}
		lut(px, solar, solar, solar);
		return bitmapOf(src, px);
	}

	/** Threshold: black or white by luminance. */
	public Bitmap applyTest4Effect(Bitmap src) {
		int[] px = pixelsOf(src);
		for (int i = 0; i < px.length; i++) {
			px[i] = (px[i] & 0xFF000000) | (luminance(px[i]) >= 128 ? 0x00FFFFFF : 0);
		}
		return bitmapOf(src, px);
	}

	/** Brighter and more contrast. */
	public Bitmap applyTest5Effect(Bitmap src) {
		int[] px = pixelsOf(src);
		float c = 1.5f, offset = 128 * (1 - c) + 30;
		matrix(px, scaleMatrix(c, c, c, offset, offset, offset));
		return bitmapOf(src, px);
	}

	/** Cyanotype: the luminance mapped from deep blue to pale cyan. */
	public Bitmap applyTest6Effect(Bitmap src) {
		int[] px = pixelsOf(src);
		for (int i = 0; i < px.length; i++) {
			int tone = mix(0xFF00204A, 0xFFCCF2FF, luminance(px[i]) / 255f);
			px[i] = (px[i] & 0xFF000000) | (tone & 0x00FFFFFF);
		}
		return bitmapOf(src, px);
	}

	/** Colour splash: reds kept, every other colour turned to high contrast black and white. */
	public Bitmap applyTest7Effect(Bitmap src) {
		int[] px = pixelsOf(src);
		int[] contrast = sCurve(1f);
		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
			int grey = contrast[luminance(p)];
			float keep = Math.max(0f, Math.min(1f, (r - Math.max(g, b) - 20) / 60f));
			px[i] = mix((p & 0xFF000000) | grey * 0x010101, p, keep);
		}
		return bitmapOf(src, px);
	}

	/** Saturation more than doubled. */
	public Bitmap applyTest8Effect(Bitmap src) {
		int[] px = pixelsOf(src);
		matrix(px, saturationMatrix(2.2f));
		return bitmapOf(src, px);
	}

	/** Hue turned by 90 degrees (rotation of the YIQ colour plane, brightness kept). */
	public Bitmap applyTest9Effect(Bitmap src) {
		int[] px = pixelsOf(src);
		double cos = Math.cos(Math.PI / 2), sin = Math.sin(Math.PI / 2);
		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
			double y = 0.299 * r + 0.587 * g + 0.114 * b;
			double ci = 0.596 * r - 0.274 * g - 0.322 * b;
			double cq = 0.211 * r - 0.523 * g + 0.312 * b;
			double ri = ci * cos - cq * sin, rq = ci * sin + cq * cos;
			px[i] = pack(p, (float) (y + 0.956 * ri + 0.621 * rq), (float) (y - 0.272 * ri - 0.647 * rq),
					(float) (y - 1.106 * ri + 1.703 * rq));
		}
		return bitmapOf(src, px);
	}

	// ---- helpers ----

	// the bitmap's pixels, row after row, unpremultiplied ARGB
	private static int[] pixelsOf(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		return px;
	}

	// a new ARGB_8888 bitmap of src's size and density holding the pixels
	private static Bitmap bitmapOf(Bitmap src, int[] px) {
		int w = src.getWidth(), h = src.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(px, 0, w, 0, 0, w, h);
		out.setDensity(src.getDensity());
		return out;
	}

	// 0..255, rounded
	private static int clamp(float v) {
		return v <= 0 ? 0 : v >= 255 ? 255 : (int) (v + 0.5f);
	}

	// the alpha of alphaFrom with the given colour channels
	private static int pack(int alphaFrom, float r, float g, float b) {
		return (alphaFrom & 0xFF000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}

	private static int luminance(int p) {
		return (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF) + 500) / 1000;
	}

	private static void greyscale(int[] px) {
		for (int i = 0; i < px.length; i++) {
			px[i] = (px[i] & 0xFF000000) | luminance(px[i]) * 0x010101;
		}
	}

	// each channel (alpha too) of p moved towards q by f (0..1)
	private static int mix(int p, int q, float f) {
		int out = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = (p >>> shift) & 0xFF, b = (q >>> shift) & 0xFF;
			out |= clamp(a + (b - a) * f) << shift;
		}
		return out;
	}

	// a colour matrix in ColorMatrix's 4x5 layout on the colour channels; alpha is kept
	private static void matrix(int[] px, float[] m) {
		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			int a = (p >>> 24), r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
			px[i] = pack(p, m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4],
					m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9],
					m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
		}
	}

	private static float[] saturationMatrix(float saturation) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(saturation);
		return cm.getArray();
	}

	// each channel scaled, then offset
	private static float[] scaleMatrix(float r, float g, float b, float ro, float go, float bo) {
		return new float[] {
				r, 0, 0, 0, ro,
				0, g, 0, 0, go,
				0, 0, b, 0, bo,
				0, 0, 0, 1, 0 };
	}

	// a lookup table for each colour channel
	private static void lut(int[] px, int[] r, int[] g, int[] b) {
		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			px[i] = (p & 0xFF000000) | (r[(p >> 16) & 0xFF] << 16) | (g[(p >> 8) & 0xFF] << 8) | b[p & 0xFF];
		}
	}

	// an S shaped contrast curve, amount 0 (straight) to 1 (smoothstep)
	private static int[] sCurve(float amount) {
		int[] curve = new int[256];
		for (int v = 0; v < 256; v++) {
			float x = v / 255f;
			curve[v] = clamp(255 * (x + (x * x * (3 - 2 * x) - x) * amount));
		}
		return curve;
	}

	// a 3x3 kernel (row by row) plus offset on the colour channels; edges are clamped, alpha kept
	private static int[] convolve(int[] px, int w, int h, float[] k, float offset) {
		int[] out = new int[px.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float r = offset, g = offset, b = offset;
				for (int j = 0; j < 9; j++) {
					int xx = Math.max(0, Math.min(w - 1, x + j % 3 - 1));
					int yy = Math.max(0, Math.min(h - 1, y + j / 3 - 1));
					int p = px[yy * w + xx];
					r += k[j] * ((p >> 16) & 0xFF);
					g += k[j] * ((p >> 8) & 0xFF);
					b += k[j] * (p & 0xFF);
				}
				out[y * w + x] = pack(px[y * w + x], r, g, b);
			}
		}
		return out;
	}

	// separable gaussian blur of the colour channels (sigma radius / 2); edges clamped, alpha kept
	private static int[] blur(int[] px, int w, int h, float radius) {
		int reach = (int) Math.ceil(radius);
		if (reach < 1) {
			return px.clone();
		}
		double sigma = Math.max(0.5, radius / 2.0), sum = 0;
		double[] k = new double[2 * reach + 1];
		for (int j = -reach; j <= reach; j++) {
			k[j + reach] = Math.exp(-j * j / (2 * sigma * sigma));
			sum += k[j + reach];
		}
		for (int j = 0; j < k.length; j++) {
			k[j] /= sum;
		}
		int[] tmp = new int[px.length], out = new int[px.length];
		blurPass(px, tmp, w, h, k, 1, 0);
		blurPass(tmp, out, w, h, k, 0, 1);
		return out;
	}

	// one direction (dx, dy) of the blur
	private static void blurPass(int[] in, int[] out, int w, int h, double[] k, int dx, int dy) {
		int reach = k.length / 2;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double r = 0, g = 0, b = 0;
				for (int j = -reach; j <= reach; j++) {
					int xx = Math.max(0, Math.min(w - 1, x + j * dx));
					int yy = Math.max(0, Math.min(h - 1, y + j * dy));
					int p = in[yy * w + xx];
					double f = k[j + reach];
					r += f * ((p >> 16) & 0xFF);
					g += f * ((p >> 8) & 0xFF);
					b += f * (p & 0xFF);
				}
				out[y * w + x] = pack(in[y * w + x], (float) r, (float) g, (float) b);
			}
		}
	}

	// one channel of base (a) blended with one channel of layer (b)
	private static float blendChannel(int mode, int a, int b) {
		switch (mode) {
		case MULTIPLY:
			return a * b / 255f;
		case SCREEN:
			return 255 - (255 - a) * (255 - b) / 255f;
		case OVERLAY:
			return a < 128 ? 2 * a * b / 255f : 255 - 2 * (255 - a) * (255 - b) / 255f;
		case BURN:
			return b == 0 ? 0 : 255 - (255 - a) * 255f / b;
		case DODGE:
			return b == 255 ? 255 : a * 255f / (255 - b);
		default: // VIVID
			return b < 128 ? blendChannel(BURN, a, 2 * b) : blendChannel(DODGE, a, 2 * (b - 128));
		}
	}

	// layer blended over base in place, weighted by opacity and the layer's alpha; base alpha kept
	private static void blend(int[] base, int[] layer, int mode, float opacity) {
		for (int i = 0; i < base.length; i++) {
			float f = opacity * (layer[i] >>> 24) / 255f;
			base[i] = pack(base[i], blendShifted(mode, base[i], layer[i], 16, f),
					blendShifted(mode, base[i], layer[i], 8, f), blendShifted(mode, base[i], layer[i], 0, f));
		}
	}

	// the channel at shift of p blended with the one of q, moved from p's value by f (0..1)
	private static float blendShifted(int mode, int p, int q, int shift, float f) {
		int a = (p >> shift) & 0xFF;
		float mixed = Math.max(0f, Math.min(255f, blendChannel(mode, a, (q >> shift) & 0xFF)));
		return a + (mixed - a) * f;
	}

	// pixels of tw x th bilinearly scaled to w x h
	private static int[] resample(int[] t, int tw, int th, int w, int h) {
		if (tw == w && th == h) {
			return t;
		}
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			float fy = Math.max(0f, Math.min(th - 1f, (y + 0.5f) * th / h - 0.5f));
			int y0 = (int) fy, y1 = Math.min(y0 + 1, th - 1);
			for (int x = 0; x < w; x++) {
				float fx = Math.max(0f, Math.min(tw - 1f, (x + 0.5f) * tw / w - 0.5f));
				int x0 = (int) fx, x1 = Math.min(x0 + 1, tw - 1);
				out[y * w + x] = mix(mix(t[y0 * tw + x0], t[y0 * tw + x1], fx - x0),
						mix(t[y1 * tw + x0], t[y1 * tw + x1], fx - x0), fy - y0);
			}
		}
		return out;
	}

	// the texture drawable scaled to w x h and blended over the pixels
	private void overlayTexture(int[] px, int w, int h, int resId, int mode, float opacity) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap texture = BitmapFactory.decodeResource(context.getResources(), resId, options);
		int[] t = resample(pixelsOf(texture), texture.getWidth(), texture.getHeight(), w, h);
		texture.recycle();
		blend(px, t, mode, opacity);
	}

	// darkened towards the corners: by strength at a corner, falling off fast towards the centre
	private static void vignette(int[] px, int w, int h, float strength) {
		float cx = (w - 1) / 2f, cy = (h - 1) / 2f, far = cx * cx + cy * cy;
		if (far == 0) {
			return;
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float d = ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / far;
				float f = Math.max(0f, 1 - strength * d * d);
				int p = px[y * w + x];
				px[y * w + x] = pack(p, ((p >> 16) & 0xFF) * f, ((p >> 8) & 0xFF) * f, (p & 0xFF) * f);
			}
		}
	}

	// film grain: the same pseudo random brightness change (-amount..amount) for a pixel every time
	private static void grain(int[] px, int amount) {
		for (int i = 0; i < px.length; i++) {
			int n = i * 0x9E3779B1;
			n ^= n >>> 15;
			n *= 0x85EBCA77;
			n ^= n >>> 13;
			int d = (n & 0xFF) * 2 * amount / 255 - amount;
			int p = px[i];
			px[i] = pack(p, ((p >> 16) & 0xFF) + d, ((p >> 8) & 0xFF) + d, (p & 0xFF) + d);
		}
	}
}
