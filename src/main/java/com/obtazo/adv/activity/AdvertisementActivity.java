/*
 * Full-screen splash screen that shows an external splash ad and then opens the main screen
 * through ARouter. onCreate() sends users who have not agreed to the protocol screen, and goes
 * straight on when ExternalADManager says no ad is needed; otherwise it fetches the ad. Ad events
 * arrive through mSplashADListener, while a main-looper Handler holds the fallback navigation that
 * the loaded and failed paths cancel or replace.
 */
package com.obtazo.adv.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.launcher.ARouter;
import com.obtazo.adv.R;
import com.obtazo.adv.external.ExternalADManager;
import com.obtazo.adv.external.InterstitialADShower;
import com.obtazo.adv.external.SplashADListener;
import com.obtazo.adv.utils.NotchUtils;
import com.obtazo.statement.SharedInfoService;

import java.util.ArrayList;
import java.util.List;

/**
 * 开屏广告页,设置全屏
 */
public class AdvertisementActivity extends AppCompatActivity {
    /**
     * A failed load still keeps the splash up at least this many milliseconds, counted from the
     * start of fetchAD().
     */
    private final int MIN_SPLASH_TIME_NO_AD = 2000;
    private final int LOAD_AD_TIME_OUT = 4000;// 拉取广告超时
    private final int AD_CLOSE_TIME_SECOND = 5;

    private final int CODE_REQUEST_PERMISSION = 0b0100_0000_0000;

    private ExternalADManager mExternalADManager = ExternalADManager.getInstance();
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static boolean flag;

    private ViewGroup mADContainer;
    private TextView mSkipView;
    private ImageView mSplashHolder;

    private String mPosId;
    private InterstitialADShower mADShower;
    private long mFetchADStartTime = 0;

