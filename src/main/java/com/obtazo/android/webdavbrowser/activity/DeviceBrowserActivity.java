package com.obtazo.android.webdavbrowser.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.android.common.ui.BaseActivity;
import com.obtazo.android.webdavbrowser.ConnectionBinder;
import com.obtazo.android.webdavbrowser.ConnectionService;
import com.obtazo.android.webdavbrowser.DeviceInfos;
import com.obtazo.android.webdavbrowser.DeviceInfos.DeviceEntry;
import com.obtazo.android.webdavbrowser.DeviceInfos.ServiceEntry;
import com.obtazo.android.webdavbrowser.IConnectionService;
import com.obtazo.android.webdavbrowser.R;
import com.obtazo.android.webdavbrowser.parcelables.NCDeviceInfo;
import com.obtazo.android.webdavbrowser.view.ServerStatusView;

public class DeviceBrowserActivity extends BaseActivity implements OnItemClickListener, OnItemLongClickListener, ServiceConnection {

    public final static int ERROR_OK = 0;
    public final static int ERROR_ABORT = -3;
    public final static int ERROR_NC_TERMINATED = -4;
    public final static String EXTRA_ERROR_CODE = "ERROR_CODE";
    public final static String EXTRA_ERROR_CODE_REASON = "ERROR_CODE_EXTRA";

    public final static String EXTRA_DEVICE_TYPE = "DEVICE_TYPE";
    public final static String EXTRA_DEVICE_ID = "DEVICE_ID";
    public final static String EXTRA_SERVICE_TYPE = "SERVICE_TYPE";
    public final static String EXTRA_SERVICE_PROTO = "SERVICE_PROTO";
    public final static String EXTRA_SERVICE_URL = "SERVICE_URL";

    private final static int MENU_PREFERENCES = Menu.FIRST + 1;
    private final static int MENU_LOGOUT = Menu.FIRST + 2;
    private final static int MENU_CONNECT_ITEM = Menu.FIRST + 3;

    private static final String BUNDLE_DEVICE_INFOS = "DeviceInfos";

    static final String LOG_TAG = DeviceBrowserActivity.class.getSimpleName();

    ListView mCurrentListView;
    DeviceInfos mDeviceInfos;
    ConnectionBinder mBinder = null;
    IConnectionService mService;

    View mWaitScreen;
    View mEmptyView;
    ServerStatusView mServerStatusView;

    private InstanceState mInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInstanceState = (InstanceState)getLastNonConfigurationInstance();
        if(mInstanceState == null) {
            mInstanceState = new InstanceState();
        }

        mBinder = new ConnectionBinder(this);
        setupDeviceInfos(savedInstanceState);

