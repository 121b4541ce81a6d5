package com.obtazo.android.neroconnect.backgroundservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.backgroundservice.httpserver.HttpServer;
import com.obtazo.android.neroconnect.backgroundservice.interfacecontroller.BluetoothController;
import com.obtazo.android.neroconnect.backgroundservice.interfacecontroller.InterfaceController;
import com.obtazo.android.neroconnect.backgroundservice.interfacecontroller.InterfaceStatus;
import com.obtazo.android.neroconnect.backgroundservice.interfacecontroller.NeroConnPointController;
import com.obtazo.android.neroconnect.backgroundservice.interfacecontroller.UsbController;
import com.obtazo.android.neroconnect.backgroundservice.interfacecontroller.WifiController;
import com.obtazo.android.neroconnect.backgroundservice.ssdpserver.SsdpServer;
import com.obtazo.android.neroconnect.backgroundservice.ssdpserver.SsdpUtils;
import com.obtazo.android.neroconnect.neroconnect.NCUtils;
import com.obtazo.android.neroconnect.services.RootDeviceInfo;
import com.obtazo.android.webservice.ServiceActivityRegistrar;
import com.obtazo.android.webservice.ServiceManager;
import com.obtazo.android.webservice.exception.ServiceException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The server-controller controls the state of the server.
 *
 * Its major job is to ensure that the server will be stopped
 * after different circumstances like not being connected, network
 * loss.
 *
 */
public class ServerController implements ServiceActivityRegistrar {
    private static final String LOG_TAG = ServerController.class
            .getSimpleName();

    public static final int NETWORK_LOST_TIMEOUT_DEFAULT = 60;
    public static final int WAIT_FOR_CONNECTION_TIMEOUT_LIMIT_DEFAULT = 300;
    public static final int WAIT_FOR_NETWORK_TIMEOUT_DEFAULT = 60;

    public static final int WAIT_FOR_CONNECTION_TIMER = 60 * 1000; // ms

    public static final int SERVER_STATE_DEFAULT = -2;
    public static final int SERVER_STATE_UNINITIALIZED = -2;
    public static final int SERVER_STATE_INITIALIZING = -1;
    public static final int SERVER_STATE_STOP = 0;
    public static final int SERVER_STATE_SHUTTING_DOWN = 2;
    public static final int SERVER_STATE_WAIT_FOR_NETWORK = 3;
    public static final int SERVER_STATE_WAIT_FOR_CONNECTION = 4;
    public static final int SERVER_STATE_CONNECTED = 5;
    public static final int SERVER_STATE_NETWORK_LOST = 6;

    private int mServerState = SERVER_STATE_UNINITIALIZED;

    private AbstractBackgroundService mBackgroundService;
    private Context mContext;
    private Handler mBgHandler;

    private ServiceManager mServiceManager;

    private InterfaceController.Master mInterfaceMaster;

    private SsdpServer mSsdpServer;

    private HttpServer mHttpServer;

    private static HttpContext sHttpContext = new BasicHttpContext();

    static {
        sHttpContext.setAttribute("http.socket.timeout", 30000);
        sHttpContext.setAttribute("http.connection.timeout", 10000);
    }

    private HttpClient mHttpClient;

    // Network is available...
    private boolean mNetworkAvailable = false;

    // We keep track of the current time, in order to show
    // the user in case of timeouts how long they had been
    // waiting / or the server has not been available.
    private long mWaitForNetworkStartTime = System.currentTimeMillis();
    private long mNetworkLostStartTime = System.currentTimeMillis();
    private long mSsdpScanStartTime = System.currentTimeMillis();

    // Do not allow the scan to take longer as the number
    // of seconds set here. If it is negative, the scan happens
    // infinitly.
    public int mWaitForConnectionTimeoutLimit =
            WAIT_FOR_CONNECTION_TIMEOUT_LIMIT_DEFAULT;

    public boolean mWaitForConnectionTimeoutDisabled = false;

    /**
     * If the network is lost and cannot be restored after these
     * seconds, the server will be shut down. If negative, the
     * network-lost state will not timeout.
     *
     * The default value for this timeout (in sec) is set here.
     */
    private int mNetworkLostTimeout = NETWORK_LOST_TIMEOUT_DEFAULT;

    private int mWaitForNetworkTimeout = WAIT_FOR_NETWORK_TIMEOUT_DEFAULT;

    /**
     * The Handler which runs on the messageHandler-Thread.
     *
     * The handler messages emitted from the server handler for different
     * events, like Init with the different possibilities, life-cycle
     * changes like wait for network, wait for connection, connected,
     * shutting down....
     */
    private Handler mHandler;

    private HandlerThread handlerThread;

    // Preferences keep listeners only weakly, so a strong reference is held here.
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;

    public static final int MSG_NOTIFY_UPDATE_POWER_STATE = 200;
    public static final int MSG_NOTIFY_UPDATE_USB_STATE = 201;
    public static final int MSG_NOTIFY_UPDATE_WIFI_STATE = 204;

    public static final int MSG_NOTIFY_WAIT_FOR_CONNECTION_TIMEOUT = 8;
    public static final int MSG_NOTIFY_NETWORK_DISABLED = 14;
    public static final int MSG_NOTIFY_SERVER_CONNECTED = 11;
    public static final int MSG_NOTIFY_SERVER_STOPPED = 2;

    // Own messages - external
    public static final int MSG_TRIGGER_NETWORK_LOST_TIMEOUT = 9;
    public static final int MSG_TRIGGER_NETWORK_AVAILABLE = 4;
    public static final int MSG_TRIGGER_NETWORK_DROPPED = 3;
    public static final int MSG_TRIGGER_START_INITIALIZATION = 990;
    public static final int MSG_TRIGGER_ACTIVATE_SERVER = 0;
    public static final int MSG_TRIGGER_STOP_SERVER = 1;
    public static final int MSG_TRIGGER_RESTART_SERVER = 13;
    public static final int MSG_TRIGGER_WAIT_FOR_CONNECTION_STATE_ABORT = 12;
    public static final int MSG_TRIGGER_WAIT_FOR_NETWORK_TIMEOUT = 6;

    // Own messages - internal
    public static final int MSG_NOTIFY_INITIALIZED = 991;
    public static final int MSG_NOTIFY_INITIALIZE_FAILED = 992;

    /// The interface mask requested for the next server start.
    private int mConfiguredInterfacesMask;

    /// The current mask with enabled interfaces.
    private int mInterfacesMask;

    private int mPort;
    private InetAddress mSsdpAddress;

    // If this flag is set, the server has to start checking USB autostart
    private boolean mCheckUsbAutostart = true;

