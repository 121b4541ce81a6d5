package com.obtazo.android.common.ui;

import android.app.Activity;
import android.content.Context;

/**
 * Base class of all activities in this app
 *
 */
public class BaseActivity extends Activity
{

	private CustomFontHelper fontHelper = new CustomFontHelper();

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#attachBaseContext(android.content.Context)
	 */
	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Runs after super, so the layout factory is installed before onCreate inflates any
		// layout.
		super.attachBaseContext(newBase);

		fontHelper.initialize(newBase);
	}

}
