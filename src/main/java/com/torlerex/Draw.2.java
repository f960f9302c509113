package com.torlerex;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

/**
 * Drawing screen that keeps the stroke and text undo/redo lists, the background, filter and frame
 * bitmaps, and the panel that lists frames, patterns or filters.
 */
public class Draw extends Activity implements PaintSettings.OnColorChangedListener, TextSettings.OnTextChangedListener {

	private DrawingView dv;
	private ImageFilters imageFilters;
	private Button drawPaintBrush;
	private Button drawTextButton;
	private Toast toastMessage;
	private ImageButton drawEraserButton;
	private ImageButton drawDeleteButton;
	private Bitmap filteredImage = null;
	private Bitmap frameImage = null;
	private boolean exit = false;
	private LinearLayout drawBackgroundImagesLinearlayout;
	private LinearLayout scaleLinearLayout = null;
	private ImageButton drawScaleButton;
	private ImageButton drawUndoButton;
	private ImageButton drawRedoButton;
	private ImageButton drawUndoTextButton;
	private ImageButton drawRedoTextButton;

	private ArrayList<Stroke> undonePaths = new ArrayList<Stroke>();
	private ArrayList<Stroke> redoPaths = new ArrayList<Stroke>();
	private ArrayList<TextStroke> undoTextPaths = new ArrayList<TextStroke>();
	private ArrayList<TextStroke> redoTextPaths = new ArrayList<TextStroke>();
	private ArrayList<StoreText> textPaths = new ArrayList<StoreText>();

	FrameLayout drawScaleButtonFrameLayout;

	Canvas cacheCanvas = null;

	/**
	 * Recycles the previous filtered bitmap first, so only one filtered copy is held at a time.
	 * Case 0 leaves filteredImage null and just redraws. A number outside 0..30 also leaves it
	 * null but does not redraw.
	 */
	private void applyImageFilter(int currentFilterNumber) {
		if (filteredImage != null) {
			filteredImage.recycle();
			filteredImage = null;
		}
		switch (currentFilterNumber) {
		case 0:
			dv.invalidate();
			break;
		case 1:
			filteredImage = imageFilters.applyGreyscaleEffect(dv.backgroundImage);
			break;
		case 2:
			filteredImage = imageFilters.applySepiaEffect(dv.backgroundImage);
			break;
		case 3:
			filteredImage = imageFilters.applyNegativeEffect(dv.backgroundImage);
			break;
		case 4:
			filteredImage = imageFilters.applyGaussianBlurEffect(5f, dv.backgroundImage);
			break;
		case 5:
			filteredImage = imageFilters.applySketchEffect(dv.backgroundImage);
			break;
		case 6:
			filteredImage = imageFilters.applySharpenFilter(dv.backgroundImage);
			break;
		case 7:
			filteredImage = imageFilters.applyEmbose(dv.backgroundImage);
			break;
		case 8:
			filteredImage = imageFilters.applyColorBurn(dv.backgroundImage);
			break;
		case 9:
			// The background is passed as both arguments.
			filteredImage = imageFilters.applyColorDodge(dv.backgroundImage, dv.backgroundImage);
			break;
		case 10:
			filteredImage = imageFilters.applyVividLight(dv.backgroundImage);
			break;
		case 11:
			filteredImage = imageFilters.applyPastelFilter(dv.backgroundImage);
			break;
		case 12:
			filteredImage = imageFilters.applyLomo1Effect(dv.backgroundImage);
			break;
		case 13:
			filteredImage = imageFilters.applyLomo2Effect(dv.backgroundImage);
			break;
		case 14:
			filteredImage = imageFilters.applyPolaroidEffect(dv.backgroundImage);
			break;
		case 15:
			filteredImage = imageFilters.applyBurntWoodEffect(dv.backgroundImage);
			break;
		case 16:
			filteredImage = imageFilters.applyVintage1Effect(dv.backgroundImage);
			break;
		case 17:
			filteredImage = imageFilters.applyVintage2Effect(dv.backgroundImage);
			break;
		case 18:
			filteredImage = imageFilters.applyVintage3Effect(dv.backgroundImage);
			break;
		case 19:
			filteredImage = imageFilters.applyVintage4Effect(dv.backgroundImage);
			break;
		case 20:
			filteredImage = imageFilters.applyBGREffect(dv.backgroundImage);
			break;
		case 21:
			filteredImage = imageFilters.applyLomo3Effect(dv.backgroundImage);
			break;
		case 22:
			filteredImage = imageFilters.applyTest1Effect(dv.backgroundImage);
			break;
		case 23:
			filteredImage = imageFilters.applyTest2Effect(dv.backgroundImage);
			break;
		case 24:
			filteredImage = imageFilters.applyTest3Effect(dv.backgroundImage);
			break;
		case 25:
			filteredImage = imageFilters.applyTest4Effect(dv.backgroundImage);
			break;
		case 26:
			filteredImage = imageFilters.applyTest5Effect(dv.backgroundImage);
			break;
		case 27:
			filteredImage = imageFilters.applyTest6Effect(dv.backgroundImage);
			break;
		case 28:
			filteredImage = imageFilters.applyTest7Effect(dv.backgroundImage);
			break;
		case 29:
			filteredImage = imageFilters.applyTest8Effect(dv.backgroundImage);
			break;
		case 30:
			filteredImage = imageFilters.applyTest9Effect(dv.backgroundImage);
			break;
		}
		// A redraw is only requested when a filter produced a bitmap.
		if (filteredImage != null) {
			dv.invalidate();
		}
	}

