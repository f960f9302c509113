package com.torlerex;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar that is laid out, drawn and touched vertically: the bottom is progress 0 and the top
 * is the maximum. Draw uses it as the zoom bar.<br>
 * The SeekBar itself still works horizontally; its width is this view's height, and its left
 * and right padding lie along the bar, from the bottom up.
 */
public class VerticalSeekBar extends SeekBar {

	// Kept here as well, because SeekBar does not hand out its listener and the touch
	// handling below reports the start and stop of tracking itself.
	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
		super.setOnSeekBarChangeListener(listener);
	}

	// The SeekBar is given the sizes swapped, so its track runs along this view's height.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	// Turns the horizontal drawing a quarter to the left: its left end lands at the bottom.
	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	/**
	 * Sets the maximum progress and puts the thumb where the current progress now belongs.
	 */
	public void setMaximum(int max) {
		setMax(max);
		updateThumb();
	}

	/**
	 * Sets the progress and moves the thumb to it. The listener hears of the change with
	 * fromUser false.
	 */
	public void setProgressAndThumb(int progress) {
		setProgress(progress);
		updateThumb();
	}

	// SeekBar places its thumb from getWidth(), which is the wrong side here, so the swapped
	// sizes are handed to it again.
	private void updateThumb() {
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			setProgressAndThumb(progressAt(event.getY()));
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressAndThumb(progressAt(event.getY()));
			break;
		case MotionEvent.ACTION_UP:
			setProgressAndThumb(progressAt(event.getY()));
			// falls through: the touch ends the same way as a cancel
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	// Maps a y position to progress: the bottom end of the track is 0, the top end the maximum.
	// The track starts paddingLeft above the bottom and ends paddingRight below the top.
	private int progressAt(float y) {
		int track = getHeight() - getPaddingLeft() - getPaddingRight();
		if (track <= 0) {
			return getProgress();
		}
		float fromBottom = getHeight() - getPaddingLeft() - y;
		int progress = Math.round(getMax() * fromBottom / track);
		return Math.max(0, Math.min(progress, getMax()));
	}
}
