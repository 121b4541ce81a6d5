/*
 * Builds the device-discovery screen. On creation it asks for camera access on Android 6.0 and
 * later, looks up the pager container, and on a fresh start puts a radar fragment into that
 * container. An adapter is defined here that serves pages from a list of a radar fragment and a QR
 * code fragment. Back presses step a pager one page left when one is present, and otherwise leave
 * the screen in the usual way.
 */
package com.obtazo.discover.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.obtazo.discover.R;
import com.obtazo.discover.fragment.QRCodeFragment;
import com.obtazo.discover.fragment.RadarFragment;

import java.util.ArrayList;
import java.util.List;

public class DeviceDiscoverActivity extends AppCompatActivity {


    private List<Fragment> mFragments;
    private ViewPager2 mViewPager;
    private FrameLayout frameLayout;

    /**
     * Steps run in order: ask for permission, find the container, then add the first fragment. The
     * permission request returns at once and its answer arrives later, so the screen is built
     * without waiting for it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discover_activity_device);
        //动态申请权限
        requestCamera();
        //初始化控件
        initView();

        // This runs only on a fresh start; after recreation the fragment manager restores it. The
        // fragment is added with no tag and the commit is asynchronous.
        if (savedInstanceState == null) {
        Fragment fragment = new RadarFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.pager, fragment);
        fragmentTransaction.commit();
        }
    }

    /**
     * 动态申请摄像头权限
     */

    private void requestCamera() {
        /***
         * 这个说明：
         * 6.0系统之前的版本是在安装的时候就获取权限了
         * 不需要向下面这样去主动申请权限。
         * 如果大于22，说明要主动申请获取权限
         */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int checkSelfPermission = ContextCompat.checkSelfPermission( this,
                    Manifest.permission.CAMERA);
            // Only CAMERA decides whether to ask. If the camera is already granted, storage write
            // access is not requested here, even when it is missing.
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                // Both permissions go out in one request, marked with request code 10 so the
                // permission-result callback can recognise it.
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        10);
                return;
            } else {
                Log.i("MainActivity", "已经获取了权限");

            }
        }
        else {
            Log.i("MainActivity", "这个说明系统版本在6.0之下，不需要动态获取权限。");
        }
    }


    /**
     * Needs mViewPager to be non-null, and mFragments to be filled by initFragments before the
     * pager asks for its pages.
     */
    private void initViewPager() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(this);
        mViewPager.setAdapter(adapter);
    }

    /**
     * Reads the enclosing activity's mFragments, so the page count and order follow that list:
     * position 0 is the radar page and position 1 is the QR code page.
     */
    public class ViewPagerAdapter extends FragmentStateAdapter {
        public ViewPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getItemCount() {
            return mFragments.size();
        }
    }

    /**
     * Replaces any earlier list with the two pages in display order. It must run before an adapter
     * reads mFragments.
     */
    private void initFragments() {
        mFragments = new ArrayList<>();
        RadarFragment radarFragment = new RadarFragment();
        QRCodeFragment qrCodeFragment = new QRCodeFragment();

        mFragments.add(radarFragment);
        mFragments.add(qrCodeFragment);

    }

    //初始化控件
    private void initView() {
        // In this layout the pager id is a FrameLayout, and onCreate adds the radar fragment to
        // that same id.
        frameLayout = findViewById(R.id.pager);
    }

    @Override
    public void onBackPressed() {
        // The pager is never set up in this screen, so fall back to the default behaviour
        if(mViewPager == null || mViewPager.getCurrentItem() == 0){
            super.onBackPressed();
        }
        else {
            // For example, from page 1 back goes to page 0 instead of closing the screen. Only
            // from page 0 does the default handling run.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }


    }

    /**
     * Adds nothing: results go to the superclass handling unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
