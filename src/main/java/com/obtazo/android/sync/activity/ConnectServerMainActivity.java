/*
 * Main screen for controlling a background REST server service. It binds to and starts the service
 * through an IBackgroundService binder, reads its state and shows that state in a status text, an
 * on/off toggle with coloured labels and an optional screen wake lock. The toggle drives
 * startServer and stopServer, which call into the bound service with an interface mask built from
 * shared preferences. Binder callbacks and service broadcasts lead into updateStatusInfo, which
 * re-reads status through BackgroundServiceStatus and redraws the controls. Binding happens on
 * create, start, resume and EULA agreement and is undone in onPause together with the receivers
 * and the wake lock, with mIsBound guarding against binding or unbinding twice.
 */
package com.obtazo.android.sync.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obtazo.android.common.LogHelper;
import com.obtazo.android.common.ui.CustomFontHelper;
import com.obtazo.android.common.ui.Eula;
import com.obtazo.android.neroconnect.accounts.AuthenticatorService;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.IBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.ServerController;
import com.obtazo.android.sync.R;

public class ConnectServerMainActivity extends Activity implements Eula.OnEulaResultListener {
	private static final int ID_DIALOG_NO_INTERFACES = 11;
	private static final int ID_DIALOG_SERVER_FAILED = 1;
	private static final int MENU_PREFERENCES = 1;
	private static final int MENU_RECONNECT_WIFI = 2;
	public static final String LOG_TAG = ConnectServerMainActivity.class.getSimpleName();
	private CustomFontHelper fontHelper = new CustomFontHelper();

	/**
	 * Null whenever the service is not bound; calls on it either check for null first or go
	 * through isServerRunning, which does.
	 */
	private IBackgroundService mService;
	private BackgroundServiceStatus mServiceStatus = new BackgroundServiceStatus();

	private WifiManager mWifiManager;
	private PowerManager mPowerManager;
	/**
	 * Screen-dim lock, held only while the server runs and the keep-screen-on preference is set.
	 */
	private PowerManager.WakeLock mWakeLock;
	private ComponentName mServiceComponent;

	private TextView mStatusText;
	private ToggleButton mToggleButton;
	private TextView mToggleOn;
	private TextView mToggleOff;

	/**
	 * Filled by updateInterfaceConfig just before each startServer call from the toggle.
	 */
	private int mInterfaceMask;
	AlertDialog mAlertDialog;

	/**
	 * Connecting stores the proxy and redraws at once; disconnecting clears the binding so later
	 * checks treat the service as gone.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				Log.i(LOG_TAG, "Service connected.");
				onConnectedService(service);
				updateStatusInfo();
			}
			catch (RemoteException ex) {
				Log.e(LOG_TAG, ex.toString());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			try {
				Log.i(LOG_TAG, "Service disconnected.");

				// Unbinding resets mIsBound and nulls mService, so the next bindAndStartService
				// binds afresh instead of reporting the old binding as still present.
				if (mServiceStatus.mIsBound) {
					if (mService != null) {
						unbindService();
					}
				}
			}
			catch (RemoteException ex) {
				Log.e(LOG_TAG, ex.toString());
			}

			runOnUiThread(new Runnable() {
				public void run() {
					updateStatusInfo();
				}
			});
		}
	};

	/**
	 * Only logs Wi-Fi changes; server status is not redrawn from these events.
	 */
	private BroadcastReceiver mWiFiBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int wifiState = mWifiManager.getWifiState();

