/*
 * Drives a four-screen status bar (empty, registering, unregistered, server usage) from the state
 * of a bound connection service. The host activity calls onCreate first and then forwards
 * onResume, onPause and onStop. onResume starts and binds the service and registers a broadcast
 * receiver. Broadcasts and a self-repeating handler timer ask the service for storage info and
 * then refresh the shown child. Usage figures live in a StatusState that survives configuration
 * changes through onRetainNonConfigurationInstance and comes back into onCreate. updateStatusView
 * picks the child on the UI thread from the bound flag, the service status, the stored preferences
 * and whether a usage total is known.
 */
package com.obtazo.android.webdavbrowser.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.android.common.NeroLinkGenerator;
import com.obtazo.android.webdavbrowser.ConnectionService;
import com.obtazo.android.webdavbrowser.FixedViewFlipper;
import com.obtazo.android.webdavbrowser.IConnectionService;
import com.obtazo.android.webdavbrowser.R;
import com.obtazo.android.webdavbrowser.activity.CreateAccountActivity;
import com.obtazo.android.webdavbrowser.activity.LauncherActivity;

import java.text.MessageFormat;

public class ServerStatusBarViewFlipper extends FixedViewFlipper implements ServiceConnection, ServerStatusView {
    private static final String LOG_TAG = ServerStatusBarViewFlipper.class.getSimpleName();
    /**
     * These are the positions of the flipper's children, so the child views in the layout must
     * appear in this order for setDisplayedChild to show the intended screen.
     */
    public static final int FLIPPER_VIEW_EMPTY = 0;
    public static final int FLIPPER_VIEW_REGISTERING = 1;
    public static final int FLIPPER_VIEW_UNREGISTERED = 2;
    public static final int FLIPPER_VIEW_SERVER_INFO = 3;
    /**
     * This is the Message.what tag on every timer message, so hasMessages and removeMessages find
     * only the polling chain and no other handler traffic.
     */
    private static final int STATUS_UPDATE_TIMER = 2069;
    /**
     * This is the delay in milliseconds (5000) between repeating status polls, and also before the
     * first poll when it is not requested immediately.
     */
    private static final int REFRESH_TIMEOUT = 5 * 1000;
    private Activity mActivity;
    private int mStatus = 0;
    private IConnectionService mService;
    private Handler mHandler;
    /**
     * Holds the result of bindService and is cleared by unbindService; while it is false,
     * updateStatusView shows the empty child.
     */
    private boolean mIsServiceBound;

    /**
     * Holds the server-info child's widgets, which onCreate looks up once and updateInfoStatus
     * writes into.
     */
    private class ServerStatus {
        private ProgressBar mProgress;
        private TextView mUsed;
        private TextView mTotal;
        private View mView;
    }

    ServerStatus mServerStatus = new ServerStatus();

    /**
     * Usage in whole megabytes, the formatted used and total strings, and the tracked device id;
     * the same object is handed out as the retained instance, so it outlives a configuration
     * change.
     */
    private class StatusState {
        /**
         * A value of 0 means no usage total is known, and updateStatusView then shows registering
         * instead of server info while connected.
         */
        public int mProgressMax = 0;
        public int mProgress = 0;
        public String mStatusUsed = "";
        public String mStatusTotal = "";
        /**
         * Stays null until a cloud-service-changed or server-status broadcast supplies an id.
         */
        public String mDeviceId;
    }

    private StatusState mStatusState = new StatusState();

    public ServerStatusBarViewFlipper(Context context) {
        super(context);
    }

