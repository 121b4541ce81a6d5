/*
 * Lets a PC or Mac reach the phone's files over Wi-Fi. Once storage permission is granted, it
 * starts the SSDP, HTTP and WebDAV servers and shows the current SSID and IP in the guide view;
 * onDestroy stops all three. It passes itself, an IRequestObserver, to startWebDavServer and
 * answers server events on the UI thread: access requests through an allow/deny dialog, and delete
 * requests through the system confirmation on Android 11 and later. Each answer is written into
 * the event, then the event's monitor is notified so a thread waiting on it can go on. A Wi-Fi
 * receiver and the mActivityIsRunning flag are both switched by onResume and onPause, so requests
 * that arrive while the screen is paused are refused without a dialog.
 */
package com.obtazo.android.kwiksync.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.obtazo.android.kwiksync.SSDP.SSDPSerever;
import com.obtazo.android.kwiksync.WebDavServer;
import com.obtazo.android.kwiksync.common.Utility;
import com.obtazo.android.kwiksync.customviews.UserGuideView;
import com.obtazo.android.kwiksync.http.WTHttpServer;
import com.obtazo.android.kwiksync.webdav.IRequestObserver;
import com.obtazo.android.kwiksync.webdav.R;
import com.obtazo.android.kwiksync.webdav.event.AuthorizedRequestEvent;
import com.obtazo.android.kwiksync.webdav.event.DeletePermissionRequestEvent;
import com.obtazo.android.kwiksync.webdav.event.IRequestEvent;
import com.obtazo.common.activity.ToolbarActivity;
import com.obtazo.common.utils.DeviceStorageUtil;
import com.obtazo.common.utils.PermissionUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;

public class WebDavActivity extends ToolbarActivity implements IRequestObserver {

    private UserGuideView mUserGuideView;
    /**
     * Set by the first back press and cleared again 2000 ms later; a second press inside that
     * window really leaves.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Holds the pending delete request between onRequestEvent and onActivityResult; a newer delete
     * event replaces it.
     */
    private DeletePermissionRequestEvent mDeletePermissionRequestEvent = null;
    /**
     * False from onPause until the next onResume; read on the UI thread to refuse access requests
     * without showing a dialog.
     */
    private boolean mActivityIsRunning = true;
    private WifiManager mWifiManager;
    private static final String LOG_TAG = "WebDavActivity";

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        setContentLayout(R.layout.webdav_activity_web_dav);

        mUserGuideView = findViewById(R.id.userGuideView);

        setToolbarTitle(getString(R.string.webdav_connect_pc_mac));

