package com.torlerex;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import java.util.ArrayList;

public class Draw extends Activity implements
        PaintSettings.OnColorChangedListener, TextSettings.OnTextChangedListener {

    public int currentDrawBackgroundColor;
    private String currentTypeFaceFileName;
    private ImageButton drawDeleteButton;
    private ImageButton drawEraserButton;
    FrameLayout drawScaleButtonFrameLayout;
    private ImageButton drawUndoButton;
    private ImageButton drawUndoTextButton;
    LinearLayout logoAndText;
    private float mLastTouchX;
    private float mLastTouchY;
    private float mPosX;
    private float mPosY;
    private ScaleGestureDetector mScaleDetector;
    private ArrayList<Stroke> redoPaths = new ArrayList<Stroke>();
    private ArrayList<TextStroke> redoTextPaths = new ArrayList<TextStroke>();
    private ArrayList<StoreText> textPaths = new ArrayList<StoreText>();
    private ArrayList<float[]> pathActions = null;
    private Bitmap filteredImage = null;
    private Bitmap frameImage = null;
    private boolean needToRedraw = false;
    int currentBrushColor = -65536;
    int currentTextColor = -13063937;
    int currentBrushType = 0;
    Bitmap foreground = null;
    Canvas cacheCanvas = null;
    Bitmap tempForeground = null;
    Canvas tempCacheCanvas = null;
    private Boolean isTextMode = false;
    private Boolean isDrawMode = false;
    private Boolean isExpandMode = false;
    private Boolean displayExpandMode = false;
    private Boolean isTextOnPath = false;
    private Boolean isScaleMode = false;
    private float mScaleFactor = 1.0f;
    /**
     * -1 means no pointer is being tracked.
     */
    private int mActivePointerId = -1;
    private String inputText = null;
    boolean eraser = false;

    private class DrawingView extends View {

        private RectF multiLineTextBounds = null;
        private float textRotation = 0;
        private float startTextRotation = 0, viewRotation = 0;
        private Bitmap backgroundImage = null;
        private float text_x = 200, text_y = 200;
        private float last_position_text_x = 200, last_position_text_y = 200;
        private float pivotX, pivotY, textSizeScale;
        private double LastDistance;
        private Bitmap expandArrowBitmap = null;
        private float expandArrowtHeight;
        private Path mPath;
        private Paint mPaint;
        private Paint textPaint;
        private Paint dashedLinePaint;
        private Paint glowPaint;
        private Paint embossPaint;
        private Paint glowLinePaint;
        private Boolean isBuildingPathInProgress = false;
        private Boolean needToDrawLastPath = false;
        private Paint smoothingPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        private float mX, mY;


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

                // Size changes by a fixed 0.8 per move event, growing when the finger moves away
                // from the pivot and shrinking when it moves closer. Size 20 becomes 20.8. The new
                // size applies only while it stays strictly between 10 and 150.
                if (distance < LastDistance) {
                    text_scale_delta = -.8f;
                } else if (distance > LastDistance) {
                    text_scale_delta = .8f;
                } else if (distance == LastDistance) {
                    text_scale_delta = 0;
                }

                double angInRads = Math.atan2(delta_y, delta_x);

                double angInDegrees = Math.toDegrees(angInRads);

                // Rotation follows the finger's angle around the pivot. atan2 gives degrees in
                // (-180, 180], shifted by viewRotation and startTextRotation.
                textRotation = (viewRotation + (float) angInDegrees) - startTextRotation;

                textSizeScale = textPaint.getTextSize() + text_scale_delta;

                if ((textSizeScale > 10) && (textSizeScale < 150)) {
                    textPaint.setTextSize(textSizeScale);
                }
            } else if (dx >= 0.5f || dy >= 0.5f) {
                // The first real movement opens the path and starts a fresh action list, which
                // touchUp then appends to.
                if (mPath.isEmpty()) {
                    mPath.moveTo(mX, mY);
                    // clear
                    pathActions = new ArrayList<float[]>();
                    // Move
                    pathActions.add(new float[]{0, mX, mY, 0, 0});
                }
                // Smooth the line by using the last touch as the control point and ending at the
                // midpoint. From (10,10) to (20,30) this curves to (15,20); touchUp later adds the
                // straight tail to the last point.
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                // Quad
                pathActions.add(new float[]{2, mX, mY, (x + mX) / 2, (y + mY) / 2});
                mX = x;
                mY = y;
            }
        }

        private void touchUp() {

            // Expand mode ends on every lift, whatever else the lift does.
            isExpandMode = false;

            if (isDrawMode) {
                mPath.lineTo(mX, mY);
                pathActions.add(new float[]{1, mX, mY, 0, 0});
                Stroke stroke = new Stroke(mPaint, mPath, pathActions, currentBrushType);

                if (redoPaths.size() >= 0) {
                    drawUndoButton.setVisibility(View.VISIBLE);
                }

                drawEraserButton.setVisibility(View.VISIBLE);
                drawDeleteButton.setVisibility(View.VISIBLE);
                drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
                logoAndText.setVisibility(View.GONE);
                drawUndoButton.setBackgroundColor(currentBrushColor);
                isBuildingPathInProgress = false;
                needToDrawLastPath = true;

                redoPaths.add(stroke);
                // Copy the paint and start a new path so the stored stroke keeps its own paint and
                // path. Later brush changes then leave the history untouched.
                mPaint = new Paint(mPaint);
                mPath = new Path();
            } else if ((isTextMode == true) && (isTextOnPath == true) && (inputText != null)) {
                // With no drag there is no path, so nothing is stored and inputText stays set.
                if (mPath.isEmpty() == false) {
                    mPath.lineTo(mX, mY);
                    pathActions.add(new float[]{1, mX, mY, 0, 0});
                    TextStroke textstroke = new TextStroke(inputText, textPaint, mPath, pathActions, currentTypeFaceFileName);

                    if (redoTextPaths.size() >= 0) {
                        drawUndoTextButton.setVisibility(View.VISIBLE);
                    }

                    drawDeleteButton.setVisibility(View.VISIBLE);
                    drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
                    logoAndText.setVisibility(View.GONE);
                    drawUndoTextButton.setBackgroundColor(currentTextColor);
                    redoTextPaths.add(textstroke);
                    textPaint = new Paint(textPaint);
                    mPath = new Path();
                }
            } else if ((isTextMode == true) && (inputText != null)) {
                drawDeleteButton.setVisibility(View.VISIBLE);
                drawScaleButtonFrameLayout.setVisibility(View.VISIBLE);
                logoAndText.setVisibility(View.GONE);
                multiLineTextBounds = getMultiLineTextBound(inputText, text_x, text_y, textRotation, textPaint);
                StoreText text = new StoreText(inputText, text_x, text_y, multiLineTextBounds, displayExpandMode, textRotation, textPaint, currentTypeFaceFileName);

                // Committing the text clears inputText, which ends placement. The paint copy keeps
                // the stored text's style fixed.
                textPaths.add(text);
                textPaint = new Paint(textPaint);
                inputText = null;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // In scale mode, touches only pan the view. Nothing is drawn or placed.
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

                        mPosX += dx;
                        mPosY += dy;

                        // Redraw so onDraw re-clamps the new pan offset.
                        invalidate();

                        // Remember this touch position for the next move event
                        mLastTouchX = x;
                        mLastTouchY = y;

                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        mActivePointerId = -1;
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        mActivePointerId = -1;
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        final int pointerIndex = MotionEventCompat.getActionIndex(event);
                        final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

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

                // Undo the translate-then-scale that onDraw applies, so strokes land in canvas
                // coordinates. With mPosX -500 and scale 2, a touch at x 300 maps to (300 + 500) /
                // 2 = 400.
                x = (x - mPosX) / mScaleFactor;
                y = (y - mPosY) / mScaleFactor;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStart(x, y);
                        if (!isTextMode) {
                            // A half-pixel nudge passes the 0.5 move threshold in touchMove, so a
                            // tap without movement still starts a path and leaves a dot. Text mode
                            // skips it, so a tap there builds no path.
                            touchMove(x + .5f, y + .5f);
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

        @Override
        protected void onDraw(Canvas mCanvas) {
            // This save covers the pan and zoom. The matching restore comes before the frame, so
            // the frame is never zoomed or panned.
            mCanvas.save();

            // currentDrawBackgroundColor holds a color resource id, not a color value.
            mCanvas.drawColor(getResources().getColor(currentDrawBackgroundColor));

            // Keep the pan inside the zoomed content: mPosX must stay in [(1 - scale) * width, 0].
            // With scale 2 and width 1000 it stays between -1000 and 0, so the left and right
            // edges never show past the canvas.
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

            mCanvas.translate(mPosX, mPosY);
            mCanvas.scale(mScaleFactor, mScaleFactor);

            // Background and filtered images sit at the canvas origin, so they pan and zoom with
            // the strokes.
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

            // Clear the cache, then redraw every stroke in order, so later strokes stay on top.
            // The flag is reset below, so this runs for one frame only.
            if (needToRedraw) {
                // Rebuild the cache from all strokes
                cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                for (Stroke s : redoPaths) {
                    switch (s.getBrushType()) {
                        case 0:
                            // Normal
                            cacheCanvas.drawPath(s.getPath(), s.getPaint());
                            break;
                        case 1:
                            // Glow
                            glowPaint.setStrokeWidth(s.getPaint().getStrokeWidth() + 20);
                            glowPaint.setColor(s.getPaint().getColor());
                            cacheCanvas.drawPath(s.getPath(), glowPaint);
                            glowLinePaint.setStrokeWidth(s.getPaint().getStrokeWidth());
                            cacheCanvas.drawPath(s.getPath(), glowLinePaint);
                            break;
                        case 2:
                            // Emboss
                            embossPaint.setStrokeWidth(s.getPaint().getStrokeWidth());
                            embossPaint.setColor(s.getPaint().getColor());
                            cacheCanvas.drawPath(s.getPath(), embossPaint);
                            break;
                        case 3:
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
                mCanvas.drawBitmap(foreground, 0, 0, null);
                tempCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // Eraser strokes go straight into the committed cache rather than the temp layer.
                if (eraser) {
                    cacheCanvas.drawPath(mPath, mPaint);
                } else {
                    switch (currentBrushType) {
                        case 0:
                            // Normal
                            tempCacheCanvas.drawPath(mPath, mPaint);
                            mCanvas.drawBitmap(tempForeground, 0, 0, null);
                            break;
                        case 1:
                            // Glow
                            glowPaint.setStrokeWidth(mPaint.getStrokeWidth() + 20);
                            glowPaint.setColor(mPaint.getColor());
                            tempCacheCanvas.drawPath(mPath, glowPaint);
                            glowLinePaint.setStrokeWidth(mPaint.getStrokeWidth());
                            tempCacheCanvas.drawPath(mPath, glowLinePaint);
                            mCanvas.drawBitmap(tempForeground, 0, 0, null);
                            break;
                        case 2:
                            // Emboss
                            embossPaint.setStrokeWidth(mPaint.getStrokeWidth());
                            embossPaint.setColor(mPaint.getColor());
                            tempCacheCanvas.drawPath(mPath, embossPaint);
                            mCanvas.drawBitmap(tempForeground, 0, 0, null);
                            break;
                        case 3:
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
                needToDrawLastPath = false;
                if (eraser) {
                    cacheCanvas.drawPath(mPath, mPaint);
                } else {
                    if (redoPaths.size() > 0) {
                        Stroke s = redoPaths.get(redoPaths.size() - 1);
                        switch (s.getBrushType()) {
                            case 0:
                                // Normal
                                cacheCanvas.drawPath(s.getPath(), s.getPaint());
                                break;
                            case 1:
                                // Glow
                                glowPaint.setStrokeWidth(s.getPaint().getStrokeWidth() + 20);
                                glowPaint.setColor(s.getPaint().getColor());
                                cacheCanvas.drawPath(s.getPath(), glowPaint);
                                glowLinePaint.setStrokeWidth(s.getPaint().getStrokeWidth());
                                cacheCanvas.drawPath(s.getPath(), glowLinePaint);
                                break;
                            case 2:
                                // Emboss
                                embossPaint.setStrokeWidth(s.getPaint().getStrokeWidth());
                                embossPaint.setColor(s.getPaint().getColor());
                                cacheCanvas.drawPath(s.getPath(), embossPaint);
                                break;
                            case 3:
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
                        mCanvas.drawBitmap(expandArrowBitmap, multiLineTextBounds.right, multiLineTextBounds.top - expandArrowtHeight, t.getPaint());
                    }
                    // Restore the unrotated canvas
                    mCanvas.restore();
                    // Keep the stored bounds in step with the text's current size and rotation.
                    t.setMultiLineTextBounds(multiLineTextBounds);
                } else {
                    drawMultilineText(t.getText(), t.getX(), t.getY(), t.getPaint(), mCanvas);
                    if (t.getDisplayExpandArrows()) {
                        multiLineTextBounds = getMultiLineTextBound(t.getText(), t.getX(), t.getY(), t.getRotation(), t.getPaint());
                        t.setMultiLineTextBounds(multiLineTextBounds);
                        drawMultilineTextBoundary(2, t.getPaint(), multiLineTextBounds, mCanvas);
                        mCanvas.drawBitmap(expandArrowBitmap, multiLineTextBounds.right, multiLineTextBounds.top - expandArrowtHeight, t.getPaint());
                    }
                }
            }

            // Text still being placed gets a thicker boundary (5) than committed text (2), plus
            // the expand arrow.
            if ((isTextMode == true) && (isTextOnPath == false) && (inputText != null)) {
                if (textRotation != 0) {
                    multiLineTextBounds = getMultiLineTextBound(inputText, text_x, text_y, textRotation, textPaint);
                    pivotX = multiLineTextBounds.left + ((multiLineTextBounds.right - multiLineTextBounds.left) / 2);
                    pivotY = multiLineTextBounds.top + ((multiLineTextBounds.bottom - multiLineTextBounds.top) / 2);
                    mCanvas.save();
                    mCanvas.rotate(textRotation, pivotX, pivotY);
                    drawMultilineText(inputText, text_x, text_y, textPaint, mCanvas);
                    drawMultilineTextBoundary(5, textPaint, multiLineTextBounds, mCanvas);
                    mCanvas.drawBitmap(expandArrowBitmap, multiLineTextBounds.right, multiLineTextBounds.top - expandArrowtHeight, textPaint);
                    mCanvas.restore();
                } else {
                    drawMultilineText(inputText, text_x, text_y, textPaint, mCanvas);
                    multiLineTextBounds = getMultiLineTextBound(inputText, text_x, text_y, textRotation, textPaint);
                    drawMultilineTextBoundary(5, textPaint, multiLineTextBounds, mCanvas);
                    mCanvas.drawBitmap(expandArrowBitmap, multiLineTextBounds.right, multiLineTextBounds.top - expandArrowtHeight, textPaint);
                    // Only the unrotated branch sets this flag. touchUp stores it with the text to
                    // decide whether its arrows are shown.
                    displayExpandMode = true;
                }
            }

            // Text on a path is drawn last inside the zoomed canvas, above the strokes and the
            // placed text.
            for (TextStroke ts : redoTextPaths) {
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
                mCanvas.drawBitmap(frameImage,
                        0, 0,
                        smoothingPaint);
            }
        }
    }

}
