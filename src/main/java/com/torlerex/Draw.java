package com.torlerex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class Draw extends Activity implements
		PaintSettings.OnColorChangedListener,
		TextSettings.OnTextChangedListener {

	/* log on or off */
	public static boolean LOG_ON = false;
	/**
	 * Built once, when the class loads, from the external storage root. saveMyWork and sendMyWork
	 * append the file name straight onto this string, so the trailing slash is required.
	 */
	public static final String EXTERNAL_STORAGE_DIR = Environment
			.getExternalStorageDirectory().toString()
			+ "/Torlerex/Torlerex Images/";
	/**
	 * CopyFontsThread appends each asset file name directly to this string, so the trailing slash
	 * is required here too.
	 */
	public static final String EXTERNAL_FONTS_DIR = Environment
			.getExternalStorageDirectory().toString() + "/Torlerex/fonts/";

	/**
	 * Holds colour resource ids, not ARGB values. The int stored under
	 * prefs_draw_background_color_key is an index into this array, 0 by default, and onDraw and
	 * the undo and redo buttons resolve the chosen id through getResources().getColor. A stored
	 * index outside the ten entries would throw when it is looked up.
	 */
	final static int[] drawBackgroundColorItems = {
			R.color.TorlerexDefaulttBackgroundColor,
			R.color.TorlerexBackgroundWhiteColor,
			R.color.TorlerexBackgroundBlackColor,
			R.color.TorlerexBackgroundBlueColor,
			R.color.TorlerexBackgroundGreenColor,
			R.color.TorlerexBackgroundRedColor,
			R.color.TorlerexBackgroundPinkColor,
			R.color.TorlerexBackgroundYellowColor,
			R.color.TorlerexBackgroundOrangeColor,
			R.color.TorlerexBackgroundBrownColor };

	/*
	 * Mask applied with a bitwise AND to a color to make it about half
	 * transparent.
	 */
	private static final int opacityColorMask = 0X80FFFFFF;

	/**
	 * Set to true by CopyFontsThread for the whole time it copies the font assets and back to
	 * false when it finishes.
	 */
	public static boolean isCopyingFontsInProgress = false;

	private AlertDialog.Builder galleryChooserDialogBuilder;
	/**
	 * Stays null until the first call to displayHelpMessageToUser builds it, so the welcome dialog
	 * is built and shown at most once per activity instance.
	 */
	private AlertDialog.Builder helpMessageToUserDialogBuilder;
	private AlertDialog.Builder messageToUserDialogBuilder;
	/**
	 * Holds a colour resource id taken from drawBackgroundColorItems, not a colour, so every use
	 * has to pass it through getResources().getColor.
	 */
	public int currentDrawBackgroundColor;
	/**
	 * Created anew by startProgressDialog for each share and dismissed by stopProgressDialog when
	 * sharing ends.
	 */
	private Dialog progressDialog;
	/**
	 * The most recent toast. Both message methods cancel it before showing a new one, so a quick
	 * series of messages replaces the toast on screen instead of queueing behind it.
	 */
	private Toast toastMessage;

	protected Dialog dialog;
	protected View layout;

	private static final int BG_COLOR = 0X676767;

	protected int progress;

	/* Checks if the Intent is Capture or pick from Gallery for Draw Activity */
	private boolean mIsImageCaptureIntent = false;
	private boolean mIsImageGalleryIntent = false;

	/**
	 * URI of the last picture returned by the camera or gallery. When a capture started by another
	 * app is cancelled, it is sent back as the result data.
	 */
	private Uri mUri = null;
	/**
	 * The MediaStore.EXTRA_OUTPUT location given by an app that started this activity to capture
	 * an image. When it is set, sendMyWork writes the JPEG there instead of to the app's picture
	 * folder.
	 */
	private Uri saveUri = null;

	/**
	 * The single drawing view. Nearly every handler reads or replaces its bitmaps and paints, so
	 * it must exist before any handler runs; onCreate creates it before the handlers are set up.
	 */
	private DrawingView dv;

	// vars used for undo/redo functionality
	/**
	 * Stroke history: undonePaths holds undone strokes for redo, drawnPaths holds the visible ones;
	 * the undo and redo handlers move entries between the tails of these two lists.
	 */
	private ArrayList<Stroke> undonePaths = new ArrayList<Stroke>();
	/**
	 * Strokes are redrawn into the cache in list order, so later entries land on top. The list is
	 * saved under the key "redopaths" and read back from that key in onCreate.
	 */
	private ArrayList<Stroke> drawnPaths = new ArrayList<Stroke>();

	/**
	 * Text history follows the same scheme: drawnTextPaths holds visible text strokes and
	 * undoneTextPaths holds undone ones.
	 */
	private ArrayList<TextStroke> undoneTextPaths = new ArrayList<TextStroke>();
	/**
	 * Each entry is drawn with drawTextOnPath on every frame rather than cached, so removing one
	 * needs only an invalidate. Saved under "redotextpaths".
	 */
	private ArrayList<TextStroke> drawnTextPaths = new ArrayList<TextStroke>();

	/**
	 * Free text blocks in drawing order. The block being dragged or resized is taken out of the
	 * list in touchStart and added back in touchUp, which moves it to the end and so on top.
	 */
	private ArrayList<StoreText> textPaths = new ArrayList<StoreText>();

	/**
	 * Commands for the gesture in progress. Each entry is a float[5] of {operation, x1, y1, x2,
	 * y2}. A new list is made at each touchStart and handed to the Stroke or TextStroke at
	 * touchUp, so a stored stroke never shares its list with the next gesture.
	 */
	private ArrayList<float[]> pathActions = null;

	protected float strokeWidth = Draw.INITIAL_STROKE_WIDTH;
	protected float currentTextSize = Draw.INITIAL_TEXT_SIZE;

	/**
	 * Bounds for the text size changed by dragging the expand arrow. touchMove applies a new size
	 * only when it lies strictly between MIN_TEXT_SIZE and MAX_TEXT_SIZE.
	 */
	public static final float MAX_TEXT_SIZE = 150.0f;
	public static final float MIN_TEXT_SIZE = 10.0f;

	private ImageFilters imageFilters;

	/**
	 * Filtered copy of dv.backgroundImage made by applyImageFilter. onDraw draws it right over the
	 * background, so it hides the background wherever it is opaque. It is null while filter 0 is
	 * selected.
	 */
	private Bitmap filteredImage = null;
	/**
	 * The chosen frame, scaled to the size of the background image. onDraw draws it last, after
	 * the pan and zoom transform is undone, so it stays fixed to the view.
	 */
	private Bitmap frameImage = null;

	/* Frame Layout and its size */
	FrameLayout drawFrameLayout;
	/**
	 * Placeholder size that initDrawFrameLayoutSize overwrites with the measured or device size.
	 * Fallback size of the drawing area until the layout listener measures drawLinearLayout.
	 */
	private int draw_framelayout_height = 1024;
	private int draw_framelayout_width = 768;

	private Button drawPatternButton;

	/**
	 * Stops a second share from starting while one is running. Only onResume clears it.
	 */
	private boolean isDrawShareButtonClicked = false;
	/**
	 * Blocks re-entry while saveMyWork runs. The save handler sets it and clears it again within
	 * the same click.
	 */
	private boolean isdrawSaveButtonClicked = false;

	/**
	 * Set to true only by the one-shot layout listener in onCreate, or restored from saved state.
	 * While it is false, initDrawFrameLayoutSize measures the frame layout again.
	 */
	private boolean drawFrameLayoutMeasured = false;

	// Whether the home page was the camera
	private boolean homepageWasCamera = false;

	/*
	 * Currently applied filter, frame and pattern numbers; filter or frame 0
	 * means none is applied
	 */
	private int currentFilterNumber = 0;
	/**
	 * Index into frameImages and imageFrameName. It is read back from the thumbnail's tag when a
	 * frame is picked.
	 */
	private int currentFrameNumber = 0;
	/**
	 * Index into backgroundImages and imagePatternName. Unlike filters and frames, pattern 0 is a
	 * real tile.
	 */
	private int currentPatternNumber = 0;

	/**
	 * When true, the next onDraw clears the stroke cache and redraws every stroke in drawnPaths,
	 * then resets the flag. Any change that removes or reorders strokes must set it, because a
	 * finished stroke lives in the cache bitmap, not in the view.
	 */
	private boolean needToRedraw = false;
	/**
	 * Guards against launching the camera twice from quick taps. Cleared in onActivityResult for
	 * TAKE_PICTURE and in onResume.
	 */
	private boolean cameraStarted = false;
	/**
	 * Same guard for the gallery chooser. Cleared by the chooser's Cancel button, by
	 * onActivityResult for GET_PICTURE_FROM_GALLERY, and by onResume.
	 */
	private boolean galleryStarted = false;
	private boolean drawBrushSettingsButtonPressed = false;
	private boolean drawTextSettingsButtonPressed = false;

	// the button group for functionality
	private RadioGroup drawButtonGroup;
	private Button drawPaintBrush;
	private Button drawTextButton;

	private Button drawShareButton;
	private Button drawSaveButton;

	private ImageButton drawUndoButton;
	private ImageButton drawRedoButton;

	private ImageButton drawEraserButton;

	private ImageButton drawTextSettingsButton;

	private ImageButton drawBrushSettingsButton;

	private ImageButton drawAddTextButton;
	private ImageButton drawUndoTextButton;
	private ImageButton drawRedoTextButton;

	private LinearLayout drawLinearLayout;
	private Button drawGalleryButton;
	private Button drawCameraButton;
	private Button drawSendButton;
	private Button drawFXButton;
	private Button drawFrameButton;
	private ImageButton drawDeleteButton;
	private ImageButton drawScaleButton;

	private AlertDialog.Builder deleteBuilder;
	// used to store delete functions
	private AlertDialog deleteDialog;

	// items for the delete dialogs
	final CharSequence[] deletePathItems = { " Current Paint Path ",
			" All Paint Paths ", " All Paint & Text", " Background Image ",
			" Clear Everything " };

	/**
	 * Row order matches the constants below. Rows 0 and 1 act on free text, and rows 2 to 4 do the
	 * same thing in all three item sets.
	 */
	final CharSequence[] deleteTextAnywhereItems = { " Current Text Anywhere ",
			" All Text Anywhere ", " All Paint & Text", " Background Image ",
			" Clear Everything " };

	/**
	 * Same layout as the other two sets, with rows 0 and 1 acting on text drawn along paths.
	 */
	final CharSequence[] deleteTextOnPathItems = { " Current Text on Path  ",
			" All Text on Path  ", " All Paint & Text", " Background Image ",
			" Clear Everything " };

	/**
	 * Positions in deletePathItems. The same values 2, 3 and 4 also select the shared rows of the
	 * two text sets.
	 */
	private final static int CURRENT_PAINT_PATH = 0;
	private final static int ALL_PAINT_PATHS = 1;
	private final static int ALL_PAINT_AND_TEXT = 2;
	private final static int BACKGROUND_IMAGE = 3;
	private final static int CLEAR_EVERYTHING = 4;

	private final static int CURRENT_TEXT_ANYWHERE = 0;
	private final static int ALL_TEXT_ANYWHERE = 1;

	private final static int CURRENT_TEXT_ON_PATH = 0;
	private final static int ALL_TEXT_ON_PATH = 1;

	/**
	 * Written by the single-choice list and read by the OK button. Each dialog build resets it to
	 * 0 to match the row that is pre-checked, so pressing OK without touching the list runs row 0.
	 */
	private int selectedItem = 0;

	private static final int DELETE_PATH_ITEMS = 0;
	private static final int DELETE_TEXT_ANYWHERE_ITEMS = 1;
	private static final int DELETE_TEXT_ON_PATH_ITEMS = 2;

	/* Request codes */
	private static final int TAKE_PICTURE = 0;
	private static final int GET_PICTURE_FROM_GALLERY = 1;
	private static final int GET_TEXT = 2;

	/**
	 * The value of prefs_home_page_key that makes onCreate open the camera at start.
	 */
	private static final int HOME_PAGE_CAMERA = 1;

	/* Sharing applications */
	private static final int WHATSAPP_APPLICATION = 1;
	/**
	 * These values match prefs_share_directly_to_key. The value 0 leaves the share intent open to
	 * any app.
	 */
	private static final int INSTAGRAM_APPLICATION = 2;
	private static final int MESSENGER_APPLICATION = 3;

	public final static String KEY_WELCOME_MESSAGE = "prefs_welcome_message_key";
	/**
	 * Armed by the first back press and cleared by a delayed runnable 3000 ms later. A second
	 * press while it is set closes the activity.
	 */
	private boolean exit = false;

	/**
	 * Receives touch events only while scale mode is on. Its ScaleListener changes mScaleFactor.
	 */
	private ScaleGestureDetector mScaleDetector;

	FrameLayout drawScaleButtonFrameLayout;
	LinearLayout logoAndText;
	RelativeLayout drawRelativelayoutBackgroundImages;
	private LinearLayout drawBackgroundImagesLinearlayout;
	private View backgroundImageEntry;
	// Previous touch X coordinate
	private float mLastTouchX;
	// Previous touch Y coordinate
	private float mLastTouchY;
	// Current X position
	private float mPosX;
	// Current Y position
	private float mPosY;

	/**
	 * The seek bar column and its views are all built by drawScaleSeekBar and stay null until it
	 * runs in onCreate.
	 */
	private LinearLayout scaleLinearLayout = null;
	// On screen display of scale related features.
	private TextView scaleSeekBarTextView = null;
	private TextView scaleButtonTextView = null;
	private ImageView scaleImageView = null;
	public VerticalSeekBar scaleSeekBar = null;
	int currentBrushColor = DEFAULT_BRUSH_COLOR;
	/**
	 * Default text colour, also the fallback when reading prefs_text_color_key.
	 */
	int currentTextColor = DEFAULT_TEXT_COLOR;
	/**
	 * One of the PaintSettings brush type constants. touchUp stores it in each new Stroke, and
	 * onDraw uses it for the stroke being drawn.
	 */
	int currentBrushType = 0;
	/**
	 * View-sized bitmap that holds every finished stroke, drawn through cacheCanvas. It is
	 * recreated empty in onSizeChanged, so after a size change the strokes only come back when
	 * needToRedraw forces a rebuild.
	 */
	Bitmap foreground = null;
	Canvas cacheCanvas = null;

	/**
	 * Scratch bitmap for previewing the stroke in progress with its brush effect. onDraw clears it
	 * on every frame, so the preview never accumulates.
	 */
	Bitmap tempForeground = null;
	Canvas tempCacheCanvas = null;

	/**
	 * The activity itself, kept as a final field so anonymous listeners can pass it where a
	 * Context is needed.
	 */
	final Context context = this;

	AlertDialog deleteAlertDialog = null;

	private Boolean isPatternDisplay = false;
	private Boolean isFrameDisplay = false;
	private Boolean isFXMode = false;
	/**
	 * isTextMode and isDrawMode are set as a pair by the mode buttons, so at most one is true
	 * after any of those handlers runs. isTextOnPath then chooses, inside text mode, between text
	 * along a path and free text.
	 */
	private Boolean isTextMode = false;
	private Boolean isDrawMode = false;
	private Boolean isExpandMode = false;
	private Boolean displayExpandMode = false;
	private Boolean isTextOnPath = false;
	private Boolean isScaleMode = false;
	/**
	 * Zoom factor, kept between 1 and MAX_ZOOM_LEVEL and shared by the seek bar and the pinch
	 * gesture. onTouchEvent divides touch coordinates by it, and onDraw scales the canvas by it.
	 */
	private float mScaleFactor = 1.f;

	static final private int INVALID_POINTER_ID = -1;
	private int mActivePointerId = INVALID_POINTER_ID;

	// setting initial values for stroke paint
	static final int DEFAULT_TEXT_COLOR = 0XFF38A8FF;

	/**
	 * Opaque red in ARGB.
	 */
	static final int DEFAULT_BRUSH_COLOR = 0XFFFF0000;

	static final int INITIAL_STROKE_WIDTH = 6;

	static final int INITIAL_TEXT_SIZE = 60;

	/**
	 * Text waiting to be placed. For free text it is cleared once the block is stored. For text on
	 * a path it stays set after a path is drawn, so each further drag lays the same text along
	 * another path until something resets it.
	 */
	private String inputText = null;

	/*******************************
	 * PATH ACTION CONSTANTS
	 *******************************/

	private final static float MOVE_TO = 0f;
	/**
	 * Operation codes are floats so they can share the float[5] entries with the coordinates. They
	 * are small whole numbers, so the == tests in reconstructPathFromPathActions compare them
	 * exactly.
	 */
	private final static float LINE_TO = 1f;
	private final static float QUAD_TO = 2f;

	private static final int OPTIMIZED_WIDTH = 1024;

	private static final int OPTIMIZED_HEIGHT = 768;

	//initialize fields
	private int defaultOrientation = 90;

	/* Maximum scaling level of the ImageView */
	private static final float MAX_ZOOM_LEVEL = 4.0f;

	/* handle to check the state of the paint eraser */
	boolean eraser = false;

	/**
	 * Static, so every Draw instance shares the fallback size used by initDrawFrameLayoutSize.
	 */
	private static int deviceHeight, deviceWidth;

	// builder for the "delete drawing" confirmation dialog
	AlertDialog.Builder builder = null;

	/**
	 * Editor used to write the welcome flag and the brush type.
	 */
	private SharedPreferences.Editor prefsEditor;

	/* Access to preferences. */
	private SharedPreferences prefs;
	/**
	 * Kept in a field because SharedPreferences keeps only weak references to its change
	 * listeners, so an anonymous listener with no other reference could be garbage collected and
	 * stop receiving calls.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

	/**
	 * Pattern tiles. The position matches imagePatternName and currentPatternNumber, so the two
	 * arrays must keep the same length, fifteen each.
	 */
	private int[] backgroundImages = { R.drawable.tile_01, R.drawable.tile_02,
			R.drawable.tile_03, R.drawable.tile_04, R.drawable.tile_05,
			R.drawable.tile_06, R.drawable.tile_07, R.drawable.tile_08,
			R.drawable.tile_09, R.drawable.tile_10, R.drawable.tile_11,
			R.drawable.tile_12, R.drawable.tile_13, R.drawable.tile_14,
			R.drawable.tile_15 };

	/**
	 * Frame drawables. The position matches imageFrameName and currentFrameNumber, both seventeen
	 * long. Entry 0 still gets a thumbnail, but choosing it clears the frame.
	 */
	private int[] frameImages = { R.drawable.frame0, R.drawable.frame1,
			R.drawable.frame2, R.drawable.frame3, R.drawable.frame4,
			R.drawable.frame5, R.drawable.frame6, R.drawable.frame7,
			R.drawable.frame8, R.drawable.frame9, R.drawable.frame10,
			R.drawable.frame11, R.drawable.frame12, R.drawable.frame13,
			R.drawable.frame14, R.drawable.frame15, R.drawable.frame16,

	};

	/**
	 * Thirty-one captions for the filter thumbnails. Position i is filter number i, so the list
	 * must line up with cases 0 to 30 in applyImageFilter and in the FX thumbnail switch.
	 */
	private String[] imageFilterName = { "Original", "Liam", "Mason",
			"William", "Ethan", "Daniel", "James", "David", "John", "Luke",
			"Henry", "Jack", "Oliver", "Jordan", "Evan", "Tyler", "Robert",
			" Austin", "Kevin", "Jason", "Adam", "Justin", "Luis", "Aaron",
			"Eli", "Owen", "Dylan", "Samuel", "Lucas", "Jacob", "Ian" };

	private String[] imageFrameName = { "No Frame", "Boston", "Seattle",
			"Chicago", "New York", "Hawaii", "Nashville", "Atlanta", "Dallas",
			"Miami", "Las Vegas", "Portland", "Denver", "Austin",
			"Los Angeles", "Cleveland", "Pittsburgh" };

	private String[] imagePatternName = { "Emma", "Zoey", "Lillian", "Anna",
			"Sarah", "Claire", "Lucy", "Stella", "Maya", "Naomi", "Nicole",
			"Sydney", "Ashley", "Sophia", "Bella" };

	/**
	 * Path of the font file in use. It is passed into every StoreText and TextStroke so they can
	 * rebuild their Typeface after being deserialized, because a Typeface itself is not saved.
	 */
	private String currentTypeFaceFileName;

	// Suppressing Warnings for SDK version
	@SuppressLint("NewApi")
	public void displayHelpMessageToUser() {

		// The null check makes the dialog a one-time build. The Holo light theme constructor is
		// only used from API 11, with the plain builder below that.
		if (helpMessageToUserDialogBuilder == null) {
			if (Build.VERSION.SDK_INT >= 11) {
				helpMessageToUserDialogBuilder = new AlertDialog.Builder(this,
						AlertDialog.THEME_HOLO_LIGHT);
			} else {
				helpMessageToUserDialogBuilder = new AlertDialog.Builder(this);
			}

			helpMessageToUserDialogBuilder.setTitle("Welcome Message");
			helpMessageToUserDialogBuilder
					.setMessage("Thank you for downloading Torlerex. We hope you will enjoy the application.\n\nPlease note that a long press on the settings icon (Draw or Text), will take you to the applications general settings page.");
			helpMessageToUserDialogBuilder.setCancelable(false);

			helpMessageToUserDialogBuilder.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}

					});
			helpMessageToUserDialogBuilder.create();
			helpMessageToUserDialogBuilder.show();
		}
	}

	/**
	 * Inflates the custom toast layout again on each call, puts the message in it and shows it
	 * centred for the short duration, replacing any toast still on screen.
	 */
	public void displayMessageToUser(String message) {

		/*------------ Custom Toast -----------------*/
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_message,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		// set a message
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);

		if (toastMessage != null) {
			toastMessage.cancel();
		}

		toastMessage = new Toast(getApplicationContext());
		toastMessage.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toastMessage.setDuration(Toast.LENGTH_SHORT);
		toastMessage.setView(layout);

		toastMessage.show();

		/*------------------------------------------*/

	}

	/**
	 * Same as displayMessageToUser but uses the long toast duration.
	 */
	public void displayLongMessageToUser(String message) {

		/*------------ Custom Toast -----------------*/
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_message,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		// set a message
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);

		if (toastMessage != null) {
			toastMessage.cancel();
		}

		toastMessage = new Toast(getApplicationContext());
		toastMessage.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toastMessage.setDuration(Toast.LENGTH_LONG);
		toastMessage.setView(layout);

		toastMessage.show();

		/*-------------------------------------------*/

	}

	/**
	 * Checks whether a touch falls inside a rectangle that is drawn rotated by angle degrees about
	 * its own centre. The touch point is rotated back by the inverse matrix, so the test runs
	 * against the unrotated rectangle. Example: for a rectangle (0,0,100,20) at 90 degrees, centre
	 * (50,10), the touch (50,40) maps back to (80,10), which is inside.
	 */
	public Boolean mapPointAndCheckIfInsideTheRect(float angle, float x,
			float y, RectF mRectF) {
		float[] pts = new float[] { x, y };

		Matrix m = new Matrix();
		m.setRotate(angle, mRectF.centerX(), mRectF.centerY());
		// Inverts the matrix in place, turning the rotation by angle into a rotation by -angle
		// about the same centre.
		m.invert(m);
		m.mapPoints(pts);

		return mRectF.contains(pts[0], pts[1]);

	}

	/**
	 * Builds a vertical column holding a zoom label, a VerticalSeekBar and an icon, and adds it to
	 * drawFrameLayout. Since dv was added first, the column sits on top of the drawing. onCreate
	 * hides it until scale mode is turned on.
	 */
	private void drawScaleSeekBar() {
		scaleLinearLayout = new LinearLayout(this);

		scaleLinearLayout.setOrientation(LinearLayout.VERTICAL);
		scaleLinearLayout.setGravity(Gravity.CENTER_VERTICAL);

		scaleSeekBarTextView = new TextView(this);

		LinearLayout.LayoutParams scaleTextViewParams = new LinearLayout.LayoutParams(
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		scaleTextViewParams.setMargins(20, 0, 0, 0);
		scaleSeekBarTextView.setLayoutParams(scaleTextViewParams);
		scaleSeekBarTextView.setText("1.0x");
		scaleSeekBarTextView.setTextSize(12f);
		scaleSeekBarTextView.setTextColor(Color.WHITE);
		scaleSeekBarTextView.setShadowLayer(1.5f, -1, 1, Color.BLACK);

		scaleImageView = new ImageView(this);
		scaleImageView.setImageResource(R.drawable.scale);

		LinearLayout.LayoutParams scaleImageViewParams = new LinearLayout.LayoutParams(
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		scaleImageViewParams.setMargins(20, 0, 0, 0);

		scaleImageView.setLayoutParams(scaleImageViewParams);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 300);

		layoutParams.setMargins(0, 10, 0, 10);
		scaleSeekBar = new VerticalSeekBar(this);

		scaleSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {

						// Maps progress 0 to 30 onto zoom 1.0 to 4.0 in steps of 0.1. For example,
						// progress 15 gives 2.5, and the clamp keeps the result within the pinch
						// range.
						mScaleFactor = progress / 10f + 1;
						mScaleFactor = Math.max(1.0f,
								Math.min(mScaleFactor, MAX_ZOOM_LEVEL));

						// Only invalidates; onDraw reads mScaleFactor directly and clamps the pan
						// offsets to the new zoom.
						dv.invalidate();

						// Adding Scaled Value to the TextView
						if (scaleSeekBarTextView != null)
							scaleSeekBarTextView.setText("x"
									+ new DecimalFormat(".#")
											.format(mScaleFactor));
						if (scaleButtonTextView != null)
							scaleButtonTextView.setText("x"
									+ new DecimalFormat(".#")
											.format(mScaleFactor));

					}

				});

		scaleSeekBar.setLayoutParams(layoutParams);

		// A maximum of 30 matches the mapping above: 30 / 10 + 1 = 4, which is MAX_ZOOM_LEVEL.
		scaleSeekBar.setMaximum(30);
		scaleSeekBar.setProgressAndThumb(0);

		scaleSeekBar.setPadding(25, 10, 25, 10);

		scaleSeekBar.setProgressDrawable(this.getResources().getDrawable(
				R.drawable.holo_green_seekbar_progress_track));
		scaleSeekBar.setThumb(this.getResources().getDrawable(
				R.drawable.holo_green_seekbar_progress_thumb));

		scaleLinearLayout.addView(scaleSeekBarTextView);
		scaleLinearLayout.addView(scaleSeekBar);
		scaleLinearLayout.addView(scaleImageView);

		drawFrameLayout.addView(scaleLinearLayout);
	}

	/**
	 * Adapter for the source chooser. Each row shows the icon and label of the ResolveInfo at the
	 * same position, so the row order follows galleryIntentsList.
	 */
	private ArrayAdapter<ResolveInfo> buildAdapter(
			final List<ResolveInfo> galleryIntentsList) {

		return new ArrayAdapter<ResolveInfo>(context,
				R.layout.gallery_intent_list_item, R.id.gallery_title,
				galleryIntentsList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view = super.getView(position, convertView, parent);
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(parent
							.getContext());
					inflater.inflate(R.layout.gallery_intent_list_item,
							parent, false);
				}
				ResolveInfo res = galleryIntentsList.get(position);

				ImageView image = (ImageView) view
						.findViewById(R.id.gallery_icon);

				image.setImageDrawable(res.loadIcon(getPackageManager()));

				TextView textview = (TextView) view
						.findViewById(R.id.gallery_title);

				textview.setText(res.loadLabel(getPackageManager()).toString());

				return view;
			}
		};

	}

	// Suppressing Warnings for SDK version
	@SuppressLint("NewApi")
	public void openGalleryChooser() {

		// create the intent for picking content
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);

		// Asks only for images, so only apps that can return an image are listed.
		galleryIntent.setType("image/*");

		/* Adding Gallery intent to the chooser dialog */
		final List<ResolveInfo> galleryIntentsListItems = new ArrayList<ResolveInfo>();
		final List<Intent> galleryIntentsList = new ArrayList<Intent>();

		// get the list of apps that can handle ACTION_GET_CONTENT intent
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> GalleryList = packageManager.queryIntentActivities(
				galleryIntent, 0);

		/*
		 * Removing Torlerex Application from the chooser list
		 */

		for (ResolveInfo res : GalleryList) {

			// Drops any activity whose package name contains this app's own package prefix, so the
			// chooser never offers a route back into this app.
			if (!res.activityInfo.packageName.contains("com.torlerex")) {

				Intent finalIntent = new Intent(galleryIntent);
				finalIntent.setComponent(new ComponentName(
						res.activityInfo.packageName, res.activityInfo.name));

				// Both lists are filled together, so the row index the dialog reports picks the
				// explicit intent at the same index.
				galleryIntentsList.add(finalIntent);
				galleryIntentsListItems.add(res);

			}
		}

		/* Display the chooser dialog */

		if (Build.VERSION.SDK_INT >= 11) {
			galleryChooserDialogBuilder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			galleryChooserDialogBuilder = new AlertDialog.Builder(this);
		}

		galleryChooserDialogBuilder.setTitle("Select Source");

		// Not cancelable by back or an outside tap, so the dialog ends only through a pick or the
		// Cancel button, and Cancel resets galleryStarted.
		galleryChooserDialogBuilder.setCancelable(false);

		galleryChooserDialogBuilder.setAdapter(buildAdapter(galleryIntentsListItems),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// id is the clicked row's position, which is the same index in
						// galleryIntentsList.
						Intent intent = galleryIntentsList.get(id);
						try {
							startActivityForResult(intent, GET_PICTURE_FROM_GALLERY);
						} catch (Exception e) {

						}
					}

				});

		galleryChooserDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						// performClick on the current mode's button reruns that handler, which
						// resets button visibility. The flags are then set again in case the
						// handler changed them.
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
					}
				});

		galleryChooserDialogBuilder.show();

	}

	/**
	 * Full-screen translucent dialog with a spinner layout. It cannot be cancelled, so it stays up
	 * until stopProgressDialog dismisses it when sharing ends.
	 */
	private void startProgressDialog() {

		progressDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		progressDialog.setContentView(R.layout.spinner_dialog_layout);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

	}

	/**
	 * Safe to call when no dialog was ever created or it is already gone.
	 */
	private void stopProgressDialog() {

		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

	}

	/*
	 * Check to see if the activity was invoked to capture an image
	 */
	private boolean isImageCaptureIntent() {
		// Get the calling intent
		String action = getIntent().getAction();
		// Check the Action is for Image Capture
		return MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
	}

	/**
	 * equalsIgnoreCase returns false for a null action, so an intent without an action counts as
	 * neither a get nor a pick.
	 */
	private boolean isImageGalleryIntent() {
		// Get the calling intent
		String action = getIntent().getAction();
		// Check the Action is for Image Pick
		return Intent.ACTION_GET_CONTENT.equalsIgnoreCase(action)
				|| Intent.ACTION_PICK.equalsIgnoreCase(action);

	}

	/**
	 * getWidth and getHeight return 0 until the first layout pass. In that case the device size is
	 * used. This method never sets drawFrameLayoutMeasured, so it measures again on every call
	 * until the flag is set.
	 */
	private void initDrawFrameLayoutSize() {
		/*
		 * Take the size of the frame layout, falling back to the device size
		 * while the layout has no size yet
		 */

		if (drawFrameLayoutMeasured == false) {
			draw_framelayout_height = drawFrameLayout.getHeight();
			draw_framelayout_width = drawFrameLayout.getWidth();

			// Example: before the first layout pass, getHeight returns 0, so on a 1080x1920 device
			// the drawing area is taken as 1080 wide by 1920 high.
			if ((draw_framelayout_height <= 0) || (draw_framelayout_width <= 0)) {
				draw_framelayout_height = deviceHeight;
				draw_framelayout_width = deviceWidth;

			}
		}
	}

	/**
	 * Recycles the previous filtered image, then builds a new one from dv.backgroundImage using
	 * the effect numbered like the FX thumbnails. Number 0, or any number outside 0 to 30, leaves
	 * filteredImage null, so onDraw shows the bare background. Callers must run this after any
	 * change to the background so the filter follows the new picture.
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
			// The full-size blur uses radius 5, while the FX thumbnails use 10.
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
			// The color dodge effect takes two images; both are the background itself here.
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
		// Redraws only when a new image exists. Case 0 already invalidated, and an unknown number
		// changes nothing on screen.
		if (filteredImage != null) {
			dv.invalidate();
		}
	}

	// This method clears the Frame, Pattern and FX if already there in the Layout before displaying again.
	private void ClearFXPatternFrameLayout() {
		// At most one of the three panels is open at a time, so the first flag that is set decides
		// which cleanup runs. Calling it with no panel open does nothing.
		if (isFrameDisplay) {
			ClearFrameLayout();
		} else if (isPatternDisplay) {
			ClearPatternLayout();
		} else if (isFXMode) {
			ClearFXLayout();
		}
	}

	/**
	 * Hides the shared thumbnail panel and empties it. Each pass finds the first thumbnail and
	 * caption still attached by id, recycles the thumbnail's bitmap and detaches both views, so
	 * the next pass reaches the next row. The pass count equals the number of rows the frame
	 * button added. Detaching the captions also stops a later panel's findViewWithTag from
	 * matching an old caption with the same tag.
	 */
	private void ClearFrameLayout() {
		drawRelativelayoutBackgroundImages.setVisibility(View.GONE);
		isFrameDisplay = false;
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

	/**
	 * Same cleanup as ClearFrameLayout, run once for each pattern row.
	 */
	private void ClearPatternLayout() {
		drawRelativelayoutBackgroundImages.setVisibility(View.GONE);
		isPatternDisplay = false;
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

	/**
	 * Same cleanup, run once for each of the thirty-one filter rows.
	 */
	private void ClearFXLayout() {
		drawRelativelayoutBackgroundImages.setVisibility(View.GONE);
		isFXMode = false;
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

	/**
	 * The first press shows a hint and arms exit for three seconds through a Handler on the main
	 * thread. A second press in that window cancels the hint toast and finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (exit) {
			if (toastMessage != null) {
				toastMessage.cancel();
			}
			finish();
		} else {
			displayMessageToUser("Press Back again to Exit.");
			exit = true;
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
	 * Returns the largest power of two that still leaves both halved dimensions above the request.
	 * Example: a 4000x3000 image for 768x1024 gives halves 2000 and 1500; 1500 > 1024 and 2000 >
	 * 768 lead to 2, then 1500/2 = 750 is not above 1024, so the result is 2 and the decode is
	 * 2000x1500. An image already within the request returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Decodes in two passes: the first reads only the size into options, the second decodes with
	 * the computed sample size. inScaled false skips density scaling, so drawable resources are
	 * not enlarged or shrunk for the screen density.
	 */
	public static Bitmap decodeSampledBitmapFromResource(android.content.res.Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inDither = false;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Like the resource version, but the sample size is never below 2, so even small files are
	 * halved. Example: an 800x600 file requested at 1080x1920 computes 1, is raised to 2, and
	 * decodes to 400x300.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String absoulutePath, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(absoulutePath, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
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
	 * Empties all five paint and text lists, clears both drawing canvases, hides the stroke
	 * controls and scale column, and re-enters the current mode through its button. inputText is
	 * left as it is.
	 */
	private void clearPaintAndText() {
		textPaths.clear();
		undoneTextPaths.clear();
		drawnTextPaths.clear();
		undonePaths.clear();
		drawnPaths.clear();
		dv.mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// The cache bitmap is drawn on every frame, so it must be cleared here as well; emptying
		// the lists alone would leave the old strokes visible until the next rebuild.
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
	 * Recycles and drops the background, its filtered copy and the frame bitmap.
	 * currentFilterNumber and currentFrameNumber are kept, so the next picture loaded through
	 * onActivityResult gets the same filter applied again, but the frame bitmap has to be chosen
	 * again.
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
	 * Builds a new single-choice delete dialog whose rows and OK action depend on deleteSet: paint
	 * strokes, free text, or text on paths. Rows 2 to 4 run the same shared actions in every set.
	 * Each call creates a fresh builder, so the listeners always close over the current lists.
	 */
	@SuppressLint("NewApi")
	private void handleDeleteDialog(View v, int deleteSet) {
		// build the alert dialog
		// use the holo light theme on honeycomb and up
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			deleteBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else
			deleteBuilder = new AlertDialog.Builder(this);
		deleteBuilder.setTitle("Select Delete Function");
		deleteBuilder.setInverseBackgroundForced(true);
		deleteBuilder.setCancelable(false);
		switch (deleteSet) {
		case DELETE_PATH_ITEMS:
			// Resets the choice to match the pre-checked row 0, so an OK without touching the list
			// deletes only the current item.
			selectedItem = 0;
			deleteBuilder.setSingleChoiceItems(deletePathItems, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					selectedItem = item;
				}
			});
			deleteBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					switch (selectedItem) {
					case CURRENT_PAINT_PATH:
						// delete just one stroke from the stored
						// undoable strokes
						if (drawnPaths.size() > 0) {
							// drawnPaths is treated as the stack of drawn strokes, and its last
							// element is the newest. Only that one stroke is removed. When the
							// list is empty the option does nothing.
							drawnPaths.remove(drawnPaths.size() - 1);

							// set the color of the button to the latest
							// color
							if (drawnPaths.size() > 0) {
								Stroke undostroke = drawnPaths.get(drawnPaths.size() - 1);
								Paint undopaint = undostroke.getPaint();
								// if the color is not eraser, use the color
								if (undopaint.getXfermode() == null) {
									drawUndoButton.setBackgroundColor(undopaint.getColor());
								} else {
									// if the eraser, use the background color
									// but change translucency
									drawUndoButton.setBackgroundColor(getResources().getColor(currentDrawBackgroundColor) & opacityColorMask);
								}
							} else {
								// no strokes left: hide the stroke controls
								if (textPaths.size() < 1 && undoneTextPaths.size() < 1 && drawnTextPaths.size() < 1 && undonePaths.size() < 1) {
									// Nothing is left anywhere, so the logo comes back and the
									// scale column and all stroke controls hide.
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
									// Undone strokes still exist, so the redo button is left
									// visible for them.
									drawEraserButton.setVisibility(View.GONE);
									drawUndoButton.setVisibility(View.GONE);
								} else {
									drawUndoButton.setVisibility(View.GONE);
									drawEraserButton.setVisibility(View.GONE);
									drawRedoButton.setVisibility(View.GONE);
								}
							}
							// The removed stroke is still painted into the cache bitmap, so a full
							// rebuild is needed to make it disappear.
							needToRedraw = true;
							dv.invalidate();
						}
						break;
					case ALL_PAINT_PATHS:
						// delete all the undoable/redoable strokes
						undonePaths.clear();
						// Both lists are cleared, so redo cannot bring these strokes back either.
						drawnPaths.clear();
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
						// The logo comes back only when no text of either kind remains.
						if (textPaths.size() < 1 && undoneTextPaths.size() < 1 && drawnTextPaths.size() < 1) {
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
						// Puts the radio group's check back on the button of the mode that was
						// restored above.
						drawButtonGroup.check(isTextMode ? R.id.draw_text_button : R.id.draw_paint_brush);
						break;
					case ALL_PAINT_AND_TEXT:
						// clear paint and text
						clearPaintAndText();
						break;
					case BACKGROUND_IMAGE:
						// delete only the background image
						clearBackgroundImage();
						break;
					case CLEAR_EVERYTHING:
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
		case DELETE_TEXT_ANYWHERE_ITEMS:
			selectedItem = 0;
			deleteBuilder.setSingleChoiceItems(deleteTextAnywhereItems, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					selectedItem = item;
				}
			});
			deleteBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					switch (selectedItem) {
					case CURRENT_TEXT_ANYWHERE:
						// delete the currently selected text
						Boolean found = false;
						// The selected block is the one showing its expand arrows. The loop breaks
						// right after the removal, because continuing a for-each over a list it
						// has just changed would throw ConcurrentModificationException.
						for (StoreText t : textPaths) {
							if (t.getDisplayExpandArrows()) {
								// delete this text
								textPaths.remove(t);
								found = true;
								break;
							}
						}
						if (found == false) {
							displayMessageToUser("Please select text to delete");
						} else {
							dv.invalidate();
						}
						// The delete button hides only when no free text remains.
						if (textPaths.size() < 1) {
							drawDeleteButton.setVisibility(View.GONE);
						}
						break;
					case ALL_TEXT_ANYWHERE:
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
						// This choice always ends in text mode, whatever mode was active.
						isTextMode = true;
						isDrawMode = false;
						drawButtonGroup.check(R.id.draw_text_button);
						break;
					case ALL_PAINT_AND_TEXT:
						// clear paint and text
						clearPaintAndText();
						break;
					case BACKGROUND_IMAGE:
						// delete only the background image
						clearBackgroundImage();
						break;
					case CLEAR_EVERYTHING:
						// delete all paint/text & background image
						clearPaintAndText();
						clearBackgroundImage();
						break;
					}
					dialog.dismiss();
				}
			});
			break;
		case DELETE_TEXT_ON_PATH_ITEMS:
			selectedItem = 0;
			deleteBuilder.setSingleChoiceItems(deleteTextOnPathItems, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					selectedItem = item;
				}
			});
			deleteBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					switch (selectedItem) {
					case CURRENT_TEXT_ON_PATH:
						// delete just one text from the stored
						// undoable text strokes
						if (drawnTextPaths.size() > 0) {
							// Same rule as for paint: the last element of drawnTextPaths is the
							// newest text and is the one removed.
							drawnTextPaths.remove(drawnTextPaths.size() - 1);

							// set the color of the button to the latest
							// color
							if (drawnTextPaths.size() > 0) {
								TextStroke undoTextstroke = drawnTextPaths.get(drawnTextPaths.size() - 1);
								Paint undotextpaint = undoTextstroke.getPaint();
								drawUndoTextButton.setBackgroundColor(undotextpaint.getColor());
							} else {
								// no text left: hide the text controls
								drawUndoTextButton.setVisibility(View.GONE);
								drawEraserButton.setVisibility(View.GONE);
								drawRedoTextButton.setVisibility(View.GONE);
								drawDeleteButton.setVisibility(View.GONE);
							}
							// Text on paths is drawn from drawnTextPaths on every frame and never
							// cached, so an invalidate is enough here and needToRedraw is not
							// needed.
							dv.invalidate();
						}
						break;
					case ALL_TEXT_ON_PATH:
						// delete all the undoable/redoable
						// text strokes
						undoneTextPaths.clear();
						drawnTextPaths.clear();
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
						// As with free text, clearing all path text forces text mode.
						isTextMode = true;
						isDrawMode = false;
						drawButtonGroup.check(R.id.draw_text_button);
						break;
					case ALL_PAINT_AND_TEXT:
						// clear paint and text
						clearPaintAndText();
						break;
					case BACKGROUND_IMAGE:
						// delete only the background image
						clearBackgroundImage();
						break;
					case CLEAR_EVERYTHING:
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
		deleteBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The dialog is created once per call and kept in deleteDialog.
		deleteDialog = deleteBuilder.create();
		deleteDialog.show();
	}

	/**
	 * Confirmation dialog that, on YES, clears the paint strokes, the free text and any pending
	 * inputText, then restores the current mode. drawnTextPaths and undoneTextPaths are not
	 * cleared here, which is why the logo test below still checks them.
	 */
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
				drawnPaths.clear();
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
				// Text on paths survives this clear, so the logo returns only when those lists are
				// also empty.
				if (textPaths.size() < 1 && undoneTextPaths.size() < 1 && drawnTextPaths.size() < 1) {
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
				drawButtonGroup.check(isTextMode ? R.id.draw_text_button : R.id.draw_paint_brush);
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
	 * ratio is width over height, so the result keeps the picture's shape. Example: a 600x800
	 * picture gives ratio 0.75. For a 768x1024 target, 768 / 0.75 = 1024 fits, so the result is
	 * 768x1024. For a 768x900 target, 1024 > 900, so the width becomes 900 * 0.75 = 675 and the
	 * result is 675x900. An 800x600 picture in a 75x75 target gives 75x56.
	 */
	public Bitmap createSampleImage(Bitmap bmpOriginal, int width, int height) {

		// The sample keeps the aspect ratio inside the target box; the existing example above
		// shows how the box is filled.
		int PictureWidth = bmpOriginal.getWidth();
		int PictureHeight = bmpOriginal.getHeight();
		float ratio = (float) PictureWidth / PictureHeight;
		Log.v("Tag", "PictureSize-draw-createSampleImage" + " => w=" + PictureWidth + ", h=" + PictureHeight + ", r=" + ratio);
		if (width / ratio <= height) {
			int newHeight = (int) (width / ratio);
			return Bitmap.createScaledBitmap(bmpOriginal, width, newHeight, true);
		} else {
			int newWidth = (int) (height * ratio);
			return Bitmap.createScaledBitmap(bmpOriginal, newWidth, height, true);
		}
	}

	/**
	 * Returns a new transparent ARGB_8888 bitmap of the given size with the drawable painted into
	 * it, clipped to the drawable's own bounds. A null drawable gives a fully transparent bitmap
	 * of that size. A repeating tile mode on the drawable fills the whole area.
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

	/**
	 * Restoration is done in onCreate from the same bundle, so nothing beyond the default handling
	 * happens here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	} // End of method onRestoreInstanceState()

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// Every key written here is read back in onCreate under the same string, so a change to a
		// key has to be made in both places.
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
		state.putBoolean("drawframeLayouttoken", drawFrameLayoutMeasured);
		state.putString("inputtext", inputText);
		state.putString("currenttypefaceFilename", currentTypeFaceFileName);
		state.putInt("currentfilternumber", currentFilterNumber);
		state.putInt("currentframenumber", currentFrameNumber);
		state.putInt("currentpatternnumber", currentPatternNumber);
		// no issue making "extra" vars so long as keys are unique
		state.putFloat("strokewidth", strokeWidth);
		state.putFloat("currentTextsize", currentTextSize);
		// put the background bitmap in a file and its path in the bundle; a full-size bitmap in
		// the bundle is too large for the saved state
		if (dv.backgroundImage != null) {
			// The background is written as a PNG file in the cache directory, and only its path
			// goes into the bundle; onCreate decodes that file again. PNG is lossless, so the
			// quality argument 100 has no effect.
			File backgroundFile = new File(getCacheDir(), "backgroundimage.png");
			try {
				FileOutputStream outputStream = new FileOutputStream(backgroundFile);
				dv.backgroundImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.close();
				state.putString("backgroundimage", backgroundFile.getAbsolutePath());
			} catch (IOException e) {
				if (LOG_ON)
					Log.e(e.getClass().getName(), "IOException", e);
			}
		}

		// Saves the undone and redone stroke arrays
		if (undonePaths != null) {
			// Putting these lists into the bundle triggers the custom writeObject of each Stroke,
			// TextStroke and StoreText when the state is stored.
			state.putSerializable("undonepaths", undonePaths);
		}
		if (drawnPaths != null) {
			// drawnPaths, the visible strokes, is stored under "redopaths", and onCreate reads
			// that key back into drawnPaths.
			state.putSerializable("redopaths", drawnPaths);
		}
		// set for text
		if (undoneTextPaths != null) {
			state.putSerializable("undotextpaths", undoneTextPaths);
		}
		if (drawnTextPaths != null) {
			state.putSerializable("redotextpaths", drawnTextPaths);
		}
		if (textPaths != null) {
			state.putSerializable("textpaths", textPaths);
		}
	}
	
	/**
	 * Shows a toast, starts MakePhotoActivity with request code TAKE_PICTURE (the same code as
	 * the capture-intent path), then cancels the toast.
	 */
	public class startCameraAfterCameraButtonPressedThread extends
	AsyncTask<Void, Void, Void> {
		/**
		 * Runs on the main thread before the background step, so the toast appears at once.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			displayMessageToUser("Loading Camera");
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			
			// Opens the app's own camera activity; its result arrives in onActivityResult as
			// TAKE_PICTURE.
			Intent i = new Intent(Draw.this, MakePhotoActivity.class);
			
			try {
				startActivityForResult(i, TAKE_PICTURE);
			} catch (Exception ignored) {
			}
			
			return null;
		}

		
		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// Removes the loading toast as soon as the launch request has been made.
			super.onPostExecute(result);
			if(toastMessage != null) {
				toastMessage.cancel();
			}
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: views are looked up and the lists restored before the DrawingView is
		// created, preferences are applied after it exists, and the rest of the saved state is
		// applied last so it overrides the preference values.
		super.onCreate(savedInstanceState);
		imageFilters = new ImageFilters(this);
		// Reset for every creation; a restore may set it back to true a few lines below.
		drawFrameLayoutMeasured = false;

		
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Name of the layout file
		setContentView(R.layout.draw_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//Remove notification bar
		
		// Get UI objects

		drawCameraButton = (Button) findViewById(R.id.draw_camera_button);
		drawPaintBrush = (Button) findViewById(R.id.draw_paint_brush);
		drawPatternButton = (Button) findViewById(R.id.draw_pattern_button);
		drawFXButton = (Button) findViewById(R.id.draw_fx_button);
		drawGalleryButton = (Button) findViewById(R.id.draw_gallery_button);
		drawTextButton = (Button) findViewById(R.id.draw_text_button);
		drawShareButton = (Button) findViewById(R.id.draw_share_button);
		drawSaveButton = (Button) findViewById(R.id.draw_save_button);
		drawSendButton = (Button) findViewById(R.id.draw_done_button);
		drawFrameButton = (Button) findViewById(R.id.draw_frame_button);
		
		drawButtonGroup = (RadioGroup) findViewById(R.id.draw_button_group);
		
		drawUndoButton = (ImageButton) findViewById(R.id.undo_button);
		drawRedoButton = (ImageButton) findViewById(R.id.redo_button);
		drawUndoTextButton = (ImageButton) findViewById(R.id.undo_text_button);
		drawRedoTextButton = (ImageButton) findViewById(R.id.redo_text_button);
		
		drawEraserButton = (ImageButton) findViewById(R.id.eraser_button);
		drawScaleButton = (ImageButton) findViewById(R.id.scale_button);
		drawDeleteButton = (ImageButton) findViewById(R.id.delete_button);
		drawBrushSettingsButton = (ImageButton) findViewById(R.id.brush_settings_button);
		drawTextSettingsButton = (ImageButton) findViewById(R.id.text_settings_button);
		drawAddTextButton = (ImageButton) findViewById(R.id.add_text_button);
		drawRelativelayoutBackgroundImages = (RelativeLayout) findViewById(R.id.drawRelativelayoutBackgroundImages);
		
		logoAndText = (LinearLayout) findViewById(R.id.logo_and_text);
		
		// These colours come from the field defaults; the preference and saved-state values
		// replace them further down.
		drawBrushSettingsButton.setBackgroundColor(currentBrushColor);
		drawTextSettingsButton.setBackgroundColor(currentTextColor);
		drawUndoButton.setBackgroundColor(currentBrushColor);
		drawRedoButton.setBackgroundColor(currentBrushColor);
		drawUndoTextButton.setBackgroundColor(currentTextColor);
		drawRedoTextButton.setBackgroundColor(currentTextColor);
		drawEraserButton.setBackgroundColor(BG_COLOR);
		drawScaleButton.setBackgroundColor(Color.WHITE);
		
		drawAddTextButton.setBackgroundColor(currentTextColor);
		
		drawUndoTextButton.setVisibility(View.GONE);
		drawRedoTextButton.setVisibility(View.GONE);
		
		logoAndText.setVisibility(View.GONE);
		
		
		
		drawEraserButton.setVisibility(View.GONE);
		drawDeleteButton.setVisibility(View.GONE); //Visibility is based on start conditions
		logoAndText.setVisibility(View.VISIBLE);
		drawUndoButton.setVisibility(View.GONE);
		drawRedoButton.setVisibility(View.GONE);
		
		drawRelativelayoutBackgroundImages.setVisibility(View.GONE);
		drawAddTextButton.setVisibility(View.GONE); //Visiblity should be restricted to 
		//Draw Text
		drawScaleButton.setBackgroundColor(Color.WHITE);
		drawButtonGroup.check(R.id.draw_paint_brush);
		
		//initialize current mode
		isDrawMode = true;

		
		// The lists are restored before the DrawingView is created, and the restore block near the
		// end of this method reads them to set the undo and redo buttons.
		if(savedInstanceState != null) {
			drawnPaths = (ArrayList<Stroke>)savedInstanceState.getSerializable("redopaths");
			undonePaths = (ArrayList<Stroke>)savedInstanceState.getSerializable("undonepaths");
			undoneTextPaths = (ArrayList<TextStroke>)savedInstanceState.getSerializable("undotextpaths");
			drawnTextPaths = (ArrayList<TextStroke>)savedInstanceState.getSerializable("redotextpaths");
			textPaths = (ArrayList<StoreText>)savedInstanceState.getSerializable("textpaths");
			homepageWasCamera = savedInstanceState.getBoolean("homepagewascamera");
			
			draw_framelayout_width = savedInstanceState.getInt("drawframelayoutwidth");
			draw_framelayout_height = savedInstanceState.getInt("drawframelayoutheight");
			// A saved true value stops the layout listener from taking a new measurement after the
			// restore.
			drawFrameLayoutMeasured = savedInstanceState.getBoolean("drawframeLayouttoken");
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The screen size is both the fallback size of the drawing area and the target size for
		// decoding camera and gallery pictures.
		deviceHeight = displaymetrics.heightPixels; //gets height in pixels
		deviceWidth = displaymetrics.widthPixels; //gets width in pixels

		drawFrameLayout = (FrameLayout) findViewById(R.id.draw_frameLayout);
		
		//This is the surrounding Layout of drawFrameLayout
		//Height & width set here will work around the unusual size android devices
		drawLinearLayout = (LinearLayout) this.findViewById(R.id.draw_linearLayout);
		ViewTreeObserver vto = drawLinearLayout.getViewTreeObserver(); 
		// One-shot listener: it removes itself on the first layout pass, through the method name
		// that matches the API level, then records the measured size of the surrounding layout as
		// the drawing area.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
		    @Override 
		    public void onGlobalLayout() { 
		    	if(Build.VERSION.SDK_INT<16){
		    		drawLinearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    	}
		    	else{
		    	drawLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		    	}
		    	// After a restore the flag is already true, so the saved size is kept and the new
		    	// measurement is ignored.
		    	if(!drawFrameLayoutMeasured){
		    		draw_framelayout_width = drawLinearLayout.getMeasuredWidth();
		    		draw_framelayout_height = drawLinearLayout.getMeasuredHeight();
		    		drawFrameLayoutMeasured = true;
		    	}
		    } 
		});

		drawScaleButtonFrameLayout = (FrameLayout) findViewById(R.id.scale_button_framelayout);
		drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
		isScaleMode = false; //initialize
		drawScaleButton.setBackgroundColor(Color.WHITE);
		scaleButtonTextView = (TextView) findViewById(R.id.scale_button_textView);
		
		// add DrawingView
		dv = new DrawingView(this, null);
		// Added before the scale column, so the column is drawn above the drawing.
		drawFrameLayout.addView(dv);
        dv.setDrawingCacheEnabled(false);
        
        // drawScaleSeekBar must run after drawFrameLayout is found and dv is added, since it adds
        // its column to that layout.
        drawScaleSeekBar();
        scaleLinearLayout.setVisibility(View.GONE);
        drawScaleButtonFrameLayout.setVisibility(View.GONE);
		
		
		// Copy fonts in the background
		new CopyFontsThread().start();
				
		// Get preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		// Each key updates both the activity field and the live paint or button, so a change made
		// in the settings screen applies to the next stroke or text without restarting. The keys
		// are the same strings read at the end of onCreate.
		prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences pref,
					String key) {
				if ("prefs_drawing_color_key".equals(key)) {
					currentBrushColor = pref.getInt(key, Color.RED);
					drawBrushSettingsButton.setBackgroundColor(currentBrushColor);
					dv.mPaint.setColor(currentBrushColor);
				}

				else if ("prefs_drawing_strokewidth_key".equals(key)) {
					strokeWidth = pref.getFloat(key, INITIAL_STROKE_WIDTH);
					dv.mPaint.setStrokeWidth(strokeWidth);

				}

				else if ("prefs_text_color_key".equals(key)) {
					currentTextColor = pref.getInt(key, DEFAULT_TEXT_COLOR);
					drawAddTextButton.setBackgroundColor(currentTextColor);
					drawTextSettingsButton.setBackgroundColor(currentTextColor);
					dv.textPaint.setColor(currentTextColor);

				}

				else if ("prefs_text_size_key".equals(key)) {
					currentTextSize = pref.getFloat(key, INITIAL_TEXT_SIZE);
					dv.textPaint.setTextSize(currentTextSize);

				}

				else if ("prefs_typeface_file_name_key".equals(key)) {
					currentTypeFaceFileName = pref.getString(key, null);

					if (currentTypeFaceFileName != null) {
						// The font is rebuilt from its file path each time the preference changes.
						dv.currentTypeFace = Typeface
								.createFromFile(currentTypeFaceFileName);
						dv.textPaint.setTypeface(dv.currentTypeFace);
					}
				}

				else if ("prefs_text_type_key".equals(key)) {
					// Text type 0 means text along a path and 1 means free text, the same mapping
					// used when the preference is first read.
					int textType = prefs.getInt("prefs_text_type_key", 0);

					switch (textType) {
					case 0:
						isTextOnPath = true;
						//reset inputText so that the previous text
						//is not recreated after the text style changed
						inputText = null;
						
						//reset appropriate buttons
						if (drawnTextPaths.size() > 0) {
							drawUndoTextButton.setVisibility(View.VISIBLE);
							TextStroke undoTextstroke = drawnTextPaths
									.get(drawnTextPaths.size() - 1);
							Paint undotextpaint = undoTextstroke.getPaint();
							drawUndoTextButton.setBackgroundColor((undotextpaint
									.getColor()));

						} else {
							drawUndoTextButton.setVisibility(View.GONE);
						}

						if (undoneTextPaths.size() > 0) {
							drawRedoTextButton.setVisibility(View.VISIBLE);
						} else {
							drawRedoTextButton.setVisibility(View.GONE);
						}
						
						// Path mode cannot edit free text, so the selection arrows on every free
						// text block are turned off.
						for(StoreText t: textPaths){
							t.setDisplayExpandArrows(false);
						}
						break;

					case 1:
						isTextOnPath = false;
						//reset inputText so that the previous text
						//is not recreated after the text style changed
						inputText = null;
						drawUndoTextButton.setVisibility(View.GONE);
						drawRedoTextButton.setVisibility(View.GONE);
						break;
					}
				}
				else if("prefs_draw_background_color_key".equals(key)){
					// The stored value is an index, so it is mapped through
					// drawBackgroundColorItems to a colour resource id.
					currentDrawBackgroundColor = drawBackgroundColorItems[prefs.getInt(
							"prefs_draw_background_color_key", 0)];
					dv.invalidate();
				}
				else if("prefs_drawing_brush_type_key".equals(key)){
					currentBrushType = pref.getInt(key, 0);
				}
				else if("prefs_default_orientation_key".equals(key)){
					// Maps the stored index 0 to 3 onto 0, 90, 180 or 270 degrees. Any other value
					// leaves the previous angle.
					switch(prefs.getInt("prefs_default_orientation_key", 1)){
					case 0:
						defaultOrientation = 0;
						break;
					case 1: 
						defaultOrientation = 90;
						break;
					case 2: 
						defaultOrientation = 180;
						break;
					case 3: 
						defaultOrientation = 270;
						break;
					}
				}

			}

		};

		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		
		drawDeleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 0: drawn lines, 2: text on path, 1: text not on path
				if(isDrawMode){
					handleDeleteDialog(v, DELETE_PATH_ITEMS);
				}
				else if(isTextOnPath){
					handleDeleteDialog(v, DELETE_TEXT_ON_PATH_ITEMS);
				}
				else if(isTextMode){//Text not on Path mode
					handleDeleteDialog(v, DELETE_TEXT_ANYWHERE_ITEMS);
				}
				
			}
		});

		drawBrushSettingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag blocks a second settings dialog while one is open; settingsChanged and
				// onResume clear it. An active eraser is switched off first, so the dialog
				// receives the colour brush paint rather than the clearing one.
				if(!drawBrushSettingsButtonPressed){
					drawBrushSettingsButtonPressed = true;
				if(eraser){
					drawEraserButton.performClick();
				}
				// The dialog gets dv.mPaint itself, and its result comes back through
				// settingsChanged.
				PaintSettings ps = new PaintSettings(Draw.this, Draw.this, dv.mPaint);
				ps.show();
				drawBrushSettingsButton.setBackgroundColor(currentBrushColor);
				}
			}

		});
		
		drawBrushSettingsButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// Returning true consumes the long press, so the ordinary click handler does not
				// also run.
				Intent i = new Intent(getApplicationContext(), Settings.class);

				try {
					startActivity(i);
				} catch (Exception ignored) {
				}
				
				return true;
			}
		});

		drawTextSettingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result comes back through textSettingsChanged, which also updates the
				// selected free text.
				TextSettings ts = new TextSettings(Draw.this, Draw.this, dv.textPaint);
				ts.show();
			}

		});

		drawTextSettingsButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				Intent i = new Intent(getApplicationContext(), Settings.class);

				try {
					startActivity(i);
				} catch (Exception ignored) {
				}
				
				return true;
			}
		});
		
		drawAddTextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The typed text comes back through onActivityResult with request code GET_TEXT.
				Intent intent = new Intent(Draw.this, InputText.class);
				
				try {
					// Request code GET_TEXT marks the result as text from InputText.
					startActivityForResult(intent, GET_TEXT);
				} catch (Exception ignored) {
				}
			}
			
		});

		drawCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cameraStarted blocks a second launch until onActivityResult or onResume clears
				// it.
				if(!cameraStarted){
					cameraStarted = true;
					new startCameraAfterCameraButtonPressedThread().execute();
					ClearFXPatternFrameLayout();
				}
			}
		});
		drawPaintBrush.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaving text mode turns off the selection arrows on free text and resets the
				// path, so no text edit is left half-finished.
				ClearFXPatternFrameLayout();
				
				if(isTextMode){
					for(StoreText t: textPaths){
						t.setDisplayExpandArrows(false);
					}
					dv.invalidate();
					dv.mPath.reset();
				}
				
				isDrawMode = true;
				isTextMode = false;
				
				// An active eraser is turned off by running its toggle, so draw mode always starts
				// with the colour brush.
				if(eraser){
					drawEraserButton.performClick();
				}
				
				drawBrushSettingsButton.setVisibility(View.VISIBLE);
				drawTextSettingsButton.setVisibility(View.GONE);
				drawAddTextButton.setVisibility(View.GONE);
				
				drawUndoTextButton.setVisibility(View.GONE);
				drawRedoTextButton.setVisibility(View.GONE);
				
				isScaleMode = false;
				drawScaleButton.setBackgroundColor(Color.WHITE);
				
				// The same test of background plus all five lists appears in several handlers:
				// delete and scale are offered only when there is something to delete or zoom.
				if(dv.backgroundImage == null && 
						textPaths.size() <= 0 && undoneTextPaths.size() <= 0
						&& drawnTextPaths.size() <= 0 && undonePaths.size() <= 0
						&& drawnPaths.size() <= 0){//Nothing to delete
					drawScaleButtonFrameLayout.setVisibility(View.GONE);
					drawDeleteButton.setVisibility(View.GONE);
				}
				else{//something to delete and scale
					drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
					drawDeleteButton.setVisibility(View.VISIBLE);	
				}
				
				
				if(drawnPaths.size() > 0){
				
				drawUndoButton.setVisibility(View.VISIBLE);
				drawEraserButton.setVisibility(View.VISIBLE);
				logoAndText.setVisibility(View.GONE);
				
				} else
					drawUndoButton.setVisibility(View.GONE);
				if (undonePaths.size() > 0) {
					
					drawRedoButton.setVisibility(View.VISIBLE);
					drawEraserButton.setVisibility(View.VISIBLE);
					logoAndText.setVisibility(View.GONE);
				} else
					drawRedoButton.setVisibility(View.GONE);
				
				if (drawnPaths.size() <= 0 && undonePaths.size() <= 0) {
					drawEraserButton.setVisibility(View.GONE);
					// The logo shows only when there are no strokes, no text of either kind and no
					// background.
					if(!(textPaths.size() >= 1 || undoneTextPaths.size() >= 1
							|| drawnTextPaths.size() >= 1 || dv.backgroundImage != null))
					logoAndText.setVisibility(View.VISIBLE);
					else{
						logoAndText.setVisibility(View.GONE);
					}
				}
				
				
				
			}
		});

		drawGalleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// galleryStarted blocks a second chooser until Cancel, onActivityResult or
				// onResume clears it.
				if (!galleryStarted) {
					galleryStarted = true;
					ClearFXPatternFrameLayout();
					openGalleryChooser();
				}
			}
		});

		drawTextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Entering text mode hides every paint control and shows only the path text undo
				// and redo buttons, and only when those lists have entries.
				ClearFXPatternFrameLayout();
				
				isTextMode = true;
				isDrawMode = false;
				
				drawBrushSettingsButton.setVisibility(View.GONE);
				drawTextSettingsButton.setVisibility(View.VISIBLE);
				drawAddTextButton.setVisibility(View.VISIBLE);
				
				drawUndoButton.setVisibility(View.GONE);
				drawRedoButton.setVisibility(View.GONE);
				drawUndoTextButton.setVisibility(View.GONE);
				drawRedoTextButton.setVisibility(View.GONE);
				drawEraserButton.setVisibility(View.GONE);
				drawDeleteButton.setVisibility(View.GONE);//Set visible at appropriate times
				
				isScaleMode = false;
				drawScaleButton.setBackgroundColor(Color.WHITE);
				
				if(dv.backgroundImage == null && 
						textPaths.size() <= 0 && undoneTextPaths.size() <= 0
						&& drawnTextPaths.size() <= 0 && undonePaths.size() <= 0
						&& drawnPaths.size() <= 0){//Nothing to delete
					drawScaleButtonFrameLayout.setVisibility(View.GONE);
					drawDeleteButton.setVisibility(View.GONE);
				}
				else{//something to delete and scale
					drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
					drawDeleteButton.setVisibility(View.VISIBLE);	
				}
				logoAndText.setVisibility(View.GONE);
			
				if(isTextOnPath){ //Set text on Path Buttons
					
					if (drawnTextPaths.size() > 0) {
						
						drawUndoTextButton.setVisibility(View.VISIBLE);
						
					} else
						drawUndoTextButton.setVisibility(View.GONE);
					if (undoneTextPaths.size() > 0) {
						
						drawRedoTextButton.setVisibility(View.VISIBLE);
						
					} else
						drawRedoTextButton.setVisibility(View.GONE);
					
				}
				
			}
			
		});

		drawShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClearFXPatternFrameLayout();
				// The flag prevents overlapping share tasks; onResume clears it after the share
				// screen returns.
				if(!isDrawShareButtonClicked){
					isDrawShareButtonClicked = true;
					new shareMyWork().execute();
				}
			}
		});

		drawSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// saveMyWork runs synchronously on the main thread, so the flag is set and cleared
				// within this one click and only blocks re-entry during the call.
				if (!isdrawSaveButtonClicked) {
					drawButtonGroup.check(R.id.draw_save_button);
					isdrawSaveButtonClicked = true;
					ClearFXPatternFrameLayout();
					saveMyWork();
					
					if(isTextMode){ //Mode Change but do not display follow up 
						//messages
						
						//Enter Text Mode
						drawTextButton.performClick();
						isDrawMode = false;
						isTextMode = true;
					}
					else{ //isDrawMode
						
						//Enter Draw Mode
						drawPaintBrush.performClick();
						isDrawMode = true;
						isTextMode = false;
					}
						
					//Allow saving again
					isdrawSaveButtonClicked = false;
				}
				
			}
		});

		drawSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClearFXPatternFrameLayout();
				// sendMyWork may finish the activity when it was started by another app.
				sendMyWork();
			}
		});

		drawFrameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Frames are scaled to the background, so the panel opens only when a background
				// exists.
				if (dv.backgroundImage == null) {
					displayMessageToUser("Please take a picture or load an Image from Gallery/Pattern");
					if(isTextMode){ //Mode Change but do not display follow up 
						//messages
						
						//Enter Text Mode
						drawTextButton.performClick();
						isDrawMode = false;
						isTextMode = true;
					}
					else{ //isDrawMode
						
						//Enter Draw Mode
						drawPaintBrush.performClick();
						isDrawMode = true;
						isTextMode = false;
					}
				} else
					if(!isFrameDisplay){
						
					ClearFXPatternFrameLayout();
					drawRelativelayoutBackgroundImages.setVisibility(View.VISIBLE);
					isFrameDisplay = true;
					// The frame, pattern and FX panels all share this one container; the Clear
					// methods empty it before another panel fills it.
					drawBackgroundImagesLinearlayout = (LinearLayout) findViewById(R.id.drawBackgroundImagesLinearlayout);

					for (int i = 0; i < frameImages.length; i++) {
						backgroundImageEntry = getLayoutInflater().inflate(R.layout.image_background_row, null);
						
						
						
						final TextView textView = (TextView) backgroundImageEntry.findViewById(R.id.textBackgroundRowImage);
						textView.setText(imageFrameName[i]);
						// Captions get tags 100 and up while thumbnails get 0 and up, so
						// findViewWithTag on a caption number can never return an image. Example:
						// frame 3 has image tag 3 and caption tag 103.
						textView.setTag(i+100);
						if(i == currentFrameNumber){
							//set color
							textView.setTextColor(Color.parseColor("#33bbff"));
							textView.setTypeface(null, Typeface.BOLD);//Set Bold
						}
						final ImageView imageView = (ImageView) backgroundImageEntry
								.findViewById(R.id.imageBackgroundRowImage);
						
						imageView.setOnClickListener(new View.OnClickListener() {
		
							@Override
							public void onClick(View v) {	
								// Every caption is reset to white and normal weight, then only the
								// tapped row's caption is highlighted.
								for(int i = 0; i < imageFrameName.length; i++){
									TextView textView = ((TextView) drawBackgroundImagesLinearlayout.
											findViewWithTag((i + 100)));
									//reset color
									textView.setTextColor(Color.parseColor("#ffffff"));
									textView.setTypeface(null, Typeface.NORMAL);//Reset Typeface
								}
								//set color
								textView.setTextColor(Color.parseColor("#33bbff"));
								textView.setTypeface(null, Typeface.BOLD);//Set Bold
								if (frameImage != null) {
									frameImage.recycle();
									frameImage = null;
								}

								// The thumbnail's tag is the frame index set when the row was
								// built.
								currentFrameNumber = (Integer) imageView.getTag();
								if(currentFrameNumber != 0){
									// The frame is stretched to exactly the background size, so
									// drawing both at (0,0) lines them up.
									int height = dv.backgroundImage.getHeight();
									int width = dv.backgroundImage.getWidth();
									
									// Load frame image (should be the same size as the
									// backgroundImage)
									Bitmap original = BitmapFactory.decodeResource(
											context.getResources(),
											frameImages[currentFrameNumber]);
									
									Bitmap b = Bitmap.createScaledBitmap(original, width, height,
											true);
		
									// createScaledBitmap can return the same object when the size
									// already matches, so the original is recycled only when a new
									// bitmap was made.
									if (original != b) {
										original.recycle();
										original = b;
									}
									// convert produces the ARGB_8888 copy that is kept, so the
									// scaled source is recycled right after.
									frameImage = imageFilters.convert(original,
											Bitmap.Config.ARGB_8888);
									original.recycle();
								}
								dv.invalidate();
							}
						});

						imageView.setTag(i);
						// The thumbnail decode uses a power-of-two sample size, so it comes out
						// near 75 px rather than exactly 75; for example, a 600x600 frame uses
						// sample 4 and decodes to 150x150.
						imageView.setImageBitmap(decodeSampledBitmapFromResource(
								getResources(), frameImages[i], 75, 75));
						drawBackgroundImagesLinearlayout.addView(backgroundImageEntry);
					}
				}
				else{
					// A second tap on the frame button closes the panel and restores the current
					// mode's buttons.
					ClearFrameLayout();	
					if(isTextMode){//Mode Change but do not display follow up 
						//messages
						
						//Enter Text Mode
						drawTextButton.performClick();
						isDrawMode = false;
						isTextMode = true;
					}
					else{ //isDrawMode
						
						//Enter Draw Mode
						drawPaintBrush.performClick();
						isDrawMode = true;
						isTextMode = false;
					}
				}
			}
		});


		drawPatternButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Patterns need no existing background, because a pattern becomes the background.
				if(!isPatternDisplay){
					ClearFXPatternFrameLayout();
					drawRelativelayoutBackgroundImages.setVisibility(View.VISIBLE);
					isPatternDisplay = true;
					drawBackgroundImagesLinearlayout = (LinearLayout) findViewById(R.id.drawBackgroundImagesLinearlayout);

					for (int i = 0; i < backgroundImages.length; i++) {
						backgroundImageEntry = getLayoutInflater().inflate(R.layout.image_background_row, null);
						
						
						
						final TextView textView = (TextView) backgroundImageEntry.findViewById(R.id.textBackgroundRowImage);
						textView.setText(imagePatternName[i]);
						textView.setTag(i+100);
						if(i == currentPatternNumber){
							//set color
							textView.setTextColor(Color.parseColor("#33bbff"));
							textView.setTypeface(null, Typeface.BOLD);//Set Bold
						}
						final ImageView imageView = (ImageView) backgroundImageEntry
								.findViewById(R.id.imageBackgroundRowImage);
						
						imageView.setOnClickListener(new View.OnClickListener() {
		
							@Override
							public void onClick(View v) {	
								for(int i = 0; i < imagePatternName.length; i++){
									TextView textView = ((TextView) drawBackgroundImagesLinearlayout.
											findViewWithTag((i + 100)));
									//reset color
									textView.setTextColor(Color.parseColor("#ffffff"));
									textView.setTypeface(null, Typeface.NORMAL);//Reset Typeface
								}
								//set color
								textView.setTextColor(Color.parseColor("#33bbff"));
								textView.setTypeface(null, Typeface.BOLD);//Set Bold
								
								// The tapped thumbnail's tag is the pattern index set when the row
								// was built.
								currentPatternNumber = (Integer) imageView.getTag();
								// The area size has to be known before the tile is spread over it.
								initDrawFrameLayoutSize();
								
								ViewGroup.LayoutParams params = drawFrameLayout.
										getLayoutParams();
								params.height = draw_framelayout_height;
								params.width = draw_framelayout_width;
								drawFrameLayout.requestLayout();
								
								// A pattern fills the whole drawing area, unlike a photo, which
								// keeps its aspect ratio.
								Rect rect = new Rect(0, 0, draw_framelayout_width, draw_framelayout_height);
								  // A bitmap of its own, not the resources' cached one, as it is recycled below.
								  BitmapDrawable mDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.
										  decodeResource(context.getResources(), backgroundImages[currentPatternNumber]));
								  // Repeat tiling in both directions covers the whole rectangle
								  // with copies of the tile.
								  mDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
								  mDrawable.setBounds(rect);	
								 
								if(dv.backgroundImage != null){
									dv.backgroundImage.recycle();
									dv.backgroundImage = null;
								}
								
								// The tile is painted across the full area into a new bitmap,
								// copied to ARGB_8888 and kept as the background. The decoded tile
								// is recycled only afterwards, because drawing the drawable still
								// needs it.
								dv.backgroundImage = imageFilters.convert(convertBitmapDrawableToBitmap(
										draw_framelayout_width, draw_framelayout_height,
										mDrawable), Bitmap.Config.ARGB_8888);
								mDrawable.getBitmap().recycle();
								// An existing frame is rescaled to the new background size so it
								// still lines up.
								if(frameImage != null){
									int height = dv.backgroundImage.getHeight();
									int width = dv.backgroundImage.getWidth();
									Bitmap b = Bitmap.createScaledBitmap(frameImage, width,
											height, true);
									frameImage.recycle();
									frameImage = imageFilters.convert(b, Bitmap.Config.ARGB_8888);
									b.recycle();
		
								}
								
								//reapply the current filter because the image has changed
								applyImageFilter(currentFilterNumber);
		
								// The background change can leave the cache out of step, so the
								// strokes are redrawn in full.
								needToRedraw = true;
								dv.invalidate();
								isScaleMode = false;
								drawScaleButton.setBackgroundColor(Color.WHITE);
								
								
								if(dv.backgroundImage == null && 
										textPaths.size() <= 0 && undoneTextPaths.size() <= 0
										&& drawnTextPaths.size() <= 0 && undonePaths.size() <= 0
										&& drawnPaths.size() <= 0){//Nothing to delete
									drawScaleButtonFrameLayout.setVisibility(View.GONE);
									drawDeleteButton.setVisibility(View.GONE);
								}
								else{//something to delete and scale
									drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
									drawDeleteButton.setVisibility(View.VISIBLE);	
								}
								
								logoAndText.setVisibility(View.GONE);
								
							}
						});

						imageView.setTag(i);
						imageView.setImageBitmap(decodeSampledBitmapFromResource(
								getResources(), backgroundImages[i], 75, 75));
						drawBackgroundImagesLinearlayout.addView(backgroundImageEntry);
					}
				}
				else{
					ClearPatternLayout();	
					if(isTextMode){//Mode Change but do not display follow up 
						//messages
						
						//Enter Text Mode
						drawTextButton.performClick();
						isDrawMode = false;
						isTextMode = true;
					}
					else{ //isDrawMode
						
						//Enter Draw Mode
						drawPaintBrush.performClick();
						isDrawMode = true;
						isTextMode = false;
					}
				}
				
			}
		});

		drawFXButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Check if image has been loaded yet
				if (dv.backgroundImage == null) {
					displayMessageToUser("Please take a picture or load an Image from Gallery/Pattern");
					if(isTextMode){//Mode Change but do not display follow up 
						//messages
						
						//Enter Text Mode
						drawTextButton.performClick();
						isDrawMode = false;
						isTextMode = true;
					}
					else{ //isDrawMode
						
						//Enter Draw Mode
						drawPaintBrush.performClick();
						isDrawMode = true;
						isTextMode = false;
					}
				} else
					if(!isFXMode){
					
					ClearFXPatternFrameLayout();
					
					drawRelativelayoutBackgroundImages.setVisibility(View.VISIBLE);
					isFXMode = true;
					// Builds one row per filter, showing a 75 px sample of the current background
					// with that filter applied.
					drawBackgroundImagesLinearlayout = (LinearLayout) findViewById(R.id.drawBackgroundImagesLinearlayout);
					
					for (int i = 0; i < imageFilterName.length; i++) {
						backgroundImageEntry = getLayoutInflater().inflate(R.layout.image_background_row, null);
						
						final TextView textView = (TextView) backgroundImageEntry.findViewById(R.id.textBackgroundRowImage);
						textView.setText(imageFilterName[i]);
						textView.setTag(i + 100);
						if(i == currentFilterNumber){
							//set color
							textView.setTextColor(Color.parseColor("#33bbff"));
							textView.setTypeface(null, Typeface.BOLD);//Set Bold
						}
						
						final ImageView imageView = (ImageView) backgroundImageEntry
								.findViewById(R.id.imageBackgroundRowImage);
						
						imageView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								for(int i = 0; i < imageFilterName.length; i++){
									TextView textView = ((TextView) drawBackgroundImagesLinearlayout.
											findViewWithTag((i + 100)));
									//reset color
									textView.setTextColor(Color.parseColor("#ffffff"));
									textView.setTypeface(null, Typeface.NORMAL);//Reset Typeface
								}
								//set color
								textView.setTextColor(Color.parseColor("#33bbff"));
								textView.setTypeface(null, Typeface.BOLD);//Set Bold
								
								// The thumbnail's tag is the filter number, and applyImageFilter
								// uses the same numbering.
								currentFilterNumber = (Integer) imageView.getTag();
								
								applyImageFilter(currentFilterNumber);
							}
						});

						imageView.setTag(i);

						// A fresh sample is made for each row, so every filter starts from
						// unfiltered pixels.
						Bitmap tempBitmap = imageFilters.convert(
								createSampleImage(dv.backgroundImage, 75, 75),
								Bitmap.Config.ARGB_8888);
						// The case number equals the filter number, the same mapping
						// applyImageFilter uses for the full-size image.
						switch (i) {

						case 0:
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 1:
							tempBitmap = imageFilters.applyGreyscaleEffect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 2:
							tempBitmap = imageFilters.applySepiaEffect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 3:
							tempBitmap = imageFilters
									.applyNegativeEffect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 4:
							// The thumbnail blur uses radius 10, while the full-size filter uses
							// 5.
							tempBitmap = imageFilters.applyGaussianBlurEffect(
									10.0f, tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 5:
							tempBitmap = imageFilters.applySketchEffect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 6:
							tempBitmap = imageFilters.applySharpenFilter(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 7:
							tempBitmap = imageFilters.applyEmbose(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 8:
							tempBitmap = imageFilters.applyColorBurn(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 9:
							// The color dodge effect receives the sample as both of its inputs, as
							// in the full-size filter.
							tempBitmap = imageFilters.applyColorDodge(tempBitmap,
									tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 10:
							tempBitmap = imageFilters.applyVividLight(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 11:
							tempBitmap = imageFilters.applyPastelFilter(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 12:
							tempBitmap = imageFilters.applyLomo1Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 13:
							tempBitmap = imageFilters.applyLomo2Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 14:
							tempBitmap = imageFilters.applyPolaroidEffect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;

						case 15:
							tempBitmap = imageFilters
									.applyBurntWoodEffect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 16:
							tempBitmap = imageFilters
									.applyVintage1Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 17:
							tempBitmap = imageFilters
									.applyVintage2Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 18:
							tempBitmap = imageFilters
									.applyVintage3Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 19:
							tempBitmap = imageFilters
									.applyVintage4Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 20:
							tempBitmap = imageFilters.applyBGREffect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 21:
							tempBitmap = imageFilters.applyLomo3Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 22:
							tempBitmap = imageFilters
									.applyTest1Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 23:
							tempBitmap = imageFilters
									.applyTest2Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 24:
							tempBitmap = imageFilters
									.applyTest3Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 25:
							tempBitmap = imageFilters
									.applyTest4Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 26:
							tempBitmap = imageFilters
									.applyTest5Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 27:
							tempBitmap = imageFilters
									.applyTest6Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 28:
							tempBitmap = imageFilters
									.applyTest7Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 29:
							tempBitmap = imageFilters
									.applyTest8Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						case 30:
							tempBitmap = imageFilters
									.applyTest9Effect(tempBitmap);
							if (tempBitmap != null) {
								imageView.setImageBitmap(tempBitmap);
							}
							break;
						}
						drawBackgroundImagesLinearlayout.addView(backgroundImageEntry);
					}
				}
					else{
						// A second tap closes the FX panel and restores the current mode.
						ClearFXLayout();	
						if(isTextMode){ //Mode Change but do not display follow up 
							//messages
							
							//Enter Text Mode
							drawTextButton.performClick();
							isDrawMode = false;
							isTextMode = true;
						}
						else{ //isDrawMode
							
							//Enter Draw Mode
							drawPaintBrush.performClick();
							isDrawMode = true;
							isTextMode = false;
						}
					}	
			}
		});

		// Load brush, text and background settings from preferences
		
		currentBrushColor = prefs.getInt("prefs_drawing_color_key", Color.RED);

		drawBrushSettingsButton.setBackgroundColor(currentBrushColor);

		// dv exists by now, so the preference values can go straight into its paint.
		dv.mPaint.setColor(currentBrushColor);

		strokeWidth = prefs.getFloat("prefs_drawing_strokewidth_key", INITIAL_STROKE_WIDTH);

		dv.mPaint.setStrokeWidth(strokeWidth);
		
		currentTextColor = prefs.getInt("prefs_text_color_key", DEFAULT_TEXT_COLOR);
		
		drawAddTextButton.setBackgroundColor(currentTextColor);
		drawTextSettingsButton.setBackgroundColor(currentTextColor);
		dv.textPaint.setColor(currentTextColor);
		
		currentTextSize = prefs.getFloat("prefs_text_size_key", INITIAL_TEXT_SIZE);
		
		dv.textPaint.setTextSize(currentTextSize);
		
		currentTypeFaceFileName = prefs.getString("prefs_typeface_file_name_key", null);
		
		// Without a stored font path, the text paint keeps its default typeface.
		if(currentTypeFaceFileName != null){
			dv.currentTypeFace = Typeface.createFromFile(currentTypeFaceFileName);
			dv.textPaint.setTypeface(dv.currentTypeFace);
		}
		
		
		// Text type 0 means text along a path; any other value means free text.
		if(prefs.getInt("prefs_text_type_key", 0) == 0){
			isTextOnPath = true;
		}
		else{
			isTextOnPath = false;
		}

		// The stored index is mapped to a colour resource id, with 0 as the default.
		currentDrawBackgroundColor = drawBackgroundColorItems[prefs.getInt(
				"prefs_draw_background_color_key", 0)];
		
		currentBrushType = prefs.getInt("prefs_drawing_brush_type_key", 0);
		
		switch(prefs.getInt("prefs_default_orientation_key", 1)){
		
		case 0: defaultOrientation = 0;
			break;
		case 1: defaultOrientation = 90;
			break;
		case 2: defaultOrientation = 180;
			break;
		case 3: defaultOrientation = 270;
			break;
		}
		
		isScaleMode = false;
		
		// The detector is fed events only while scale mode is on; see onTouchEvent.
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		
		//Start the camera once if it is the home page
		if(!homepageWasCamera && prefs.getInt("prefs_home_page_key", 0) == HOME_PAGE_CAMERA){
			homepageWasCamera = true;
			new startCameraAfterCameraButtonPressedThread().execute();
		}
		
		
		drawUndoTextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Text undo mirrors paint undo: the newest entry moves to undoneTextPaths, and
				// each button takes the colour of the entry it would act on next.
				if(drawnTextPaths.size() > 0){
				
					// Same scheme for text: the last visible text stroke moves to undoneTextPaths,
					// and each button then takes the colour of the stroke it would act on next.
					undoneTextPaths.add(drawnTextPaths.remove(drawnTextPaths.size() - 1));
					
					drawRedoTextButton.setVisibility(View.VISIBLE);
				
					if(drawnTextPaths.size() > 0){
						TextStroke undoTextStroke = drawnTextPaths
								.get(drawnTextPaths.size() - 1);
						Paint undotextpaint = undoTextStroke.getPaint();
						drawUndoTextButton.setBackgroundColor(undotextpaint.getColor());
					} else{
						drawUndoTextButton.setVisibility(View.GONE);
					}
					if (undoneTextPaths.size() > 0) {
						TextStroke redotextstroke = undoneTextPaths
								.get(undoneTextPaths.size() - 1);
						Paint redopaint = redotextstroke.getPaint();
						drawRedoTextButton.setBackgroundColor(redopaint.getColor());
					}
					// Path text is not cached, so an invalidate alone shows the change.
					dv.invalidate();
				}
				else{
					drawUndoTextButton.setVisibility(View.GONE);
				}
				
				
			}
							
		});
		
		drawRedoTextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Redo moves the newest undone text back to the end of drawnTextPaths, so it is
				// drawn last, on top.
				if(undoneTextPaths.size() > 0){
					drawnTextPaths.add(undoneTextPaths.remove(undoneTextPaths.size() - 1));
					
					drawUndoTextButton.setVisibility(View.VISIBLE);
				
					if(undoneTextPaths.size() > 0){
						TextStroke redotextstroke = undoneTextPaths
								.get(undoneTextPaths.size() - 1);
						Paint redotextpaint = redotextstroke.getPaint();
						drawRedoTextButton.setBackgroundColor(redotextpaint.getColor());
					} else{
						drawRedoTextButton.setVisibility(View.GONE);
					}
					if (drawnTextPaths.size() > 0) {
						TextStroke undotextstroke = drawnTextPaths
								.get(drawnTextPaths.size() - 1);
						Paint undotextpaint = undotextstroke.getPaint();
						drawUndoTextButton.setBackgroundColor(undotextpaint.getColor());
					}
					dv.invalidate();
				}
				else{
					drawRedoTextButton.setVisibility(View.GONE);	
				}
			}
				
		});
		

		
		drawUndoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the size check because the removed stroke is baked into the cache,
				// and only a full rebuild can remove it.
				needToRedraw = true;
				if (drawnPaths.size() > 0) {
					// Undo moves the newest visible stroke from drawnPaths to undonePaths, so
					// drawnPaths holds what is on screen and undonePaths holds what redo can bring
					// back.
					undonePaths.add(drawnPaths
							.remove(drawnPaths.size() - 1));
					drawRedoButton.setVisibility(View.VISIBLE);
					drawEraserButton.setVisibility(View.VISIBLE);
					if (drawnPaths.size() > 0) {
						Stroke undostroke = drawnPaths.get(drawnPaths
								.size() - 1);
						Paint undopaint = undostroke.getPaint();
						if (undopaint.getXfermode() == null) {
							drawUndoButton.setBackgroundColor(undopaint
									.getColor());
						} else {
							// Eraser strokes carry an Xfermode, so the button shows the background
							// colour instead; ANDing with opacityColorMask keeps the RGB bits and
							// cuts the alpha byte to 0x80 or 0, e.g. 0xFF336699 becomes 0x80336699.
							drawUndoButton
									.setBackgroundColor(getResources()
											.getColor(
													currentDrawBackgroundColor)
											& opacityColorMask);
						}
					} else{
						drawUndoButton.setVisibility(View.GONE);
						drawEraserButton.setVisibility(View.GONE);
					}
					if (undonePaths.size() > 0) {
						Stroke redostroke = undonePaths
								.get(undonePaths.size() - 1);
						Paint redopaint = redostroke.getPaint();
						if (redopaint.getXfermode() == null) {
							drawRedoButton.setBackgroundColor(redopaint.getColor());
						} else {
							drawRedoButton
									.setBackgroundColor(getResources()
											.getColor(
													currentDrawBackgroundColor)
											& opacityColorMask);
						}
					}
					dv.invalidate();
				} else{
					drawUndoButton.setVisibility(View.GONE);
					drawEraserButton.setVisibility(View.GONE);
				}
			}
		});

		drawRedoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stroke brought back is appended to drawnPaths, so the full rebuild this flag
				// triggers draws it last, on top.
				needToRedraw = true;
				if (undonePaths.size() > 0) {
					drawnPaths.add(undonePaths.remove(undonePaths
							.size() - 1));
					drawUndoButton.setVisibility(View.VISIBLE);
					drawEraserButton.setVisibility(View.VISIBLE);
					if (undonePaths.size() > 0) {
						Stroke redostroke = undonePaths.get(undonePaths
								.size() - 1);
						Paint redopaint = redostroke.getPaint();
						if (redopaint.getXfermode() == null) {
							drawRedoButton
									.setBackgroundColor(redopaint.getColor());
						} else {
							drawRedoButton
									.setBackgroundColor(getResources()
											.getColor(
													currentDrawBackgroundColor)
											& opacityColorMask);
						}
					} else{
						drawRedoButton.setVisibility(View.GONE);
					}
					if (drawnPaths.size() > 0) {
						Stroke undostroke = drawnPaths.get(drawnPaths
								.size() - 1);
						Paint undopaint = undostroke.getPaint();
						if (undopaint.getXfermode() == null) {
							drawUndoButton.setBackgroundColor(undopaint.getColor());
						} else {
							drawUndoButton
									.setBackgroundColor(getResources()
											.getColor(
													currentDrawBackgroundColor)
											& opacityColorMask);
						}
					}
					dv.invalidate();
				}
				else{
					drawRedoButton.setVisibility(View.GONE);
					drawEraserButton.setVisibility(View.GONE);
				}
			}
		});

		

		// While scale mode is on, onTouchEvent sends touches to pinch and pan instead of drawing.
		drawScaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isScaleMode){
					
					isScaleMode = true;
					scaleLinearLayout.setVisibility(View.VISIBLE);
					drawScaleButton.setBackgroundColor(getResources().
							getColor(R.color.TorlerexYellowButtonActiveColor));
				}
				else{
					
					isScaleMode = false;
					scaleLinearLayout.setVisibility(View.GONE);
					drawScaleButton.setBackgroundColor(Color.WHITE);
				}
			}
		});
		drawEraserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Turning the eraser on replaces dv.mPaint with a new Paint using the CLEAR mode,
				// so strokes drawn with it clear pixels in the stroke cache and let the background
				// show through. Paints already stored in strokes are separate objects and are not
				// affected.
				if(eraser == false){
					eraser = true;
					drawEraserButton.setBackgroundColor(Color.WHITE);
					
					dv.mPaint = new Paint(Paint.DITHER_FLAG);
					dv.mPaint.setMaskFilter(null);
					dv.mPaint.setColor(Color.TRANSPARENT);
					dv.mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					
					dv.mPaint.setStyle(Paint.Style.STROKE);
					dv.mPaint.setStrokeJoin(Paint.Join.ROUND);
					dv.mPaint.setStrokeCap(Paint.Cap.ROUND);
					dv.mPaint.setStrokeWidth(strokeWidth);
				}
				else{
					// Turning it off edits the current paint in place. This is safe for stored
					// strokes because touchUp always hands the stored stroke the old paint object
					// and keeps a copy for further drawing.
					eraser = false;
					drawEraserButton.setBackgroundColor(BG_COLOR);
					
					dv.mPaint.setXfermode(null);
					dv.mPaint.setColor(currentBrushColor);
					dv.mPaint.setStyle(Paint.Style.STROKE);
					dv.mPaint.setStrokeJoin(Paint.Join.ROUND);
					dv.mPaint.setStrokeCap(Paint.Cap.ROUND);
					dv.mPaint.setStrokeWidth(strokeWidth);
				}
			}
		});


		// Set up UI depending on intent activity
		mIsImageGalleryIntent = isImageGalleryIntent();
		// Both intent types decide which of the save, share and send buttons appear.
		mIsImageCaptureIntent = isImageCaptureIntent();

		// Called from another app: only offer sending the result back
		if (mIsImageGalleryIntent || mIsImageCaptureIntent) {
			// When called by another app, only Send is offered, because Send is the button that
			// returns the result.
			drawSaveButton.setVisibility(View.GONE);
			drawShareButton.setVisibility(View.GONE);
			drawSendButton.setVisibility(View.VISIBLE);
		} else {
			drawSaveButton.setVisibility(View.VISIBLE);
			drawShareButton.setVisibility(View.VISIBLE);
			drawSendButton.setVisibility(View.GONE);
		}

		// To take picture if the intent was capture image
		if (mIsImageCaptureIntent) {
			// Code to check if there was hard coded filename to save file
			Bundle myExtras = getIntent().getExtras();
			if(myExtras != null)
			{
			// The caller's output location is optional; without it, sendMyWork saves to the app's
			// picture folder and returns that file.
			saveUri = getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
			}
			
			// A capture request opens the camera right away and passes the caller's output
			// location on.
			Intent i = new Intent(this, MakePhotoActivity.class);
			if (mIsImageCaptureIntent && saveUri != null) {
				i.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
			}

			try {
				startActivityForResult(i, TAKE_PICTURE);
			} catch (Exception ignored) {
			}
		}

		// Restore previous instance
		if (savedInstanceState != null) {
			// The path points at the PNG written by onSaveInstanceState. decodeFile returns null
			// when the file is gone, which leaves the drawing without a background.
			String backgroundImagePath = savedInstanceState.getString("backgroundimage");
			if (backgroundImagePath != null) {
				dv.backgroundImage = BitmapFactory.decodeFile(backgroundImagePath);
			}
			isTextOnPath = savedInstanceState.getBoolean("istextonpath");
			isTextMode = savedInstanceState.getBoolean("istextmode");
			isDrawMode = savedInstanceState.getBoolean("isdrawmode");
			
			// These saved values are applied after the preference values read above, so after a
			// recreation the saved state wins.
			currentBrushColor = savedInstanceState
					.getInt("currentbrushcolor");
			drawBrushSettingsButton.setBackgroundColor(currentBrushColor);

			currentTextColor = savedInstanceState
					.getInt("currenttextcolor");
			
			currentBrushType = savedInstanceState
					.getInt("currentbrushtype"); 
			
			drawTextSettingsButton.setBackgroundColor(currentTextColor);
			drawAddTextButton.setBackgroundColor(currentTextColor);
			
			currentFilterNumber = savedInstanceState
					.getInt("currentfilternumber");
			currentFrameNumber = savedInstanceState
					.getInt("currentframenumber");
			currentPatternNumber = savedInstanceState
					.getInt("currentpatternnumber"); 
			
			strokeWidth = savedInstanceState
					.getFloat("strokewidth");
			
			
			currentTextSize = savedInstanceState
					.getFloat("currentTextsize");
			
			inputText = savedInstanceState.getString("inputtext");
			
			currentTypeFaceFileName = savedInstanceState
					.getString("currenttypefaceFilename");
			
			// The restored brush and text settings are pushed into the live paints.
			dv.mPaint.setStrokeWidth(strokeWidth);
			dv.mPaint.setColor(currentBrushColor);
			
			dv.textPaint.setColor(currentTextColor);
			dv.textPaint.setTextSize(currentTextSize);
			if (currentTypeFaceFileName != null) {
				dv.textPaint.setTypeface(Typeface.createFromFile(currentTypeFaceFileName));
			}
			
			//reset the undo & redo buttons based on what path is displayed
			if (drawnPaths.size() > 0) {
				Stroke undostroke = drawnPaths.get(drawnPaths.size() - 1);
				Paint undopaint = undostroke.getPaint();
				if (undopaint.getXfermode() == null) {
					drawUndoButton.setBackgroundColor(undopaint.getColor());
				} else {
					drawUndoButton.setBackgroundColor(getResources()
							.getColor(currentDrawBackgroundColor)
							& opacityColorMask);
				}
				
				logoAndText.setVisibility(View.GONE);
			}

			if (undonePaths.size() > 0) {
				Stroke redostroke = undonePaths
						.get((undonePaths.size() - 1));
				Paint redopaint = redostroke.getPaint();
				if (redopaint.getXfermode() == null) {
					drawRedoButton.setBackgroundColor(redopaint.getColor());
				} else {
					drawRedoButton
							.setBackgroundColor(getResources()
									.getColor(currentDrawBackgroundColor)
									& opacityColorMask);
				}
				
				logoAndText.setVisibility(View.GONE);
			}
			
			
			// Replays the mode button so visibility is rebuilt the same way a user tap would
			// rebuild it, then sets the path text controls for text mode.
			if(isTextMode){//Mode Change but do not display follow up 
				//messages
				
				//Enter Text Mode
				drawTextButton.performClick();
				isDrawMode = false;
				isTextMode = true;
				
				if(isTextOnPath){
					
					if (drawnTextPaths.size() > 0) {
						//Set Color
						TextStroke undoTextstroke = drawnTextPaths
								.get(drawnTextPaths.size() - 1);
						Paint undotextpaint = undoTextstroke.getPaint();
						drawUndoTextButton.setBackgroundColor(undotextpaint
								.getColor());
						//Set Visibility
						drawUndoTextButton.setVisibility(View.VISIBLE);
					} else{ //reset
						drawUndoTextButton.setVisibility(View.GONE);
					}
					if (undoneTextPaths.size() > 0) {
						//Set Color
						TextStroke redotextstroke = undoneTextPaths
								.get(undoneTextPaths.size() - 1);
						Paint redopaint = redotextstroke.getPaint();
						drawRedoTextButton.setBackgroundColor(redopaint
								.getColor());
						//Set Visibility
						drawRedoTextButton.setVisibility(View.VISIBLE);
					}  else{ //reset
						drawRedoTextButton.setVisibility(View.GONE);
					}
					
				}
				else{
					drawUndoTextButton.setVisibility(View.GONE);
					drawRedoTextButton.setVisibility(View.GONE);
				}
			}
			else if(isDrawMode){ //isDrawMode
				
				//Enter Draw Mode
				drawPaintBrush.performClick();
				isDrawMode = true;
				isTextMode = false;
				
			}
			
			// The stroke cache was created empty in onSizeChanged, so the restored strokes appear
			// only after a full rebuild.
			needToRedraw = true;
			dv.invalidate();
			
		}
		
		
		
		//Display welcome message if it was not displayed before
		if(!prefs.getBoolean("prefs_welcome_message_key", false)){
			// The flag is written with commit, which returns after the write, before the dialog
			// appears, so the welcome message shows once per installation's preferences.
			prefsEditor.putBoolean("prefs_welcome_message_key", true);
			prefsEditor.commit();
			displayHelpMessageToUser();
		}
			
	} //End of on create

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Android calls this only for configuration changes the manifest declares it handles; each
		// such change locks the screen to portrait.
		super.onConfigurationChanged(newConfig);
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
		// The menu offers a settings entry, and any start failure is ignored. Returning true marks
		// every item as handled.
		switch (item.getItemId()) {
		case R.id.settings:
			Intent i = new Intent(getApplicationContext(), Settings.class);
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

	/**
	 * Callback from PaintSettings. A cancel changes nothing, but the pressed flag is cleared
	 * either way so the settings button works again. Only the brush type is written back to
	 * preferences here.
	 */
	@Override
	public void settingsChanged(boolean canceled, int color, float strokewidth, int brushtype) {
		if (!canceled) {
			currentBrushColor = color;
			strokeWidth = strokewidth;
			currentBrushType = brushtype;
			dv.mPaint.setStrokeWidth(strokeWidth);
			dv.mPaint.setColor(currentBrushColor);
			drawBrushSettingsButton.setBackgroundColor(currentBrushColor);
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
				if (!t.getDisplayExpandArrows()) {
					continue;
				}
				t.getPaint().setTextSize(currentTextSize);
				t.getPaint().setColor(currentTextColor);
				t.getPaint().setTypeface(currentTypeFace);
				dv.multiLineTextBounds = dv.getMultiLineTextBound(t.getText(),
						t.getX(), t.getY(), t.getRotation(), t.getPaint());
				t.setMultiLineTextBounds(dv.multiLineTextBounds);
				break;
			}
			dv.invalidate();
		}
		drawTextSettingsButtonPressed = false;
	}

	/**
	 * Sets the text of the R.id.stroke_text view inside the given layout.
	 */
	protected void setTextView(View layout, String s) {
		TextView text = (TextView) layout.findViewById(R.id.stroke_text);
		text.setText(s);
	}

	/**
	 * Renders the view into its drawing cache and writes it as a JPEG at quality 100, named from
	 * the current time to the second, in EXTERNAL_STORAGE_DIR. The image is the view as it looks
	 * now, including zoom, pan and the frame, at the view's own pixel size.
	 */
	public void saveMyWork() {
		dv.setDrawingCacheEnabled(true);
		dv.invalidate();
		Bitmap bitmap = dv.getDrawingCache();
		File storagePath = new File(EXTERNAL_STORAGE_DIR);
		if (!storagePath.exists()) {
			storagePath.mkdirs();
		}
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.US);
		String date = sDateFormat.format(new Date());
		String filePath = EXTERNAL_STORAGE_DIR + "torlerex_img_" + date + ".jpg";
		File pictureFile = new File(filePath);
		boolean saved = false;
		try {
			FileOutputStream outputStream = new FileOutputStream(pictureFile);
			// compress reports success, and that result chooses the message shown below.
			saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}
			// Scanning registers the new file with the media store so gallery apps can find it.
			MediaScannerConnection.scanFile(this,
					new String[] { pictureFile.getAbsolutePath() }, null, null);
		} catch (FileNotFoundException e) {
			if (LOG_ON)
				Log.e(e.getClass().getName(), "FileNotFoundException", e);
		} catch (IOException e) {
			saved = false;
			if (LOG_ON)
				Log.e(e.getClass().getName(), "IOException", e);
		}
		if (bitmap != null) {
			bitmap.recycle();
		}
		displayMessageToUser(saved ? "File Saved" : "File Not Saved");
		dv.setDrawingCacheEnabled(false);
	}

	/**
	 * Produces the result for the app that started this activity. With a caller's output URI, the
	 * JPEG goes there and the activity finishes; otherwise the image is saved like saveMyWork, and
	 * a calling app gets the file URI back.
	 */
	public void sendMyWork() {
		dv.setDrawingCacheEnabled(true);
		dv.invalidate();
		Bitmap bitmap = dv.getDrawingCache();
		// When another app asked for a capture into a given URI, the JPEG goes there and the
		// result is RESULT_OK, or RESULT_CANCELED when it could not be written.
		if (mIsImageCaptureIntent && saveUri != null) {
			boolean written = false;
			// Write the result to the location requested by the calling app
			try {
				// openOutputStream resolves the caller's URI through the content resolver, so
				// content and file URIs are both accepted.
				OutputStream outputStream = getContentResolver().openOutputStream(saveUri);
				written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
			} catch (Exception e) {
				written = false;
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
			// RESULT_OK is returned only when the JPEG was fully written to the caller's URI.
			setResult(written ? RESULT_OK : RESULT_CANCELED);
			finish();
		} else {
			File storagePath = new File(EXTERNAL_STORAGE_DIR);
			if (!storagePath.exists()) {
				storagePath.mkdirs();
			}
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.US);
			String date = sDateFormat.format(new Date());
			String filePath = EXTERNAL_STORAGE_DIR + "torlerex_img_" + date + ".jpg";
			File pictureFile = new File(filePath);
			boolean saved = false;
			try {
				FileOutputStream outputStream = new FileOutputStream(pictureFile);
				saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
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
				saved = false;
				if (LOG_ON)
					Log.e(e.getClass().getName(), "IOException", e);
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
			displayMessageToUser(saved ? "File Saved" : "File Not Saved");
			dv.setDrawingCacheEnabled(false);
			// When started by another app, that app gets the file URI of the saved JPEG, or
			// RESULT_CANCELED when it could not be saved, and this activity closes.
			if (mIsImageGalleryIntent || mIsImageCaptureIntent) {
				// The caller receives a file URI for the saved JPEG, or RESULT_CANCELED with the
				// same data when the save failed.
				Uri resultUri = Uri.fromFile(pictureFile);
				Intent result = new Intent();
				result.setData(resultUri);
				setResult(saved ? RESULT_OK : RESULT_CANCELED, result);
				finish();
			}
		}
	}

	/**
	 * Returns the bitmap's size in bytes. Below API 12, getByteCount does not exist, so it is
	 * computed as row bytes times height; for example, a 100x50 ARGB_8888 bitmap has 400 row
	 * bytes, giving 20000.
	 */
	@TargetApi(12)
	protected int sizeOf(Bitmap data) {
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
		case TAKE_PICTURE:
			// The mode buttons are replayed first, so the toolbar is correct whatever the result.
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
				// The old background and its derived bitmaps are freed before the new picture is
				// decoded.
				clearBackgroundImage();
				// MakePhotoActivity returns the picture URI in the extra "PICTURE_IMAGE".
				mUri = data.getExtras().getParcelable("PICTURE_IMAGE");
				getContentResolver().notifyChange(mUri, null);
				// A capture request with camera editing turned off returns the picture straight to
				// the caller. finish only schedules the close, so the decode below still runs in
				// this call.
				if (mIsImageCaptureIntent
						&& !prefs.getBoolean("prefs_external_app_camera_edit_key", true)) {

					Intent result = new Intent();
					result.setData(mUri);
					setResult(Activity.RESULT_OK, result);
					finish();

				}
				try {
					// Decoded with the screen size as the target and a sample size of at least 2;
					// see decodeSampledBitmapFromFile.
					Bitmap bitmap = decodeSampledBitmapFromFile(
							getRealPathFromURI(mUri), deviceWidth, deviceHeight);
					ExifInterface exif = new ExifInterface(
							getRealPathFromURI(mUri));
					// Rotation defaults to 90. Undefined, normal and 180 orientations are turned
					// 90 degrees only when the decoded image is wider than tall, for example
					// 2000x1500 becomes 1500x2000; ROTATE_90 gives 90, ROTATE_270 gives 270, and
					// any other value gives 90.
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
						// Rotating about the centre with createBitmap produces the rotated image
						// in its own bounding box, so width and height swap for 90 and 270
						// degrees.
						matrix.setRotate(rotation, bitmap.getWidth() / 2.0f,
								bitmap.getHeight() / 2.0f);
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
					// The ratio is width over height: 3000x4000 gives 0.75 and 4000x3000 gives 1.33.
					float ratio = (float) PictureWidth / PictureHeight;
					initDrawFrameLayoutSize();
					// The frame keeps the picture's shape. It fits the width first and falls back to
					// the height when the result would be too tall. With a 768x1024 frame, a ratio
					// of 0.75 gives 768x1024, a ratio of 1.0 gives 768x768, a ratio of 2.0 gives
					// 768x384, and a ratio of 0.5 gives 768/0.5=1536 > 1024, so the frame becomes
					// 512x1024.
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
					// The scaled picture is copied to ARGB_8888 for the background, and the source
					// is recycled right after.
					dv.backgroundImage = imageFilters.convert(bitmap,
							Bitmap.Config.ARGB_8888);

					bitmap.recycle();

					// A frame chosen earlier is rescaled to the new background size so it still
					// lines up.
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
                    // The filter still selected is applied to the new picture.
                    applyImageFilter(currentFilterNumber);
                    
					needToRedraw = true;
					dv.invalidate();

				} catch (Exception e) {
					displayMessageToUser("Unable to load the picture");
					if (LOG_ON)
						Log.e(e.getClass().getName(), "Exception", e);
				}
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled capture that another app asked for is passed back to that app as
				// cancelled, and this activity closes.
				if (mIsImageCaptureIntent) {

					Intent result = new Intent();
					result.setData(mUri);
					setResult(Activity.RESULT_CANCELED, result);
					finish();

				}
			}
			break;

		case GET_PICTURE_FROM_GALLERY:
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
					// Same pipeline as the camera case, but the URI comes from the gallery result.
					// postRotate on a fresh matrix has the same effect as setRotate.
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
						matrix.postRotate(rotation,
								bitmap.getWidth() / 2.0f,
								bitmap.getHeight() / 2.0f);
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

					float ratio = (float) PictureWidth / PictureHeight;

					initDrawFrameLayoutSize();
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
					isScaleMode = false;
					drawScaleButton.setBackgroundColor(Color.WHITE);
					// The gallery path also updates the delete and scale controls and hides the
					// logo, since a background now exists.
					if (dv.backgroundImage == null && textPaths.size() <= 0 && undoneTextPaths.size() <= 0 && drawnTextPaths.size() <= 0 && undonePaths.size() <= 0 && drawnPaths.size() <= 0) {
						drawScaleButtonFrameLayout.setVisibility(View.GONE);
						drawDeleteButton.setVisibility(View.GONE);
					} else {
						drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
						drawDeleteButton.setVisibility(View.VISIBLE);
					}
					logoAndText.setVisibility(View.GONE);
				} catch (Exception e) {
					displayMessageToUser("Unable to load the picture");
					if (LOG_ON)
						Log.e(e.getClass().getName(), "Exception", e);
				}
			}
			break;

		case GET_TEXT:
			
			// InputText returns the text under "inputtextbuffer" and the chosen style under
			// "textTypeButton".
			if (resultCode == RESULT_OK) {
				
				if (data == null) {
					inputText = null;
					break;
				}
				inputText = data.getStringExtra("inputtextbuffer");
				String textType = data.getStringExtra("textTypeButton");
				// "TextOnPathButton" selects text along a path: the text then waits in inputText
				// until a drag draws its path. Any other value places free text at once.
				if (textType.equals("TextOnPathButton")) {
					isTextOnPath = true;
					if (drawnTextPaths.size() > 0) {
						drawUndoTextButton.setVisibility(View.VISIBLE);
					} else {
						drawUndoTextButton.setVisibility(View.GONE);
					}
					if (undoneTextPaths.size() > 0) {
						drawRedoTextButton.setVisibility(View.VISIBLE);
					} else {
						drawRedoTextButton.setVisibility(View.GONE);
					}
					for (StoreText textPath : textPaths) {
						textPath.setDisplayExpandArrows(false);
					}
				} else {
					isTextOnPath = false;
					drawUndoTextButton.setVisibility(View.GONE);
					drawRedoTextButton.setVisibility(View.GONE);
				}
				// Free text is placed at once at the view's current text position with no
				// rotation, and its bounds are computed for later hit tests.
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
					// The stored block keeps the paint object it was given, and the view continues
					// with a copy, so later setting changes do not alter placed text.
					dv.textPaint = new Paint(dv.textPaint);
					inputText = null;
					dv.invalidate();
					drawDeleteButton.setVisibility(View.VISIBLE);
					drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
					logoAndText.setVisibility(View.GONE);
				} else {
					// For path text, only the size and rotation are reset; inputText is kept for
					// the coming drag.
					dv.textPaint.setTextSize(currentTextSize);
					dv.textRotation = 0.0f;
				}

			}

			break;
		}
	}

    /**
     * Custom view that turns touches into strokes and text, and paints every layer in onDraw. It
     * reads and writes many fields of the enclosing activity, such as the lists, mode flags, zoom
     * and filtered and frame bitmaps.
     */
    private class DrawingView extends View
    {

        private Bitmap canvasDrawBitMap;
        /**
         * Canvas over a view-sized bitmap made in onSizeChanged; the delete handlers clear it
         * together with cacheCanvas.
         */
        private Canvas mCanvas;
        private Path mPath;
        /**
         * Scratch rectangle that is reassigned often; a StoreText keeps the rectangle object it
         * was given, so later reassignments do not change stored bounds.
         */
        private RectF multiLineTextBounds = null;
        private Paint textPaint;
        protected Typeface currentTypeFace;

        /**
         * mX and mY hold the last accepted touch point of a stroke. text_x and text_y are the
         * baseline position of the first line of the free text being placed.
         */
        private float mX, mY, text_x = 200, text_y = 200;
        private float textRotation = 0;
        /**
         * Angle in degrees from the pivot to the finger when the expand arrow was grabbed;
         * touchMove measures rotation relative to it.
         */
        private float startTextRotation = 0;
        /**
         * Rotation the text block had when its arrow was grabbed.
         */
        private float viewRotation = 0;
        /**
         * Smallest move, in pixels along either axis, that adds a new segment to a stroke.
         */
        private static final float TOUCH_TOLERANCE = 0.5f;
        /**
         * Amount the text size changes on each move event while the arrow is dragged.
         */
        private static final float TEXT_SCALE_TOUCH_TOLERANCE = 0.8f;
        private Bitmap backgroundImage = null;
        /**
         * Offset from the text origin to the point where the block was grabbed, so a drag keeps
         * the block under the same part of the finger.
         */
        private float last_position_text_x = 200, last_position_text_y = 200;
        private Bitmap expandArrowBitmap = null;
        private float expandArrowHeight = 0, expandArrowWidth = 0;

        /**
         * True from touchStart to touchUp in draw mode. While it is set, onDraw shows the live
         * stroke and skips its final cache draw.
         */
        private Boolean isBuildingPathInProgress = false;
        /**
         * These effect paints are shared by all strokes. onDraw sets their width and colour from
         * each stroke just before drawing it.
         */
        private Paint glowPaint, glowLinePaint, dashedLinePaint, embossPaint;
        /**
         * Set by touchUp so the next onDraw adds just the newest stroke to the cache instead of
         * redrawing every stroke.
         */
        private Boolean needToDrawLastPath = false;
        /**
         * Bitmap filtering and anti-aliasing soften the background, filter and frame layers when
         * they are drawn scaled.
         */
        private Paint smoothingPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private float pivotX, pivotY;
        private float textSizeScale;
        /**
         * Distance from finger to pivot when the arrow was grabbed. touchMove compares every event
         * with this same value, so the text keeps growing by 0.8 per event while the finger stays
         * farther out than at the grab, and keeps shrinking while it stays nearer.
         */
        private double LastDistance;
        private PointF circleCenter = null;

        /**
         * Width in whole pixels of the ink bounds of the string at the given size, using the
         * current text paint's typeface.
         */
        private int calculateWidthFromFontSize(String TestString, float currentSize)
        {
            Rect bounds = new Rect();
            Paint tmpPaint = new Paint();
            tmpPaint.setTextSize(currentSize);
            tmpPaint.setTypeface(textPaint.getTypeface());
            tmpPaint.getTextBounds(TestString, 0, TestString.length(), bounds);
            return (int) Math.ceil(bounds.width());
        }

        /**
         * Height in whole pixels of the ink bounds of the string at the given size, using the
         * current text paint's typeface.
         */
        private int calculateHeightFromFontSize(String TestString, float currentSize)
        {
            Rect bounds = new Rect();
            Paint tmpPaint = new Paint();
            tmpPaint.setTextSize(currentSize);
            tmpPaint.setTypeface(textPaint.getTypeface());
            tmpPaint.getTextBounds(TestString, 0, TestString.length(), bounds);
            return (int) Math.ceil(bounds.height());
        }

        /**
         * Returns the unrotated, padded box around a text block whose first baseline is at (x, y);
         * callers either rotate the canvas or map touches back. Line height mh is 1.2 times the
         * ink height. Example: one line of ink height 40 and width 300 at (200,200) gives mh 48
         * and RectF(190,150,520,210); a second line lowers the bottom to 258.
         */
        private RectF getMultiLineTextBound(String str, float x, float y, float textRotationAngle, Paint paint)
        {
            float x1 = 0;
            float y1 = 0;
            float x2 = 0;
            float y2 = 0;
            int i, mh = 0, ms = 0, mm = 0, maxLineWidth = 0;
            String[] lines = str.split("\n");
            for (i = 0; i < lines.length; ++i)
            {
                ms = lines[i].length();
                if (ms > maxLineWidth)
                    maxLineWidth = ms;
            }
            mh = (int) (calculateHeightFromFontSize(str, paint.getTextSize()) * 1.2);
            int z = 0;
            for (i = 0; i < lines.length; ++i)
            {
                z = z + mh;
                mm = calculateWidthFromFontSize(lines[i], paint.getTextSize());
                if (mm > maxLineWidth)
                    maxLineWidth = mm;
            }
            x1 = x - 10;
            y1 = (float) (y - 10 - mh / 1.2);
            x2 = maxLineWidth + x + 20;
            y2 = y - mh + z + 10;
            return new RectF(x1, y1, x2, y2);
        }

        /**
         * Uses the same box grown by r on each side, then rotates its top-right corner about the
         * box centre by the text's rotation, giving the centre of the expand arrow's touch circle.
         * At rotation 0 the result is simply that corner. It writes into the shared circleCenter
         * object and returns that same object.
         */
        private PointF getExpandCircleCenter(String str, float x, float y, float textRotationAngle, float r, Paint paint)
        {
            float x1 = 0;
            float y1 = 0;
            float x2 = 0;
            float y2 = 0;
            float mx = 0, my = 0;
            float diffX2 = 0;
            float diffY2 = 0;
            float dist2 = 0;
            float na2 = 0;
            float ca2 = 0;
            float tmpx1 = 0;
            float tmpy1 = 0;
            int i, mh = 0, ms = 0, mm = 0, maxLineWidth = 0;
            String[] lines = str.split("\n");
            for (i = 0; i < lines.length; ++i)
            {
                ms = lines[i].length();
                if (ms > maxLineWidth)
                    maxLineWidth = ms;
            }
            mh = (int) (calculateHeightFromFontSize(str, paint.getTextSize()) * 1.2);
            int z = 0;
            for (i = 0; i < lines.length; ++i)
            {
                z = z + mh;
                mm = calculateWidthFromFontSize(lines[i], paint.getTextSize());
                if (mm > maxLineWidth)
                    maxLineWidth = mm;
            }
            x1 = x - 10 - r;
            y1 = (float) (y - 10 - mh / 1.2 - r);
            x2 = maxLineWidth + x + 20 + r;
            y2 = y - mh + z + 10 + r;
            mx = (float) (x1 + (x2 - x1) * 0.5);
            my = (float) (y1 + (y2 - y1) * 0.5);
            diffX2 = x2 - mx;
            diffY2 = y1 - my;
            dist2 = (float) Math.sqrt((diffX2 * diffX2) + (diffY2 * diffY2));
            ca2 = (float) Math.toDegrees(Math.atan2(diffY2, diffX2));
            na2 = (float) ((((ca2 + textRotationAngle) % 360) * Math.PI) / 180);

            // rotate the top-right corner of the padded bounds around the center
            tmpx1 = (float) (mx + dist2 * Math.cos(na2));
            tmpy1 = (float) (my + dist2 * Math.sin(na2));
            circleCenter.x = tmpx1;
            circleCenter.y = tmpy1;

            return circleCenter;
        }

        /**
         * Draws each line of the string mh pixels below the one before, starting with its baseline
         * at y; mh is 1.2 times the ink height, the same spacing used for the bounds.
         */
        void drawMultilineText(String str, float x, float y, Paint paint, Canvas canvas)
        {
            int i, mh, ms, mm, maxLineWidth = 0;
            String[] lines = str.split("\n");
            for (i = 0; i < lines.length; ++i)
            {
                ms = lines[i].length();
                if (ms > maxLineWidth)
                    maxLineWidth = ms;
            }
            mh = (int) (calculateHeightFromFontSize(str, paint.getTextSize()) * 1.2);
            int z = 0;
            for (i = 0; i < lines.length; ++i)
            {
                canvas.drawText(lines[i], x, z + y, paint);
                z = z + mh;
                mm = calculateWidthFromFontSize(lines[i], paint.getTextSize());
                if (mm > maxLineWidth)
                    maxLineWidth = mm;
            }
        }

        /**
         * Draws the selection box with the given paint, temporarily switching it to a stroke in
         * the menu colour. Style, width and colour are restored afterwards, so the text's own
         * paint comes back unchanged.
         */
        void drawMultilineTextBoundary(int strokeWidth, Paint paint, RectF multiLineTextBounds, Canvas canvas)
        {
            Paint.Style currentPaintStyle = paint.getStyle();
            paint.setStyle(Paint.Style.STROKE);
            float currentStrokeWidth = paint.getStrokeWidth();
            int currentColor = paint.getColor();
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(getResources().getColor(R.color.DrawMenuBackground));
            canvas.drawRect(multiLineTextBounds, paint);
            paint.setStrokeWidth(currentStrokeWidth);
            paint.setColor(currentColor);
            paint.setStyle(currentPaintStyle);
        }

        /**
         * Recreates the cache and scratch bitmaps at the new size. Their old contents are not
         * copied, so the strokes reappear only through a needToRedraw rebuild.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldwidth, int oldheight)
        {
            super.onSizeChanged(width, height, oldwidth, oldheight);
            canvasDrawBitMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(canvasDrawBitMap);
            canvasDrawBitMap = null;
            foreground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(foreground);

            tempForeground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            tempCacheCanvas = new Canvas(tempForeground);
        }

        /**
         * Paint for the next stroke. touchUp stores the current object in the new Stroke and
         * continues with a copy, so each stored stroke owns its paint.
         */
        private Paint mPaint;

        /**
         * The effect paints copy mPaint's settings once, here, then get their fixed colours and
         * filters. Their stroke width and colour are set again for each stroke when it is drawn.
         */
        private DrawingView(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            smoothingPaint.setAntiAlias(true);
            smoothingPaint.setFilterBitmap(true);
            smoothingPaint.setDither(true);

            mPath = new Path();
            mPaint = new Paint();
            circleCenter = new PointF();
            multiLineTextBounds = new RectF();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(currentBrushColor);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(strokeWidth);
            // The arrow's size positions it above the box's top-right corner and is also the
            // radius of its touch circle.
            expandArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.expand_arrow_button);
            expandArrowHeight = expandArrowBitmap.getHeight();
            expandArrowWidth = expandArrowBitmap.getWidth();
            textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(currentTextColor);
            textPaint.setTextSize(currentTextSize);
            currentTypeFace = textPaint.getTypeface();

            glowLinePaint = new Paint();
            glowLinePaint.set(mPaint);
            glowLinePaint.setColor(Color.WHITE);

            glowPaint = new Paint();
            glowPaint.set(mPaint);
            // Normal blur of radius 15 gives the soft halo drawn under the glow brushes.
            glowPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

            dashedLinePaint = new Paint();
            dashedLinePaint.set(mPaint);
            dashedLinePaint.setColor(Color.WHITE);
            // Dash pattern of 25 px drawn and 50 px skipped.
            dashedLinePaint.setPathEffect(new DashPathEffect(new float[] { 25, 50 }, 0));

            embossPaint = new Paint();
            embossPaint.set(mPaint);
            // Emboss with light direction (1,1,1), ambient 0.4, specular 6 and blur radius 3.5.
            embossPaint.setMaskFilter(new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f));

            // enable keypad
            setFocusable(true);
            setFocusableInTouchMode(true);

            setSaveEnabled(true);
        }

        /**
         * Starts a gesture in one of three ways: pick up or grab the arrow of a free text block,
         * start a paint stroke, or start the path for pending path text. Any other state ignores
         * the touch.
         */
        private void touchStart(float x, float y)
        {

            // Picking up existing free text is only possible when no new text is waiting to be
            // placed.
            if (isTextMode && (!isTextOnPath) && (inputText == null))
            {
                for (StoreText t : textPaths)
                {
                    // A touch inside a block picks it up: it leaves the list, onDraw shows it from
                    // inputText while it moves, and touchUp stores it again. The loop must break
                    // right after the removal.
                    if (mapPointAndCheckIfInsideTheRect(t.getRotation(), x, y, t.getMultiLineTextBounds()))
                    {
                        text_x = t.getX();
                        text_y = t.getY();
                        last_position_text_x = x - text_x;
                        last_position_text_y = y - text_y;
                        inputText = t.getText();
                        textPaint = t.getPaint();
                        textRotation = t.getRotation();
                        textPaths.remove(t);
                        for (StoreText tp : textPaths)
                            tp.setDisplayExpandArrows(false);
                        displayExpandMode = true;
                        break;
                    } else if (t.getDisplayExpandArrows())
                    {
                        circleCenter = getExpandCircleCenter(t.getText(), t.getX(), t.getY(), t.getRotation(), expandArrowWidth, t.getPaint());
                        // Compares squared distances, so no square root is needed. Example: a 48
                        // px arrow accepts touches within 48 px of the circle centre.
                        float squareDistance = (circleCenter.x - x) * (circleCenter.x - x) + (circleCenter.y - y) * (circleCenter.y - y);
                        // touch landed on the expand arrow circle
                        if (squareDistance <= expandArrowWidth * expandArrowWidth)
                        {
                            multiLineTextBounds = getMultiLineTextBound(t.getText(), t.getX(), t.getY(), t.getRotation(), t.getPaint());
                            // The pivot is the centre of the block's box, and rotation and scaling
                            // are measured around it.
                            pivotX = multiLineTextBounds.left + ((multiLineTextBounds.right - multiLineTextBounds.left) / 2.0f);
                            pivotY = multiLineTextBounds.top + ((multiLineTextBounds.bottom - multiLineTextBounds.top) / 2.0f);
                            text_x = t.getX();
                            text_y = t.getY();
                            textPaint = t.getPaint();
                            inputText = t.getText();
                            textPaths.remove(t);
                            displayExpandMode = true;
                            isExpandMode = true;
                            float xGap = (x - pivotX);
                            float yGap = (y - pivotY);
                            // The starting distance and angle from the pivot are recorded here;
                            // touchMove compares every later event with them.
                            LastDistance = Math.sqrt((xGap * xGap) + (yGap * yGap));
                            double arctangent = Math.atan2(yGap, xGap);
                            startTextRotation = (float) Math.toDegrees(arctangent);
                            viewRotation = t.getRotation();
                            break;
                        } else
                        {
                            // A touch that misses a selected block deselects it.
                            t.setDisplayExpandArrows(false);
                            displayExpandMode = false;
                        }
                    } else
                    {
                        t.setDisplayExpandArrows(false);
                        displayExpandMode = false;
                    }
                }
            } else if (isDrawMode)
            {
                // A new command list is started for each stroke, beginning with a move to the
                // touch point.
                mPath.reset();
                isBuildingPathInProgress = true;
                pathActions = new ArrayList<float[]>();
                mPath.moveTo(x, y);
                pathActions.add(new float[] { MOVE_TO, x, y, 0, 0 });
                mX = x;
                mY = y;
            } else if (isTextMode && isTextOnPath && (inputText != null))
            {
                // No moveTo here: the first accepted move in touchMove sees an empty path and adds
                // it then.
                mPath.reset();
                pathActions = new ArrayList<float[]>();
                mX = x;
                mY = y;
            }
        }


        /**
         * Moves dragged free text, resizes and rotates text through its arrow, or extends the path
         * with a smoothed segment, depending on the mode flags.
         */
        private void touchMove(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            float text_scale_delta = 0;

            if ((isTextMode == true) && (isTextOnPath == false) && (isExpandMode != true)) {
                // Drag the text, keeping the offset from where it was grabbed
                text_x = x - last_position_text_x;
                text_y = y - last_position_text_y;
            } else if (isExpandMode == true) {
                double delta_x = x - pivotX;
                double delta_y = y - pivotY;

                double distance = Math.sqrt(delta_x * delta_x + delta_y * delta_y);

                // The step is plus or minus 0.8 based on the distance at the grab, not on the
                // previous event.
                if (distance < LastDistance) {
                    text_scale_delta = -TEXT_SCALE_TOUCH_TOLERANCE;
                } else if (distance > LastDistance) {
                    text_scale_delta = TEXT_SCALE_TOUCH_TOLERANCE;
                } else if (distance == LastDistance) {
                    text_scale_delta = 0;
                }

                double angInRads = Math.atan2(delta_y, delta_x);

                double angInDegrees = Math.toDegrees(angInRads);

                // Rotation is the block's rotation at the grab plus how far the finger has turned
                // around the pivot since then. Example: grabbed at 30 degrees with the block at
                // 10, a finger now at 75 degrees gives 55.
                textRotation = (viewRotation + (float) angInDegrees) - startTextRotation;

                textSizeScale = textPaint.getTextSize() + text_scale_delta;

                // A size that would reach 10 or 150 is skipped, so the size stays strictly between
                // them.
                if ((textSizeScale > MIN_TEXT_SIZE) && (textSizeScale < MAX_TEXT_SIZE)) {
                    textPaint.setTextSize(textSizeScale);
                }
            } else if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // The path is empty on the first move after a path text start, so a moveTo is
                // added at the last point.
                if (mPath.isEmpty()) {
                    mPath.moveTo(mX, mY);
                    // clear
                    pathActions = new ArrayList<float[]>();
                    // Move
                    pathActions.add(new float[]{MOVE_TO, mX, mY, 0, 0});
                }
                // Curves from the previous point toward the midpoint of the previous and new
                // points, which smooths the line. Example: previous (100,100) and new (110,120)
                // give quadTo(100,100,105,110).
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                // Quad
                pathActions.add(new float[]{QUAD_TO, mX, mY, (x + mX) / 2, (y + mY) / 2});
                mX = x;
                mY = y;
            }
        }

        /**
         * Ends the gesture by storing a paint stroke, a text stroke along the path, or a free text
         * block. The expand drag ends in every mode.
         */
        private void touchUp() {

            isExpandMode = false;

            if (isDrawMode) {
                // The path ends at the last finger point; otherwise it would stop at the final
                // midpoint.
                mPath.lineTo(mX, mY);
                pathActions.add(new float[]{LINE_TO, mX, mY, 0, 0});
                Stroke stroke = new Stroke(mPaint, mPath, pathActions, currentBrushType);

                if (drawnPaths.size() >= 0) {
                    drawUndoButton.setVisibility(View.VISIBLE);
                }

                drawEraserButton.setVisibility(View.VISIBLE);
                drawDeleteButton.setVisibility(View.VISIBLE);
                drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
                logoAndText.setVisibility(View.GONE);
                drawUndoButton.setBackgroundColor(currentBrushColor);
                isBuildingPathInProgress = false;
                // The next onDraw will draw only this new stroke into the cache.
                needToDrawLastPath = true;

                drawnPaths.add(stroke);
                // The stored stroke keeps these objects, and drawing goes on with a copied paint
                // and a new path, so later setting changes cannot alter a stored stroke.
                mPaint = new Paint(mPaint);
                mPath = new Path();
            } else if ((isTextMode == true) && (isTextOnPath == true) && (inputText != null)) {
                // A tap with no movement leaves the path empty, because touchMove is not called on
                // touch down in text mode, so nothing is stored.
                if (mPath.isEmpty() == false) {
                    mPath.lineTo(mX, mY);
                    pathActions.add(new float[]{LINE_TO, mX, mY, 0, 0});
                    TextStroke textstroke = new TextStroke(inputText, textPaint, mPath, pathActions, currentTypeFaceFileName);

                    if (drawnTextPaths.size() >= 0) {
                        drawUndoTextButton.setVisibility(View.VISIBLE);
                    }

                    drawDeleteButton.setVisibility(View.VISIBLE);
                    drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
                    logoAndText.setVisibility(View.GONE);
                    drawUndoTextButton.setBackgroundColor(currentTextColor);
                    drawnTextPaths.add(textstroke);
                    // The stored text stroke keeps its paint and the view continues with a copy.
                    // inputText is kept, so the same text can be laid along another path.
                    textPaint = new Paint(textPaint);
                    mPath = new Path();
                }
            } else if ((isTextMode == true) && (inputText != null)) {
                drawDeleteButton.setVisibility(View.VISIBLE);
                drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
                logoAndText.setVisibility(View.GONE);
                multiLineTextBounds = getMultiLineTextBound(inputText, text_x, text_y, textRotation, textPaint);
                // displayExpandMode is passed as the arrows flag, so a block just placed or moved
                // stays selected.
                StoreText text = new StoreText(inputText, text_x, text_y, multiLineTextBounds, displayExpandMode, textRotation, textPaint, currentTypeFaceFileName);

                textPaths.add(text);
                textPaint = new Paint(textPaint);
                inputText = null;
            }
        }

        /**
         * In scale mode, touches pan and zoom the view. Otherwise they are mapped into drawing
         * coordinates and passed to touchStart, touchMove and touchUp. Returning true claims the
         * whole gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (isScaleMode) {
                // Let the ScaleGestureDetector inspect all events.
                mScaleDetector.onTouchEvent(event);

                final int action = MotionEventCompat.getActionMasked(event);

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        final int pointerIndex = MotionEventCompat.getActionIndex(event);
                        final float x = MotionEventCompat.getX(event, pointerIndex);
                        final float y = MotionEventCompat.getY(event, pointerIndex);

                        // Remember where we started (for dragging)
                        mLastTouchX = x;
                        mLastTouchY = y;
                        // Save the ID of this pointer (for dragging)
                        mActivePointerId = MotionEventCompat.getPointerId(event, 0);
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // Find the index of the active pointer and fetch its position
                        final int pointerIndex =
                                MotionEventCompat.findPointerIndex(event, mActivePointerId);

                        final float x = MotionEventCompat.getX(event, pointerIndex);
                        final float y = MotionEventCompat.getY(event, pointerIndex);

                        // Calculate the distance moved
                        final float dx = x - mLastTouchX;
                        final float dy = y - mLastTouchY;

                        // Pan offsets only add up here; onDraw clamps them to the zoomed area.
                        mPosX += dx;
                        mPosY += dy;

                        invalidate();

                        // Remember this touch position for the next move event
                        mLastTouchX = x;
                        mLastTouchY = y;

                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        mActivePointerId = INVALID_POINTER_ID;
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        mActivePointerId = INVALID_POINTER_ID;
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        final int pointerIndex = MotionEventCompat.getActionIndex(event);
                        final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

                        // If the finger that lifts is the one being followed, the other pointer
                        // takes over and its position becomes the new pan start.
                        if (pointerId == mActivePointerId) {
                            // This was our active pointer going up. Choose a new
                            // active pointer and adjust accordingly.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            mLastTouchX = MotionEventCompat.getX(event, newPointerIndex);
                            mLastTouchY = MotionEventCompat.getY(event, newPointerIndex);
                            mActivePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                        }
                        break;
                    }
                }
            } else {
                float x = event.getX();
                float y = event.getY();

                // Undoes the pan and then the zoom, so the point lands in the drawing's own
                // coordinates. Example: pan -200 and zoom 2 map a touch at x 300 to (300 + 200) /
                // 2 = 250.
                x = (x - mPosX) / mScaleFactor;
                y = (y - mPosY) / mScaleFactor;

                // getAction keeps the pointer index bits, so second-finger down and up events
                // match none of these cases and are ignored.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStart(x, y);
                        // Draws a dot on a plain tap: a move of 0.5 px meets the tolerance, adds a
                        // tiny curve, and touchUp ends the line at the nudged point, where the
                        // round cap shows it.
                        if (!isTextMode) {
                            touchMove(x + TOUCH_TOLERANCE, y + TOUCH_TOLERANCE);
                        }
                        invalidate();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchMove(x, y);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchUp();
                        invalidate();
                        break;
                }
            }
            return true;
        }

        /**
         * The parameter hides the field of the same name, so every mCanvas call in this method
         * draws on the screen canvas. Layers go in order: background colour, background, filtered
         * copy, strokes, free text, pending text, path text, then the frame after the transform is
         * undone.
         */
        @Override
        protected void onDraw(Canvas mCanvas) {
            mCanvas.save();

            // The background colour is drawn before the translate and scale, so it fills the whole
            // view at any zoom.
            mCanvas.drawColor(getResources().getColor(currentDrawBackgroundColor));

            // Keeps the pan inside the zoomed drawing: mPosX must lie between (1 - zoom) times the
            // width and 0. Example: zoom 2 on a 1000 px view allows -1000 to 0, so 50 becomes 0
            // and -1200 becomes -1000.
            if (mPosX * -1 < 0) {
                mPosX = 0.0f;
            } else if ((mPosX * -1) > ((mScaleFactor - 1) * mCanvas.getWidth())) {
                mPosX = (1 - mScaleFactor) * mCanvas.getWidth();
            }

            if (mPosY * -1 < 0) {
                mPosY = 0.0f;
            } else if ((mPosY * -1) > ((mScaleFactor - 1) * mCanvas.getHeight())) {
                mPosY = (1 - mScaleFactor) * mCanvas.getHeight();
            }

            // Translate and then scale, so a drawing point p is shown at p times zoom plus the
            // pan, the exact inverse of the touch mapping.
            mCanvas.translate(mPosX, mPosY);
            mCanvas.scale(mScaleFactor, mScaleFactor);

            if (backgroundImage != null) {
                mCanvas.drawBitmap(backgroundImage,
                        0, 0,
                        smoothingPaint);
            }

            if (filteredImage != null) {
                mCanvas.drawBitmap(filteredImage,
                        0, 0,
                        smoothingPaint);
            }

            if (needToRedraw) {
                // Rebuild the cache from all strokes
                cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                for (Stroke s : drawnPaths) {
                    switch (s.getBrushType()) {
                        case PaintSettings.NORMAL_BRUSH_TYPE:
                            // Normal
                            cacheCanvas.drawPath(s.getPath(), s.getPaint());
                            break;
                        case PaintSettings.GLOW_BRUSH_TYPE:
                            // Glow
                            glowPaint.setStrokeWidth(s.getPaint().getStrokeWidth() + 20);
                            glowPaint.setColor(s.getPaint().getColor());
                            cacheCanvas.drawPath(s.getPath(), glowPaint);
                            glowLinePaint.setStrokeWidth(s.getPaint().getStrokeWidth());
                            cacheCanvas.drawPath(s.getPath(), glowLinePaint);
                            break;
                        case PaintSettings.EMBOSS_BRUSH_TYPE:
                            // Emboss
                            embossPaint.setStrokeWidth(s.getPaint().getStrokeWidth());
                            embossPaint.setColor(s.getPaint().getColor());
                            cacheCanvas.drawPath(s.getPath(), embossPaint);
                            break;
                        case PaintSettings.DASHED_GLOW_BRUSH_TYPE:
                            // Dash
                            glowPaint.setStrokeWidth(s.getPaint().getStrokeWidth() + 20);
                            glowPaint.setColor(s.getPaint().getColor());
                            cacheCanvas.drawPath(s.getPath(), glowPaint);
                            dashedLinePaint.setStrokeWidth(s.getPaint().getStrokeWidth());
                            cacheCanvas.drawPath(s.getPath(), dashedLinePaint);
                            break;
                        default:
                    }
                }
            } else if (isDrawMode && isBuildingPathInProgress) {
                // The cache is drawn here because the final cache draw is skipped while a stroke
                // is being built.
                mCanvas.drawBitmap(foreground, 0, 0, null);
                tempCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                if (eraser) {
                    // Eraser strokes go straight into the cache so the cleared pixels show at
                    // once; redrawing the same clearing path on each frame changes nothing
                    // further.
                    cacheCanvas.drawPath(mPath, mPaint);
                } else {
                    switch (currentBrushType) {
                        case PaintSettings.NORMAL_BRUSH_TYPE:
                            // Normal
                            tempCacheCanvas.drawPath(mPath, mPaint);
                            mCanvas.drawBitmap(tempForeground, 0, 0, null);
                            break;
                        case PaintSettings.GLOW_BRUSH_TYPE:
                            // Glow
                            glowPaint.setStrokeWidth(mPaint.getStrokeWidth() + 20);
                            glowPaint.setColor(mPaint.getColor());
                            tempCacheCanvas.drawPath(mPath, glowPaint);
                            glowLinePaint.setStrokeWidth(mPaint.getStrokeWidth());
                            tempCacheCanvas.drawPath(mPath, glowLinePaint);
                            mCanvas.drawBitmap(tempForeground, 0, 0, null);
                            break;
                        case PaintSettings.EMBOSS_BRUSH_TYPE:
                            // Emboss
                            embossPaint.setStrokeWidth(mPaint.getStrokeWidth());
                            embossPaint.setColor(mPaint.getColor());
                            tempCacheCanvas.drawPath(mPath, embossPaint);
                            mCanvas.drawBitmap(tempForeground, 0, 0, null);
                            break;
                        case PaintSettings.DASHED_GLOW_BRUSH_TYPE:
                            // Dash
                            glowPaint.setStrokeWidth(mPaint.getStrokeWidth() + 20);
                            glowPaint.setColor(mPaint.getColor());
                            tempCacheCanvas.drawPath(mPath, glowPaint);
                            dashedLinePaint.setStrokeWidth(mPaint.getStrokeWidth());
                            tempCacheCanvas.drawPath(mPath, dashedLinePaint);
                            mCanvas.drawBitmap(tempForeground, 0, 0, null);
                            break;
                        default:
                    }

                }
            } else if (needToDrawLastPath) {
                // Only the newest stroke is added to the cache, using the same brush switch as the
                // full rebuild.
                needToDrawLastPath = false;
                if (eraser) {
                    // mPath is already a new, empty path; the stored stroke holds the whole one.
                    if (drawnPaths.size() > 0) {
                        Stroke s = drawnPaths.get(drawnPaths.size() - 1);
                        cacheCanvas.drawPath(s.getPath(), s.getPaint());
                    }
                } else {
                    if (drawnPaths.size() > 0) {
                        Stroke s = drawnPaths.get(drawnPaths.size() - 1);
                        switch (s.getBrushType()) {
                            case PaintSettings.NORMAL_BRUSH_TYPE:
                                // Normal
                                cacheCanvas.drawPath(s.getPath(), s.getPaint());
                                break;
                            case PaintSettings.GLOW_BRUSH_TYPE:
                                // Glow
                                glowPaint.setStrokeWidth(s.getPaint().getStrokeWidth() + 20);
                                glowPaint.setColor(s.getPaint().getColor());
                                cacheCanvas.drawPath(s.getPath(), glowPaint);
                                glowLinePaint.setStrokeWidth(s.getPaint().getStrokeWidth());
                                cacheCanvas.drawPath(s.getPath(), glowLinePaint);
                                break;
                            case PaintSettings.EMBOSS_BRUSH_TYPE:
                                // Emboss
                                embossPaint.setStrokeWidth(s.getPaint().getStrokeWidth());
                                embossPaint.setColor(s.getPaint().getColor());
                                cacheCanvas.drawPath(s.getPath(), embossPaint);
                                break;
                            case PaintSettings.DASHED_GLOW_BRUSH_TYPE:
                                // Dash
                                glowPaint.setStrokeWidth(s.getPaint().getStrokeWidth() + 20);
                                glowPaint.setColor(s.getPaint().getColor());
                                cacheCanvas.drawPath(s.getPath(), glowPaint);
                                dashedLinePaint.setStrokeWidth(s.getPaint().getStrokeWidth());
                                cacheCanvas.drawPath(s.getPath(), dashedLinePaint);
                                break;
                            default:
                        }
                    }
                }
            }
            // Reset after every frame, so a rebuild happens once per request.
            needToRedraw = false;

            if (!isBuildingPathInProgress) {
                mCanvas.drawBitmap(foreground, 0, 0, null);
            }

            for (StoreText t : textPaths) {
                // Save the unrotated canvas
                if (t.getRotation() != 0) {
                    multiLineTextBounds = getMultiLineTextBound(t.getText(), t.getX(), t.getY(), t.getRotation(), t.getPaint());
                    pivotX = multiLineTextBounds.left + ((multiLineTextBounds.right - multiLineTextBounds.left) / 2);
                    pivotY = multiLineTextBounds.top + ((multiLineTextBounds.bottom - multiLineTextBounds.top) / 2);
                    mCanvas.save();
                    mCanvas.rotate(t.getRotation(), pivotX, pivotY);
                    drawMultilineText(t.getText(), t.getX(), t.getY(), t.getPaint(), mCanvas);
                    if (t.getDisplayExpandArrows()) {
                        drawMultilineTextBoundary(2, t.getPaint(), multiLineTextBounds, mCanvas);
                        // The expand arrow sits just above the box's top-right corner.
                        mCanvas.drawBitmap(expandArrowBitmap, multiLineTextBounds.right, multiLineTextBounds.top - expandArrowHeight, t.getPaint());
                    }
                    // Restore the unrotated canvas
                    mCanvas.restore();
                    // The unrotated box and the rotation are stored together;
                    // mapPointAndCheckIfInsideTheRect uses both for hit tests.
                    t.setMultiLineTextBounds(multiLineTextBounds);
                } else {
                    drawMultilineText(t.getText(), t.getX(), t.getY(), t.getPaint(), mCanvas);
                    if (t.getDisplayExpandArrows()) {
                        multiLineTextBounds = getMultiLineTextBound(t.getText(), t.getX(), t.getY(), t.getRotation(), t.getPaint());
                        t.setMultiLineTextBounds(multiLineTextBounds);
                        drawMultilineTextBoundary(2, t.getPaint(), multiLineTextBounds, mCanvas);
                        mCanvas.drawBitmap(expandArrowBitmap, multiLineTextBounds.right, multiLineTextBounds.top - expandArrowHeight, t.getPaint());
                    }
                }
            }

            // The pending free text is drawn with a thicker border, 5 px instead of 2, while it is
            // being placed or dragged.
            if ((isTextMode == true) && (isTextOnPath == false) && (inputText != null)) {
                if (textRotation != 0) {
                    multiLineTextBounds = getMultiLineTextBound(inputText, text_x, text_y, textRotation, textPaint);
                    pivotX = multiLineTextBounds.left + ((multiLineTextBounds.right - multiLineTextBounds.left) / 2);
                    pivotY = multiLineTextBounds.top + ((multiLineTextBounds.bottom - multiLineTextBounds.top) / 2);
                    mCanvas.save();
                    mCanvas.rotate(textRotation, pivotX, pivotY);
                    drawMultilineText(inputText, text_x, text_y, textPaint, mCanvas);
                    drawMultilineTextBoundary(5, textPaint, multiLineTextBounds, mCanvas);
                    mCanvas.drawBitmap(expandArrowBitmap, multiLineTextBounds.right, multiLineTextBounds.top - expandArrowHeight, textPaint);
                    mCanvas.restore();
                } else {
                    drawMultilineText(inputText, text_x, text_y, textPaint, mCanvas);
                    multiLineTextBounds = getMultiLineTextBound(inputText, text_x, text_y, textRotation, textPaint);
                    drawMultilineTextBoundary(5, textPaint, multiLineTextBounds, mCanvas);
                    mCanvas.drawBitmap(expandArrowBitmap, multiLineTextBounds.right, multiLineTextBounds.top - expandArrowHeight, textPaint);
                    // Marks the pending block as selected, and touchUp passes that state on when
                    // the block is stored.
                    displayExpandMode = true;
                }
            }

            for (TextStroke ts : drawnTextPaths) {
                // Each text stroke follows its own path from the path's start, with no offset.
                mCanvas.drawTextOnPath(
                        ts.getText(),
                        ts.getPath(),
                        0,
                        0,
                        ts.getPaint()
                );
            }

            // Restore the canvas state saved at the start
            mCanvas.restore();

            // Always on top of anything else
            if (frameImage != null) {
                // Drawn after the transform is undone, so the frame stays fixed to the view at any
                // zoom or pan.
                mCanvas.drawBitmap(frameImage,
                        0, 0,
                        smoothingPaint);
            }
        }
    }

    /**
     * Turns a picture URI into a file path for decoding and EXIF reading. A media document URI
     * from KitKat on is looked up by id in the image store; any other URI is queried for its data
     * column; when no provider answers, the URI's own path is used. The result is null when no row
     * is found.
     */
    @SuppressLint("NewApi")
    private String getRealPathFromURI(Uri mContentURI) {
        String result = null;
        Uri contentURI = mContentURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (contentURI.getAuthority().equals("com.android.providers.media.documents"))
            {

                // The document id has the form "type:id", for example "image:42", giving the type
                // "image" and the id "42".
                String wholeID = DocumentsContract.getDocumentId(contentURI);

                // Split at colon: first item is the type, second is the id
                String type = wholeID.split(":")[0];
                String id = wholeID.split(":")[1];

                String[] column = { MediaStore.Images.Media.DATA };

                contentURI = null;
                if ("image".equals(type))
                {
                    contentURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }

                Cursor cursor = null;
                try
                {
                    // The id goes in through the selection argument, matched against the _ID
                    // column.
                    cursor = context.getContentResolver().query(contentURI, column, MediaStore.Images.Media._ID + "=?", new String[] { id }, null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        result = cursor.getString(columnIndex);
                    }
                } finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }

            } else
            {

                // A file URI has no provider, so query returns null and the else branch is skipped
                // in favour of the URI's path.
                Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
                if (cursor == null)
                {
                    result = contentURI.getPath();
                } else
                {
                    try
                    {
                        cursor.moveToFirst();
                        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        result = cursor.getString(idx);
                    } finally
                    {
                        cursor.close();
                    }
                }

            }
        } else
        {
            Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
            if (cursor == null)
            {
                result = contentURI.getPath();
            } else
            {
                try
                {
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    result = cursor.getString(idx);
                } finally
                {
                    cursor.close();
                }
            }
        }
        return result;
    }

    @Override
    public void onDestroy()
    {

        // Frees the background bitmaps and any thumbnails still shown in an open panel.
        super.onDestroy();
        clearBackgroundImage();
        ClearFXPatternFrameLayout();
    }

    @Override
    protected void onResume()
    {
        // Clears every "already started" guard, so the buttons work again after returning from the
        // camera, gallery, settings or share screens.
        super.onResume();
        this.drawBrushSettingsButtonPressed = false;
        this.drawTextSettingsButtonPressed = false;
        this.isDrawShareButtonClicked = false;
        this.galleryStarted = false;
        this.cameraStarted = false;
    }

    /**
     * Worker thread that copies the bundled fonts from assets into EXTERNAL_FONTS_DIR once, so
     * fonts can be loaded from files.
     */
    private class CopyFontsThread extends Thread
    {
        @Override
        public void run()
        {
            // The static flag is set around the copy.
            Draw.isCopyingFontsInProgress = true;
            this.copyFilesFromAssetsToDir("fonts", EXTERNAL_FONTS_DIR);
            Draw.isCopyingFontsInProgress = false;
        }

        private void copyFilesFromAssetsToDir(String sourcePath, String DestinationPath)
        {
            AssetManager assetManager = getApplicationContext().getAssets();
            String[] files = null;
            try
            {

                // Lists the files under the assets folder "fonts".
                files = assetManager.list(sourcePath);
                if (files.length > 0)
                {
                    File savedir = new File(DestinationPath);
                    // Files are copied only when the destination folder does not exist yet, so
                    // later runs skip the copy even if single files are missing.
                    if (!savedir.exists())
                    {
                        savedir.mkdirs();
                        for (int i = 0; i < files.length; i++)
                        {
                            copyFile(sourcePath, files[i], DestinationPath);
                        }
                    }
                }
            } catch (IOException e)
            {
                if (LOG_ON)
                    Log.e(e.getClass().getName(), "IOException", e);
            }
        }

        /**
         * Copies one asset to DestinationPath plus the file name in 1024-byte chunks. The streams
         * are closed on success; any failure is only logged.
         */
        private void copyFile(String sourcePath, String filename, String DestinationPath)
        {
            AssetManager assetManager = getApplicationContext().getAssets();

            InputStream in = null;
            OutputStream out = null;
            try
            {

                in = assetManager.open(sourcePath + File.separator + filename);

                // Get the local file path for the destination of the font
                String newFileName = DestinationPath + filename;
                // Flow the input stream to the destination.
                out = new FileOutputStream(newFileName);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } catch (Exception e)
            {
                if (LOG_ON)
                    Log.e(e.getClass().getName(), "Exception", e);
            }

        }
    }

	/**
	 * Pinch zoom: multiplies the factor by each gesture step, clamps it to 1 to 4, and updates the
	 * seek bar and both labels. Example: a factor of 2.37 sets progress (2.37 - 1) * 10 truncated,
	 * which is 13.
	 */
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(1.f, Math.min(mScaleFactor, MAX_ZOOM_LEVEL));

			dv.invalidate();

			if (scaleSeekBar != null) {
				scaleSeekBar.setProgressAndThumb((int) ((mScaleFactor-1.0f) * 10.0f));

			}
			if (scaleSeekBarTextView != null)
				scaleSeekBarTextView.setText("x"
						+ new DecimalFormat(".#").format(mScaleFactor));
			if (scaleButtonTextView != null)
				scaleButtonTextView.setText("x"
						+ new DecimalFormat(".#").format(mScaleFactor));

			return true;
		}
	}

	/**
	 * Renders the view to a JPEG in the app's external cache folder in the background, then opens
	 * the share chooser, hides the spinner and restores the mode.
	 */
	public class shareMyWork extends AsyncTask<Void, Void, File> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startProgressDialog();
			// The drawing cache is enabled and the view invalidated on the main thread before the
			// background step reads the cache.
			dv.setDrawingCacheEnabled(true);

			dv.invalidate();
		}

		@Override
		protected File doInBackground(Void... params) {
			String dirPath = Environment.getExternalStorageDirectory()
					.toString();

			// The file name never changes, so each share overwrites the previous image.
			String fileName = "my_work.jpg";

			// The file goes under Android/data/com.torlerex/cache on external storage; mkdirs
			// creates the folders if needed.
			File pictureFile = new File(dirPath,
					"Android/data/com.torlerex/cache/" + fileName);

			pictureFile.getParentFile().mkdirs();

			try {
				FileOutputStream fileoutputstream = new FileOutputStream(
						pictureFile);

				dv.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100,
						fileoutputstream);

				if (fileoutputstream != null) {
					fileoutputstream.flush();
					fileoutputstream.close();
				}

				MediaScannerConnection.scanFile(Draw.this,
						new String[] { pictureFile.getAbsolutePath() }, null,
						null);

			} catch (FileNotFoundException e) {
				if (Draw.LOG_ON) Log.e(e.getClass().getName(), "FileNotFoundException",
						e);
			} catch (IOException e) {
				if (Draw.LOG_ON) Log.e(e.getClass().getName(), "IOException", e);
			}

			dv.setDrawingCacheEnabled(false);

			return pictureFile;
		}

		@Override
		protected void onPostExecute(File pictureFile) {
			super.onPostExecute(pictureFile);
			Intent share = new Intent(Intent.ACTION_SEND);
			// A single image/jpeg sent as a file URI in EXTRA_STREAM.
			share.setType("image/jpeg");

			// Add data to the intent, the receiving app will decide
			// what to do with it.
			share.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + pictureFile.getAbsolutePath()));

			// Values 1 to 3 of the share preference restrict the intent to one fixed app package;
			// 0 and any other value leave the chooser open to every app.
			switch (prefs.getInt("prefs_share_directly_to_key", 0)) {
			case 0:
				break;
			case WHATSAPP_APPLICATION:
				share.setPackage("com.whatsapp");
				break;
			case INSTAGRAM_APPLICATION:
				share.setPackage("com.instagram.android");
				break;
			case MESSENGER_APPLICATION:
				share.setPackage("com.facebook.orca");
				break;
			default:break;
			}

			try {
				// Any failure starting the chooser becomes a toast instead of a crash.
				startActivity(Intent.createChooser(share, "Share Image"));
			} catch (Exception e) {
				displayMessageToUser("Unable to share the image");
			}

			stopProgressDialog();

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

	/**
	 * One free text block: text, position, box, rotation, selection state and paint. Paint and
	 * RectF cannot be serialized, so readObject and writeObject store their parts by hand, in a
	 * fixed order.
	 */
	private class StoreText implements Serializable {

		private static final long serialVersionUID = 3L;

		private String savedText;

		private Paint savedPaint;

		private RectF savedMultiLineTextBounds;

		/**
		 * The box is stored in this float array as left, top, right and bottom, because RectF
		 * cannot be written.
		 */
		private float[] convertedRectF;

		private Float savedX;

		private Float savedY;

		/**
		 * Whether the block shows its border and expand arrow; delete and the text settings
		 * callback act on the first block with this set.
		 */
		private Boolean saveDisplayExpandArrows;

		private float savedRotation;

		private String savedTypeFaceFileName;

		private float getRotation() {
			return savedRotation;
		}

		private Boolean getDisplayExpandArrows() {

			return saveDisplayExpandArrows;
		}

		private void setDisplayExpandArrows(Boolean displayExpandArrows) {

			saveDisplayExpandArrows = displayExpandArrows;
		}

		private RectF getMultiLineTextBounds() {

			return savedMultiLineTextBounds;
		}

		private void setMultiLineTextBounds(RectF multilinetextbounds) {
			savedMultiLineTextBounds = multilinetextbounds;
		}

		private String getText() {
			return savedText;
		}

		private Float getX() {
			return savedX;
		}

		private Float getY() {
			return savedY;
		}

		private Paint getPaint() {
			return savedPaint;
		}

		/**
		 * Keeps the given paint and rectangle objects; callers switch to a copy of the paint
		 * afterwards so these are not shared.
		 */
		private StoreText(String text, Float x, float y,
				RectF MultiLineTextBounds, Boolean displayExpandArrows,
				float rotation, Paint paint, String typeFaceFileName) {
			super();

			savedText = text;

			savedX = x;

			savedY = y;

			savedPaint = paint;

			savedMultiLineTextBounds = MultiLineTextBounds;

			saveDisplayExpandArrows = displayExpandArrows;

			savedRotation = rotation;

			savedTypeFaceFileName = typeFaceFileName;
		}

		/**
		 * Reads fields in exactly the order writeObject writes them. Only colour, sizes, flags,
		 * style, join, cap, a CLEAR transfer mode and the font file are restored on the paint.
		 */
		private void readObject(ObjectInputStream inStream) throws IOException,
				ClassNotFoundException {

			savedPaint = new Paint();

			savedPaint.setColor(inStream.readInt());
			savedPaint.setTextSize(inStream.readFloat());
			savedPaint.setStrokeWidth(inStream.readFloat());

			savedPaint.setFlags(inStream.readInt());

			savedPaint.setStyle((Paint.Style) inStream.readObject());
			savedPaint.setStrokeJoin((Paint.Join) inStream.readObject());
			savedPaint.setStrokeCap((Paint.Cap) inStream.readObject());

			// Is getXfermode necessary ?
			if (inStream.readBoolean())
				savedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			else
				savedPaint.setXfermode(null);

			savedText = (String) inStream.readObject();

			savedTypeFaceFileName = (String) inStream.readObject();
			// The typeface is rebuilt from its file path; without one, the paint keeps the default
			// font.
			if (savedTypeFaceFileName != null) {
				savedPaint.setTypeface(Typeface
						.createFromFile(savedTypeFaceFileName));
			}

			savedX = inStream.readFloat();
			savedY = inStream.readFloat();

			convertedRectF = (float[]) inStream.readObject();

			// The four floats rebuild the box used for hit tests.
			savedMultiLineTextBounds = new RectF(convertedRectF[0],
					convertedRectF[1], convertedRectF[2], convertedRectF[3]);

			saveDisplayExpandArrows = inStream.readBoolean();

			savedRotation = inStream.readFloat();
		}

		/**
		 * Write order: paint parts, text, font path, position, box array, selection flag,
		 * rotation. readObject must follow the same order.
		 */
		private void writeObject(ObjectOutputStream outStream)
				throws IOException {

			outStream.writeInt(savedPaint.getColor());
			outStream.writeFloat(savedPaint.getTextSize());
			outStream.writeFloat(savedPaint.getStrokeWidth());
			outStream.writeInt(savedPaint.getFlags());

			outStream.writeObject(savedPaint.getStyle());
			outStream.writeObject(savedPaint.getStrokeJoin());
			outStream.writeObject(savedPaint.getStrokeCap());

			// Is getXfermode necessary ?

			if (savedPaint.getXfermode() != null) {
				// Only whether a transfer mode exists is recorded, and reading it back always
				// recreates CLEAR.
				outStream.writeBoolean(true);
			} else {
				outStream.writeBoolean(false);
			}

			outStream.writeObject(savedText);

			outStream.writeObject(savedTypeFaceFileName);

			outStream.writeFloat(savedX);
			outStream.writeFloat(savedY);

			// Store float[] can't store RectF.
			float left = savedMultiLineTextBounds.left;
			float top = savedMultiLineTextBounds.top;
			float right = savedMultiLineTextBounds.right;
			float bottom = savedMultiLineTextBounds.bottom;

			convertedRectF = new float[] { left, top, right, bottom };

			outStream.writeObject(convertedRectF);

			outStream.writeBoolean(saveDisplayExpandArrows);

			outStream.writeFloat(savedRotation);
		}
	}

	/**
	 * One finished paint stroke. Path and Paint are transient: the stroke saves its command list
	 * and paint parts, and readObject rebuilds the Path by replaying the commands.
	 */
	private class Stroke implements Serializable {
		private static final long serialVersionUID = 1L;
		private transient Path savedPath;
		private transient Paint savedPaint;
		/**
		 * The command list made during the gesture; touchStart always starts a new list, so this
		 * one is not changed later.
		 */
		private ArrayList<float[]> savePathActions;

		private int savedBrushType;

		/**
		 * Keeps the given objects; touchUp switches to new ones right after.
		 */
		private Stroke(Paint paint, Path path,
				ArrayList<float[]> pathActions, int brushtype) {

			savedPath = path;

			savedPaint = paint;

			savePathActions = pathActions;

			savedBrushType = brushtype;

		}

		private Path getPath() {
			return savedPath;
		}

		private Paint getPaint() {
			return savedPaint;
		}

		private int getBrushType() {
			return savedBrushType;
		}

		/**
		 * Replays the commands in order. Example: [0,10,10,0,0], [2,10,10,15,20], [1,20,30,0,0]
		 * become moveTo(10,10), quadTo(10,10,15,20), lineTo(20,30). Null entries and unknown codes
		 * are skipped.
		 */
		private void reconstructPathFromPathActions() {
			savedPath = new Path();

			// Loop through the pathActions.
			for (float[] pathActionItem : savePathActions) {
				if (pathActionItem != null) {
					if (pathActionItem[0] == LINE_TO) {
						// Does lineTo.
						savedPath.lineTo(pathActionItem[1], pathActionItem[2]);
					} else if (pathActionItem[0] == MOVE_TO) {
						// Does moveTo.
						savedPath.moveTo(pathActionItem[1], pathActionItem[2]);
					} else if (pathActionItem[0] == QUAD_TO) {
						// Does quadTo.
						savedPath.quadTo(pathActionItem[1], pathActionItem[2],
								pathActionItem[3], pathActionItem[4]);

					}
				}
			}
		}

		/**
		 * Reads in writeObject's order: brush type, paint parts, transfer mode flag and commands,
		 * then rebuilds the path.
		 */
		private void readObject(ObjectInputStream inStream) throws IOException,
				ClassNotFoundException {

			savedBrushType = inStream.readInt();

			savedPaint = new Paint();
			savedPaint.setColor(inStream.readInt());
			savedPaint.setStrokeWidth(inStream.readFloat());
			savedPaint.setFlags(inStream.readInt());
			savedPaint.setStyle((Paint.Style) inStream.readObject());
			savedPaint.setStrokeJoin((Paint.Join) inStream.readObject());
			savedPaint.setStrokeCap((Paint.Cap) inStream.readObject());

			// Is getXfermode necessary ?
			if (inStream.readBoolean())
				savedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			else
				savedPaint.setXfermode(null);

			savePathActions = (ArrayList<float[]>) inStream.readObject();

			// The path exists only after the commands are read, so it must be rebuilt last.
			reconstructPathFromPathActions();

		}

		/**
		 * Writes brush type, colour, width, flags, style, join, cap, a transfer mode flag and the
		 * command list; text size is not written for paint strokes.
		 */
		private void writeObject(ObjectOutputStream outStream)
				throws IOException {

			outStream.writeInt(savedBrushType);

			outStream.writeInt(savedPaint.getColor());
			outStream.writeFloat(savedPaint.getStrokeWidth());
			outStream.writeInt(savedPaint.getFlags());
			outStream.writeObject((savedPaint.getStyle()));
			outStream.writeObject(savedPaint.getStrokeJoin());
			outStream.writeObject((savedPaint.getStrokeCap()));

			// Is getXfermode necessary ?

			if (savedPaint.getXfermode() != null) {
				outStream.writeBoolean(true);
			} else {
				outStream.writeBoolean(false);
			}

			outStream.writeObject(savePathActions);
		}

	}

	/**
	 * One text string laid along a drawn path, saved the same way as Stroke, plus the text and the
	 * font file path.
	 */
	private class TextStroke implements Serializable {
		private static final long serialVersionUID = 2L;
		private transient Path savedPath;
		private transient Paint savedPaint;
		private String savedText;
		private ArrayList<float[]> savePathActions;
		private String savedTypeFaceFileName;

		/**
		 * Keeps the given paint and path; touchUp switches to a new path and a copied paint right
		 * after.
		 */
		private TextStroke(String text, Paint paint, Path path,
				ArrayList<float[]> pathActions, String typeFaceFileName) {

			savedText = text;

			savedPath = path;

			savedPaint = paint;

			savePathActions = pathActions;

			savedTypeFaceFileName = typeFaceFileName;
		}

		private String getText() {
			return savedText;
		}

		private Path getPath() {
			return savedPath;
		}

		private Paint getPaint() {
			return savedPaint;
		}

		/**
		 * The same replay as in Stroke, using the shared command codes.
		 */
		private void reconstructPathFromPathActions() {
			savedPath = new Path();

			// Loop through the pathActions.
			for (float[] pathActionItem : savePathActions) {
				if (pathActionItem != null) {
					if (pathActionItem[0] == LINE_TO) {
						// Does lineTo.
						savedPath.lineTo(pathActionItem[1], pathActionItem[2]);
					} else if (pathActionItem[0] == MOVE_TO) {
						// Does moveTo.
						savedPath.moveTo(pathActionItem[1], pathActionItem[2]);
					} else if (pathActionItem[0] == QUAD_TO) {
						// Does quadTo.
						savedPath.quadTo(pathActionItem[1], pathActionItem[2],
								pathActionItem[3], pathActionItem[4]);

					}
				}
			}
		}

		/**
		 * Reads in writeObject's order: paint parts, commands, text and font path. The path is
		 * rebuilt once the commands are in, and the font once its path is read.
		 */
		private void readObject(ObjectInputStream inStream) throws IOException,
				ClassNotFoundException {

			savedPaint = new Paint();
			savedPaint.setColor(inStream.readInt());
			savedPaint.setTextSize(inStream.readFloat());
			savedPaint.setStrokeWidth(inStream.readFloat());

			savedPaint.setFlags(inStream.readInt());

			savedPaint.setStyle((Paint.Style) inStream.readObject());
			savedPaint.setStrokeJoin((Paint.Join) inStream.readObject());
			savedPaint.setStrokeCap((Paint.Cap) inStream.readObject());

			// Is getXfermode necessary ?
			if (inStream.readBoolean())
				savedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			else
				savedPaint.setXfermode(null);

			savePathActions = (ArrayList<float[]>) inStream.readObject();

			reconstructPathFromPathActions();

			savedText = (String) inStream.readObject();

			savedTypeFaceFileName = (String) inStream.readObject();
			if (savedTypeFaceFileName != null) {
				savedPaint.setTypeface(Typeface
						.createFromFile(savedTypeFaceFileName));
			}
		}

		/**
		 * Write order: paint parts including text size, transfer mode flag, commands, text, font
		 * path; readObject relies on this order.
		 */
		private void writeObject(ObjectOutputStream outStream)
				throws IOException {

			outStream.writeInt(savedPaint.getColor());
			outStream.writeFloat(savedPaint.getTextSize());
			outStream.writeFloat(savedPaint.getStrokeWidth());

			outStream.writeInt(savedPaint.getFlags());

			outStream.writeObject((savedPaint.getStyle()));
			outStream.writeObject(savedPaint.getStrokeJoin());
			outStream.writeObject((savedPaint.getStrokeCap()));

			// Is getXfermode necessary ?

			if (savedPaint.getXfermode() != null) {
				outStream.writeBoolean(true);
			} else {
				outStream.writeBoolean(false);
			}

			outStream.writeObject(savePathActions);

			outStream.writeObject(savedText);

			outStream.writeObject(savedTypeFaceFileName);
		}

	}

}