        // The toolbar arrow finishes at once, unlike the hardware back key, which needs two
        // presses.
        setBackArrow(new IOnBackPress() {

            @Override
            public void onBackPress() {
                finish();
            }
        });
    }


    @Override
    protected void initViewListener() {
        super.initViewListener();

        registerForActivityResult(new ActivityResultContract<Object, Object>() {

            @NonNull
            @Override
            public Intent createIntent(@NonNull Context context, Object o) {
                return null;
            }

            @Override
            public Object parseResult(int i, @Nullable Intent intent) {
                return null;
            }
        }, null);
    }

    @Override
    protected void initData() {
      
    }

    @Override
    protected void process() {
        // Kept in a field for the Wi-Fi receiver, which reads the Wi-Fi state from it on each
        // broadcast.
        mWifiManager = (WifiManager) this.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // RxPermissions emits a single boolean that is true only when every requested storage
        // permission is granted; the servers start only in that case.
        new RxPermissions(this).request(PermissionUtils.storagePermissions()).subscribe(granted -> {
            if (granted) {
// All requested permissions are granted
                startConnect2DriveSpan();

// Put current SSID into UI
                mUserGuideView.setWifiStatus(getCurrentWifiSSID(), getWifiIp());

// Don't forget to start webDAV server
                WebDavServer.getInstance().startWebDavServer(WebDavActivity.this, AuthorizedRequestEvent.class);

            } else {
                // On Android 13 and later a denial finishes the screen only if one of the three
                // media permissions is actually missing. On M through 12 any denial finishes it,
                // and below M nothing is done.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //android 13
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(WebDavActivity.this, R.string.webdav_grant_permission, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Toast.makeText(WebDavActivity.this, R.string.webdav_grant_permission, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Starts peer discovery and the HTTP server. An exception from the HTTP server is printed and
     * swallowed, so the caller still goes on to start WebDAV.
     */
    private void startConnect2DriveSpan() {
        // Start SSDP server
        SSDPSerever.getInstance().start();
        // Start HTTP server
        try {
            WTHttpServer.getInst().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counterpart of startConnect2DriveSpan; onDestroy calls it whether or not the servers were
     * started. An HTTP stop failure is printed and ignored.
     */
    private void stopConnect2DriveSpan() {
        // Stop SSDP server
        SSDPSerever.getInstance().stop();
        // Stop HTTP server
        try {
            WTHttpServer.getInst().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        mActivityIsRunning = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered here and unregistered in onPause so the two calls stay paired; a second
        // unregister without a matching register would throw.
        registerReceiver(mWiFiBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mActivityIsRunning = false;

        unregisterReceiver(mWiFiBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop SSDP server and HTTP server
        stopConnect2DriveSpan();
        // stop WebDAV server
        WebDavServer.getInstance().stopWebDavServer();
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, this.getString(R.string.webdav_prompt_back), Toast.LENGTH_SHORT).show();

            // The Handler is bound to the calling (main) looper, so the flag is reset on the same
            // thread that reads it.
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }
    }

    /**
     * Returns the SSID as WifiManager reports it. Returns an empty string when there is no
     * manager, no connection info, or any exception.
     */
    private String getCurrentWifiSSID() {
        String ssid = "";
        try {
            final WifiManager wifiManager = (WifiManager) this.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                if (connectionInfo != null) {
                    ssid = connectionInfo.getSSID();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return ssid;
    }

    /**
     * Returns null unless Wi-Fi is enabled and connected. An address of 0 from getIpAddress is
     * also treated as no address and gives null.
     */
    public String getWifiIp() {
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);

        // Returns the IP address of the current Wi-Fi network.
        if (isWifiEnabled()) {
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            if (ipAddress == 0) {
                return null;
            }
            return (Utility.intToStringAddress(ipAddress));
        } else {
            return null;
        }
    }

    /**
     * True only when the Wi-Fi radio state is ENABLED and the Wi-Fi network is connected. Any
     * exception on the way is printed and turns into false.
     */
    public boolean isWifiEnabled() {
        try {
            final WifiManager wifiManager = (WifiManager) this.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            int wifiState = wifiManager.getWifiState();

            // Returns true (connected) on the first connected network of type
            // "ConnectivityManager.TYPE_WIFI".
            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {

                // Read connectivity status from network info
                ConnectivityManager conman = (ConnectivityManager) this.getApplicationContext()
                        .getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                return networkInfo.isConnected();
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    private BroadcastReceiver mWiFiBroadcastReceiver = new BroadcastReceiver() {

        // Posts to the main looper, so the runnable below may touch views whatever thread delivers
        // the broadcast.
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int state = mWifiManager.getWifiState();

                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    Log.i(LOG_TAG, "WiFi enabled.");
                } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                    Log.i(LOG_TAG, "WiFi disabled.");
                } else if (state == WifiManager.WIFI_STATE_UNKNOWN) {
                    Log.i(LOG_TAG, "WiFi not available.");
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Debounces bursts of network-state broadcasts: each one cancels the pending
                // refresh and re-posts it. The view updates once, 1000 ms after the last
                // broadcast.
                handler.removeCallbacks(actionRunnable);
                handler.postDelayed(actionRunnable, 1000);
            }
        }

        private Runnable actionRunnable = new Runnable() {
            @Override
            public void run() {
                mUserGuideView.setWifiStatus(getCurrentWifiSSID(), getWifiIp());
            }
        };
    };


    @Override
    public void onRequestEvent(IRequestEvent requestEvent) {
        if (requestEvent instanceof DeletePermissionRequestEvent) {
            // Stored in a field because the user's answer arrives later in onActivityResult, under
            // request code 100.
            mDeletePermissionRequestEvent = (DeletePermissionRequestEvent) requestEvent;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList fileToDelete = new ArrayList<>();
                    fileToDelete.add(mDeletePermissionRequestEvent.getFile());

                    // Below Android 11 this runnable builds the list but asks nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        //This will show confirmation dialog for android 11 above
                        DeviceStorageUtil.deleteFile(fileToDelete, WebDavActivity.this, 100);
                    }

                }
            });
        }

        if (requestEvent instanceof AuthorizedRequestEvent) {
            AuthorizedRequestEvent authorizedRequestEvent = (AuthorizedRequestEvent) requestEvent;

            runOnUiThread(() -> {
                try {
                    // The screen is paused, so the request is refused at once. Notifying under the
                    // event's own monitor wakes any thread waiting on it.
                    if (!mActivityIsRunning) {
                        authorizedRequestEvent.setIsAllowed(false);
                        synchronized (authorizedRequestEvent) {
                            authorizedRequestEvent.notifyAll();
                        }

                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.webdav_allow_access);
                    // The [IP] placeholder in the localized text is replaced with the requesting
                    // host's address.
                    builder.setMessage(getString(R.string.webdav_allow_access_description).replace("[IP]", authorizedRequestEvent.getHostAddress()));

                    builder.setPositiveButton(R.string.webdav_allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            authorizedRequestEvent.setIsAllowed(true);
                            synchronized (authorizedRequestEvent) {
                                authorizedRequestEvent.notifyAll();
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.webdav_donnot_allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            authorizedRequestEvent.setIsAllowed(false);
                            synchronized (authorizedRequestEvent) {
                                authorizedRequestEvent.notifyAll();
                            }
                        }
                    });

                    // Back or an outside tap counts as a refusal, so every way of closing the
                    // dialog sets an answer and notifies.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            authorizedRequestEvent.setIsAllowed(false);
                            synchronized (authorizedRequestEvent) {
                                authorizedRequestEvent.notifyAll();
                            }
                        }
                    });

                    builder.show();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code given to DeviceStorageUtil.deleteFile above, which ties this
        // result to the stored delete event.
        if (requestCode == 100) {
            if (mDeletePermissionRequestEvent != null) {
                synchronized (mDeletePermissionRequestEvent) {
                    // RESULT_OK means the user confirmed the system delete dialog; any other
                    // result, including cancel, is recorded as not allowed.
                    mDeletePermissionRequestEvent.setIsAllowed(resultCode == RESULT_OK);
                    mDeletePermissionRequestEvent.notifyAll();
                }

            }
        }
    }
}
