/*
 * A preference row with a custom layout whose android.R.id.icon view shows a drawable set through
 * one of four setters. Each setter stores the drawable in mDrawable and calls updateDrawable,
 * which pushes it to the cached ImageView if one exists. Before the first bind there is no view,
 * so the drawable is only stored, and onBindView applies it when the row is bound. Each bind looks
 * the ImageView up again in the view it is given.
 */
package com.obtazo.android.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.android.commonui.R;

/**
 * A {@link Preference} with an icon.<br>
 *
 * Simply add an {@code IconPreferenceScreen} inside an existing {@code PreferenceScreen} and
 * use {@link #setIconResource(int)} to set the icon.
 *
 */
public class IconPreferenceScreen extends Preference
{
	private ImageView mImageView;

	private Drawable mDrawable;

	public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.icon_preference_screen);
	}

	public IconPreferenceScreen(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayoutResource(R.layout.icon_preference_screen);
	}

	public IconPreferenceScreen(Context context)
	{
		super(context);
		setLayoutResource(R.layout.icon_preference_screen);
	}

	@SuppressWarnings("deprecation")
	public void setIconResource(final int resid)
	{
		mDrawable = getContext().getResources().getDrawable(resid);
		updateDrawable();
	}

	public void setIconDrawable(final Drawable drawable) {
		mDrawable = drawable;
		updateDrawable();
	}

	public void setIconSource(final String src) {
		// src is treated as a file path and decoded into a bitmap.
		mDrawable = new BitmapDrawable(src);
		updateDrawable();
	}

	public void setIconBitmap(final Bitmap bitmap) {
		mDrawable = new BitmapDrawable(bitmap);
		updateDrawable();
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		// Cache the image view
		mImageView = (ImageView) view.findViewById(android.R.id.icon);
		updateDrawable();
	}

	private void updateDrawable()
	{
		// Null until the first onBindView. Until then the drawable is only kept and is applied on
		// bind.
		if (mImageView != null)
		{
			mImageView.setImageDrawable(mDrawable);
		}
	}
}
