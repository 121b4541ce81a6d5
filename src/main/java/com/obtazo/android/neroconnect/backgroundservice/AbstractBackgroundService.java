/*
 * Hosts the PIM/REST server inside an Android Service and drives it through a ServerController,
 * which receives trigger and state-update messages from here. onCreate builds the SyncDatabase and
 * ServiceManager. Each onStart lazily creates the main-looper handler, the USB helper, the
 * battery, WiFi and media receivers, and finally the controller, so a repeated start reuses what
 * exists. Broadcast callbacks record device state in fields and send payload-free notify messages
 * to the controller. Clients use the binder stub. When nothing is bound and the server is stopped,
 * a delayed check stops the service, and onDestroy tears everything down.
 */
package com.obtazo.android.neroconnect.backgroundservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PatternMatcher;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.common.UsbConnectedHelper;
import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.services.contentproviderservice.ContentProviderService;
import com.obtazo.android.neroconnect.services.pimservice.SyncDatabase;
import com.obtazo.android.webservice.RegisteredService;
import com.obtazo.android.webservice.ServiceActivityRegistrar;
import com.obtazo.android.webservice.ServiceManager;
import com.obtazo.android.webservice.exception.ServiceException;

import java.net.BindException;
import java.util.HashMap;

/**
 * Base service for the PIM server; it also implements ServiceActivityRegistrar so components can
 * register activity names with the controller. Nearly all collaborators start as null and are
 * filled in by onStart, so methods reachable before the first start guard against a missing
 * controller or handler.
 */
public abstract class AbstractBackgroundService extends Service implements ServiceActivityRegistrar {
    /**
     * Logging infrastructure.
     */
    private static final String LOG_TAG = AbstractBackgroundService.class.getSimpleName();

    /**
     * Symbolic Message IDs for the message handler:
     */
    public static final int MSG_SERVER_STOPPED = 0;
    /**
     * Handled by mHandler, which only restarts when isHttpServerRunning() is true; a restart
     * request for a stopped server is logged and ignored.
     */
    public static final int MSG_SERVER_REQUEST_RESTART = 12;

    /**
     * Defines for error codes.
     */
    public static final int ERROR_NO_ERROR = 0;
    /**
     * Values 0 to 3 are returned to binder clients by getLastServerFailureCode; ERROR_NO_ERROR
     * also covers the case where no controller exists yet.
     */
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_PORT_IN_USE = 2;
    public static final int ERROR_BIND_FAILED = 3;

    /**
     * Defines for server interface bits.
     */
    public final static int SERVICE_INTERFACE_NONE = 0;
    /**
     * Bit flags meant to be OR-ed into an interface mask, e.g. USB|WIFI = 1|2 = 3; the mask
     * travels to the controller as arg1 of MSG_TRIGGER_ACTIVATE_SERVER.
     */
    public final static int SERVICE_INTERFACE_USB = 1;
    public final static int SERVICE_INTERFACE_WIFI = 2;
    public final static int SERVICE_INTERFACE_BLUETOOTH = 4;
    public final static int SERVICE_INTERFACE_NEROCONNECT = 8;
    /**
     * All four bits set: 8|4|2|1 = 15.
     */
    public final static int SERVICE_INTERFACE_MASKALL = SERVICE_INTERFACE_NEROCONNECT | SERVICE_INTERFACE_BLUETOOTH
            | SERVICE_INTERFACE_WIFI | SERVICE_INTERFACE_USB;


    /**
     * Framework Intent Broadcast:
     */
    /**
     * A message was received that requested to start the service.
     */
    public static final String ACTION_START_SERVICE = "com.obtazo.android.neroconnect.ACTION_START_SERVICE";

    /**
     * The service has been started.
     */
    public static final String ACTION_SERVICE_STARTED = "com.obtazo.android.neroconnect.ACTION_SERVICE_STARTED";

    /**
     * The service has been stopped.
     */
    public static final String ACTION_SERVICE_STOPPED = "com.obtazo.android.neroconnect.ACTION_SERVICE_STOPPED";

    /**
     * The server has become inactive.
     */
    public static final String ACTION_SERVER_INACTIVE = "com.obtazo.android.neroconnect.ACTION_SERVER_INACTIVE";

    /**
     * The server has timed out.
     */
    public static final String ACTION_SERVER_TIMEOUT = "com.obtazo.android.neroconnect.ACTION_SERVER_TIMEOUT";

    /**
     * The server is being restarted.
     */
    public static final String ACTION_SERVER_RESTART = "com.obtazo.android.neroconnect.ACTION_SERVER_RESTART";

    /**
     * The server was started.
     */
    public static final String ACTION_SERVER_STARTED = "com.obtazo.android.neroconnect.ACTION_SERVER_STARTED";

    /**
     * The server was stopped.
     */
    public static final String ACTION_SERVER_STOPPED = "com.obtazo.android.neroconnect.ACTION_SERVER_STOPPED";

