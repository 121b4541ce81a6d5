/*
 * Checks that an IconPreferenceScreen row shows its title and the icon set before its view is
 * built.
 */
package com.obtazo.android.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.AppTestRunner;
import com.obtazo.android.commonui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class IconPreferenceScreenTest {
    @Test
    @SuppressWarnings("deprecation")
    public void showsTitleAndTheIconSetBeforeBinding() {
        Application app = RuntimeEnvironment.getApplication();
        IconPreferenceScreen preference = new IconPreferenceScreen(app);
        preference.setTitle("PC sync");
        preference.setIconResource(R.drawable.settings_pcsync);

        // With no view to reuse, getView builds a new row, and the icon set earlier must already
        // be in its image view.
        View view = preference.getView(null, new FrameLayout(app));
        assertEquals("PC sync", ((TextView) view.findViewById(android.R.id.title)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(android.R.id.icon)).getDrawable());
    }
}
