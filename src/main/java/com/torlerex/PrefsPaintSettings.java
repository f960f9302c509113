/*
 * Shows the stored brush colour and width and lets the user change them through one PaintSettings
 * dialog. onCreate loads both values from preferences into a Paint, builds the dialog from it and
 * makes four views open the dialog. settingsChanged is the dialog's callback: it refreshes the
 * colour swatch and width number, and stores the values only when OK was pressed. Two "pressed"
 * fields stop a view from showing the dialog again until the callback clears them.
 */
package com.torlerex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PrefsPaintSettings extends Activity implements PaintSettings.OnColorChangedListener {
	
	/**
	 * Same key strings as in PaintSettings, so both refer to the same stored colour and width.
	 */
	public final static String KEY_DRAWING_COLOR = "prefs_drawing_color_key"; 
	public final static String KEY_DRAWING_STROKEWIDTH = "prefs_drawing_strokewidth_key";
	
	private PaintSettings paintSettings;
	
	protected float strokeWidth = Draw.INITIAL_STROKE_WIDTH;
	private TextView strokeWidthTV;
	private ImageButton settingsPaintBrushColor;
	private int currentBrushColor = Color.RED;
	
	private Paint mPaint = null;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	/**
	 * The last layout and the last image button that opened the dialog. The two layouts share one
	 * field, so tapping the other layout still calls show.
	 */
	private RelativeLayout relativelayoutPressed;
	private ImageButton imageButtonPressed;
	
	/**
	 * brushType is ignored here. Values from Cancel are shown too, but only OK stores colour and
	 * width. Clearing both pressed markers lets the same views open the dialog again.
	 */
	@Override
	public void settingsChanged(boolean isCanceled, int color, float strokewidth, int brushType) {
		
		imageButtonPressed = null;
		relativelayoutPressed = null;
		
		currentBrushColor = color;
		strokeWidth = strokewidth;
		settingsPaintBrushColor.setBackgroundColor(currentBrushColor);
		// The width is shown truncated inside brackets, so 12.7 appears as "(12)".
		strokeWidthTV.setText("("+(int)strokeWidth+")");
		if (!isCanceled) {
			prefsEditor.putInt(KEY_DRAWING_COLOR, currentBrushColor);
			prefsEditor.putFloat(KEY_DRAWING_STROKEWIDTH, strokeWidth);
			prefsEditor.commit();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.prefs_paint_settings);
		
		if ( mPaint == null ) {
			mPaint = new Paint();
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is taken here and reused for every commit in settingsChanged.
		prefsEditor = prefs.edit();
		
		settingsPaintBrushColor = (ImageButton) findViewById(R.id.settingsPaintBrushColor);
		currentBrushColor = prefs.getInt(KEY_DRAWING_COLOR, Color.RED);
		settingsPaintBrushColor.setBackgroundColor(currentBrushColor);
		mPaint.setColor(currentBrushColor);
		
		// With no stored value, the width falls back to Draw.INITIAL_STROKE_WIDTH, matching
		// PaintSettings' default.
		strokeWidth = prefs.getFloat(KEY_DRAWING_STROKEWIDTH, Draw.INITIAL_STROKE_WIDTH);
	
		strokeWidthTV = (TextView) findViewById(R.id.settingsStrokeWidthNumber);
		strokeWidthTV.setText("("+(int)strokeWidth+")");
		
		mPaint.setStrokeWidth(strokeWidth);
		
		// The dialog is built once and copies colour and width from mPaint only in its
		// constructor. Later shows keep the dialog's own last values, and its onCreate, which
		// reads the brush-type preference, runs only when it is first created.
		paintSettings = new PaintSettings(PrefsPaintSettings.this, PrefsPaintSettings.this, mPaint);
		
		// this is for displaying dialogue by pressing on the whole part of layout 
		
		RelativeLayout color_rl = (RelativeLayout) findViewById(R.id.drawingColorLiniearLayout);
		color_rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if ( v != relativelayoutPressed ) {
					
					paintSettings.show();
					relativelayoutPressed = (RelativeLayout) v;
					
				}
			}
		});
		
		settingsPaintBrushColor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v != imageButtonPressed) {
					
					paintSettings.show();
					imageButtonPressed = (ImageButton) v;
					
				}
			}
		});

		
		RelativeLayout paintbrush_size_rl = (RelativeLayout) findViewById(R.id.drawingstrokewidthLiniearLayout);
		paintbrush_size_rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if ( v != relativelayoutPressed ) {
					
					paintSettings.show();
					relativelayoutPressed = (RelativeLayout) v;
					
				}
				
			}
		});
		
		ImageButton paintbrush_size_btn = (ImageButton) findViewById(R.id.settingsStrokeWidth);
		paintbrush_size_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (v != imageButtonPressed) {
					
					paintSettings.show();
					imageButtonPressed = (ImageButton) v;
					
				}
				
			}
		});
		
	} // onCreate end

 
} //PrefsPaintSettings end