    /**
     * The server has failed.
     */
    public static final String ACTION_SERVER_FAILED = "com.obtazo.android.neroconnect.ACTION_SERVER_FAILED";

    /**
     * The Initialize of the service has failed.
     */
    public static final String ACTION_INITIALZE_FAILED = "com.obtazo.android.neroconnect.ACTION_INITIALZE_FAILED";

    /**
     * A client has connected to the server.
     */
    public static final String ACTION_CLIENT_CONNECTED = "com.obtazo.android.neroconnect.ACTION_CLIENT_CONNECTED";

    /**
     * The state of the service changed.
     */
    public static final String ACTION_SERVER_STATE_CHANGED = "com.obtazo.android.neroconnect.ACTION_SERVER_STATE_CHANGED";


    /**
     * An activity related to the WebServices was started.
     */
    public static final String ACTION_SERVICE_ACTIVITY_STARTED = "com.obtazo.android.neroconnect.ACTION_SERVICE_ACTIVITY_STARTED";

    /**
     * An activity related to the WebServices was stopped.
     */
    public static final String ACTION_SERVICE_ACTIVITY_STOPPED = "com.obtazo.android.neroconnect.ACTION_SERVICE_ACTIVITY_STOPPED";

    /**
     * An activity was started.
     */
    public static final String ACTION_ACTIVITY_STARTED = "com.obtazo.android.neroconnect.ACTION_ACTIVITY_STARTED";

    /**
     * An activity was stopped.
     */
    public static final String ACTION_ACTIVITY_STOPPED = "com.obtazo.android.neroconnect.ACTION_ACTIVITY_STOPPED";

    /**
     * Created in onCreate and closed and nulled in onDestroy, so getSyncDatabaseInstance returns
     * null after destruction.
     */
    private SyncDatabase mSyncDatabase = null;

    /**
     * Unique handler for this service.
     */
    private Handler mHandler;

    /**
     * Private service manager
     */
    private ServiceManager mServiceManager;

    /**
     * Instance of the ServerController that maintains the PIM server.
     */
    private ServerController mServerController;

    /**
     * Tracking the initialization state of the webservice instances.
     */
    private boolean mAreServicesInitialized;

    /**
     * Helper to provide us with USB plugged state.
     */
    private UsbConnectedHelper mUsbConnectedHelper = null;
    /**
     * Written only by the UsbConnectedHelper callbacks; it stays false until the helper reports a
     * connection.
     */
    private boolean mUsbConnected;

    /**
     * Power state
     */
    private int mBatteryPlugged;
    /**
     * mBatteryPlugged holds the last EXTRA_PLUGGED value seen, or -1 when a battery intent lacked
     * that extra.
     */
    private BroadcastReceiver mBatteryStateReceiver = null;

    /**
     * WiFi State
     */
    private BroadcastReceiver mWifiStateChangedReceiver = null;
    /**
     * True only after a WIFI_STATE_ENABLED broadcast; every other state, including enabling,
     * leaves it false.
     */
    private boolean mIsWifiEnabled;

    /**
     * One receiver instance serves two filters registered in onStart, so a single
     * unregisterReceiver call in onDestroy removes both registrations.
     */
    private BroadcastReceiver mExternalMediaReceiver = null;

    /**
     * Set by onBind/onRebind and cleared by onUnbind; evaluateServiceStopAfter refuses to stop the
     * service while it is true.
     */
    private boolean mIsServiceBound;


    /**
     * Null before the first onStart and again after onDestroy, so callers must check before
     * posting.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * The lookup is by the name ServiceManager derives from the instance. On a hit, an error is
     * logged and unregisterService is called with the passed instance before registration
     * proceeds. This needs mServiceManager, which exists only between onCreate and onDestroy.
     */
    public void registerService(RegisteredService registeredService) {
        RegisteredService existingService = mServiceManager.findServiceByName(ServiceManager
                .getServiceName(registeredService));
        if (existingService != null) {
            Log.e(LOG_TAG, "Attempt to register service \"" + ServiceManager.getServiceName(registeredService)
                    + "\" twice. Unregistering previous service.");
            mServiceManager.unregisterService(registeredService);
        }
        mServiceManager.registerService(registeredService);
    }

    public void unregisterService(RegisteredService registeredService) {
        mServiceManager.unregisterService(registeredService);
    }
    
    public SyncDatabase getSyncDatabaseInstance() {
    	return mSyncDatabase;
    }

