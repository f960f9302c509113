/*
 * A non-cancelable dialog that previews a brush on a sample wave before drawing. The constructor
 * takes the starting colour and width from the given Paint. onCreate reads the background colour
 * and brush type from preferences and wires a size slider, sixteen colour buttons, four brush-type
 * buttons and OK/Cancel. Each control updates the dialog's own fields and pushes the change into
 * the inner brushWaveView, which redraws the wave with the matching paints. OK and Cancel both
 * report the current colour, width and type to the listener, differing only in the isCanceled
 * flag, and then dismiss the dialog.
 */
package com.torlerex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * This class allows to adjust Paint Brush settings: Color, Stroke Width and Brush Type.<br>
 * Purpose: Lets user to preview brush settings before drawing any drawing. In other words, easier to make more precise settings settings for future Drawing.<br>
 * When user press 'OK' or 'Cancel' settings are passed instantly to the listener.
 */
public class PaintSettings extends Dialog {
	
	/**
	 * These key strings match the ones in PrefsPaintSettings; this class itself stores nothing
	 * under them.
	 */
	public final static String KEY_DRAWING_COLOR = "prefs_drawing_color_key";
	public final static String KEY_DRAWING_STROKEWIDTH = "prefs_drawing_strokewidth_key";

    public interface OnColorChangedListener {
        public void settingsChanged(boolean isCanceled, int color, float stroke, int brushType);
    }
    
    private OnColorChangedListener mListener;
    private Context mContext;
    private Paint mPaint;

    private SharedPreferences prefs;
    
    private brushWaveView bwv;

    private RelativeLayout wave_layout;
    
    /**
     * Replaced by the width of the Paint given to the constructor, when there is one; the slider
     * and the preview both read and write this field.
     */
    protected float strokeWidth = Draw.INITIAL_STROKE_WIDTH;
    
    private TextView brushSize;
	
    /**
     * Replaced by the colour of the Paint given to the constructor, when there is one; a
     * colour-button tap writes a new value here.
     */
    int currentBrushColor = Color.RED;
    
    // drawing cache operations
    private Canvas cacheCanvas = null;
	/**
	 * Both are allocated together in brushWaveView.onSizeChanged, and onDraw draws into them, so
	 * they must be set by a size change before the first draw.
	 */
	private Bitmap foreground = null;	
	
	/**
	 * Integer brush codes, read from "prefs_drawing_brush_type_key" and passed unchanged to the
	 * listener; the preview switches on the same values.
	 */
	public final static int NORMAL_BRUSH_TYPE    = 0;
	public final static int GLOW_BRUSH_TYPE      = 1;
	public final static int EMBOSS_BRUSH_TYPE    = 2;
	public final static int DASHED_GLOW_BRUSH_TYPE = 3;
	
	private int brushType = PaintSettings.NORMAL_BRUSH_TYPE;
	
	private Button okBtn;
	private Button cancelBtn;
	
	private Button normalBrushButton;
	private Button glowBrushButton;
	private Button embossBrushButton;
	private Button dashedBrushButton;
	
	private RadioGroup brushTypeButtonGroup; 
	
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
	 * The last colour button tapped; tapping it again does nothing, because the listener compares
	 * against this view.
	 */
	private ImageButton currentBrushPaintColorView;
	
	/**
	 * Holds a colour resource id, not a colour value; onDraw resolves it through
	 * getResources().getColor.
	 */
	private int currentDrawBackgroundColor;

    /**
     * A null paint keeps the defaults, red and Draw.INITIAL_STROKE_WIDTH. These fields must be set
     * here because the preview view created in onCreate copies them when it is built.
     */
    public PaintSettings(Context context, OnColorChangedListener listener, Paint paint) {
        super(context);

        mContext = context;
        mListener = listener;
        
        mPaint = paint;

        if ( mPaint != null ) {
        	currentBrushColor = mPaint.getColor();
        	strokeWidth = mPaint.getStrokeWidth();
        }

    }
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The back key cannot close the dialog, so it only closes through OK or Cancel, and each
		// of them calls the listener first.
		setCancelable(false);
		
		
		/*
		 * Method 'getWindow().requestFeature(Window.FEATURE_NO_TITLE)' MUST be called before 
		 * 'setContentView()' otherwise it does not work
		 */
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(LayoutInflater.from(mContext).inflate(R.layout.paint_settings_dialog, null));
		
