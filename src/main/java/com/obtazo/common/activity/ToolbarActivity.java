/*
 * Base screen that owns the toolbar layout and gives subclasses a content frame to fill.
 * Subclasses override the empty hooks and place their views through setContentLayout. The toolbar
 * setters need the view fields, which are set only in onCreate, so they must not be called before
 * it.
 */
package com.obtazo.common.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.common.R;

/**
 * A screen with a toolbar (title, back arrow, one text action on the right) above a content area
 * with the id "content". onCreate calls initView, initData, initViewListener and process in turn.
 */
public class ToolbarActivity extends AppCompatActivity {

    public interface IOnBackPress {
        void onBackPress();
    }

    private Toolbar mToolbar;
    private TextView mTitleView;
    private TextView mRightView;
    private FrameLayout mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base layout goes in first so the findViewById calls below find the toolbar and the
        // frame. A subclass's own layout is placed inside mContent.
        super.setContentView(R.layout.common_activity_toolbar);
        mToolbar = findViewById(R.id.common_toolbar);
        mTitleView = findViewById(R.id.common_toolbar_title);
        mRightView = findViewById(R.id.common_toolbar_right);
        mContent = findViewById(R.id.content);
        // isShowOverHeadView runs before the subclass hooks, so an override cannot depend on state
        // they set.
        findViewById(R.id.common_over_head_view).setVisibility(isShowOverHeadView() ? View.VISIBLE : View.GONE);
        // The default arrow goes through onBackPressed. A later setBackArrow call replaces this
        // listener.
        setBackArrow(new IOnBackPress() {
            @Override
            public void onBackPress() {
                onBackPressed();
            }
        });
        // The hooks run after every view field is set, so they may already call setContentLayout
        // and the toolbar setters.
        initView(savedInstanceState);
        initData();
        initViewListener();
        process();
    }

    protected void initView(Bundle savedInstanceState) {
    }

    protected void initData() {
    }

    protected void initViewListener() {
    }

    protected void process() {
    }

    protected boolean isShowOverHeadView() {
        return true;
    }

    public void setContentLayout(int layoutResId) {
        // Inflates against mContent without attaching, so the root's layout attributes resolve for
        // a FrameLayout. The overload below then adds the view.
        setContentLayout(LayoutInflater.from(this).inflate(layoutResId, mContent, false));
    }

    public void setContentLayout(View view) {
        // Replaces any earlier content. The view is always stretched to MATCH_PARENT both ways,
        // whatever its own params say.
        mContent.removeAllViews();
        mContent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setToolbarTitle(String title) {
        mTitleView.setText(title);
    }

    public void setRightView(int strRes, View.OnClickListener listener) {
        mRightView.setText(strRes);
        mRightView.setOnClickListener(listener);
        mRightView.setVisibility(View.VISIBLE);
    }

    public void setRightViewEnable(boolean enable) {
        mRightView.setEnabled(enable);
        // A disabled action is also drawn at half opacity.
        mRightView.setAlpha(enable ? 1f : 0.5f);
    }

    public void setBackArrow(final IOnBackPress onBackPress) {
        // The icon is set again on each call along with the new listener.
        mToolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress.onBackPress();
            }
        });
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }
}
