/*
 * A compound settings row that inflates layout_toggle_item into itself and exposes setters showing
 * or hiding a title, subtitle, hint, icon, arrow, right-hand button and switch. XML attributes are
 * read once in init and go through the same public setters, so empty text or a zero icon id hides
 * the matching child view. Switch changes reach an optional OnToggleListener through a listener
 * installed at the end of init.
 */
package com.obtazo.transfer.viewcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obtazo.common.utils.UIUtils;
import com.obtazo.transfer.R;

public class ToggleItem extends LinearLayout {
    private TextView mTxtTitle;
    private TextView mTxtSubTitle;
    private TextView mTxtHint;

    private ImageView mImgTitleIcon;
    private ImageView mImgDirectArrow;

    private Button mBtnRightButton;

    private SwitchCompat mSwitch;
    private OnToggleListener mToggleListener;

    public ToggleItem(Context context) {
        super(context);
        init(context, null);
    }

    public ToggleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * When attrs is null, as with the code-only constructor, every child keeps the visibility and
     * content defined in the layout.
     */
    private void init(Context ctx, AttributeSet attrs) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.layout_toggle_item, this);
        mTxtTitle = view.findViewById(R.id.txtTitle);
        mTxtSubTitle = view.findViewById(R.id.txtSubTitle);
        mTxtHint = view.findViewById(R.id.txtHint);
        mImgTitleIcon = view.findViewById(R.id.imgTitleIcon);
        mImgDirectArrow = view.findViewById(R.id.imgDirectArrow);
        mBtnRightButton = view.findViewById(R.id.btn_right);
        mSwitch = view.findViewById(R.id.switchEnable);
        if (null != attrs) {
            TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.ToggleItem);
            CharSequence title = ta.getText(R.styleable.ToggleItem_ti_title);
            setTitle(title);
            CharSequence subTitle = ta.getText(R.styleable.ToggleItem_ti_subTitle);
            setSubTitle(subTitle);
            boolean hasSwitch = ta.getBoolean(R.styleable.ToggleItem_ti_showSwitch, false);
            setSwitchVisible(hasSwitch);
            // The switch listener is attached only after this, so the checked state from XML never
            // notifies an OnToggleListener.
            boolean toggle = ta.getBoolean(R.styleable.ToggleItem_ti_checked, false);
            setToggled(toggle);
            boolean showDirectArrow = ta.getBoolean(R.styleable.ToggleItem_ti_showArrow, false);
            showDirectArrow(showDirectArrow);
            CharSequence hint = ta.getText(R.styleable.ToggleItem_ti_hint);
            setHint(hint);
            // Zero is the default when the attribute is missing, which makes setTitleIcon hide the
            // icon.
            int titleIcon = ta.getResourceId(R.styleable.ToggleItem_ti_icon, 0);
            setTitleIcon(titleIcon);
            // The TypedArray is recycled after the last read; reading from it afterwards is not
            // allowed.
            ta.recycle();
        }
        // The listener is fetched on each change, so a listener set later still receives events.
        // setToggled also triggers it, but only when the checked state actually changes.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (null != mToggleListener) {
                    mToggleListener.onToggle(ToggleItem.this, isChecked);
                }
            }
        });
    }

    /**
     * Enabled state is passed on only to the switch and the title; the subtitle, hint, icon and
     * button keep their own state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSwitch.setEnabled(enabled);
        mTxtTitle.setEnabled(enabled);
    }

    public void setSwitchVisible(boolean visible) {
        mSwitch.setVisibility(visible ? VISIBLE : View.GONE);
    }

    public void setTitleIcon(int iconResId) {
        // Zero hides the image; setImageResource(0) also clears any drawable shown before.
        mImgTitleIcon.setVisibility(iconResId == 0 ? View.GONE : VISIBLE);
        mImgTitleIcon.setImageResource(iconResId);
    }

    public void setHint(CharSequence hint) {
        // A null or empty hint hides the view and returns early, so the earlier hint text stays
        // set but hidden.
        mTxtHint.setVisibility(TextUtils.isEmpty(hint) ? GONE : VISIBLE);
        if (TextUtils.isEmpty(hint)) {
            return;
        }
        mTxtHint.setText(hint);
    }

    public void setHint(int strResId) {
        setHint(getResources().getString(strResId));
    }

    /**
     * The button is hidden when the resolved string is empty. A null listener leaves any listener
     * set before in place.
     */
    public void setRightButton(int buttonResId, OnClickListener listener) {
        String buttonText = getResources().getString(buttonResId);
        mBtnRightButton.setVisibility(TextUtils.isEmpty(buttonText) ? GONE : VISIBLE);
        if (TextUtils.isEmpty(buttonText)) {
            return;
        }
        mBtnRightButton.setText(buttonResId);
        if (listener != null) {
            mBtnRightButton.setOnClickListener(listener);
        }
    }

    public void setTitle(CharSequence title) {
        // Unlike setHint, the text is always assigned, so an empty title also clears the old text.
        mTxtTitle.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        mTxtTitle.setText(title);
    }

    public void setTitleDrawableLeft(int resId) {
        // The padding is scaled by UIUtils from 30, and the drawable is put on the left at its
        // intrinsic size; resId 0 removes it.
        int drawablePaddingOffset = UIUtils.getInstance().getWidth(30);
        mTxtTitle.setCompoundDrawablePadding(drawablePaddingOffset);
        mTxtTitle.setCompoundDrawablesWithIntrinsicBounds(resId, 0,0,0);
    }

    public void setTitle(int titleResId) {
        setTitle(getResources().getString(titleResId));
    }

    public void setSubTitle(CharSequence subTitle) {
        mTxtSubTitle.setVisibility(TextUtils.isEmpty(subTitle) ? GONE : VISIBLE);
        mTxtSubTitle.setText(subTitle);
    }

    public void setSubTitle(int subTitleResId) {
        setSubTitle(getResources().getString(subTitleResId));
    }

    public void setToggled(boolean isToggled) {
        mSwitch.setChecked(isToggled);
    }

    public boolean isToggled() {
        return mSwitch.isChecked();
    }

    public void showDirectArrow(boolean show) {
        mImgDirectArrow.setVisibility(show ? VISIBLE : GONE);
    }

    public void setOnToggleListener(OnToggleListener listener) {
        this.mToggleListener = listener;
    }

    /**
     * Called with the row itself, so one listener can serve several rows and tell them apart.
     */
    public interface OnToggleListener {
        void onToggle(ToggleItem toggleItem, boolean isToggled);
    }
}
