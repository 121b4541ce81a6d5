/*
 * Main discovery screen: it binds its layout to a MainViewModel, asks for media or storage
 * permissions, and once they are granted with Wi-Fi on asks the view model to start searching. The
 * view model reports results through observable fields and LiveData, and the callbacks here turn
 * them into the radar animation, device pages in the pager, a found-devices count, a wait overlay,
 * an accept/reject prompt for incoming uploads and a no-camera notice. Activity results are either
 * handled here (help screen, SD card folder grant) or passed on to the view model. onDestroy
 * disposes the pairing subscription, stops the hotspot service and detaches each property callback
 * registered in initListener.
 */
package com.obtazo.transfer.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.obtazo.common.BaseApplication;
import com.obtazo.common.entity.Device;
import com.obtazo.common.utils.DeviceStorageUtil;
import com.obtazo.common.utils.ToastUtil;
import com.obtazo.common.viewcontrols.OnFilteredClickListener;
import com.obtazo.discover.model.TargetQRCodeInfo;
import com.obtazo.discover.qrcode.HotSpotService;
import com.obtazo.discover.view.devicesviewpager.DevicesAdapter;
import com.obtazo.discover.view.devicesviewpager.DevicesPageTransformer;
import com.obtazo.fileserver.service.file.AlbumFileManager;
import com.obtazo.oauth.OAuthManager;
import com.obtazo.qrcodelib.ScanActivity;
import com.obtazo.transfer.MainApplication;
import com.obtazo.transfer.PairManager;
import com.obtazo.transfer.R;
import com.obtazo.transfer.WifiTransferException;
import com.obtazo.transfer.activity.viewmodel.MainViewModel;
import com.obtazo.transfer.databinding.ActivityMainBinding;
import com.obtazo.transfer.upload.UploadFileManager;
import com.obtazo.transfer.viewcontrols.SettingMenuWrapper;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import org.apache.log4j.Logger;

public class MainActivity extends AppCompatActivity {

    /**
     * Requested on releases before API 33 (Tiramisu); see permissions().
     */
    public static String[] storage_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Media-type read permissions requested from API 33 on instead of the storage pair.
     */
    public static String[] storage_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    /**
     * Request code for the SD card folder picker; onActivityResult turns its returned URI into a
     * persistable grant.
     */
    public static final int SDCARD_PERMISSION_REQUEST = 100;
    private static Logger Log4j = Logger.getLogger(MainViewModel.class);
    private DevicesAdapter mAdapter;
    /**
     * Set in onSubscribe of the pairing stream so onDestroy can cancel a pairing still in
     * progress.
     */
    private Disposable mPairSubscribe = null;
    private ActivityMainBinding mBinding;
    private MainViewModel mainViewModel;
    /**
     * Kept so onDestroy can remove exactly the callback instances added in initListener.
     */
    private Observable.OnPropertyChangedCallback mRadarCallback, mAddDeviceCallback, mRemoveDeviceCallback, mReceiveUploadCallback;

    private SettingMenuWrapper mSettingMenuWrapper = new SettingMenuWrapper();

