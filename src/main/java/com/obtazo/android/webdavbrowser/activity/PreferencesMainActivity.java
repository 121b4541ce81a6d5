/*
 * Builds the top-level settings menu from an XML resource under a custom title bar and sets icons
 * on two icon entries found by key. It then walks the screen's direct children so that each plain
 * sub-screen's launch intent carries the app's package name as a category when the intent has none
 * of its own.
 */
package com.obtazo.android.webdavbrowser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.common.ui.BasePreferenceActivity;
import com.obtazo.android.common.ui.IconPreferenceScreen;
import com.obtazo.android.webdavbrowser.R;

/**
 * Main settings menu.
 */
public class PreferencesMainActivity extends BasePreferenceActivity
{
    private static final String LOG_TAG = PreferencesMainActivity.class.getSimpleName();


    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Requested before super.onCreate so the window feature is in place before any content
        // exists. The custom title layout is set only if the request succeeded.
        final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        if (customTitleSupported)
        {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        }

        final TextView title = (TextView)findViewById(R.id.title); 
        final ImageView icon = (ImageView)findViewById(R.id.icon); 

        title.setText(R.string.connect_app_name);
        icon.setImageResource(R.drawable.connect_app_icon);

        addPreferencesFromResource(R.xml.preferences_syncup_main);
        
        ((IconPreferenceScreen)findPreference("pcsync_settings")).setIconResource(R.drawable.settings_pcsync);
        ((IconPreferenceScreen)findPreference("online_settings")).setIconResource(R.drawable.settings_cloud);

        final PreferenceScreen ps = getPreferenceScreen();
        for (int i = 0; i < ps.getPreferenceCount(); i++)
        {
            final Preference p = ps.getPreference(i);
            // Exact class comparison skips subclasses such as IconPreferenceScreen, so only plain
            // sub-screens are updated. Only top-level entries are visited, not nested ones.
            if (p.getClass().equals(PreferenceScreen.class))
            {
                PreferenceScreen subscreen = (PreferenceScreen)p;
                final Intent intent = subscreen.getIntent();
                if (intent.getCategories() == null)
                {
                    intent.addCategory(getPackageName());
                }
            }
        }
    }
}
