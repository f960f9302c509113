/*
 * Lets the user pick a text colour and size. onCreate loads the stored values from the default
 * shared preferences into a shared Paint and into the preview views. Two layouts and two image
 * buttons all open the same TextSettings dialog, which reports back through textSettingsChanged.
 * That callback always updates the paint and previews, but writes the preferences only when the
 * dialog was not canceled.
 */
package com.torlerex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PrefsTextSettings extends Activity
	implements TextSettings.OnTextChangedListener
{
	/**
	 * Last layout and last button that opened the dialog; a click on the same view is ignored
	 * until the callback clears these.
	 */
	private RelativeLayout relativelayoutPressed;
	private ImageButton imageButtonPressed;

	public static final String KEY_TEXT_COLOR = "prefs_text_color_key";
	public static final String KEY_TEXT_SIZE = "prefs_text_size_key";

	protected float currentTextSize = Draw.INITIAL_TEXT_SIZE;
	int currentTextColor = Draw.DEFAULT_TEXT_COLOR; // Default color
	protected Typeface currentTypeFace;

	private ImageButton settingTextColor;
	private TextView textSizeTV;

	private TextSettings textSettings;

	/**
	 * Handed to the TextSettings dialog, so it must be built and configured before that dialog is
	 * created.
	 */
	private Paint mTextPaint = null;
    
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

	/**
	 * Applies the text settings chosen in the dialog to the paint and the
	 * preview views; after OK, colour and size are stored as well.
	 */
	@Override
	public void textSettingsChanged(boolean canceled, int color, float size, Typeface typeFace)
	{
		// Clearing both guards lets any click target open the dialog again.
		relativelayoutPressed = null;
		imageButtonPressed = null;
		currentTextColor = color;
		currentTextSize = size;
		currentTypeFace = typeFace;
		mTextPaint.setColor(currentTextColor);
		mTextPaint.setTextSize(currentTextSize);
		mTextPaint.setTypeface(currentTypeFace);
		settingTextColor.setBackgroundColor(currentTextColor);
		// The cast truncates, so a size of 18.9 shows as "(18)".
		textSizeTV.setText("(" + (int)currentTextSize + ")");
		// A canceled dialog still changes the paint and previews above, but the stored values stay
		// as they were.
		if (!canceled) {
			prefsEditor.putInt(KEY_TEXT_COLOR, currentTextColor);
			prefsEditor.putFloat(KEY_TEXT_SIZE, currentTextSize);
			// commit writes synchronously on the UI thread.
			prefsEditor.commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_text_settings);
		if (mTextPaint == null)
			mTextPaint = new Paint();

   	 	// The single editor is kept for the activity's lifetime and reused on every confirmed
   	 	// change.
   	 	prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
		
        settingTextColor = (ImageButton) findViewById(R.id.settingsTextColor);
        currentTextColor = prefs.getInt(KEY_TEXT_COLOR, Draw.DEFAULT_TEXT_COLOR);
        settingTextColor.setBackgroundColor(currentTextColor);
        mTextPaint.setColor(currentTextColor);

        currentTextSize = prefs.getFloat(KEY_TEXT_SIZE, Draw.INITIAL_TEXT_SIZE);
        textSizeTV = (TextView) findViewById(R.id.settingsTextSizeNumber);
        textSizeTV.setText("(" + (int) currentTextSize + ")");
        
        mTextPaint.setTextSize(currentTextSize);
        
		// Created after the paint gets the stored colour and size, so the dialog starts from those
		// values.
		textSettings = new TextSettings(this, this, mTextPaint);

		RelativeLayout color_rl = (RelativeLayout) findViewById(R.id.textColorRelativeLayout);

		View.OnClickListener colorLayoutListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Show the text settings dialog if it is not already shown
				if (v != relativelayoutPressed)
				{
					textSettings.show();
					// The cast holds because this listener is attached only to color_rl.
					relativelayoutPressed = (RelativeLayout) v;
				}
			}
		};

		color_rl.setOnClickListener(colorLayoutListener);

		View.OnClickListener colorButtonListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Show the text settings dialog if it is not already shown
				if (v != imageButtonPressed)
				{
					textSettings.show();
					imageButtonPressed = (ImageButton) v;
				}
			}

		};

		settingTextColor.setOnClickListener(colorButtonListener);

		RelativeLayout text_size_rl = (RelativeLayout) findViewById(R.id.textsizeRelativeLayout);
		View.OnClickListener sizeLayoutListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Show the text settings dialog if it is not already shown
				if (v != relativelayoutPressed)
				{
					textSettings.show();
					// Shares the guard field with the colour layout, so switching between the two
					// layouts still opens the dialog.
					relativelayoutPressed = (RelativeLayout) v;
				}
			}
		};
		text_size_rl.setOnClickListener(sizeLayoutListener);

		ImageButton text_size_btn = (ImageButton) findViewById(R.id.settingsTextSize);
		View.OnClickListener sizeButtonListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Show the text settings dialog if it is not already shown
				if (v != imageButtonPressed)
				{
					textSettings.show();
					// Shares imageButtonPressed with the colour button's listener.
					imageButtonPressed = (ImageButton) v;
				}
			}
		};

		text_size_btn.setOnClickListener(sizeButtonListener);
	}
}