    public ServerStatusBarViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onCreate(final Activity activity, final Class<?> mainTarget, Object retained) {
        final Context context = activity;
        // The handler is bound to the calling thread's looper, so timer runnables run on that
        // thread; onCreate must run before anything that posts or removes timer messages.
        mHandler = new Handler();

        //region Bind buttons
        View unregisterdView = findViewById(R.id.unregistered_status);

        TextView btnLogin = (TextView) unregisterdView.findViewById(R.id.login);
        btnLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectedActivity(LauncherActivity.class);
            }
        });

        TextView btnCreateAccount = (TextView) unregisterdView.findViewById(R.id.create_account);
        btnCreateAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectedActivity(CreateAccountActivity.class);
            }
        });

        //endregion

        //region Find indeterminate progress view
        View registerView = findViewById(R.id.registering_status);
        ProgressBar progressBar = (ProgressBar) registerView.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        //endregion

        //region Find server info views
        mServerStatus.mView = findViewById(R.id.server_info_status);
        mServerStatus.mProgress = (ProgressBar) mServerStatus.mView.findViewById(R.id.usage);
        mServerStatus.mUsed = (TextView) mServerStatus.mView.findViewById(R.id.used);
        mServerStatus.mTotal = (TextView) mServerStatus.mView.findViewById(R.id.total);

        // The usage bar is made determinate so that setMax and setProgress in updateInfoStatus
        // show a fraction.
        mServerStatus.mProgress.setIndeterminate(false);

        // The server-info screen is only clickable when a target activity is given.
        if (mainTarget != null) {
            mServerStatus.mView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    startSelectedActivity(mainTarget);
                }
            });
        }
        //endregion

        //region Bind upgrade button
        final View btnUpgrade = findViewById(R.id.upgrade);
        if (btnUpgrade != null) {
            btnUpgrade.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Builds the upgrade link from a topic id with the host context and opens it
                    // with ACTION_VIEW.
                    Uri uri = NeroLinkGenerator.createLinkForTopicId(context, NeroLinkGenerator.TOPIC_ID_DELL_CLOUD_UPGRADE);

                    Log.d(LOG_TAG, "Open URI " + uri);

                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            });
        }
        //endregion

        setDisplayedChild(FLIPPER_VIEW_EMPTY);

        synchronized (this) {
            mActivity = activity;

            // Retained state from the previous instance replaces the fresh one, which keeps usage
            // and device id across a rotation; the cast requires the object to come from
            // onRetainNonConfigurationInstance.
            if (retained != null) {
                mStatusState = (StatusState) retained;
            }

            if (mStatusState == null) {
                mStatusState = new StatusState();
            }
        }

        // With false, this only schedules a first poll after REFRESH_TIMEOUT, and only if none is
        // pending.
        triggerStatusUpdates(false);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns the live StatusState object itself.
        return mStatusState;
    }

    @Override
    public void onStop(Object retained) {
        // Unbinding first clears mService; removing the timer messages then stops further polls
        // until a new trigger.
        unbindService(this);

        synchronized (this) {
            mHandler.removeMessages(STATUS_UPDATE_TIMER);
        }
    }

    @Override
    public void onResume() {
        super.onAttachedToWindow();

        // The service is started before binding so that it keeps running apart from this view's
        // binding.
        startAndBindService(this, ConnectionService.class);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectionService.INTENT_NCCONNPOINT_STARTED);
        intentFilter.addAction(ConnectionService.INTENT_NCCONNPOINT_TERMINATED);
        intentFilter.addAction(ConnectionService.INTENT_NCCONNPOINT_CLOUD_SERVICE_CHANGED);
        intentFilter.addAction(ConnectionService.INTENT_NCCONNPOINT_DAV_SERVER_STATUS);

        // Registered here and unregistered in onPause, so these two calls must stay paired.
        getContext().registerReceiver(mNCConnPointReceiver, intentFilter);

        // The service usually is not connected yet, so this normally shows the empty child until
        // onServiceConnected runs.
        updateStatusView();
    }

    @Override
    public void onPause() {
        getContext().unregisterReceiver(mNCConnPointReceiver);
    }

    /**
     * Launches through the host activity; a missing target activity only prints a stack trace.
     */
    private void startSelectedActivity(Class<?> activityClass) {
        synchronized (this) {
            try {
                Intent intent = new Intent(getContext().getApplicationContext(), activityClass);
                mActivity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be the service's own IConnectionService instance, otherwise this cast
        // throws ClassCastException.
        mService = (IConnectionService) service;
        // Passing true drops any pending poll and posts one with zero delay, so usage is requested
        // right after connecting.
        triggerStatusUpdates(true);

        Handler handler = new Handler();

        handler.post(new Runnable() {
            public void run() {
                updateStatusView();
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.i(LOG_TAG, "Service disconnected.");

        // Unbinds only while bound; unbindService clears both the flag and mService.
        if (mIsServiceBound && (mService != null)) {
            unbindService(this);
        }

        mService = null;
    }

    public void onUnbind() {
        mService = null;
    }

    /**
     * Not bound or no service shows empty. A status other than connected shows unregistered or
     * registering, depending on autologin and stored credentials. Connected shows server info when
     * a usage total is known, otherwise registering.
     */
    public void updateStatusView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mIsServiceBound) {
                    setDisplayedChild(FLIPPER_VIEW_EMPTY);
                    return;
                }

                IConnectionService service = mService;

                if (service == null) {
                    setDisplayedChild(FLIPPER_VIEW_EMPTY);
                    return;
                }

                int status = 0;

                try {
                    // If the remote call fails, status keeps its initial 0.
                    status = service.getStatus();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                mStatus = status;
                Context context = getContext();

                // status 1 means the connection point is running
                synchronized (this) {
                    // Clearing the figures means a later reconnect shows registering until a fresh
                    // usage broadcast arrives.
                    if (mStatus != ConnectionService.STATUS_CONNECTED) {
                        mStatusState.mProgress = 0;
                        mStatusState.mProgressMax = 0;
                        mStatusState.mStatusTotal = "";
                        mStatusState.mStatusUsed = "";
                    }
                }

                if (mStatus != ConnectionService.STATUS_CONNECTED) {
                    mStatusState.mProgressMax = 0;
                    mStatusState.mProgress = 0;

                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String username = sharedPrefs.getString(
                        context.getString(R.string.libneroconnect_pref_registrarUsername_key), null);
                    String password = sharedPrefs.getString(
                        context.getString(R.string.libneroconnect_pref_registrarPassword_key), null);

                    // Autologin with both credentials stored leads to registering; autologin off
                    // or a missing credential leads to unregistered.
                    if (sharedPrefs.getBoolean(context.getString(R.string.connectbrowserlib_pref_autologin_key),
                        false)) {
                        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                            setDisplayedChild(FLIPPER_VIEW_UNREGISTERED);
                        } else {
                            int child = getDisplayedChild();

                            // An unregistered screen is left as is here rather than switched back
                            // to registering.
                            if (child != FLIPPER_VIEW_REGISTERING &&
                                    child != FLIPPER_VIEW_UNREGISTERED) {
                                setDisplayedChild(FLIPPER_VIEW_REGISTERING);
                            }
                        }
                    } else {
                        setDisplayedChild(FLIPPER_VIEW_UNREGISTERED);
                    }
                } else {
                    // Connected with mProgressMax 0, meaning no usage yet or a total under 1 MB,
                    // still shows registering.
                    if (mStatusState.mProgressMax != 0) {
                        setDisplayedChild(FLIPPER_VIEW_SERVER_INFO);
                    } else {
                        setDisplayedChild(FLIPPER_VIEW_REGISTERING);
                    }
                }
            }
        });
    }

    /**
     * Requires a bound service: with mService null, the getStatus call throws
     * NullPointerException. The stop request is only sent while connected.
     */
    void stop() throws RemoteException {
        IConnectionService service = mService;

        if (service.getStatus() == ConnectionService.STATUS_CONNECTED) {
            service.stop();
        }
    }

    private void startAndBindService(ServiceConnection conn, Class<?> clazz) {
        synchronized (this) {
            // Before onCreate sets mActivity, nothing is started or bound.
            if (mActivity == null) {
                return;
            }

            Intent i = new Intent(mActivity, clazz);

            mActivity.startService(i);

            // Flags 0 bind without BIND_AUTO_CREATE, relying on the startService call above to
            // create the service; the result records whether binding was accepted.
            mIsServiceBound = getContext().bindService(i, conn, 0);
        }
    }

    private void unbindService(ServiceConnection conn) {
        if (conn != null && mIsServiceBound) {
            // The flag is cleared before unbinding, so a second call or onServiceDisconnected does
            // not unbind again.
            mIsServiceBound = false;

            onUnbind();
            getContext().unbindService(conn);
        }
    }

    /**
     * A value of -1 for either argument means unknown and clears the figures. Otherwise bytes are
     * cut to whole megabytes for the bar: used 536870912 and total 2147483648 give progress 512
     * and max 2048.
     */
    private void updateInfoStatus(long used, long total) {
        synchronized (this) {
            if (used == -1 || total == -1) {
                mStatusState.mProgress = 0;
                mStatusState.mProgressMax = 0;
                mStatusState.mStatusUsed = "";
                mStatusState.mStatusTotal = "";
            } else {
                mStatusState.mProgress = (int) (used / (1024 * 1024));
                mStatusState.mProgressMax = (int) (total / (1024 * 1024));
                mStatusState.mStatusUsed = formatSize(used);
                mStatusState.mStatusTotal = formatSize(total);
            }

            if (mStatusState != null) {
                mServerStatus.mProgress.setIndeterminate(false);
                mServerStatus.mProgress.setMax(mStatusState.mProgressMax);
                mServerStatus.mProgress.setProgress(mStatusState.mProgress);
                mServerStatus.mUsed.setText(mStatusState.mStatusUsed);
                mServerStatus.mTotal.setText(mStatusState.mStatusTotal);
            }
        }

        // Re-evaluates the child, so a nonzero max switches a connected view to server info.
        updateStatusView();
    }

    private static final int KILOBYTE = 1024;
    private static final int MEGABYTE = 1048576;
    private static final int GIGABYTE = 1073741824;

    /**
     * Uses the largest unit the size reaches: below 1 MB it is shown in KB, below 1 GB in MB,
     * otherwise in GB. For example, 1572864 bytes passes 1.5 to the MB pattern.
     */
    private String formatSize(long size) {
        Context context = getContext();

        if (size < MEGABYTE) {
            return MessageFormat.format(context.getString(R.string.connectbrowserlib_size_kb),
                size / (double) KILOBYTE);
        } else if (size < GIGABYTE) {
            return MessageFormat.format(context.getString(R.string.connectbrowserlib_size_mb),
                size / (double) MEGABYTE);
        } else {
            return MessageFormat.format(context.getString(R.string.connectbrowserlib_size_gb),
                size / (double) GIGABYTE);
        }
    }

    /**
     * Each branch tests the action independently, and every broadcast ends with updateStatusView.
     */
    BroadcastReceiver mNCConnPointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ConnectionService.INTENT_NCCONNPOINT_STARTED)) {
                // A started connection point schedules a delayed poll unless one is already
                // pending.
                triggerStatusUpdates(false);
            }

            if (action.equals(ConnectionService.INTENT_NCCONNPOINT_TERMINATED)) {
                synchronized (this) {
                    // Termination stops polling; the unregistered child is shown, though the final
                    // updateStatusView may pick another.
                    mHandler.removeMessages(STATUS_UPDATE_TIMER);
                }

                setDisplayedChild(FLIPPER_VIEW_UNREGISTERED);
            }

            //region INTENT_NCCONNPOINT_CLOUD_SERVICE_CHANGED
            if (TextUtils.equals(action, ConnectionService.INTENT_NCCONNPOINT_CLOUD_SERVICE_CHANGED)) {
                String cloudDevId = intent.getStringExtra("device_id");

                synchronized (ServerStatusBarViewFlipper.this) {
                    // Only a changed device id triggers an immediate poll for the new device; a
                    // repeated id is ignored.
                    if (!TextUtils.equals(mStatusState.mDeviceId, cloudDevId)) {
                        mStatusState.mDeviceId = cloudDevId;

                        triggerStatusUpdates(true);
                    }
                }
            }
            //endregion

            //region INTENT_NCCONNPOINT_DAV_SERVER_STATUS
            if (TextUtils.equals(action, ConnectionService.INTENT_NCCONNPOINT_DAV_SERVER_STATUS)) {
                String cloudDevId = intent.getStringExtra("device_id");
                String cloudDevTyp = intent.getStringExtra("device_type");

                // The first cloud-service device reported is adopted when none is tracked yet.
                if (TextUtils.isEmpty(mStatusState.mDeviceId) &&
                        TextUtils.equals(cloudDevTyp, ConnectionService.DEVICE_TYPE_CLOUDSERVICE)) {
                    mStatusState.mDeviceId = cloudDevId;
                }

                // Only status for the tracked device updates usage, with total taken as used plus
                // available: 1 GB used and 3 GB available give 4 GB. Missing extras default to 0,
                // which leaves max 0.
                if (!TextUtils.isEmpty(mStatusState.mDeviceId) &&
                        TextUtils.equals(mStatusState.mDeviceId, cloudDevId)) {
                    synchronized (ServerStatusBarViewFlipper.this) {
                        long availbytes, usedbytes;
                        availbytes = intent.getLongExtra("availabel_bytes", 0);
                        usedbytes = intent.getLongExtra("used_bytes", 0);

                        updateInfoStatus(usedbytes, usedbytes + availbytes);
                    }
                }
            }
            //endregion

            updateStatusView();
        }
    };

    // Posts the task tagged with STATUS_UPDATE_TIMER so it can be found and removed by that id
    private void postStatusUpdate(Runnable task, long delay) {
        // Message.obtain with a callback makes the handler run the task on delivery, and the what
        // tag lets removeMessages cancel it.
        Message msg = Message.obtain(mHandler, task);
        msg.what = STATUS_UPDATE_TIMER;
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * With true, any pending poll is cancelled and a new one is posted at once. With false, a poll
     * is posted after 5 s only if none is pending, so repeated calls never stack timers.
     */
    protected void triggerStatusUpdates(boolean immediately) {
        synchronized (this) {
            if (immediately) {
                mHandler.removeMessages(STATUS_UPDATE_TIMER);
            }

            if (!mHandler.hasMessages(STATUS_UPDATE_TIMER)) {
                postStatusUpdate(new Runnable() {
                    @Override
                    public void run() {
                        if ((mService != null) &&
                            (mStatusState != null)) {
                            try {
                                // Asks the service to refresh info for the tracked device; the
                                // result comes back as a server-status broadcast.
                                mService.triggerWebDavInfo(mStatusState.mDeviceId, 4999L);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        updateStatusView();

                        // Reposts itself, so one chain keeps running until removeMessages runs in
                        // onStop, on termination or on an immediate trigger.
                        postStatusUpdate(this, REFRESH_TIMEOUT);
                    }
                }, immediately ? 0 : REFRESH_TIMEOUT);
            }
        }
    }

    @Override
    public void setDisplayedChild(int flipperView) {
        // Skips a redundant switch and its log line when the child is already shown.
        if (getDisplayedChild() == flipperView) {
            return;
        }

        Log.d(LOG_TAG, "setDisplayedChild(" + flipperView + ")");

        super.setDisplayedChild(flipperView);
    }
}
