/*
 * Implements a dialog where the user picks the size, color and font of drawn text and sees the
 * result in a live preview. The constructor copies the caller's paint and seeds the current size,
 * color and typeface from it. onCreate reads saved font names from the default SharedPreferences,
 * fills one spinner with the .ttf files in /system/fonts/ and another with those in
 * Draw.EXTERNAL_FONTS_DIR, and wires up the slider, spinners and color buttons. These controls
 * change the current* fields and the private paint, which the inner preview view draws with. OK
 * stores the chosen font file path and reports the values to the listener; Cancel reports the same
 * values with the cancel flag set.
 */
package com.torlerex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TextSettings extends Dialog {
  
    /**
     * Preference keys: the typeface key holds a full font file path, while the two spinner keys
     * hold bare font names without directory or suffix, used to restore each spinner's selection.
     */
    public static final String KEY_TYPEFACE_FILE_NAME = "prefs_typeface_file_name_key";
    public static final String KEY_SPINNER_SELECTED_FONT = "prefs_spinner_selected_font_key";
    public static final String KEY_SPINNER_SELECTED_FONT_PLUS = "prefs_spinner_selected_font_plus_key";
    public static final String KEY_TEXT_SIZE = "prefs_text_size_key";
    public static final String KEY_TEXT_COLOR = "prefs_text_color_key";

    private SharedPreferences prefs;
    /**
     * A single editor shared by onCreate, the OK button and both spinner listeners, so it must be
     * created in onCreate before any of them can run.
     */
    private SharedPreferences.Editor prefsEditor;
    
    private Context mContext;
    private TextView textSize;
    private RelativeLayout text_layout;
    private Button okBtn;
    private Button cancelBtn;
    private OnTextChangedListener mListener;
    private String typeFaceFileName;
    private Spinner fontsSpinner;
    private Spinner fontsPlusSpinner;
    /**
     * Font name restored from preferences and then overwritten by each real pick in the system
     * fonts spinner; null when nothing was saved.
     */
    private String spinnerSelectedFont = null;
    private String spinnerSelectedFontPlus = null;
    
    sampleTextView stv = null;
    
    private ImageButton colorBtn01;
    private ImageButton colorBtn02;
    private ImageButton colorBtn03;
    private ImageButton colorBtn04;
    private ImageButton colorBtn05;
    private ImageButton colorBtn06;
    private ImageButton colorBtn07;
    private ImageButton colorBtn08;
    private ImageButton colorBtn09;
    private ImageButton colorBtn10;
    private ImageButton colorBtn11;
    private ImageButton colorBtn12;
    private ImageButton colorBtn13;
    private ImageButton colorBtn14;
    private ImageButton colorBtn15;
    private ImageButton colorBtn16;
    
    /**
     * The color button clicked last; null until the first color click, so the first click always
     * applies.
     */
    private ImageButton currentTextColorView;
    
    /**
     * Each flag makes its spinner listener ignore exactly one onItemSelected call, the one the
     * spinner fires for its initial selection.
     */
    private boolean ignoreFontsItemSelected;
    private boolean ignoreFontsPlusItemSelected;
    
	protected float currentTextSize = Draw.INITIAL_TEXT_SIZE; // initial text size for sample text
	int currentTextColor = Draw.DEFAULT_TEXT_COLOR; // initial Text Color
	protected Typeface currentTypeFace;
	/**
	 * Private copy of the caller's paint, which the preview draws with and which receives the
	 * size, color and typeface changes.
	 */
	private Paint mTextPaint;
	
	/**
	 * Color resource id looked up from the saved background index, so the preview matches the
	 * drawing background.
	 */
	private int currentDrawBackgroundColor;

    public interface OnTextChangedListener {
        /**
         * Called once when the dialog closes; cancel is true for the Cancel button, and the other
         * arguments are the current values in either case.
         */
        void textSettingsChanged(boolean cancel, int newColor, float textSize, Typeface typeface);
    }

    public TextSettings(Context context, OnTextChangedListener listener, Paint textPaint) {
        super(context);
        mContext = context;
        mListener = listener;
        // Copying the paint keeps slider, color and font changes in the preview from altering the
        // caller's paint until the listener applies them.
        mTextPaint = new Paint(textPaint);
        // initializing conditions from the given paint
        if (mTextPaint != null) {
		currentTextColor = mTextPaint.getColor();
		currentTextSize = mTextPaint.getTextSize();
		currentTypeFace = mTextPaint.getTypeface();
        }
    }
    
	/**
	 * Measures the pixel height of testString's glyph bounds at the given size in the current
	 * typeface; onCreate uses it at Draw.MAX_TEXT_SIZE so the preview is tall enough for the
	 * largest allowed text.
	 */
	private int calculateHeightFromFontSize(String testString, float currentSize) {
    	Rect bounds = new Rect();
    	Paint paint = new Paint();
    	paint.setTextSize(currentSize);
    	paint.setTypeface(mTextPaint.getTypeface());
    	paint.getTextBounds(testString, 0, testString.length(), bounds);
	// height of the bounds of testString
    	return (int) Math.ceil(bounds.height()); 
    }

    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState); 

	setCancelable(false);
	
	List<String> fontsList = new ArrayList<String>();
	List<String> fontsPlusList = new ArrayList<String>();
	
	String fontSuffix = ".ttf";	
	
 	// Android requires window features to be requested before content is set, so this call has to
 	// stay ahead of setContentView.
 	this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	setContentView(getLayoutInflater().inflate(R.layout.text_settings_dialog, null));

	SeekBar textSeekBar = 
	    (SeekBar) findViewById(R.id.text_size_slider);
	text_layout = 
	    (RelativeLayout)findViewById(R.id.sample_text_layout);
	
	final Button fontsButton = (Button) findViewById(R.id.spinner1_button);
	final Button fontsPlusButton = (Button) findViewById(R.id.spinner2_button);
	
	// retrieving prefs
	prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	prefsEditor = prefs.edit();
	spinnerSelectedFont = prefs.getString(KEY_SPINNER_SELECTED_FONT, null);
	spinnerSelectedFontPlus = prefs.getString(KEY_SPINNER_SELECTED_FONT_PLUS, null);
	// The saved value is an index (default 0) into Draw.drawBackgroundColorItems; the entry found
	// there is later passed to getResources().getColor as a resource id.
	currentDrawBackgroundColor = Draw.drawBackgroundColorItems[prefs.getInt("prefs_draw_background_color_key", 0)];
	
	// The buttons open the spinners' drop-downs through performClick; each spinner is looked up
	// and filled only when its directory exists, which these click handlers check again before
	// use.
	fontsPlusButton.setOnClickListener(new View.OnClickListener() {
     public void onClick(View v) {
	    File fontsDir = new File(Draw.EXTERNAL_FONTS_DIR);
	    if(fontsDir.exists()) {
		fontsPlusSpinner.performClick();
	    }
	    else {
	    	Toast toast = Toast.makeText(getContext(), "Fonts Plus is not supported", Toast.LENGTH_SHORT);
	    	toast.show();
	    }
      }
    });

	fontsButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
		    File fontsDir = new File("/system/fonts/");
		    if(fontsDir.exists()) {
		    	fontsSpinner.performClick();
		    }
		    else {
		    	Toast toast = Toast.makeText(getContext(), "Fonts is not supported", Toast.LENGTH_SHORT);
		    	toast.show();
		    }
	      }
	});
	
	// /system/fonts files list (all)
	File fontsDir = new File("/system/fonts/");
	if(fontsDir.exists()) {
	    
	    // code for /system/fonts spinner
	    fontsSpinner = (Spinner) findViewById(R.id.fonts_spinner);
	    fontsSpinner.setOnItemSelectedListener(new FontsItemSelectedListener());
	    
	    // list all available fonts from /system/fonts directory
	    File[] listedFonts = fontsDir.listFiles();
	    // null when the folder cannot be read
	    if (listedFonts == null) listedFonts = new File[0];
	    // Only names ending in the case-sensitive ".ttf" suffix are listed, and the suffix is cut
	    // at its last occurrence, so "Roboto-Bold.ttf" becomes "Roboto-Bold"; other files, such as
	    // .otf, are skipped.
	    for (final File fontFile: listedFonts ) { // Ex: DroidSerif.ttf
	        final String fontFileName = fontFile.getName();
	        if (fontFileName.endsWith(fontSuffix)) {
	        	final CharSequence fontName = fontFileName.subSequence(0, fontFileName.lastIndexOf(fontSuffix));
	        	fontsList.add(fontName.toString());
	       }
	   }
	    
	    // Creating adapter for spinner
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, fontsList) {
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View v = super.getView(position, convertView, parent);
               	// Rebuilds the file path from the row's name and loads it, so each row is drawn in
               	// its own font; the file is read again every time a row is bound.
               	Typeface externalFont = Typeface.createFromFile("/system/fonts/" + ((AdapterView)parent).getItemAtPosition(position).toString() + fontSuffix);
               	((TextView) v).setTypeface(externalFont);
               	((TextView) v).setTextColor(Color.BLACK);
	            return v;
	        }	
	        public View getDropDownView(int position, View convertView, ViewGroup parent) {
	            View v = super.getDropDownView(position, convertView, parent);
               	Typeface externalFont = Typeface.createFromFile("/system/fonts/" + ((AdapterView)parent).getItemAtPosition(position).toString() + fontSuffix);
               	((TextView) v).setTypeface(externalFont);
	            return v;
	        }
	    };
	    dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
	    fontsSpinner.setAdapter(dataAdapter);
	    
	    // The spinner fires onItemSelected for its first selection, the restored font or else the
	    // first listed one, so this flag makes the listener swallow that one event instead of
	    // applying and saving a font the user did not pick. It is cleared by the first callback it
	    // blocks.
	    ignoreFontsItemSelected = true;
	    if (spinnerSelectedFont != null) {
		// getPosition returns -1 for a saved name no longer in the folder; the spinner then keeps
		// its first item, and the flag still swallows that first event.
		final int spinnerPosition = dataAdapter.getPosition(spinnerSelectedFont);
		if (spinnerPosition > -1 && spinnerPosition < fontsSpinner.getCount())
		    fontsSpinner.setSelection(spinnerPosition);
	    }
	}
	
	// code for external fonts spinner
	final File externalFontsDir = new File(Draw.EXTERNAL_FONTS_DIR);
	if(externalFontsDir.exists()) {
		
	    fontsPlusSpinner = (Spinner) findViewById(R.id.fonts_plus_spinner);
	    fontsPlusSpinner.setOnItemSelectedListener(new FontsPlusItemSelectedListener());

	    // list all available fonts from the external fonts directory
	    File[] listedPlusFonts = externalFontsDir.listFiles();
	    // listFiles returns null when the folder cannot be read, and an empty array keeps the loop
	    // below from failing in that case.
	    if (listedPlusFonts == null) listedPlusFonts = new File[0];
	    for (final File fontPlusFile: listedPlusFonts ) { // Ex: DroidSerif.ttf
	        final String fontPlusFileName = fontPlusFile.getName();
	        if (fontPlusFileName.endsWith(fontSuffix)) {
	        	final CharSequence fontPlusName = fontPlusFileName.subSequence(0, fontPlusFileName.lastIndexOf(fontSuffix));
	        	fontsPlusList.add(fontPlusName.toString());
	       }
	    }
	    
	    // Creating adapter for plus spinner
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, fontsPlusList) {
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View v = super.getView(position, convertView, parent);
               	// Draw.EXTERNAL_FONTS_DIR is joined to the name with no separator added, so the
               	// constant must carry its own trailing slash.
               	Typeface externalFont = Typeface.createFromFile(Draw.EXTERNAL_FONTS_DIR + ((AdapterView)parent).getItemAtPosition(position).toString() + fontSuffix);
               	((TextView) v).setTypeface(externalFont);
               	((TextView) v).setTextColor(Color.BLACK);
	            return v;
	        }	
	        public View getDropDownView(int position, View convertView, ViewGroup parent) {
	            View v = super.getDropDownView(position, convertView, parent);
               	Typeface externalFont = Typeface.createFromFile(Draw.EXTERNAL_FONTS_DIR + ((AdapterView)parent).getItemAtPosition(position).toString() + fontSuffix);
               	((TextView) v).setTypeface(externalFont);
	            return v;
	        }
	    };
	    dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
	    fontsPlusSpinner.setAdapter(dataAdapter);
	    
	    // Same one-shot guard as for the system fonts spinner, so opening the dialog neither
	    // applies nor saves the external font the spinner shows at first.
	    ignoreFontsPlusItemSelected = true;
	    if (spinnerSelectedFontPlus != null) {
		final int spinnerPosition = dataAdapter.getPosition(spinnerSelectedFontPlus);
		if (spinnerPosition > -1 && spinnerPosition < fontsPlusSpinner.getCount()) 
		    fontsPlusSpinner.setSelection(spinnerPosition);
	    }
	}
	
	// sample text view drawing
    RelativeLayout.LayoutParams stv_params;
	int hContent = calculateHeightFromFontSize("Text", Draw.MAX_TEXT_SIZE);
	stv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, hContent);
	// Added only now, after both spinners are set up, and its constructor writes fill style and
	// the current color into mTextPaint.
	stv = new sampleTextView(mContext);
	text_layout.addView(stv,stv_params);
	
	textSize = (TextView) findViewById(R.id.text_size_text);
	
	stv.setSampleTextSize(currentTextSize);
	textSize.setText("" + (int)currentTextSize);
	// The change listener is attached after this call, so the initial progress does not overwrite
	// the size taken from the caller's paint.
	textSeekBar.setProgress(50); 
	textSeekBar.setOnSeekBarChangeListener(
		    new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
		    
		}

		public void onStartTrackingTouch(SeekBar seekBar) { // called each time the user touch the seek bar
		    
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    // text size is the slider progress plus an offset of 10
			currentTextSize = progress + Draw.MIN_TEXT_SIZE;
			
			// setSampleTextSize does not redraw, so the invalidate below is what shows the new
			// size.
			stv.setSampleTextSize(currentTextSize);
			textSize.setText("" + (int)currentTextSize);
			stv.invalidate();
		    }
		});

	okBtn = (Button) findViewById(R.id.dialog_ok_button);
	okBtn.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// Stores the path of whichever spinner was picked last, because both listeners write the
		// same field; it stays null if no font was picked while this dialog was open.
		prefsEditor.putString(KEY_TYPEFACE_FILE_NAME, typeFaceFileName);
		prefsEditor.commit();
	    	mListener.textSettingsChanged(false, currentTextColor, currentTextSize, currentTypeFace);
	        dismiss();
	    }
	});
	
	cancelBtn = (Button) findViewById(R.id.dialog_cancel_button);
	cancelBtn.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	    	// Font picks are already written to preferences by the spinner listeners, so
	    	// cancelling does not undo a saved spinner selection.
	    	mListener.textSettingsChanged(true, currentTextColor, currentTextSize, currentTypeFace);
	        dismiss();
	    }
	});
	
    // listeners for each colorBtn
    android.view.View.OnClickListener colorBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Clicking the already selected button does nothing, which avoids an extra parse and
			// redraw.
			if (view != currentTextColorView) {// check if it is the last clicked colorBtn
			    // get the tag for the new color and parse it to an integer
				int color = Color.parseColor(view.getTag().toString());
				currentTextColor = color;
			    stv.setTextColor(color);
			    // set as the selected colorBtn the current one
			    currentTextColorView = (ImageButton) view; 
			}
		}
	    };
	colorBtn01 = (ImageButton) findViewById(R.id.colorBtn01); 
	colorBtn01.setOnClickListener(colorBtnListener);
	colorBtn02 = (ImageButton) findViewById(R.id.colorBtn02); 
	colorBtn02.setOnClickListener(colorBtnListener);
	colorBtn03 = (ImageButton) findViewById(R.id.colorBtn03); 
	colorBtn03.setOnClickListener(colorBtnListener);
	colorBtn04 = (ImageButton) findViewById(R.id.colorBtn04);
	colorBtn04.setOnClickListener(colorBtnListener);
	colorBtn05 = (ImageButton) findViewById(R.id.colorBtn05); 
	colorBtn05.setOnClickListener(colorBtnListener);
	colorBtn06 = (ImageButton) findViewById(R.id.colorBtn06); 
	colorBtn06.setOnClickListener(colorBtnListener);
	colorBtn07 = (ImageButton) findViewById(R.id.colorBtn07); 
	colorBtn07.setOnClickListener(colorBtnListener);
	colorBtn08 = (ImageButton) findViewById(R.id.colorBtn08);
	colorBtn08.setOnClickListener(colorBtnListener);
	colorBtn09 = (ImageButton) findViewById(R.id.colorBtn09); 
	colorBtn09.setOnClickListener(colorBtnListener);
	colorBtn10 = (ImageButton) findViewById(R.id.colorBtn10); 
	colorBtn10.setOnClickListener(colorBtnListener);
	colorBtn11 = (ImageButton) findViewById(R.id.colorBtn11); 
	colorBtn11.setOnClickListener(colorBtnListener);
	colorBtn12 = (ImageButton) findViewById(R.id.colorBtn12);
	colorBtn12.setOnClickListener(colorBtnListener);
	colorBtn13 = (ImageButton) findViewById(R.id.colorBtn13); 
	colorBtn13.setOnClickListener(colorBtnListener);
	colorBtn14 = (ImageButton) findViewById(R.id.colorBtn14); 
	colorBtn14.setOnClickListener(colorBtnListener);
	colorBtn15 = (ImageButton) findViewById(R.id.colorBtn15); 
	colorBtn15.setOnClickListener(colorBtnListener);
	colorBtn16 = (ImageButton) findViewById(R.id.colorBtn16);
	colorBtn16.setOnClickListener(colorBtnListener);
	
    }
    
    public class FontsItemSelectedListener implements AdapterView.OnItemSelectedListener {
	
    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    		if (!ignoreFontsItemSelected) { 
	    	    // Saves the picked name at once with commit, then loads the font from the rebuilt
	    	    // path and sets it on the preview paint, so the preview and the value passed to
	    	    // the listener share one typeface.
	    	    spinnerSelectedFont = (String) fontsSpinner.getSelectedItem();
	    	    prefsEditor.putString(KEY_SPINNER_SELECTED_FONT, spinnerSelectedFont);
	    	    prefsEditor.commit();
	    		typeFaceFileName = "/system/fonts/" + parent.getItemAtPosition(pos).toString() + ".ttf";
	    	    currentTypeFace = Typeface.createFromFile(typeFaceFileName);
	    	    mTextPaint.setTypeface(currentTypeFace);
	    	    stv.invalidate();
	        }
    		else {
    			// Consumes the single startup event; every later selection, including a repeat of
    			// the same item, goes through the branch above.
    			ignoreFontsItemSelected = false;
    		}
    	}
    	
    	public void onNothingSelected(AdapterView<?> arg0) {
    	}    
        }

    public class FontsPlusItemSelectedListener implements AdapterView.OnItemSelectedListener {
        
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	if (!ignoreFontsPlusItemSelected) { 
	    	    // Works like the system fonts listener but reads from Draw.EXTERNAL_FONTS_DIR and
	    	    // saves under the plus key; it replaces typeFaceFileName and currentTypeFace, so
	    	    // the last pick in either spinner wins.
	    	    spinnerSelectedFontPlus = (String) fontsPlusSpinner.getSelectedItem();
                    prefsEditor.putString(KEY_SPINNER_SELECTED_FONT_PLUS, spinnerSelectedFontPlus);
                    prefsEditor.commit(); 
	    	    typeFaceFileName = Draw.EXTERNAL_FONTS_DIR + parent.getItemAtPosition(pos).toString() + ".ttf";
	    	    currentTypeFace = Typeface.createFromFile(typeFaceFileName);
	    	    mTextPaint.setTypeface(currentTypeFace);
	    	    stv.invalidate();
	        }
        	else { 
    			ignoreFontsPlusItemSelected = false;
    		}
        }
	
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    } 
    
    /**
     * Draws the word "Text" centered in the preview area using the dialog's shared paint, so every
     * change to that paint shows up on the next redraw.
     */
    private class sampleTextView extends View {
	
    	private int xPos = 0;
    	private int yPos = 0;
	
    	public sampleTextView(Context context) {
    		super(context);
    		mTextPaint.setStyle(Paint.Style.FILL);
    		mTextPaint.setColor(currentTextColor);
    	}

    	@Override
    	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    		super.onSizeChanged(w,h,oldw,oldh);
    		// The center is fixed at the first layout, while both coordinates are still zero, and
    		// stays put on later size changes.
    		if (xPos == 0 && yPos == 0) { //resize the element only once at the beginning
    			xPos = w / 2;
    			yPos = h / 2;
    		}
    	}

    	@Override
    	protected void onDraw(Canvas canvas) {
    		super.onDraw(canvas);
    		canvas.drawColor(getResources().getColor(currentDrawBackgroundColor));
    		mTextPaint.setTextAlign(Paint.Align.CENTER);
    		String sampleText = "Text";
    		// offset that centers the text vertically around yPos
    		float textOffset = (mTextPaint.descent() - mTextPaint.ascent())/2 - mTextPaint.descent();
    		canvas.drawText(sampleText, xPos, yPos + textOffset, mTextPaint);
    		// Restores left alignment so centered alignment is set only while the preview is
    		// drawing.
    		mTextPaint.setTextAlign(Paint.Align.LEFT);
    	}
    
    	/**
    	 * Changes only the paint; callers must invalidate the view themselves, as the slider
    	 * listener does.
    	 */
    	public void setSampleTextSize(final float i) {
    		mTextPaint.setTextSize(i);
    	}
    	
    	public void setTextColor(int color) {
    		// Unlike setSampleTextSize, this redraws at once, so color button clicks need no extra
    		// invalidate.
    		mTextPaint.setColor(color);
    		invalidate();
    	}
    }
        
}
