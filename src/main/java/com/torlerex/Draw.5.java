package com.torlerex;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * This is the drawing screen. It also receives the results of the brush and text settings dialogs.
 */
public class Draw extends Activity implements PaintSettings.OnColorChangedListener, TextSettings.OnTextChangedListener {

	/**
	 * The path is fixed once, when the class loads, from the external storage directory.
	 */
	public static final String EXTERNAL_STORAGE_DIR = Environment
			.getExternalStorageDirectory().toString()
			+ "/Torlerex/Torlerex Images/";
	private static int deviceWidth, deviceHeight;
	public static boolean LOG_ON = false;

	private Uri mUri = null;
	private Uri saveUri = null;
	private boolean mIsImageCaptureIntent = false;
	private boolean mIsImageGalleryIntent = false;

	FrameLayout drawFrameLayout;
	FrameLayout drawScaleButtonFrameLayout;
	LinearLayout logoAndText;
	private ImageButton drawBrushSettingsButton;
	private ImageButton drawTextSettingsButton;
	private ImageButton drawUndoTextButton;
	private ImageButton drawRedoTextButton;
	private ImageButton drawAddTextButton;
	private ImageButton drawDeleteButton;
	private ImageButton drawScaleButton;
	private Button drawPaintBrush;
	private Button drawTextButton;

	private DrawingView dv;
	private ImageFilters imageFilters;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	private ArrayList<Stroke> undonePaths = new ArrayList<Stroke>();
	private ArrayList<Stroke> redoPaths = new ArrayList<Stroke>();
	private ArrayList<TextStroke> undoTextPaths = new ArrayList<TextStroke>();
	private ArrayList<TextStroke> redoTextPaths = new ArrayList<TextStroke>();
	private ArrayList<StoreText> textPaths = new ArrayList<StoreText>();

	protected float strokeWidth = 6.0f;
	protected float currentTextSize = 60.0f;

	private Bitmap frameImage = null;

	private int draw_framelayout_height = 1024;
	private int draw_framelayout_width = 768;

	private int currentFilterNumber = 0;
	
	private boolean needToRedraw = false;
	private boolean cameraStarted = false;
	private boolean galleryStarted = false;
	
	private boolean drawBrushSettingsButtonPressed = false;
	private boolean drawTextSettingsButtonPressed = false;

	int currentBrushColor = 0xFFFF0000;
	int currentTextColor = 0xFF38A8FF;
	int currentBrushType = 0;
	
	private String currentTypeFaceFileName;
	
	private Boolean isTextMode = false;
	private Boolean isDrawMode = false;
	private Boolean displayExpandMode = false;
	private Boolean isTextOnPath = false;
	private Boolean isScaleMode = false;
	
