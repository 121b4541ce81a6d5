/*
 * A compound view that inflates a data-bound layout into itself and binds itself as that layout's
 * view model, exposing top and below text through observable fields. Every setter copies the value
 * into a plain String and into the matching ObservableField, so the layout refreshes. The getters
 * read back from the observables. The static two-argument setters take the view and a
 * CharSequence, the shape used by data-binding setter adapters.
 */
package com.obtazo.common.viewcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableField;

import com.obtazo.common.R;
import com.obtazo.common.databinding.CommonCustomBttonBinding;

public class CustomButton extends RelativeLayout
{
    public CustomButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this with attachToRoot true adds the inflated layout as children of this
        // RelativeLayout.
        CommonCustomBttonBinding binding = DataBindingUtil.inflate(inflater, R.layout.common_custom_btton, this, true);
        binding.setViewModel(this);
    }

    public ObservableField<String> mTopTextVal = new ObservableField<>();
    private String mTopText;

    /**
     * Reading from the observable means values set directly on mTopTextVal are also returned.
     */
    public String getTopText()
    {
        this.mTopText = mTopTextVal.get();
        return mTopText;
    }

    public void setTopText(ObservableField<String> text)
    {
        this.mTopText = text.get();
        this.mTopTextVal.set(this.mTopText);
    }


    public ObservableField<String> mBelowTextVal = new ObservableField<>();

    private String mBelowText;

    public String getBelowText()
    {
        this.mBelowText = mBelowTextVal.get();
        return mBelowText;
    }

    public void setBelowText(ObservableField<String> text)
    {
        this.mBelowText = text.get();
        this.mBelowTextVal.set(this.mBelowText);
    }

    /**
     * Resolves the string from this view's resources before publishing it.
     */
    public final void setBelowText(int id)
    {
        mBelowText = getResources()
                .getString(id);
        this.mBelowTextVal.set(this.mBelowText);
    }

    public static void setBelowText(CustomButton view, CharSequence value)
    {
        view.mBelowText = value.toString();
        view.mBelowTextVal.set(view.mBelowText);
    }

    public static void setTopText(CustomButton view, CharSequence value)
    {
        view.mTopText = value.toString();
        view.mTopTextVal.set(view.mTopText);
    }

}
