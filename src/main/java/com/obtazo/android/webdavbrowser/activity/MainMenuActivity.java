/*
 * Shows a three-row main menu whose rows open other activities and display live status text from
 * two background services. onResume starts and binds both services and registers a broadcast
 * receiver for each; onPause unbinds and unregisters them again. Each MyServiceConnection keeps a
 * status message that its menu entry's getStatus returns, and it calls notifyDataSetChanged on the
 * list adapter when that message changes. The cloud connection also polls its service every five
 * seconds and can log in with stored credentials. InstanceState is kept across configuration
 * changes and holds the cloud status that decides whether the logout option is offered.
 */
package com.obtazo.android.webdavbrowser.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.android.common.LogHelper;
import com.obtazo.android.common.ui.BaseActivity;
import com.obtazo.android.common.ui.Eula;
import com.obtazo.android.neroconnect.backgroundservice.IBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.ServerController;
import com.obtazo.android.sync.activity.ConnectServerMainActivity;
import com.obtazo.android.webdavbrowser.ConnectionService;
import com.obtazo.android.webdavbrowser.IConnectionService;
import com.obtazo.android.webdavbrowser.R;
import com.obtazo.android.webdavbrowser.view.ServerStatusView;

public class MainMenuActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String LOG_TAG = MainMenuActivity.class.getSimpleName();

    /**
     * Passed as the timeout argument of triggerWebDavRecentChangesUpdate on every five-second
     * poll.
     */
    private static final long RECENT_CHANGES_REFRESH_TIMEOUT = 60 * 1000L;

    /**
     * Cloud connection states used by setCloudStatus. They are stored in
     * InstanceState.mCloudStatus, where CONNECTED enables the logout option and CONNECTING is kept
     * by updateView until the service reports connected.
     */
    private static final int CLOUD_STATUS_NO_SERVICE = 0;
    private static final int CLOUD_STATUS_DISCONNECTED = 1;
    private static final int CLOUD_STATUS_CONNECTING = 2;
    private static final int CLOUD_STATUS_CONNECTED = 3;

    /**
     * Count of recent changes taken from the recent-changes broadcast. onCreate resets it to -1,
     * which means no count has arrived yet, so the connected message stays the plain success text.
     */
    protected int mRecentChanges;

    /**
     * Menu.NONE is 0, so this ID is 2. onPrepareOptionsMenu and onOptionsItemSelected look the
     * item up by this ID.
     */
    private static final int MENU_LOGOUT = Menu.NONE+2;

    private ServerStatusView mServerStatusView;

    private ListView mListView;
    private String mPreferenceStatus = "";
    private String mAccountNickName = "";

    /**
     * Taken back from getLastNonConfigurationInstance in onCreate, so the cloud status and status
     * bar state survive a configuration change.
     */
    private InstanceState mInstanceState;

    /**
     * The array order is the list order: MenuAdapter and onItemClick index this array by list
     * position. Each getStatus reads its field only when a row is drawn, so the service
     * connections declared below exist by then.
     */
    MenuEntry[] mEntries = {
            new MenuEntry(R.drawable.dashboard_pcsync, R.string.syncapp_pcsync_title, ConnectServerMainActivity.class) {
                @Override
                String getStatus() {
                    return mAndroidPcSyncService.mStatusMsg;
                }},
            new MenuEntry(R.drawable.dashboard_cloud, R.string.syncapp_onlinefiles_title, LauncherActivity.class) {
                @Override
                String getStatus() {
                    return mAndroidSyncUpService.mStatusMsg;
                }},
            new MenuEntry(R.drawable.dashboard_settings, R.string.syncapp_preferences_title, PreferencesMainActivity.class) {
                @Override
                String getStatus() {
                    // The settings row shows the logged-in account, which updateView sets only
                    // while the cloud service reports connected.
                    return mPreferenceStatus;
                }}
    };

    /** Defines callbacks for service binding, passed to bindService() */ 
    MyServiceConnection mAndroidPcSyncService = new MyServiceConnection() {

        private    IBackgroundService mService;

        // Starts at -2, the same value getServerStatus returns without a service. A first update
        // with no service therefore returns early and leaves the message empty.
        private int mStatus = -2;

        @Override
        public  void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(LOG_TAG, "Service connected.");
            this.mService = IBackgroundService.Stub.asInterface(binder);

            // The binder is ready at this point, so the status is read and the row redrawn right
            // away instead of waiting for a broadcast.
            updateStatusInfo();
        }

        @Override
        public  void onServiceDisconnected(ComponentName name) {
            Log.i(LOG_TAG, "Service disconnected.");

            // The nested unbindService call resolves to the activity's helper. That helper clears
            // mIsServiceBound and calls onUnbind before it unbinds.
            if (this.mIsServiceBound && this.mService != null) {
                unbindService(this);
                mService = null;
            }
        }

        @Override
        public void updateStatusInfo() {
            // Called from the bind callback, from onUnbind and from every matching broadcast. It
            // reads the current REST server state over the binder.
            int status = getServerStatus(this.mService);

            // Unchanged states return here, so repeated broadcasts do not rebuild the string or
            // redraw the list.
            if (status == mStatus) {
                return;
            }
            mStatus = status;

            switch(status) {
                case ServerController.SERVER_STATE_INITIALIZING:// Status initializing
                {
                    mStatusMsg = getString((R.string.connect_status_initializing));
                }break;
                case ServerController.SERVER_STATE_STOP://Status stopped
                {
                    mStatusMsg = getString((R.string.connect_status_stop));
                }break;
                case ServerController.SERVER_STATE_SHUTTING_DOWN://Status shutting down
                {
                    mStatusMsg = getString((R.string.connect_status_shutting_down));
                }break;
                case ServerController.SERVER_STATE_WAIT_FOR_NETWORK://Status looking for network
                {
                    mStatusMsg = getString((R.string.connect_status_wait_for_network));
                }break;
                case ServerController.SERVER_STATE_WAIT_FOR_CONNECTION://Status looking for peers
                {
                    mStatusMsg = getString((R.string.connect_status_wait_for_connection));
                }break;
                case ServerController.SERVER_STATE_CONNECTED://Status there is or are peers connected
                {
                    mStatusMsg = getString((R.string.connect_status_connected));
                }break;
                case ServerController.SERVER_STATE_NETWORK_LOST://Status lost network while please wait
                {
                    mStatusMsg = getString((R.string.connect_status_network_lost));
                }break;
                default:
                {
                    // Covers -2 (no service or a failed query) and any state not listed above. For
                    // example, after onUnbind the status becomes -2 and the row text is cleared.
                    mStatusMsg = "";
                }break;
            }
            ((MenuAdapter)mListView.getAdapter()).notifyDataSetChanged();
        }

        /**
         * Query the status of the background service for changes.
         * Returns -2 if there is no service or the query failed.
         */
        private int getServerStatus(IBackgroundService service) {
            if (service != null) {
                try {
                    // A RemoteException here falls through to the -2 return, so the caller treats
                    // a failed query the same as a missing service.
                    return service.getRestServerStatus();
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Failed to read server status.");
                    Log.i(LOG_TAG, String.valueOf(e.getMessage()));
                }
            }
            return -2;
        }

        @Override
        public void onUnbind() {
            // Clearing the binder first makes updateStatusInfo see -2 and blank the row once the
            // connection is dropped.
            mService = null;
            updateStatusInfo();
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        void stop() throws RemoteException {
            IBackgroundService service = this.mService;
            if (service != null) {
                service.stopRestServer();
            }
        }

    };

    /** Connect Up **/ 
    MyServiceConnection mAndroidSyncUpService = new MyServiceConnection() {

        // Poll period in milliseconds between runs of mUpdateRunnable.
        private static final int UPDATE_INTERVAL = 5000;
        private IConnectionService mService;

        // Last status read from the service. 0 stands for no service or a failed query.
        int mStatus = 0;

        private Handler mHandler = new Handler();
        // Self-rescheduling poll. It runs first from onServiceConnected and then every five
        // seconds, until onUnbind or onServiceDisconnected removes it from the handler.
        private Runnable mUpdateRunnable = new Runnable() {

            @Override
            public void run() {
                // Dropping pending posts first means the runnable is never queued twice, even
                // after an extra post from onServiceConnected.
                mHandler.removeCallbacks(mUpdateRunnable);
                updateView();
                try {
                    // Asks the service to refresh the recent-changes count. The count comes back
                    // through the recent-changes broadcast handled by mAndroidSyncUpBcastReceiver.
                    mService.triggerWebDavRecentChangesUpdate(null, RECENT_CHANGES_REFRESH_TIMEOUT);                   
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL);
            }
        };

        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            // The row starts out as disconnected and moves to connecting only if an auto login is
            // started below.
            setCloudStatus(CLOUD_STATUS_DISCONNECTED);
            // The binder is cast directly to IConnectionService rather than going through an AIDL
            // stub. This works only when ConnectionService hands out a binder object that
            // implements that interface within the same process.
            mService = (IConnectionService)service;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainMenuActivity.this);
            String username = sharedPref.getString(getString(R.string.libneroconnect_pref_registrarUsername_key), null);
            String password = sharedPref.getString(getString(R.string.libneroconnect_pref_registrarPassword_key), null);
            boolean autologin = sharedPref.getBoolean(getString(R.string.connectbrowserlib_pref_autologin_key), false);
            // Auto login needs the autologin preference set and both a stored username and a
            // stored password that are neither null nor empty.
            if (autologin && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                try {
                    if (mService.getStatus() == ConnectionService.STATUS_DISCONNECTED) {
                        // auto login with the stored credentials when not logged in yet
                        mService.start();
                        setCloudStatus(CLOUD_STATUS_CONNECTING);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Starts the five-second poll. Its first run immediately reads the state and requests
            // recent changes.
            mHandler.post(mUpdateRunnable);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(LOG_TAG, "Service disconnected.");

            if (this.mIsServiceBound && this.mService != null) {
                unbindService(this);
            }
            // Cleared even when the connection was not marked bound, so later polls and updates
            // see no service.
            mService = null;
            setCloudStatus(CLOUD_STATUS_NO_SERVICE);
            mHandler.removeCallbacks(mUpdateRunnable);
        }

        @Override
        public void onUnbind() {
            mService = null;
            // Stops the poll so it no longer calls the service after unbinding.
            mHandler.removeCallbacks(mUpdateRunnable);
        }

        @Override
        public void updateStatusInfo() {
            updateView();
        }

        // Reads the service status on the UI thread, then maps it to a cloud status and a
        // settings-row message before redrawing the list.
        private void updateView() {
            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    if( mService != null)
                        try {
                        mStatus = mService.getStatus();
                        }
                        catch (RemoteException e) {
                            mStatus = 0;
                            e.printStackTrace();
                        }
                    else {
                        mStatus = 0;
                    }
                    // Stores the raw service status in the retained state, so it survives a
                    // configuration change.
                    mInstanceState.mSyncUpState = mStatus;
                    if (mStatus != ConnectionService.STATUS_CONNECTED) {
                        if (mService != null) {
                            // A service that is present but not yet connected keeps showing
                            // "connecting" only if a login was started earlier. Otherwise it shows
                            // as disconnected.
                            if (mInstanceState.mCloudStatus == CLOUD_STATUS_CONNECTING) {
                                setCloudStatus(CLOUD_STATUS_CONNECTING);
                            }
                            else {
                                setCloudStatus(CLOUD_STATUS_DISCONNECTED);
                            }
                        }
                        else
                        {
                            setCloudStatus(CLOUD_STATUS_NO_SERVICE);
                        }
                    }
                    else {
                        // Connected. The cloud row gets the success text or the recent-change
                        // count, and the settings row gets the account name.
                        setCloudStatus(CLOUD_STATUS_CONNECTED);
                        // Reset first, so a failed nickname lookup or a null username leaves the
                        // settings row blank.
                        mPreferenceStatus = "";
                        try {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainMenuActivity.this);
                            String accountNickname = mAccountNickName;
                            accountNickname = mService.getNickname();
                            // When the service gives no nickname, the stored registrar username is
                            // shown instead. If that is also null, the message stays empty.
                            if (TextUtils.isEmpty(accountNickname)) {
                                accountNickname = sharedPref.getString(getString(R.string.libneroconnect_pref_registrarUsername_key), null);
                            }
                            String loggedInAs = getString(R.string.syncapp_logged_in_as);
                            if (accountNickname != null) {
                                mPreferenceStatus = String.format(loggedInAs, accountNickname);
                            }
                        }
                        catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    ((MenuAdapter)mListView.getAdapter()).notifyDataSetChanged();
                }});
        }

        // Sets the cloud row message for the given state and records the state in InstanceState.
        void setCloudStatus(int cloudStatus) {
            String result = "";
            switch(cloudStatus) {
                case CLOUD_STATUS_NO_SERVICE:
                {
                    mStatusMsg = "";
                }break;
                case CLOUD_STATUS_DISCONNECTED:
                {
                    result = "";

                    mStatusMsg = result;
                }break;
                case CLOUD_STATUS_CONNECTING:
                {
                    result = getString(com.obtazo.android.webdavbrowser.R.string.connectbrowserlib_account_wait_login);
                    mStatusMsg = result;
                } break;
                case CLOUD_STATUS_CONNECTED:
                {
                    result = getString(com.obtazo.android.webdavbrowser.R.string.connectbrowserlib_account_success);

                    // Only a count of zero or more from a broadcast replaces the success text. The
                    // initial -1 keeps it.
                    if (mRecentChanges >= 0) {                  
                        // Java's Formatter has no %i conversion, so the resource's %1$i is changed
                        // to %1$d before formatting. For example, a count of 3 fills the
                        // placeholder with "3".
                        result = String.format(getString(R.string.syncapp_recent_updates).replace("%1$i", "%1$d"), mRecentChanges);
                    }
                    mStatusMsg = result;
                }
                break;
            }
            // Recorded for every state, including NO_SERVICE, because onPrepareOptionsMenu and
            // updateView read it.
            mInstanceState.mCloudStatus = cloudStatus;
        }

        @Override
        void stop() throws RemoteException {
        } 

        @Override
        public void onConnected() {
            setCloudStatus(CLOUD_STATUS_CONNECTED);
            updateStatusInfo();
        }

        @Override
        public void onDisconnected() {
            setCloudStatus(CLOUD_STATUS_DISCONNECTED);
            updateStatusInfo();
        }
    };

    /**
     * Broadcast receiver to receive intents from the android pc sync service. 
     */
    private BroadcastReceiver mAndroidPcSyncBcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (null == action) {
                return;
            }
            Log.d(LOG_TAG, "Received Bcast: " + action);

            // If service status changed, update service info box
            if (action.equals("com.obtazo.android.neroconnect.ACTION_INITIALZE_FAILED")
                    || action.equals("com.obtazo.android.neroconnect.ACTION_SERVICE_STARTED")
                    || action.equals("com.obtazo.android.neroconnect.ACTION_SERVICE_STOPPED")
                    || action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_STATE_CHANGED")
                    || action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_RESTART")
                    || action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_FAILED")
                    || action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_TIMEOUT")
                    || action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_INACTIVE")) {
                // Any of these server or service events triggers a fresh status read. The read
                // does nothing further if the state has not changed.
                mAndroidPcSyncService.updateStatusInfo();
            }
        }
    };

    private BroadcastReceiver mAndroidSyncUpBcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            if (null == action) {
                return;
            }
            Log.d(LOG_TAG, "Received Bcast: " + action);

            // Start and termination broadcasts move the cloud row to connected or disconnected,
            // then re-read the real status from the service.
            if (action.equals(ConnectionService.INTENT_NCCONNPOINT_STARTED)) {
                mAndroidSyncUpService.onConnected();
            }
            if (action.equals(ConnectionService.INTENT_NCCONNPOINT_TERMINATED)) {
                mAndroidSyncUpService.onDisconnected();
            }
            if(TextUtils.equals(action, ConnectionService.INTENT_NCCONNPOINT_DAV_SERVER_RECENT) ){
                // Only a recent-changes broadcast with no device ID updates the count. Broadcasts
                // that carry a device ID are ignored here.
                final String deviceId = intent.getStringExtra("device_id");
                if (TextUtils.isEmpty(deviceId)) {
                    // A missing count extra becomes 0, which shows as zero recent updates while
                    // connected.
                    mRecentChanges = intent.getIntExtra("recent_changes", 0);
                    mAndroidSyncUpService.updateStatusInfo();
                }

            }
        }
    };


    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.logVersion(getApplication(), LOG_TAG);
        Log.v(LOG_TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // Non-null only when the activity is recreated after a configuration change. It is the
        // object returned by onRetainNonConfigurationInstance.
        mInstanceState = (InstanceState) getLastNonConfigurationInstance();
        if (mInstanceState == null) {
            mInstanceState = new InstanceState();
        }

        // Reset on every creation, including recreation, so the count is shown only after a new
        // broadcast arrives.
        mRecentChanges = -1;
        Eula.show(this);

        // Request window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature has to be requested before setContentView.
        setContentView(R.layout.main_menu);

        // Set up title bar
        TextView titleView = (TextView)findViewById(R.id.title);
        ImageView titleImg = (ImageView)findViewById(R.id.icon);
        if (titleView != null) {
            titleView.setText(R.string.connect_pc_app_name);
        }
        if (titleImg != null) {
            titleImg.setImageResource(R.drawable.connect_app_icon);
        }

        // The list must be set up before either service connects, because both update paths cast
        // its adapter to MenuAdapter.
        mListView = (ListView)findViewById(R.id.list);
        initListView(mListView);

        mServerStatusView = (ServerStatusView)findViewById(R.id.status_bar);
        // Passes the status bar state kept in InstanceState from a previous instance, or null the
        // first time.
        mServerStatusView.onCreate(this, LauncherActivity.class, mInstanceState.mStatusBarInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Stores the status bar's state inside InstanceState, so one object carries all retained
        // state to the next onCreate.
        if (mServerStatusView != null) {
            mInstanceState.mStatusBarInstanceState = mServerStatusView.onRetainNonConfigurationInstance();
        }
        return mInstanceState;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Goes through the private helper, which does nothing for a connection that is not marked
        // bound, so a failed bind in onResume is skipped here.
        unbindService(mAndroidSyncUpService);
        unbindService(mAndroidPcSyncService);
        unregisterReceiver(mAndroidSyncUpBcastReceiver);
        unregisterReceiver(mAndroidPcSyncBcastReceiver);
        mServerStatusView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Start and bind Services.
        this.startAndBindService(this.mAndroidSyncUpService, ConnectionService.class);
        // The second service is addressed by action and by this package's name as category, not by
        // class.
        this.startAndBindService(this.mAndroidPcSyncService, "com.obtazo.android.neroconnect.ACTION_START_SERVICE", getApplicationContext().getPackageName());

        // Register broadcast receivers to listen for service changes
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectionService.INTENT_NCCONNPOINT_STARTED);
        filter.addAction(ConnectionService.INTENT_NCCONNPOINT_TERMINATED);
        filter.addAction(ConnectionService.INTENT_NCCONNPOINT_DAV_SERVER_RECENT);
        registerReceiver(mAndroidSyncUpBcastReceiver, filter); 

        filter = new IntentFilter();
        filter.addAction("com.obtazo.android.neroconnect.ACTION_INITIALZE_FAILED");
        filter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_STATE_CHANGED");
        filter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_INACTIVE");
        filter.addAction("com.obtazo.android.neroconnect.ACTION_SERVICE_STARTED");
        filter.addAction("com.obtazo.android.neroconnect.ACTION_SERVICE_STOPPED");
        filter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_RESTART");
        filter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_FAILED");
        filter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_TIMEOUT");
        // The filter also lists the package name as a category, matching the category used to
        // start the service above.
        filter.addCategory(getApplicationContext().getPackageName());
        registerReceiver(mAndroidPcSyncBcastReceiver, filter);

        mServerStatusView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mServerStatusView.onStop(mInstanceState.mStatusBarInstanceState);
    }

    /**
     * Starts the service first, then binds with flag 0 (no BIND_AUTO_CREATE), so the binding
     * depends on the started service. The result of bindService decides whether the helper below
     * will unbind later.
     */
    private void startAndBindService(MyServiceConnection serviceConn, Class<?> cls) {
        synchronized (this) {
            Intent intent = new Intent(this, cls);
            startService(intent);
            serviceConn.mIsServiceBound = bindService(intent, serviceConn, 0);
        }
    }

    /**
     * Same start-then-bind order as the class-based overload, but the intent is built from an
     * action and an optional category.
     */
    private void startAndBindService(MyServiceConnection serviceConn, String serviceAction, String aCategory) {
        synchronized (this) {
            Intent intent = new Intent(serviceAction);
            if (aCategory != null) {
                intent.addCategory(aCategory);
            }
            // Service intents must be explicit since Android 5; the service is in this package.
            intent.setPackage(getPackageName());
            startService(intent);
            serviceConn.mIsServiceBound = super.bindService(intent, serviceConn, 0);
        }
    }

    private void unbindService(MyServiceConnection serviceConn) {
        // Guards against unbinding twice or unbinding a connection whose bind failed, since
        // onPause and onServiceDisconnected can both get here.
        if (serviceConn != null && serviceConn.mIsServiceBound) {
            serviceConn.mIsServiceBound = false;
            // Lets the connection drop its binder and stop its work before the framework unbind.
            serviceConn.onUnbind();
            super.unbindService(serviceConn);
        }
    }

    @Override 
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // The list position indexes mEntries directly, so each row opens the activity class of its
        // entry.
        startSelectedActivity(mEntries[pos].mIntentCls);
    }

    public void initListView(ListView list) {
        list.setAdapter(new MenuAdapter());
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
    }


    private class MenuAdapter extends BaseAdapter {

        private LayoutInflater mInflater = getLayoutInflater();

        public MenuAdapter() {
        }

        @Override
        public synchronized int getCount() {
            return mEntries.length;
        }

        @Override
        public synchronized Object getItem(int position) {
            // Returns the position itself. Callers get the entry from mEntries, not from getItem.
            return position;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            View       v    = view;

            // Reuses a recycled row view when the list provides one, and inflates a new row only
            // otherwise.
            if (v == null) {
                v = mInflater.inflate(R.layout.main_menu_item, viewGroup, false);
            }

            ImageView icon = (ImageView)v.findViewById(R.id.menu_item_icon);
            TextView title = (TextView)v.findViewById(R.id.menu_item_title);
            TextView info  = (TextView)v.findViewById(R.id.menu_item_info);

            MenuEntry e = mEntries[pos];
            icon.setImageResource(e.mIcon);
            title.setText(getString(e.mText));
            
            // Reads the entry's live status, which comes from a connection's mStatusMsg or from
            // mPreferenceStatus.
            String status = e.getStatus();
            if (TextUtils.isEmpty(status)) {
                info.setText("");
            }
            else {
               info.setText(status);
            }
            return v;
        }
    }

    /**
     * An activity missing from the manifest only prints a stack trace, and the menu stays open.
     */
    private void startSelectedActivity(Class<?> cls) {
        try {
            Intent intent = new Intent(getApplicationContext(), cls);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added once. onPrepareOptionsMenu decides every time the menu is shown whether the item
        // is visible.
        MenuItem logoutMenuItem = menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, R.string.connectbrowserlib_browse_menu_logout);
        logoutMenuItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(MENU_LOGOUT);

        if (item != null) {
            // Logout is offered only while the cloud status recorded in InstanceState is
            // CONNECTED.
            boolean enable = (mInstanceState.mCloudStatus == CLOUD_STATUS_CONNECTED);
            item.setVisible(enable);
            item.setEnabled(enable);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case MENU_LOGOUT:
                ret = true;
                onMenuLogout();
                break;
            default:
                break;
        }

        return ret;
    } 

    private void onMenuLogout() {
        // Start the logout activity and finish this one
        Intent logoutActIntent = new Intent(this, LogoutActivity.class);
        // The logout intent carries this activity's action, data and extras, plus its own class
        // name under "target_activity", and forwards any result request. After it starts, this
        // activity finishes with RESULT_OK.
        Intent thisActIntent = this.getIntent();
        // Copy action, data and extras of this activity's intent
        logoutActIntent.fillIn(thisActIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
        logoutActIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        logoutActIntent.putExtras(thisActIntent);
        logoutActIntent.putExtra("target_activity", this.getClass().getName());
        startActivity(logoutActIntent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * One menu row: an icon resource, a title string resource, the activity opened on click, and a
     * status string supplied by each subclass.
     */
    private abstract class MenuEntry {
        final int mIcon;
        final int mText;
        final Class<?> mIntentCls;

        MenuEntry(int icon, int text, Class<?> intent) {
            mIcon      = icon;
            mText      = text;
            mIntentCls = intent;
        }

        abstract String getStatus();
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

        // Returns false, so long presses are not consumed.
        return false;
    }


    /**
     * 
     * account state information
     *
     */
    private class InstanceState {
        /**
         * Opaque state from ServerStatusView, filled in onRetainNonConfigurationInstance and
         * handed back to it in onCreate and onStop.
         */
        public Object mStatusBarInstanceState;

        public int    mSyncUpState = 0;
        /**
         * Starts as NO_SERVICE and is updated only through setCloudStatus.
         */
        public int    mCloudStatus = CLOUD_STATUS_NO_SERVICE;
    }

    /**
     * Shared base of the two service connections. The activity binds and unbinds through the
     * private helpers, and the menu rows read mStatusMsg.
     */
    private abstract class MyServiceConnection implements ServiceConnection {

        /**
         * Set from the bindService result in startAndBindService and cleared by the private
         * unbindService helper before the framework unbind.
         */
        boolean mIsServiceBound;
        /**
         * Row status text. An empty message leaves the row's info line blank.
         */
        String mStatusMsg = new String();

        public abstract void onUnbind();
        abstract void stop() throws RemoteException;
        public abstract void updateStatusInfo();

        public abstract void onConnected();
        public abstract void onDisconnected();
    }

}
