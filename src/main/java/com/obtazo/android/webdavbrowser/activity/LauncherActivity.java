/*
 * Drives sign-in for the connection service through a ViewFlipper of splash, login, wait, error
 * and success screens. onCreate loads credentials from the launch intent or from preferences,
 * starts the service and binds to it. onServiceConnected then picks a screen or starts a login on
 * its own. After login starts the service, the activity waits for a started or terminated
 * broadcast, or for a 45 s timeout. mCurrentState, set through switchState, tells the timeout,
 * terminate and restore paths which screen is active. Success opens DeviceBrowserActivity with the
 * launch intent's action, data and extras, then finishes.
 */
package com.obtazo.android.webdavbrowser.activity;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obtazo.android.common.ui.BaseActivity;
import com.obtazo.android.common.ui.Eula;
import com.obtazo.android.neroconnect.neroconnect.INeroConnPointListener;
import com.obtazo.android.webdavbrowser.ConnectionService;
import com.obtazo.android.webdavbrowser.IConnectionService;
import com.obtazo.android.webdavbrowser.PicturesFolderObserverService;
import com.obtazo.android.webdavbrowser.R;

public class LauncherActivity extends BaseActivity implements TextView.OnEditorActionListener, ServiceConnection
{
	private static final String LOG_TAG = LauncherActivity.class.getSimpleName();
	private static final String _PACKAGE_NAME = LauncherActivity.class.getPackage().getName();
	
	public static final String EXTRA_USERNAME = "username";
	public static final String EXTRA_PASSWORD = "password";
	
	/**
	 * Bundle key for the flipper child index that onSaveInstanceState saves and onCreate restores.
	 */
	private static final String STATE_DISPLAYED_VIEW = _PACKAGE_NAME + ".displayed_view";

	/**
	 * Passed unchanged to ViewFlipper.setDisplayedChild, so each value must equal the position of
	 * its child in the account_flipper layout.
	 */
	private static final int VIEW_SPLASH = 0;
	private static final int VIEW_LOGIN = 1;
	private static final int VIEW_WAIT = 2;
	private static final int VIEW_ERROR = 3;
	private static final int VIEW_SUCCESS = 4;

	private static final int MENU_PREFERENCES = Menu.FIRST + 1;
	/**
	 * Id given to showDialog and matched again in onCreateDialog; any other id makes
	 * onCreateDialog return null.
	 */
	private static final int DIALOG_ID_ENABLE_CONNECTION = 0x21B8;
	
	/**
	 * Used in postDelayed, so it is in milliseconds: 45000 gives 45 seconds for the service to
	 * report that it started.
	 */
	static final int TIMEOUT = 45000;
	
	private Handler mHandler;
	/**
	 * Holds the result of bindService so that unbindService only unbinds a binding that succeeded.
	 */
	private boolean mIsServiceBound = false;
	private boolean mAutoLogin;
	/**
	 * Set on the first browseDevices call so that repeated started broadcasts or the restore path
	 * open the browser only once.
	 */
	private boolean mBrowseInitiated;
	/**
	 * True when onCreate got a saved Bundle; onServiceConnected then shows the saved screen again
	 * instead of choosing one.
	 */
	private boolean mRestorePreviousState;
	private int mCurrentState;
	private String mUsername, mPassword;
	private IConnectionService mService;
	private ViewFlipper mViewFlipper;
	private View mViewLogin, mViewWait, mViewError;
	private EditText mEditUsername, mEditPassword;
	private Button mBtnLogin, mBtnCreateAccount, mBtnRetry;
	private TextView mWaitText, mErrorText;
	
