/*
 * Provides the app's settings screen, which loads each stored preference from the default
 * SharedPreferences in onCreate, shows it on a toggle, label or color swatch, and writes it back
 * with an immediate commit as soon as the user changes it. Index-valued settings use a
 * single-choice AlertDialog whose chosen position is the int stored, so each items array, its
 * switch and its saved value must stay in the same order. Brush and text choices go through
 * PaintSettings and TextSettings, which report back through settingsChanged and
 * textSettingsChanged. One "pressed" field per clickable row holds the view whose dialog is open
 * and blocks that view from opening another until the choice or cancel handler resets it to null.
 * The callbacks rely on onCreate having already set prefsEditor, mTextPaint and the color buttons.
 */
package com.torlerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Acts as the listener for both the brush dialog and the text dialog, so those dialogs call back
 * into this activity rather than writing preferences themselves.
 */
public class Settings extends Activity implements PaintSettings.OnColorChangedListener, TextSettings.OnTextChangedListener {
	
	/**
	 * Keys under which each setting lives in the default SharedPreferences; changing any string
	 * here leaves values already saved under the old key unread, and the continuous-camera key has
	 * no "_key" suffix, so its stored name is exactly as written.
	 */
	public static final String KEY_FOCUS_SOUND = "prefs_focus_sound_key";
	public static final String KEY_SELF_TIMER_SOUND = "prefs_self_timer_sound_key";
	public static final String KEY_SHUTTER_SOUND = "prefs_shutter_sound_key";
	public static final String KEY_CONTINUOUS_CAMERA = "prefs_continuous_camera";
	public static final String KEY_SELF_PORTRAIT = "prefs_self_portrait_key";
	public static final String KEY_EXTERNAL_APP_CAMERA_EDIT = "prefs_external_app_camera_edit_key";
	public static final String KEY_DRAWING_COLOR = "prefs_drawing_color_key";
	public static final String KEY_DRAWING_STROKEWIDTH = "prefs_drawing_strokewidth_key";
	public static final String KEY_DRAWING_BRUSH_TYPE = "prefs_drawing_brush_type_key";
	public static final String KEY_TEXT_COLOR = "prefs_text_color_key";
	public static final String KEY_TEXT_SIZE = "prefs_text_size_key";
	public static final String KEY_TEXT_TYPE = "prefs_text_type_key";
	public static final String KEY_TEXT_FACETYPE = "prefs_face_type_key";
	public static final String KEY_HOME_PAGE = "prefs_home_page_key";
	public static final String KEY_DRAW_BACKGROUND_COLOR = "prefs_draw_background_color_key";
	public static final String KEY_IMAGE_QUALITY = "prefs_image_quality_key";
	public static final String KEY_DEFAULT_ORIENTATION = "prefs_default_orientation_key";
	public static final String KEY_SHARE_DIRECTLY_TO = "prefs_share_directly_to_key";
	
	/**
	 * Start from the Draw defaults and are replaced in onCreate by whatever is stored, so these
	 * initial values matter only before onCreate runs.
	 */
	protected float strokeWidth = Draw.INITIAL_STROKE_WIDTH;
	private int currentBrushColor = Color.RED;
	/**
	 * Created in onCreate, loaded with the saved brush color and stroke width, then handed to
	 * PaintSettings.
	 */
	private Paint mPaint = null;
	protected float currentTextSize = Draw.INITIAL_TEXT_SIZE;
	int currentTextColor = Draw.DEFAULT_TEXT_COLOR;
	/**
	 * Created in onCreate and handed to TextSettings; textSettingsChanged updates it in place with
	 * each accepted color, size and typeface.
	 */
	private Paint mTextPaint = null;
	protected Typeface currentTypeFace;
	private String currentTypeFaceFileName;
	private PaintSettings paintSettings;
	private TextSettings textSettings;
	private ImageButton settingsPaintBrushColor;
	private ImageButton settingTextColor;
	private SharedPreferences prefs;
	/**
	 * One editor taken in onCreate and reused for every write in this screen; each change is
	 * followed by commit so it is written at once instead of batched until exit.
	 */
	private SharedPreferences.Editor prefsEditor;
	private ToggleButton focusSoundToggleBtn;
	private ToggleButton selfTimerSoundToggleBtn;
	private ToggleButton shutterSoundToggleBtn;
	private ToggleButton continuousCameraToggleBtn;
	private ToggleButton selfPortraitToggleBtn;
	private ToggleButton externalAppCameraEditToggleBtn;
	/**
	 * Position in imageQualityItems that is stored: 0 Superfine, 1 Fine, 2 Normal. The dialog
	 * field is kept because the item handler dismisses through it rather than through its own
	 * argument.
	 */
	private int imageQuality;
	private AlertDialog.Builder imageQualityBuilder;
	private AlertDialog imageQualityDialog;
	private TextView imageQualityTV;