    /**
     * Set on ad click; handleADClosed() then skips navigation and onResume() performs it once the
     * user comes back.
     */
    public boolean mIsClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neroadv_activity_advertisement);
        Window window = getWindow();
        // 此处设置全屏
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //沉浸式处理
        if (NotchUtils.hasNotchInScreen(this)){
            // Short-edges cutout mode exists only from API 28, so on older versions the attributes
            // are written back unchanged.
            final WindowManager.LayoutParams attributes = window.getAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            window.setAttributes(attributes);
        }
        //继续处理刘海屏适配
        final int systemUiVisibility = window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // ORed onto the current flags so existing bits are kept while the status and navigation
        // bars are hidden.
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);

        //如果隐私协议没同意就拦截处理
        if (!SharedInfoService.getInstance(this).getIsAgree()) {
            // Without agreement no ad code runs: the protocol screen opens and this activity
            // finishes before any view lookup.
            ARouter.getInstance().build("/statement/ProtocolActivity")
                    .greenChannel()
                    .navigation();
            finish();
            return;
        }
        if (!mExternalADManager.needShowAD()) {
            goToMainActivity();
            return;
        }

        mADContainer = findViewById(R.id.splash_container);
        mSkipView = findViewById(R.id.skip_view);
        mSplashHolder = findViewById(R.id.splash_holder);
        mPosId = getIntent().getStringExtra("pos_id");
        if (mExternalADManager.needCheckPermission()) {
            checkAndRequestPermission();
        } else {
            fetchAD();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume() also runs on first start, but mIsClicked is only true after a click, meaning
        // the user returned from the ad target.
        if (mIsClicked) {
            goToMainActivity();
        }
    }

    private void goToMainActivity() {
        // greenChannel() bypasses ARouter interceptors; finish() keeps the splash off the back
        // stack.
        ARouter.getInstance().build("/app/MainActivity")
                .greenChannel()
                .navigation();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing all callbacks stops a pending timeout or minimum-time navigation from firing
        // after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (mADShower != null) {
            mExternalADManager.destroyInterstitialAD(mADShower); // 释放开屏广告资源
        }
    }

    /**
     * 禁用系统后退键和Home键，避免跳过广告
     *
     * @param keycode keycode
     * @param e       event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keycode, @NonNull KeyEvent e) {
        // Returns true, consuming the event, for Back and Home; other keys get the default
        // handling.
        return (keycode == KeyEvent.KEYCODE_BACK || keycode == KeyEvent.KEYCODE_HOME) || super.onKeyDown(keycode, e);
    }

    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<>();

        // 权限都已经有了，那么直接调用SDK
        if (lackedPermission.size() == 0) {
            fetchAD();
        } else {
            // 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限，如果获得权限就可以调用SDK，否则不要调用SDK。
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, CODE_REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code must match and every result must be granted; otherwise the user sees a
        // toast, this app's settings page opens, and the splash finishes without opening the main
        // screen.
        if (requestCode == CODE_REQUEST_PERMISSION && hasAllPermissionsGranted(grantResults)) {
            fetchAD();
        } else { //如果用户没有授权，那么应该说明意图，引导用户去设置里面授权。
            Toast.makeText(this, R.string.neroadv_lack_permission_tip, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
        }
    }

    /**
     * 判断是否用户授权了所有的权限
     *
     * @param grantResults grantResults
     * @return boolean
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        // An empty results array returns true, since no entry is denied.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private SplashADListener mSplashADListener = new SplashADListener() {
        @Override
        public void onADDismissed() {
            handleADClosed();
        }

        @Override
        public void onNoAD(int code, String message) {
            handleADLoadFailed(code, message);
        }

        @Override
        public void onADPresent() {
            handleADLoaded();
        }

        @Override
        public void onADClicked() {
            handleADClicked();
        }

        @Override
        public void onADTick(long left) {
            // left is in milliseconds and is rounded to whole seconds for the [second] token: 3400
            // shows 3, 3500 shows 4.
            mSkipView.setText(getString(R.string.neroadv_skip_second)
                    .replace("[second]", String.valueOf(Math.round(left / 1000f))));
        }

        @Override
        public void onADExposure() {
        }
    };

    /**
     * 拉取开屏广告
     *
     */
    private void fetchAD() {
        mFetchADStartTime = System.currentTimeMillis();
        mADShower = mExternalADManager.loadSplashAD(this, mADContainer, mSkipView,
                mPosId, LOAD_AD_TIME_OUT, mSplashADListener);

        if (mADShower != null) {
            mADShower.setAutoLoadNext(false);
            // A fallback navigation fires after LOAD_AD_TIME_OUT (4000 ms) unless a loaded or
            // failed callback clears it; a null shower means there is nothing to wait for, so
            // navigation is immediate.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToMainActivity();
                }
            }, LOAD_AD_TIME_OUT);
        } else {
            goToMainActivity();
        }
    }

    private void handleADLoaded() {
        // Ad callbacks can arrive after onDestroy(); returning here keeps views and the shower
        // untouched then.
        if (isDestroyed()) {
            return;
        }
        if (mADShower != null) {
            // Cancels the 4000 ms fallback so navigation doesn't cut off the ad being shown.
            mHandler.removeCallbacksAndMessages(null);
            mADShower.show();
        } else {
            // The logo shows unless the need_logo extra is false.
            if (getIntent().getBooleanExtra("need_logo", true)) {
                findViewById(R.id.app_logo).setVisibility(View.VISIBLE);
            }
            mSplashHolder.setVisibility(View.INVISIBLE);
        }
    }

    private void handleADClicked() {
        mIsClicked = true;
    }

    /**
     * 加载广告失败则在最短展示时间后跳转
     */
    private void handleADLoadFailed(int code, String message) {
        // The pending timeout is replaced by one delayed navigation. Example: a failure 500 ms
        // after fetchAD() waits 2000 - 500 = 1500 ms more; a failure after 2600 ms gives -600,
        // which Handler clamps to zero.
        if (mADShower != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        long adLoadTime = System.currentTimeMillis() - mFetchADStartTime;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goToMainActivity();
            }
        }, MIN_SPLASH_TIME_NO_AD - adLoadTime);
    }

    private void handleADClosed() {
        // After a click, navigation is left to onResume() so the main screen doesn't open while
        // the ad target is showing.
        if (!mIsClicked) {
            goToMainActivity();
        }
    }
}
