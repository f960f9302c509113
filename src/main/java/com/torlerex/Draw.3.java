package com.torlerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import java.util.ArrayList;

/**
 * Drawing screen: it holds the paint and text undo/redo lists, the delete dialogs and the state
 * saved across recreation. It receives color and text changes through the two listener interfaces.
 */
public class Draw extends Activity implements PaintSettings.OnColorChangedListener, TextSettings.OnTextChangedListener {

	protected Dialog dialog;
	// used to store delete functions
	private AlertDialog deleteDialog;
	private AlertDialog.Builder deleteBuilder;
	public int currentDrawBackgroundColor;
	private String currentTypeFaceFileName;

	FrameLayout drawScaleButtonFrameLayout;

	// vars used for undo/redo functionality
	private ArrayList<Stroke> undonePaths = new ArrayList<Stroke>();
	private ArrayList<Stroke> redoPaths = new ArrayList<Stroke>();
	private ArrayList<TextStroke> undoTextPaths = new ArrayList<TextStroke>();
	private ArrayList<TextStroke> redoTextPaths = new ArrayList<TextStroke>();
	private ArrayList<StoreText> textPaths = new ArrayList<StoreText>();
	protected float strokeWidth = 6;
	protected float currentTextSize = 60;
	private int draw_framelayout_height = 1024;
	private int draw_framelayout_width = 768;
	private boolean drawFrameLayoutToken = false;
	private boolean homepageWasCamera = false;
	private int currentFilterNumber = 0;
	private int currentFrameNumber = 0;
	private int currentPatternNumber = 0;
	private boolean needToRedraw = false;
	// buttons for draw functionality
	private ImageButton drawScaleButton;
	private Button drawPaintBrush;
	private Button drawTextButton;
	private ImageButton drawTextSettingsButton;
	private ImageButton drawAddTextButton;
	private ImageButton drawBrushSettingsButton;
	private ImageButton drawUndoButton;
	private ImageButton drawRedoButton;
	private ImageButton drawRedoTextButton;
	private ImageButton drawUndoTextButton;
	private ImageButton drawEraserButton;
	private ImageButton drawDeleteButton;
	// items for the delete dialogs
	final CharSequence[] deletePathItems = { " Current Paint Path ", " All Paint Paths ", " All Paint & Text", " Background Image ", " Clear Everything " };
	final CharSequence[] deleteTextAnywhereItems = { " Current Text Anywhere ", " All Text Anywhere ", " All Paint & Text", " Background Image ", " Clear Everything " };
	final CharSequence[] deleteTextOnPathItems = { " Current Text on Path  ", " All Text on Path  ", " All Paint & Text", " Background Image ", " Clear Everything " };
	private int selectedItem = 0;

	// the button group for functionality
	private RadioGroup drawButtonGroup;
	private LinearLayout scaleLinearLayout = null;
	/**
	 * Opaque ARGB values: the 0xff high byte is full alpha.
	 */
	int currentBrushColor = 0xffff0000;
	int currentTextColor = 0xff38a8ff;
	int currentBrushType = 0;
	private DrawingView dv;
	Canvas cacheCanvas = null;
	AlertDialog deleteAlertDialog = null;
	/**
	 * These are boxed. A null value would throw when unboxed in onSaveInstanceState or in the if
	 * tests.
	 */
	private Boolean isPatternDisplay = false;
	private Boolean isFrameDisplay = false;
	private Boolean isFXMode = false;
	private Boolean isTextMode = false;
	private Boolean isDrawMode = false;
	private Boolean isExpandMode = false;
	private Boolean displayExpandMode = false;
	private Boolean isTextOnPath = false;
	private Boolean isScaleMode = false;
	private String inputText = null;

	// builder for the "delete drawing" confirmation dialog
	AlertDialog.Builder builder = null;
	LinearLayout logoAndText;