		brushTypeButtonGroup = (RadioGroup) findViewById(R.id.brush_type_button_group);
		normalBrushButton = (Button) findViewById(R.id.normal_brush);
		glowBrushButton = (Button) findViewById(R.id.glow_brush);
		embossBrushButton = (Button) findViewById(R.id.emboss_brush);
		dashedBrushButton = (Button) findViewById(R.id.dashed_glow_brush);
		final SeekBar brushSeekBar = (SeekBar) findViewById(R.id.brush_size_slider);
		
		wave_layout = (RelativeLayout) findViewById(R.id.brush_wave_layout);
        // brushWaveView copies strokeWidth and currentBrushColor into its paints in its
        // constructor, so it is created after those fields hold their starting values.
        bwv = new brushWaveView(mContext);
        wave_layout.addView(bwv);
        
        brushSize = (TextView) findViewById(R.id.brush_size_text);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// The stored index picks one entry of Draw.drawBackgroundColorItems; with no stored value,
		// index 0 takes the first entry.
		currentDrawBackgroundColor = Draw.drawBackgroundColorItems[prefs.getInt("prefs_draw_background_color_key", 0)];

		
		/* 
		 * setting wave size in the begining to the mPaint width (get the height of the main color wave),
		 * and same value set to corresponding TextView in the middle of SeekBar
		 */
		bwv.setBrushwaveWidth( (int) strokeWidth );
		// The width is shown truncated to an int, so a Paint width of 12.7 shows "12" here and a
		// 12-pixel wave.
		brushSize.setText(""+(int)strokeWidth);
		
		// The brush type comes from preferences, not from the Paint. A value outside 0..3 checks
		// no radio button, and setBrushType then leaves the preview at its current type.
		brushType = prefs.getInt("prefs_drawing_brush_type_key", 0);
		switch (brushType) {
		case NORMAL_BRUSH_TYPE: brushTypeButtonGroup.check(R.id.normal_brush);
			break;
		case GLOW_BRUSH_TYPE: brushTypeButtonGroup.check(R.id.glow_brush);
			break;
		case EMBOSS_BRUSH_TYPE: brushTypeButtonGroup.check(R.id.emboss_brush);
			break;
		case DASHED_GLOW_BRUSH_TYPE: brushTypeButtonGroup.check(R.id.dashed_glow_brush);
			break;
		default:
			break;
		}
		bwv.setBrushType(brushType);
		
		// The listener is attached only after this call, so setting the starting progress does not
		// run it.
		brushSeekBar.setProgress( (int) strokeWidth );
				
		
    	brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