	RelativeLayout drawRelativelayoutBackgroundImages;
	private Boolean isPatternDisplay = false;
	private Boolean isFrameDisplay = false;
	private Boolean isFXMode = false;
	private Boolean isTextMode = false;
	private Boolean isDrawMode = false;
	private Boolean isScaleMode = false;

	// This method clears the Frame, Pattern and FX if already there in the Layout before displaying again.
	private void ClearFXPatternFrameLayout() {
		if (isFrameDisplay) {
			ClearFrameLayout();
		} else if (isPatternDisplay) {
			ClearPatternLayout();
		} else if (isFXMode) {
			ClearFXLayout();
		}
	}

	private void ClearFrameLayout() {
		drawRelativelayoutBackgroundImages.setVisibility(View.GONE);
		isFrameDisplay = false;
		// One pass per entry in frameImages. Each pass looks up the first row still holding these
		// ids, because the rows from earlier passes have been removed. A row whose image is not a
		// BitmapDrawable is left in place, so later passes find it again.
		for (int i = 0; i < frameImages.length; i++) {
			ImageView tempImageView = (ImageView) drawBackgroundImagesLinearlayout.findViewById(R.id.imageBackgroundRowImage);
			TextView tempTextView = (TextView) drawBackgroundImagesLinearlayout.findViewById(R.id.textBackgroundRowImage);
			Drawable drawable = tempImageView.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				bitmap.recycle();
				ViewParent vwParent = tempImageView.getParent();
				if (vwParent instanceof ViewManager) {
					ViewManager viewParent = (ViewManager) vwParent;
					viewParent.removeView(tempImageView);
				}
				vwParent = tempTextView.getParent();
				if (vwParent instanceof ViewManager) {
					ViewManager viewParent = (ViewManager) vwParent;
					viewParent.removeView(tempTextView);
				}
			}
		}
	}

	private void ClearPatternLayout() {
		drawRelativelayoutBackgroundImages.setVisibility(View.GONE);
		isPatternDisplay = false;
		// Same lookup as the frame panel, with one pass per entry in backgroundImages.
		for (int i = 0; i < backgroundImages.length; i++) {
			ImageView tempImageView = (ImageView) drawBackgroundImagesLinearlayout.findViewById(R.id.imageBackgroundRowImage);
			TextView tempTextView = (TextView) drawBackgroundImagesLinearlayout.findViewById(R.id.textBackgroundRowImage);
			Drawable drawable = tempImageView.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				bitmap.recycle();
				ViewParent vwParent = tempImageView.getParent();
				if (vwParent instanceof ViewManager) {
					ViewManager viewParent = (ViewManager) vwParent;
					viewParent.removeView(tempImageView);
				}
				vwParent = tempTextView.getParent();
				if (vwParent instanceof ViewManager) {
					ViewManager viewParent = (ViewManager) vwParent;
					viewParent.removeView(tempTextView);
				}
			}
		}
	}

	private void ClearFXLayout() {
		drawRelativelayoutBackgroundImages.setVisibility(View.GONE);
		isFXMode = false;
		// Same lookup as the frame panel, with one pass per entry in imageFilterName.
		for (int i = 0; i < imageFilterName.length; i++) {
			ImageView tempImageView = (ImageView) drawBackgroundImagesLinearlayout.findViewById(R.id.imageBackgroundRowImage);
			TextView tempTextView = (TextView) drawBackgroundImagesLinearlayout.findViewById(R.id.textBackgroundRowImage);
			Drawable drawable = tempImageView.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				bitmap.recycle();
				ViewParent vwParent = tempImageView.getParent();
				if (vwParent instanceof ViewManager) {
					ViewManager viewParent = (ViewManager) vwParent;
					viewParent.removeView(tempImageView);
				}
				vwParent = tempTextView.getParent();
				if (vwParent instanceof ViewManager) {
					ViewManager viewParent = (ViewManager) vwParent;
					viewParent.removeView(tempTextView);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// A second press within 3000 ms of the first finishes the activity. Otherwise the delayed
		// runnable resets the flag.
		if (exit) {
			if (toastMessage != null) {
				toastMessage.cancel();
			}
			finish();
		} else {
			displayMessageToUser("Press Back again to Exit.");
			exit = true;
			// The Handler is bound to the thread that calls onBackPressed, so the reset runs
			// there.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					exit = false;
				}
			}, 3000);
		}
	}

	/**
	 * Returns a power of two that keeps both halved sides above the requested size. For example,
	 * 2000x1500 with a 500x500 request gives halves 1000 and 750. 1000/1 > 500 and 750/1 > 500, so
	 * the size becomes 2. 1000/2 = 500 is not above 500, so 2 is returned. Returns 1 when the
	 * image already fits in both sides.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Both sides must stay above the request, so the loop stops as soon as either one
			// would drop to it.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromResource(android.content.res.Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads outWidth and outHeight and allocates no pixels, so the sample
		// size can be worked out before the full decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inDither = false;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// This must be reset before the second decode, or that call returns no bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static Bitmap decodeSampledBitmapFromFile(String absoulutePath, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(absoulutePath, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// File images are always at least halved, even when calculateInSampleSize finds they
		// already fit.
		if (options.inSampleSize == 1) {
			options.inSampleSize = 2;
		}
		options.inDither = false;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(absoulutePath, options);
	}

	/**
	 * Empties every undo, redo and text list and clears both canvases. It hides the edit controls
	 * and leaves scale mode, then re-selects the current tool.
	 */
	private void clearPaintAndText() {
		textPaths.clear();
		undoTextPaths.clear();
		redoTextPaths.clear();
		undonePaths.clear();
		redoPaths.clear();
		dv.mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		dv.invalidate();
		drawUndoButton.setVisibility(View.GONE);
		drawRedoButton.setVisibility(View.GONE);
		drawRedoTextButton.setVisibility(View.GONE);
		drawUndoTextButton.setVisibility(View.GONE);
		drawEraserButton.setVisibility(View.GONE);
		drawScaleButtonFrameLayout.setVisibility(View.GONE);
		isScaleMode = false;
		drawScaleButton.setBackgroundColor(Color.WHITE);
		scaleLinearLayout.setVisibility(View.GONE);
		drawDeleteButton.setVisibility(View.GONE);
		// The mode flags are set after performClick, so they hold whatever the click handler did
		// to them.
		if (isTextMode) {
			drawTextButton.performClick();
			isDrawMode = false;
			isTextMode = true;
		} else {
			drawPaintBrush.performClick();
			isDrawMode = true;
			isTextMode = false;
		}
	}

	/**
	 * Recycles and drops the background, filtered and frame bitmaps, then redraws without them.
	 * The null checks keep a repeated call from recycling twice.
	 */
	private void clearBackgroundImage() {
		if (dv.backgroundImage != null) {
			dv.backgroundImage.recycle();
			dv.backgroundImage = null;
		}
		if (filteredImage != null) {
			filteredImage.recycle();
			filteredImage = null;
		}
		if (frameImage != null) {
			frameImage.recycle();
			frameImage = null;
		}
		dv.invalidate();
		// Re-selects the current tool, with the flags fixed after the click as in
		// clearPaintAndText.
		if (isTextMode) {
			drawTextButton.performClick();
			isDrawMode = false;
			isTextMode = true;
		} else {
			drawPaintBrush.performClick();
			isDrawMode = true;
			isTextMode = false;
		}
	}

}
