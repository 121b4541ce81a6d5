/*
 * Shows the browser's settings screen from an XML preference resource under a custom title bar,
 * and keeps parts of it in step with the stored values. onCreate loads the screen, looks up the
 * registrar and proxy text fields, and removes the debug, registrar and proxy categories unless
 * the app is debuggable. Between onResume and onPause the activity listens for preference changes.
 * Turning off device autoselection clears the saved browse path, and changing the autoupload
 * setting starts PicturesFolderObserverService. Every change refreshes the text-field summaries
 * through updateViews.
 */
package com.obtazo.android.webdavbrowser.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.common.ui.BasePreferenceActivity;
import com.obtazo.android.webdavbrowser.PicturesFolderObserverService;
import com.obtazo.android.webdavbrowser.R;

/**
 * Browser settings.
 */
public class PreferencesActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String LOG_TAG = PreferencesActivity.class.getSimpleName();

    CheckBoxPreference mPrefAutoconnectCloud;
    CheckBoxPreference mPrefAutoselectBrowseDevice;
    /**
     * Text fields whose summaries updateViews keeps equal to their current values. Each may be
     * null if its key is absent from the resource, which is why updateViews checks every one.
     */
    EditTextPreference mPrefRegistrarHost, mPrefRegistrarPort, mPrefRegistrarUsername, mPrefRegistrarPassword,
            mPrefProxyHost, mPrefProxyPort;


    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The feature must be requested before any content exists, and its result decides below
        // whether the custom title layout is installed.
        final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        if (customTitleSupported)
        {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        }
        addPreferencesFromResource(R.xml.preferences_browser);

        final TextView title = (TextView)findViewById(R.id.title); 
        final ImageView icon = (ImageView)findViewById(R.id.icon); 

        title.setText(R.string.connectbrowserlib_app_name);
        icon.setImageResource(R.drawable.browser_app_icon);

        // Fields are looked up before the categories are removed, so in non-debuggable builds they
        // still point at preferences that are no longer on the screen.
        mPrefAutoconnectCloud = (CheckBoxPreference)findPreference(getString(R.string.connectbrowserlib_pref_autoconnect_cloud_key));
        mPrefAutoselectBrowseDevice = (CheckBoxPreference)findPreference(getString(R.string.connectbrowserlib_pref_autoselect_browsedevice_key));
        mPrefRegistrarHost = (EditTextPreference)findPreference(getString(R.string.libneroconnect_pref_registrarHost_key));
        mPrefRegistrarPort = (EditTextPreference)findPreference(getString(R.string.libneroconnect_pref_registrarPort_key));
        mPrefRegistrarUsername = (EditTextPreference)findPreference(getString(R.string.libneroconnect_pref_registrarUsername_key));
        mPrefRegistrarPassword = (EditTextPreference)findPreference(getString(R.string.libneroconnect_pref_registrarPassword_key));
        mPrefProxyHost = (EditTextPreference)findPreference(getString(R.string.libneroconnect_pref_httpProxyAddr_key));
        mPrefProxyPort = (EditTextPreference)findPreference(getString(R.string.libneroconnect_pref_httpProxyPort_key));

        /* 
         * Hide debug, registrar and proxy settings in non-debuggable builds.
         */
        boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!isDebug)
        {
            getPreferenceScreen().removePreference(findPreference(getString(R.string.connectbrowserlib_pref_category_debug)));
            getPreferenceScreen().removePreference(findPreference(getString(R.string.connectbrowserlib_pref_category_registrar)));
            getPreferenceScreen().removePreference(findPreference(getString(R.string.connectbrowserlib_pref_category_proxy)));
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so the listener is active only while the
        // screen is in front and is not left attached after the activity pauses.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Summaries are refreshed on every resume because values may have changed while the
        // listener was unregistered.
        updateViews();
    }


    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
    {      
        if (TextUtils.equals(key, getString(R.string.connectbrowserlib_pref_autoselect_browsedevice_key)))
        {
            final boolean autoselect =
                    prefs.getBoolean(getString(R.string.connectbrowserlib_pref_autoselect_browsedevice_key), false);
            // When autoselection is turned off, the stored start path is cleared, since storing
            // null removes the key. The commit fires this listener again for the path key, which
            // matches neither branch and only refreshes the views.
            if (!autoselect)
            {
                /*
                 * Remove start path for device to browse
                 */
                prefs.edit().putString(getString(R.string.connectbrowserlib_pref_autoselect_browsepath_key), null).commit();
            }
        }

        if (TextUtils.equals(key, getString(R.string.connectbrowserlib_pref_autoupload_pictures_key)))
        {
            Log.d(LOG_TAG, "Autoupload preference has changed");
            final boolean uploadEnabled =
                    prefs.getBoolean(getString(R.string.connectbrowserlib_pref_autoupload_pictures_key), false);
            // The service is started on every change of this setting, whether it was switched on
            // or off.
            startService(new Intent(this, PicturesFolderObserverService.class));
        }

        updateViews();
    }


    private void updateViews()
    {
        if (mPrefRegistrarHost != null)
        {
            mPrefRegistrarHost.setSummary(mPrefRegistrarHost.getText());
        }

        if (mPrefRegistrarPort != null)
        {
            mPrefRegistrarPort.setSummary(mPrefRegistrarPort.getText());
        }

        if (mPrefRegistrarUsername != null)
        {
            mPrefRegistrarUsername.setSummary(mPrefRegistrarUsername.getText());
        }

        if (mPrefRegistrarPassword != null)
        {
            // The password is never shown. Its summary is a fixed mask whatever the stored value,
            // even when none is set.
            mPrefRegistrarPassword.setSummary("********");
        }

        if (mPrefProxyHost != null)
        {
            mPrefProxyHost.setSummary(mPrefProxyHost.getText());
        }

        if (mPrefProxyPort != null)
        {
            mPrefProxyPort.setSummary(mPrefProxyPort.getText());
        }
    }
}