				if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
					Log.i(LOG_TAG, "WiFi enabled.");
				}
				else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
					Log.i(LOG_TAG, "WiFi disabled.");
				}
				else if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
					Log.i(LOG_TAG, "WiFi not available.");
				}
			}
			else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				try {
					// The extra is cast to NetworkInfo; a wrong type is caught and logged so the
					// receiver does not crash.
					NetworkInfo netInfo = (NetworkInfo)intent.getExtras().get(WifiManager.EXTRA_NETWORK_INFO);

					if (netInfo.isConnected()) {
						Log.i(LOG_TAG, "WiFi network is connected.");
					}
					else {
						Log.i(LOG_TAG, "WiFi network is not connected.");
					}
				}
				catch (ClassCastException ex) {
					Log.e(LOG_TAG, ex.getMessage());
				}
			}
		}
	};

	/**
	 * Every listed action except a server failure just re-reads and redraws status; a failure
	 * opens the failure dialog instead, whose text comes from the service's last failure code.
	 */
	private BroadcastReceiver mConnectServiceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// don't try to process a null action.
			if (action == null) {
				return;
			}

			Log.v(LOG_TAG, action + " received.");

			if (action.equals("com.obtazo.android.neroconnect.ACTION_INITIALZE_FAILED")) {
				updateStatusInfo();
			}
			else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVICE_STARTED")) {
				updateStatusInfo();
			}
			else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVICE_STOPPED")) {
				updateStatusInfo();
			}
			else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_STATE_CHANGED")) {
				updateStatusInfo();
			}
			else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_RESTART")) {
				updateStatusInfo();
			}
			else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_FAILED")) {
				runOnUiThread(new Runnable() {
					public void run() {
						showDialog(ID_DIALOG_SERVER_FAILED);
					}
				});
			}
			else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_TIMEOUT")) {
				updateStatusInfo();
			}
			else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_INACTIVE")) {
				updateStatusInfo();
			}
		}
	};

	/**
	 * initializes the custom font helper with the base context
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// The helper is given the base context here, before onCreate runs.
		fontHelper.initialize(newBase);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogHelper.logVersion(this.getApplication(), LOG_TAG);
		Log.v(LOG_TAG, AuthenticatorService.getLocalAuthenticatorInfoString(this));
		super.onCreate(savedInstanceState);

		// Shown before the layout is set; onEulaAgreed binds and starts the service again once the
		// user accepts.
		Eula.show(this);

		setContentView(R.layout.connect_main);

		mStatusText = (TextView)findViewById(R.id.status);

		mToggleButton = (ToggleButton)findViewById(R.id.btn_toggle);
		// updateStatusInfo calls setChecked, which also fires this listener when the checked state
		// changes; the running checks in startServer and stopServer keep those calls from doing
		// anything when the state already matches.
		mToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stays disabled until the next updateStatusInfo enables it, so it cannot be
				// flipped again before the service reports.
				mToggleButton.setEnabled(false);
				if (isChecked == true) {
					// The mask is rebuilt on each start so the latest interface preferences are
					// used.
					updateInterfaceConfig();
					startServer(mInterfaceMask);
				}
				else {
					stopServer();
				}
			}
		});

		mToggleOn = (TextView)findViewById(R.id.toggle_on);
		mToggleOff = (TextView)findViewById(R.id.toggle_off);

		mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

		mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getPackageName() + ".Activity");

		// Bind and start the service, if possible
		updateStatusInfo();

		// Status was drawn above with no service, so the first draw uses the default status; the
		// connection callback redraws once the binder arrives.
		bindAndStartService();
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindAndStartService();
		SharedPreferences showdialogPrefs = getSharedPreferences("show_streaming_player_perfs", Context.MODE_PRIVATE);
		int val = showdialogPrefs.getInt("show_streaming_player", 0);
		// The count starts at 0, so the dialog is due on the 1st, 21st, 41st start: stored values
		// 0, 20 and 40 are multiples of 20.
		if (val % 20 == 0) { // show the dialog every 20 times
			showAlertDialog();
		}
		SharedPreferences.Editor editor = showdialogPrefs.edit();
		val++;
		editor.putInt("show_streaming_player", val);
		// The count is written back after the check, so the next start sees it one higher.
		editor.commit();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * bind ui callbacks, and update
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// bindService returns true when a binding from onStart already exists, so this does not
		// bind twice but does send the start intent again.
		bindAndStartService();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Each receiver registered here is unregistered in onPause; the pairs must stay matched,
		// since unregistering a receiver that is not registered throws IllegalArgumentException.
		registerReceiver(mWiFiBroadcastReceiver, intentFilter);

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_INITIALZE_FAILED");
		intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_STATE_CHANGED");
		intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_INACTIVE");
		intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVICE_STARTED");
		intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVICE_STOPPED");
		intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_RESTART");
		intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_FAILED");
		intentFilter.addAction("com.obtazo.android.neroconnect.ACTION_SERVER_TIMEOUT");

		// The filter also carries the package name as a category, like the start intent sent to
		// the service.
		intentFilter.addCategory(this.getApplicationContext().getPackageName());
		registerReceiver(mConnectServiceBroadcastReceiver, intentFilter);

		updateStatusInfo();
	}

	public void onConnectedService(IBinder service) throws RemoteException {
		// asInterface wraps the raw binder in the generated interface so the activity can make the
		// service calls.
		mService = IBackgroundService.Stub.asInterface(service);
		updateStatusInfo();
	}

	/**
	 * unbind ui callbacks
	 */
	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(mWiFiBroadcastReceiver);
		unregisterReceiver(mConnectServiceBroadcastReceiver);

		// Redrawn while mService is still set, because unbindService below nulls it.
		updateStatusInfo();

		try {
			unbindService();
		}
		catch (RemoteException ex) {
			Log.e(LOG_TAG, ex.toString());
		}

		// Released on pause so the lock does not outlive the visible screen; the status redraw
		// after resume may take it again.
		releaseWakeLock();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case ID_DIALOG_SERVER_FAILED:
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setCancelable(true);
				alertDialog.setTitle(R.string.connect_startup_failed_title);
				alertDialog.setButton(getResources().getString(R.string.btn_dismiss), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog(ID_DIALOG_SERVER_FAILED);
					}
				});

				String message = getResources().getString(R.string.connect_startup_failed_msg);
				String errorText = null;
				// Stays 0 when no service is bound or the remote call fails.
				int serverErrorCode = 0;
				if (mService != null) {
					try {
						serverErrorCode = mService.getLastServerFailureCode();
					}
					catch (RemoteException ex) {
						Log.e(LOG_TAG, ex.getMessage());
					}
				}

				switch (serverErrorCode) {
					case AbstractBackgroundService.ERROR_PORT_IN_USE: // port already in use
						errorText = getResources().getString(R.string.connect_error_port_in_use);
						break;
					case AbstractBackgroundService.ERROR_BIND_FAILED: // server bind failed
						errorText = getResources().getString(R.string.connect_error_bind_failed);
						break;
					default:
						errorText = getResources().getString(R.string.connect_error_unknown);
				}

				// The resource is a format string: errorText fills its placeholder, and the result
				// is parsed as HTML so markup in the resource is rendered.
				alertDialog.setMessage(Html.fromHtml(String.format(message, errorText)));
				dialog = alertDialog;
				break;
			case ID_DIALOG_NO_INTERFACES:
				AlertDialog interfaceDialog = new AlertDialog.Builder(this).create();
				interfaceDialog.setCancelable(true);
				interfaceDialog.setTitle(R.string.connect_no_interface_title);
				interfaceDialog.setButton(getResources().getString(R.string.btn_dismiss), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog(ID_DIALOG_NO_INTERFACES);
					}
				});
				interfaceDialog.setMessage(getResources().getString(R.string.connect_no_interface_msg));

				dialog = interfaceDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_PREFERENCES:
				Intent intentPrefs = new Intent(this, PreferencesActivity.class);
				this.startActivity(intentPrefs);
				break;
			case MENU_RECONNECT_WIFI:
				if (mServiceStatus.isServerRunning(mService)) {
					try {
						mService.reconnectWiFi();
					}
					catch (RemoteException ex) {
						Log.e(LOG_TAG, ex.toString());
					}
				}
				break;
		}
		// The superclass result is returned for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	private void bindAndStartService() {
		// Locks the activity instance, the same lock startServer, stopServer and stopService use;
		// Java monitors are reentrant, so startServer may call this while holding it.
		synchronized (ConnectServerMainActivity.this) {
			// True also when a binding already exists, so the start intent is sent on every call
			// while bound; startService on a running service just delivers the intent again.
			if (bindService()) {
				Log.i(LOG_TAG, "Starting up service...");
				Intent serviceIntent = new Intent("com.obtazo.android.neroconnect.ACTION_START_SERVICE");
				serviceIntent.addCategory(this.getApplicationContext().getPackageName());
				// Service intents must be explicit since Android 5; the service is in this package.
				serviceIntent.setPackage(getPackageName());
				// Kept so stopService can address the same component.
				mServiceComponent = startService(serviceIntent);
			}
		}
	}

	@SuppressWarnings("unused")
	private void stopService() {
		synchronized (ConnectServerMainActivity.this) {
			Log.i(LOG_TAG, "Stopping the service...");
			stopService(new Intent().setComponent(mServiceComponent));
		}
	}

	public void startServer(int interfaceMask) {
		synchronized (ConnectServerMainActivity.this) {
			// Nothing is done when the service already reports a running server, which makes
			// repeated calls from setChecked harmless.
			if (mServiceStatus.isServerRunning(mService) == false) {
				Log.i(LOG_TAG, "Starting up REST server...");

				try {
					// With no proxy yet this call only binds and starts the service; the server is
					// not started, and the redraw after connecting shows the real state.
					if (mService == null) {
						bindAndStartService();
					}
					else if (mService.hasAvailableHardware(interfaceMask) == true) {
						mService.startRestServer(interfaceMask);
					}
					else {
						// We don't have any interfaces, show an appropriate dialog.
						showDialog(ID_DIALOG_NO_INTERFACES);
						// Redraws so the toggle returns to the stopped state after the disabled
						// click.
						updateStatusInfo();
					}
				}
				catch (RemoteException ex) {
					Log.e(LOG_TAG, ex.getMessage());
				}
			}
		}
	}

	public void stopServer() {
		synchronized (ConnectServerMainActivity.this) {
			// isServerRunning is false when unbound, when the proxy is null or when the status
			// call fails, so no stop is attempted in those cases.
			if (mServiceStatus.isServerRunning(mService)) {
				Log.i(LOG_TAG, "Stopping the REST server...");

				try {
					mService.stopRestServer();
				}
				catch (RemoteException ex) {
					Log.e(LOG_TAG, ex.getMessage());
				}
			}
		}
	}

	public boolean bindService() {
		// mIsBound holds the result of Context.bindService, so a failed bind leaves it false and
		// the next call tries again.
		if (mServiceStatus.mIsBound == false) {
			Log.i(LOG_TAG, "Binding service.");
			final Intent intent = new Intent("com.obtazo.android.neroconnect.ACTION_START_SERVICE");
			intent.addCategory(this.getApplicationContext().getPackageName());
			intent.setPackage(getPackageName());
			mServiceStatus.mIsBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			Log.i(LOG_TAG, "Service already bound.");
		}

		return mServiceStatus.mIsBound;
	}

	public void unbindService() throws RemoteException {
		// Guarded so the connection is not passed to Context.unbindService twice, which throws
		// when the connection is not registered.
		if (mServiceStatus.mIsBound) {
			Log.i(LOG_TAG, "Unbinding service.");
			unbindService(mConnection);
			mServiceStatus.mIsBound = false;
			// Nulled so status reads fall back to the default value until the service connects
			// again.
			mService = null;
		}
		else {
			Log.i(LOG_TAG, "Service already unbound.");
		}
	}

	private void showStatusMessage(int resId) {
		mStatusText.setText(resId);
	}

	public void updateStatusInfo() {
		// Refreshes the cached status and USB mode that the branches below read; a value not
		// listed in the switch leaves the status text unchanged.
		final int mode = mServiceStatus.getServerStatus(mService);

		switch (mode) {
			case ServerController.SERVER_STATE_UNINITIALIZED:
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

		// Both labels are reset to the neutral colour on every call, then the running or stopped
		// branches override them.
		int onColor = getResources().getColor(R.color.connect_toggle_on_off);
		int onColorInactive = getResources().getColor(R.color.text_gray_dark);
		int offColorInactive = getResources().getColor(R.color.text_black);
		int onColorActive = getResources().getColor(R.color.bg_blue);
		int offColor = getResources().getColor(R.color.connect_toggle_on_off);

		mToggleOn.setTextColor(onColor);
		mToggleOff.setTextColor(offColor);

		// The order matters: the initialization check comes first, then stopped, then USB
		// autostart, and only what is left counts as manual running.
		if (mServiceStatus.isServerInitialized() == false) {
			Log.e(LOG_TAG, "server not initialized");

			mToggleButton.setEnabled(false);
			mToggleButton.setChecked(false);
			releaseWakeLock();
		}
		else if (mServiceStatus.isServerStopped() == true) {
			Log.e(LOG_TAG, "server stopped");

			// setChecked comes before setEnabled(true) so that if the listener fires and disables
			// the button, it ends up enabled anyway.
			mToggleButton.setChecked(false);
			mToggleButton.setEnabled(true);
			mToggleOff.setTextColor(offColorInactive);
			mToggleOn.setTextColor(onColorInactive);
			releaseWakeLock();
		}
		else if (mServiceStatus.mIsUsbAutostartMode == true) {
			Log.e(LOG_TAG, "server in USB auto start mode");
			// In USB autostart mode the toggle is shown on but disabled, so it cannot be switched
			// off from this screen.
			mToggleButton.setEnabled(false);
			mToggleButton.setChecked(true);
			mToggleOff.setTextColor(onColorInactive);
			mToggleOn.setTextColor(onColorActive);
			acquireWakeLock();
		}
		else {
			Log.e(LOG_TAG, "server in manual start mode");
			mToggleButton.setChecked(true);
			mToggleButton.setEnabled(true);
			mToggleOff.setTextColor(onColorInactive);
			mToggleOn.setTextColor(onColorActive);
			acquireWakeLock();
		}
	}

	private void releaseWakeLock() {
		// Wake locks are reference counted by default, so one release may leave it held; that case
		// is only logged, and acquireWakeLock never acquires twice, keeping the count at one.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
			if (mWakeLock.isHeld()) {
				Log.w(LOG_TAG, "Failed to release lock.");
			}
		}
	}

	private void acquireWakeLock() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		// Defaults to false, so without the preference the lock is released rather than taken.
		boolean keepScreenOn = preferences.getBoolean(getString(R.string.libneroconnect_pref_full_wakelock_key), false);
		if (keepScreenOn) {
			if (mWakeLock.isHeld() == false) {
				mWakeLock.acquire();
			}
		}
		else {
			releaseWakeLock();
		}
	}

	private void toastMessage(String msg) {
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, msg, duration);
		toast.show();
	}

	/**
	 * builds the interface bit mask from the enabled interface preferences
	 * (1 = USB, 2 = WiFi, 4 = Bluetooth, 8 = NConnect)
	 */
	private void updateInterfaceConfig() {
		// Reset first so each call reflects only current preferences; the additions act as a
		// bitwise OR as long as each constant is a distinct bit, which holds since each is added
		// at most once. For example, USB enabled with auto-connect off plus Wi-Fi enabled gives
		// SERVICE_INTERFACE_USB + SERVICE_INTERFACE_WIFI, while with auto-connect on USB is left
		// out even if enabled.
		mInterfaceMask = 0;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());

		// USB is only added when it is not started automatically
		if (preferences.getBoolean(getString(R.string.libneroconnect_pref_autoconnectUsb_key), false) == false
				&& preferences.getBoolean(getString(R.string.libneroconnect_pref_enableInterfaceUSB_key), false)) {
			mInterfaceMask += AbstractBackgroundService.SERVICE_INTERFACE_USB;
		}
		if (preferences.getBoolean(getString(R.string.libneroconnect_pref_enableInterfaceWiFi_key), false)) {
			mInterfaceMask += AbstractBackgroundService.SERVICE_INTERFACE_WIFI;
		}
		if (preferences.getBoolean(getString(R.string.libneroconnect_pref_enableInterfaceBT_key), false)) {
			mInterfaceMask += AbstractBackgroundService.SERVICE_INTERFACE_BLUETOOTH;
		}
		if (preferences.getBoolean(getString(R.string.libneroconnect_pref_enableInterfaceNConnect_key), false)) {
			mInterfaceMask += AbstractBackgroundService.SERVICE_INTERFACE_NEROCONNECT;
		}
	}

	/**
	 * Holds the binding flag and the last status read from the service; isServerStopped and
	 * isServerInitialized read only this cache, so they are current only after getServerStatus,
	 * which updateStatusInfo calls first.
	 */
	class BackgroundServiceStatus {
		/**
		 * Used when no service is bound or the status call fails.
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

		private boolean isServerRunning(IBackgroundService service) {
			if (!ConnectServerMainActivity.this.mServiceStatus.mIsBound) {
				return false;
			}

			if (service == null) {
				return false;
			}

			// Unlike the cached checks, this asks the service directly on each call.
			try {
				return ServerController.isStopped(service.getRestServerStatus()) == false;
			}
			catch (RemoteException ex) {
				Log.w(LOG_TAG, "Failed to read server status to detect if it is running.");
				return false;
			}
		}

		private int getServerStatus(IBackgroundService service) {
			int result = DEFAULT_SERVER_STATUS;
			boolean isUsbMode = false;

			if (service != null) {
				// If the status call succeeds but isUsbAutostartMode throws, the fetched status is
				// kept with USB mode false; if the first call throws, both stay at their defaults.
				try {
					result = service.getRestServerStatus();
					isUsbMode = service.isUsbAutostartMode();
				}
				catch (RemoteException ex) {
					Log.w(LOG_TAG, "Failed to read server status.");
					Log.e(LOG_TAG, ex.getMessage());
				}
			}

			// Both cache fields are written on every call, failures included, so stale values
			// never survive a refresh.
			mServerStatus = result;
			mIsUsbAutostartMode = isUsbMode;

			return result;
		}
	}

	private void showAlertDialog() {
	}

	@Override
	public void onEulaAgreed() {
		// Once the user accepts, the service is bound and started.
		bindAndStartService();
	}

	@Override
	public void onEulaDeclined() {
	}
}
