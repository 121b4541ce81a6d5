/*
 * Turns a horizontal fling into a single-item step by mapping it to a left or right D-pad key
 * press, instead of letting the gallery scroll freely.
 */
package com.obtazo.android.webdavbrowser;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class ImageGallery extends Gallery
{
	// Constants
	private final static float IMG_SWITCH_TRHESHOLD = 100f; 
	
	public static final String LOG_TAG = ImageGallery.class.getSimpleName();

	// Members
	private Handler handler = new Handler();

	// Constructor
	public ImageGallery(Context context) {
		super(context);
	}
	
	public ImageGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ImageGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		float distanceX = e2.getX() - e1.getX();

		Log.d(LOG_TAG, "Fling event: " + distanceX + " " + velocityX + " "
				+ velocityY);
		
		int iKeyEvent = 0;

		// Example: a drag from x=300 to x=450 gives 150, past the 100 threshold, so it maps to
		// DPAD_LEFT; any drag within ±100 leaves the code at 0 and nothing moves.
		if (distanceX > IMG_SWITCH_TRHESHOLD)
		{
            iKeyEvent = KeyEvent.KEYCODE_DPAD_LEFT;
		} else if (distanceX < -IMG_SWITCH_TRHESHOLD)
		{
            iKeyEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		}

		if(iKeyEvent != 0)
		{
			final int iKeyEventFinal = iKeyEvent;
			// Posting queues the key step on the handler's looper to run after this callback
			// returns; onKeyDown gets a null event.
			handler.post(new Runnable() {
	
				public void run()
				{
					onKeyDown(iKeyEventFinal, null);
				}
				
			});
		}
		
		// Returns true without calling super, so the gallery's own fling scrolling never runs,
		// even for short drags.
		return true;
	}
}
