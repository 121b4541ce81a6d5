/*
 * Runs the main screen: a toggle switches local sharing on and off, and a list shows discovered
 * remote servers that the device can connect to. Turning the toggle on starts the SSDPSerever,
 * WTHttpServer and WebDAV singletons plus a REST server inside a bound background service, and
 * turning it off stops them and drops any connection. Discovery, connection, text and transfer
 * callbacks arrive through receivers registered in onCreate. They update the shared client, the
 * ServerListAdapter and mApplication.server, which holds the currently connected server.
 * Connecting runs on a worker thread guarded by mConnectingFlag, and switching servers waits on
 * mDisconnectLock until onDisconnect or a failed Disconnect sets mDisconnectDone. The REST server
 * status, read through BackgroundServiceStatus, drives the status text, toggle colours and screen
 * wake lock, while the saved last host and SSID let a matching server be reconnected
 * automatically.
 */
package com.obtazo.android.kwiksync;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnItemClick;

import com.obtazo.adv.activity.ShopActivity;
import com.obtazo.adv.external.ExternalADManager;
import com.obtazo.adv.pay.PaymentManager;
import com.obtazo.airborne.client.ABClientException;
import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.network.WifiReceiver;
import com.obtazo.airborne.client.util.ABConnectReceiver;
import com.obtazo.airborne.client.util.ABDiscoveryReceiver;
import com.obtazo.airborne.client.util.ABMessageReceiver;
import com.obtazo.airborne.client.util.IABConnectNotify;
import com.obtazo.airborne.client.util.IABDiscoveryNotify;
import com.obtazo.airborne.client.util.IABMessageNotify;
import com.obtazo.android.kwiksync.SSDP.SSDPSerever;
import com.obtazo.android.kwiksync.common.CommonUtility;
import com.obtazo.android.kwiksync.customcontrol.UserGuideView;
import com.obtazo.android.kwiksync.entity.CustomServerInfo;
import com.obtazo.android.kwiksync.exception.WifiSyncException;
import com.obtazo.android.kwiksync.server.WTHttpServer;
import com.obtazo.android.kwiksync.server.WebDavServer;
import com.obtazo.android.kwiksync.server.WifiSyncServer;
import com.obtazo.android.kwiksync.service.FileModificationService;
import com.obtazo.android.kwiksync.uikit.SlidingToggleButton;
import com.obtazo.android.kwiksync.utils.WakeLockUtil;
import com.obtazo.android.kwiksync.webdav.IRequestObserver;
import com.obtazo.android.kwiksync.webdav.event.AuthorizedRequestEvent;
import com.obtazo.android.kwiksync.webdav.event.IRequestEvent;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.IBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.ServerController;
import com.obtazo.commonandroid.Utility;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class MainActivity extends WTBaseActivity implements
        IABMessageNotify, IABConnectNotify, IABDiscoveryNotify, WifiReceiver.WifiStateListener, ActivityCompat.OnRequestPermissionsResultCallback, IRequestObserver {
    static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Both come from process-wide getInstance() calls, so the client, the current server
     * (mApplication.server) and the settings used below are shared with the rest of the process
     * rather than owned by this activity.
     */
    WifiSyncServer mWifiSyncServer = WifiSyncServer.getInstance();
    WifiSyncApplication mApplication = WifiSyncApplication.getInstance();

    @BindView(R.id.btn_toggle)
    SlidingToggleButton mBtnToggle;
    @BindView(R.id.toggle_on)
    TextView mToggleOn;
    @BindView(R.id.toggle_off)
    TextView mToggleOff;
    /**
     * Built once in onCreate with the "wait for connect" text and shown again whenever a server is
     * tapped while mConnectingFlag is set.
     */
    private Toast mToast;
    @BindView(R.id.lv_server_list)
    ListView mLvServerList;
    @BindView(R.id.tv_main_activity_prompt3)
    TextView mServerPrompt;               // connect steps
    @BindView(R.id.pb_searchServer)
    ProgressBar mPbSearchServer;    // search server progress bar
    @BindView(R.id.textView_connect_status)
    TextView mConnectStatusTextview;
    @BindView(R.id.imageView_DriveSpan)
    ImageView mDriveSpanImageView;
    @BindView(R.id.imageView_MediaHome)
    ImageView mMediaHomeImageView;
    @BindView(R.id.container)
    FrameLayout mAdvContainer;
    /**
     * The same adapter instance is handed to mUserGuideView, so both views show the same rows and
     * every data change must be announced to both.
     */
    private ServerListAdapter mAdapter;
    private UserGuideView mUserGuideView;
    private LinearLayout mWifiDisabledView;
    /**
     * Switched on in onConnect and off on every disconnect and in onDestroy; this is separate from
     * mWakeLock, which follows the REST server state and a preference.
     */
    private WakeLockUtil mWakeLockUtil;
    private ABMessageReceiver mMessageReceiver;
    private ABConnectReceiver mConnectReceiver;
    private ABDiscoveryReceiver mDiscoveryReceiver;
    private WifiReceiver mWifiReceiver;
    private WifiManager mWifiManager;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Component returned when the start intent is sent in bindAndStartService; stopService()
     * addresses the stop intent to it.
     */
    private ComponentName mServiceComponent;
    /**
     * Null until onServiceConnected and reset to null by unbindService(), so every caller either
     * checks it or goes through BackgroundServiceStatus, which treats null as not running.
     */
    private IBackgroundService mService;

    /**
     * The two request codes record whether the toggle asked for the permission; only the toggle
     * code turns the toggle back on once the permission is granted.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FROM_TOGGLE = 1;
    private final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Runs the delayed tasks that re-enable the toggle. onDisconnect cancels it and creates a new
     * one, because java.util.Timer rejects any schedule() call after cancel() with an
     * IllegalStateException.
     */
    private Timer timer = new Timer();

    /**
     * lock used to wait until the current server has been disconnected
     */
    private Object mDisconnectLock = new Object();

    /**
     * set under mDisconnectLock once the current disconnect has finished or failed
     */
    private boolean mDisconnectDone = false;

    /**
     * prevent users from invoking connecting action again while they are connecting
     */
    private AtomicBoolean mConnectingFlag = new AtomicBoolean(false);

    /**
     * Set by the first back press and cleared 2 s later by a posted runnable; a second press
     * inside that window finishes the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Holds the bind flag and the last REST server status read from the service; updateStatusInfo
     * and the start and stop methods read it.
     */
    private BackgroundServiceStatus mServiceStatus = new BackgroundServiceStatus();

    /**
     * Ids for the options menu; MENU_REMOVE_ADV is only added through showRemoveAdvOption.
     */
    private static final int MENU_PREFERENCES = 1;
    private static final int MENU_EXPLORE_NERO_PRODUCTS = 2;
    private static final int MENU_FEEDBACK = 3;
    private static final int MENU_REMOVE_ADV = 4;
    private static final int PERMISSION_FINE_LOCATION = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.kwiksync_main_content);
        ButterKnife.bind(this);

        // The boolean resource can differ per device configuration, so only configurations that
        // set it are locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mWakeLockUtil = new WakeLockUtil(this);
        mToast = Toast.makeText(this, getString(R.string.prompt_wait_for_connect), Toast.LENGTH_SHORT);
        // prepare adapter for server list
        mAdapter = new ServerListAdapter(this);
        mLvServerList.setAdapter(mAdapter);

        // init views
        setFont();

        // init userguide
        mUserGuideView = (UserGuideView) findViewById(R.id.userGuideView);
        mUserGuideView.setMediaHomeDataAdapter(mAdapter);
        // Mirrors onServerClick: while a connect is running only the toast appears, and a server
        // that is already connected is ignored.
        mUserGuideView.setMediaHomeClickedCallback(mediahome -> {
            if (!mConnectingFlag.get()) {
                if (mediahome != null && !mediahome.getABServerInfo().isConnected()) {
                    ConnectToServer(mediahome);
                }
            } else {
                mToast.show();
            }
        });

        mWifiDisabledView = (LinearLayout) findViewById(R.id.wifiDisabledInfoWrapper);

        registerReceivers();

        // The permission check runs 500 ms after creation. When write access is already granted,
        // FileModificationService starts here; otherwise it starts from onRequestPermissionsResult
        // after the user grants it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestWriteExternalStoragePermission(false);
                } else {
                    startService(new Intent(getApplicationContext(), FileModificationService.class));
                }
            }
        }, 500);

        mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The screen-dim lock is only taken and released through acquireWakeLock and
        // releaseWakeLock, which updateStatusInfo calls according to the server state.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getPackageName() + ".Activity");
        // The service is not bound yet, so mService is null and getServerStatus returns
        // DEFAULT_SERVER_STATUS; onServiceConnected refreshes the view again later.
        updateStatusInfo();

        // Also called from onStart and onResume; bindService() checks mIsBound, so repeated calls
        // do not stack bindings.
        bindAndStartService();

        handleActionBarBackground();

        setUIContentVisibility();

        getLocationPermission();

        mUserGuideView.setWifiStatus(getCurrentWifiSSID(), getWifiIp());

        PaymentManager.getInstance().initPayment(this);
        ExternalADManager.getInstance().loadNativeAD(this, ExternalADManager.PositionNative.Common, null, mAdvContainer);
    }

    /**
     * Only requested on Android O and newer; the request uses code PERMISSION_FINE_LOCATION, which
     * is separate from the storage codes handled in onRequestPermissionsResult.
     */
    private void getLocationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_FINE_LOCATION);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindAndStartService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before the receivers are registered, so the Wi-Fi label is refreshed and a saved
        // server that is already listed can be reconnected as soon as the screen returns.
        matchLastConnectHost();
        bindAndStartService();

        // Both receivers registered here are unregistered in onPause. Context.unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered, so the two
        // methods must stay paired.
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mWiFiBroadcastReceiver, wifiFilter);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_INITIALZE_FAILED");
        intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_STATE_CHANGED");
        intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_INACTIVE");
        intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVICE_STARTED");
        intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVICE_STOPPED");
        intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_RESTART");
        intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_FAILED");
        intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_TIMEOUT");
        intentFilter.addCategory(getApplicationContext().getPackageName());
        registerReceiver(mConnectServiceBroadcastReceiver, intentFilter);

        updateStatusInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mWiFiBroadcastReceiver);
        unregisterReceiver(mConnectServiceBroadcastReceiver);
        updateStatusInfo();
        try {
            // The binding is dropped on every pause and restored in onResume or onStart through
            // bindAndStartService.
            unbindService();
        } catch (RemoteException e) {
            Log.e(LOG_TAG, e.toString());
        }
        // The screen-dim lock is never held while the activity is in the background.
        releaseWakeLock();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        unRegisterReceivers();
        // Discovery stops first. The disconnect uses release=true so that the holder entry is
        // marked not connected even if no onDisconnect callback follows.
        mApplication.getClient().StopDiscovery();

        // disconnect all the server connection
        disconnectCurrentConnection(true);

        // stop file modification service and server controller(stop the server -> free resources -> unbind service)
        stopService(new Intent(this, FileModificationService.class));
        try {
            // bindService() also returns true when a binding already exists, so this unbinds
            // whatever binding is left before the stop intent is sent to mServiceComponent.
            if (bindService()) {
                unbindService();
            }
            stopService();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mWakeLockUtil.switchWakeLock(false);
        super.onDestroy();
    }

    @OnItemClick(R.id.lv_server_list)
    void onServerClick(int position) {
        if (!mConnectingFlag.get()) {
            CustomServerInfo mediahome = (CustomServerInfo)((ServerListAdapter) mLvServerList.getAdapter()).getItem(position);
            if (mediahome != null && !mediahome.getABServerInfo().isConnected()) {
                ConnectToServer(mediahome);
            }
        } else {
            mToast.show();
        }
    }

    /**
     * The SSDPSerever start is outside the try block, so it stays running even when the
     * WTHttpServer start throws and the error is only printed.
     */
    private void startConnect2DriveSpan() {
        SSDPSerever.getInstance().start();
        try {
            WTHttpServer.getInst().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops in the same order as startConnect2DriveSpan; an exception from the HTTP server only
     * prints its stack trace.
     */
    private void stopConnect2DriveSpan() {
        SSDPSerever.getInstance().stop();
        try {
            WTHttpServer.getInst().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true below Android M or when write access is already granted. Otherwise it fires a
     * request for both storage permissions and returns false, so the caller must wait for the
     * result callback.
     */
    private boolean requestForExternalStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canAccessExternalSd()) {
            requestPermissions(EXTERNAL_PERMS, Constant.REQUEST_EXTERNAL);
            return false;
        }
        return true;
    }

    /**
     * @return true when the write external storage permission is granted
     */
    public boolean canAccessExternalSd() {

        return (hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
        return (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Exactly one of the guide view and the Wi-Fi-disabled panel is visible, chosen by the toggle;
     * onCreate and each toggle change call this.
     */
    private void setUIContentVisibility() {
        if (mBtnToggle.isChecked()) {
            mUserGuideView.setVisibility(View.VISIBLE);
            mWifiDisabledView.setVisibility(View.GONE);
        } else {
            mUserGuideView.setVisibility(View.GONE);
            mWifiDisabledView.setVisibility(View.VISIBLE);
        }
    }

    @OnCheckedChanged(R.id.btn_toggle)
    void onToggleChecked() {
        // Updates the search spinner and the panel visibility before either branch runs, so they
        // match the new toggle state even when the permission check below returns early.
        ctrlDisplayOfSearchServerPrompt();

        setUIContentVisibility();

        if (mBtnToggle.isChecked()) {
            // While sharing is on, the native ad in mAdvContainer is destroyed and replaced by a
            // banner; the unchecked branch loads the native ad again.
            ExternalADManager.getInstance().destroyNativeAD(mAdvContainer);
            mAdvContainer.removeAllViews();
            ExternalADManager.getInstance().loadBannerAD(this, ExternalADManager.PositionBanner.Common, null, mAdvContainer);
            // Both local servers start before the permission check, so they are already running
            // when the check below fails and the toggle is set back to off.
            startConnect2DriveSpan();
            WebDavServer.getInstance().startWebDavServer(this, AuthorizedRequestEvent.class);

            // toggole button is checked, user wants to open WifiSync function
            Log.v("==Permission==", "Begin to check permission");
            // Without write access the permission is requested with the toggle code and the toggle
            // is switched off; the grant handler later sets it back on, which runs this method
            // again.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.v("==Permission==", "Begin to request permission");
                requestWriteExternalStoragePermission(true);
                Log.v("==Permission==", "End to check permission");
                mBtnToggle.setChecked(false);
                return;
            }

            Log.i(LOG_TAG, "/+++ wifi sync toggle button checked +++/");
            mLvServerList.setVisibility(View.VISIBLE);
            mToggleOff.setTextColor(getResources().getColor(R.color.text_gray_dark));
            mToggleOn.setTextColor(getResources().getColor(R.color.bg_blue));

            mAdapter.notifyDataSetChanged();
            // The toggle stays disabled for 1 s so that rapid switching cannot start and stop the
            // servers on top of each other.
            mBtnToggle.setEnabled(false);

            mDriveSpanImageView.setImageDrawable(getResources().getDrawable(R.drawable.drivespan));
            mMediaHomeImageView.setImageDrawable(getResources().getDrawable(R.drawable.mediahome));
            mConnectStatusTextview.setText(R.string.connected);

            // re-enable this button after 1s
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!this.cancel()) {
                        runOnUiThread(() -> mBtnToggle.setEnabled(true));
                    }
                }
            }, 1000);

            // if found host user last connected with, auto connect to latest host
            matchLastConnectHost();

            // startServer reads mInterfaceMask, so the mask has to be rebuilt from the preferences
            // before the next call.
            updateInterfaceConfig();

            startServer(mInterfaceMask);

            // The screen is kept on only while sharing is switched on; the unchecked branch clears
            // the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            ExternalADManager.getInstance().loadNativeAD(this, ExternalADManager.PositionNative.Common, null, mAdvContainer);

            Log.i(LOG_TAG, "/--- wifi sync toggle button unchecked ---/");

            stopConnect2DriveSpan();
            WebDavServer.getInstance().stopWebDavServer();

            mLvServerList.setVisibility(View.INVISIBLE);
            mToggleOff.setTextColor(getResources().getColor(R.color.text_black));
            mToggleOn.setTextColor(getResources().getColor(R.color.text_gray_dark));

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            try {
                // A disconnect happens only when the client reports a connection. The toggle is
                // then locked for 5 s, unless onDisconnect re-enables it sooner by replacing the
                // timer.
                if (mApplication.getClient().IsConnected()) {
                    disconnectCurrentConnection();
                    mBtnToggle.setEnabled(false);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (!this.cancel()) {
                                runOnUiThread(() -> mBtnToggle.setEnabled(true));
                            }
                        }
                    }, 5000);
                }
                mDriveSpanImageView.setImageDrawable(getResources().getDrawable(R.drawable.drivespan_disable));
                mMediaHomeImageView.setImageDrawable(getResources().getDrawable(R.drawable.mediahome_disable));
                mConnectStatusTextview.setText(R.string.connect_status_wait_for_connection);
                mPbSearchServer.setVisibility(View.GONE);
                // The REST server stops last, after the icons and status text have been reset to
                // the idle state.
                stopServer();
            } catch (ABClientException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setFont() {
        mToggleOn.setTypeface(mApplication.getTypeBold());
        mToggleOff.setTypeface(mApplication.getTypeBold());

        // The first prompt is bolded with the platform default face, while the toggle labels use
        // the application's bold typeface.
        TextView tv = findViewById(R.id.tv_main_activity_prompt1);
        tv.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Each receiver is created once and then registered on every call, and the connect and
     * discovery receivers are keyed by the application id; unRegisterReceivers relies on all four
     * existing.
     */
    private void registerReceivers() {
        if (mConnectReceiver == null) {
            mConnectReceiver = new ABConnectReceiver(mApplication.getAppId(), this);
        }
        mConnectReceiver.register(this);

        if (mDiscoveryReceiver == null) {
            mDiscoveryReceiver = new ABDiscoveryReceiver(mApplication.getAppId(), this);
        }
        mDiscoveryReceiver.register(this);

        if (mMessageReceiver == null) {
            mMessageReceiver = new ABMessageReceiver(this);
        }
        mMessageReceiver.register(this);

        if (mWifiReceiver == null) {
            mWifiReceiver = new WifiReceiver(this);
        }
        mWifiReceiver.register(this);
    }

    /**
     * Must only run after registerReceivers, which onCreate guarantees; it dereferences all four
     * receivers without null checks.
     */
    private void unRegisterReceivers() {
        mConnectReceiver.unregister(this);
        mDiscoveryReceiver.unregister(this);
        mMessageReceiver.unregister(this);
        mWifiReceiver.unregister(this);
    }

    /**
     * disconnect all connected connections
     *
     * @throws ABClientException
     */
    protected void disconnectCurrentConnection() throws ABClientException {
        disconnectCurrentConnection(false);
    }

    /**
     * @param release whether need update server status to [not connected] after disconnect
     */
    protected void disconnectCurrentConnection(boolean release) {
        // The id stays -1 when there is no current server or it is not marked connected, and later
        // steps skip the holder update for -1.
        int needReleasedServerId = -1;
        if (mApplication.server == null || !mApplication.server.getABServerInfo().isConnected()) {
            needReleasedServerId = -1;
        } else {
            needReleasedServerId = mApplication.server.getABServerInfo().getId();
        }
        // The row is shown as not connected before the client is asked to disconnect, so the list
        // reacts at once.
        updateAdapterUI(CustomServerInfo.ConnectStatus.NotConnected, needReleasedServerId);

        // The disconnect message is sent before Disconnect() so that it can still travel over the
        // open link.
        mWifiSyncServer.sendDisconnectMsg();
        try {
            Log.d(LOG_TAG, "invoke ABClient function Disconnect(), serverId #" + needReleasedServerId);
            mApplication.getClient().Disconnect();
        } catch (ABClientException e) {
            // if not connected, just unblock it
            synchronized (mDisconnectLock) {
                mDisconnectDone = true;
                mDisconnectLock.notifyAll();
            }
            // When the client says it was not connected at all, the holder's entry is marked not
            // connected here, since no disconnect will be reported for it.
            if (e.getType()==ABClientException.Type.NOT_CONNECTED) {
                if (mApplication.getClientHolder().getServer(needReleasedServerId) != null) {
                    mApplication.getClientHolder().getServer(needReleasedServerId).setIsConnected(false);
                }
            }
            Log.e(LOG_TAG, e.toString());
        }

        // force update this server's status to disconnected if the disconnect operation is re-triggered,
        // but NOT caused by action [onDisconnect]
        if (release && needReleasedServerId != -1) {
            if (mApplication.getClientHolder().getServer(needReleasedServerId) != null) {
                mApplication.getClientHolder().getServer(needReleasedServerId).setIsConnected(false);
            }
        }

        // release wake lock
        mWakeLockUtil.switchWakeLock(false);
        // Passing true to the UI update means no delayed REST server restart is scheduled after a
        // disconnect that this code started.
        mApplication.server = null;
        updateUIAfterDisconnectServerOrLost(true);
    }

    /**
     * Every UI change is posted to the UI thread, so this method can be called from callbacks and
     * worker threads. A list whose adapter is not a ServerListAdapter makes the cast fail, and the
     * ClassCastException is swallowed.
     */
    private void updateUIAfterDisconnectServerOrLost(boolean isDisconnectedByUser) {
        runOnUiThread(() -> {
            ctrlDisplayOfSearchServerPrompt();

            ListView list = (ListView) findViewById(R.id.lv_server_list);
            try {
                ServerListAdapter adapter = (ServerListAdapter) list.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // userguide view use the same data adapter with server list
                if (mUserGuideView != null) {
                    mUserGuideView.notifyMediaHomeDataChanged();
                }

                updateStatusInfo();

                if (!isDisconnectedByUser) {
                    // restart (only once) server after a while
                    new Handler().postDelayed(() -> {
                        if (mApplication.server == null && mBtnToggle.isChecked()) {
                            startServer(mInterfaceMask);
                        }
                    }, 2000);
                }
            } catch (ClassCastException e) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The order arguments place the products entry first (0), settings second (1) and feedback
        // last (2), regardless of the order of the add calls.
        menu.add(0, MENU_PREFERENCES, 1, R.string.action_settings);
        menu.add(0, MENU_EXPLORE_NERO_PRODUCTS, 0, R.string.common_explore_nero_products);
        menu.add(0, MENU_FEEDBACK, 2, R.string.common_feedback);

        return true;
    }

    /**
     * Each handled item only starts a screen, and the result always comes from the superclass,
     * including for unknown ids.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PREFERENCES:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            case MENU_EXPLORE_NERO_PRODUCTS:
                startActivity(new Intent(this, ExploreNeroProductsActivity.class));
                break;
            case MENU_FEEDBACK:
                CommonUtility.showFeedbackActivity(this);
                break;
            case MENU_REMOVE_ADV:
                startActivity(new Intent(this, ShopActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the remove-ads entry while ExternalADManager still reports ads as needed, and removes
     * it otherwise.
     */
    protected void showRemoveAdvOption(Menu menu) {
        if (ExternalADManager.getInstance().needShowAD()) {
            menu.add(0, MENU_REMOVE_ADV, 2, R.string.remove_ads);
        } else {
            menu.removeItem(MENU_REMOVE_ADV);
        }
    }

    /**
     * Connects to the given server on a new thread. At most one other connected server is dropped
     * first. mConnectingFlag stays set until onConnect() or onConnectError() runs, Connect()
     * throws or the connection test fails, and tap handlers ignore taps while it is set.
     */
    private void ConnectToServer(CustomServerInfo mediahome) {
        new Thread() {
            @Override
            public void run() {
                // Set again at the start of the thread; matchLastConnectHost has already claimed
                // it through compareAndSet. It is cleared by onConnect, onConnectError and the
                // error branches below.
                mConnectingFlag.set(true);
                Log.d(LOG_TAG, "ConnectToServer: 1. discconect other server");

                // 1. disconnect the first other connected server found
                int i = 0;
                // Only the first connected row other than the target is dropped, because of the
                // break below; the target itself is excluded through equals().
                while (i < mAdapter.getCount()) {
                    CustomServerInfo server = (CustomServerInfo) mAdapter.getItem(i);
                    if (server.getABServerInfo().isConnected() && !server.equals(mediahome)) {
                        try {
                            // The flag is cleared before the disconnect so that a true left over
                            // from an earlier disconnect cannot let the wait below pass early; the
                            // while loop also guards against spurious wakeups.
                            synchronized (mDisconnectLock) {
                                mDisconnectDone = false;
                            }
                            disconnectCurrentConnection();

                            // wait until onDisconnect() unblocks it
                            synchronized (mDisconnectLock) {
                                while (!mDisconnectDone) {
                                    mDisconnectLock.wait();
                                }
                            }
                        } catch (ABClientException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    i++;
                }

                // 2. show progress bar, wait for connection
                Log.d(LOG_TAG, "ConnectToServer: 2. update item UI to connecting");
                // The target row shows "connecting" from here until onConnect, onConnectError or
                // an error branch changes it.
                updateAdapterUI(CustomServerInfo.ConnectStatus.Connecting, mediahome.getABServerInfo().getId());

                // 3. test current connection, if the client turns out not connected, disconnect and reconnect
                if (mApplication.getClient().IsConnected()) {
                    try {
                        Log.d(LOG_TAG, "send test connection message.");
                        mApplication.getClient().SendText(mediahome.getABServerInfo().getId(), "test is connection message.");
                        mApplication.getClientHolder().setServerConnected(mediahome.getABServerInfo().getId());
                        onConnect(mediahome.getABServerInfo().getId());
                    } catch (ABClientException e) {
                        if (e.getType() == ABClientException.Type.NOT_CONNECTED) {
                            try {
                                Log.d(LOG_TAG, "ABClient is not connected, and invoke function disconnectCurrentConnection to disconnect.");
                                disconnectCurrentConnection();
                                // The retry runs on a new thread while mConnectingFlag is still
                                // set, so taps stay blocked through the second attempt.
                                ConnectToServer(mediahome);
                            } catch (ABClientException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // Any other send error ends the attempt: the flag is released and the
                            // row goes back to not connected.
                            Log.e(LOG_TAG, "device has connected to the server!");
                            e.printStackTrace();
                            mConnectingFlag.set(false);
                            updateAdapterUI(CustomServerInfo.ConnectStatus.NotConnected, mediahome.getABServerInfo().getId());
                        }
                    }
                } else {
                    // 4. real connecting operation
                    try {
                        Log.d(LOG_TAG, "ConnectToServer: 3. invoke ABClient function connect(), serverId #" + mediahome.getABServerInfo().getId());
                        // A successful Connect() only starts the attempt; the result arrives later
                        // through onConnect, onConnectError or onAuthenticationNeeded, and the
                        // flag stays set until then.
                        mApplication.getClient().Connect(mediahome.getABServerInfo().getId());
                    } catch (final ABClientException e) {
                        e.printStackTrace();
                        mConnectingFlag.set(false);
                        // 5. connecting error handling
                        runOnUiThread(() -> {
                            // resId only feeds the log line; only SERVER_NOT_AVAILABLE also shows
                            // a toast, built from the format string with the server's instance
                            // name.
                            int resId;
                            switch (e.getType()) {
                                case ALREADY_CONNECTED:
                                    resId = R.string.error_already_connected;
                                    break;
                                case GENERIC:
                                    resId = R.string.error_generic;
                                    break;
                                case INVALID_CONFIGURATION:
                                    resId = R.string.error_invalid_configuration;
                                    break;
                                case SERVER_NOT_AVAILABLE:
                                    resId = R.string.error_server_not_available;
                                    Toast.makeText(MainActivity.this, getString(R.string.error_server_not_available, mediahome.getABServerInfo().getInstanceName()), Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    resId = R.string.error_unknown;
                                    break;
                            }
                            Log.d(LOG_TAG, "ConnectToServer Exception: [" + mediahome.getABServerInfo().getInstanceName() + "]:" + getString(resId));
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * The change is always posted to the UI thread, so worker threads and callbacks can call this
     * freely.
     */
    private void updateAdapterUI(CustomServerInfo.ConnectStatus status, int serverId) {
        runOnUiThread(() -> mAdapter.setConnectStatus(status, serverId));
    }

    /**
     * Example: a press at 0 s shows the toast, and a press at 1.5 s exits. At 2 s the flag resets,
     * so a press at 2.5 s shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;

        Toast.makeText(this, getString(R.string.prompt_back), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    /**
     * Auto-connect needs a non-empty saved host, a row with that host, and a non-empty current
     * SSID equal to the saved one. If the SSID differs, no row qualifies and nothing happens.
     */
    private void matchLastConnectHost() {
        String lastConnectHost = mApplication.getSetting().getmLastConnectHost();
        String lastConnectSSID = mApplication.getSetting().getLastConnectSSID();
        String currentConnectSSID = getCurrentWifiSSID();

        if (mUserGuideView != null) {
            if (isWifiEnabled()) {
                mUserGuideView.setWifiStatus(currentConnectSSID, getWifiIp());
            } else {
                mUserGuideView.setWifiStatus("", null);
            }
        }

        // An empty saved host, which onTextMessage writes when unlinking, turns auto-connect off
        // until the next successful connect saves a host again.
        if (lastConnectHost.equals("")) {
            return;
        }

        for (int i = 0; i < mAdapter.getCount(); i++) {
            CustomServerInfo server = (CustomServerInfo) mAdapter.getItem(i);
            if (server.getABServerInfo().getHost().equals(lastConnectHost) && !currentConnectSSID.isEmpty() && currentConnectSSID.equals(lastConnectSSID)) {
                // compareAndSet claims the connecting flag before the thread starts, so two quick
                // calls from onServer and onResume cannot both start a connect.
                if (!server.getABServerInfo().isConnected() && mBtnToggle.isChecked() && mConnectingFlag.compareAndSet(false, true)) {
                    ConnectToServer(server);
                }
                break;
            }
        }
    }

    /**
     * Returns "" when there is no Wifi manager or connection info or any exception occurs;
     * otherwise it returns getSSID() exactly as reported.
     */
    private String getCurrentWifiSSID() {
        String SSID = "";

        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo mWifi = wifiManager.getConnectionInfo();
                if (mWifi != null) {
                    SSID = mWifi.getSSID();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return SSID;
    }

    /**
     * Returns null when Wi-Fi is not connected or the reported address is 0, which is the value
     * WifiInfo gives when no IPv4 address is assigned.
     */
    public String getWifiIp() {
        WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (isWifiEnabled()) {
            int ip = mainWifi.getConnectionInfo().getIpAddress();
            if (ip == 0) {
                return null;
            }
            return Utility.intToStringAddress(ip);
        }

        return null;
    }

    /**
     * True only when the Wi-Fi radio is enabled and the Wi-Fi network is connected. If
     * getNetworkInfo returns null, the NullPointerException is caught and the result is false.
     */
    public boolean isWifiEnabled() {
        try {
            WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (mainWifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                return networkInfo.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void OnServerMessage() {
    }

    @Override
    public void onConnect(int serverId) {
        Log.d(LOG_TAG, "Connected to server #" + serverId);
        // The flag is released first, so taps are accepted again even while the UI updates below
        // are still queued.
        mConnectingFlag.set(false);
        // update server status in list
        updateAdapterUI(CustomServerInfo.ConnectStatus.Connected, serverId);
        // There is no break, so if several rows shared the id the last one would become
        // mApplication.server.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (((CustomServerInfo) mAdapter.getItem(i)).getABServerInfo().getId() == serverId) {
                mApplication.server = (CustomServerInfo) mAdapter.getItem(i);
            }
        }

        runOnUiThread(() -> {
            String currentConnectSSID = getCurrentWifiSSID();
            if (mUserGuideView != null) {
                if (isWifiEnabled()) {
                    mUserGuideView.setWifiStatus(currentConnectSSID, getWifiIp());
                } else {
                    mUserGuideView.setWifiStatus("", null);
                }
            }

            // Rebuilds the options menu so that it matches the new connection state.
            invalidateOptionsMenu();
            ListView list = (ListView) findViewById(R.id.lv_server_list);
            try {
                ServerListAdapter adapter = (ServerListAdapter) list.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // userguide view use the same data adapter with server list
                if (mUserGuideView != null) {
                    mUserGuideView.notifyMediaHomeDataChanged();
                }

                // The host of the first connected row and the SSID read at the start of this
                // runnable are saved; matchLastConnectHost compares against them later.
                for (int i = 0; i < adapter.getCount(); i++) {
                    CustomServerInfo server = (CustomServerInfo) adapter.getItem(i);
                    if (server.getABServerInfo().isConnected()) {
                        setLastConnectHost(server.getABServerInfo().getHost());
                        setLastConnectSSID(currentConnectSSID);
                        break;
                    }
                }
                // The REST server is stopped once a server connection exists; it is started again
                // after a lost connection through updateUIAfterDisconnectServerOrLost(false).
                stopServer();
            } catch (ClassCastException e) {
            }
        });

        // Turned off again by disconnectCurrentConnection and onDestroy.
        mWakeLockUtil.switchWakeLock(true);
    }

    @Override
    public void onDisconnect(int serverId) {
        Log.d(LOG_TAG, "onDisconnect from server #" + serverId);
        // Re-enables the toggle at once and replaces the timer, which drops any pending re-enable
        // task such as the 5 s one set when the toggle was switched off.
        runOnUiThread(() -> {
            mBtnToggle.setEnabled(true);
            timer.cancel();
            timer = new Timer();
        });
        if (mApplication.server != null && serverId == mApplication.server.getABServerInfo().getId()) {
            mApplication.server = null;
        }

        // false schedules the delayed REST server restart, because this disconnect was reported
        // rather than started here.
        updateUIAfterDisconnectServerOrLost(false);
        // Wakes a ConnectToServer thread that is waiting to drop its previous server before it
        // connects to a new one.
        synchronized (mDisconnectLock) {
            mDisconnectDone = true;
            mDisconnectLock.notifyAll();
        }
    }

    @Override
    public void onConnectError(int serverId) {
        Log.d(LOG_TAG, "onConnectError from server #" + serverId);
        // The attempt is over: taps are accepted again, the row shows not connected, and the
        // passcode, which may have been wrong, is asked for again on the next tap.
        mConnectingFlag.set(false);
        updateAdapterUI(CustomServerInfo.ConnectStatus.NotConnected, serverId);
        mApplication.getClient().SetPasscode(serverId, null);
        if (mApplication.server != null && serverId == mApplication.server.getABServerInfo().getId()) {
            mApplication.server = null;
        }

        runOnUiThread(() -> Toast.makeText(MainActivity.this, R.string.error_connect, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onServer(ABServerInfo server) {
        Log.d(LOG_TAG, "onServer #" + server.getId());
        // A newly found server refreshes the list, the guide view and the status text, and may
        // start the auto-connect to the saved host.
        runOnUiThread(() -> {
            ctrlDisplayOfSearchServerPrompt();

            ListView list = (ListView) findViewById(R.id.lv_server_list);

            try {
                ServerListAdapter adapter = (ServerListAdapter) list.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // userguide view use the same data adapter with server list
                if (mUserGuideView != null) {
                    mUserGuideView.notifyMediaHomeDataChanged();
                }

                // if found host user last connected with, auto connect to latest host
                matchLastConnectHost();
                updateStatusInfo();
            } catch (ClassCastException e) {
            }
        });
    }

    @Override
    public void onServerLost(int id) {
        Log.d(LOG_TAG, "onServerLost server id #" + id);
        // Losing the current server runs a full disconnect, which schedules no restart. Losing any
        // other server only refreshes the UI, which does schedule the delayed restart check.
        if (mApplication.server != null && mApplication.server.getABServerInfo().getId() == id) {
            try {
                disconnectCurrentConnection();
            } catch (ABClientException e) {
                e.printStackTrace();
            }
        } else {
            updateUIAfterDisconnectServerOrLost(false);
        }
    }

    @Override
    public void onInCapabilityServer(ABServerInfo server) {
        // A single toast lasts only a few seconds, so a CountDownTimer shows it again on each 1 s
        // tick for 10 s and cancels it when it finishes.
        runOnUiThread(() -> {
            final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.version_not_compatible) + "\n" + getString(R.string.install_proposal), Toast.LENGTH_LONG);
            CountDownTimer toastCountDown = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                @Override
                public void onFinish() {
                    toast.cancel();
                }
            };

            toast.show();
            toastCountDown.start();
        });
    }

    @Override
    public void onApplicationChecked(int serverId, int applicationId, boolean checked) {
    }

    @Override
    public void onApplicationStarted(int serverId, int applicationId, boolean succeeded, int error) {
    }

    @Override
    public void onTextMessage(int serverId, int sessionId, String message) {
        try {
            // A true result from handleMessage is treated as an unlink request: the row goes to
            // not connected, the saved host and SSID are cleared and the client disconnects.
            if (mWifiSyncServer.handleMessage(getApplicationContext(), message)) {
                if (mApplication.server != null) {
                    updateAdapterUI(CustomServerInfo.ConnectStatus.NotConnected, mApplication.server.getABServerInfo().getId());
                }
                // Clearing the saved host makes matchLastConnectHost return early, so the same
                // server is not reconnected automatically.
                setLastConnectHost("");
                setLastConnectSSID("");
                if (mApplication.getClient().IsConnected()) {
                    disconnectCurrentConnection();
                }
                runOnUiThread(() -> {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (final WifiSyncException e) {
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show());
            e.printStackTrace();
        } catch (ABClientException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setLastConnectHost(String hostName) {
        mApplication.getSetting().setmLastConnectHost(hostName);
    }

    private void setLastConnectSSID(String ssid) {
        mApplication.getSetting().setmLastConnectSSID(ssid);
    }

    @Override
    public void onTransferRequest(int serverId, int transferId, String name, String mimeType, long size) {
        Log.d(LOG_TAG, "onTransferRequest: server = " + serverId + ", tid = " + transferId
                + ", name = " + name + ", mimeType = " + mimeType + ", size = " + size);
        try {
            // The acknowledgement is sent only after handleTransferRequest returns; a
            // WifiSyncException skips it and shows the error as a toast instead.
            mWifiSyncServer.handleTransferRequest(getApplicationContext(), serverId, transferId, name, mimeType, size);
            mApplication.getClient().SendTransferAck(true, transferId, 0);
        } catch (final WifiSyncException e) {
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show());
            Log.d(LOG_TAG, e.toString());
        } catch (ABClientException e) {
            Log.d(LOG_TAG, e.toString());
        }
    }

    @Override
    public void onTransferData(int serverId, int transferId, long offset, int size, final byte[] data) {
        Log.d(LOG_TAG, "onTransferData: server = " + serverId + ", tid = " + transferId
                + ", offset = " + offset + ", size = " + size);
        try {
            // The length passed on is data.length; the size argument is only logged.
            mWifiSyncServer.handleTransferData(getApplicationContext(), serverId, transferId, offset, data.length, data);
        } catch (WifiSyncException e) {
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show());
            Log.d(LOG_TAG, e.toString());
        }
    }

    @Override
    public void onProgressMessage(int serverId, int transferId, long totalBytes, long transferredBytes, long elapsedSeconds) {
    }

    @Override
    public void onHeartBeatTimeout(int serverId) {
        Log.d(LOG_TAG, "onHeartBeatTimeout id #" + serverId);
        // The server is removed from the client on a heartbeat timeout; any disconnect follow-up
        // comes through the client's own callbacks.
        mApplication.getClient().RemoveServer(serverId);
    }

    @Override
    public void onAuthenticationNeeded(int serverId) {
        Log.d(LOG_TAG, "onAuthenticationNeeded from server #" + serverId);
        // Asks for the passcode the PC shows and connects again with it; the row stays at
        // connecting meanwhile. Cancelling ends the attempt as a failed connect.
        runOnUiThread(() -> {
            final EditText passcode = new EditText(this);
            new AlertDialog.Builder(this).setTitle(R.string.kwiksync_passcode).setView(passcode)
                    .setPositiveButton(R.string.common_ok, (dialog, which) -> {
                        mApplication.getClient().SetPasscode(serverId, passcode.getText().toString());
                        try {
                            mApplication.getClient().Connect(serverId);
                        } catch (ABClientException e) {
                            onConnectError(serverId);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                    .setOnCancelListener(dialog -> onConnectError(serverId))
                    .show();
        });
    }

    private void ctrlDisplayOfSearchServerPrompt() {
        // With the toggle off nothing changes; with it on, the spinner shows only while the list
        // is empty.
        if (mBtnToggle.isChecked()) {
            // display search progress bar if servers have not been found yet after WifiSync function is switched to on
            if (mAdapter.getCount() > 0) {
                mPbSearchServer.setVisibility(View.GONE);
            } else {
                mPbSearchServer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStateChanged(NetworkInfo.State state) {
        Log.d(LOG_TAG, "wifi receiver onStateChanged state = " + state.toString());
        // Only CONNECTED starts discovery. Every other state clears the server list, stops
        // discovery and refreshes the UI, which also schedules the delayed REST server restart
        // check.
        switch (state) {
            case CONNECTED:
                mApplication.getClient().StartDiscovery();
                break;

            default:
                mApplication.getClient().RemoveServerList();
                mApplication.getClient().StopDiscovery();
                updateUIAfterDisconnectServerOrLost(false);
                break;
        }
    }

    /**
     * init when connected to the service
     *
     * @param service
     * @throws RemoteException
     */
    public void onConnectedService(IBinder service) throws RemoteException {
        mService = IBackgroundService.Stub.asInterface(service);

        // this is needed since the first intent sent by the service
        // might be received before this function on the service gets called
        updateStatusInfo();
    }

    @Override
    public void onRequestEvent(IRequestEvent event) {
        // Each path sets the decision on the event and then calls notifyAll under the event's
        // monitor, waking any thread waiting on it. When the activity is not running, access is
        // denied without a dialog.
        if (event instanceof AuthorizedRequestEvent) {
            final AuthorizedRequestEvent e = (AuthorizedRequestEvent) event;
            runOnUiThread(() -> {
                try {
                    if (!mActivityIsRunning) {
                        e.setIsAllowed(false);
                        synchronized (e) {
                            e.notifyAll();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.common_allow_access);
                        String usage = getString(R.string.common_allow_access_description);
                        // The description string carries an [IP] placeholder that is replaced with
                        // the requesting host address.
                        usage = usage.replace("[IP]", e.getHostAddress());
                        builder.setMessage(usage);
                        builder.setPositiveButton(R.string.common_allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                e.setIsAllowed(true);
                                synchronized (e) {
                                    e.notifyAll();
                                }
                            }
                        });

                        builder.setNegativeButton(R.string.common_donnot_allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                e.setIsAllowed(false);
                                synchronized (e) {
                                    e.notifyAll();
                                }
                            }
                        });
                        // Dismissing the dialog with back counts as a denial, so the waiting
                        // request is always answered.
                        builder.setOnCancelListener(dialog -> {
                            e.setIsAllowed(false);
                            synchronized (e) {
                                e.notifyAll();
                            }
                        });
                        builder.show();
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, ex.getMessage());
                }
            });
        }
    }

    private void bindAndStartService() {
        // Synchronizes on the activity, like startServer, stopServer and stopService, so binding
        // and server control calls do not interleave across threads.
        synchronized (this) {
            if (bindService()) {
                //
                // At this point we have successfully bound to the
                // service. This means that it might have been started.
                // To make sure that it gets started we send an intent;
                // if the service is running already this will be ignored.
                //
                Log.i(LOG_TAG, "Starting up service...");
                Intent startIntent = new Intent("com.obtazo.android.neroconnect.ACTION_START_SERVICE");
                startIntent.addCategory(getApplicationContext().getPackageName());
                startIntent.setPackage(getPackageName());
                mServiceComponent = Utility.startService(this, startIntent);
            }
        }
    }

    /**
     * If binding fails, mIsBound stays false and the next call tries again; the return value is
     * the bound state after this call.
     */
    public boolean bindService() {
        if (!mServiceStatus.mIsBound) {
            Log.i(LOG_TAG, "Binding service.");
            Intent bindIntent = new Intent("com.obtazo.android.neroconnect.ACTION_START_SERVICE");
            bindIntent.addCategory(getApplicationContext().getPackageName());
            bindIntent.setPackage(getPackageName());
            mServiceStatus.mIsBound = bindService(bindIntent, mConnection, BIND_AUTO_CREATE);
        } else {
            Log.i(LOG_TAG, "Service already bound.");
        }
        return mServiceStatus.mIsBound;
    }

    private void stopService() {
        synchronized (this) {
            Log.i(LOG_TAG, "Stopping the service...");
            // The stop intent targets the component returned when the service was started.
            stopService(new Intent().setComponent(mServiceComponent));
        }
    }

    public void unbindService() throws RemoteException {
        // Clearing mService together with the flag makes isServerRunning report false until the
        // service is bound again.
        if (mServiceStatus.mIsBound) {
            Log.i(LOG_TAG, "Unbinding service.");
            unbindService(mConnection);
            mServiceStatus.mIsBound = false;
            mService = null;
        } else {
            Log.i(LOG_TAG, "Service already unbound.");
        }
    }

    /**
     * show server info prompt message
     *
     * @param messageRes
     */
    private void showStatusMessage(final int messageRes) {
        mServerPrompt.setText(messageRes);
    }

    /**
     * draw some UI control based on current server status
     */
    public void updateStatusInfo() {

        // With the toggle off, only the idle message is shown; colours and the wake lock are left
        // unchanged.
        if (!mBtnToggle.isChecked()) {
            showStatusMessage(R.string.connect_status_wait_for_connection);
            return;
        }

        // show some connect guides
        if (mAdapter.getCount() > 0) {
            showStatusMessage(R.string.connect_instructions4);
            return;
        } else {
            // getServerStatus also stores the status and the USB flag in mServiceStatus, and the
            // initialized and stopped checks below read those stored values, so this call must
            // come first.
            int status = mServiceStatus.getServerStatus(mService);
            switch (status) {
                case BackgroundServiceStatus.DEFAULT_SERVER_STATUS:
                    showStatusMessage(R.string.connect_status_unitialized);
                    break;
                case ServerController.SERVER_STATE_INITIALIZING:
                    showStatusMessage(R.string.connect_status_initializing);
                    break;
                case ServerController.SERVER_STATE_STOP:
                    showStatusMessage(R.string.connect_status_stop);
                    break;
                case ServerController.SERVER_STATE_SHUTTING_DOWN:
                    showStatusMessage(R.string.connect_status_shutting_down);
                    break;
                case ServerController.SERVER_STATE_WAIT_FOR_NETWORK:
                    showStatusMessage(R.string.connect_status_wait_for_network);
                    break;
                case ServerController.SERVER_STATE_WAIT_FOR_CONNECTION:
                    showStatusMessage(R.string.connect_status_wait_for_connection);
                    break;
                case ServerController.SERVER_STATE_CONNECTED:
                    showStatusMessage(R.string.connect_status_connected);
                    break;
                case ServerController.SERVER_STATE_NETWORK_LOST:
                    showStatusMessage(R.string.connect_status_network_lost);
                    break;
            }
        }

        // Both labels are reset to the neutral colour first and then overridden for the stopped
        // and running cases; while the server is not yet initialized, they keep the neutral
        // colour.
        mToggleOn.setTextColor(getResources().getColor(R.color.connect_toggle_on_off));
        mToggleOff.setTextColor(getResources().getColor(R.color.connect_toggle_on_off));

        if (!mServiceStatus.isServerInitialized()) {
            Log.e(LOG_TAG, "server not initialized");
            releaseWakeLock();
        } else if (mServiceStatus.isServerStopped()) {
            Log.e(LOG_TAG, "server stopped");
            mToggleOff.setTextColor(getResources().getColor(R.color.text_black));
            mToggleOn.setTextColor(getResources().getColor(R.color.text_gray_dark));
            releaseWakeLock();
        } else {
            if (mServiceStatus.mIsUsbAutostartMode) {
                Log.e(LOG_TAG, "server in USB auto start mode");
            } else {
                Log.e(LOG_TAG, "server in manual start mode");
            }
            mToggleOff.setTextColor(getResources().getColor(R.color.text_gray_dark));
            mToggleOn.setTextColor(getResources().getColor(R.color.bg_blue));
            acquireWakeLock();
        }

    }

    private void releaseWakeLock() {
        // After release() the lock is checked again; a lock that is still held is only logged.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
            if (mWakeLock.isHeld()) {
                Log.w(LOG_TAG, "Failed to release lock.");
            }
        }
    }

    private void acquireWakeLock() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The screen-dim lock is taken only when the full wake lock preference is on; with it off,
        // a lock that is still held is released.
        if (prefs.getBoolean(getString(R.string.libneroconnect_pref_full_wakelock_key), false)) {
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        } else {
            releaseWakeLock();
        }
    }

    private void updateInterfaceConfig() {
        // The mask is rebuilt from zero each time, and each enabled interface adds its constant
        // once. The USB interface counts only when USB auto-connect is off, so with auto-connect
        // on, the USB preference is ignored.
        mInterfaceMask = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!prefs.getBoolean(getString(R.string.libneroconnect_pref_autoconnectUsb_key), false)) {
            if (prefs.getBoolean(getString(R.string.libneroconnect_pref_enableInterfaceUSB_key), false)) {
                mInterfaceMask += AbstractBackgroundService.SERVICE_INTERFACE_USB; // USB
            }
        }

        if (prefs.getBoolean(getString(R.string.libneroconnect_pref_enableInterfaceWiFi_key), false)) {
            mInterfaceMask += AbstractBackgroundService.SERVICE_INTERFACE_WIFI; // WiFi
        }

        if (prefs.getBoolean(getString(R.string.libneroconnect_pref_enableInterfaceBT_key), false)) {
            mInterfaceMask += AbstractBackgroundService.SERVICE_INTERFACE_BLUETOOTH; // Bluetooth
        }

        if (prefs.getBoolean(getString(R.string.libneroconnect_pref_enableInterfaceNConnect_key), false)) {
            mInterfaceMask += AbstractBackgroundService.SERVICE_INTERFACE_NEROCONNECT; // NConnect
        }
    }

    /**
     * Written only by updateInterfaceConfig and read by startServer and the delayed restart in
     * updateUIAfterDisconnectServerOrLost.
     */
    private int mInterfaceMask;

    public void startServer(int interfaceMask) {
        synchronized (this) {
            // When mService is null, this call only binds and starts the service and does not
            // start the REST server. When the service reports no hardware for the mask, only the
            // status text is refreshed.
            if (!mServiceStatus.isServerRunning(mService)) {
                Log.i(LOG_TAG, "Starting up REST server...");
                try {
                    if (mService == null) {
                        bindAndStartService();
                    } else if (mService.hasAvailableHardware(interfaceMask)) {
                        mService.startRestServer(interfaceMask);
                    } else {
                        updateStatusInfo();
                    }
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    public void stopServer() {
        synchronized (this) {
            // isServerRunning returns false when the service is unbound, null or unreachable, so
            // mService is non-null whenever stopRestServer is called.
            if (mServiceStatus.isServerRunning(mService)) {
                Log.i(LOG_TAG, "Stopping the REST server...");
                try {
                    mService.stopRestServer();
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    private void requestWriteExternalStoragePermission(final boolean fromToggle) {
        // Permission to access the External Storage is not yet granted.

        // Check if the user has previously denied this request or not.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The request code records whether the toggle asked, which decides whether
            // onRequestPermissionsResult sets the toggle back on.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    fromToggle ? REQUEST_WRITE_EXTERNAL_STORAGE_FROM_TOGGLE : REQUEST_WRITE_EXTERNAL_STORAGE);

        } else {
            // Request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    fromToggle ? REQUEST_WRITE_EXTERNAL_STORAGE_FROM_TOGGLE : REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE || requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_FROM_TOGGLE) {
            // Request for write external storage permission.
            Log.i(LOG_TAG, "Received response for write external storage permission request.");

            // Check if the required permissions have been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "SDK Read, Write access have been now been granted. Showing preview.");
                // After a 300 ms delay FileModificationService starts, and for a request from the
                // toggle the toggle is set back on, which runs onToggleChecked again with the
                // permission granted.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startService(new Intent(getApplicationContext(), FileModificationService.class));
                        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_FROM_TOGGLE) {
                            mBtnToggle.setChecked(true);
                        }
                    }
                }, 300);
            } else {
                Log.i(LOG_TAG, "SDK Read, Write access have been was NOT granted.");
                // A denial always leaves the toggle off, whichever request code was used.
                mBtnToggle.setChecked(false);
            }
        }
    }

    /**
     * Connecting stores the binder through onConnectedService and redraws the status. Losing the
     * service unbinds, which clears mService and the bound flag, and the redraw is posted to the
     * UI thread.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                Log.i(LOG_TAG, "Service connected.");
                onConnectedService(service);
                updateStatusInfo();
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            try {
                Log.i(LOG_TAG, "Service disconnected.");
                if (mServiceStatus.mIsBound && mService != null) {
                    unbindService();
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e.toString());
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    updateStatusInfo();
                }
            });
        }
    };

    /**
     * bound state and REST server status of the background service
     */
    class BackgroundServiceStatus {
        /**
         * Marks a status that was never read, used when the service is null or the remote call
         * fails; updateStatusInfo shows the uninitialized message for it.
         */
        private static final int DEFAULT_SERVER_STATUS = -2;

        private boolean mIsBound = false;

        private int mServerStatus = DEFAULT_SERVER_STATUS;

        private boolean mIsUsbAutostartMode;

        private boolean isServerStopped() {
            return ServerController.isStopped(mServerStatus);
        }

        private boolean isServerInitialized() {
            return ServerController.isInitialized(mServerStatus);
        }

        /**
         * Reads the status live instead of using the cached value, and returns false when unbound,
         * when the service is null or when the remote call throws.
         */
        private boolean isServerRunning(IBackgroundService service) {
            if (!mIsBound) {
                return false;
            }
            if (service == null) {
                return false;
            }
            boolean isServerStopped;
            try {
                isServerStopped = ServerController.isStopped(service.getRestServerStatus());
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to read server status to detect if it is running.");
                return false;
            }
            return !isServerStopped;
        }

        /**
         * The USB flag is read right after the status, and on a RemoteException both fall back to
         * their defaults. The cache is overwritten on every call, even with those defaults.
         */
        private int getServerStatus(IBackgroundService service) {
            int status = DEFAULT_SERVER_STATUS;
            boolean usbAutoStartMode = false;

            if (service != null) {
                try {
                    status = service.getRestServerStatus();
                    usbAutoStartMode = service.isUsbAutostartMode();
                } catch (RemoteException e) {
                    Log.w(LOG_TAG, "Failed to read server status.");
                    Log.e(LOG_TAG, e.getMessage());
                }
            }

            mServerStatus = status;
            mIsUsbAutostartMode = usbAutoStartMode;
            return status;
        }
    }

    private BroadcastReceiver mWiFiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Radio state changes are only logged; only network state changes refresh the SSID and
            // IP shown in the guide view.
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = mWifiManager.getWifiState();
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    Log.i(LOG_TAG, "WiFi enabled.");
                } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    Log.i(LOG_TAG, "WiFi disabled.");
                } else if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
                    Log.i(LOG_TAG, "WiFi not available.");
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                mUserGuideView.setWifiStatus(getCurrentWifiSSID(), getWifiIp());
            }
        }
    };

    private BroadcastReceiver mConnectServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent without an action is ignored. Every listed action except
            // ACTION_SERVER_FAILED leads to updateStatusInfo, which reads the current REST server
            // status from the service.
            if (action == null) {
                return;
            }
            Log.v(LOG_TAG, action + " received.");
            if (action.equals("com.obtazo.android.neroconnect.ACTION_INITIALZE_FAILED")) {
                updateStatusInfo();
            } else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVICE_STARTED")) {
                updateStatusInfo();
            } else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVICE_STOPPED")) {
                updateStatusInfo();
            } else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_STATE_CHANGED")) {
                updateStatusInfo();
            } else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_RESTART")) {
                updateStatusInfo();
            } else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_FAILED")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_TIMEOUT")) {
                updateStatusInfo();
            }  else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_INACTIVE")) {
                updateStatusInfo();
            }
        }
    };
}