    // If this flag is set, the server has been activated
    // via the USB cable plugged in and the USB autostart enabled.

    private boolean mUsbAutostartMode;

    private boolean mUsbIsPlugged = false;

    private Vector<InetAddress> mAllowedInterfaces
            = new Vector<InetAddress>();

    public class ServerStateControlerException extends Exception {

        ServerStateControlerException(String message) {
            super(message);
        }

        ServerStateControlerException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private Exception mLastServerException;

    // This has to be called immediatly, as its used for quering the error.
    public Exception getLastServerException() {
        return this.mLastServerException;
    }

    private void debugIncommingMessage(int event) {
        Log.d(LOG_TAG,"Received "+messageName(event)+" in "+
          getStateName());
    }

    private void warnAboutMessage(int event) {
        Log.w(LOG_TAG,"Received invalid "+messageName(event)+" in "+
            getStateName());
    }

    // Readable name of a message
    private String messageName(int msg) {
        String name;
        switch(msg) {
            case MSG_TRIGGER_ACTIVATE_SERVER:
                name = "TRIGGER_START_SERVER"; break;
            case MSG_TRIGGER_STOP_SERVER:
                name = "TRIGGER_STOP_SERVER"; break;
            case MSG_NOTIFY_SERVER_STOPPED:
                name = "NOTIFY_SERVER_STOPPED"; break;
            case MSG_TRIGGER_NETWORK_LOST_TIMEOUT:
                name = "TRIGGER_NETWORK_LOST_TIMEOUT"; break;
            case MSG_TRIGGER_NETWORK_DROPPED:
                name = "TRIGGER_NETWORK_DROPPED"; break;
            case MSG_TRIGGER_NETWORK_AVAILABLE:
                name = "TRIGGER_NETWORK_AVAILABLE"; break;
            case MSG_TRIGGER_WAIT_FOR_NETWORK_TIMEOUT:
                name = "TRIGGER_WAIT_FOR_NETWORK_TIMEOUT"; break;
            case MSG_NOTIFY_WAIT_FOR_CONNECTION_TIMEOUT:
                name = "NOTIFY_WAIT_FOR_CONNECTION_TIMEOUT"; break;
            case MSG_NOTIFY_SERVER_CONNECTED:
                name = "NOTIFY_SERVER_CONNECTED"; break;
            case MSG_NOTIFY_NETWORK_DISABLED:
                name = "NOTIFY_NETWORK_DISABLED"; break;
            case MSG_NOTIFY_UPDATE_POWER_STATE:
                name = "UPDATE_POWER_STATE"; break;
            case MSG_NOTIFY_UPDATE_USB_STATE:
                name = "UPDATE_USB_STATE"; break;
            case MSG_NOTIFY_UPDATE_WIFI_STATE:
                name = "UPDATE_WIFI_STATE"; break;
            case MSG_TRIGGER_RESTART_SERVER:
                name = "TRIGGER_RESTART_SERVER"; break;
            case MSG_TRIGGER_WAIT_FOR_CONNECTION_STATE_ABORT:
                name = "TRIGGER_WAIT_FOR_CONNECTION_STATE_ABORT"; break;
            case MSG_TRIGGER_START_INITIALIZATION:
                name = "TRIGGER_START_INITIALIZATION"; break;
            case MSG_NOTIFY_INITIALIZE_FAILED:
                name = "NOTIFY_INITIALIZE_FAILED"; break;
            case MSG_NOTIFY_INITIALIZED:
                name = "NOTIFY_INITIALIZED"; break;
            default:
                name = "trigger#"+msg; break;
        }
        return name;
    }

    private String getStateName() {
        String name;
        switch (mServerState) {
            case SERVER_STATE_UNINITIALIZED:
                name = "UNINITIALIZED";break;
            case SERVER_STATE_INITIALIZING:
                name = "INITIALIZING";break;
            case SERVER_STATE_STOP:
                name = "STOP";break;
            case SERVER_STATE_WAIT_FOR_NETWORK:
                name = "WAIT_FOR_NETWORK"; break;
            case SERVER_STATE_WAIT_FOR_CONNECTION:
                name = "WAIT_FOR_CONNECTION"; break;
            case SERVER_STATE_CONNECTED:
                name = "CONNECTED"; break;
            case SERVER_STATE_NETWORK_LOST:
                name = "NETWORK_LOST"; break;
            case SERVER_STATE_SHUTTING_DOWN:
                name = "SHUTTING_DOWN"; break;
            default:
                name = "state#"+mServerState; break;
        }
        return name;
    }