    /**
     * Picks the permission set by platform level: API 33 and later get the three media
     * permissions, anything older gets the write/read storage pair.
     */
    public static String[] permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return storage_permissions_33;
        } else {
            return storage_permissions;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The binding and view model are wired before setContentView, and initViewPager must run
        // before initListener because the add-device and remove-device callbacks use mAdapter.
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.activity_main, null, false);
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        mainViewModel.initViewModel(this);
        mBinding.setViewModel(mainViewModel);
        // Window features have to be requested before setContentView, or the platform throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mBinding.getRoot());
        initViewPager();
        initToolBar();
        initListener();

        // RxPermissions emits one Boolean, true only if every permission in the set was granted.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(permissions())
                .subscribe(granted -> {
                    if (granted) {
                        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                        // Check if wifi is on
                        if (!wifi.isWifiEnabled()) {
                            // With Wi-Fi off the search is not started; the user only gets a hint
                            // to turn it on and join the same network.
                            ToastUtil.getInstance().showLongToast(R.string.app_enable_and_in_the_same_wifi);
                        } else {
                            mBinding.getViewModel().onSearchClick();
                        }
                    } else {
                        // On denial, the toast is shown only if a direct check still finds a
                        // required permission missing: any of the three media permissions on API
                        // 33 and later, or the write permission from API 23 to 32.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(this, R.string.app_write_storage_permission, Toast.LENGTH_SHORT).show();
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(this, R.string.app_write_storage_permission, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
        OAuthManager.getInstance().checkLoginStatus();
    }

    private void initListener() {
        mBinding.imgMoreInfo.setOnClickListener(new OnFilteredClickListener() {
            @Override
            protected void onFilteredClick(View view) {
                mainViewModel.onSettingClick();
            }
        });
        mBinding.imgReceivedList.setOnClickListener(new OnFilteredClickListener() {
            @Override
            protected void onFilteredClick(View view) {
                mainViewModel.onReceiveClick();
            }
        });

        mBinding.toolbar.getMenu();
        mBinding.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_main_receive_list) {
                    // Opening the received list clears the view model's mOnceHasReceive flag
                    // before the menu wrapper handles the item; the wrapper's return value decides
                    // whether the click counts as consumed.
                    mainViewModel.mOnceHasReceive.set(false);
                }

                return mSettingMenuWrapper.onMenuItemClick(item, mBinding.toolbar.getContext());
            }
        });
        mainViewModel.isRadarAnimator.addOnPropertyChangedCallback(mRadarCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                // The flag acts as a one-shot trigger: the radar starts with 20000 and the flag is
                // put back to false, so if that reset notifies again the check above skips it and
                // a later set(true) can start the radar again.
                if (mainViewModel.isRadarAnimator.get()) {
                    mBinding.radarView.start(20000);
                    mainViewModel.isRadarAnimator.set(false);

                }

            }
        });
        mainViewModel.addDeviceFound.addOnPropertyChangedCallback(mAddDeviceCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                Device device = mainViewModel.addDeviceFound.get();
                // A null value is ignored; each non-null device is added to the pager adapter and
                // the count label is rebuilt from the adapter's item count.
                if (device != null) {
                    mBinding.searchPromptLayout.setVisibility(View.GONE);
                    mAdapter.addDevice(device);

                    mBinding.deviceNum.setText(String.format(getResources().getString(R.string.app_found_devices), mAdapter.getItemCount()));

                    // Runs only on the switch from searching to showing results: while the pager
                    // is still hidden and the radar visible, the radar slides down by getMyHeight
                    // of the bottom layout's height over 2000 ms and the pager fades in over 2000
                    // ms. Once the pager is visible, later devices skip this block.
                    if (mBinding.devicesViewPage.getVisibility() != View.VISIBLE && mBinding.radarView.getVisibility() == View.VISIBLE) {
                        ObjectAnimator.ofFloat(mBinding.radarView, "translationY", 0, mBinding.radarView.getMyHeight(mBinding.layoutAtBottom.getMeasuredHeight())).setDuration(2000).start();
                        Transition transition = new Fade();
                        transition.setDuration(2000);
                        transition.addTarget(mBinding.devicesViewPage);
                        TransitionManager.beginDelayedTransition(mBinding.mainLayout, transition);
                        mBinding.devicesViewPage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mainViewModel.removeDeviceFound.addOnPropertyChangedCallback(mRemoveDeviceCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                if (mainViewModel.removeDeviceFound.get() != null) {
                    // The adapter change happens on the notifying thread, while only the count
                    // label update is posted to the UI thread.
                    mAdapter.removeDevice(mainViewModel.removeDeviceFound.get().getId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBinding.deviceNum.setText(String.format(getResources().getString(R.string.app_found_devices), mAdapter.getItemCount()));
                        }
                    });
                }
            }
        });
        mainViewModel.getIsWait().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // The wait overlay follows isWait: visible while it is true, gone otherwise.
                mBinding.waitView.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
            }
        });
        mainViewModel.getReceiveUpload().addOnPropertyChangedCallback(mReceiveUploadCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String deviceDescription = mainViewModel.getReceiveUpload().get();
                        // The prompt is attached to the app's current top activity so it appears
                        // over whichever screen is in front; this activity is the fallback when
                        // none is recorded.
                        final Activity topActivity = MainApplication.getInstance().getTopActivity() == null ? MainActivity.this : MainApplication.getInstance().getTopActivity();

                        // An empty description shows nothing, and finishing activities are skipped
                        // so no dialog is attached to a window that is going away.
                        if (!TextUtils.isEmpty(deviceDescription) && topActivity != null && !topActivity.isFinishing()) {
                            // The dialog is not cancelable, so only its two buttons close it and
                            // each shown prompt ends in exactly one accept or reject call to
                            // UploadFileManager.
                            Dialog receiveAlertDialog = new AlertDialog.Builder(topActivity)
                                    .setMessage(String.format(getString(R.string.app_send_file_confirm), deviceDescription))
                                    .setNegativeButton(R.string.app_reject, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            UploadFileManager.getInstance().accept(AlbumFileManager.AcceptType.Rejected);
                                        }
                                    })
                                    .setPositiveButton(R.string.app_accept, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            UploadFileManager.getInstance().accept(AlbumFileManager.AcceptType.Accepted);
                                        }
                                    })
                                    .setCancelable(false)
                                    .create();
                            // The finishing state is checked again right before show, after the
                            // dialog has been built.
                            if (!topActivity.isFinishing()) {
                                receiveAlertDialog.show();
                            }
                        }

                    }
                });
            }
        });

        mBinding.btnPCMac.setOnClickListener(new OnFilteredClickListener() {
            @Override
            protected void onFilteredClick(View view) {
                // Opens the WebDAV screen through its ARouter route, tagging this activity as the
                // caller.
                ARouter.getInstance().build("/webdav/WebDavActivity").setTag(MainActivity.this).navigation(MainActivity.this);
            }
        });

        mainViewModel.hasCamera().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean hasCamera) {

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a false value produces the no-camera notice; a true value does
                        // nothing.
                        if (!hasCamera) {
                            Dialog dialog = new AlertDialog.Builder(MainActivity.this)
                                    .setMessage(R.string.app_no_camera)
                                    .setPositiveButton(R.string.common_ok, null).create();

                            if (dialog != null) {
                                dialog.show();
                            }

                        }
                    }
                });

            }
        });
    }

    private void initToolBar() {
        mBinding.toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.common_ic_more));

    }

    private void initViewPager() {
        // The adapter is built with the view model; the pager keeps two off-screen pages on each
        // side created and animates swipes with DevicesPageTransformer.
        mAdapter = new DevicesAdapter(this, mainViewModel);
        mBinding.devicesViewPage.setAdapter(mAdapter);
        mBinding.devicesViewPage.setOffscreenPageLimit(2);
        mBinding.devicesViewPage.setPageTransformer(new DevicesPageTransformer());

    }

    public DevicesAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; cancelled results are dropped here and never reach
        // the view model.
        if (resultCode == RESULT_OK) {
            // The help screen can ask for a QR scan through its boolean extra; if true the scanner
            // starts with the view model's scan request code, so its result comes back here and is
            // forwarded below. This branch returns early, so the help result itself never reaches
            // the view model.
            if (requestCode == NoDeviceHelpActivity.HELP_SCAN_QRCODE_REQUEST_CODE
                    && data.hasExtra(NoDeviceHelpActivity.IS_NEED_SCAN_QRCODE)) {
                boolean isNeedScanQrCode = data.getBooleanExtra(NoDeviceHelpActivity.IS_NEED_SCAN_QRCODE, false);
                if (isNeedScanQrCode) {
                    ActivityCompat.startActivityForResult(this, new Intent(this, ScanActivity.class),
                            MainViewModel.SCAN_REQUEST_CODE, null);
                }
                return;
            } else if (requestCode == SDCARD_PERMISSION_REQUEST) {
                // The picked folder URI gets a persistable read/write grant so access survives
                // restarts, is stored in both DeviceStorageUtil and the application, and then the
                // WebDAV screen opens. Unlike the help branch, this one falls through to the view
                // model.
                Uri uri = data.getData();
                if (uri != null) {
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    DeviceStorageUtil.setSDCardPermissionUri(uri);
                    BaseApplication.getInstance().setSDCardPermissionUri(uri);

                    ARouter.getInstance().build("/webdav/WebDavActivity").setTag(this).navigation(this);
                }

            }
            // Every other OK result, including the scanner's, is passed to the view model by
            // request code.
            mainViewModel.onActivityResult(requestCode, data);
        }
    }

    private void pairQRCodeDevice(TargetQRCodeInfo targetQRCodeInfo) {
        // The wait overlay is shown only below API 29 (Q); onError and onComplete hide it in every
        // case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mBinding.waitView.setVisibility(View.VISIBLE);
        }


        PairManager.getInstance().pairQRCodeDevice(targetQRCodeInfo).subscribe(new io.reactivex.Observer<Device>() {

            @Override
            public void onSubscribe(Disposable d) {
                mPairSubscribe = d;
            }

            @Override
            public void onNext(Device device) {
                if (device != null && mAdapter != null) {
                    mAdapter.addDevice(device);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only WifiTransferException produces a toast: a connect failure gives the
                // network-error text, other codes are formatted with the code and message into the
                // unknown-error text. Other throwables end silently apart from hiding the overlay.
                if (e instanceof WifiTransferException) {
                    WifiTransferException ex = (WifiTransferException) e;
                    if (ex.getErrorCode() == WifiTransferException.ErrorConnectFailed) {
                        ToastUtil.getInstance().showLongToast(R.string.app_network_error);

                    } else {
                        ToastUtil.getInstance().showLongToast(String.format(getString(R.string.app_unknown_error), ex.getErrorCode(), ex.getMessage()));

                    }

                }

                mBinding.waitView.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {
                // Completion is reported to the user as ready to send files.
                ToastUtil.getInstance().showLongToast(R.string.app_now_can_send_file);
                mBinding.waitView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A still-live pairing stream is cancelled first and its reference cleared, then the
        // hotspot service is stopped.
        if (mPairSubscribe != null && !mPairSubscribe.isDisposed()) {
            mPairSubscribe.dispose();
            mPairSubscribe = null;
        }
        stopService(new Intent(this, HotSpotService.class));
        // Leaves the view model's fields holding no callbacks that point back to this destroyed
        // activity.
        mainViewModel.isRadarAnimator.removeOnPropertyChangedCallback(mRadarCallback);
        mainViewModel.addDeviceFound.removeOnPropertyChangedCallback(mAddDeviceCallback);
        mainViewModel.removeDeviceFound.removeOnPropertyChangedCallback(mRemoveDeviceCallback);
        mainViewModel.getReceiveUpload().removeOnPropertyChangedCallback(mReceiveUploadCallback);
    }


    /**
     * Set by the first back press and cleared 2000 ms later by a posted task.
     */
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // A second press inside that window leaves through the normal back handling. Example:
        // presses at 0 s and 1.5 s leave the screen; presses at 0 s and 2.5 s only show the hint
        // twice.
        if(doubleBackToExitPressedOnce){
            super.onBackPressed();
            return;
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.app_prompt_back), Toast.LENGTH_SHORT).show();

        // The Handler uses the calling thread's looper, here the main thread, so the reset runs
        // there.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

}