        boolean hasCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.browse_devices);

        if(hasCustomTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        }

        TextView txtTitle = (TextView) findViewById(R.id.title);
        ImageView imgIcon = (ImageView) findViewById(R.id.icon);

        txtTitle.setText(R.string.connectbrowserlib_app_name);
        imgIcon.setImageResource(R.drawable.browser_app_icon);

        mWaitScreen = findViewById(R.id.wait);
        mEmptyView = findViewById(R.id.empty);

        mCurrentListView = (ListView) findViewById(R.id.browse_device_list1);
        initListView(mCurrentListView);

        // setup server status bar
        mServerStatusView = (ServerStatusView) findViewById(R.id.status_bar);
        mServerStatusView.onCreate(this, null, mInstanceState.mStatusBarInstanceState);

        mBinder.startAndBindService(this);
    }

    @Override
    /**
     * save activity state during device rotation
     */
    public Object onRetainNonConfigurationInstance() {
        if(mServerStatusView != null) {
            mInstanceState.mStatusBarInstanceState = mServerStatusView.onRetainNonConfigurationInstance();
        }

        return mInstanceState;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // TODO: we should only call unbindService() if the activity is not
        // active anymore. isFinishing() may be false if the device is
        // rotated.

        mBinder.unbindService();
    }

    protected void onPause() {
        super.onPause();

        unregisterReceiver(mNCConnPointReceiver);
        mServerStatusView.onPause();
    }

    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectionService.INTENT_NCCONNPOINT_STARTED);
        filter.addAction(ConnectionService.INTENT_NCCONNPOINT_TERMINATED);

        filter.addAction(ConnectionService.INTENT_NCCONNPOINT_DEVICE_ADDED);
        filter.addAction(ConnectionService.INTENT_NCCONNPOINT_DEVICE_REMOVED);
        filter.addAction(ConnectionService.INTENT_NCCONNPOINT_DEVICE_CHANGED);
        filter.addAction(ConnectionService.INTENT_NCCONNPOINT_SERVICE_FOUND);

        registerReceiver(mNCConnPointReceiver, filter);

        mServerStatusView.onResume();
    }

    protected void onStop() {
        super.onStop();

        mServerStatusView.onStop(mInstanceState.mStatusBarInstanceState);
    }

    @Override
    public void onBackPressed() {
        // On back, finish with cancelled status.
        finishForCode(Activity.RESULT_CANCELED, ERROR_ABORT, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_PREFERENCES, 0, R.string.connectbrowserlib_browse_menu_preferences)
            .setIcon(android.R.drawable.ic_menu_preferences);

        menu.add(Menu.NONE, MENU_LOGOUT, 0, R.string.connectbrowserlib_browse_menu_logout)
            .setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // TODO: pull up "refresh" item if there is no list or the list is
        // empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case MENU_PREFERENCES:
                onMenuPreferences();
                return true;
            case MENU_LOGOUT:
                onMenuLogout();
                return true;
        }

        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.add(Menu.NONE, MENU_CONNECT_ITEM, 0, R.string.connectbrowserlib_browse_menu_connect).setIcon(android.R.drawable.ic_menu_share);

        // Kludge: I have no control over whether the context menu is based on
        // the selection or the click. If we want to replicate a modern ui
        // (e.g. Gmail with multi-select), we want the context menu to act on
        // the clicked item instead of the selection.
        int menuItemIndex = mCurrentListView.getSelectedItemPosition();

        if(menuInfo instanceof AdapterContextMenuInfo) {
            menuItemIndex = ((AdapterContextMenuInfo)menuInfo).position;
        }

        // If there is no item, disable the context menu item.
        menu.findItem(MENU_CONNECT_ITEM).setEnabled((menuItemIndex != android.widget.AdapterView.INVALID_POSITION));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenuInfo menuInfo = item.getMenuInfo();

        // Kludge: I have no control over whether the context menu is based on
        // the selection or the click. If we want to replicate a modern ui
        // (e.g. Gmail with multi-select), we want the context menu to act on
        // the clicked item instead of the selection.
        int menuItemIndex = mCurrentListView.getSelectedItemPosition();

        if(menuInfo instanceof AdapterContextMenuInfo) {
            menuItemIndex = ((AdapterContextMenuInfo)menuInfo).position;
        }

        if(menuItemIndex == android.widget.AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch(item.getItemId()) {
            case MENU_CONNECT_ITEM:
                onMenuConnectItem(menuItemIndex);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        onSelectEntry(position);
    }

    BroadcastReceiver mNCConnPointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBroadcast(context, intent);
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Show context menu
        return false;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        mService = (IConnectionService) binder;

        // this might block for some time, so run it off the UI thread
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DeviceBrowserActivity.this);

                    // Connect to the cloud server directly if auto-connect is
                    // enabled.
                    if(prefs.getBoolean(getString(R.string.connectbrowserlib_pref_autoconnect_cloud_key), false)) {
                        String autoUploadServerPath = mService.getCloudServerWebDavUrl();

                        // If we cannot get any web URL, ignore setting.
                        if(!TextUtils.isEmpty(autoUploadServerPath)) {
                            // save curent webDAV path for auto-connect next
                            // time we run the app
                            prefs.edit()
                                .putString(getString(R.string.connectbrowserlib_pref_autoupload_serverpath_key), autoUploadServerPath)
                                .commit();
                            // a true return value implies that we started the
                            // target activity
                            if(startTargetActivity(autoUploadServerPath, false)) {
                                return null;
                            }
                        }
                    }

                    if(mService.getStatus() == ConnectionService.STATUS_CONNECTED) {
                        mService.refreshDeviceList();
                    }
                    else {
                        // leave the activity
                        finishForCode(Activity.RESULT_CANCELED, ERROR_ABORT, 0);
                    }
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                    // leave the activity
                    finishForCode(Activity.RESULT_CANCELED, ERROR_ABORT, 0);
                }

                return null;
            }

        }.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        mService = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(BUNDLE_DEVICE_INFOS, mDeviceInfos);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        setupDeviceInfos(savedInstanceState);
    }

    public void initListView(ListView list) {
        list.setAdapter(new DeviceBrowserAdapter());
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        list.setEmptyView(mEmptyView);

        // Register the context menu per list item!
        registerForContextMenu(list);
    }

    /**
     * Shows the wait screen. Must be called from UI thread.
     */
    public void showWaitScreen() {
        if(mWaitScreen != null) {
            mWaitScreen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the wait screen. Must be called from UI thread.
     */
    public void hideWaitScreen() {
        if(mWaitScreen != null) {
            mWaitScreen.setVisibility(View.GONE);
        }

        if(mEmptyView != null) {
            if(mEmptyView instanceof TextView) {
                ((TextView)mEmptyView).setText(R.string.connectbrowserlib_browse_list_empty);
            }
        }
    }

    private void onMenuConnectItem(int position) {
        onSelectEntry(position);
    }

    private void onMenuPreferences() {
        Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
        startActivity(intent);
    }

    private void onMenuLogout() {
        startLogout(true);

        // We didn't select a server
        finishForCode(Activity.RESULT_OK, ERROR_OK, 0);
    }

    private void startLogout(boolean keepPrefs) {
        // The logout is done by a separate activity.
        Intent intent = new Intent(this, LogoutActivity.class);

        Intent callerIntent = getIntent();

        // fillIn() properly sets Intent.setData() and Intent.setType(), plus
        // the action.
        intent.fillIn(callerIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);

        // Forward the result to the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        // We didn't select a server
        intent.putExtra("target_activity", "");

        intent.putExtra("keep_prefs", keepPrefs);

        // Catch-all for some misc. extra data (apart from action/data).
        intent.putExtras(callerIntent);

        startActivity(intent);
    }

    private void finishForCode(int resultCode, int errorCode, int logoutCode) {
        Intent intent = new Intent();

        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        intent.putExtra(EXTRA_ERROR_CODE_REASON, logoutCode);

        setResult(resultCode, intent);
        finish();
    }

    private boolean onSelectEntry(int position) {
        ServiceEntry entry = mDeviceInfos.getServiceForPosition(position, "dav.svc");

        // What happens if there is no service entry for the specified position?
        if(entry == null) {
            return false;
        }

        boolean requiresUrlEncoding = false;
        DeviceEntry deviceEntry = mDeviceInfos.getDevice(entry.mDeviceId);

        if(deviceEntry == null || deviceEntry.mDeviceInfo == null
            || !TextUtils.equals(deviceEntry.mDeviceInfo.deviceType, ConnectionService.DEVICE_TYPE_CLOUDSERVICE)) {
            // Devices other than cloud services: request pre-encoded URLs.
            requiresUrlEncoding = true;
        }

        return startTargetActivity(entry.mServiceUrl, requiresUrlEncoding);
    }

    private void onReceiveBroadcast(Context context, Intent intent) {
        final String action = intent.getAction();

        if(TextUtils.equals(action, ConnectionService.INTENT_NCCONNPOINT_TERMINATED)) {
            int reason = intent.getIntExtra("reason", 0);
            // leave the activity
            finishForCode(Activity.RESULT_CANCELED, ERROR_NC_TERMINATED, reason);
        }
        else if(TextUtils.equals(action, ConnectionService.INTENT_NCCONNPOINT_SERVICE_FOUND)) {
            String deviceId = intent.getStringExtra("device_id");

            String url = intent.getStringExtra("device_service_url");
            String type = intent.getStringExtra("device_service_type");
            String proto = intent.getStringExtra("device_service_protocol");

            Log.d(LOG_TAG, "Received service info for " + url);

            // We're specifically searching for WebDAV servers.
            if(!TextUtils.equals(type, ConnectionService.SERVICE_TYPE_DAV)) {
                return;
            }

            // Ignore services without a device ID.
            if(TextUtils.isEmpty(deviceId)) {
                return;
            }

            Log.i(LOG_TAG, new StringBuffer("Found network service \"").append(type).append("\" at ").append(url) .append(" (Device ").append(deviceId).append(")").toString());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            boolean autoConnectEnabled = prefs.getBoolean(getString(R.string.connectbrowserlib_pref_autoconnect_cloud_key), false);
            String preferredServicePath = prefs.getString(getString(R.string.connectbrowserlib_pref_autoselect_browsepath_key), null);

            // If the device ID is not known yet, query deviceInfo for that ID
            // now.
            DeviceEntry deviceEntry = mDeviceInfos.getDevice(deviceId);
            if(deviceEntry == null) {
                updateDeviceInfo(deviceId);
            }

            mDeviceInfos.updateService(url, deviceId, type, proto);

            if(!autoConnectEnabled && preferredServicePath == null) {
                // Show the list view if there is nothing to auto-connect to.
                hideWaitScreen();

                DeviceBrowserAdapter adapter = (DeviceBrowserAdapter)mCurrentListView.getAdapter();
                adapter.notifyDataSetChanged();

            }

            // Remember the path of a cloud service; all other devices request
            // pre-encoded URLs.
            deviceEntry = mDeviceInfos.getDevice(deviceId);
            boolean requestsUrlEncoding = false;

            if(deviceEntry != null && deviceEntry.mDeviceInfo != null
                && TextUtils.equals(deviceEntry.mDeviceInfo.deviceType, ConnectionService.DEVICE_TYPE_CLOUDSERVICE)) {

                // save curent webDAV path for auto-connect next time we run
                // the app.
                prefs.edit().putString(getString(R.string.connectbrowserlib_pref_autoupload_serverpath_key), url).commit();
            }
            else {
                requestsUrlEncoding = true;
            }

            if(autoConnectEnabled) {
                // preselect the cloud server - if configured
                preferredServicePath = prefs.getString(getString(R.string.connectbrowserlib_pref_autoupload_serverpath_key), null);
            }

            if(preferredServicePath != null && TextUtils.equals(url, preferredServicePath)) {

                // Check whether the device infos still hold the service
                // for that device.
                ServiceEntry serviceEntry = mDeviceInfos.getService(deviceId, type);

                if(serviceEntry == null) {
                    Log.e(LOG_TAG, "Failed to get updated service from device infos.");
                }
                else {
                    startTargetActivity(serviceEntry.mServiceUrl, requestsUrlEncoding);
                }
            }
            else {
                // Nothing to auto-connect to for this service: show the list.
                hideWaitScreen();
                ((DeviceBrowserAdapter)mCurrentListView.getAdapter()).notifyDataSetChanged();
            }
        }
        else if(TextUtils.equals(action, ConnectionService.INTENT_NCCONNPOINT_DEVICE_ADDED)) {
            String deviceId = intent.getStringExtra("device_id");
            updateDeviceInfo(deviceId);
        }
        else if(TextUtils.equals(action, ConnectionService.INTENT_NCCONNPOINT_DEVICE_CHANGED)) {
            String deviceId = intent.getStringExtra("device_id");
            updateDeviceInfo(deviceId);
        }
        else if(TextUtils.equals(action, ConnectionService.INTENT_NCCONNPOINT_DEVICE_REMOVED)) {
            String deviceId = intent.getStringExtra("device_id");
            mDeviceInfos.removeDeviceInfo(deviceId);
            ((DeviceBrowserAdapter)mCurrentListView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void updateDeviceInfo(String deviceId) {
        NCDeviceInfo deviceInfo = null;
        try {
            if(mService != null) {
                deviceInfo = mService.getDeviceInfo(deviceId);
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }

        if(deviceInfo != null) {
            mDeviceInfos.updateDeviceInfo(deviceInfo);
        }
        else {
            Log.w(LOG_TAG, "Failed to read device info for " + deviceId);
        }
    }

    private void setupDeviceInfos(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            mDeviceInfos = (DeviceInfos)savedInstanceState.getParcelable(BUNDLE_DEVICE_INFOS);
        }

        if(mDeviceInfos == null) {
            mDeviceInfos = new DeviceInfos("dav.svc", DeviceInfos.SORT_CLOUD | DeviceInfos.SORT_ONLINE | DeviceInfos.SORT_NAME);
        }

        // Check whether we have a device filter from the intent.
        Intent intent = getIntent();
        if(intent == null) {
            return;
        }
        Bundle arguments = intent.getExtras();
        if(arguments == null) {
            return;
        }
        String deviceFilter = arguments.getString(EXTRA_DEVICE_TYPE);
        if(deviceFilter == null) {
            return;
        }
        mDeviceInfos.setDeviceTypeFilter(new String[] {deviceFilter});
    }

    // returns true if activity was actually started
    private boolean startTargetActivity(String serverUri, boolean requiresUrlEncoding) {
        final String action = getIntent().getAction();
        if(serverUri == null) {
            Log.e(LOG_TAG, "Invalid service URL: " + serverUri);
            // If there is no target to connect to, finish this activity.
            finish();
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if(prefs.getBoolean(getString(R.string.connectbrowserlib_pref_autoselect_browsedevice_key), false)) {
            // Set WebDAV server URI for auto-connect next time we run the app.
            prefs.edit().putString(getString(R.string.connectbrowserlib_pref_autoselect_browsepath_key), serverUri).commit();
            Log.v(LOG_TAG, "Current autoselect browse path: " + prefs.getString(getString(R.string.connectbrowserlib_pref_autoselect_browsepath_key), null));
        }

        if(TextUtils.equals(action, Intent.ACTION_MAIN) || TextUtils.equals(action, Intent.ACTION_VIEW)) {
            Intent intent = new Intent(this, FileBrowserActivity.class);

            Intent callerIntent = getIntent();
            // fillIn() properly sets Intent.setData() and Intent.setType(),
            // plus the action.
            intent.fillIn(callerIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);

            // Forward the result to the caller.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            // Catch-all for some misc. extra data (apart from action/data).
            intent.putExtras(callerIntent);

            // Replace a missing or MAIN action by VIEW.
            if(TextUtils.isEmpty(intent.getAction()) || TextUtils.equals(intent.getAction(), Intent.ACTION_MAIN)) {
                intent.setAction(Intent.ACTION_VIEW);
            }

            // Set parameters to support misc. Android versions.
            intent.putExtra("server_root", serverUri);
            intent.putExtra("server_req_encode", requiresUrlEncoding);

            // Suppress the transition animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);

            return true;
        }
        else {
            if(UploadActivity.isExternalUploadIntent(getIntent())) {
                Intent intent = new Intent(this, UploadActivity.class);

                Intent callerIntent = getIntent();
                // fillIn() properly sets Intent.setData() and Intent.setType(),
                // plus the action.
                intent.fillIn(callerIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);

                // Forward the result to the caller.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                // Catch-all for some misc. extra data (apart from action/data).
                intent.putExtras(callerIntent);

                // Set parameters to support misc. Android versions.
                intent.putExtra("target_server_uri", serverUri);

                intent.addFlags(getIntent().getFlags() | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

                finish();
                overridePendingTransition(0, 0);
                return true;
            }

            // Fallback code for unknown intent actions. Instead of ignoring the
            // user request, forward it to the new activity.
            Log.e(LOG_TAG, "Unhandled intent action: " + action);

            Intent fileBrowserIntent = new Intent(this, FileBrowserActivity.class);

            // Don't forward our action to the new activity.
            fileBrowserIntent.setAction(Intent.ACTION_VIEW);

            // Set parameters to support misc. Android versions.
            fileBrowserIntent.putExtra("server_root", serverUri);
            fileBrowserIntent.putExtra("server_req_encode", requiresUrlEncoding);

            fileBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(fileBrowserIntent);
            finish();
            overridePendingTransition(0, 0);
        }

        return false;
    }

    class DeviceBrowserAdapter extends BaseAdapter {
        private LayoutInflater mInflater = getLayoutInflater();

        public DeviceBrowserAdapter() {
        }

        public int getCount() {
            return mDeviceInfos.size();
        }

        public DeviceEntry getItem(int position) {
            return mDeviceInfos.getPosition(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewBinder binder;
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.browse_list_device_item, parent, false);
                binder = new ViewBinder();
                binder.title = (TextView)convertView.findViewById(R.id.title);
                binder.icon = (ImageView)convertView.findViewById(R.id.icon);
                binder.status = (TextView)convertView.findViewById(R.id.type);
                binder.service = (TextView)convertView.findViewById(R.id.protocol);
                convertView.setTag(binder);
            }
            else {
                binder = (ViewBinder)convertView.getTag();
            }

            // Get the entry for this view.
            DeviceEntry deviceEntry = getItem(position);

            if(deviceEntry == null || deviceEntry.mDeviceInfo == null) {
                binder.title.setText("");
                binder.service.setText("");
                return convertView;
            }

            NCDeviceInfo deviceInfo = deviceEntry.mDeviceInfo;

            binder.title.setText(deviceEntry.mDeviceInfo.name);

            if(deviceInfo != null) {
                String clientText = getString(R.string.connectbrowserlib_entry_client);

                String info = deviceInfo.status;
                String client = deviceInfo.deviceType;
                String nodeType = deviceInfo.nodeType != null ? deviceInfo.nodeType : "";
                if(binder.status != null) {
                    binder.status.setText(String.format(clientText, info, client, nodeType));
                    binder.status.setVisibility(View.VISIBLE);
                }

                ServiceEntry serviceEntry = mDeviceInfos.getService(deviceInfo.id, "dav.svc");
                if(serviceEntry == null) {
                    serviceEntry = mDeviceInfos.getService(deviceInfo.id, null);
                }

                if(serviceEntry != null) {
                    String serviceText = getString(R.string.connectbrowserlib_entry_service);
                    binder.service.setText(String.format(serviceText, serviceEntry.mServiceType, serviceEntry.mServiceProtocol));
                }
                else {
                    binder.service.setText("");
                }

                if(TextUtils.equals(info, "online")) {
                    if(TextUtils.equals(deviceInfo.deviceType, ConnectionService.DEVICE_TYPE_CLOUDSERVICE)) {
                        binder.icon.setImageResource(R.drawable.cloud);
                    }
                    else {
                        binder.icon.setImageResource(R.drawable.network_computer);
                    }
                }
                else {
                    if(TextUtils.equals(deviceInfo.deviceType, ConnectionService.DEVICE_TYPE_CLOUDSERVICE)) {
                        binder.icon.setImageResource(R.drawable.cloud_disabled);
                    }
                    else {
                        binder.icon.setImageResource(R.drawable.network_computer_disabled);
                    }
                }
            }

            return convertView;
        }

        public long getItemId(int position) {
            return position;
        }
    }

    class ViewBinder {
        TextView title;
        ImageView icon;
        TextView status;
        TextView service;
    }

    private static class InstanceState {
        public Object mStatusBarInstanceState;
    }

}
