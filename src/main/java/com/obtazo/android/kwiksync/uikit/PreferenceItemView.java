/*
 * Builds one settings row from XML attributes. The constructor reads an item mode, a summary flag
 * and three texts from a styled attribute set, then inflates the row layout into itself and shows
 * or hides the extra widgets according to the mode. Callers reach the switch and the value text
 * through the getters once construction has finished.
 */
package com.obtazo.android.kwiksync.uikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.obtazo.android.kwiksync.R;

public class PreferenceItemView extends LinearLayout {

	private LayoutInflater mInflater;
	private View mView;
	static final String LOG_TAG = PreferenceItemView.class.getSimpleName();
	private TextView mTVTitle, mTVSubTitle, mTVSummary, mTVDefaultValue;
	private FrameLayout mFLAddtionalFunction;
	private Switch mSwitch;
	private String mTitleValue, mSubTitleValue, mSummaryValue;
	private boolean mShowSummary;
	/**
	 * Item mode from XML, default 0: 0 hides the extra area, the value text and the switch; 1
	 * shows the area with the value text; 2 shows the area with the switch. Any other value leaves
	 * the visibility the layout inflated with.
	 */
	private int mShowAdditionalFunction;

	public PreferenceItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.attrs_custom_setting, 0, 0);
		try {
			// 0: additional function mode, 1: show summary, 2: sub title, 3: summary, 4: title
			mShowAdditionalFunction = a.getInteger(R.styleable.attrs_custom_setting_itemMode, 0);
			mShowSummary = a
					.getBoolean(
							R.styleable.attrs_custom_setting_itemShowSummary,
							true);
			mTitleValue = a.getString(R.styleable.attrs_custom_setting_itemTitle);
			mSubTitleValue = a
					.getString(R.styleable.attrs_custom_setting_itemSubTitle);
			mSummaryValue = a
					.getString(R.styleable.attrs_custom_setting_itemSummary);

			Log.d(LOG_TAG,
					String.format("mTitleValue :%s, mSubTitleValue :%s, mSummaryValue :%s",mTitleValue,mSubTitleValue,mSummaryValue));
		} finally {
			// Recycling in finally returns the TypedArray even if reading an attribute throws; all
			// values are already copied into fields, so initUI does not need it.
			a.recycle();
		}

		initUI(context);
	}

	private void initUI(Context context) {

		mInflater = LayoutInflater.from(context);
		// Passing this as the root attaches the layout's views as children of this row, and
		// inflate then returns the root itself, which is why the cast to LinearLayout holds.
		mView = (LinearLayout) mInflater.inflate(R.layout.item_setting,this);

		mTVTitle = (TextView) mView.findViewById(R.id.setting_title);
		mTVSubTitle = (TextView) mView.findViewById(R.id.setting_subTitle);
		mTVSummary = (TextView) mView.findViewById(R.id.setting_summary);
		mFLAddtionalFunction = (FrameLayout) mView.findViewById(R.id.setting_additional_function);
		mSwitch = (Switch) mView.findViewById(R.id.setting_switch);
		mTVDefaultValue = (TextView) mView.findViewById(R.id.setting_default_value);

		if(mShowAdditionalFunction == 0){
			mFLAddtionalFunction.setVisibility(View.GONE);
			mTVDefaultValue.setVisibility(View.GONE);
			mSwitch.setVisibility(View.GONE);
		}
		else if(mShowAdditionalFunction == 1){
			mFLAddtionalFunction.setVisibility(View.VISIBLE);
			mTVDefaultValue.setVisibility(View.VISIBLE);
			mSwitch.setVisibility(View.GONE);
		}
		else if(mShowAdditionalFunction == 2){
			mFLAddtionalFunction.setVisibility(View.VISIBLE);
			mTVDefaultValue.setVisibility(View.GONE);
			mSwitch.setVisibility(View.VISIBLE);
		}
		
		// The summary is visible by default because itemShowSummary defaults to true.
		if(mShowSummary)
			mTVSummary.setVisibility(View.VISIBLE);
		else
			mTVSummary.setVisibility(View.GONE);
		
		
		
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					
			}
		});
		
		mTVTitle.setText(mTitleValue);
		mTVSubTitle.setText(mSubTitleValue);
		// Summary text is set only when the summary is visible; a hidden summary keeps whatever
		// text the layout gave it.
		if(mShowSummary)
			mTVSummary.setText(mSummaryValue);
		
		mView.invalidate();
	}
	
	/**
	 * The text can be set in any mode but is visible only in mode 1.
	 */
	public void setDefaultValue(String text){
		mTVDefaultValue.setText(text);
	}
	
	public Switch getSwitch(){
		return mSwitch;
	}
	
	public TextView getDefaultValue(){
		return mTVDefaultValue;
	}
	
}
