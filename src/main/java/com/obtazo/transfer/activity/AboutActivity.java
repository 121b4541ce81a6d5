/*
 * Shows the app's About screen by hosting a shared about fragment inside the toolbar layout, fed
 * with the app icon, the app name and the installed version name. The activity registers itself as
 * the fragment's icon listener, so five taps on the icon reach onIconClicked5Times, which starts
 * the serial-number upgrade only when that feature reports support.
 */
package com.obtazo.transfer.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.obtazo.adv.serialnumber.SerialNumberUpgrade;
import com.obtazo.common.activity.ToolbarActivity;
import com.obtazo.transfer.R;
import com.obtazo.uicommon.fragment.AboutFragment;

import java.util.Objects;

public class AboutActivity extends ToolbarActivity implements AboutFragment.OnFragmentIconClickedListener {
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // The fade pair is applied as the screen opens.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        findViewById(R.id.content).setBackgroundColor(getResources().getColor(R.color.common_white));
        AboutFragment aboutFragment = AboutFragment.newInstance(R.mipmap.app_icon, getString(R.string.app_name), getAppVersion(this));
        aboutFragment.registerIconClickedListener(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content, aboutFragment)
                .commit();
        setToolbarTitle(getString(R.string.app_about));
    }

    protected boolean isShowOverHeadView() {
        return false;
    }

    @Override
    protected void process() {

    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
    }

    @Override
    protected void initData() {

    }

    /**
     * Reads versionName for the context's own package; any failure, including a null PackageInfo
     * caught through requireNonNull, returns the string "Unknown" instead of throwing.
     */
    public String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Objects.requireNonNull(packageInfo).versionName;
        } catch (Exception e) {
            return "Unknown";
        }

    }

    @Override
    public void onIconClicked5Times() {
        if (SerialNumberUpgrade.isSupport()) {
            // A fresh upgrade helper is built for each qualifying tap sequence and is not kept.
            final SerialNumberUpgrade mSerialNumberUpgrade = new SerialNumberUpgrade(this);
            mSerialNumberUpgrade.onIconClicked5Times();
        }

    }
}
