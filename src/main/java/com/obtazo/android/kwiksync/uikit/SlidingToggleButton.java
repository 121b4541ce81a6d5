/*
 * Toggle button that also reacts to horizontal flings. A gesture detector attached after inflation
 * turns a leftward fling into unchecked and a rightward fling into checked. The distance and
 * off-path limits start at fixed pixel values and are recomputed from the view size whenever it
 * changes.
 */
package com.obtazo.android.kwiksync.uikit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

public class SlidingToggleButton extends ToggleButton {

	int gestureMinDistance = 60;
	int gestureMaxOffPath = 120;
	int gestureThresholdVelocity = 200;

	public SlidingToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlidingToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingToggleButton(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The detector is created only in onFinishInflate, so only a button inflated from XML gets
		// swipe handling.
		final GestureDetector gestureDetector = new GestureDetector(
				new SwipeGestureListener());
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true when the detector consumed the event stops the button's own click
				// handling; otherwise a normal tap still toggles it.
				if (gestureDetector.onTouchEvent(event))
					return true;
				else
					return false;
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// For a 200x50 view, a fling must travel more than 100 px horizontally and drift no more
		// than 100 px vertically.
		gestureMinDistance = w / 2;
		gestureMaxOffPath = h * 2;
	}

	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// A fling that drifts too far vertically is ignored. Otherwise the state changes
				// only when the horizontal distance and the horizontal velocity both pass their
				// limits, with velocity in pixels per second.
				if (Math.abs(e1.getY() - e2.getY()) > gestureMaxOffPath)
					return false;
				if (e1.getX() - e2.getX() > gestureMinDistance
						&& Math.abs(velocityX) > gestureThresholdVelocity) {
					Log.i(this.getClass().getSimpleName(), "Swipe left");
					setChecked(false);
				} else if (e2.getX() - e1.getX() > gestureMinDistance
						&& Math.abs(velocityX) > gestureThresholdVelocity) {
					Log.i(this.getClass().getSimpleName(), "Swipe right");
					setChecked(true);
				}
			} catch (Exception e) {
			}
			return false;
		}
	}
}