	/**
	 * deleteSet selects the list: 0 is paint paths, 1 is text anywhere, 2 is text on path. Any
	 * other value leaves only the Cancel button. selectedItem is reset to 0 because the list
	 * preselects index 0 and its listener fires only when the user changes the choice, so a
	 * previous choice would otherwise carry over.
	 */
	@SuppressLint("NewApi")
	private void handleDeleteDialog(View v, int deleteSet) {
		// build the alert dialog
		// use the holo light theme on honeycomb and up
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The two-argument builder with a theme constant exists only from Honeycomb, so older
			// versions fall back to the default theme.
			deleteBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else
			deleteBuilder = new AlertDialog.Builder(this);
		deleteBuilder.setTitle("Select Delete Function");
		deleteBuilder.setInverseBackgroundForced(true);
		// The dialog cannot be dismissed with Back. Only OK or Cancel close it.
		deleteBuilder.setCancelable(false);
		switch (deleteSet) {
		case 0:
			selectedItem = 0;
			deleteBuilder.setSingleChoiceItems(deletePathItems, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					selectedItem = item;
				}
			});
			deleteBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					switch (selectedItem) {
					case 0:
						// delete just one stroke from the stored
						// undoable strokes
						if (redoPaths.size() > 0) {
							// redoPaths is treated as the stack of drawn strokes, and its last
							// element is the newest. Only that one stroke is removed. When the
							// list is empty the option does nothing.
							redoPaths.remove(redoPaths.size() - 1);

							// set the color of the button to the latest
							// color
							if (redoPaths.size() > 0) {
								Stroke undostroke = redoPaths.get(redoPaths.size() - 1);
								Paint undopaint = (Paint) undostroke.getPaint();
								// if the color is not eraser, use the color
								if (undopaint.getXfermode() == null) {
									drawUndoButton.setBackgroundColor(undopaint.getColor());
								} else {
									// if the eraser, use the background color
									// but change translucency
									drawUndoButton.setBackgroundColor(getResources().getColor(currentDrawBackgroundColor) & 0x80FFFFFF);
								}
							} else {
								// no strokes left: hide the stroke controls
								if (textPaths.size() < 1 && undoTextPaths.size() < 1 && redoTextPaths.size() < 1 && undonePaths.size() < 1) {
									logoAndText.setVisibility(View.VISIBLE);
									drawUndoButton.setVisibility(View.GONE);
									drawEraserButton.setVisibility(View.GONE);
									drawRedoButton.setVisibility(View.GONE);
									drawDeleteButton.setVisibility(View.GONE);
									drawScaleButtonFrameLayout.setVisibility(View.GONE);
									isScaleMode = false;
									drawScaleButton.setBackgroundColor(Color.WHITE);
									scaleLinearLayout.setVisibility(View.GONE);
								} else if (undonePaths.size() > 0) {
									drawEraserButton.setVisibility(View.GONE);
									drawUndoButton.setVisibility(View.GONE);
								} else {
									drawUndoButton.setVisibility(View.GONE);
									drawEraserButton.setVisibility(View.GONE);
									drawRedoButton.setVisibility(View.GONE);
								}
							}
							needToRedraw = true;
							dv.invalidate();
						}
						break;
					case 1:
						// delete all the undoable/redoable strokes
						undonePaths.clear();
						redoPaths.clear();
						// clear the drawing canvases
						dv.mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						dv.invalidate();
						drawBrushSettingsButton.setVisibility(View.VISIBLE);
						drawUndoButton.setVisibility(View.GONE);
						drawRedoButton.setVisibility(View.GONE);
						drawRedoTextButton.setVisibility(View.GONE);
						drawUndoTextButton.setVisibility(View.GONE);
						drawEraserButton.setVisibility(View.GONE);
						drawDeleteButton.setVisibility(View.GONE);
						drawTextSettingsButton.setVisibility(View.GONE);
						drawAddTextButton.setVisibility(View.GONE);
						if (textPaths.size() < 1 && undoTextPaths.size() < 1 && redoTextPaths.size() < 1) {
							logoAndText.setVisibility(View.VISIBLE);
						} else {
							logoAndText.setVisibility(View.GONE);
						}
						drawScaleButtonFrameLayout.setVisibility(View.GONE);
						isScaleMode = false;
						drawScaleButton.setBackgroundColor(Color.WHITE);
						scaleLinearLayout.setVisibility(View.GONE);
						if (isTextMode) {
							// performClick runs the button's own listener first. The mode flags
							// are assigned after it, so they end in these values whatever that
							// listener set.
							drawTextButton.performClick();
							isDrawMode = false;
							isTextMode = true;
						} else {
							drawPaintBrush.performClick();
							isDrawMode = true;
							isTextMode = false;
						}
						drawButtonGroup.check(R.id.draw_paint_brush);
						break;
					case 2:
						// clear paint and text
						clearPaintAndText();
						break;
					case 3:
						// delete only the background image
						clearBackgroundImage();
						break;
					case 4:
						// delete all paint and text, and the
						// background image
						clearPaintAndText();
						clearBackgroundImage();
						break;
					}
					dialog.dismiss();
				}
			});
			break;
		case 1:
			selectedItem = 0;
			deleteBuilder.setSingleChoiceItems(deleteTextAnywhereItems, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					selectedItem = item;
				}
			});
			deleteBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					switch (selectedItem) {
					case 0:
						// delete the currently selected text
						Boolean found = false;
						for (StoreText t : textPaths) {
							if (t.getDisplayExpandArrows()) {
								// delete this text
								textPaths.remove(t);
								found = true;
								// The break is required: this loop removes from textPaths while
								// iterating it, and continuing the for-each after the removal
								// would throw ConcurrentModificationException. Only the first text
								// showing expand arrows is removed.
								break;
							}
						}
						if (found == false) {
							displayMessageToUser("Please select text to delete");
						} else {
							dv.invalidate();
						}
						// Runs whether or not a text was found, so the delete button also hides
						// when the list was already empty.
						if (textPaths.size() < 1) {
							drawDeleteButton.setVisibility(View.GONE);
						}
						break;
					case 1:
						// delete all the text anywhere
						textPaths.clear();
						dv.mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						dv.invalidate();
						drawTextSettingsButton.setVisibility(View.VISIBLE);
						drawAddTextButton.setVisibility(View.VISIBLE);
						drawUndoButton.setVisibility(View.GONE);
						drawRedoButton.setVisibility(View.GONE);
						drawRedoTextButton.setVisibility(View.GONE);
						drawUndoTextButton.setVisibility(View.GONE);
						drawEraserButton.setVisibility(View.GONE);
						drawDeleteButton.setVisibility(View.GONE);
						drawBrushSettingsButton.setVisibility(View.GONE);
						isTextMode = true;
						isDrawMode = false;
						drawButtonGroup.check(R.id.draw_text_button);
						break;
					case 2:
						// clear paint and text
						clearPaintAndText();
						break;
					case 3:
						// delete only the background image
						clearBackgroundImage();
						break;
					case 4:
						// delete all paint/text & background image
						clearPaintAndText();
						clearBackgroundImage();
						break;
					}
					dialog.dismiss();
				}
			});
			break;
		case 2:
			selectedItem = 0;
			deleteBuilder.setSingleChoiceItems(deleteTextOnPathItems, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					selectedItem = item;
				}
			});
			deleteBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					switch (selectedItem) {
					case 0:
						// delete just one text from the stored
						// undoable text strokes
						if (redoTextPaths.size() > 0) {
							// Same rule as for paint: the last element of redoTextPaths is the
							// newest text and is the one removed.
							redoTextPaths.remove(redoTextPaths.size() - 1);

							// set the color of the button to the latest
							// color
							if (redoTextPaths.size() > 0) {
								TextStroke undoTextstroke = redoTextPaths.get(redoTextPaths.size() - 1);
								Paint undotextpaint = (Paint) undoTextstroke.getPaint();
								drawUndoTextButton.setBackgroundColor(undotextpaint.getColor());
							} else {
								// no text left: hide the text controls
								drawUndoTextButton.setVisibility(View.GONE);
								drawEraserButton.setVisibility(View.GONE);
								drawRedoTextButton.setVisibility(View.GONE);
								drawDeleteButton.setVisibility(View.GONE);
							}
							dv.invalidate();
						}
						break;
					case 1:
						// delete all the undoable/redoable
						// text strokes
						undoTextPaths.clear();
						redoTextPaths.clear();
						dv.mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						dv.invalidate();
						drawTextSettingsButton.setVisibility(View.VISIBLE);
						drawAddTextButton.setVisibility(View.VISIBLE);
						drawUndoButton.setVisibility(View.GONE);
						drawRedoButton.setVisibility(View.GONE);
						drawRedoTextButton.setVisibility(View.GONE);
						drawUndoTextButton.setVisibility(View.GONE);
						drawEraserButton.setVisibility(View.GONE);
						drawDeleteButton.setVisibility(View.GONE);
						drawBrushSettingsButton.setVisibility(View.GONE);
						isTextMode = true;
						isDrawMode = false;
						drawButtonGroup.check(R.id.draw_text_button);
						break;
					case 2:
						// clear paint and text
						clearPaintAndText();
						break;
					case 3:
						// delete only the background image
						clearBackgroundImage();
						break;
					case 4:
						// delete all paint/text & background image
						clearPaintAndText();
						clearBackgroundImage();
						break;
					}
					dialog.dismiss();
				}
			});
			break;
		}
		// The Cancel button is shared by all delete sets and leaves every list untouched.
		deleteBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		deleteDialog = deleteBuilder.create();
		deleteDialog.show();
	}

	@SuppressLint("NewApi")
	private void showDeleteDialog(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else
			builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete Drawing?");
		builder.setMessage("You'll lose your work!");
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				textPaths.clear();
				inputText = null;
				undonePaths.clear();
				redoPaths.clear();
				// repaint everything a transparent background
				dv.mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				dv.invalidate();
				drawBrushSettingsButton.setVisibility(View.VISIBLE);
				drawUndoButton.setVisibility(View.GONE);
				drawRedoButton.setVisibility(View.GONE);
				drawRedoTextButton.setVisibility(View.GONE);
				drawUndoTextButton.setVisibility(View.GONE);
				drawEraserButton.setVisibility(View.GONE);
				drawDeleteButton.setVisibility(View.GONE);
				drawTextSettingsButton.setVisibility(View.GONE);
				drawAddTextButton.setVisibility(View.GONE);
				if (textPaths.size() < 1 && undoTextPaths.size() < 1 && redoTextPaths.size() < 1) {
					logoAndText.setVisibility(View.VISIBLE);
				} else {
					logoAndText.setVisibility(View.GONE);
				}
				drawScaleButtonFrameLayout.setVisibility(View.GONE);
				isScaleMode = false;
				drawScaleButton.setBackgroundColor(Color.WHITE);
				scaleLinearLayout.setVisibility(View.GONE);
				if (isTextMode) {
					drawTextButton.performClick();
					isDrawMode = false;
					isTextMode = true;
				} else {
					drawPaintBrush.performClick();
					isDrawMode = true;
					isTextMode = false;
				}
				drawButtonGroup.check(R.id.draw_paint_brush);
				dialog.dismiss();

			}
		});

		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		deleteAlertDialog = builder.create();
		deleteAlertDialog.show();
	}

	/**
	 * ratio is always short side over long side, so it is at most 1, and the result always has
	 * height >= width, even for a landscape source. Example: a 600x800 picture gives ratio 0.75.
	 * For a 768x1024 target, 768 / 0.75 = 1024 fits, so the result is 768x1024. For a 768x900
	 * target, 1024 > 900, so the width becomes 900 * 0.75 = 675 and the result is 675x900.
	 */
	public Bitmap createSampleImage(Bitmap bmpOriginal, int width, int height) {

		int PictureWidth = bmpOriginal.getWidth();
		int PictureHeight = bmpOriginal.getHeight();
		float ratio;
		if (PictureWidth <= PictureHeight) {
			ratio = (float) PictureWidth / (float) PictureHeight;
		} else {
			ratio = (float) PictureHeight / (float) PictureWidth;
		}
		Log.v("Tag", "PictureSize-draw-createSampleImage" + " => w=" + PictureWidth + ", h=" + PictureHeight + ", r=" + ratio);
		if ((float) width / ratio <= (float) height) {
			int newHeight = (int) ((float) width / ratio);
			return Bitmap.createScaledBitmap(bmpOriginal, width, newHeight, true);
		} else {
			int newWidth = (int) ((float) height * ratio);
			return Bitmap.createScaledBitmap(bmpOriginal, newWidth, height, true);
		}
	}

	/**
	 * A null drawable yields a fully transparent bitmap of the requested size. The drawable draws
	 * into its own bounds, which this method does not set. At ARGB_8888 a 768x1024 buffer takes
	 * 768 * 1024 * 4 = 3,145,728 bytes.
	 */
	public Bitmap convertBitmapDrawableToBitmap(int bitmap_width, int bitmap_height, BitmapDrawable mDrawable) {

		// build a buffer bitmap & canvas
		Bitmap bitmap;
		bitmap = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);

		// place the contents of background into bitmap
		Canvas c = new Canvas(bitmap);

		if (mDrawable != null) {
			mDrawable.draw(c);
		}
		return bitmap;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	} // End of method onRestoreInstanceState()

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// The keys are case-sensitive and mixed ("currenttypefaceFilename", "currentTextsize",
		// "drawframeLayouttoken"), so any reader must use the exact same spelling. The Boolean
		// fields are unboxed by putBoolean and must be non-null here.
		super.onSaveInstanceState(state);
		// save this activity's data
		state.putBoolean("isPatternDisplay", isPatternDisplay);
		state.putBoolean("isframedisplay", isFrameDisplay);
		state.putBoolean("isfxmode", isFXMode);
		state.putBoolean("isdrawmode", isDrawMode);
		state.putBoolean("isexpandmode", isExpandMode);
		state.putBoolean("istextmode", isTextMode);
		state.putBoolean("displayexpandmode", displayExpandMode);
		state.putBoolean("istextonpath", isTextOnPath);
		state.putBoolean("isscalemode", isScaleMode);
		state.putInt("currentbrushcolor", currentBrushColor);
		state.putInt("currentbrushtype", currentBrushType);
		state.putInt("currenttextcolor", currentTextColor);
		state.putBoolean("homepagewascamera", homepageWasCamera);
		state.putInt("drawframelayoutwidth", draw_framelayout_width);
		state.putInt("drawframelayoutheight", draw_framelayout_height);
		state.putBoolean("drawframeLayouttoken", drawFrameLayoutToken);
		state.putString("inputtext", inputText);
		state.putString("currenttypefaceFilename", currentTypeFaceFileName);
		state.putInt("currentfilternumber", currentFilterNumber);
		state.putInt("currentframenumber", currentFrameNumber);
		state.putInt("currentpatternnumber", currentPatternNumber);
		// no issue making "extra" vars so long as keys are unique
		state.putFloat("strokewidth", strokeWidth);
		state.putFloat("currentTextsize", currentTextSize);
		// put the background bitmap in the bundle
		state.putParcelable("backgroundimage", dv.backgroundImage);

		// Saves the undone and redone stroke arrays
		if (undonePaths != null) {
			state.putSerializable("undonepaths", undonePaths);
		}
		if (redoPaths != null) {
			state.putSerializable("redopaths", redoPaths);
		}
		// set for text
		if (undoTextPaths != null) {
			state.putSerializable("undotextpaths", undoTextPaths);
		}
		if (redoTextPaths != null) {
			state.putSerializable("redotextpaths", redoTextPaths);
		}
		if (textPaths != null) {
			state.putSerializable("textpaths", textPaths);
		}
	}

}
