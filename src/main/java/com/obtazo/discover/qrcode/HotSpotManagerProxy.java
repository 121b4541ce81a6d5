/*
 * Entry point for switching the hotspot, choosing the HotSpotManager path by API level and
 * requesting the permissions each path needs. Work runs on a single-thread executor, so the
 * blocking M path stays off the caller's thread and requests run one after another. When a
 * permission or settings screen must be shown, the request returns without acting and resumes
 * later. Write-settings results resume in onActivityResult, and runtime permissions resume in the
 * RxPermissions subscriber. The latest callback is kept in mOnHotSpotResult for those later steps.
 */
package com.obtazo.discover.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obtazo.common.BaseApplication;
import com.obtazo.discover.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HotSpotManagerProxy {
    private static final String TAG = HotSpotManagerProxy.class.getName();
    /**
     * Request codes 0 and 1 mark the write-settings screen opened for opening or closing;
     * HotSpotManager uses 2 and 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_OPEN_HOTSPOT = 0;
    private static final int REQUEST_WRITE_SETTINGS_CLOSE_HOTSPOT = 1;
    private static HotSpotManagerProxy mInstance;
    private Context mApplicationContext = BaseApplication.getInstance().getApplicationContext();
    private final HotSpotManager mHotSpotManager = HotSpotManager.getInstance();
    private final NeroWifiManager mWifiManager = NeroWifiManager.getInstance();
    private final QRCodeManager mQRCodeManager = QRCodeManager.getInstance();
    private HotSpotManager.OnHotSpotResult mOnHotSpotResult;
    /**
     * One thread runs every queued switch request in turn.
     */
    private Executor mExecutor = Executors.newSingleThreadExecutor();

    public static HotSpotManagerProxy getInstance() {
        if (mInstance == null) {
            mInstance = new HotSpotManagerProxy();
        }
        return mInstance;
    }

    public void openHotSpot(Context context, HotSpotManager.OnHotSpotResult hotSpotResult) {
        this.mOnHotSpotResult = hotSpotResult;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Below API 25 the M path runs; API 25 opens the tethering screen; API 26 and up
                // use the service.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    boolean granted = requestPermissionM(((Activity) context), true);
                    if (granted) {
                        mHotSpotManager.setHotSpotEnabledM(true, mWifiManager.isWifiOpen(), mOnHotSpotResult);
                    }
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    mHotSpotManager.setHotSpotEnabledN(context, true, mOnHotSpotResult);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // If the access point is already on, nothing starts and the callback is not
                    // called.
                    boolean apOpen = mHotSpotManager.isApOpen(mApplicationContext);
                    if (!apOpen) {
                        boolean granted = requestPermissionO(((Activity) context), true);
                        if (granted) {
                            mHotSpotManager.setHotSpotEnabledO(context, true, mOnHotSpotResult);
                        }
                    }
                }
            }
        });
    }

    public void closeHotSpot(Context context, HotSpotManager.OnHotSpotResult hotSpotResult) {
        this.mOnHotSpotResult = hotSpotResult;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    boolean granted = requestPermissionM(((Activity) context), false);
                    if (granted) {
                        mHotSpotManager.setHotSpotEnabledM(false, mWifiManager.isWifiOpen(), mOnHotSpotResult);
                    }
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    mHotSpotManager.setHotSpotEnabledN(context, false, mOnHotSpotResult);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Only an access point that is on is switched off here; otherwise the callback
                    // is not called.
                    boolean apOpen = mHotSpotManager.isApOpen(mApplicationContext);
                    if (apOpen) {
                        boolean granted = requestPermissionO(((Activity) context), false);
                        if (granted) {
                            mHotSpotManager.setHotSpotEnabledO(context, false, mOnHotSpotResult);
                        }
                    }
                }
            }
        });
    }

    /**
     * Used when the access point turned out to be off. It records CLOSE and, on API 26 and up,
     * stops the service and clears the QR bitmap.
     */
    public void userCloseHotSpot(Context context) {
        if (!mHotSpotManager.isApOpen(mApplicationContext)) {
            HotSpotManager.getInstance().setHotSpotState(HotSpotManager.HotSpotState.CLOSE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mHotSpotManager.setHotSpotEnabledO(context, false, mOnHotSpotResult);
                mQRCodeManager.setCurrentBitmap(null);
            }
        }
    }

    /**
     * True when the access point is on but the manager has recorded null or CLOSE. For example,
     * RUNNING gives false, as does ERROR.
     */
    public boolean apIsUserOpen(Context context) {
        boolean apOpen = mHotSpotManager.isApOpen(context);
        if (apOpen) {
            return mHotSpotManager.getHotSpotState() == null || mHotSpotManager.getHotSpotState() == HotSpotManager.HotSpotState.CLOSE;
        }
        return false;
    }

    /**
     * Returns true only if writing system settings is already allowed. Otherwise it starts a
     * request and returns false, and the switch happens after the grant.
     */
    private boolean requestPermissionM(Activity activity, final boolean isOpen) {
        boolean grant = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            grant = Settings.System.canWrite(mApplicationContext);
        } else {
            int checkWrite = ContextCompat.checkSelfPermission(mApplicationContext, Manifest.permission.WRITE_SETTINGS);
            grant = checkWrite == PackageManager.PERMISSION_GRANTED;
        }
        if (grant) {
            return true;
        }
        // On API 23 and up the manage-write-settings screen opens for this package; its request
        // code tells onActivityResult whether to open or close.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + mApplicationContext.getPackageName()));
            if (isOpen) {
                activity.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_OPEN_HOTSPOT);
            } else {
                activity.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CLOSE_HOTSPOT);
            }
        } else {
            // Below API 23 the switch runs directly from the permission subscriber once access is
            // granted.
            new RxPermissions(((FragmentActivity) activity)).request(Manifest.permission.WRITE_SETTINGS)
                    .subscribe(aBoolean -> {
                        if (aBoolean) {
                            mHotSpotManager.setHotSpotEnabledM(isOpen, mWifiManager.isWifiOpen(), mOnHotSpotResult);
                        }
                    });
        }
        return false;
    }

    private boolean requestPermissionO(Activity context, final boolean hotSpotAction) {
        int accessFineLocationPermissionGranted = ContextCompat.checkSelfPermission(mApplicationContext, Manifest.permission.ACCESS_FINE_LOCATION);
        // Left at PERMISSION_GRANTED below 33, so only location is checked there.
        int nearbyWifiDevicesPermissionGranted = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            nearbyWifiDevicesPermissionGranted = ContextCompat.checkSelfPermission(mApplicationContext, Manifest.permission.NEARBY_WIFI_DEVICES);
        }
        // All three conditions must hold: the permissions are granted and location mode is on.
        if (accessFineLocationPermissionGranted == PackageManager.PERMISSION_GRANTED && nearbyWifiDevicesPermissionGranted == PackageManager.PERMISSION_GRANTED && HotSpotService.isLocationEnabled()) {
            return true;
        }
        // The permission dialog is requested on the UI thread because this method runs on the
        // executor.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one permission is asked for: NEARBY_WIFI_DEVICES from API 33,
                // ACCESS_FINE_LOCATION below.
                new RxPermissions(((FragmentActivity) context)).request(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION)
                        .subscribe(aBoolean -> {
                            if (aBoolean) {
                                // With location off, the location settings screen opens and a
                                // failure is reported, so the user must request again afterwards.
                                boolean locationEnabled = HotSpotService.openLocationEnable();
                                if (locationEnabled) {
                                    mHotSpotManager.setHotSpotEnabledO(context, hotSpotAction, mOnHotSpotResult);
                                } else {
                                    mOnHotSpotResult.failed(mApplicationContext.getString(R.string.discover_enable_location));
                                }
                            } else {
                                mOnHotSpotResult.failed(mApplicationContext.getString(R.string.discover_provide_permission));
                            }
                        });
            }
        });
        return false;
    }

    public void onActivityResult(int requestCode, Context context) {
        if (requestCode == REQUEST_WRITE_SETTINGS_OPEN_HOTSPOT) {
            // Below API 23 this is false, so those codes do nothing there.
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(mApplicationContext);
            if (granted) {
                mExecutor.execute(() -> mHotSpotManager.setHotSpotEnabledM(true, mWifiManager.isWifiOpen(), mOnHotSpotResult));
            }
        } else if (requestCode == REQUEST_WRITE_SETTINGS_CLOSE_HOTSPOT) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(mApplicationContext);
            if (granted) {
                mExecutor.execute(() -> mHotSpotManager.setHotSpotEnabledM(false, mWifiManager.isWifiOpen(), mOnHotSpotResult));
            }
        }
        // Every code is forwarded so that HotSpotManager can handle its own codes, 2 and 3.
        mHotSpotManager.onActivityResult(requestCode, context);
    }
}