	/**
	 * Position in defaultOrientationItems, 0 to 3; it defaults to 1 when nothing is stored, which
	 * shows as "90".
	 */
	private int defaultOrientation;
	private AlertDialog.Builder defaultOrientationBuilder;
	private AlertDialog defaultOrientationDialog;
	private TextView defaultOrientationTV;
	
	/**
	 * Position in textTypeItems: 0 for text on path, 1 for text anywhere.
	 */
	private int textType;
	private AlertDialog.Builder textTypeBuilder;
	private AlertDialog textTypeDialog;
	private TextView textTypeTV;

	/**
	 * Position in homePageItems: 0 Draw, 1 Camera.
	 */
	private int homePage;
	private AlertDialog.Builder homePageBuilder;
	private AlertDialog homePageDialog;
	private TextView homePageTV;

	/**
	 * Position in drawBackgroundColorItems, 0 to 9; 0 is the first entry and the default when
	 * nothing is stored.
	 */
	private int drawBackgroundColor;
	private AlertDialog.Builder drawBackgroundColorBuilder;
	private AlertDialog drawBackgroundColorDialog;
	private TextView drawBackgroundColorTV;
	
	/**
	 * Position in shareDirectlyToItems, 0 to 3, with 0 meaning list all.
	 */
	private int shareDirectlyTo;
	private AlertDialog.Builder shareDirectlyToBuilder;
	private AlertDialog shareDirectlyToDialog;
	private TextView shareDirectlyToTV;
	
	/**
	 * Dialog labels in index order; the stored int is the position in the array, so inserting or
	 * reordering an entry changes what every saved value means unless the matching switch blocks
	 * are changed too.
	 */
	final CharSequence[] imageQualityItems = {" Superfine ", " Fine ", " Normal "};
	final CharSequence[] defaultOrientationItems = {" 0 ", " 90 ", " 180 ", " 270 "};
	final CharSequence[] textTypeItems = {" Text On Path ", " Text Anywhere "};
	final CharSequence[] homePageItems = {" Draw ", " Camera "};
	final CharSequence[] drawBackgroundColorItems = {" Torlerex Default ", " White ", " Black ", " Blue ", " Green ", " Red ", " Pink ", " Yellow ", " Orange ", " Brown "};
	final CharSequence[] shareDirectlyToItems = {" List All ", " WhatsApp ", " Instagram ", " Messenger "};
	/**
	 * Each holds the view whose dialog is currently open, or null when none is; a click handler
	 * does nothing while the clicked view equals its field.
	 */
	private RelativeLayout prefsPaintRelativelayoutPressed;
	private ImageButton prefsPaintImageButtonPressed;
	private RelativeLayout prefsTextRelativelayoutPressed;
	private ImageButton prefsTextImageButtonPressed;
	private RelativeLayout prefsImageQualityRelativelayoutPressed;
	private RelativeLayout prefsDefaultOrientationRelativelayoutPressed;
	private RelativeLayout prefsTextTypeRelativelayoutPressed;
	private RelativeLayout prefsGeneralHomePageRelativelayoutPressed;
	private RelativeLayout prefsDrawBackgroundColorRelativelayoutPressed;
	private RelativeLayout prefsShareDirectlyToRelativelayoutPressed;
	
	private ImageButton settingsExitButton;
	
