/*
 * A toggle button whose checked state can also be set by a horizontal fling: a leftward fling
 * unchecks it and a rightward fling checks it. Each constructor installs a touch listener that
 * feeds events to a gesture detector. The fling limits the detector's listener reads are rescaled
 * from the view size whenever that size changes.
 */
package com.obtazo.android.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

public class SlidingToggleButton extends ToggleButton {
	/**
	 * These are starting limits in pixels, used until onSizeChanged replaces the first two; the
	 * velocity limit, in pixels per second, stays fixed.
	 */
	int gestureMinDistance = 60;
	int gestureMaxOffPath = 120;
	int gestureThresholdVelocity = 200;
	
	public SlidingToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		installSwipeListener();
	}

	public SlidingToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		installSwipeListener();
	}

	public SlidingToggleButton(Context context) {
	    super(context);
		installSwipeListener();
	}
	
	private void installSwipeListener() {
		final GestureDetector gestureDetector = new GestureDetector(new SwipeGestureListener());
		
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false unless the detector consumed the event leaves the button's own
				// touch handling in place.
				if (gestureDetector.onTouchEvent(event))
					return true;
				return false;
			}
		});
	}
	
	@Override 
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Example: a 300x80 button needs at least 150 px of horizontal travel and tolerates up to
		// 160 px of vertical drift.
		gestureMinDistance = w/2;
		gestureMaxOffPath = h*2;
	}
	

	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
			// Any exception is swallowed and the fling is then treated as no swipe.
			try {
				if (Math.abs(e1.getY() - e2.getY()) > gestureMaxOffPath)
					return false;
				// right to left detect
				if (e1.getX() - e2.getX() > gestureMinDistance
						&& Math.abs(velocityX) > gestureThresholdVelocity) {
					// Inside this inner class getClass() yields SwipeGestureListener, so that is
					// the log tag.
					Log.i(getClass().getSimpleName(), "Swipe left");
					setChecked(false);
				} else if (e2.getX() - e1.getX() > gestureMinDistance
						&& Math.abs(velocityX) > gestureThresholdVelocity) {
					Log.i(getClass().getSimpleName(), "Swipe right");
					setChecked(true);
				}
			} catch (Exception e) {
				// ignored
			}
			// Returning false means the fling is never reported as consumed, even when it changed
			// the state.
			return false;
		}
	}
}