	/**
	 * Receives the service's started, terminated and service-found broadcasts while the activity
	 * is resumed and passes them to onBroadcastReceived.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onBroadcastReceived(context, intent);
		}
	};
	
	/**
	 * Posted on mHandler when a connection attempt starts and removed on success, destroy or
	 * service loss.
	 */
	Runnable mTimeoutRunnable = new Runnable()
	{	
		@Override
		public void run()
		{
			onTimeout();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedState)
	{
		Log.v(LOG_TAG, "onCreate()");
		super.onCreate(savedState);
		
		Eula.show(this);
		
		// extract username/password of launch intent (if any)
		Intent intent = getIntent();
		mUsername = intent.getStringExtra(EXTRA_USERNAME);
		mPassword = intent.getStringExtra(EXTRA_PASSWORD);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Stored credentials are read only when the intent has neither extra. For example, an
		// intent with only a username leaves mPassword null and the login screen empty.
		if (mUsername == null && mPassword == null) {
			mUsername = prefs.getString(getString(R.string.libneroconnect_pref_registrarUsername_key), null);
			mPassword = prefs.getString(getString(R.string.libneroconnect_pref_registrarPassword_key), null);
		}
		
		// Auto-login is only turned on in browseDevices after a successful connection, and
		// onLoginPressed turns it off again.
		mAutoLogin = prefs.getBoolean(getString(R.string.connectbrowserlib_pref_autologin_key), false);
		
		// this activity uses the custom title
        boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.account_flipper);
        // we change the window title
		if (customTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		
		TextView titleView = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.icon);
		titleView.setText(R.string.connectbrowserlib_app_name);
		iconView.setImageResource(R.drawable.browser_app_icon);
		
		// retrieve views
		mViewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		mViewLogin = findViewById(R.id.view_login);
		mViewWait = findViewById(R.id.view_wait);
		mViewError = findViewById(R.id.view_error);
		
		// initialize username input
		mEditUsername = (EditText) mViewLogin.findViewById(R.id.username);
		if (mEditUsername != null) {
			mEditUsername.setOnEditorActionListener(this);
			mEditUsername.setText(mUsername);
		}
		// initialize password input
		mEditPassword = (EditText) mViewLogin.findViewById(R.id.password);
		if (mEditPassword != null) {
			mEditPassword.setOnEditorActionListener(this);
			mEditPassword.setText(mPassword);
		}
		// initialize login button
		mBtnLogin = (Button) mViewLogin.findViewById(R.id.btn_login);
		if (mBtnLogin != null) {
			mBtnLogin.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) { onLoginPressed(); }
			});
		}
		
		// initialize account creation button
		mBtnCreateAccount = (Button) findViewById(R.id.btn_create_account);
		if (mBtnCreateAccount != null) {
			mBtnCreateAccount.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) { onCreateAccountPressed(); }
			});
		}
		
		// initialize wait text
		mWaitText = (TextView) mViewWait.findViewById(R.id.wait_text);
		// initialize error text
		mErrorText = (TextView) mViewError.findViewById(R.id.error_text);
		// initialize retry button
		mBtnRetry = (Button) mViewError.findViewById(R.id.btn_retry);		
		mBtnRetry.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchState(VIEW_LOGIN);
			}
		});
		
		// The splash screen stays up until onServiceConnected picks the real screen.
		setDisplayedChild(VIEW_SPLASH);
		
		// If the saved Bundle has no index, the login screen is used.
		if (savedState != null) {
			mRestorePreviousState = true;
			mCurrentState = savedState.getInt(STATE_DISPLAYED_VIEW, VIEW_LOGIN);
		} else {
			mRestorePreviousState = false;
			mCurrentState = VIEW_SPLASH;
		}
		
		mHandler = new Handler();		
		updateViews();
		startAndBindService();
	}
	
	/**
	 * Switches the flipper and shows and enables the create-account button only on the login
	 * screen. Unlike switchState, it leaves mCurrentState unchanged.
	 */
	private void setDisplayedChild(int viewId)
	{
		mViewFlipper.setDisplayedChild(viewId);
		if (mBtnCreateAccount != null)
		{
			if (viewId != VIEW_LOGIN)
			{
				mBtnCreateAccount.setVisibility(View.INVISIBLE);
				mBtnCreateAccount.setEnabled(false);
			}
			else
			{
				mBtnCreateAccount.setVisibility(View.VISIBLE);
				mBtnCreateAccount.setEnabled(true);
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes any pending timeout so onTimeout cannot run against a destroyed activity.
		mHandler.removeCallbacks(mTimeoutRunnable);
		unbindService();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume; broadcasts sent while paused are lost, so
		// onServiceConnected asks for the status directly when restoring.
		unregisterReceiver(mReceiver);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectionService.INTENT_NCCONNPOINT_STARTED);
		filter.addAction(ConnectionService.INTENT_NCCONNPOINT_TERMINATED);
		filter.addAction(ConnectionService.INTENT_NCCONNPOINT_SERVICE_FOUND);
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the child the flipper really shows, which is the index onCreate reads back.
		outState.putInt(STATE_DISPLAYED_VIEW, mViewFlipper.getDisplayedChild());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_PREFERENCES, 0, R.string.connectbrowserlib_browse_menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case MENU_PREFERENCES: onMenuPreferences(); return true;
		default: break;
		}
		
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle)
	{
		Dialog dialog = null;
		
		if (id == DIALOG_ID_ENABLE_CONNECTION) {
			dialog = new AlertDialog.Builder(this)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(String.format(getString(R.string.connectbrowserlib_msg_enable_connection), getString(R.string.connectbrowserlib_app_full_name)))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Opens the system wireless settings so the user can turn on a connection.
						Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.create();
		}
		
		return dialog;
	}
	
	/**
	 * Does nothing in this class; it is called after login and editor actions so an override can
	 * refresh widgets.
	 */
	protected void updateViews()
	{
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		updateViews();
		// Returns false so the IME action still gets its default handling.
		return false;
	}
	
	/**
	 * starts preferences activity
	 */
	private void onMenuPreferences()
	{
		Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Writes the credentials only when both are non-empty. Returns the commit result, or false
	 * when nothing was written.
	 */
	private boolean storeCredentials()
	{
		if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {
			return PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(getString(R.string.libneroconnect_pref_registrarUsername_key), mUsername)
				.putString(getString(R.string.libneroconnect_pref_registrarPassword_key), mPassword)
				.commit();
		}
		
		return false;
	}
	
	/**
	 * Use this, not setDisplayedChild, for real transitions: the timeout, terminate and restore
	 * logic read mCurrentState.
	 */
	private void switchState(int viewId)
	{
		mCurrentState = viewId;
		setDisplayedChild(viewId);
	}
	
	/**
	 * First clears auto-login and the stored password, so that a failed or abandoned attempt never
	 * auto-logs in on the next launch. It then reads the edit fields, which onCreate filled with
	 * the intent or stored credentials; this is why auto-login from onServiceConnected can go
	 * through here. If either field is empty, it returns to the login screen.
	 */
	protected void onLoginPressed()
	{
		// No autologin when trying to connect with credentials
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putBoolean(getString(R.string.connectbrowserlib_pref_autologin_key), false)
			.putString(getString(R.string.libneroconnect_pref_registrarPassword_key), "")
			.commit();

		mUsername = mEditUsername.getText().toString();
		mPassword = mEditPassword.getText().toString();
		
		if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {

			mWaitText.setText(R.string.connectbrowserlib_account_wait_login);
			switchState(VIEW_WAIT);
			updateViews();
			
			// Saves username and password again right after the reset above; auto-login stays off
			// until browseDevices succeeds.
			storeCredentials();
	
			try {
				Log.d(LOG_TAG, "Start connection service");
				// The timeout is posted only after start() returns, so a RemoteException leads to
				// the error screen with no timer pending.
				mService.start();
				// set the timeout
				mHandler.postDelayed(mTimeoutRunnable, TIMEOUT);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				
				// go to error view
				mErrorText.setText(R.string.connectbrowserlib_account_error);
				switchState(VIEW_ERROR);
			}
		} else {
			switchState(VIEW_LOGIN);
		}
	}
	
	protected void onCreateAccountPressed()
	{
		Intent intent = new Intent(this, CreateAccountActivity.class);
		// Passes the current field contents to the account screen so the user does not have to
		// type them again.
		intent.putExtra(LauncherActivity.EXTRA_USERNAME, mEditUsername.getText().toString());
		intent.putExtra(LauncherActivity.EXTRA_PASSWORD, mEditPassword.getText().toString());
		startActivity(intent);
	}
	
	protected void onConnectionStarted()
	{
		Log.i(LOG_TAG, "Connection started.");
		
		// Shows the success screen for 2000 ms before leaving for the device browser.
		switchState(VIEW_SUCCESS);
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// remove this runnable
				mHandler.removeCallbacks(this);
				browseDevices();
			}
		}, 2000L);
	}
	
	protected void onConnectionTerminated(int reason)
	{
		Log.w(LOG_TAG, new StringBuffer("Connection terminated: ").append(reason).toString());
		
		// Skips the update once an error is shown, so a later terminate broadcast (for example
		// after onTimeout stops the service) cannot replace the timeout message.
		if (mCurrentState != VIEW_ERROR) {
			switch (reason) {
			case INeroConnPointListener.REASON_INTERNAL_ERROR:
				mErrorText.setText(R.string.connectbrowserlib_nc_reason_internal_error);
				break;
			case INeroConnPointListener.REASON_CONNECT_ERROR:
				mErrorText.setText(R.string.connectbrowserlib_nc_reason_connect_error);
				break;
			case INeroConnPointListener.REASON_DEV_REGISTRATION_FAILURE:
				mErrorText.setText(R.string.connectbrowserlib_nc_reason_dev_registration_failure);
				break;
			case INeroConnPointListener.REASON_SELECTION_ERROR:
				mErrorText.setText(R.string.connectbrowserlib_nc_reason_selection_error);
				break;
			case INeroConnPointListener.REASON_REGISTER_NOTIFY_FAILURE:
				mErrorText.setText(R.string.connectbrowserlib_nc_reason_register_notify_failure);
				break;
			case INeroConnPointListener.REASON_RECEIVE_NOTIFY_FAILURE:
				mErrorText.setText(R.string.connectbrowserlib_nc_reason_receive_notify_failure);
				break;
			case INeroConnPointListener.REASON_USER_REGISTRATION_FAILURE:
				mErrorText.setText(R.string.connectbrowserlib_nc_reason_user_registration_failure);
				break;
			default:
				mErrorText.setText(R.string.connectbrowserlib_nc_reason_unknown);
				break;
			}

			// show the error view and enable the reconnect button
			switchState(VIEW_ERROR);
		}
	}
	
	private void onBroadcastReceived(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if (TextUtils.equals(action, ConnectionService.INTENT_NCCONNPOINT_STARTED)) {
			onConnectionStarted();
		} else if (TextUtils.equals(action, ConnectionService.INTENT_NCCONNPOINT_TERMINATED)) {
			// A missing extra reads as 0 and is handled like any other reason code in the switch.
			onConnectionTerminated(intent.getIntExtra("reason", 0));
		} else if (TextUtils.equals(action, ConnectionService.INTENT_NCCONNPOINT_SERVICE_FOUND)) {
			// nothing to do
		}
	}
	
	private synchronized void browseDevices()
	{
		// synchronized together with the flag allows at most one launch even when the delayed
		// runnable and onServiceConnected both call in.
		if (mBrowseInitiated) {
			return;
		}
		
		mBrowseInitiated = true;
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putBoolean(getString(R.string.connectbrowserlib_pref_autologin_key), true)
			.commit();

		// remove any further timeout runnables
		mHandler.removeCallbacks(mTimeoutRunnable);
		
		// start the new activity
		Intent intent = new Intent(this, DeviceBrowserActivity.class);
		// Copies action, data and extras so the browser handles the same request that opened this
		// activity.
		applyIntentSettings(this.getIntent(), intent);
		// Keeps the launch intent's flags and adds no-animation, so the switch to the browser
		// looks seamless.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | this.getIntent().getFlags());
		startActivity(intent);
		
		finish();
		// Called after finish() so that this activity leaves with no exit animation.
		overridePendingTransition(0, 0);
	}
	
	private void startAndBindService()
	{
		Intent gwsIntent = new Intent(this, ConnectionService.class);
		// Started before binding: with flags 0, bindService does not create the service, and a
		// started service also outlives the unbind in onDestroy.
		startService(gwsIntent);
		mIsServiceBound = bindService(gwsIntent, this, 0);
	}
	
	private void unbindService()
	{
		if (mIsServiceBound) {
			unbindService(this);
			mIsServiceBound = false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Log.i(LOG_TAG, "Connected to service.");
		
		try {
			// A direct cast, which works only when the service returns its binder in the same
			// process.
			mService = (IConnectionService) service;
		
			// Checks run in order: no connectivity, restore, missing auto-login or credentials,
			// already connected, then auto-login through onLoginPressed.
			if (!ConnectionService.hasConnectivity(this)) {
				
				showDialog(DIALOG_ID_ENABLE_CONNECTION);
				switchState(VIEW_LOGIN);
			} else if (mRestorePreviousState) {
				switchState(mCurrentState);
				if (mCurrentState == VIEW_WAIT) {
					// A restored wait screen may have missed the started broadcast while the
					// activity was gone, so the status is checked; if not connected, a new timeout
					// is armed.
					if (mService.getStatus() == ConnectionService.STATUS_CONNECTED) {
						onConnectionStarted();
					} else {
						mHandler.postDelayed(mTimeoutRunnable, TIMEOUT);
					}
				}
			} else if (!mAutoLogin || TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
				switchState(VIEW_LOGIN);
			} else if (mService.getStatus() == ConnectionService.STATUS_CONNECTED) {
				// connection already running
				browseDevices();
			} else {
				onLoginPressed();
			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			mHandler.removeCallbacks(mTimeoutRunnable);
			finish();
		}
		
		// Starts the pictures-folder observer after every branch, including the one that finishes
		// after a RemoteException.
		Intent pictureFolderObserverIntent = new Intent(this, PicturesFolderObserverService.class);
		startService(pictureFolderObserverIntent);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		mService = null;
		
		// A disconnect without a finish in progress means the service was lost, so the activity
		// closes rather than wait on a dead binder.
		if (!isFinishing()) {
			Log.e(LOG_TAG, "Unexpected disconnection from service. Exiting.");
			mHandler.removeCallbacks(mTimeoutRunnable);
			finish();
		}
	}
	
	private void onTimeout()
	{
		// Acts only while the wait screen is active; a late timeout after success or an error does
		// nothing.
		if (mCurrentState == VIEW_WAIT) {
			// stop the connection
			try {
				mService.stop();
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Failed to stop connection: " + e.getMessage());
				e.printStackTrace();
			}
			
			// show the error view and enables the reconnect button
			mErrorText.setText(R.string.connectbrowserlib_error_timeout);
			switchState(VIEW_ERROR);
		}
	}
	
	public static void applyIntentSettings(Intent originalIntent, Intent targetIntent)
	{
		targetIntent.setAction(originalIntent.getAction());
		targetIntent.setDataAndType(originalIntent.getData(), originalIntent.getType());
		targetIntent.putExtras(originalIntent);
		
		// A launcher start with ACTION_MAIN or no action becomes ACTION_VIEW, so the target gets a
		// viewing request.
		if (TextUtils.isEmpty(targetIntent.getAction()) || TextUtils.equals(targetIntent.getAction(), Intent.ACTION_MAIN)) {
			targetIntent.setAction(Intent.ACTION_VIEW);
		}
	}
		
	public static void forceLauncherActivity(Activity activity)
	{
		Intent launcherIntent = new Intent(activity, LauncherActivity.class);
		// Copies action and data from the calling activity's intent because the new intent has
		// neither.
		launcherIntent.fillIn(activity.getIntent(), Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
		// FORWARD_RESULT makes any result from the relaunched activity go to the caller's original
		// requester.
		launcherIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		launcherIntent.putExtras(activity.getIntent());
		
		if (TextUtils.isEmpty(launcherIntent.getAction()) || TextUtils.equals(launcherIntent.getAction(), Intent.ACTION_MAIN)) {
			launcherIntent.setAction(Intent.ACTION_VIEW);
		}
		
		Log.v(LOG_TAG, "starting " + LauncherActivity.class.getSimpleName());
		activity.startActivity(launcherIntent);
	}
}