    		@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			
    			if (fromUser) {
    				// Progress 0 is mapped to width 1, so neither the preview nor the reported
    				// width is ever zero; progress 12 gives width 12.
    				if ( progress == 0 ) {
    					strokeWidth = 1;
    				} else { 
    					strokeWidth = progress;
    				}
                    bwv.setBrushwaveWidth((int)strokeWidth);
                    brushSize.setText(""+(int) strokeWidth);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
    	});
		
    	
    	View.OnClickListener colorBtnListener = new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				
				int color;
				
				// Only a tap on a different button than the last one changes the colour.
				if ( v != currentBrushPaintColorView ) {
				
					// Each colour button carries its colour as a string tag; for example a tag of
					// "#FF0000" parses to 0xFFFF0000.
					color = Color.parseColor(v.getTag().toString());
					
					currentBrushColor = color;

	                bwv.setBrushwaveColor(color);
					
					currentBrushPaintColorView = (ImageButton) v;
					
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
	
		
		okBtn = (Button) findViewById(R.id.dialog_ok_button);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Reports the current values with isCanceled false; the listener decides whether
				// to store them.
				mListener.settingsChanged(false , currentBrushColor, strokeWidth, brushType);
				
				dismiss();
				
			}
		});
		
		cancelBtn = (Button) findViewById(R.id.dialog_cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Cancel reports the same current values as OK, not the starting ones, and sets
				// only isCanceled to true; discarding them is up to the listener.
				mListener.settingsChanged(true, currentBrushColor, strokeWidth, brushType);
				
				dismiss();
				
			}
		});
		
		normalBrushButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A brush-type button changes only this dialog's field and the preview; it is
				// passed on to the listener when OK or Cancel is pressed.
				brushType = NORMAL_BRUSH_TYPE;
                
                bwv.setBrushType(brushType);
			}
		});
		
		glowBrushButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				brushType = GLOW_BRUSH_TYPE;
                
                bwv.setBrushType(brushType);
			}
		});
		
		embossBrushButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				brushType = EMBOSS_BRUSH_TYPE;
                
                bwv.setBrushType(brushType);
			}
		});
		
		dashedBrushButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				brushType = DASHED_GLOW_BRUSH_TYPE;
                
                bwv.setBrushType(brushType);
			}
		});

	} //onCreate end
	
    /**
     * Draws a sine-shaped sample stroke the width of the view. Every paint is derived from the
     * base paint, and the glow and dashed styles are built by stacking two passes of the same
     * path.
     */
    public class brushWaveView extends View {
    	private Path path;
        private Paint paint;
        private Paint dashedLinePaint;
        private Paint glowPaint;
        private Paint glowLinePaint;
        private Paint embossPaint;
        private Bitmap canvasDrawBitMap;
        
        /**
         * The centre and the size are fixed on the first size change, and the path is built from
         * them then.
         */
        int halfX;
        int halfY;
        /**
         * The preview's own copy of the type, set only through setBrushType; it starts at the
         * normal brush.
         */
        int brushType = NORMAL_BRUSH_TYPE;
        int maxX = 0;
        int maxY = 0;
        
        public brushWaveView(Context context) {
            super(context);
            path = new Path();

			paint = new Paint();
			paint.setAntiAlias(true);
            paint.setDither(true);
            
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(currentBrushColor);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			
	        dashedLinePaint = new Paint();
            
			// set() copies the base paint, so width, caps and joins match it; only the colour and
			// the dash effect differ.
			dashedLinePaint.set(paint);
			dashedLinePaint.setColor(Color.WHITE);
	        // The dash pattern is 25 pixels drawn followed by 50 pixels skipped, starting at phase
	        // 0.
	        dashedLinePaint.setPathEffect(new DashPathEffect( new float[] {25,50} , 0));

	        
	        glowPaint = new Paint();
            glowPaint.set(paint);
            // The blur radius is 15, and the width is 20 wider than the line, so the halo reaches
            // 10 pixels past each side; a 10-pixel brush gets a 30-pixel glow.
            glowPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
            glowPaint.setStrokeWidth(strokeWidth+20f);
            
            glowLinePaint = new Paint();
            glowLinePaint.set(paint);
            glowLinePaint.setColor(Color.WHITE);
            
            embossPaint = new Paint();
            embossPaint.set(paint);
            // The emboss light comes from direction (1,1,1), with ambient 0.4, specular 6 and blur
            // radius 3.5.
            embossPaint.setMaskFilter(new EmbossMaskFilter(new float [] {1,1,1}, 0.4f, 6, 3.5f));
		}
        
        @Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			canvasDrawBitMap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			
			// The foreground bitmap and cacheCanvas are recreated at the new size on every size
			// change, while the path is built only once below.
			foreground = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
			cacheCanvas = new Canvas(foreground);
			// Only the first size change builds the path; later changes keep the first width and
			// height.
			if ((maxX == 0) && (maxY == 0)) {
	        	maxX = w;
				maxY = h;
					
		        // center for the wave (on the screen) 
		        halfX = maxX/2;
		        halfY = maxY/2;
		        		        
		        // path drawing for the wave
		        path.reset();
		        path.moveTo(0, halfY);
		        // Each 10-pixel step adds a quadratic segment that ends at x+9 on the sine of x+10
		        // degrees, so one full wave takes 360 pixels. The amplitude is (halfY-20)/2 in
		        // integer maths: a height of 200 gives halfY 100 and amplitude 40, so the wave
		        // spans y 60 to 140.
		        for (int i = 0; i < maxX; i += 10) {
		        	path.quadTo(i,
		        			           halfY+ ((halfY-20)/2) *(float) Math.sin(i/180.0*Math.PI),
		                               i+9,
		                               halfY+ ((halfY-20)/2) *(float) Math.sin((i+10)/180.0*Math.PI));
		        }
			}
		}


		@Override
        protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The background is painted straight onto the view's canvas; only the stroke passes go
			// through the cache bitmap.
			canvas.drawColor(getResources().getColor(currentDrawBackgroundColor));
			
			// The cache is cleared to transparent on every draw, so strokes from an earlier width
			// or type do not remain underneath.
			cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			
			switch (brushType) {
			
			case NORMAL_BRUSH_TYPE	:	cacheCanvas.drawPath(path, paint);
										break;
			// The glow is a wide blurred stroke in the brush colour, with a white line of the
			// brush width drawn on top.
			case GLOW_BRUSH_TYPE	:	cacheCanvas.drawPath(path, glowPaint);
										cacheCanvas.drawPath(path, glowLinePaint);
										break;
			case EMBOSS_BRUSH_TYPE	:	cacheCanvas.drawPath(path, embossPaint);
										break;
			// The dashed type uses the same blurred halo, with white dashes on top in place of the
			// solid white line.
			case DASHED_GLOW_BRUSH_TYPE	:	cacheCanvas.drawPath(path, glowPaint);
											cacheCanvas.drawPath(path, dashedLinePaint);
										break;
			default: break;
			}
			
			
			// The finished strokes are laid over the background in one pass.
			canvas.drawBitmap(foreground, 0, 0, null);	
        }
        
        public void setBrushwaveColor(int color) {
        	
        	// glowLinePaint and dashedLinePaint are left unchanged, so the white cores stay white
        	// whatever colour is picked.
        	paint.setColor(color);
        	
        	glowPaint.setColor(color);

        	embossPaint.setColor(color);
        	
        	invalidate();
        }
        
        public void setBrushType(int type) {
        	
        	switch (type) {
			// Only the normal case touches a paint; the other cases just switch which paints
			// onDraw uses.
			case NORMAL_BRUSH_TYPE	: 	brushType = NORMAL_BRUSH_TYPE;
										paint.setMaskFilter(null);
				break;
			case GLOW_BRUSH_TYPE	:	brushType = GLOW_BRUSH_TYPE;
				break;
			case EMBOSS_BRUSH_TYPE	:	brushType = EMBOSS_BRUSH_TYPE;
				break;
			case DASHED_GLOW_BRUSH_TYPE	: brushType = DASHED_GLOW_BRUSH_TYPE;
				break;
				
			// An unknown type leaves brushType as it was, but the view is still redrawn.
			default: break;
			}
        	
        	invalidate();
        }
        
        public void setBrushwaveWidth(int width) {
        	
        	paint.setStrokeWidth(width);
			
        	embossPaint.setStrokeWidth(width);
        	
        	// The +20 keeps the glow's halo the same as in the constructor after a width change.
        	glowPaint.setStrokeWidth(width+20);
        	
        	dashedLinePaint.setStrokeWidth(width);
			
			glowLinePaint.setStrokeWidth(width);
			
        	invalidate();
        }

    } // brushWaveView end
}
