package com.torlerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Draw extends Activity implements PaintSettings.OnColorChangedListener, TextSettings.OnTextChangedListener
{
    public static boolean LOG_ON = false;
    /**
     * Built once when the class loads and ends with a slash, because copyFile appends the file
     * name directly.
     */
    public static final String EXTERNAL_FONTS_DIR = Environment.getExternalStorageDirectory().toString() + "/Torlerex/fonts/";
    /**
     * True only while CopyFontsThread.run is copying; it is static and written from that worker
     * thread.
     */
    public static boolean isCoppingFontsInProgress = false;

    private class DrawingView extends View
    {

        private Bitmap canvasDrawBitMap;
        private Canvas mCanvas;
        private Path mPath;
        private RectF multiLineTextBounds = null;
        private Paint textPaint;
        protected Typeface currentTypeFace;

        private float mX, mY, text_x = 200, text_y = 200;
        private float textRotation = 0;
        private float startTextRotation = 0;
        private float viewRotation = 0;
        private static final float TOUCH_TOLERANCE = 0.5f;
        private static final float TEXT_SCALE_TOUCH_TOLERANCE = 0.8f;
        private Bitmap backgroundImage = null;
        private float last_position_text_x = 200, last_position_text_y = 200;
        private Bitmap expandArrowBitmap = null;
        private float expandArrowtHeight = 0, expandArrowWidth = 0;

        private Boolean isBuildingPathInProgress = false;
        private Paint glowPaint, glowLinePaint, dashedLinePaint, embossPaint;
        private Boolean needToDrawLastPath = false;
        private Paint smoothingPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private float pivotX, pivotY;
        private float textSizeScale;
        private double LastDistance;
        private PointF circleCenter = null;

        private int calculateWidthFromFontSize(String TestString, float currentSize)
        {
            Rect bounds = new Rect();
            Paint tmpPaint = new Paint();
            tmpPaint.setTextSize(currentSize);
            tmpPaint.setTypeface(textPaint.getTypeface());
            tmpPaint.getTextBounds(TestString, 0, TestString.length(), bounds);
            int width = (int) Math.ceil(bounds.width());
            return width;
        }

        private int calculateHeightFromFontSize(String TestString, float currentSize)
        {
            Rect bounds = new Rect();
            Paint tmpPaint = new Paint();
            tmpPaint.setTextSize(currentSize);
            tmpPaint.setTypeface(textPaint.getTypeface());
            tmpPaint.getTextBounds(TestString, 0, TestString.length(), bounds);
            int height = (int) Math.ceil(bounds.height());
            return height;
        }

        /**
         * Line height mh is the measured height of the whole string times 1.2, truncated to int.
         * With a measured height of 50 and three lines, mh is 60, the top is y - 60 and the bottom
         * is y + 130. The box spans 10 px before x to 20 px past the widest line.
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
            // Height is measured over the whole string, newlines included, and reused as the
            // spacing for every line.
            mh = (int) (calculateHeightFromFontSize(str, paint.getTextSize()) * 1.2);
            int z = 0;
            for (i = 0; i < lines.length; ++i)
            {
                z = z + mh;
                mm = calculateWidthFromFontSize(lines[i], paint.getTextSize());
                if (mm > maxLineWidth)
                    maxLineWidth = mm;
            }
            x1 = (float) (x - 10);
            y1 = (float) (y - 10 - mh / 1.2);
            x2 = (float) (maxLineWidth + x + 20);
            y2 = (float) (y - mh + z + 10);
            return new RectF(x1, y1, x2, y2);
        }

        /**
         * Builds the same box as getMultiLineTextBound, enlarged by r on every side, then rotates
         * its top-right corner about the box centre by textRotationAngle degrees. For a box from
         * (0,0) to (200,100) rotated 90, the corner (200,0) moves to (150,150); positive angles
         * turn clockwise because screen y grows downward.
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
            x1 = (float) (x - 10 - r);
            y1 = (float) (y - 10 - mh / 1.2 - r);
            x2 = (float) (maxLineWidth + x + 20 + r);
            y2 = (float) (y - mh + z + 10 + r);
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
            // Writes into the shared circleCenter and returns that same object, so every caller
            // holds one PointF that the next call overwrites.
            circleCenter.x = tmpx1;
            circleCenter.y = tmpy1;

            return circleCenter;
        }

        /**
         * y is the baseline of the first line; each following line is drawn mh pixels lower.
         */
        void drawMultilineText(String str, float x, float y, Paint paint, Canvas canvas)
        {
            int i, j, mh, ms, mm, maxLineWidth = 0;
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
                for (j = 0; j < maxLineWidth; j++)
                {
                }

                canvas.drawText(lines[i], x, z + y, paint);
                z = z + mh;
                mm = calculateWidthFromFontSize(lines[i], paint.getTextSize());
                if (mm > maxLineWidth)
                    maxLineWidth = mm;
            }
        }

        /**
         * Switches the paint to a stroke in the menu background colour for the frame, then
         * restores style, width and colour so the caller's paint comes back unchanged.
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
         * All three bitmaps are recreated at the new size, so whatever was drawn on the previous
         * ones is not carried over.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldwidth, int oldheight)
        {
            super.onSizeChanged(width, height, oldwidth, oldheight);
            canvasDrawBitMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(canvasDrawBitMap);
            // Only the field is dropped; mCanvas still draws into the bitmap it was created with.
            canvasDrawBitMap = null;
            foreground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(foreground);

            tempForeground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            tempCacheCanvas = new Canvas(tempForeground);
        }

        private Paint mPaint;

        private DrawingView(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            smoothingPaint.setAntiAlias(true);
            smoothingPaint.setFilterBitmap(true);
            smoothingPaint.setDither(true);

            mPath = new Path();
            new Paint(Paint.DITHER_FLAG);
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
            // The arrow bitmap's width doubles as the hit radius around the expand circle in
            // touchStart.
            expandArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.expand_arrow_button);
            expandArrowtHeight = expandArrowBitmap.getHeight();
            expandArrowWidth = expandArrowBitmap.getWidth();
            textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(currentTextColor);
            textPaint.setTextSize(currentTextSize);
            currentTypeFace = textPaint.getTypeface();

            new RectF();

            glowLinePaint = new Paint();
            // Paint.set copies mPaint's settings as they are now, so later brush changes do not
            // reach the glow, dashed or emboss paints.
            glowLinePaint.set(mPaint);
            glowLinePaint.setColor(Color.WHITE);

            glowPaint = new Paint();
            glowPaint.set(mPaint);
            glowPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

            dashedLinePaint = new Paint();
            dashedLinePaint.set(mPaint);
            dashedLinePaint.setColor(Color.WHITE);
            // Dashes are 25 px drawn, then 50 px skipped.
            dashedLinePaint.setPathEffect(new DashPathEffect(new float[] { 25, 50 }, 0));

            embossPaint = new Paint();
            embossPaint.set(mPaint);
            // Light comes from direction (1,1,1) with 0.4 ambient, specular 6 and blur radius 3.5.
            embossPaint.setMaskFilter(new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f));

            // enable keypad
            setFocusable(true);
            setFocusableInTouchMode(true);

            setSaveEnabled(true);
        }

        /**
         * Text mode with no text picked up does hit-testing on stored texts, draw mode starts a
         * new stroke, and text-on-path mode with pending text only resets the path and start
         * point.
         */
        private void touchStart(float x, float y)
        {

            if (isTextMode && (!isTextOnPath) && (inputText == null))
            {
                for (StoreText t : textPaths)
                {
                    if (mapPointAndCheckIfInsideTheRect(t.getRotation(), x, y, t.getMultiLineTextBounds()))
                    {
                        text_x = t.getX();
                        text_y = t.getY();
                        // Keeps the touch offset from the text anchor so a later drag moves the
                        // text without jumping it under the finger.
                        last_position_text_x = x - text_x;
                        last_position_text_y = y - text_y;
                        inputText = t.getText();
                        textPaint = t.getPaint();
                        textRotation = t.getRotation();
                        // Removing from textPaths inside the for-each is only allowed because the
                        // loop breaks right after; continuing to iterate would throw
                        // ConcurrentModificationException.
                        textPaths.remove(t);
                        for (StoreText tp : textPaths)
                            tp.setDisplayExpandArrows(false);
                        displayExpandMode = true;
                        break;
                    } else if (t.getDisplayExpandArrows())
                    {
                        t.getMultiLineTextBounds();
                        circleCenter = getExpandCircleCenter(t.getText(), t.getX(), t.getY(), t.getRotation(), expandArrowWidth, t.getPaint());
                        float squareDistance = (float) ((circleCenter.x - x) * (circleCenter.x - x) + (circleCenter.y - y) * (circleCenter.y - y));
                        // touch landed on the expand arrow circle
                        if (squareDistance <= expandArrowWidth * expandArrowWidth)
                        {
                            multiLineTextBounds = getMultiLineTextBound(t.getText(), t.getX(), t.getY(), t.getRotation(), t.getPaint());
                            // The pivot is the centre of the unrotated bounds; scaling and
                            // rotation gestures measure from here.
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
                            // Starting distance and angle of the gesture; atan2 yields -180..180
                            // degrees, which later moves are compared against.
                            LastDistance = Math.sqrt((xGap * xGap) + (yGap * yGap));
                            double arctangent = Math.atan2(yGap, xGap);
                            startTextRotation = (float) Math.toDegrees(arctangent);
                            viewRotation = t.getRotation();
                            break;
                        } else
                        {
                            // A text whose arrow was missed loses its arrows, but the loop goes on
                            // checking the remaining texts.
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
                mPath.reset();
                isBuildingPathInProgress = true;
                pathActions = new ArrayList<float[]>();
                // The first recorded action holds 0 followed by the start point, matching the
                // moveTo.
                mPath.moveTo(x, y);
                pathActions.add(new float[] { 0, x, y, 0, 0 });
                mX = x;
                mY = y;
            } else if (isTextMode && isTextOnPath && (inputText != null))
            {
                // No moveTo is issued here; the path stays empty until later moves add to it.
                mPath.reset();
                pathActions = new ArrayList<float[]>();
                mX = x;
                mY = y;
            }
        }
    }

    private ArrayList<StoreText> textPaths = new ArrayList<StoreText>();
    private ArrayList<float[]> pathActions = null;

    protected float strokeWidth = 6;
    protected float currentTextSize = 60;

    private boolean isDrawShareButtonClicked = false;
    private boolean cameraStarted = false;
    private boolean galleryStarted = false;

    private boolean drawBrushSettingsButtonPressed = false;
    private boolean drawTextSettingsButtonPressed = false;

    int currentBrushColor = 0xFFFF0000;
    int currentTextColor = 0xFF38A8FF;
    Bitmap foreground = null;
    Canvas cacheCanvas = null;
    Bitmap tempForeground = null;
    Canvas tempCacheCanvas = null;
    final Context context = this;

    private Boolean isTextMode = false;
    private Boolean isDrawMode = false;
    private Boolean isExpandMode = false;
    private Boolean displayExpandMode = false;
    private Boolean isTextOnPath = false;
    private String inputText = null;

    @SuppressLint("NewApi")
    private String getRealPathFromURI(Uri mContentURI) {
        String result = null;
        Uri contentURI = mContentURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (contentURI.getAuthority().equals("com.android.providers.media.documents"))
            {

                String wholeID = DocumentsContract.getDocumentId(contentURI);

                // Split at colon: first item is the type, second is the id
                String id = wholeID.split(":")[0];
                // A document id without a colon makes this index throw
                // ArrayIndexOutOfBoundsException.
                String id1 = wholeID.split(":")[1];

                String[] column = { MediaStore.Images.Media.DATA };

                contentURI = null;
                if ("image".equals(id))
                {
                    contentURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }

                Cursor cursor = null;
                try
                {
                    // Looks up the row whose _ID equals the numeric part of the document id and
                    // reads its DATA column.
                    cursor = context.getContentResolver().query(contentURI, column, MediaStore.Images.Media._ID + "=?", new String[] { id1 }, null);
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

                Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
                // Without a cursor the URI's own path is returned as the file path.
                if (cursor == null)
                {
                    result = contentURI.getPath();
                } else
                {
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    result = cursor.getString(idx);
                    cursor.close();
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
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                result = cursor.getString(idx);
                cursor.close();
            }
        }
        // Stays null when the media query finds no row.
        return result;
    }

    @Override
    public void onDestroy()
    {

        super.onDestroy();
        clearBackgroundImage();
        ClearFXPatternFrameLayout();
    }

    @Override
    protected void onResume()
    {
        // All five flags are cleared each time the activity comes back to the foreground.
        super.onResume();
        this.drawBrushSettingsButtonPressed = false;
        this.drawTextSettingsButtonPressed = false;
        this.isDrawShareButtonClicked = false;
        this.galleryStarted = false;
        this.cameraStarted = false;
    }

    private class CopyFontsThread extends Thread
    {
        @Override
        public void run()
        {
            // Set before and cleared after the copy, whether or not any file was copied.
            Draw.isCoppingFontsInProgress = true;
            this.copyFilesFromAssetsToDir("fonts", EXTERNAL_FONTS_DIR);
            Draw.isCoppingFontsInProgress = false;
        }

        private void copyFilesFromAssetsToDir(String sourcePath, String DestinationPath)
        {
            AssetManager assetManager = getApplicationContext().getAssets();
            String[] files = null;
            try
            {

                files = assetManager.list(sourcePath);
                if (files.length > 0)
                {
                    File savedir = new File(DestinationPath);
                    // Fonts are copied only when the destination directory does not exist yet; an
                    // existing directory, even an empty one, skips all copying.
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

                // Copies in 1024-byte chunks and writes only the count actually read, so the last
                // partial chunk is not padded.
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
                // Any failure is logged only when LOG_ON is true; otherwise it passes silently.
                if (LOG_ON)
                    Log.e(e.getClass().getName(), "Exception", e);
            }

        }
    }

}