	private String inputText = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait is requested again on every configuration change, so the canvas layout always
		// keeps one orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			Intent i = new Intent(getApplicationContext(), Settings.class);
			// A failure to open the settings screen is ignored, and the menu item still counts as
			// handled.
			try {
				startActivity(i);
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void settingsChanged(boolean canceled, int color, float strokewidth, int brushtype) {
		// A cancelled dialog leaves the brush unchanged, but the pressed flag is still cleared so
		// the dialog can be opened again.
		if (!canceled) {
			currentBrushColor = color;
			strokeWidth = strokewidth;
			currentBrushType = brushtype;
			dv.mPaint.setStrokeWidth(strokeWidth);
			dv.mPaint.setColor(currentBrushColor);
			drawBrushSettingsButton.setBackgroundColor(currentBrushColor);
			// Of the brush settings, only the type is saved to preferences. commit writes
			// synchronously.
			prefsEditor.putInt("prefs_drawing_brush_type_key", currentBrushType);
			prefsEditor.commit();
		}
		drawBrushSettingsButtonPressed = false;
	}

	@Override
	public void textSettingsChanged(boolean canceled, int color, float textsize, Typeface currentTypeFace) {
		if (!canceled) {
			currentTextColor = color;
			currentTextSize = textsize;
			dv.textPaint.setColor(currentTextColor);
			dv.textPaint.setTextSize(currentTextSize);
			dv.textPaint.setTypeface(currentTypeFace);
			drawAddTextButton.setBackgroundColor(currentTextColor);
			drawTextSettingsButton.setBackgroundColor(currentTextColor);
			// Apply the new settings to the text currently selected for editing
			for (StoreText t : textPaths) {
				// Only the text showing expand arrows is being edited. The break stops after the
				// first such text, so at most one is changed.
				if (!t.getDisplayExpandArrows()) {
					continue;
				}
				t.getPaint().setTextSize(currentTextSize);
				t.getPaint().setColor(currentTextColor);
				t.getPaint().setTypeface(currentTypeFace);
				// Size and typeface change how much room the text takes, so its bounds must be
				// measured again for hit-testing and arrows.
				dv.multiLineTextBounds = dv.getMultiLineTextBound(t.getText(),
						t.getX(), t.getY(), t.getRotation(), t.getPaint());
				t.setMultiLineTextBounds(dv.multiLineTextBounds);
				break;
			}
			dv.invalidate();
		}
		drawTextSettingsButtonPressed = false;
	}

	protected void setTextView(View layout, String s) {
		TextView text = (TextView) layout.findViewById(R.id.stroke_text);
		text.setText(s);
	}

	public void saveMyWork() {
		// The cache must be enabled and the view invalidated before getDrawingCache returns the
		// current drawing.
		dv.setDrawingCacheEnabled(true);
		dv.invalidate();
		Bitmap bitmap = dv.getDrawingCache();
		File storagePath = new File(EXTERNAL_STORAGE_DIR);
		if (!storagePath.exists()) {
			storagePath.mkdirs();
		}
		// Locale.US keeps the digits and separators in the file name the same whatever the device
		// locale is.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_hh.mm.ss", Locale.US);
		String date = sDateFormat.format(new Date());
		String filePath = EXTERNAL_STORAGE_DIR + "torlerex_img_" + date + ".jpg";
		File pictureFile = new File(filePath);
		try {
			FileOutputStream outputStream = new FileOutputStream(pictureFile);
			// Quality 100 is the least lossy JPEG setting.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}
			MediaScannerConnection.scanFile(this,
					new String[] { pictureFile.getAbsolutePath() }, null, null);
		} catch (FileNotFoundException e) {
			if (LOG_ON)
				Log.e(e.getClass().getName(), "FileNotFoundException", e);
		} catch (IOException e) {
			if (LOG_ON)
				Log.e(e.getClass().getName(), "IOException", e);
		}
		if (bitmap != null) {
			bitmap.recycle();
		}
		displayMessageToUser("File Saved");
		dv.setDrawingCacheEnabled(false);
	}

	public void sendMyWork() {
		dv.setDrawingCacheEnabled(true);
		dv.invalidate();
		Bitmap bitmap = dv.getDrawingCache();
		// When another app asked for a capture into a given URI, the JPEG goes there and the
		// result is RESULT_OK. A write error is not reported.
		if (mIsImageCaptureIntent && saveUri != null) {
			// Write the result to the location requested by the calling app
			try {
				OutputStream outputStream = getContentResolver().openOutputStream(saveUri);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
			} catch (Exception e) {
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
			setResult(RESULT_OK);
			finish();
		} else {
			File storagePath = new File(EXTERNAL_STORAGE_DIR);
			if (!storagePath.exists()) {
				storagePath.mkdirs();
			}
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_hh.mm.ss", Locale.US);
			String date = sDateFormat.format(new Date());
			String filePath = EXTERNAL_STORAGE_DIR + "torlerex_img_" + date + ".jpg";
			File pictureFile = new File(filePath);
			try {
				FileOutputStream outputStream = new FileOutputStream(pictureFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				MediaScannerConnection.scanFile(this,
						new String[] { pictureFile.getAbsolutePath() }, null, null);
			} catch (FileNotFoundException e) {
				if (LOG_ON)
					Log.e(e.getClass().getName(), "FileNotFoundException", e);
			} catch (IOException e) {
				if (LOG_ON)
					Log.e(e.getClass().getName(), "IOException", e);
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
			displayMessageToUser("File Saved");
			dv.setDrawingCacheEnabled(false);
			// When started by another app, that app gets the file URI of the saved JPEG and this
			// activity closes.
			if (mIsImageGalleryIntent || mIsImageCaptureIntent) {
				Uri resultUri = Uri.fromFile(pictureFile);
				Intent result = new Intent();
				result.setData(resultUri);
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}

	@TargetApi(12)
	protected int sizeOf(Bitmap data) {
		// getByteCount exists only from API 12. Below that, the size is row bytes times height.
		// For example, a 100x50 ARGB_8888 bitmap has 400 row bytes, giving 20000.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			return data.getRowBytes() * data.getHeight();
		} else {
			return data.getByteCount();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// Clicking the mode button restores the mode in use before the picture was requested.
			// The flags are set again afterwards to those same values.
			if (isTextMode) {
				drawTextButton.performClick();
				isDrawMode = false;
				isTextMode = true;
			} else {
				drawPaintBrush.performClick();
				isDrawMode = true;
				isTextMode = false;
			}
			cameraStarted = false;
			if (resultCode == RESULT_OK) {
				clearBackgroundImage();
				mUri = (Uri) data.getExtras().getParcelable("PICTURE_IMAGE");
				getContentResolver().notifyChange(mUri, null);
				// The photo was taken for another app, and editing its result is turned off (the
				// default is on), so the photo URI goes back unchanged. finish() does not return
				// early, so the code below still runs.
				if (mIsImageCaptureIntent
						&& !prefs.getBoolean("prefs_external_app_camera_edit_key", true)) {

					Intent result = new Intent();
					result.setData(mUri);
					setResult(Activity.RESULT_OK, result);
					finish();

				}
				try {
					Bitmap bitmap = decodeSampledBitmapFromFile(
							getRealPathFromURI(mUri), deviceWidth, deviceHeight);
					ExifInterface exif = new ExifInterface(
							getRealPathFromURI(mUri));
					// Any orientation tag not listed below falls back to a 90 degree turn.
					int rotation = 90;
					if (exif != null) {
						switch (exif.getAttributeInt(
								ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_UNDEFINED)) {
						// Undefined, normal and 180 orientations are turned a quarter only when
						// the bitmap is wider than tall, so the result is portrait. A square or
						// portrait bitmap is left as is.
						case ExifInterface.ORIENTATION_UNDEFINED:
						case ExifInterface.ORIENTATION_NORMAL:
						case ExifInterface.ORIENTATION_ROTATE_180:
								rotation = (bitmap.getWidth() > bitmap
										.getHeight()) ? 90 : 0;
								break;
						case ExifInterface.ORIENTATION_ROTATE_90:
								rotation = 90;
								break;
						case ExifInterface.ORIENTATION_ROTATE_270:
								rotation = 270;
								break;
						default:
								rotation = 90;
								break;
						}
					}
					if (rotation != 0) {
						Matrix matrix = new Matrix();
						matrix.setRotate(rotation, bitmap.getWidth() / 2.0f,
								bitmap.getHeight() / 2.0f);
						try {
							Bitmap converted = Bitmap.createBitmap(bitmap, 0,
									0, bitmap.getWidth(), bitmap.getHeight(),
									matrix, true);
							// createBitmap may hand back the same instance. Recycling it in that
							// case would destroy the bitmap still in use.
							if (bitmap != converted) {
								bitmap.recycle();
								bitmap = converted;
							}
						} catch (OutOfMemoryError ex) {
							if (LOG_ON)
								Log.e(ex.getClass().getName(),
										"OutOfMemoryError", ex);
						}
					}
					int PictureWidth = bitmap.getWidth();
					int PictureHeight = bitmap.getHeight();
					float ratio;
					// The ratio is always the short side over the long side, so it is at most 1.
					// For example, 3000x4000 and 4000x3000 both give 0.75.
					if (PictureWidth <= PictureHeight) {
						ratio = (float) PictureWidth / (float) PictureHeight;
					} else {
						ratio = (float) PictureHeight / (float) PictureWidth;
					}
					initdrawFrameLayoutToken();
					// The frame is always made taller than wide. It fits the width first and falls
					// back to the height when the result would be too tall. With a 768x1024 frame,
					// a ratio of 0.75 gives 768x1024, a ratio of 1.0 gives 768x768, and a ratio of
					// 0.5 gives 768/0.5=1536 > 1024, so the frame becomes 512x1024.
					if (draw_framelayout_width / ratio <= draw_framelayout_height) {
						ViewGroup.LayoutParams mParams = drawFrameLayout
								.getLayoutParams();
						mParams.height = (int) (draw_framelayout_width / ratio);
						mParams.width = draw_framelayout_width;
						drawFrameLayout.requestLayout();
						bitmap = Bitmap.createScaledBitmap(bitmap,
								draw_framelayout_width,
								(int) (draw_framelayout_width / ratio), true);
					} else {
						ViewGroup.LayoutParams mParams = drawFrameLayout
								.getLayoutParams();
						mParams.height = draw_framelayout_height;
						mParams.width = (int) (draw_framelayout_height * ratio);
						drawFrameLayout.requestLayout();
						bitmap = Bitmap.createScaledBitmap(bitmap,
								(int) (draw_framelayout_height * ratio),
								draw_framelayout_height, true);
					}
					// The old background is freed before it is replaced, so two full-size bitmaps
					// are not held at once.
					if (dv.backgroundImage != null) {
						dv.backgroundImage.recycle();
						dv.backgroundImage = null;
					}
					dv.backgroundImage = imageFilters.convert(bitmap,
							Bitmap.Config.ARGB_8888);

					bitmap.recycle();

					// The frame overlay is rescaled to the exact size of the new background so the
					// two line up pixel for pixel.
					if (frameImage != null) {
						int frameHeight = dv.backgroundImage.getHeight();
						int frameWidth = dv.backgroundImage.getWidth();
						Bitmap temp = Bitmap.createScaledBitmap(frameImage,
								frameWidth, frameHeight, true);
						frameImage.recycle();
						frameImage = imageFilters.convert(temp,
								Bitmap.Config.ARGB_8888);
						temp.recycle();
					}
                    // The filter chosen earlier is applied again so a new picture keeps the
                    // current look.
                    applyImageFilter(currentFilterNumber);
                    
					needToRedraw = true;
					dv.invalidate();

				} catch (Exception e) {
					if (LOG_ON)
						Log.e(e.getClass().getName(), "Exception", e);
				}
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled camera run started for another app is passed back as cancelled. mUri
				// still holds whatever it held before.
				if (mIsImageCaptureIntent) {

					Intent result = new Intent();
					result.setData(mUri);
					setResult(Activity.RESULT_CANCELED, result);
					finish();

				}
			}
			break;

		case 1:
			if (isTextMode) {
				drawTextButton.performClick();
				isDrawMode = false;
				isTextMode = true;
			} else {
				drawPaintBrush.performClick();
				isDrawMode = true;
				isTextMode = false;
			}
			galleryStarted = false;
			if (resultCode == RESULT_OK) {
				clearBackgroundImage();
				mUri = data.getData();
				try {
					ExifInterface exif = new ExifInterface(
							getRealPathFromURI(mUri));
					Bitmap bitmap = decodeSampledBitmapFromFile(
							getRealPathFromURI(mUri), deviceWidth, deviceHeight);
					int rotation = 90;
					if (exif != null) {
						switch (exif.getAttributeInt(
								ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_UNDEFINED)) {
						case ExifInterface.ORIENTATION_UNDEFINED:
						case ExifInterface.ORIENTATION_NORMAL:
						case ExifInterface.ORIENTATION_ROTATE_180:
								rotation = (bitmap.getWidth() > bitmap
										.getHeight()) ? 90 : 0;
								break;
						case ExifInterface.ORIENTATION_ROTATE_90:
								rotation = 90;
								break;
						case ExifInterface.ORIENTATION_ROTATE_270:
								rotation = 270;
								break;
						default:
								rotation = 90;
								break;
						}
					}
					if (rotation != 0) {
						Matrix matrix = new Matrix();
						// On a fresh Matrix, postRotate gives the same transform as setRotate in
						// the camera branch.
						matrix.postRotate(rotation,
								(float) bitmap.getWidth() / 2.0f,
								(float) bitmap.getHeight() / 2.0f);
						try {
							Bitmap converted = Bitmap.createBitmap(bitmap, 0,
									0, bitmap.getWidth(), bitmap.getHeight(),
									matrix, true);
							if (bitmap != converted) {
								bitmap.recycle();
								bitmap = converted;
							}
						} catch (OutOfMemoryError ex) {
							if (LOG_ON)
								Log.e(ex.getClass().getName(),
										"OutOfMemoryError", ex);
						}
					}

					int PictureWidth = bitmap.getWidth();
					int PictureHeight = bitmap.getHeight();

					float ratio;

					if (PictureWidth <= PictureHeight) {
						ratio = (float) PictureWidth / (float) PictureHeight;
					} else {
						ratio = (float) PictureHeight / (float) PictureWidth;
					}

					initdrawFrameLayoutToken();
					if (draw_framelayout_width / ratio <= draw_framelayout_height) {
						ViewGroup.LayoutParams mParams = drawFrameLayout
								.getLayoutParams();
						mParams.height = (int) (draw_framelayout_width / ratio);
						mParams.width = draw_framelayout_width;
						drawFrameLayout.requestLayout();
						bitmap = Bitmap.createScaledBitmap(bitmap,
								draw_framelayout_width,
								(int) (draw_framelayout_width / ratio), true);
					} else {
						ViewGroup.LayoutParams mParams = drawFrameLayout
								.getLayoutParams();
						mParams.height = draw_framelayout_height;
						mParams.width = (int) (draw_framelayout_height * ratio);
						drawFrameLayout.requestLayout();
						bitmap = Bitmap.createScaledBitmap(bitmap,
								(int) (draw_framelayout_height * ratio),
								draw_framelayout_height, true);
					}
					if (dv.backgroundImage != null) {
						dv.backgroundImage.recycle();
						dv.backgroundImage = null;
					}
					dv.backgroundImage = imageFilters.convert(bitmap,
							Bitmap.Config.ARGB_8888);

					bitmap.recycle();

					if (frameImage != null) {
						int frameHeight = dv.backgroundImage.getHeight();
						int frameWidth = dv.backgroundImage.getWidth();
						Bitmap temp = Bitmap.createScaledBitmap(frameImage,
								frameWidth, frameHeight, true);
						frameImage.recycle();
						frameImage = imageFilters.convert(temp,
								Bitmap.Config.ARGB_8888);
						temp.recycle();
					}
					applyImageFilter(currentFilterNumber);
					needToRedraw = true;
					dv.invalidate();
					// Loading a picture always leaves scale mode.
					isScaleMode = false;
					drawScaleButton.setBackgroundColor(Color.WHITE);
					// The scale and delete controls are hidden only when there is no background
					// and no stroke or text in any list.
					if (dv.backgroundImage == null && textPaths.size() <= 0 && undoTextPaths.size() <= 0 && redoTextPaths.size() <= 0 && undonePaths.size() <= 0 && redoPaths.size() <= 0) {
						drawScaleButtonFrameLayout.setVisibility(View.GONE);
						drawDeleteButton.setVisibility(View.GONE);
					} else {
						drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
						drawDeleteButton.setVisibility(View.VISIBLE);
					}
					logoAndText.setVisibility(View.GONE);
				} catch (Exception e) {
					if (LOG_ON)
						Log.e(e.getClass().getName(), "Exception", e);
				}
			}
			break;

		case 2:
			
			if (resultCode == RESULT_OK) {
				
				// With no result data there is no text to add. break leaves the whole switch.
				if (data == null) {
					inputText = null;
					break;
				}
				inputText = data.getStringExtra("inputtextbuffer");
				String textType = data.getStringExtra("textTypeButton");
				if (textType.equals("TextOnPathButton")) {
					isTextOnPath = true;
					if (redoTextPaths.size() > 0) {
						drawUndoTextButton.setVisibility(View.VISIBLE);
					} else {
						drawUndoTextButton.setVisibility(View.GONE);
					}
					if (undoTextPaths.size() > 0) {
						drawRedoTextButton.setVisibility(View.VISIBLE);
					} else {
						drawRedoTextButton.setVisibility(View.GONE);
					}
					// No plain text stays selected while text on a path is being entered.
					for (StoreText textPath : textPaths) {
						textPath.setDisplayExpandArrows(false);
					}
				} else {
					isTextOnPath = false;
					drawUndoTextButton.setVisibility(View.GONE);
					drawRedoTextButton.setVisibility(View.GONE);
				}
				// Plain text is placed at once at dv.text_x/text_y with no rotation and joins
				// textPaths.
				if (!isTextOnPath) {
					dv.textPaint.setTextSize(currentTextSize);
					dv.textRotation = 0.0f;
					dv.multiLineTextBounds = dv.getMultiLineTextBound(inputText,
							dv.text_x, dv.text_y, dv.textRotation,
							dv.textPaint);
					StoreText text = new StoreText(inputText, dv.text_x,
							dv.text_y, dv.multiLineTextBounds,
							displayExpandMode, dv.textRotation, dv.textPaint,
							currentTypeFaceFileName);
					textPaths.add(text);
					// The stored text was built with dv.textPaint itself. Giving dv a fresh copy
					// keeps later size, colour or rotation changes from reaching text already
					// placed.
					dv.textPaint = new Paint(dv.textPaint);
					inputText = null;
					dv.invalidate();
					drawDeleteButton.setVisibility(View.VISIBLE);
					drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
					logoAndText.setVisibility(View.GONE);
				} else {
					dv.textPaint.setTextSize(currentTextSize);
					dv.textRotation = 0.0f;
				}

			}

			break;
		}
	}

}
