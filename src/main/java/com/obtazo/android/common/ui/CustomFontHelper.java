package com.obtazo.android.common.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * This class is used for giving text based elements (like {@link TextView} a custom body font. It
 * works by looking for the font file at {@link #CUSTOM_FONT_PATH}. If this file is found the font
 * is set for all future {@link TextView}.
 * 
 */
public class CustomFontHelper implements LayoutInflater.Factory
{
	private static final String LOG_TAG = CustomFontHelper.class.getSimpleName();

	private static final String ASSETS_FONT_PATH = "fonts";

	private static final String CUSTOM_FONT_PATH = ASSETS_FONT_PATH + "/custom.ttf";

	/**
	 * Static and shared by all helpers, so the font asset is loaded once per process. While it
	 * stays null, every initialize() tries again.
	 */
	private static Typeface customTypeface = null;

	private Handler handlerGui = null;

	/**
	 * Initialisation of this class. It is important to call this in the <b>attachBaseContext</b>
	 * method of all activities.
	 * 
	 * @param context context of the current activity.
	 */
	public void initialize(Context context)
	{

		if (customTypeface == null)
		{
			createCustomTypeface(context);
		}

		if (customTypeface != null)
		{
			Log.d(LOG_TAG, "Found custom font " + CUSTOM_FONT_PATH);

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (layoutInflater != null)
			{
				// The Handler binds to the thread calling initialize(). Typeface changes posted to
				// it run after the current inflation returns.
				handlerGui = new Handler();

				try
				{
					// setFactory throws IllegalStateException when this inflater already has a
					// factory. The custom font is then not applied to that activity's views.
					layoutInflater.setFactory(this);
					Log.d(LOG_TAG, "Set myself as layout factory");
				}
				catch (IllegalStateException exc)
				{
					Log.w(LOG_TAG, "Could not set myself as layout factory", exc);
				}
			}
		}
	}

	@Override
	public View onCreateView(String name, Context caller, AttributeSet attributes)
	{
		View newView = null;

		try
		{
			// Default layout inflater cannot handle short class names
			String prefix = (name.contains(".")) ? null : "android.widget.";

			newView = LayoutInflater.from(caller).createView(name, prefix, attributes);

			if (customTypeface != null)
			{
				if (newView instanceof TextView)
				{
					// Hard set your desired typeface.
					Log.d(LOG_TAG,
							"Set custom font for " + name + " with ID 0x"
									+ Integer.toHexString(newView.getId()));

					final TextView viewText = (TextView) newView;
					handlerGui.post(new Runnable()
					{
						@Override
						public void run()
						{
							while (viewText.getTypeface() != customTypeface)
							{
								viewText.setTypeface(customTypeface);
							}
						}
					});
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			Log.w(LOG_TAG, "Default layout inflater could not create view " + name, e);
		}

		// Returning null lets the inflater create the view itself.
		return newView;
	}

	/**
	 * Creates the custom typeface that is used in this class.
	 * 
	 * @param context Context of the caller. Not {@code null}.
	 */
	public static void createCustomTypeface(Context context)
	{
		try
		{
			if (!isCustomFontAvailable(context))
			{
				return;
			}
			customTypeface = Typeface.createFromAsset(context.getAssets(), CUSTOM_FONT_PATH);
		}
		catch (RuntimeException exc)
		{
			Log.d(LOG_TAG, "No custom font found", exc);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d(LOG_TAG, "No custom font found", e);
		}
	}

	/**
	 * Checks if a custom font asset is available.
	 * 
	 * @return {@code true} iff a custom font asset can be found.
	 */
	private static boolean isCustomFontAvailable(Context context) throws IOException
	{
		boolean customFontFound = false; // pessimistic approach
		AssetManager assetManager = context.getAssets();

		if (assetManager == null)
		{
			Log.d(LOG_TAG, "No custom font found. Missing asset support.");
			return false;
		}

		String[] fontEntries = assetManager.list(ASSETS_FONT_PATH);
		if (fontEntries == null || fontEntries.length == 0)
		{
			Log.d(LOG_TAG, "No custom font found. Missing font assets.");
			return false;
		}
		for (String fontEntry : fontEntries)
		{
			if (TextUtils.equals(ASSETS_FONT_PATH + '/' + fontEntry, CUSTOM_FONT_PATH))
			{
				customFontFound = true;
				break;
			}
		}

		if (!customFontFound)
		{
			Log.d(LOG_TAG, "No custom font found. Missing custom font asset.");
		}

		return customFontFound;
	}
}