    ServerController(AbstractBackgroundService service,
            ServiceManager manager) {

        SharedPreferences.OnSharedPreferenceChangeListener prefListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences
                    prefs, String key) {
                if (mContext.getString(
                            R.string.libneroconnect_pref_autoconnectUsb_key).equals(key) &&
                        isEnabledAutostartUSB()) {

                    mCheckUsbAutostart = true;
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_NOTIFY_UPDATE_USB_STATE);
                    } else {
                        Log.w(LOG_TAG,"Missing handler for message");
                    }
                }
            }
        };

        PreferenceManager.getDefaultSharedPreferences(
                service.getApplicationContext()).registerOnSharedPreferenceChangeListener(
                    prefListener
                );
        mPrefListener = prefListener;

        mBackgroundService = service;
        mContext = mBackgroundService.getApplicationContext();
        mBgHandler = mBackgroundService.getHandler();

        mServiceManager = manager;

        startInterfaceController();

        handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();

        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                synchronized(ServerController.this) {
                    if (mHandler == null)
                        return;
                    debugIncommingMessage(msg.what);

                    /* extra code, always executed, on some messages... */

                    switch(msg.what) {
                        case MSG_NOTIFY_UPDATE_POWER_STATE:
                            // Power state updates are not handled any further.
                            return;
                        case MSG_NOTIFY_UPDATE_WIFI_STATE:
                            mInterfaceMaster.notifyWifiEnabledChanged(
                                    ServerController.this.mBackgroundService.
                                    isWifiEnabled());
                            break;
                        case MSG_NOTIFY_UPDATE_USB_STATE:
                        {
                            boolean isPlugged =
                                ServerController.this.mBackgroundService.
                                isUsbPluggedIn();

                            Log.v(LOG_TAG, "USB is plugged? "+isPlugged);

                            if (isPlugged != mUsbIsPlugged) {
                                Log.v(LOG_TAG, "USB has changed - plugged: "+
                                        isPlugged+
                                        "("+mUsbIsPlugged+")");
                                mUsbIsPlugged = isPlugged;

                                mCheckUsbAutostart = true;
                                mInterfaceMaster.notifyUsbChanged(
                                    mUsbIsPlugged
                                );
                            }
                        }
                        break;
                    }
                    /* Now, the "high level" part, the states... */

                    /**
                     * Network state change handling
                     */
                    switch (msg.what) {
                        case MSG_TRIGGER_NETWORK_AVAILABLE:
                        {
                            mNetworkAvailable = true;

                            SharedPreferences sharedPref =
                                PreferenceManager.getDefaultSharedPreferences(
                                    mContext.getApplicationContext());

                            mPort = Integer.parseInt(
                                sharedPref.getString(
                                    mContext.getString(
                                        R.string.libneroconnect_pref_httpPort_key),
                                    mContext.getString(
                                        R.string.libneroconnect_pref_httpport_default
                                        )
                                    )
                            );
                        }
                        break;
                        case MSG_TRIGGER_NETWORK_DROPPED:
                        {
                            mNetworkAvailable = false;
                            break;
                        }
                    }

                    switch (mServerState) {
                        case SERVER_STATE_UNINITIALIZED:
                            if (msg.what == MSG_TRIGGER_START_INITIALIZATION) {
                                enterServerInitializing();
                            } else {
                                propagateState();
                            }
                        break;
                        case SERVER_STATE_INITIALIZING:
                            switch (msg.what) {
                                case MSG_NOTIFY_INITIALIZED:
                                    enterServerStop();
                                break;
                                case MSG_NOTIFY_INITIALIZE_FAILED:
                                    reEnterServerInitial();
                                    ServerController.this.mBackgroundService.
                                       onServerInitializeFailedEvent();
                                break;
                            }
                        break;
                        case SERVER_STATE_STOP:
                            switch (msg.what) {
                                case MSG_TRIGGER_ACTIVATE_SERVER:
                                    {
                                    // Argument = interface mask
                                        mConfiguredInterfacesMask =
                                            msg.arg1;
                                        enterServerWaitingForNetwork(false);
                                    }
                                    break;
                                case MSG_NOTIFY_UPDATE_USB_STATE:
                                    checkUsbAutostart();
                                    break;
                                case MSG_TRIGGER_STOP_SERVER:
                                    propagateState();
                                break;
                            }
                        break;
                        case SERVER_STATE_SHUTTING_DOWN:
                            switch (msg.what) {
                                case MSG_TRIGGER_STOP_SERVER:
                                    propagateState();
                                break;
                                case MSG_NOTIFY_SERVER_STOPPED:

                                    enterServerStop();
                                break;
                                case MSG_NOTIFY_UPDATE_USB_STATE:
                                    Log.w(LOG_TAG,"USB changed - handle later "+
                                            "when entered STOP state.");
                                    sendEmptyMessageDelayed(
                                            MSG_NOTIFY_UPDATE_USB_STATE,
                                            100);

                                   break;
                            }
                        break;
                        case SERVER_STATE_WAIT_FOR_NETWORK:
                        {
                            switch(msg.what) {
                                case MSG_TRIGGER_ACTIVATE_SERVER:
                                    propagateState();
                                break;
                                /**
                                 * Stopping the server in each case.
                                 */
                                case MSG_TRIGGER_STOP_SERVER:
                                    enterServerShuttingDown(msg.arg1);
                                break;
                                case MSG_TRIGGER_RESTART_SERVER:
                                    propagateState();
                                break;
                                /**
                                 * Network handling
                                 */
                                case MSG_TRIGGER_NETWORK_DROPPED:
                                    propagateState();
                                break;
                                case MSG_TRIGGER_NETWORK_AVAILABLE:
                                    try {
                                        if (mNetworkAvailable) {
                                            enterServerWaitingForConnection();
                                        }
                                    } catch (ServerStateControlerException e) {
                                        // Let the service handle the error.
                                        ServerController.this.mBackgroundService.
                                        onServerFailedEvent();

                                        Log.w(LOG_TAG,"Failed to start waiting for connection: "+
                                            e.getLocalizedMessage());
                                        e.printStackTrace();
                                        enterServerShuttingDown(0);
                                    }
                                break;
                                case MSG_TRIGGER_WAIT_FOR_NETWORK_TIMEOUT:
                                    deactivateInactiveServer();
                                break;
                                /**
                                 * Server life-cycle
                                 */
                                case MSG_NOTIFY_SERVER_STOPPED:
                                    warnAboutMessage(msg.what);
                                    enterServerShuttingDown(0);
                                break;
                                case MSG_NOTIFY_WAIT_FOR_CONNECTION_TIMEOUT:
                                case MSG_TRIGGER_NETWORK_LOST_TIMEOUT:
                                case MSG_TRIGGER_WAIT_FOR_CONNECTION_STATE_ABORT:
                                    warnAboutMessage(msg.what);
                                    enterServerShuttingDown(0);
                                break;
                                default:
                                /**
                                 * Ignore server messages when a state hasn't
                                 * been entered.
                                 */
                                break;
                            }
                        }
                        break;
                        case SERVER_STATE_WAIT_FOR_CONNECTION:
                        {
                            /**
                              * Enabling a stop-trigger in this state
                              */
                            switch(msg.what) {
                                /**
                                 * Stop server
                                 */
                                case MSG_TRIGGER_STOP_SERVER:
                                    enterServerShuttingDown(msg.arg1);
                                break;
                                case MSG_TRIGGER_RESTART_SERVER:
                                    enterServerRestart();
                                break;
                                // We were waiting for a connection and the desired
                                // interface has changed/lost.
                                case MSG_TRIGGER_NETWORK_DROPPED:
                                    stopScanning();
                                    enterServerWaitingForNetwork(mUsbAutostartMode);
                                break;

                                /**
                                 * Server life cycle
                                 */
                                case MSG_NOTIFY_SERVER_CONNECTED:
                                    enterServerConnected();
                                break;
                                case MSG_NOTIFY_SERVER_STOPPED:
                                case MSG_TRIGGER_WAIT_FOR_NETWORK_TIMEOUT:
                                case MSG_TRIGGER_NETWORK_LOST_TIMEOUT:
                                    warnAboutMessage(msg.what);
                                    enterServerShuttingDown(0);
                                break;
                                // waiting for connection timed out
                                case MSG_NOTIFY_WAIT_FOR_CONNECTION_TIMEOUT:
                                    receivedConnectionTimeoutMessage(false);
                                break;
                                case MSG_TRIGGER_WAIT_FOR_CONNECTION_STATE_ABORT:
                                    receivedConnectionTimeoutMessage(true);
                                break;
                                case MSG_TRIGGER_NETWORK_AVAILABLE:
                                    propagateState();
                                break;
                                case MSG_NOTIFY_NETWORK_DISABLED:
                                    enterServerShuttingDown(0);
                                break;
                            }
                        }
                        break;
                        case SERVER_STATE_CONNECTED:
                        {
                            /**
                              * Enabling a stop-trigger in this state
                              */
                            switch(msg.what) {
                                case MSG_TRIGGER_STOP_SERVER:
                                    enterServerShuttingDown(msg.arg1);
                                break;
                                case MSG_TRIGGER_RESTART_SERVER:
                                    enterServerRestart();
                                break;
                                case MSG_TRIGGER_NETWORK_DROPPED:
                                    enterServerNetworkLost();
                                break;
                                case MSG_NOTIFY_SERVER_CONNECTED:
                                    propagateState();
                                break;
                                /**
                                 * Ignore the network available, the server is
                                 * connected and good.
                                 */
                                case MSG_TRIGGER_NETWORK_AVAILABLE:
                                break;
                                case MSG_NOTIFY_SERVER_STOPPED:
                                case MSG_TRIGGER_WAIT_FOR_NETWORK_TIMEOUT:
                                case MSG_NOTIFY_WAIT_FOR_CONNECTION_TIMEOUT:
                                case MSG_TRIGGER_NETWORK_LOST_TIMEOUT:
                                case MSG_TRIGGER_WAIT_FOR_CONNECTION_STATE_ABORT:
                                    warnAboutMessage(msg.what);
                                    enterServerShuttingDown(0);
                                break;
                                case MSG_NOTIFY_NETWORK_DISABLED:
                                    /**
                                     * If the local interface has disabled itself
                                     * shut down gracefully.
                                     */
                                    enterServerShuttingDown(0);
                                break;
                            }
                        } break;
                        case SERVER_STATE_NETWORK_LOST:
                            switch (msg.what) {
                                case MSG_NOTIFY_NETWORK_DISABLED:
                                    enterServerShuttingDown(0);
                                break;
                                case MSG_TRIGGER_STOP_SERVER:
                                    enterServerShuttingDown(msg.arg1);
                                break;
                                /**
                                 * We are waiting for the network lost timeout
                                 * and a new network got available.
                                 */
                                case MSG_TRIGGER_NETWORK_AVAILABLE:
                                    enterServerConnected();
                                break;

                                case MSG_TRIGGER_NETWORK_DROPPED:
                                    propagateState();
                                break;
                                case MSG_NOTIFY_SERVER_STOPPED:
                                case MSG_TRIGGER_WAIT_FOR_NETWORK_TIMEOUT:
                                case MSG_NOTIFY_WAIT_FOR_CONNECTION_TIMEOUT:
                                case MSG_TRIGGER_WAIT_FOR_CONNECTION_STATE_ABORT:
                                    warnAboutMessage(msg.what);
                                    enterServerShuttingDown(0);
                                break;
                                case MSG_TRIGGER_NETWORK_LOST_TIMEOUT:
                                /**
                                 * Getting the network-lost-timeout
                                 * messgae within the refresh state
                                 * the server didn't get its network available,
                                 * so forcing a state-change
                                 */
                                    deactivateInactiveServer();
                                break;
                            }
                        break;
                    }
                }
            }
        };
    }

    public void onDestroy() {
        synchronized(this) {
            if ( !(isStopped())) {
                cleanupStateTimersAndWakelock();
                cleanupInterfaceLock();

                stopServer();

                mServerState = SERVER_STATE_STOP;
            }

            stopInterfaceController();

            PreferenceManager.getDefaultSharedPreferences(mContext)
                .unregisterOnSharedPreferenceChangeListener(mPrefListener);
            mPrefListener = null;

            mBackgroundService = null;
            mContext = null;
            mBgHandler = null;
            mServiceManager = null;

            mHandler = null;

            handlerThread.quit();
            handlerThread = null;
        }
    }

    public boolean sendMessage(Message msg) {
        synchronized(this) {
            if (mHandler == null)
                return false;

            return mHandler.sendMessage(msg);
        }
    }
    public boolean sendMessage(int what, Object obj) {
        synchronized(this) {
            if (mHandler == null)
                return false;

            Message msg = Message.obtain(mHandler, what, obj);
            return mHandler.sendMessage(msg);
        }
    }
    public boolean sendMessage(int what, int arg1, int arg2) {
        synchronized(this) {
            if (mHandler == null)
                return false;

            Message msg = Message.obtain(mHandler, what, arg1, arg2);
            return mHandler.sendMessage(msg);
        }
    }
    public boolean sendEmptyMessage(int what) {
        synchronized(this) {
            if (mHandler == null)
                return false;
            return mHandler.sendEmptyMessage(what);
        }
    }

    public static boolean isStopped(int state) {
        return state == SERVER_STATE_STOP || state == SERVER_STATE_UNINITIALIZED ||
                state == SERVER_STATE_INITIALIZING;
    }
    public boolean isStopped() {
        synchronized(this) {
            return isStopped(this.mServerState);
        }
    }
    public static boolean isInitialized(int state) {
        return state != SERVER_STATE_UNINITIALIZED &&
            state != SERVER_STATE_INITIALIZING;
    }
    public boolean isInitialized() {
        synchronized(this) {
            return isInitialized(this.mServerState);
        }
    }
    public int getCurrentState() {
        synchronized(this) {
            return this.mServerState;
        }
    }
    public boolean isUsingSsdp() {
        synchronized(this) {
            if (mSsdpServer != null)
                return true;
            return false;
        }
    }

    public boolean isScanning() {
        synchronized(this) {
            if (mServerState == SERVER_STATE_WAIT_FOR_CONNECTION &&
                mSsdpServer != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void abortScan() {
        synchronized(this) {
            if (isScanning()) {

                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_TRIGGER_WAIT_FOR_CONNECTION_STATE_ABORT);
                } else {
                    Log.w(LOG_TAG, "Missing handler for message");
                }
            }
        }
    }


    // state handling.

    protected void reEnterServerInitial() {
        cleanupStateTimersAndWakelock();
        cleanupInterfaceLock();

        enterState(SERVER_STATE_UNINITIALIZED);
    }

    private void enterServerInitializing() {
        mUsbAutostartMode = false;

        cleanupStateTimersAndWakelock();
        cleanupInterfaceLock();

        enterState(SERVER_STATE_INITIALIZING);

        new Thread(new Runnable() {
            public void run() {
                try {
                    ServerController.this.mBackgroundService.initializeServices();
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_NOTIFY_INITIALIZED);
                    } else {
                        Log.w(LOG_TAG,"Missing handler for message");
                    }
                } catch (ServiceException se) {
                    // Init failed, the exception has to be handled.
                    Log.e(LOG_TAG, se.getLocalizedMessage());
                    se.printStackTrace();

                    Log.i(LOG_TAG,"Initialize failed ("+getStateName()+"):"+
                        se.getLocalizedMessage());

                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_NOTIFY_INITIALIZE_FAILED);
                    } else {
                        Log.w(LOG_TAG,"Missing handler for message");
                    }
                }
            }
        }).start();
    }


    private void enterServerStop() {
        // Remember the previous state
        int oldState = mServerState;

        cleanupStateTimersAndWakelock();
        cleanupInterfaceLock();

        enterState(SERVER_STATE_STOP);

        if (oldState == SERVER_STATE_INITIALIZING) {
            // Check the USB autostart on next WORK-ITEM....
            mCheckUsbAutostart = true;
        } else {
            mInterfaceMaster.disableInterfaces(mInterfacesMask);
            mBgHandler.sendEmptyMessage(AbstractBackgroundService.MSG_SERVER_STOPPED);
        }

        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_NOTIFY_UPDATE_USB_STATE);
            mHandler.sendEmptyMessage(MSG_NOTIFY_UPDATE_WIFI_STATE);
        } else {
            Log.w(LOG_TAG,"Missing handler for message");
        }

    }

    private void enterServerShuttingDown(int checkAutostart) {
        mCheckUsbAutostart = (checkAutostart != 0);

        mUsbAutostartMode = false;

        cleanupStateTimersAndWakelock();
        cleanupInterfaceLock();

        enterState(SERVER_STATE_SHUTTING_DOWN);

        stopServer();

        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_NOTIFY_SERVER_STOPPED);
        } else {
            Log.w(LOG_TAG,"Missing handler for message");
        }
    }

    private void enterServerRestart() {
        mBackgroundService.onServerRestartEvent();

        enterServerWaitingForNetwork(this.mUsbAutostartMode);
    }

    private int getConfiguredInterfacesMaskFromPrefs() {
        Log.v(LOG_TAG, "Get interface mask from preferences.");

        SharedPreferences sharedPref = PreferenceManager.
            getDefaultSharedPreferences(mContext.getApplicationContext());

        Log.v(LOG_TAG, "Get interface mask from preferences.");

        boolean useUsb = sharedPref.getBoolean(
            mContext.getString(R.string.libneroconnect_pref_enableInterfaceUSB_key),
            false);

        boolean useWifi = sharedPref.getBoolean(
            mContext.getString(R.string.libneroconnect_pref_enableInterfaceWiFi_key),
            false);

        boolean useBluetooth = sharedPref.getBoolean(
            mContext.getString(R.string.libneroconnect_pref_enableInterfaceBT_key),
            false);

        boolean useNeroConnect = sharedPref.getBoolean(
            mContext.getString(R.string.libneroconnect_pref_enableInterfaceNConnect_key),
            false);

        Log.v(LOG_TAG,"pref: USB("+useUsb+") WiFi("+useWifi+") BT("+useBluetooth+") NeroConnect("+useNeroConnect+")");

        int interfacesMask = 0;

        // 1 = USB, 2 = WiFi, 4 = Bluetooth, 8 = NeroConnect
        if (useUsb)
            interfacesMask|=InterfaceController.INTERFACE_USB;
        if (useWifi)
            interfacesMask|=InterfaceController.INTERFACE_WIFI;
        if (useBluetooth)
            interfacesMask|=InterfaceController.INTERFACE_BLUETOOTH;
        if (useNeroConnect)
            interfacesMask|=InterfaceController.INTERFACE_NEROCONNECT;

        return interfacesMask;
    }

    private void enterServerWaitingForNetwork(boolean usbAutoStart) {
        mUsbAutostartMode = usbAutoStart;

        cleanupStateTimersAndWakelock();
        cleanupInterfaceLock();

        // Just make sure, we are stopping the server here
        stopServer();

        mInterfacesMask = mConfiguredInterfacesMask;

        Log.i(LOG_TAG, "Start server for interface mask: "+
                mInterfacesMask);

        int interfaceStartMaskFailed = 0;

        // start the configured interfaces
        interfaceStartMaskFailed = mInterfaceMaster.enableInterfaces(
                mInterfacesMask);

        mWaitForNetworkStartTime = System.currentTimeMillis();

        SharedPreferences sharedPref = PreferenceManager.
         getDefaultSharedPreferences(mContext.getApplicationContext());
        int timeout =
        Integer.parseInt(sharedPref.getString(
             mContext.getString(R.string.libneroconnect_pref_networktimeout_key),
             mContext.getString(R.string.libneroconnect_pref_networktimeout_default)));

        mWaitForNetworkTimeout = timeout;

        if (timeout >= 0) {
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(
                        MSG_TRIGGER_WAIT_FOR_NETWORK_TIMEOUT,
                        timeout*1000);
            } else {
                Log.w(LOG_TAG,"Missing handler for message");
            }
        }

        enterState(SERVER_STATE_WAIT_FOR_NETWORK);

        updateControllerNetworkStatus(interfaceStartMaskFailed, null, false);
    }

    private void enterServerWaitingForConnection() throws ServerStateControlerException {
        cleanupStateTimersAndWakelock();
        cleanupInterfaceLock();

        mInterfaceMaster.lockInterfaces(mInterfacesMask);

        try {
            startServer();
        } catch (IOException ioe) {
            ioe.printStackTrace();

            // the last exception to propage is either the server's
            // error or the exception...
            mLastServerException =
                (mHttpServer != null)?mHttpServer.getLastServerException():null;

            if (mLastServerException == null)
                mLastServerException = ioe;

            throw new ServerStateControlerException("Failed to start the server.",
                    mLastServerException);
        }

        SharedPreferences sharedPref = PreferenceManager.
          getDefaultSharedPreferences(mContext.getApplicationContext());

        mWaitForConnectionTimeoutLimit =
            Integer.parseInt(sharedPref.getString(mContext.getString(
                 R.string.libneroconnect_pref_scantimeout_key),
                     mContext.getString(
                         R.string.libneroconnect_pref_scantimeout_default)));

        mWaitForConnectionTimeoutDisabled =
            sharedPref.getBoolean(mContext.getString(
                 R.string.libneroconnect_pref_scantimeoutdisabled_key),
                false);

        if (mInterfaceMaster.requiresSsdp(mInterfacesMask) == 0 ||
                mWaitForConnectionTimeoutLimit == 0 ||
                mWaitForConnectionTimeoutDisabled) {
            // server started...
            enterState(SERVER_STATE_WAIT_FOR_CONNECTION);
        } else {
            startScanning();

            // Start time tracking
            mSsdpScanStartTime = System.currentTimeMillis();

            if (mHandler != null) {
                mHandler.removeMessages(
                        MSG_NOTIFY_WAIT_FOR_CONNECTION_TIMEOUT);
                if (mWaitForConnectionTimeoutLimit >= 0) {
                    mHandler.sendEmptyMessageDelayed(
                        MSG_NOTIFY_WAIT_FOR_CONNECTION_TIMEOUT,
                        mWaitForConnectionTimeoutLimit*1000);
                }
            } else {
                Log.w(LOG_TAG, "Missing handler for message");
            }

            enterState(SERVER_STATE_WAIT_FOR_CONNECTION);
        }
    }

    private void enterServerConnected() {
        cleanupStateTimersAndWakelock();
        cleanupInterfaceLock();

        stopScanning();

        mInterfaceMaster.lockInterfaces(mInterfacesMask);

        enterState(SERVER_STATE_CONNECTED);
    }

    private void enterServerNetworkLost() {
        cleanupStateTimersAndWakelock();
        cleanupInterfaceLock();

        mNetworkLostStartTime = System.currentTimeMillis();

        SharedPreferences sharedPref = PreferenceManager.
          getDefaultSharedPreferences(mContext.getApplicationContext());

        int timeout = Integer.
            parseInt(sharedPref.getString(mContext.getString(
                 R.string.libneroconnect_pref_networktimeout_key),
             mContext.getString(R.string.libneroconnect_pref_networktimeout_default)));

        this.mNetworkLostTimeout = timeout;

        if (timeout >= 0) {
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(
                        MSG_TRIGGER_NETWORK_LOST_TIMEOUT,
                        timeout*1000);
            } else {
                Log.w(LOG_TAG,"Missing handler for message");
            }
        }

        enterState(SERVER_STATE_NETWORK_LOST);
    }

    /**
     * State change handling
     */

    private void enterState(int state) {
        this.mServerState = state;

        Log.v(LOG_TAG,"Enter new state: "+getStateName());

        mBackgroundService.onServerStateChangedEvent();
    }

    private void propagateState() {
        mBackgroundService.onServerStateChangedEvent();
    }

    private void cleanupStateTimersAndWakelock() {

        if (mHandler != null) {
            mHandler.removeMessages(MSG_TRIGGER_WAIT_FOR_NETWORK_TIMEOUT);
            mHandler.removeMessages(MSG_NOTIFY_WAIT_FOR_CONNECTION_TIMEOUT);
            mHandler.removeMessages(MSG_TRIGGER_NETWORK_LOST_TIMEOUT);
        } else {
            Log.w(LOG_TAG,"Missing handler for message");
        }

    }

    private void cleanupInterfaceLock() {
        if (mBgHandler != null) {
            mInterfaceMaster.unlockInterfaces(mInterfacesMask);
        }
    }

    private void receivedConnectionTimeoutMessage(boolean userTriggered) {

        if (userTriggered) {
            Log.i(LOG_TAG, "User triggered aboard of wait for connection.");
        } else {
            Log.i(LOG_TAG, "Wait for HTTP connection finally timed out.");
        }

        ServerController.this.mBackgroundService.onServerInactiveEvent();

        int ssdpInterfaces = mInterfaceMaster.requiresSsdp(mInterfacesMask);

        boolean hasSsdpInterfacesOnly =
            ssdpInterfaces != 0 && ssdpInterfaces == mInterfacesMask;

        // No need to stop the server which is still needed by all
        // the interfaces, *BUT* if there are only interfaces
        // in this mask which require SSDP for their auto-discovery
        // shutdown the server.

        if (hasSsdpInterfacesOnly) {
            Log.d(LOG_TAG, "Only interfaces requiering SSDP are active. "+
                    "Shutting down after timeout.");

            sendMessage(MSG_TRIGGER_STOP_SERVER, 0, 0);
        } else {
            /**
             * Stay in CONNECTED state, even if no one has
             * connected yet.
             */
            sendEmptyMessage(MSG_NOTIFY_SERVER_CONNECTED);
        }
    }

    public void notifyServerTemporaryInactive(int temporaryTimeout) {
        ServerController.this.mBackgroundService.onServerInactiveEvent();

        Log.v(LOG_TAG,
            "Server is temporary inactive for "+temporaryTimeout+" sec.");
    }

    /**
     * USB Changed handling
     */

    private void checkUsbAutostart() {
        Log.d(LOG_TAG,"Need to check USB autostart? "+
          new Boolean(mCheckUsbAutostart).toString());

        if (!mCheckUsbAutostart)
            return;

        Log.d(LOG_TAG, "Check USB autostart");

        if (mServerState == SERVER_STATE_STOP) {

            Log.v(LOG_TAG, "Check USB autostart");

            /**
             * If on a change to USB,
             * Only if the USB is configured to autostart the server
             * should be started on USB hotplug.
             */

            if (!isEnabledAutostartUSB()) {
                Log.v(LOG_TAG,
                    "Autostart USB: not enabled");
                return;
            }

            int interfaceMask =
                getConfiguredInterfacesMaskFromPrefs();

            if ( (interfaceMask & InterfaceController.INTERFACE_USB) == 0) {
                Log.v(LOG_TAG, "Autostart USB: USB is not configured");
                return;
            }

            /**
             * Start the service with USB only!
             */
            mConfiguredInterfacesMask = InterfaceController.INTERFACE_USB;

            if (mUsbIsPlugged) {
                Log.i(LOG_TAG,"Autostart USB");

                enterServerWaitingForNetwork(true);
            }

        }
        mCheckUsbAutostart = false;
    }

    /**
     * StartServer
     *
     * @throws IOException
     */
    private void startServer() throws IOException {

        if (mHandler == null) {
            Log.w(LOG_TAG,"Missing handler for message");
        }

        synchronized(mAllowedInterfaces) {
            mAllowedInterfaces.clear();
            for (int x=1; x <= 1<<3; x=x*2) {
                updateFilterForInterface(x, mInterfaceMaster.getInterfaceStatus(x));
            }
        }

        mHttpServer = new HttpServer(mPort, mContext,
                mServiceManager, mHandler, mBgHandler, mAllowedInterfaces);

        mHttpClient = NCUtils.createHttpClient(getProxyConfiguration(),
                NCUtils.getDeviceId(mContext));

        try {
            PackageInfo packageInfo = mContext.getPackageManager().
                getPackageInfo(mContext.getPackageName(), 0);

            String appName = packageInfo.packageName;
            String appVersion = packageInfo.versionName;
            String verbose = android.os.Build.VERSION.RELEASE;
            SsdpUtils.getUPnPDeviceUuid(mContext);
        } catch (PackageManager.NameNotFoundException nnfe) {

        }

        mHttpServer.start(this);
        mBackgroundService.onServerStartedEvent();
    }

    private HttpHost getProxyConfiguration() {
        SharedPreferences sharedPref = PreferenceManager.
          getDefaultSharedPreferences(mContext.getApplicationContext());

        String proxyAddress = sharedPref.getString(
                mContext.getString(R.string.libneroconnect_pref_httpProxyAddr_key),
                mContext.getString(R.string.libneroconnect_pref_httpProxyAddr_default));

        if (TextUtils.isEmpty(proxyAddress))
            proxyAddress = null;

        String proxyPortString = sharedPref.getString(
               mContext.getString(R.string.libneroconnect_pref_httpProxyPort_key),
               mContext.getString(R.string.libneroconnect_pref_httpProxyPort_default)
               );

        int proxyPort = 0;

        try {
            proxyPort = Integer.parseInt(proxyPortString);
        } catch (NumberFormatException nfe) {
        }

        HttpHost proxyConfig = null;

        if (!TextUtils.isEmpty(proxyAddress) && proxyPort > 0) {
            proxyConfig = new HttpHost(proxyAddress, proxyPort, "http");
        }

        return proxyConfig;
    }

    public void stopServiceFailed(int code) {
    }

    private void stopServer() {
        if (this.mSsdpServer != null) {
            this.mSsdpServer.stopScan();
            this.mSsdpServer.stop();
            this.mSsdpServer = null;
        }

        if (this.mHttpServer != null) {
            this.mHttpServer.stop();
            this.mHttpServer = null;
        }

        mBackgroundService.onServerStoppedEvent();

        if (this.mHttpClient != null) {
            if (this.mHttpClient.getConnectionManager() != null) {
                this.mHttpClient.getConnectionManager().shutdown();
            }
            this.mHttpClient = null;
        }
    }


    private void startScanning() {
        if (mSsdpServer != null) {
            mSsdpServer.startScan();
        }
    }

    private void stopScanning() {
        if (mSsdpServer != null) {
            mSsdpServer.stopScan();
        }
    }

    public int getScanTime() {
        return (int)((System.currentTimeMillis()-mSsdpScanStartTime)/1000);
    }
    public int getNetworkLostTime() {
        return (int)((System.currentTimeMillis()-mNetworkLostStartTime)/1000);
    }
    public int getWaitForNetworkTime() {
        return (int)((System.currentTimeMillis()-mWaitForNetworkStartTime)/1000);
    }

    public int getInactivityTime() {
        if (mHttpServer == null)
            return 0;

        return mHttpServer.getInactivityTime();
    }
    public int getSsdpScanTimeout() {
        return mWaitForConnectionTimeoutLimit < 0?Integer.MAX_VALUE:mWaitForConnectionTimeoutLimit;
    }

    public int getWaitForNetworkTimeout() {
        return mWaitForNetworkTimeout < 0?Integer.MAX_VALUE:mWaitForNetworkTimeout;
    }

    public int getNetworkLostTimeout() {
        return mNetworkLostTimeout < 0?Integer.MAX_VALUE:mNetworkLostTimeout;
    }

    public int getInactivityTimeout() {
        return mHttpServer.getInactivityTimeout();
    }

    public void deactivateInactiveServer() {
        /**
         * Never ever stop the server with lost network
         * if it was started on USB autostart.
         */
        if (isUsbAutostartMode()) {
            return;
        }

        ServerController.this.mBackgroundService.onServerInactiveEvent();

        Log.d(LOG_TAG, "Server is inactive. Shutting down after timeout.");

        sendMessage(MSG_TRIGGER_STOP_SERVER, 0, 0);
    }

    @Override
    public void registerActivity(String activity) {
        mHttpServer.registerActivity(activity);
    }

    @Override
    public void unregisterActivity(String activity) {
        mHttpServer.unregisterActivity(activity);
    }

    private void startInterfaceController() {
        if (mInterfaceMaster != null) {
            stopInterfaceController();
            mInterfaceMaster = null;
        }

        InterfaceController.OnStateChangeListener stateChangeListener =
        new InterfaceController.OnStateChangeListener() {
            public void onStateChange(int interfaceId,
                                      InterfaceStatus status, boolean fail) {

                updateControllerNetworkStatus(interfaceId, status, fail);
                updateFilterForInterface(interfaceId, status);
            }
        };

        mInterfaceMaster = new InterfaceController.Master(
            stateChangeListener
        );

        // USB
        mInterfaceMaster.add(InterfaceController.INTERFACE_USB,
                new UsbController(mBackgroundService, this));

        // WiFi
        mInterfaceMaster.add(InterfaceController.INTERFACE_WIFI,
                new WifiController(mBackgroundService));

        // Bluetooth
        mInterfaceMaster.add(InterfaceController.INTERFACE_BLUETOOTH,
                new BluetoothController(mBackgroundService, mBgHandler));

        // NeroConnect
        mInterfaceMaster.add(InterfaceController.INTERFACE_NEROCONNECT,
                new NeroConnPointController(mBackgroundService, this, mHttpClient, sHttpContext));
    }

    private void stopInterfaceController() {
        mInterfaceMaster.onCleanup();
        mInterfaceMaster = null;
    }

    public void updateControllerNetworkStatus(int interfaceId,
            InterfaceStatus newInterfaceStatus, boolean fail) {

        Log.v(LOG_TAG,"get effective network status...");
        InterfaceStatus status
            = mInterfaceMaster.getStatus(mInterfacesMask);
        int enabledInterfaces = mInterfaceMaster.getEnabledInterfaces(mInterfacesMask);

        Log.v(LOG_TAG,"effective network status: "+status.mState);
        Log.v(LOG_TAG,"enabled interfaces: "+
            mInterfaceMaster.getName(enabledInterfaces)+ " of "+
            mInterfaceMaster.getName(mInterfacesMask));
        Log.v(LOG_TAG,"server state: "+getStateName());

        // state 4 = available
        if (enabledInterfaces == 0) {
            if (status.mState == InterfaceStatus.STATE_AVAILABLE) {
                Log.e(LOG_TAG,"Effective state of interfaces must not be \"available\" "+
                    "if no interface is enabled.");
            }

            if (mServerState != SERVER_STATE_STOP) {
                Log.d(LOG_TAG, "All interfaces disabled - stopping the server");
                sendMessage(MSG_TRIGGER_STOP_SERVER, 0, 0);
            } else {
                Log.d(LOG_TAG, "All interfaces disabled - stopping the server");
            }
        } else {
            if (status.mState == InterfaceStatus.STATE_AVAILABLE) {
                Log.v(LOG_TAG, "Notify interface available.");
                sendMessage(MSG_TRIGGER_NETWORK_AVAILABLE, status.mAddress);
            } else if (mServerState != SERVER_STATE_STOP) {
                Log.v(LOG_TAG, "Notify interface dropped.");
                sendMessage(MSG_TRIGGER_NETWORK_DROPPED, status.mAddress);
            } else {
                Log.v(LOG_TAG, "Server is stopped. Nothing to do.");
            }
        }
    }

    public int getInterfaceMask() {
        return mInterfacesMask;
    }

    public boolean hasAvailableInterface(int interfaceMask) {
        Log.v(LOG_TAG,"has available interfaces ("+interfaceMask+")?");
        return mInterfaceMaster.isHardwareAvailable(interfaceMask);
    }

    public void enableHardware(int flags) {
        mInterfaceMaster.enableInterfaceHardware(flags);
    }

    public void disableHardware(int flags) {
        mInterfaceMaster.disableInterfaceHardware(flags);
    }

    public boolean isHardwareEnabled(int flags) {
        return mInterfaceMaster.isHardwareEnabled(flags);
    }

    public void triggerScan(int interfaceId) {
        mInterfaceMaster.triggerScan(interfaceId);
    }

    public InterfaceStatus getStatus(int interfaceId) {
        return mInterfaceMaster.getStatus(interfaceId);
    }

    public int isSupported(int interfaceMask) {
        return mInterfaceMaster.isSupported(interfaceMask);
    }

    public boolean isAvailable(int interfaceId) {
        InterfaceStatus status = mInterfaceMaster.getStatus(interfaceId);
        return (status.mState == InterfaceStatus.STATE_AVAILABLE);
    }

    public int requiresSsdp(int interfaceId) {
        return mInterfaceMaster.requiresSsdp(interfaceId);
    }

    public void NotifyEnableInterfaceFailed(int interfaceMask)
            throws ServerStateControlerException {
        if (mInterfaceMaster == null)
            throw new ServerStateControlerException(
                 "Controller already destroyed.");

        updateControllerNetworkStatus(interfaceMask,
                new InterfaceStatus(InterfaceStatus.STATE_UNKNOWN, null),
                true);
    }

    boolean isEnabledAutostartUSB() {
        SharedPreferences sharedPref = PreferenceManager.
            getDefaultSharedPreferences(mContext);

        boolean autoconnect =
            sharedPref.getBoolean(mContext.
                getString(R.string.libneroconnect_pref_autoconnectUsb_key), false);

        return autoconnect;
    }

    public boolean isUsbAutostartMode() {
        return mUsbAutostartMode;
    }

    public static RootDeviceInfo getCurrentDeviceInfo(Context context, SharedPreferences prefs) {
        RootDeviceInfo info = new RootDeviceInfo();

        info.friendlyName =
            prefs.getString(context.getString(R.string.libneroconnect_pref_deviceName_key),
                    (String)null);

        info.serialNumber = SsdpUtils.getUPnPDeviceSerial(context);

        info.uuid = SsdpUtils.getUPnPDeviceUuid(context);

        info.manufacturer = Build.MANUFACTURER;

        info.modelDescription = Build.DEVICE;
        info.brand = Build.BRAND;
        info.product = Build.PRODUCT;
        info.modelName = Build.MODEL;
        info.modelNumber = Build.DISPLAY+"/"+Build.VERSION.RELEASE;

        // Populate display
        info.display = Build.DISPLAY;
        info.iconUrl = "";

        return info;
    }

    private void updateFilterForInterface(int iface, InterfaceStatus status) {
        /**
        * Set the filter for that network address, if its changed...
        */
        if (status == null) {
            return;
        }

        // 2 = WiFi
        if (iface == InterfaceController.INTERFACE_WIFI) {
            Log.d(LOG_TAG, "update filter for WiFi");
        }

        // state 4 = available
        boolean available = (status.mState == InterfaceStatus.STATE_AVAILABLE);

        if (available) {
            boolean allowed = ((mInterfacesMask & iface) != 0);
            InetAddress addr = status.mAddress;
            // 1 = USB
            if (iface == InterfaceController.INTERFACE_USB) {
                Vector<InetAddress> allAddress = getUsbAddresses();
                for (InetAddress a : allAddress) {
                    setNetworkAddressFilter(a, true);
                }
            } else {
                setNetworkAddressFilter(addr, allowed);
            }
        }
    }

    public static Vector<InetAddress> getUsbAddresses() {
        Vector<InetAddress> result = new Vector<InetAddress>();

        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces
                = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();

                StringBuffer sbLog = new StringBuffer();
                sbLog.append("NWInterface ").append(networkInterface.getName()).
                    append(" (").append(networkInterface.getDisplayName()).
                    append("): ");

                if (null != enumInetAddress) {
                    while (enumInetAddress.hasMoreElements()) {
                        sbLog.append(enumInetAddress.nextElement().toString()).append(",");
                    }
                }
                Log.v(LOG_TAG,sbLog.toString());

                String ifname = networkInterface.getName();
                if (!TextUtils.isEmpty(ifname)) {
                    enumInetAddress = networkInterface.getInetAddresses();
                    if (null != enumInetAddress) {
                        if (TextUtils.equals(ifname, "lo") ||
                            ifname.startsWith("usb") ||
                            ifname.startsWith("lan")) {

                            // we add all loopback, usb and lan addresses
                            while (enumInetAddress.hasMoreElements()) {
                                result.add(enumInetAddress.nextElement());
                            }
                        } else {
                            while (enumInetAddress.hasMoreElements()) {
                                InetAddress addr = enumInetAddress.nextElement();
                                if (TextUtils.equals("W.0.0.1", addr.toString()) ||
                                    TextUtils.equals("\u000192.168.16.2", addr.toString())) {

                                    result.add(addr);
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketException se) {
            se.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }

        if (result.isEmpty()) {
            try {
                result.add(InetAddress.getByAddress(new byte[] {127,0,0,1}));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private void setNetworkAddressFilter(InetAddress addr, boolean allowed) {
        if (addr == null) {
            return;
        }

        synchronized(mAllowedInterfaces) {
            if (allowed) {
                mAllowedInterfaces.add(addr);
            } else {
                for (InetAddress old : mAllowedInterfaces) {
                    if (old.equals(addr)) {
                        mAllowedInterfaces.remove(old);
                        break;
                    }
                }
            }
        }
    }
}
