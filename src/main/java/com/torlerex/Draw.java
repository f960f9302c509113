package com.torlerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class Draw extends Activity implements
		PaintSettings.OnColorChangedListener,
		TextSettings.OnTextChangedListener {

	public static boolean LOG_ON = false;
	public static final String EXTERNAL_STORAGE_DIR = Environment
			.getExternalStorageDirectory().toString()
			+ "/Torlerex/Torlerex Images/";
	public static final String EXTERNAL_FONTS_DIR = Environment
			.getExternalStorageDirectory().toString() + "/Torlerex/fonts/";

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

	public static boolean isCoppingFontsInProgress = false;

	private AlertDialog.Builder galleryChooserDialogBuilder;
	private AlertDialog.Builder helpMessageToUserDialogBuilder;
	private AlertDialog.Builder messageToUserDialogBuilder;
	public int currentDrawBackgroundColor;
	private Dialog progressDialog;
	private Toast toastMessage;

	protected Dialog dialog;
	protected View layout;

	/**
	 * Has no alpha byte, so as an ARGB color int it is fully transparent.
	 */
	private static final int BG_COLOR = 0X676767;

	protected int progress;

	/* Checks if the Intent is Capture or pick from Gallery for Draw Activity */
	private boolean mIsImageCaptureIntent = false;
	private boolean mIsImageGalleryIntent = false;

	private Uri mUri = null;
	private Uri saveUri = null;

	private DrawingView dv;

	private ArrayList<Stroke> undonePaths = new ArrayList<Stroke>();
	private ArrayList<Stroke> redoPaths = new ArrayList<Stroke>();

	private ArrayList<TextStroke> undoTextPaths = new ArrayList<TextStroke>();
	private ArrayList<TextStroke> redoTextPaths = new ArrayList<TextStroke>();

	private ArrayList<StoreText> textPaths = new ArrayList<StoreText>();

	private ArrayList<float[]> pathActions = null;

	protected float strokeWidth = Draw.INITIAL_STROKE_WIDTH;
	protected float currentTextSize = Draw.INITIAL_TEXT_SIZE;

	/**
	 * Text size is kept between MIN_TEXT_SIZE and MAX_TEXT_SIZE.
	 */
	public static final float MAX_TEXT_SIZE = 150.0f;
	public static final float MIN_TEXT_SIZE = 10.0f;

	private ImageFilters imageFilters;

	private Bitmap filteredImage = null;
	private Bitmap frameImage = null;

	/* Frame Layout and its size */
	FrameLayout drawFrameLayout;
	/**
	 * Placeholder size that initdrawFrameLayoutToken overwrites with the measured or device size.
	 */
	private int draw_framelayout_height = 1024;
	private int draw_framelayout_width = 768;

	private Button drawPatternButton;

	private boolean isDrawShareButtonClicked = false;
	private boolean isdrawSaveButtonClicked = false;

	private boolean drawFrameLayoutToken = false;

	// Whether the home page was the camera
	private boolean homepageWasCamera = false;

	/*
	 * Currently applied filter, frame and pattern numbers; filter or frame 0
	 * means none is applied
	 */
	private int currentFilterNumber = 0;
	private int currentFrameNumber = 0;
	private int currentPatternNumber = 0;

	private boolean needToRedraw = false;
	private boolean cameraStarted = false;
	private boolean galleryStarted = false;
	private boolean drawBrushSettingsButtonPressed = false;
	private boolean drawTextSettingsButtonPressed = false;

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
	private AlertDialog deleteDialog;

	final CharSequence[] deletePathItems = { " Current Paint Path ",
			" All Paint Paths ", " All Paint & Text", " Background Image ",
			" Clear Everything " };

	final CharSequence[] deleteTextAnywhereItems = { " Current Text Anywhere ",
			" All Text Anywhere ", " All Paint & Text", " Background Image ",
			" Clear Everything " };

	final CharSequence[] deleteTextOnPathItems = { " Current Text on Path  ",
			" All Text on Path  ", " All Paint & Text", " Background Image ",
			" Clear Everything " };

	/**
	 * Indices into the delete menu arrays. Entries 2 to 4 read the same in all three arrays, so
	 * these three constants apply in every mode.
	 */
	private final static int CURRENT_PAINT_PATH = 0;
	private final static int ALL_PAINT_PATHS = 1;
	private final static int ALL_PAINT_AND_TEXT = 2;
	private final static int BACKGROUND_IMAGE = 3;
	private final static int CLERAR_EVERYTHING = 4;

	/**
	 * Text-mode meanings of menu indices 0 and 1.
	 */
	private final static int CURRENT_TEXT_ANYWHERE = 0;
	private final static int ALL_TEXT_ANYWHERE = 1;

	private final static int CURRENT_TEXT_ON_PATH = 0;
	private final static int ALL_TEXT_ON_PATH = 1;

	private int selectedItem = 0;

	private static final int DELETE_PATH_ITEMS = 0;
	@SuppressWarnings("unused")
	private static final int DELETE_TEXT_ANYWHERE_ITEMS = 1;
	@SuppressWarnings("unused")
	private static final int DELETE_TEXT_ON_PATH_ITEMS = 2;

	/* Request codes */
	private static final int TAKE_PICTURE = 0;
	private static final int GET_PICTURE_FROM_GALLERY = 1;
	private static final int GET_TEXT = 2;

	private static final int HOME_PAGE_CAMERA = 1;

	/* Sharing applications */
	private static final int WHATSAPP_APPLICATION = 1;
	private static final int INSTAGRAM_APPLICATION = 2;
	private static final int MESSENGER_APPLICATION = 3;

	public final static String KEY_WELCOME_MESSAGE = "prefs_welcome_message_key";
	private boolean exit = false;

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

	private LinearLayout scaleLinearLayout = null;
	private TextView scaleSeekBarTextView = null;
	private TextView scaleButtonTextView = null;
	private ImageView scaleImageView = null;
	public VerticalSeekBar scaleSeekBar = null;
	int currentBrushColor = DEFAULT_BRUSH_COLOR;
	int currentTextColor = DEFAULT_TEXT_COLOR;
	int currentBrushType = 0;
	Bitmap foreground = null;
	Canvas cacheCanvas = null;

	Bitmap tempForeground = null;
	Canvas tempCacheCanvas = null;

	final Context context = this;

	AlertDialog deleteAlertDialog = null;

	private Boolean isPatternDisplay = false;
	private Boolean isFrameDisplay = false;
	private Boolean isFXMode = false;
	private Boolean isTextMode = false;
	private Boolean isDrawMode = false;
	private Boolean isExpandMode = false;
	private Boolean displayExpandMode = false;
	private Boolean isTextOnPath = false;
	private Boolean isScaleMode = false;
	private float mScaleFactor = 1.f;

	/**
	 * Marks that no pointer is being tracked.
	 */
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

	private String inputText = null;

	/*******************************
	 * PATH ACTION CONSTANTS
	 *******************************/

	private final static float MOVE_TO = 0f;
	private final static float LINE_TO = 1f;
	private final static float QUAD_TO = 2f;

	private static final int OPTIMIZED_WIDTH = 1024;

	private static final int OPTIMIZED_HEIGHT = 768;

	private int defaultOrientation = 90;

	/* Maximum scaling level of the ImageView */
	private static final float MAX_ZOOM_LEVEL = 4.0f;

	/* handle to check the state of the paint eraser */
	boolean eraser = false;

	/**
	 * Static, so every Draw instance shares the fallback size used by initdrawFrameLayoutToken.
	 */
	private static int deviceHeight, deviceWidth;

	AlertDialog.Builder builder = null;

	private SharedPreferences.Editor prefsEditor;

	private SharedPreferences prefs;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

	private int[] backgroundImages = { R.drawable.tile_01, R.drawable.tile_02,
			R.drawable.tile_03, R.drawable.tile_04, R.drawable.tile_05,
			R.drawable.tile_06, R.drawable.tile_07, R.drawable.tile_08,
			R.drawable.tile_09, R.drawable.tile_10, R.drawable.tile_11,
			R.drawable.tile_12, R.drawable.tile_13, R.drawable.tile_14,
			R.drawable.tile_15 };

	private int[] frameImages = { R.drawable.frame0, R.drawable.frame1,
			R.drawable.frame2, R.drawable.frame3, R.drawable.frame4,
			R.drawable.frame5, R.drawable.frame6, R.drawable.frame7,
			R.drawable.frame8, R.drawable.frame9, R.drawable.frame10,
			R.drawable.frame11, R.drawable.frame12, R.drawable.frame13,
			R.drawable.frame14, R.drawable.frame15, R.drawable.frame16,

	};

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

	private String currentTypeFaceFileName;

	// Suppressing Warnings for SDK version
	@SuppressLint("NewApi")
	public void displayHelpMessageToUser() {

		// The builder is kept after its first use, so the welcome dialog appears at most once per
		// activity instance.
		if (helpMessageToUserDialogBuilder == null) {
			// The themed Builder constructor exists only from API 11.
			if (Build.VERSION.SDK_INT >= 11) {
				helpMessageToUserDialogBuilder = new AlertDialog.Builder(this,
						AlertDialog.THEME_HOLO_LIGHT);
			} else {
				helpMessageToUserDialogBuilder = new AlertDialog.Builder(this);
			}

			helpMessageToUserDialogBuilder.setTitle("Welcome Message");
			helpMessageToUserDialogBuilder
					.setMessage("Thank you for downloading Torlerex. We hope you will enjoy the application.\n\nPlease note that a long press on the settings icon (Draw or Text), will take you to the applications general settings page.");
			// The dialog can only be closed with OK.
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

	public void displayMessageToUser(String message) {

		/*------------ Custom Toast -----------------*/
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_message,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		// set a message
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);

		// Cancels the previous toast so that quick repeated messages replace each other instead of
		// queuing.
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
	 * Same as displayMessageToUser, but shows the toast for the long duration.
	 */
	public void displayMessageToUser1(String message) {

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
	 * Hit test for a rectangle drawn rotated by angle degrees about its centre. The point is
	 * turned back by the inverse rotation and then checked against the unrotated rect. For
	 * example, with angle 90, a point 10 px right of the centre maps to 10 px above it.
	 */
	public Boolean mapPointAndCheckIfInsideTheRect(float angle, float x,
			float y, RectF mRectF) {
		float[] pts = new float[] { x, y };

		Matrix m = new Matrix();
		m.setRotate(angle, mRectF.centerX(), mRectF.centerY());
		// Inverting into the same matrix is allowed. A pure rotation always has an inverse, so m
		// holds the inverse rotation afterwards.
		m.invert(m);
		m.mapPoints(pts);

		return mRectF.contains(pts[0], pts[1]);

	}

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

		// The vertical bar is a fixed 300 px tall, with width following its content.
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

						// The seek bar runs 0 to 30 in tenths above 1x. Progress 0 gives 1.0,
						// progress 15 gives 2.5 and progress 30 gives 4.0.
						mScaleFactor = progress / 10f + 1;
						// Keeps the factor within 1.0 to MAX_ZOOM_LEVEL even if the bar reports a
						// value outside its range.
						mScaleFactor = Math.max(1.0f,
								Math.min(mScaleFactor, MAX_ZOOM_LEVEL));

						// The drawing view reads mScaleFactor when it draws, so it must be
						// invalidated after every change.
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

		// A maximum of 30 matches MAX_ZOOM_LEVEL through progress / 10 + 1. Change both together.
		scaleSeekBar.setMaximum(30);
		// Starts at 1x, which matches the "1.0x" label set above.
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

	private ArrayAdapter<ResolveInfo> buildAdapter(
			final List<ResolveInfo> galleryIntentsList) {

		return new ArrayAdapter<ResolveInfo>(context,
				R.layout.gallery_intent_list_item, R.id.gallery_title,
				galleryIntentsList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// super.getView reuses convertView or inflates the row layout, and fills the title
				// with ResolveInfo.toString(). The title is then replaced with the app label, and
				// the icon is set.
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

			// Leaves out every package whose name contains this text, so the app cannot pick an
			// image from itself.
			if (!res.activityInfo.packageName.contains("com.torlerex")) {

				// Each entry gets an explicit component, so the chosen row starts exactly that
				// activity and no second system chooser appears.
				Intent finalIntent = new Intent(galleryIntent);
				finalIntent.setComponent(new ComponentName(
						res.activityInfo.packageName, res.activityInfo.name));

				galleryIntentsList.add(finalIntent);
				// Both lists are appended together, so a row index in the dialog refers to the
				// same app in each list.
				galleryIntentsListItems.add(res);

			}
		}

		/* Display the chooser dialog */

		if (Build.VERSION.SDK_INT >= 11) {
			// The builder is rebuilt on every call, so the app list reflects the apps installed
			// now.
			galleryChooserDialogBuilder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			galleryChooserDialogBuilder = new AlertDialog.Builder(this);
		}

		galleryChooserDialogBuilder.setTitle("Select Source");

		// Back cannot close the chooser, so Cancel is the only way out, and it restores the
		// previous mode.
		galleryChooserDialogBuilder.setCancelable(false);

		galleryChooserDialogBuilder.setAdapter(buildAdapter(galleryIntentsListItems),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// id is the adapter position. It indexes galleryIntentsList because that
						// list runs parallel to the adapter's list.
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
						if (isTextMode) {
							// The flags are set after performClick, so they hold whatever the
							// button's handler did.
							drawTextButton.performClick();
							isDrawMode = false;
							isTextMode = true;
						} else {
							drawPaintBrush.performClick();
							isDrawMode = true;
							isTextMode = false;
						}
						// Cleared so a later request can open the chooser again.
						galleryStarted = false;
					}
				});

		galleryChooserDialogBuilder.show();

	}

	/**
	 * A new dialog is made on each call, and only the latest one is kept. It cannot be cancelled
	 * by the user, so stopProgressDialog must close it.
	 */
	private void startProgressDialog() {

		progressDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		progressDialog.setContentView(R.layout.spinner_dialog_layout);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

	}

	private void stopProgressDialog() {

		// Safe to call before any progress dialog has been started.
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
	 * equalsIgnoreCase returns false for a null action, so an intent without an action is neither
	 * a pick nor a get-content request.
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
	 * used. This method never sets drawFrameLayoutToken, so it measures again on every call until
	 * the token is set.
	 */
	private void initdrawFrameLayoutToken() {
		/*
		 * Take the size of the frame layout, falling back to the device size
		 * while the layout has no size yet
		 */

		if (drawFrameLayoutToken == false) {
			draw_framelayout_height = drawFrameLayout.getHeight();
			draw_framelayout_width = drawFrameLayout.getWidth();

			if ((draw_framelayout_height <= 0) || (draw_framelayout_width <= 0)) {
				draw_framelayout_height = deviceHeight;
				draw_framelayout_width = deviceWidth;

			}
		}
	}

}