	/**
	 * Called by PaintSettings when its dialog closes. Both paint guards are reset first so the row
	 * and the swatch button can open the dialog again whether or not the user canceled; on accept,
	 * the color, stroke width and brush type are each stored and committed, and the swatch is
	 * recolored.
	 */
	@Override
	public void settingsChanged(boolean canceled, int color, float strokewidth, int brushType) {
		prefsPaintRelativelayoutPressed = null;
		prefsPaintImageButtonPressed = null;
		// A canceled dialog leaves the fields, the swatch and the stored values as they were.
		if (!canceled) {
			currentBrushColor = color;
			strokeWidth = strokewidth;
			settingsPaintBrushColor.setBackgroundColor(currentBrushColor);
			prefsEditor.putInt(KEY_DRAWING_COLOR, currentBrushColor);
			prefsEditor.commit();
			prefsEditor.putFloat(KEY_DRAWING_STROKEWIDTH, strokeWidth);
			prefsEditor.commit();
			prefsEditor.putInt(KEY_DRAWING_BRUSH_TYPE, brushType);
			prefsEditor.commit();
		}
	}
	
	/**
	 * Called by TextSettings when its dialog closes; the text guards are reset in both cases. On
	 * accept the new values are applied to mTextPaint and the swatch, and color and size are
	 * committed, while the typeface is kept only in memory.
	 */
	@Override
	public void textSettingsChanged(boolean canceled, int color, float textsize, Typeface typeFace) {
		prefsTextRelativelayoutPressed = null;
		prefsTextImageButtonPressed = null;
		if (!canceled) {
			currentTextColor = color;
			currentTextSize = textsize;
			currentTypeFace = typeFace;
			mTextPaint.setColor(currentTextColor);
			mTextPaint.setTextSize(currentTextSize);
			mTextPaint.setTypeface(currentTypeFace);
			settingTextColor.setBackgroundColor(currentTextColor);
			prefsEditor.putInt(KEY_TEXT_COLOR, currentTextColor);
			prefsEditor.commit();
			prefsEditor.putFloat(KEY_TEXT_SIZE, currentTextSize);
			prefsEditor.commit();
		}
	}
	
