package com.torlerex;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared test helpers: starting Draw as the app starts it, reading its private state and
 * touching its canvas.
 */
final class DrawTestSupport {

	private DrawTestSupport() {
	}

	/** Starts Draw with the given intent (null: as a launcher does), AsyncTasks run inline. */
	static ActivityController<Draw> startDraw(Intent intent) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		ActivityController<Draw> controller = Robolectric.buildActivity(Draw.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	static Draw draw() {
		return startDraw(null).get();
	}

	/** Reads a private field of the object or of one of its superclasses. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object target, String name) {
		try {
			Class<?> c = target.getClass();
			while (c != null) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return (T) f.get(target);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
				}
			}
			throw new AssertionError("no field " + name);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Draw's canvas, the DrawingView. */
	static View canvas(Draw draw) {
		return field(draw, "dv");
	}

	/** A finger put down at the first point, moved through the others and lifted at the last. */
	static void swipe(View view, float... xy) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		int last = xy.length - 2;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + xy.length, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
		ShadowLooper.idleMainLooper();
	}
}