    /**
     * The initialization of the service is done here.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // onStart runs on every start request, so each resource below is created behind a null
        // check to avoid duplicate receivers, helpers or controllers.
        super.onStart(intent, startId);

        Log.v(LOG_TAG, "onStart()");
        // The handler is bound to the main looper, so its messages and the delayed shutdown checks
        // run on the main thread alongside the broadcast receivers.
        Looper serviceLooper = getMainLooper();
        if (mHandler == null) {
            // The null handler marks the first start, so ACTION_SERVICE_STARTED is broadcast once
            // per service lifetime rather than on each onStart.
            onBgServiceStartedEvent();
            mHandler = new Handler(serviceLooper) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case MSG_SERVER_STOPPED:
                        // After the server stops, schedule a stop check in 5000 ms; the check
                        // stops the service only if nothing is bound by then.
                        evaluateServiceStopAfter(5000);
                        break;

                    case MSG_SERVER_REQUEST_RESTART:
                        Log.v(LOG_TAG, "Requested server restart");
                        if (isHttpServerRunning()) {
                            Log.d(LOG_TAG, "Initiate service restart.");
                            // Execution then falls into the default case, which only breaks.
                            restartPIMServer();
                        }
                    default:
                        break;
                    }
                    super.handleMessage(msg);
                }
            };
        }

        Log.i(LOG_TAG, "Service started.");
        
        if (mUsbConnectedHelper == null) {
            // Create a UsbConnectedHelper here, so we can unregister from the
            // broadcasting the USB state later.
            mUsbConnectedHelper = UsbConnectedHelper.start(getApplicationContext(),
                    new UsbConnectedHelper.UsbConnectedReceiver() {
                        // Called with the helper's map of USB function states. MTP counts as
                        // active only when the "mtp" entry equals "enabled"; a missing entry gives
                        // null, which TextUtils.equals treats as unequal.
                        public void onUsbFunctions(HashMap<String, String> functions) {
                            // if MTP is active the connection may have to be forced into USB mode
                            boolean isMtpActive = TextUtils.equals(functions.get("mtp"), "enabled");
                            if (isMtpActive) {
                            	// The lock is the anonymous receiver object, not the service, so
                            	// it only serialises concurrent calls of this callback.
                            	synchronized (this) {
                                	// When the controller is already in USB autostart mode nothing
                                	// is done here; forcing also requires the controller to exist.
                                	if (mServerController != null && !mServerController.isUsbAutostartMode()) {
                                        // check if it is a system where usb has to be forced into the connection state
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        // The preference defaults to false, so unless a user or
                                        // setup enabled it, active MTP changes nothing.
                                        boolean forceUsbMode = preferences.getBoolean(getString(R.string.libneroconnect_pref_mtp_forces_usb_mode_key), false);

                                        // Disable every active connection and reenable USB if it is set to force
                                        if (forceUsbMode) {
                                            // The server is stopped with autostart=true and the
                                            // controller is then told the USB state changed, so it
                                            // can re-evaluate the USB interface.
                                            disablePIMServer(true);
                                            sendUsbPluggedMessage();
                                        }
                                	}
								}
                            }
                        }

                        // The flag is updated before the messages are sent, so when the controller
                        // handles them, isUsbPluggedIn() already reports the new state.
                        public void onUsbDisconnected() {
                            mUsbConnected = false;
                            // Before the controller exists, the change is only recorded; the
                            // controller can read it through isUsbPluggedIn() later.
                            if (mServerController != null) {
                                sendUsbPluggedMessage();
                                sendPowerPluggedMessage();
                            }
                        }

                        public void onUsbConnected() {
                            mUsbConnected = true;

                            if (mServerController != null) {
                                sendUsbPluggedMessage();
                                sendPowerPluggedMessage();
                            }
                        }
                    });

        }

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery intent at once and mBatteryPlugged is filled without waiting for a change.
        if (mBatteryStateReceiver == null) {
            // Capture for battery state changes so we can manage the server radio capabilities based on the state of the
            // device.
            final IntentFilter batteryStateFilter = new IntentFilter();
            batteryStateFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            mBatteryStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    receivedBatteryChangedEvent(context, intent);
                }
            };
            registerReceiver(mBatteryStateReceiver, batteryStateFilter);
        }

        if (mWifiStateChangedReceiver == null) {
            // Captures the wifi connection state.
            final IntentFilter wifiStateFilter = new IntentFilter();
            // Only the enable/disable state broadcast is captured, not network connectivity.
            wifiStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mWifiStateChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    receivedWiFiStateChangedEvent(context, intent);
                }
            };
            registerReceiver(mWifiStateChangedReceiver, wifiStateFilter);
        }

        if (mExternalMediaReceiver == null) {
            // Capture for external media events.
            final IntentFilter externalMediaFilter = new IntentFilter();
            externalMediaFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media intents carry a file URI as data, and a filter without a data scheme would not
            // match intents that have data, so this scheme is required for delivery.
            externalMediaFilter.addDataScheme("file");
            mExternalMediaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    receivedExternalMediaEvent(intent);
                }
            };
            registerReceiver(mExternalMediaReceiver, externalMediaFilter);

            // We capture for other external media events
            final IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
            mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            mediaFilter.addDataScheme("file");
            // A wildcard host with no port, plus the literal path below, limits these events to
            // the primary external storage directory.
            mediaFilter.addDataAuthority("*", null);
            mediaFilter.addDataPath(Environment.getExternalStorageDirectory().getAbsolutePath(),
                    PatternMatcher.PATTERN_LITERAL);
            // Eject, bad removal, unmount and removal all arrive at receivedExternalMediaEvent,
            // the same handler as MEDIA_SHARED.
            registerReceiver(mExternalMediaReceiver, mediaFilter);
        }

        // The controller is created last, after every receiver. Notify messages raised by early
        // broadcasts are therefore dropped by the null checks; the controller starts its own
        // initialization from this first message.
        if (mServerController == null) {
            mServerController = new ServerController(this, mServiceManager);
            mServerController.sendEmptyMessage(ServerController.MSG_TRIGGER_START_INITIALIZATION);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind hands out the same stub instance, and binding marks the service busy so
        // delayed shutdown checks back off.
        mIsServiceBound = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mIsServiceBound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mIsServiceBound = false;
        // With the default onUnbind result of false, a later bind goes through onBind again rather
        // than onRebind, and that also sets the flag.
        evaluateServiceStopAfter(5000);
        return super.onUnbind(intent);
    }

    /**
     * Stop checks happen twice: once immediately, to decide whether to schedule at all, and again
     * inside the runnable, because a client may bind or the server may start during the delay.
     * Example: timeout 5000 logs "5 seconds" and posts the recheck 5000 ms later.
     */
    private void evaluateServiceStopAfter(int timeout) {
        Log.d(LOG_TAG, "Service unbound. Checking for service shutdown in " + timeout / 1000 + " seconds");
        if (!mIsServiceBound && !isHttpServerRunning()) {
            // Without a handler (before the first onStart or after onDestroy) no check is
            // scheduled and the service keeps running.
            if (mHandler != null) {
                mHandler.postDelayed(
                        new Runnable() {
                            public void run() {
                                Log.v(LOG_TAG, "Checking for service shutdown.");
                                if (!mIsServiceBound && !isHttpServerRunning()) {
                                    // With no controller, the runnable returns without stopping.
                                    if (mServerController == null) {
                                        return;
                                    }

                                    // In USB autostart mode the service stays alive even when
                                    // unbound and idle, so it is available when USB reconnects.
                                    if (!mServerController.isEnabledAutostartUSB()) {
                                        Log.i(LOG_TAG, "Shutdown the service.");
                                        // ACTION_SERVICE_STOPPED is broadcast before stopSelf, so
                                        // listeners hear it before onDestroy runs.
                                        onBgServiceStoppedEvent();
                                        stopSelf();
                                    } else {
                                        Log.v(LOG_TAG, "Service is in USB autostart mode.");
                                    }
                                } else {
                                    Log.v(LOG_TAG, "Service is boud or running.");
                                }
                            }
                        }, timeout);
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs once per instance, before any onStart or onBind, so the database and
        // service manager exist for all later callbacks.
        mAreServicesInitialized = false;
        mSyncDatabase = new SyncDatabase(this);
        mServiceManager = new ServiceManager(this);
    }

    /**
     * Here we finish the service.
     */
    @Override
    public void onDestroy() {
        // Teardown runs in this order: controller first, so broadcasts arriving during teardown
        // find it null and send nothing; then the helper and receivers; then the handler; then the
        // service manager and the database.
        super.onDestroy();
        if (mServerController != null) {
            mServerController.onDestroy();
            mServerController = null;
        }

        if (mUsbConnectedHelper != null) {
            mUsbConnectedHelper.stop();
            mUsbConnectedHelper = null;
        }

        if (mBatteryStateReceiver != null) {
            unregisterReceiver(mBatteryStateReceiver);
            mBatteryStateReceiver = null;
        }
        if (mWifiStateChangedReceiver != null) {
            unregisterReceiver(mWifiStateChangedReceiver);
            mWifiStateChangedReceiver = null;
        }
        if (mExternalMediaReceiver != null) {
            unregisterReceiver(mExternalMediaReceiver);
            mExternalMediaReceiver = null;
        }
        if (mHandler != null) {
            // shutdownService runs later on the main looper, after onDestroy returns. Clearing
            // mHandler right away makes getHandler return null and stops evaluateServiceStopAfter
            // from scheduling more checks.
            mHandler.post(new Runnable() {
                public void run() {
                    shutdownService();
                }
            });
            mHandler = null;
        }
        
        stopServiceManager();
        // The database is closed last because the service manager shutdown above may still be
        // using services tied to this service.
        mSyncDatabase.close();
        mSyncDatabase = null;
    }

    /**
     * Safe to call twice: the second call finds null and only reassigns null.
     */
    private void stopServiceManager() {
        if (mServiceManager != null) {
            mServiceManager.shutdown();
        }
        mServiceManager = null;
    }
    
    /**
     * Initialize all services.
     * 
     * @throws ServiceException
     */
    protected void initializeServices() throws ServiceException {
        // This guard makes the method idempotent. The flag is set only after
        // ContentProviderService.initialize returns normally, so a failed attempt can be retried.
        if (mAreServicesInitialized == true) {
            return;
        }
        ContentProviderService contentService = null;
        if (mServiceManager != null) {
            try {
            	// Any exception from the lookup or the cast is wrapped in ServiceException with
            	// the original as cause.
            	Object service = mServiceManager.getService(ContentProviderService.class);
            	if (service != null) {
            		contentService = (ContentProviderService)service;
            	}
            } catch (Exception e) {
                e.printStackTrace();
                throw new ServiceException("Failed too initialize service.", e);
            }
        }
        // A missing ServiceManager and a missing ContentProviderService both end here with a
        // ServiceException.
        if (contentService == null) {
            throw new ServiceException("Failed too initialize service.");
        } else {
            contentService.initialize();
        }
        mAreServicesInitialized = true;
    }

    private void shutdownService() {
        // autostart=false is passed, unlike the media and MTP paths, which pass true.
        disablePIMServer(false);
        
        Log.i(LOG_TAG, "Service stopped.");
    }

    /**
     * Start the server on the specified interfaces unless it is already running.
     *
     * @param interfaceMask The interfaces to start the server on.
     */
    void startServer(int interfaceMask) {
        // If the server is already running, the call returns and the requested interface mask is
        // ignored; to change interfaces, stop the server first.
        if (isHttpServerRunning()) {
            return;
        }

        enablePIMServer(interfaceMask);
    }

    /**
     * Enable PIM server.
     */
    protected void enablePIMServer(int interfaceMask) {
        Log.i(LOG_TAG, "Enable PIM server.");
        // arg1 carries the interface-mask bits and arg2 is unused. This requires
        // mServerController, which is created in onStart.
        mServerController.sendMessage(ServerController.MSG_TRIGGER_ACTIVATE_SERVER, interfaceMask, 0);
    }

    /**
     * Disable PIM server.
     */
    void disablePIMServer(boolean autostart) {
        Log.i(LOG_TAG, "Disable PIM server.");
        if (mServerController != null) {
            // The boolean is encoded as arg1: true becomes 1, false becomes 0. With no controller,
            // the request is dropped and only the log lines are written.
            mServerController.sendMessage(ServerController.MSG_TRIGGER_STOP_SERVER, (autostart == true ? 1 : 0), 0);
        }
        Log.i(getClass().getSimpleName(), "Server stopped.");
    }

    /**
     * Requests a restart of the server.
     */
    protected void restartPIMServer() {
        mServerController.sendEmptyMessage(ServerController.MSG_TRIGGER_RESTART_SERVER);
    }

    /**
     * Returns if any server instance is running.
     *
     * @return true if any server instance is running.
     */
    boolean isHttpServerRunning() {
        // Running means the controller is in any state other than stopped. With no controller, the
        // answer is false, which lets shutdown checks proceed.
        if (mServerController != null) {
            return !mServerController.isStopped();
        }

        return false;
    }

    public int getInterfaceMask() {
        // Requires mServerController, which exists only between the first onStart and onDestroy.
        return mServerController.getInterfaceMask();
    }

    //
    // Event receiving handlers:
    //

    protected void receivedBatteryChangedEvent(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(LOG_TAG, String.format("Received BatteryChanged Event: %s (%s)\n", intent.getAction(),
                intent.getDataString()));

        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            Bundle extras = intent.getExtras();

            // Only the plugged value is kept; the other extras are read just for the debug log. A
            // missing EXTRA_PLUGGED stores -1, which isPowerPluggedIn treats as unplugged.
            final int plugged = extras.getInt(BatteryManager.EXTRA_PLUGGED, -1);
            final int health = extras.getInt(BatteryManager.EXTRA_HEALTH, -1);
            final int iconSmall = extras.getInt(BatteryManager.EXTRA_ICON_SMALL, -1);
            final int level = extras.getInt(BatteryManager.EXTRA_LEVEL, -1);
            final boolean present = extras.getBoolean(BatteryManager.EXTRA_PRESENT);
            final int scale = extras.getInt(BatteryManager.EXTRA_SCALE, -1);
            final int status = extras.getInt(BatteryManager.EXTRA_STATUS, -1);
            final String technology = extras.getString(BatteryManager.EXTRA_TECHNOLOGY);
            final int temperature = extras.getInt(BatteryManager.EXTRA_TEMPERATURE, -1);
            final int voltage = extras.getInt(BatteryManager.EXTRA_VOLTAGE, -1);

            Log.d(LOG_TAG, String.format(
                    "updateBattery level:%d status:%d health:%d "
                    + "present:%s voltage:%d temperature:%d technology:%s icon:%d scale:%d",
                    level, status, health, Boolean.toString(present), voltage, temperature, technology, iconSmall,
                    scale));
            mBatteryPlugged = plugged;
        }
    }

    protected void receivedWiFiStateChangedEvent(Context context, Intent intent) {
        Log.d(LOG_TAG, String.format("Received WiFiStateChanged Event: %s (%s)\n",
                intent.getAction(), intent.getDataString()));

        final String action = intent.getAction();
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            Bundle extras = intent.getExtras();
            // No default is given, so a missing extra yields 0, which equals WIFI_STATE_DISABLING
            // and maps to false.
            final int state = extras.getInt(WifiManager.EXTRA_WIFI_STATE);

            Log.v(LOG_TAG, "WIFI_STATE_CHANGED_ACTION - state: " + state);

            // The flag is cleared before the switch, so any unhandled or unknown state leaves WiFi
            // reported as disabled.
            mIsWifiEnabled = false;
            switch (state) {
            case WifiManager.WIFI_STATE_DISABLING:
                mIsWifiEnabled = false;
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                mIsWifiEnabled = false;
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                mIsWifiEnabled = false;
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                mIsWifiEnabled = true;
                break;
            default:
                mIsWifiEnabled = false;
                break;
            }

            // if the server controller is available send a message about this
            // update
            if (mServerController != null) {
                // The message carries no state; the controller has to call isWifiEnabled() to
                // learn the new value.
                sendWiFiEnabledMessage();
            }
        }
    }

