package com.torlerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;

/**
 * Main editing screen: hosts the DrawingView, switches between draw and text modes, keeps the
 * undo/redo history and applies backgrounds, patterns, frames and filters.
 */
public class Draw extends Activity
		implements PaintSettings.OnColorChangedListener, TextSettings.OnTextChangedListener {
	private static int deviceHeight;
	private static int deviceWidth;
	private View backgroundImageEntry;
	private String currentTypeFaceFileName;
	private ImageButton drawAddTextButton;
	private LinearLayout drawBackgroundImagesLinearlayout;
	private ImageButton drawBrushSettingsButton;
	private RadioGroup drawButtonGroup;
	private Button drawCameraButton;
	private ImageButton drawDeleteButton;
	private ImageButton drawEraserButton;
	private Button drawFXButton;
	private Button drawFrameButton;
	FrameLayout drawFrameLayout;
	private Button drawGalleryButton;
	private LinearLayout drawLinearLayout;
	private Button drawPaintBrush;
	private Button drawPatternButton;
	private ImageButton drawRedoButton;
	private ImageButton drawRedoTextButton;
	RelativeLayout drawRelativelayoutBackgroundImages;
	private Button drawSaveButton;
	private ImageButton drawScaleButton;
	FrameLayout drawScaleButtonFrameLayout;
	private Button drawShareButton;
	private Button drawSendButton;
	private Button drawTextButton;
	private ImageButton drawTextSettingsButton;
	private ImageButton drawUndoButton;
	private ImageButton drawUndoTextButton;
	private DrawingView dv;
	private ImageFilters imageFilters;
	protected View layout;
	LinearLayout logoAndText;
	private ScaleGestureDetector mScaleDetector;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	private Uri saveUri = null;
	private boolean mIsImageCaptureIntent = false;
	private boolean mIsImageGalleryIntent = false;
	/**
	 * Stroke history: undonePaths holds undone strokes for redo, redoPaths holds the visible ones;
	 * the undo and redo handlers move entries between the tails of these two lists.
	 */
	private ArrayList<Stroke> undonePaths = new ArrayList<Stroke>();
	private ArrayList<Stroke> redoPaths = new ArrayList<Stroke>();
	/**
	 * Text history follows the same scheme: redoTextPaths holds visible text strokes and
	 * undoTextPaths holds undone ones.
	 */
	private ArrayList<TextStroke> undoTextPaths = new ArrayList<TextStroke>();
	private ArrayList<TextStroke> redoTextPaths = new ArrayList<TextStroke>();
	private ArrayList<StoreText> textPaths = new ArrayList<StoreText>();

	public int currentDrawBackgroundColor;

	protected float strokeWidth = 6.0f;
	protected float currentTextSize = 60.0f;
	private Bitmap frameImage = null;
	/**
	 * Fallback size of the drawing area until the layout listener measures drawLinearLayout.
	 */
	private int draw_framelayout_height = 1024;
	private int draw_framelayout_width = 768;
	private boolean isDrawShareButtonClicked = false;
	private boolean isdrawSaveButtonClicked = false;
	
	/**
	 * Set to true once the drawing area has been measured; it is saved and restored with the
	 * instance state so the first measured size survives recreation.
	 */
	private boolean drawFrameLayoutToken = false;
	
	private boolean homepageWasCamera = false;
	private int currentFilterNumber = 0;
	private int currentFrameNumber = 0;
	private int currentPatternNumber = 0;
	private boolean needToRedraw = false;
	private boolean cameraStarted = false;
	private boolean galleryStarted = false;
	private boolean drawBrushSettingsButtonPressed = false;
	private LinearLayout scaleLinearLayout = null;
	private TextView scaleButtonTextView = null;
	int currentBrushColor = Color.RED;
	/**
	 * Default text colour; the same literal is the fallback when reading prefs_text_color_key, so
	 * keep them equal.
	 */
	int currentTextColor = -13063937;
	int currentBrushType = 0;
	final Context context = this;
	private Boolean isPatternDisplay = false;
	private Boolean isFrameDisplay = false;
	private Boolean isFXMode = false;
	private Boolean isTextMode = false;
	private Boolean isDrawMode = false;
	private Boolean isTextOnPath = false;
	private Boolean isScaleMode = false;
	private String inputText = null;
	
    /**
     * Indexed in step with frameImages; entry 0 means no frame, and the frame click handler leaves
     * frameImage null for index 0.
     */
    private String[] imageFrameName = { "No Frame", "Boston", "Seattle", "Chicago",
    "New York", "Hawaii", "Nashville", "Atlanta", "Dallas", "Miami", "Las Vegas",
    "Portland", "Denver", "Austin", "Los Angeles", "Cleveland", "Pittsburgh" };
    /**
     * Indexed in step with backgroundImages; the pattern list loops over backgroundImages but
     * resets labels over this array, so the two must be the same length.
     */
    private String[] imagePatternName = { "Emma", "Zoey", "Lillian", "Anna", "Sarah",
    "Claire", "Lucy", "Stella", "Maya", "Naomi", "Nicole", "Sydney", "Ashley", "Sophia",
    "Bella" };
	
	/**
	 * Shows a toast, starts MakePhotoActivity with request code 0 (the same code as the
	 * capture-intent path), then cancels the toast.
	 */
	public class startCameraAfterCameraButtonPressedThread extends
	AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			displayMessageToUser("Loading Camera");
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			
			Intent i = new Intent(Draw.this, MakePhotoActivity.class);
			
			try {
				startActivityForResult(i, 0);
			} catch (Exception ignored) {
			}
			
			return null;
		}

		
		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(toastMessage != null) {
				toastMessage.cancel();
			}
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageFilters = new ImageFilters(this);
		drawFrameLayoutToken = false;

		
		// requestWindowFeature has to be called before setContentView, or the platform throws.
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
		
		drawBrushSettingsButton.setBackgroundColor(currentBrushColor);
		drawTextSettingsButton.setBackgroundColor(currentTextColor);
		drawUndoButton.setBackgroundColor(currentBrushColor);
		drawRedoButton.setBackgroundColor(currentBrushColor);
		drawUndoTextButton.setBackgroundColor(currentTextColor);
		drawRedoTextButton.setBackgroundColor(currentTextColor);
		// Alpha byte 0x00, so the eraser button background is transparent while the eraser is off.
		drawEraserButton.setBackgroundColor(0x00676767);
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

		
		// The history lists and the measured size are restored first; the rest of the saved state
		// is applied at the end, after the preferences, so it overrides their values.
		if(savedInstanceState != null) {
			redoPaths = (ArrayList<Stroke>)savedInstanceState.getSerializable("redopaths");
			undonePaths = (ArrayList<Stroke>)savedInstanceState.getSerializable("undonepaths");
			undoTextPaths = (ArrayList<TextStroke>)savedInstanceState.getSerializable("undotextpaths");
			redoTextPaths = (ArrayList<TextStroke>)savedInstanceState.getSerializable("redotextpaths");
			textPaths = (ArrayList<StoreText>)savedInstanceState.getSerializable("textpaths");
			homepageWasCamera = savedInstanceState.getBoolean("homepagewascamera");
			
			draw_framelayout_width = savedInstanceState.getInt("drawframelayoutwidth");
			draw_framelayout_height = savedInstanceState.getInt("drawframelayoutheight");
			drawFrameLayoutToken = savedInstanceState.getBoolean("drawframeLayouttoken");
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		deviceHeight = displaymetrics.heightPixels; //gets height in pixels
		deviceWidth = displaymetrics.widthPixels; //gets width in pixels

		drawFrameLayout = (FrameLayout) findViewById(R.id.draw_frameLayout);
		
		//This is the surrounding Layout of drawFrameLayout
		//Height & width set here will work around the unusual size android devices
		drawLinearLayout = (LinearLayout) this.findViewById(R.id.draw_linearLayout);
		ViewTreeObserver vto = drawLinearLayout.getViewTreeObserver(); 
		// Runs once, after the first layout pass, to learn the real size of the drawing area; the
		// default 768x1024 is used until then.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
		    @Override 
		    public void onGlobalLayout() { 
		    	// removeGlobalOnLayoutListener was renamed removeOnGlobalLayoutListener in API 16;
		    	// either way the listener removes itself so it fires only once.
		    	if(Build.VERSION.SDK_INT<16){
		    		drawLinearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    	}
		    	else{
		    	drawLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		    	}
		    	// After a restore the token is already true, so the saved size is kept and the new
		    	// measurement is ignored.
		    	if(!drawFrameLayoutToken){
		    		draw_framelayout_width = drawLinearLayout.getMeasuredWidth();
		    		draw_framelayout_height = drawLinearLayout.getMeasuredHeight();
		    		drawFrameLayoutToken = true;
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
		drawFrameLayout.addView(dv);
        dv.setDrawingCacheEnabled(false);
        
        // scaleLinearLayout starts null and is used on the next line, so drawScaleSeekBar has to
        // assign it.
        drawScaleSeekBar();
        scaleLinearLayout.setVisibility(View.GONE);
        drawScaleButtonFrameLayout.setVisibility(View.GONE);
		
		
		// Copy fonts in the background
		new CopyFontsThread().start();
				
		// Get preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences pref,
					String key) {
				if (key == "prefs_drawing_color_key") {
					currentBrushColor = pref.getInt(key, Color.RED);
					drawBrushSettingsButton.setBackgroundColor(currentBrushColor);
					dv.mPaint.setColor(currentBrushColor);
				}

				else if (key == "prefs_drawing_strokewidth_key") {
					strokeWidth = pref.getFloat(key, 6.0f);
					dv.mPaint.setStrokeWidth(strokeWidth);

				}

				else if (key == "prefs_text_color_key") {
					currentTextColor = pref.getInt(key, -13063937);
					drawAddTextButton.setBackgroundColor(currentTextColor);
					drawTextSettingsButton.setBackgroundColor(currentTextColor);
					dv.textPaint.setColor(currentTextColor);

				}

				else if (key == "prefs_text_size_key") {
					currentTextSize = pref.getFloat(key, 60.0f);
					dv.textPaint.setTextSize(currentTextSize);

				}

				else if (key == "prefs_typeface_file_name_key") {
					// A null file name leaves the current typeface in place.
					currentTypeFaceFileName = pref.getString(key, null);

					if (currentTypeFaceFileName != null) {
						dv.currentTypeFace = Typeface
								.createFromFile(currentTypeFaceFileName);
						dv.textPaint.setTypeface(dv.currentTypeFace);
					}
				}

				else if (key == "prefs_text_type_key") {
					// Text type 0 is text on a path and 1 is free text; undo and redo text buttons
					// are only offered for type 0.
					int textType = prefs.getInt("prefs_text_type_key", 0);

					switch (textType) {
					case 0:
						isTextOnPath = true;
						//reset inputText so that the previous text
						//is not recreated after the text style changed
						inputText = null;
						
						//reset appropriate buttons
						if (redoTextPaths.size() > 0) {
							drawUndoTextButton.setVisibility(View.VISIBLE);
							TextStroke undoTextstroke = (TextStroke) redoTextPaths
									.get(redoTextPaths.size() - 1);
							Paint undotextpaint = undoTextstroke.getPaint();
							drawUndoTextButton.setBackgroundColor((undotextpaint
									.getColor()));

						} else {
							drawUndoTextButton.setVisibility(View.GONE);
						}

						if (undoTextPaths.size() > 0) {
							drawRedoTextButton.setVisibility(View.VISIBLE);
						} else {
							drawRedoTextButton.setVisibility(View.GONE);
						}
						
						// Arrows on placed text are hidden once text goes on a path.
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
				else if(key == "prefs_draw_background_color_key"){
					// drawBackgroundColorItems holds colour resource ids, not colours; the undo
					// and redo buttons pass this value to getResources().getColor().
					currentDrawBackgroundColor = drawBackgroundColorItems[prefs.getInt(
							"prefs_draw_background_color_key", 0)];
					dv.invalidate();
				}
				else if(key == "prefs_drawing_brush_type_key"){
					currentBrushType = pref.getInt(key, 0);
				}
				else if(key == "prefs_default_orientation_key"){
					// Stored index 0..3 maps to 0, 90, 180 or 270 degrees; index 1 (90) is the
					// default, matching the field initializer, and any other value keeps the
					// current orientation.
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
					handleDeleteDialog(v, 0);
				}
				else if(isTextOnPath){
					handleDeleteDialog(v, 2);
				}
				else if(isTextMode){//Text not on Path mode
					handleDeleteDialog(v, 1);
				}
				
			}
		});

		drawBrushSettingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blocks a second settings dialog until something clears
				// drawBrushSettingsButtonPressed; nothing in this handler clears it.
				if(!drawBrushSettingsButtonPressed){
					drawBrushSettingsButtonPressed = true;
				// The eraser is switched off first so PaintSettings edits the brush paint and not
				// the CLEAR eraser paint.
				if(eraser){
					drawEraserButton.performClick();
				}
				PaintSettings ps = new PaintSettings(Draw.this, Draw.this, dv.mPaint);
				ps.show();
				drawBrushSettingsButton.setBackgroundColor(currentBrushColor);
				}
			}

		});
		
		drawBrushSettingsButton.setOnLongClickListener(new View.OnLongClickListener() {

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

		drawTextSettingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
				Intent intent = new Intent(Draw.this, InputText.class);
				
				try {
					// Request code 2 marks the result as text from InputText.
					startActivityForResult(intent, 2);
				} catch (Exception ignored) {
				}
			}
			
		});

		drawCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guard against launching the camera twice from repeated taps; galleryStarted does
				// the same for the gallery.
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
				
				// Leaving text mode or re-entering draw mode always ends with the normal brush,
				// not the eraser.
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
				
				// Same "nothing to delete" test as in the text and pattern handlers; keep the
				// three in sync.
				if(dv.backgroundImage == null && 
						textPaths.size() <= 0 && undoTextPaths.size() <= 0
						&& redoTextPaths.size() <= 0 && undonePaths.size() <= 0
						&& redoPaths.size() <= 0){//Nothing to delete
					drawScaleButtonFrameLayout.setVisibility(View.GONE);
					drawDeleteButton.setVisibility(View.GONE);
				}
				else{//something to delete and scale
					drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
					drawDeleteButton.setVisibility(View.VISIBLE);	
				}
				
				
				// Undo is offered while strokes are visible and redo while undone strokes exist;
				// the eraser shows only if there is any stroke history.
				if(redoPaths.size() > 0){
				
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
				
				// The logo shows only when there are no strokes, no text and no background image.
				if (redoPaths.size() <= 0 && undonePaths.size() <= 0) {
					drawEraserButton.setVisibility(View.GONE);
					if(!(textPaths.size() >= 1 || undoTextPaths.size() >= 1
							|| redoTextPaths.size() >= 1 || dv.backgroundImage != null))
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
						textPaths.size() <= 0 && undoTextPaths.size() <= 0
						&& redoTextPaths.size() <= 0 && undonePaths.size() <= 0
						&& redoPaths.size() <= 0){//Nothing to delete
					drawScaleButtonFrameLayout.setVisibility(View.GONE);
					drawDeleteButton.setVisibility(View.GONE);
				}
				else{//something to delete and scale
					drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
					drawDeleteButton.setVisibility(View.VISIBLE);	
				}
				logoAndText.setVisibility(View.GONE);
			
				if(isTextOnPath){ //Set text on Path Buttons
					
					if (redoTextPaths.size() > 0) {
						
						drawUndoTextButton.setVisibility(View.VISIBLE);
						
					} else
						drawUndoTextButton.setVisibility(View.GONE);
					if (undoTextPaths.size() > 0) {
						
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
				if(!isDrawShareButtonClicked){
					isDrawShareButtonClicked = true;
					new shareMyWork().execute();
				}
			}
		});

		drawSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set and cleared inside one handler, so it only stops clicks
				// re-entered while saveMyWork runs.
				if (!isdrawSaveButtonClicked) {
					drawButtonGroup.check(R.id.draw_save_button);
					isdrawSaveButtonClicked = true;
					ClearFXPatternFrameLayout();
					saveMyWork();
					
					// Checking the save button changed the radio group; re-clicking the mode
					// button restores that mode's buttons, and the flags are set again after it.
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
				sendMyWork();
			}
		});

		drawFrameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Frames are scaled to the background image's size, so FX and frames need a
				// background first.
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
					drawBackgroundImagesLinearlayout = (LinearLayout) findViewById(R.id.drawBackgroundImagesLinearlayout);

					for (int i = 0; i < frameImages.length; i++) {
						backgroundImageEntry = getLayoutInflater().inflate(R.layout.image_background_row, null);
						
						
						
						final TextView textView = (TextView) backgroundImageEntry.findViewById(R.id.textBackgroundRowImage);
						textView.setText(imageFrameName[i]);
						// Labels are tagged i+100 and images i in the same container; the offset
						// keeps findViewWithTag from matching an image when it looks up a label.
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
								// Every label is looked up by its tag, so imageFrameName must not
								// be longer than frameImages; a missing row would give a null
								// TextView here.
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
								// The previous frame bitmap is recycled before a new one is built
								// so its native memory is freed right away.
								if (frameImage != null) {
									frameImage.recycle();
									frameImage = null;
								}

								currentFrameNumber = (Integer) imageView.getTag();
								if(currentFrameNumber != 0){
									int height = dv.backgroundImage.getHeight();
									int width = dv.backgroundImage.getWidth();
									
									// Load frame image (should be the same size as the
									// backgroundImage)
									Bitmap original = BitmapFactory.decodeResource(
											context.getResources(),
											frameImages[currentFrameNumber]);
									
									Bitmap b = Bitmap.createScaledBitmap(original, width, height,
											true);
		
									// createScaledBitmap may return the source itself when the
									// size already matches, so the source is only recycled when it
									// is a different object.
									if (original != b) {
										original.recycle();
										original = b;
									}
									// The scaled bitmap is recycled right after conversion, so
									// frameImage must not share pixels with it.
									frameImage = imageFilters.convert(original,
											Bitmap.Config.ARGB_8888);
									original.recycle();
								}
								dv.invalidate();
							}
						});

						imageView.setTag((Integer) i);
						imageView.setImageBitmap(decodeSampledBitmapFromResource(
								getResources(), frameImages[i], 75, 75));
						drawBackgroundImagesLinearlayout.addView(backgroundImageEntry);
					}
				}
				else{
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
								
								currentPatternNumber = (Integer) imageView.getTag();
								initdrawFrameLayoutToken();
								
								ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) drawFrameLayout.
										getLayoutParams();
								// The pattern fills the whole drawing area, e.g. the default
								// 768x1024, and becomes the new background image at that size.
								params.height = draw_framelayout_height;
								params.width = draw_framelayout_width;
								drawFrameLayout.requestLayout();
								
								Rect rect = new Rect(0, 0, draw_framelayout_width, draw_framelayout_height);
								  BitmapDrawable mDrawable = (BitmapDrawable) context.getResources().
										  getDrawable(backgroundImages[currentPatternNumber]);
								  // REPEAT on both axes tiles the small pattern bitmap across the
								  // rect instead of stretching it.
								  mDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
								  mDrawable.setBounds(rect);	
								 
								if(dv.backgroundImage != null){
									dv.backgroundImage.recycle();
									dv.backgroundImage = null;
								}
								
								dv.backgroundImage = imageFilters.convert(convertBitmapDrawableToBitmap(
										draw_framelayout_width, draw_framelayout_height,
										mDrawable), Bitmap.Config.ARGB_8888);
								mDrawable.getBitmap().recycle();
								// An existing frame is rescaled to the new background size so both
								// bitmaps stay the same size.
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
		
								needToRedraw = true;
								dv.invalidate();
								isScaleMode = false;
								drawScaleButton.setBackgroundColor(Color.WHITE);
								
								
								if(dv.backgroundImage == null && 
										textPaths.size() <= 0 && undoTextPaths.size() <= 0
										&& redoTextPaths.size() <= 0 && undonePaths.size() <= 0
										&& redoPaths.size() <= 0){//Nothing to delete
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

						imageView.setTag((Integer) i);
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
								
								currentFilterNumber = (Integer) imageView.getTag();
								
								applyImageFilter(currentFilterNumber);
							}
						});

						imageView.setTag(i);

						// Each preview starts from a fresh 75x75 sample of the background; index i
						// is the same number later passed to applyImageFilter, so the case order
						// must match imageFilterName and that method.
						Bitmap tempBitmap = imageFilters.convert(
								createSampleImage(dv.backgroundImage, 75, 75),
								Bitmap.Config.ARGB_8888);
						// Case 0 shows the unfiltered sample; an index with no case leaves the row
						// without an image.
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
							// The sample is passed as both inputs, so this preview dodges the
							// image with itself.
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

		dv.mPaint.setColor(currentBrushColor);

		strokeWidth = prefs.getFloat("prefs_drawing_strokewidth_key", 6.0f);

		dv.mPaint.setStrokeWidth(strokeWidth);
		
		currentTextColor = prefs.getInt("prefs_text_color_key", -13063937);
		
		drawAddTextButton.setBackgroundColor(currentTextColor);
		drawTextSettingsButton.setBackgroundColor(currentTextColor);
		dv.textPaint.setColor(currentTextColor);
		
		currentTextSize = prefs.getFloat("prefs_text_size_key", 60.0f);
		
		dv.textPaint.setTextSize(currentTextSize);
		
		currentTypeFaceFileName = prefs.getString("prefs_typeface_file_name_key", null);
		
		if(currentTypeFaceFileName != null){
			dv.currentTypeFace = Typeface.createFromFile(currentTypeFaceFileName);
			dv.textPaint.setTypeface(dv.currentTypeFace);
		}
		
		
		// Any stored value other than 0 means free text.
		if(prefs.getInt("prefs_text_type_key", 0) == 0){
			isTextOnPath = true;
		}
		else{
			isTextOnPath = false;
		}

		currentDrawBackgroundColor = drawBackgroundColorItems[prefs.getInt(
				"prefs_draw_background_color_key", 0)];
		
		currentBrushType = prefs.getInt("prefs_drawing_brush_type_key", 0);
		
		// Same index-to-degrees mapping as in the preference listener.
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
		
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		
		//Start the camera once if it is the home page
		if(!homepageWasCamera && prefs.getInt("prefs_home_page_key", 0) == 1){
			homepageWasCamera = true;
			new startCameraAfterCameraButtonPressedThread().execute();
		}
		
		
		drawUndoTextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(redoTextPaths.size() > 0){
				
					// Same scheme for text: the last visible text stroke moves to undoTextPaths,
					// and each button then takes the colour of the stroke it would act on next.
					undoTextPaths.add((TextStroke) redoTextPaths.remove(redoTextPaths.size() - 1));
					
					drawRedoTextButton.setVisibility(View.VISIBLE);
				
					if(redoTextPaths.size() > 0){
						TextStroke undostexttroke = (TextStroke) redoTextPaths
								.get(redoTextPaths.size() - 1);
						Paint undotextpaint = undostexttroke.getPaint();
						drawUndoTextButton.setBackgroundColor(undotextpaint.getColor());
					} else{
						drawUndoTextButton.setVisibility(View.GONE);
					}
					if (undoTextPaths.size() > 0) {
						TextStroke redotextstroke = (TextStroke) undoTextPaths
								.get(undoTextPaths.size() - 1);
						Paint redopaint = redotextstroke.getPaint();
						drawRedoTextButton.setBackgroundColor(redopaint.getColor());
					}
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
				if(undoTextPaths.size() > 0){
					// Redo text moves the last undone text stroke back into the visible list and
					// recolours both buttons from the new list tails.
					redoTextPaths.add((TextStroke) undoTextPaths.remove(undoTextPaths.size() - 1));
					
					drawUndoTextButton.setVisibility(View.VISIBLE);
				
					if(undoTextPaths.size() > 0){
						TextStroke redotextstroke = (TextStroke) undoTextPaths
								.get(undoTextPaths.size() - 1);
						Paint redotextpaint = redotextstroke.getPaint();
						drawRedoTextButton.setBackgroundColor(redotextpaint.getColor());
					} else{
						drawRedoTextButton.setVisibility(View.GONE);
					}
					if (redoTextPaths.size() > 0) {
						TextStroke undotextstroke = (TextStroke) redoTextPaths
								.get(redoTextPaths.size() - 1);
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
				// Marks that the whole history must be repainted, not just the newest stroke.
				needToRedraw = true;
				if (redoPaths.size() > 0) {
					// Undo moves the newest visible stroke from redoPaths to undonePaths, so
					// redoPaths holds what is on screen and undonePaths holds what redo can bring
					// back, whatever the names suggest.
					undonePaths.add((Stroke) redoPaths
							.remove(redoPaths.size() - 1));
					drawRedoButton.setVisibility(View.VISIBLE);
					drawEraserButton.setVisibility(View.VISIBLE);
					if (redoPaths.size() > 0) {
						Stroke undostroke = (Stroke) redoPaths.get(redoPaths
								.size() - 1);
						Paint undopaint = undostroke.getPaint();
						if (undopaint.getXfermode() == null) {
							drawUndoButton.setBackgroundColor(undopaint
									.getColor());
						} else {
							// Eraser strokes carry an Xfermode, so the button shows the background
							// colour instead; ANDing with 0x80ffffff keeps the RGB bits and cuts
							// the alpha byte to 0x80 or 0, e.g. 0xFF336699 becomes 0x80336699.
							drawUndoButton
									.setBackgroundColor(getResources()
											.getColor(
													currentDrawBackgroundColor)
											& 0x80ffffff);
						}
					} else{
						drawUndoButton.setVisibility(View.GONE);
						drawEraserButton.setVisibility(View.GONE);
					}
					if (undonePaths.size() > 0) {
						Stroke redostroke = (Stroke) undonePaths
								.get(undonePaths.size() - 1);
						Paint redopaint = redostroke.getPaint();
						if (redopaint.getXfermode() == null) {
							drawRedoButton.setBackgroundColor(redopaint.getColor());
						} else {
							drawRedoButton
									.setBackgroundColor(getResources()
											.getColor(
													currentDrawBackgroundColor)
											& 0x80ffffff);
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
				needToRedraw = true;
				if (undonePaths.size() > 0) {
					// Redo moves the newest undone stroke back to the visible list; both buttons
					// are then recoloured from the new tails, with eraser strokes shown in the
					// half-alpha background colour.
					redoPaths.add((Stroke) undonePaths.remove(undonePaths
							.size() - 1));
					drawUndoButton.setVisibility(View.VISIBLE);
					drawEraserButton.setVisibility(View.VISIBLE);
					if (undonePaths.size() > 0) {
						Stroke redostroke = (Stroke) undonePaths.get(undonePaths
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
											& 0x80ffffff);
						}
					} else{
						drawRedoButton.setVisibility(View.GONE);
					}
					if (redoPaths.size() > 0) {
						Stroke undostroke = (Stroke) redoPaths.get(redoPaths
								.size() - 1);
						Paint undopaint = undostroke.getPaint();
						if (undopaint.getXfermode() == null) {
							drawUndoButton.setBackgroundColor(undopaint.getColor());
						} else {
							drawUndoButton
									.setBackgroundColor(getResources()
											.getColor(
													currentDrawBackgroundColor)
											& 0x80ffffff);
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

		

		drawScaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scale button toggles the scale bar; yellow marks it active and white
				// inactive.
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
				if(eraser == false){
					eraser = true;
					drawEraserButton.setBackgroundColor(Color.WHITE);
					
					// The eraser gets a new Paint with only DITHER_FLAG and CLEAR mode, so it cuts
					// through to transparency; settings of the previous brush paint are not
					// carried over.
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
					// Turning the eraser off reuses the eraser's Paint object, removing CLEAR and
					// restoring the brush colour and width.
					eraser = false;
					drawEraserButton.setBackgroundColor(0x00676767);
					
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
		mIsImageCaptureIntent = isImageCaptureIntent();

		// Called from another app: only offer sending the result back
		if (mIsImageGalleryIntent || mIsImageCaptureIntent) {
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
			// EXTRA_OUTPUT is where the caller wants the picture, and it is passed on to the
			// camera activity.
			saveUri = (Uri) getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
			}
			
			Intent i = new Intent(this, MakePhotoActivity.class);
			if (mIsImageCaptureIntent && saveUri != null) {
				i.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
			}

			try {
				startActivityForResult(i, 0);
			} catch (Exception ignored) {
			}
		}

		// Restore previous instance
		if (savedInstanceState != null) {
			// Saved values take precedence over the preference values loaded above.
			dv.backgroundImage = (Bitmap) savedInstanceState
					.getParcelable("backgroundimage");
			isTextOnPath = (boolean)savedInstanceState.getBoolean("istextonpath");
			isTextMode = (boolean)savedInstanceState.getBoolean("istextmode");
			isDrawMode = (boolean)savedInstanceState.getBoolean("isdrawmode");
			
			currentBrushColor = (int) savedInstanceState
					.getInt("currentbrushcolor");
			drawBrushSettingsButton.setBackgroundColor(currentBrushColor);

			currentTextColor = (int) savedInstanceState
					.getInt("currenttextcolor");
			
			currentBrushType = (int) savedInstanceState
					.getInt("currentbrushtype"); 
			
			drawTextSettingsButton.setBackgroundColor(currentTextColor);
			drawAddTextButton.setBackgroundColor(currentTextColor);
			
			currentFilterNumber = (int) savedInstanceState
					.getInt("currentfilternumber");
			currentFrameNumber = (int) savedInstanceState
					.getInt("currentframenumber");
			currentPatternNumber = (int) savedInstanceState
					.getInt("currentpatternnumber"); 
			
			strokeWidth = (float) savedInstanceState
					.getFloat("strokewidth");
			
			
			// Keys are case-sensitive and must match the saving side exactly, including the
			// mixed-case "currentTextsize" and "currenttypefaceFilename".
			currentTextSize = (float) savedInstanceState
					.getFloat("currentTextsize");
			
			inputText = savedInstanceState.getString("inputtext");
			
			currentTypeFaceFileName = savedInstanceState
					.getString("currenttypefaceFilename");
			
			dv.mPaint.setStrokeWidth(strokeWidth);
			dv.mPaint.setColor(currentBrushColor);
			
			dv.textPaint.setColor(currentTextColor);
			dv.textPaint.setTextSize(currentTextSize);
			if (currentTypeFaceFileName != null) {
				dv.textPaint.setTypeface(Typeface.createFromFile(currentTypeFaceFileName));
			}
			
			//reset the undo & redo buttons based on what path is displayed
			if (redoPaths.size() > 0) {
				Stroke undostroke = (Stroke) redoPaths.get(redoPaths.size() - 1);
				Paint undopaint = undostroke.getPaint();
				if (undopaint.getXfermode() == null) {
					drawUndoButton.setBackgroundColor(undopaint.getColor());
				} else {
					drawUndoButton.setBackgroundColor(getResources()
							.getColor(currentDrawBackgroundColor)
							& 0x80ffffff);
				}
				
				logoAndText.setVisibility(View.GONE);
			}

			if (undonePaths.size() > 0) {
				Stroke redostroke = (Stroke) undonePaths
						.get((undonePaths.size() - 1));
				Paint redopaint = redostroke.getPaint();
				if (redopaint.getXfermode() == null) {
					drawRedoButton.setBackgroundColor(redopaint.getColor());
				} else {
					drawRedoButton
							.setBackgroundColor(getResources()
									.getColor(currentDrawBackgroundColor)
									& 0x80ffffff);
				}
				
				logoAndText.setVisibility(View.GONE);
			}
			
			
			// performClick rebuilds button visibility for the mode; the text undo and redo colours
			// are set here because the text button handler only sets visibility.
			if(isTextMode){//Mode Change but do not display follow up 
				//messages
				
				//Enter Text Mode
				drawTextButton.performClick();
				isDrawMode = false;
				isTextMode = true;
				
				if(isTextOnPath){
					
					if (redoTextPaths.size() > 0) {
						//Set Color
						TextStroke undoTextstroke = (TextStroke) redoTextPaths
								.get(redoTextPaths.size() - 1);
						Paint undotextpaint = undoTextstroke.getPaint();
						drawUndoTextButton.setBackgroundColor(undotextpaint
								.getColor());
						//Set Visibility
						drawUndoTextButton.setVisibility(View.VISIBLE);
					} else{ //reset
						drawUndoTextButton.setVisibility(View.GONE);
					}
					if (undoTextPaths.size() > 0) {
						//Set Color
						TextStroke redotextstroke = (TextStroke) undoTextPaths
								.get(undoTextPaths.size() - 1);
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
			
			// Forces the drawing view to repaint everything from the restored history.
			needToRedraw = true;
			dv.invalidate();
			
		}
		
		
		
		//Display welcome message if it was not displayed before
		if(!prefs.getBoolean("prefs_welcome_message_key", false)){
			prefsEditor.putBoolean("prefs_welcome_message_key", true);
			prefsEditor.commit();
			displayHelpMessageToUser();
		}
			
	} //End of on create

	
	//initialize fields
	private int defaultOrientation = 90;
	boolean eraser = false;

}