	/**
	 * Builds the whole screen: loads every stored value into fields and views, creates the two
	 * settings dialogs with paints already holding those values, then attaches the listeners that
	 * write changes back.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or Android throws when the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_main);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The null checks keep an existing Paint rather than replacing it if one is already set.
		if (mPaint == null) {
			mPaint = new Paint();
		}
		if (mTextPaint == null) {
			mTextPaint = new Paint();
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		settingsPaintBrushColor = (ImageButton) findViewById(R.id.settingsPaintBrushColor);
		// Red is used when no brush color has been saved yet; the swatch, the field and mPaint all
		// get the same value.
		currentBrushColor = prefs.getInt(KEY_DRAWING_COLOR, Color.RED);
		settingsPaintBrushColor.setBackgroundColor(currentBrushColor);
		mPaint.setColor(currentBrushColor);
		strokeWidth = prefs.getFloat(KEY_DRAWING_STROKEWIDTH, Draw.INITIAL_STROKE_WIDTH);
		mPaint.setStrokeWidth(strokeWidth);
		settingTextColor = (ImageButton) findViewById(R.id.settingsTextColor);
		currentTextColor = prefs.getInt(KEY_TEXT_COLOR, Draw.DEFAULT_TEXT_COLOR);
		settingTextColor.setBackgroundColor(currentTextColor);
		mTextPaint.setColor(currentTextColor);		
		currentTextSize = prefs.getFloat(KEY_TEXT_SIZE, Draw.INITIAL_TEXT_SIZE);
		mTextPaint.setTextSize(currentTextSize);
		// A saved font file path, if any, is loaded into the text paint; with no stored path the
		// paint keeps its default typeface.
		currentTypeFaceFileName = prefs.getString("prefs_typeface_file_name_key", null);
		if (currentTypeFaceFileName != null) {
			mTextPaint.setTypeface(Typeface.createFromFile(currentTypeFaceFileName));
		}
        // Constructed only after both paints are configured, so the dialogs receive the loaded
        // color, size, width and typeface.
        textSettings = new TextSettings(this, this, mTextPaint);
        paintSettings = new PaintSettings(this, this, mPaint);
		// Each stored index is turned into its label; an index outside the handled cases matches
		// no case and leaves the view's layout text unchanged.
		imageQuality = prefs.getInt(KEY_IMAGE_QUALITY, 0);
		imageQualityTV = (TextView) findViewById(R.id.cameraImageQualitySettings);
		switch (imageQuality) {
		case 0:
			imageQualityTV.setText("Superfine");
			break;
		case 1:
			imageQualityTV.setText("Fine");
			break;
		case 2:
			imageQualityTV.setText("Normal");
			break;
		}
		// With nothing stored this reads 1, so the label shows "90".
		defaultOrientation = prefs.getInt(KEY_DEFAULT_ORIENTATION, 1);
		defaultOrientationTV = (TextView) findViewById(R.id.defaultOrientationSettings);
		switch (defaultOrientation) {
		case 0:
			defaultOrientationTV.setText("0");
			break;
		case 1:
			defaultOrientationTV.setText("90");
			break;
		case 2:
			defaultOrientationTV.setText("180");
			break;
		case 3:
			defaultOrientationTV.setText("270");
			break;
		}
		// Same index-to-label step for the text type, defaulting to 0.
		textType = prefs.getInt(KEY_TEXT_TYPE, 0);
		textTypeTV = (TextView) findViewById(R.id.textTypeSettings);
		switch (textType) {
		case 0:
			textTypeTV.setText("Text On Path");
			break;
		case 1:
			textTypeTV.setText("Text Anywhere");
			break;
		}
		// Same step for the home page, defaulting to 0 ("Draw").
		homePage = prefs.getInt(KEY_HOME_PAGE, 0);
		homePageTV = (TextView) findViewById(R.id.generalHomePageSettings);
		switch (homePage) {
		case 0:
			homePageTV.setText("Draw");
			break;
		case 1:
			homePageTV.setText("Camera");
			break;
		}
		// Ten cases, 0 through 9, matching drawBackgroundColorItems one for one.
		drawBackgroundColor = prefs.getInt(KEY_DRAW_BACKGROUND_COLOR, 0);
		drawBackgroundColorTV = (TextView) findViewById(R.id.generalDrawBackgroundColorSettings);
		switch (drawBackgroundColor) {
		case 0:
			drawBackgroundColorTV.setText("Torlerex Default");
			break;
		case 1:
			drawBackgroundColorTV.setText("White");
			break;
		case 2:
			drawBackgroundColorTV.setText("Black");
			break;
		case 3:
			drawBackgroundColorTV.setText("Blue");
			break;
		case 4:
			drawBackgroundColorTV.setText("Green");
			break;
		case 5:
			drawBackgroundColorTV.setText("Red");
			break;
		case 6:
			drawBackgroundColorTV.setText("Pink");
			break;
		case 7:
			drawBackgroundColorTV.setText("Yellow");
			break;
		case 8:
			drawBackgroundColorTV.setText("Orange");
			break;
		case 9:
			drawBackgroundColorTV.setText("Brown");
			break;
		}
		// Same step for the share target, defaulting to 0 ("List All").
		shareDirectlyTo = prefs.getInt(KEY_SHARE_DIRECTLY_TO, 0);
		shareDirectlyToTV = (TextView) findViewById(R.id.shareDirectlyToSettings);
		switch (shareDirectlyTo) {
		case 0:
			shareDirectlyToTV.setText("List All");
			break;
		case 1:
			shareDirectlyToTV.setText("WhatsApp");
			break;
		case 2:
			shareDirectlyToTV.setText("Instagram");
			break;
		case 3:
			shareDirectlyToTV.setText("Messenger");
			break;
		}
		// The layout ids are looked up before any state is applied, since every later call goes
		// through these references.
		focusSoundToggleBtn = (ToggleButton) findViewById(R.id.focusSoundToggleBtn);
		selfTimerSoundToggleBtn = (ToggleButton) findViewById(R.id.selfTimerSoundToggleBtn);
		shutterSoundToggleBtn = (ToggleButton) findViewById(R.id.shutterSoundToggleBtn);
		continuousCameraToggleBtn = (ToggleButton) findViewById(R.id.continuousCameraToggleBtn);
		selfPortraitToggleBtn = (ToggleButton) findViewById(R.id.selfPortraitToggleBtn);
		externalAppCameraEditToggleBtn = (ToggleButton) findViewById(R.id.externalAppCameraEditBtn);
		settingsExitButton = (ImageButton) findViewById(R.id.settings_exit_button);
		// Checked states are set before any change listener is attached, so loading the screen
		// does not fire the listeners and rewrite the same values; the sounds and external edit
		// default to on, continuous camera and self portrait to off.
		focusSoundToggleBtn.setChecked(prefs.getBoolean(KEY_FOCUS_SOUND, true));
		selfTimerSoundToggleBtn.setChecked(prefs.getBoolean(KEY_SELF_TIMER_SOUND, true));
		shutterSoundToggleBtn.setChecked(prefs.getBoolean(KEY_SHUTTER_SOUND, true));
		continuousCameraToggleBtn.setChecked(prefs.getBoolean(KEY_CONTINUOUS_CAMERA, false));
		selfPortraitToggleBtn.setChecked(prefs.getBoolean(KEY_SELF_PORTRAIT, false));
		externalAppCameraEditToggleBtn.setChecked(prefs.getBoolean(KEY_EXTERNAL_APP_CAMERA_EDIT, true));
		// Leaving the screen needs no save step because every change has already been committed.
		settingsExitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
		// Each toggle listener stores its new checked state under its own key and commits at once;
		// the remaining toggles below follow the same pattern.
		externalAppCameraEditToggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	            	prefsEditor.putBoolean(KEY_EXTERNAL_APP_CAMERA_EDIT, true);
	            } else {
	            	prefsEditor.putBoolean(KEY_EXTERNAL_APP_CAMERA_EDIT, false);
	            }
            	prefsEditor.commit();
	        }
	    });
		// Stores the self-portrait toggle state the same way.
		selfPortraitToggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	            	prefsEditor.putBoolean(KEY_SELF_PORTRAIT, true);
	            } else {
	            	prefsEditor.putBoolean(KEY_SELF_PORTRAIT, false);
	            }
            	prefsEditor.commit();
	        }
	    });
		// Stores the shutter-sound toggle state the same way.
		shutterSoundToggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	            	prefsEditor.putBoolean(KEY_SHUTTER_SOUND, true);
	            } else {
	            	prefsEditor.putBoolean(KEY_SHUTTER_SOUND, false);
	            }
            	prefsEditor.commit();
	        }
	    });
		// Stores the continuous-camera toggle state the same way.
		continuousCameraToggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	            	prefsEditor.putBoolean(KEY_CONTINUOUS_CAMERA, true);
	            } else {
	            	prefsEditor.putBoolean(KEY_CONTINUOUS_CAMERA, false);
	            }
            	prefsEditor.commit();
	        }
	    });
		// Stores the focus-sound toggle state the same way.
		focusSoundToggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	            	prefsEditor.putBoolean(KEY_FOCUS_SOUND, true);
	            } else {
	            	prefsEditor.putBoolean(KEY_FOCUS_SOUND, false);
	            }
            	prefsEditor.commit();
	        }
	    });
		// Stores the self-timer-sound toggle state the same way.
		selfTimerSoundToggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	            	prefsEditor.putBoolean(KEY_SELF_TIMER_SOUND, true);
	            } else {
	            	prefsEditor.putBoolean(KEY_SELF_TIMER_SOUND, false);
	            }
            	prefsEditor.commit();
	        }
	    });
		// Opens the home page chooser. The dialog is built fresh on each open, made non-cancelable
		// so only an item tap or Cancel closes it, and both of those paths reset the guard field.
		final RelativeLayout home_page_rl = (RelativeLayout) findViewById(R.id.generalHomePageRelativeLayout);
		home_page_rl.setOnClickListener(new OnClickListener() {	
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
		    	if (view != prefsGeneralHomePageRelativelayoutPressed) {
		    		// The themed Builder constructor exists only from Honeycomb on, so older
		    		// releases use the plain one; the NewApi lint suppression covers this branch.
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			homePageBuilder = new AlertDialog.Builder(Settings.this, AlertDialog.THEME_HOLO_LIGHT);
		    		} else {
		    			homePageBuilder = new AlertDialog.Builder(Settings.this);
		    		}
					homePageBuilder.setTitle("Select Home Page");
					homePageBuilder.setInverseBackgroundForced(true);
					homePageBuilder.setCancelable(false);
					// The current homePage is passed as the pre-checked row. Tapping a row sets
					// the field and label, commits, resets the guard and closes the dialog through
					// homePageDialog, which has been assigned by the time the dialog can receive a
					// tap.
					homePageBuilder.setSingleChoiceItems(homePageItems, homePage, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					        switch(item) {
							case 0:
						        homePage = 0;
								homePageTV.setText("Draw");
								break;
							case 1:
						        homePage = 1;
								homePageTV.setText("Camera");
								break;
					        }
					        prefsEditor.putInt(KEY_HOME_PAGE, homePage);
					        prefsEditor.commit();
					        prefsGeneralHomePageRelativelayoutPressed = null;
					        homePageDialog.dismiss();
					    }
					});
					homePageBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefsGeneralHomePageRelativelayoutPressed = null;
					        dialog.dismiss();
						}
					});
					homePageDialog = homePageBuilder.create();
					homePageDialog.show();
					// The guard is set after show, so until a handler resets it, further clicks on
					// this row are ignored.
					prefsGeneralHomePageRelativelayoutPressed = (RelativeLayout) view;
		    	}
			}
		});
		// Opens the background color chooser in the same way as the home page row; for example
		// tapping " Blue " gives item 3, which sets drawBackgroundColor to 3, shows "Blue" and
		// stores 3.
		final RelativeLayout draw_background_color_rl = (RelativeLayout) findViewById(R.id.generalDrawBackgroundColorRelativeLayout);
		draw_background_color_rl.setOnClickListener(new OnClickListener() {	
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
		    	if (view != prefsDrawBackgroundColorRelativelayoutPressed) {
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			drawBackgroundColorBuilder = new AlertDialog.Builder(Settings.this, AlertDialog.THEME_HOLO_LIGHT);
		    		} else {
		    			drawBackgroundColorBuilder = new AlertDialog.Builder(Settings.this);
		    		}
					drawBackgroundColorBuilder.setTitle("Select Background Color");
					drawBackgroundColorBuilder.setInverseBackgroundForced(true);
					drawBackgroundColorBuilder.setCancelable(false);
					// The pre-checked row comes from the stored index, so the list opens on the
					// saved color.
					drawBackgroundColorBuilder.setSingleChoiceItems(drawBackgroundColorItems, drawBackgroundColor, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					        switch(item) {
							case 0:
						        drawBackgroundColor = 0;
								drawBackgroundColorTV.setText("Torlerex Default");
								break;
							case 1:
						        drawBackgroundColor = 1;
								drawBackgroundColorTV.setText("White");
								break;
							case 2:
						        drawBackgroundColor = 2;
								drawBackgroundColorTV.setText("Black");
								break;
							case 3:
						        drawBackgroundColor = 3;
								drawBackgroundColorTV.setText("Blue");
								break;
							case 4:
						        drawBackgroundColor = 4;
								drawBackgroundColorTV.setText("Green");
								break;
							case 5:
						        drawBackgroundColor = 5;
								drawBackgroundColorTV.setText("Red");
								break;
							case 6:
						        drawBackgroundColor = 6;
								drawBackgroundColorTV.setText("Pink");
								break;
							case 7:
						        drawBackgroundColor = 7;
								drawBackgroundColorTV.setText("Yellow");
								break;
							case 8:
						        drawBackgroundColor = 8;
								drawBackgroundColorTV.setText("Orange");
								break;
							case 9:
						        drawBackgroundColor = 9;
								drawBackgroundColorTV.setText("Brown");
								break;
					        }
					        prefsEditor.putInt(KEY_DRAW_BACKGROUND_COLOR, drawBackgroundColor);
					        prefsEditor.commit();
					        prefsDrawBackgroundColorRelativelayoutPressed = null;
					        drawBackgroundColorDialog.dismiss();
					    }
					});
					drawBackgroundColorBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefsDrawBackgroundColorRelativelayoutPressed = null;
					        dialog.dismiss();
						}
					});
					drawBackgroundColorDialog = drawBackgroundColorBuilder.create();
					drawBackgroundColorDialog.show();
					prefsDrawBackgroundColorRelativelayoutPressed = (RelativeLayout) view;
		    	}
			}
		});
		// Opens the share target chooser in the same way; the stored value is the list position,
		// such as 2 for Instagram.
		final RelativeLayout share_directly_to_rl = (RelativeLayout) findViewById(R.id.shareDirectlyToRelativeLayout);
		share_directly_to_rl.setOnClickListener(new OnClickListener() {	
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
		    	if (view != prefsShareDirectlyToRelativelayoutPressed) {
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			shareDirectlyToBuilder = new AlertDialog.Builder(Settings.this, AlertDialog.THEME_HOLO_LIGHT);
		    		} else {
		    			shareDirectlyToBuilder = new AlertDialog.Builder(Settings.this);
		    		}
					shareDirectlyToBuilder.setTitle("Select Share To Provider");
					shareDirectlyToBuilder.setInverseBackgroundForced(true);
					shareDirectlyToBuilder.setCancelable(false);
					shareDirectlyToBuilder.setSingleChoiceItems(shareDirectlyToItems, shareDirectlyTo, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					        switch(item) {
							case 0:
						        shareDirectlyTo = 0;
								shareDirectlyToTV.setText("List All");
								break;
							case 1:
						        shareDirectlyTo = 1;
								shareDirectlyToTV.setText("WhatsApp");
								break;
							case 2:
						        shareDirectlyTo = 2;
								shareDirectlyToTV.setText("Instagram");
								break;
							case 3:
						        shareDirectlyTo = 3;
								shareDirectlyToTV.setText("Messenger");
								break;
					        }
					        prefsEditor.putInt(KEY_SHARE_DIRECTLY_TO, shareDirectlyTo);
					        prefsEditor.commit();
					        prefsShareDirectlyToRelativelayoutPressed = null;
					        shareDirectlyToDialog.dismiss();
					    }
					});
					shareDirectlyToBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefsShareDirectlyToRelativelayoutPressed = null;
					        dialog.dismiss();
						}
					});
					shareDirectlyToDialog = shareDirectlyToBuilder.create();
					shareDirectlyToDialog.show();
					prefsShareDirectlyToRelativelayoutPressed = (RelativeLayout) view;
		    	}
			}
		});
		// Opens the image quality chooser; choosing " Normal " stores 2, and the label and stored
		// value follow the item position.
		final RelativeLayout image_quality_rl = (RelativeLayout) findViewById(R.id.cameraImageQualityRelativeLayout);
		image_quality_rl.setOnClickListener(new OnClickListener() {	
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
		    	if (view != prefsImageQualityRelativelayoutPressed) {
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			imageQualityBuilder = new AlertDialog.Builder(Settings.this, AlertDialog.THEME_HOLO_LIGHT);
		    		} else {
		    			imageQualityBuilder = new AlertDialog.Builder(Settings.this);
		    		}
					imageQualityBuilder.setTitle("Select Image Quality");
					imageQualityBuilder.setInverseBackgroundForced(true);
					imageQualityBuilder.setCancelable(false);
					imageQualityBuilder.setSingleChoiceItems(imageQualityItems, imageQuality, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					        switch(item) {
							case 0:
						        imageQuality = 0;
								imageQualityTV.setText("Superfine");
								break;
							case 1:
						        imageQuality = 1;
								imageQualityTV.setText("Fine");
								break;
							case 2:
						        imageQuality = 2;
								imageQualityTV.setText("Normal");
					        }
					        prefsEditor.putInt(KEY_IMAGE_QUALITY, imageQuality);
					        prefsEditor.commit();
					        prefsImageQualityRelativelayoutPressed = null;
					        imageQualityDialog.dismiss();
					    }
					});
					imageQualityBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefsImageQualityRelativelayoutPressed = null;
					        dialog.dismiss();
						}
					});
					imageQualityDialog = imageQualityBuilder.create();
					imageQualityDialog.show();
					prefsImageQualityRelativelayoutPressed = (RelativeLayout) view;
		    	}
			}
		});
		// Opens the default orientation chooser. The stored value is the list index, not degrees:
		// choosing " 180 " stores 2, and the label shows "180".
		final RelativeLayout default_orientation_rl = (RelativeLayout) findViewById(R.id.defaultOrientationRelativeLayout);
		default_orientation_rl.setOnClickListener(new OnClickListener() {	
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
		    	if (view != prefsDefaultOrientationRelativelayoutPressed) {
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			defaultOrientationBuilder = new AlertDialog.Builder(Settings.this, AlertDialog.THEME_HOLO_LIGHT);
		    		} else {
		    			defaultOrientationBuilder = new AlertDialog.Builder(Settings.this);
		    		}
					defaultOrientationBuilder.setTitle("Select Default Orientation");
					defaultOrientationBuilder.setInverseBackgroundForced(true);
					defaultOrientationBuilder.setCancelable(false);
					defaultOrientationBuilder.setSingleChoiceItems(defaultOrientationItems, defaultOrientation, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					        switch(item) {
							case 0:
						        defaultOrientation = 0;
								defaultOrientationTV.setText("0");
								break;
							case 1:
						        defaultOrientation = 1;
								defaultOrientationTV.setText("90");
								break;
							case 2:
						        defaultOrientation = 2;
								defaultOrientationTV.setText("180");
								break;
							case 3:
						        defaultOrientation = 3;
								defaultOrientationTV.setText("270");
								break;
					        }
					        prefsEditor.putInt(KEY_DEFAULT_ORIENTATION, defaultOrientation);
					        prefsEditor.commit();
					        prefsDefaultOrientationRelativelayoutPressed = null;
					        defaultOrientationDialog.dismiss();
					    }
					});
					defaultOrientationBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefsDefaultOrientationRelativelayoutPressed = null;
					        dialog.dismiss();
						}
					});
					defaultOrientationDialog = defaultOrientationBuilder.create();
					defaultOrientationDialog.show();
					prefsDefaultOrientationRelativelayoutPressed = (RelativeLayout) view;
		    	}
			}
		});
		// Opens the text type chooser in the same way, storing 0 or 1.
		final RelativeLayout text_type_rl = (RelativeLayout) findViewById(R.id.textTypeRelativeLayout);
		text_type_rl.setOnClickListener(new OnClickListener() {	
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
		    	if (view != prefsTextTypeRelativelayoutPressed) {
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			textTypeBuilder = new AlertDialog.Builder(Settings.this, AlertDialog.THEME_HOLO_LIGHT);
		    		} else {
		    			textTypeBuilder = new AlertDialog.Builder(Settings.this);
		    		}
					textTypeBuilder.setTitle("Select Text Type");
					textTypeBuilder.setInverseBackgroundForced(true);
					textTypeBuilder.setCancelable(false);
					textTypeBuilder.setSingleChoiceItems(textTypeItems, textType, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					        switch(item) {
							case 0:
						        textType = 0;
								textTypeTV.setText("Text On Path");
								break;
							case 1:
						        textType = 1;
								textTypeTV.setText("Text Anywhere");
								break;
					        }
					        prefsEditor.putInt(KEY_TEXT_TYPE, textType);
					        prefsEditor.commit();
					        prefsTextTypeRelativelayoutPressed = null;
					        textTypeDialog.dismiss();
					    }
					});
					textTypeBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefsTextTypeRelativelayoutPressed = null;
					        dialog.dismiss();
						}
					});
					textTypeDialog = textTypeBuilder.create();
					textTypeDialog.show();
					prefsTextTypeRelativelayoutPressed = (RelativeLayout) view;
		    	}
			}
		});
		// The paint row and the swatch button each have their own guard; both are reset only in
		// settingsChanged, so a click is ignored until PaintSettings reports back.
		final RelativeLayout paint_color_rl = (RelativeLayout) findViewById(R.id.drawingColorLiniearLayout);
		paint_color_rl.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
		    	if (view != prefsPaintRelativelayoutPressed) {
		    		paintSettings.show();
		    		prefsPaintRelativelayoutPressed = (RelativeLayout) view;
		    	}
			}
		});
		// Same as the paint row, but the guard tracks the swatch button itself.
		settingsPaintBrushColor.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
		    	if (view != prefsPaintImageButtonPressed) {
		    		paintSettings.show();
		    		prefsPaintImageButtonPressed = (ImageButton) view;
		    	}
			}
		});
		// Opens the text dialog from the row; the guard stays set until textSettingsChanged resets
		// it.
		final RelativeLayout text_color_rl = (RelativeLayout) findViewById(R.id.textColorRelativeLayout);
		text_color_rl.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
		    	if (view != prefsTextRelativelayoutPressed) {
		    		textSettings.show();
		    		prefsTextRelativelayoutPressed = (RelativeLayout) view;
		    	}
			}
		});
		// Same as the text row, but the guard tracks the text swatch button.
		settingTextColor.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
		    	if (view != prefsTextImageButtonPressed) {
		    		textSettings.show();
		    		prefsTextImageButtonPressed = (ImageButton) view;
		    	}
			}
		});
	}
}