    private void receivedExternalMediaEvent(Intent intent) {
        String action = intent.getAction();
        Log.w(LOG_TAG, "Recieved external media event" + action + " (" + intent.getDataString() + ")\n");

        // Storage going away stops the server with autostart=true, except in USB autostart mode,
        // where it keeps running.
        if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) || action.equals(Intent.ACTION_MEDIA_EJECT)
                || action.equals(Intent.ACTION_MEDIA_REMOVED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            if (mServerController != null) {
                if (!mServerController.isUsbAutostartMode()) {
                    disablePIMServer(true);
                }
            }
        }
        // MEDIA_SHARED (storage handed over to the host) gets the same treatment as removal.
        if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
            if (mServerController != null) {
                if (!mServerController.isUsbAutostartMode()) {
                    disablePIMServer(true);
                }
            }
        }
    }

    /**
     * @return True if there is a USB connection.
     */
    public boolean isUsbPluggedIn() {
        return mUsbConnected;
    }

    /**
     * @return True if there is a power supply connected.
     */
    public boolean isPowerPluggedIn() {
        // Only AC and USB count as power. Any other value, including 0 while on battery and -1
        // from a missing extra, gives false.
        return (mBatteryPlugged == BatteryManager.BATTERY_PLUGGED_AC || mBatteryPlugged == BatteryManager.BATTERY_PLUGGED_USB);
    }

    /**
     * @return True if there WiFi is enabled.
     */
    public boolean isWifiEnabled() {
        return mIsWifiEnabled;
    }

    /**
     * Notify the server controller about a changed USB connection.
     */
    void sendUsbPluggedMessage() {
        if (mServerController == null) {
            return;
        }
        Log.v(LOG_TAG, "Send USB connection changed to server controller.");
        // This is an empty message; the controller must read isUsbPluggedIn() itself. Before the
        // controller exists, the notification is dropped.
        mServerController.sendEmptyMessage(ServerController.MSG_NOTIFY_UPDATE_USB_STATE);
    }

    /**
     * Notify the server controller about a changed power state.
     */
    void sendPowerPluggedMessage() {
        if (mServerController == null) {
            return;
        }
        Log.v(LOG_TAG, "Send power state changed to server controller.");
        // Empty notify message; the controller reads isPowerPluggedIn() for the value.
        mServerController.sendEmptyMessage(ServerController.MSG_NOTIFY_UPDATE_POWER_STATE);
    }

    void sendWiFiEnabledMessage() {
        if (mServerController == null) {
            return;
        }
        Log.v(LOG_TAG, "Send WiFi state changed to server controller.");
        // Empty notify message; the controller reads isWifiEnabled() for the value.
        mServerController.sendEmptyMessage(ServerController.MSG_NOTIFY_UPDATE_WIFI_STATE);
    }

    /**
     * Extern method to be compatible with other components.
     */
    @Override
    public void registerActivity(String activityName) {
        if (mServerController != null) {
            // Registrations made before the controller exists are dropped rather than queued.
            mServerController.registerActivity(activityName);
        }
    }

    /**
     * Extern method to be compatible with other components.
     */
    @Override
    public void unregisterActivity(String activityName) {
        // Unregistration is likewise dropped when there is no controller.
        if (mServerController != null) {
            mServerController.unregisterActivity(activityName);
        }
    }

    /**
     * Send intent to listeners (if there are any) about error in initialization
     */
    public void onServerInitializeFailedEvent() {
        sendSimpleBroadcast(getApplicationContext(), ACTION_INITIALZE_FAILED);
    }

    /**
     * Send intent to listeners (if there are any) about state changes.
     */
    public void onServerStateChangedEvent() {
        sendSimpleBroadcast(getApplicationContext(), ACTION_SERVER_STATE_CHANGED);
    }

    /**
     * Send intent to listeners (if there are any) about the stopping of the service.
     */
    public void onBgServiceStoppedEvent() {
        sendSimpleBroadcast(getApplicationContext(), ACTION_SERVICE_STOPPED);
    }

    /**
     * Send intent to listeners (if there are any) about the starting of the service.
     */
    public void onBgServiceStartedEvent() {
        sendSimpleBroadcast(getApplicationContext(), ACTION_SERVICE_STARTED);
    }

    /**
     * Send intent to listeners (if there are any) about the stopping of the server.
     */
    public void onServerStoppedEvent() {
        sendSimpleBroadcast(getApplicationContext(), ACTION_SERVER_STOPPED);
    }

    /**
     * Send intent to listeners (if there are any) about the starting of the server.
     */
    public void onServerStartedEvent() {
        sendSimpleBroadcast(getApplicationContext(), ACTION_SERVER_STARTED);
    }

    /**
     * Send intent to listeners (if there are any) about the restart of the server.
     */
    public void onServerRestartEvent() {
        sendSimpleBroadcast(getApplicationContext(), ACTION_SERVER_RESTART);
    }

    /**
     * Send intent to listeners (if there are any) about the inactivity of the server.
     */
    public void onServerInactiveEvent() {
        sendSimpleBroadcast(getApplicationContext(), ACTION_SERVER_INACTIVE);
    }

    /**
     * Send intent to listeners (if there are any) about the failure of the server.
     */
    public void onServerFailedEvent() {
        sendSimpleBroadcast(getApplicationContext(), ACTION_SERVER_FAILED);
    }

    /**
     * Send intent to listeners (if there are any) about the timeout of the server.
     */
    public void onServerTimeoutEvent() {
        sendSimpleBroadcast(getApplicationContext(), ACTION_SERVER_TIMEOUT);
    }

    /**
     * A routine to broadcast a service status change intent to listeners.
     *
     * @param context
     * @param action
     */
    private static void sendSimpleBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        // The package name is added as a category. An intent only matches filters that list all of
        // its categories, so receivers must declare this category to get these broadcasts.
        intent.addCategory(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Send intent to listeners (if there are any) about a connected client and notify the server controller.
     */
    public void onServerConnectedEvent() {
        sendSimpleBroadcast(getApplicationContext(), ACTION_CLIENT_CONNECTED);
        // Unlike most senders here, this one has no null check, so it must only be called while
        // the controller exists.
        mServerController.sendEmptyMessage(ServerController.MSG_NOTIFY_SERVER_CONNECTED);
    }

    /**
     * Calls from other processes reach this stub on binder threads. Most methods return a neutral
     * value when mServerController is null, so clients may query before initialization or after
     * teardown.
     */
    private final IBackgroundService.Stub mBinder = new IBackgroundService.Stub() {
        @Override
        public boolean isBluetoothSupported() {
            // isSupported returns an int and any nonzero value counts as supported.
            return mServerController != null && mServerController.isSupported(SERVICE_INTERFACE_BLUETOOTH) != 0;
        }

        @Override
        public void reconnectWiFi() {
            WifiManager wfm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // This asks the system WifiManager to reassociate with the current access point; it
            // does not touch the server or controller.
            wfm.reassociate();
        }

        @Override
        public void startRestServer(int type) throws RemoteException {
            // type is an interface bit mask such as SERVICE_INTERFACE_WIFI; it is ignored when the
            // server is already running.
            startServer(type);
        }

        @Override
        public void stopRestServer() throws RemoteException {
            // A client stop passes autostart=false, unlike the media and MTP paths.
            disablePIMServer(false);
        }

        @Override
        public int getCurrentInterfaceMask() throws RemoteException {
            // This delegates without a null check, so it requires a live controller.
            return getInterfaceMask();
        }

        @Override
        public boolean isUsbSupported() throws RemoteException {
            return (mServerController != null && mServerController.isSupported(SERVICE_INTERFACE_USB) != 0);
        }

        @Override
        public boolean isUsbAvailable() throws RemoteException {
            if (mServerController != null) {
                // Availability is decided by the controller; without one, USB is reported
                // unavailable.
                return mServerController.isAvailable(SERVICE_INTERFACE_USB);
            }
            return false;
        }

        @Override
        public boolean isWifiSupported() throws RemoteException {
            return (mServerController != null && mServerController.isSupported(SERVICE_INTERFACE_WIFI) != 0);
        }

        @Override
        public boolean isWifiAvailable() throws RemoteException {
            if (mServerController != null) {
                return mServerController.isAvailable(SERVICE_INTERFACE_WIFI);
            }
            return false;
        }

        @Override
        public boolean isNeroConnectEnabled() throws RemoteException {
            // Both NeroConnect queries are constant true, independent of controller state.
            return true;
        }

        @Override
        public boolean isNeroConnectSupported() throws RemoteException {
            return true;
        }

        @Override
        public void abortSsdpScan() throws RemoteException {
            if (mServerController != null) {
                mServerController.abortScan();
            }
        }

        @Override
        public int getRestServerStatus() throws RemoteException {
            if (mServerController != null) {
                return mServerController.getCurrentState();
            }
            // Without a controller, clients see the uninitialized state rather than a stopped one.
            return ServerController.SERVER_STATE_UNINITIALIZED;
        }

        @Override
        public boolean isUsingSsdp() throws RemoteException {
            if (mServerController != null) {
                return mServerController.isUsingSsdp();
            }
            return false;
        }

        @Override
        public boolean isScanningSsdp() throws RemoteException {
            if (mServerController != null) {
                return mServerController.isScanning();
            }
            return false;
        }

        @Override
        public int getSsdpScanTime() throws RemoteException {
            if (mServerController != null) {
                return mServerController.getScanTime();
            }
            // Elapsed times such as scan time report 0 when there is no controller.
            return 0;
        }

        @Override
        public int getNetworkLostTime() throws RemoteException {
            if (mServerController != null) {
                return mServerController.getNetworkLostTime();
            }
            return 0;
        }

        @Override
        public int getServerIncativeTime() throws RemoteException {
            if (mServerController != null) {
                return mServerController.getInactivityTime();
            }
            return 0;
        }

        @Override
        public int getWaitForNetworkTime() throws RemoteException {
            if (mServerController != null) {
                return mServerController.getWaitForNetworkTime();
            }
            return 0;
        }

        @Override
        public int getSsdpScanTimeout() throws RemoteException {
            if (mServerController != null) {
                return mServerController.getSsdpScanTimeout();
            }
            // Timeouts report Integer.MAX_VALUE without a controller, so a client comparing
            // elapsed time with the timeout never sees it expire.
            return Integer.MAX_VALUE;
        }

        @Override
        public int getWaitForNetworkTimeout() throws RemoteException {
            if (mServerController != null) {
                return mServerController.getWaitForNetworkTimeout();
            }
            return Integer.MAX_VALUE;
        }

        @Override
        public int getNetworkLostTimeout() throws RemoteException {
            if (mServerController != null) {
                return mServerController.getNetworkLostTimeout();
            }
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean hasAvailableHardware(int connectivity) throws RemoteException {
            if (mServerController != null) {
                // connectivity is passed through unchanged to the controller, as a
                // SERVICE_INTERFACE_* value.
                return mServerController.hasAvailableInterface(connectivity);
            }
            return false;
        }

        @Override
        public void enableHardware(int connectivity, boolean enable) throws RemoteException {
            if (mServerController != null) {
                // A single method covers both directions: true enables the hardware for
                // connectivity and false disables it. Without a controller the call does nothing.
                if (enable) {
                    mServerController.enableHardware(connectivity);
                } else {
                    mServerController.disableHardware(connectivity);
                }
            }
        }

        @Override
        public boolean isHardwareEnabled(int connectivity) throws RemoteException {
            if (mServerController != null) {
                return mServerController.isHardwareEnabled(connectivity);
            }
            return false;
        }

        @Override
        public void enableScan(int mode) throws RemoteException {
            if (mServerController != null) {
                // mode is passed unchanged to the controller's triggerScan; it is dropped when
                // there is no controller.
                mServerController.triggerScan(mode);
            }
        }

        @Override
        public int getLastServerFailureCode() throws RemoteException {
            if (mServerController != null) {
                // The controller keeps the last server exception. When it is null, the method
                // falls through to ERROR_NO_ERROR.
                Exception exception = mServerController.getLastServerException();
                if (exception != null) {
                    // The class must be exactly BindException, so a subclass of it reports
                    // ERROR_UNKNOWN. A port taken by another socket is told by the
                    // "Address already in use" (EADDRINUSE) text of the message; any other text,
                    // or a null message, gives ERROR_BIND_FAILED.
                    if (exception != null && exception.getClass().equals(BindException.class)) {
                        String message = exception.getMessage();

                        if (message != null && message.contains("Address already in use")) {
                            return ERROR_PORT_IN_USE;
                        }

                        return ERROR_BIND_FAILED;
                    }

                    return ERROR_UNKNOWN;
                }
            }
            // Reached when there is no controller or no recorded exception.
            return ERROR_NO_ERROR;
        }

        @Override
        public boolean isUsbAutostartMode() throws RemoteException {
            if (mServerController != null) {
                // Same flag the media and MTP handlers check before stopping the server.
                return mServerController.isUsbAutostartMode();
            }
            return false;
        }
    };
}
