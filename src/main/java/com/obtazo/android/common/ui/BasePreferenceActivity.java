package com.obtazo.android.common.ui;

import android.content.Context;
import android.preference.PreferenceActivity;

/**
 * Base class of all preference activities in this app
 * 
 */
public class BasePreferenceActivity extends PreferenceActivity
{

	private CustomFontHelper fontHelper = new CustomFontHelper();

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#attachBaseContext(android.content.Context)
	 */
	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Runs after super, so the layout factory is installed before any preference layout is
		// inflated.
		super.attachBaseContext(newBase);

		fontHelper.initialize(newBase);
	}

}
