/*
 * Shows a splash layout and, each time it comes to the front, starts and binds ConnectionService
 * and schedules MainMenuActivity to open after five seconds. Tapping the icon cancels the
 * scheduled launch and opens the main menu at once. onPause also cancels it and unbinds, so
 * leaving early does not trigger a late launch. Once bound, onServiceConnected asks the service to
 * connect when automatic login is enabled and both stored credentials are non-empty.
 */
package com.obtazo.android.webdavbrowser.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.obtazo.android.common.LogHelper;
import com.obtazo.android.common.ui.BaseActivity;
import com.obtazo.android.webdavbrowser.ConnectionService;
import com.obtazo.android.webdavbrowser.IConnectionService;
import com.obtazo.android.webdavbrowser.R;

/**
 * Splash screen displayed on application start. Starts {@link MainMenuActivity}
 * after a timeout or when the icon is clicked, then finishes itself.
 */
public class SplashScreenActivity extends BaseActivity implements ServiceConnection
{
    private static final String LOG_TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * Delay in milliseconds before the main menu opens; onResume uses it with Handler.postDelayed.
     */
    private static final int SPLASH_SCREEN_TIMEOUT = 5000;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * True only while a bind call has succeeded and not yet been undone, so unbinding happens at
     * most once per bind.
     */
    private boolean mIsServiceBound;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LogHelper.logVersion(getApplication(), LOG_TAG);
        Log.v(LOG_TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        // Must run before setContentView, which follows it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);
        
        findViewById(R.id.splash_icon).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removing the pending launch keeps the runnable from opening a second main menu
                // after this click has already opened one.
                mHandler.removeCallbacks(mRunnable);
                final Intent intent = new Intent(SplashScreenActivity.this, MainMenuActivity.class);
                startActivity(intent);
                finish();
            }
        });

        mHandler = new Handler();
        
        final Context context = getApplicationContext();
        mRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                final Intent intent = new Intent(context, MainMenuActivity.class);
                startActivity(intent);
                
                finish();
            }
        };
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Because the launch is cancelled here, it only happens if the splash stays in front for
        // the full timeout; onResume schedules it again.
        mHandler.removeCallbacks(mRunnable);
        unbindService();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        startAndBindService();
        
        mHandler.postDelayed(mRunnable, SPLASH_SCREEN_TIMEOUT);
    }


    /**
     * Starts {@link ConnectionService} and binds service. Used to automatically login if needed.
     */
    private void startAndBindService()
    {
        Intent intent = new Intent(this, ConnectionService.class);
        startService(intent);
        // The service is started first so that flag 0, which does not create a service, still
        // finds it running. The result records whether the bind took effect.
        mIsServiceBound = bindService(intent, this, 0);
    }


    /**
     * Unbinds service if it is currently bound.
     */
    private void unbindService()
    {
        if (mIsServiceBound)
        {
            unbindService(this);
            mIsServiceBound = false;
        }
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        IConnectionService connectionService = (IConnectionService)service;

        /*
         * Start connection if autologin is checked and
         * non-empty user data is set.
         */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String username =
                preferences.getString(
                        getString(R.string.libneroconnect_pref_registrarUsername_key), null);
        String password =
                preferences.getString(
                        getString(R.string.libneroconnect_pref_registrarPassword_key), null);
        // A null or empty username or password prevents the connection attempt even with autologin
        // on. A RemoteException from the call is only printed.
        if (preferences.getBoolean(getString(R.string.connectbrowserlib_pref_autologin_key), false)
                && !TextUtils.isEmpty(username)
                && !TextUtils.isEmpty(password))
        {
            try
            {
                connectionService.start();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }
}
