/*
 * Robolectric tests of the discover screens. The QR code screen must start HotSpotService and,
 * once a broadcast reports the hotspot running, hide its loading view and show the code and the
 * SSID. The radar screen pages four device cards in a ViewPager2. A recreated radar screen must
 * hold exactly one RadarFragment. setUp passes the four QR and hotspot singleton classes with
 * their mInstance field to FileServerFixture.drop before every test.
 */
package com.obtazo.discover.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.obtazo.AppTestRunner;
import com.obtazo.discover.R;
import com.obtazo.discover.fragment.RadarFragment;
import com.obtazo.discover.qrcode.HotSpotManager;
import com.obtazo.discover.qrcode.HotSpotManagerProxy;
import com.obtazo.discover.qrcode.HotSpotService;
import com.obtazo.discover.qrcode.NeroWifiManager;
import com.obtazo.discover.qrcode.QRCodeManager;
import com.obtazo.fileserver.FileServerFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The discover screens: the radar with its device pager, and this phone's QR code.
 */
@RunWith(AppTestRunner.class)
public class DiscoverScreensTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        FileServerFixture.drop(QRCodeManager.class, "mInstance");
        FileServerFixture.drop(HotSpotManager.class, "mInstance");
        FileServerFixture.drop(HotSpotManagerProxy.class, "mInstance");
        FileServerFixture.drop(NeroWifiManager.class, "mInstance");
    }

    @Test
    public void qrCodeScreenShowsTheCodeOnceTheHotspotRuns() throws Exception {
        // Location and nearby Wi-Fi permissions plus high-accuracy location mode are in place
        // before the activity is built. The screen is then expected to go on and start the hotspot
        // service.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        View loading = activity.findViewById(R.id.apLoading);
        ImageView code = activity.findViewById(R.id.imgQRCode);
        // The loading view is shown until the hotspot reports that it runs.
        assertEquals(View.VISIBLE, loading.getVisibility());

        Intent started = null;
        // Polls every 20 ms for up to 10 seconds for the service start. If none happens, started
        // stays null and the next check fails with a NullPointerException.
        long end = System.currentTimeMillis() + 10000;
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            started = shadowOf(mApp).getNextStartedService();
        }
        assertEquals(HotSpotService.class.getName(), started.getComponent().getClassName());
        // The broadcast reports a running hotspot with its SSID and key. setPackage keeps it to
        // this app.
        mApp.sendBroadcast(new Intent(HotSpotService.ACTION).setPackage(mApp.getPackageName())
                .putExtra("status", true).putExtra("SSID", "AndroidShare_7").putExtra("preSharedKey", "k3y"));
        // Runs the main looper so the broadcast is delivered and the screen updates before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, loading.getVisibility());
        // The code is expected as a 500-pixel-wide bitmap.
        assertEquals(500, ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth());
        assertEquals("AndroidShare_7", ((TextView) activity.findViewById(R.id.txtDeviceName)).getText().toString());
    }

    @Test
    public void radarScreenPagesTheDevices() {
        DeviceDiscoverActivity activity = Robolectric.buildActivity(DeviceDiscoverActivity.class).setup().get();
        // Runs work posted during setup before the pager is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager2 pager = activity.findViewById(R.id.devicesViewPage);
        // ViewPager2 holds its pages in an inner RecyclerView, its first child.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // Without a measure and layout pass, the RecyclerView creates no item views and
        // getChildAt(0) would be null. 480 by 200 gives it a fixed size.
        pages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 480, 200);
        // Four device entries are expected, and the first card shows name "aa", IP "12333" and
        // port "19999".
        assertEquals(4, pager.getAdapter().getItemCount());
        View card = pages.getChildAt(0);
        assertEquals("aa", ((TextView) card.findViewById(R.id.txtName)).getText().toString());
        assertEquals("12333", ((TextView) card.findViewById(R.id.txtIp)).getText().toString());
        assertEquals("19999", ((TextView) card.findViewById(R.id.txtPort)).getText().toString());
    }

    @Test
    public void turningTheRadarScreenKeepsOneRadar() {
        ActivityController<DeviceDiscoverActivity> screen = Robolectric.buildActivity(DeviceDiscoverActivity.class).setup();
        // Recreating the activity, as on rotation, restores its fragments, so adding the radar
        // fragment again would leave two.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        long radars = screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof RadarFragment).count();
        // Only one RadarFragment may remain after the recreate.
        assertEquals(1, radars);
    }
}
