/*
 * Checks that the pairing QR code drawn from a hotspot decodes back to this device's IP, file
 * server port, hotspot SSID and key, and device name, and that hotspot service broadcasts drive
 * both the code and the hotspot state. setUp starts the file server first and keeps its port, then
 * nulls the static instances of the four managers by reflection so no test sees managers left by
 * an earlier one. The second test goes through the proxy, waits for the service to start, then
 * sends a success broadcast, a failure broadcast and destroys the service, expecting RUNNING,
 * ERROR and CLOSE in that order.
 */
package com.obtazo.discover.qrcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.obtazo.AppTestRunner;
import com.obtazo.common.utils.AppUtil;
import com.obtazo.discover.model.HotSpot;
import com.obtazo.discover.model.TargetQRCodeInfo;
import com.obtazo.fileserver.FileServerFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The QR code this phone shows for pairing, made from the hotspot its HotSpotService reports.
 */
@RunWith(AppTestRunner.class)
public class QRCodeManagerTest {
    private Context mApp;
    private int mPort;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The returned port is the HTTP server's, which the decoded code must carry.
        mPort = FileServerFixture.start();
        FileServerFixture.drop(QRCodeManager.class, "mInstance");
        FileServerFixture.drop(HotSpotManager.class, "mInstance");
        FileServerFixture.drop(HotSpotManagerProxy.class, "mInstance");
        FileServerFixture.drop(NeroWifiManager.class, "mInstance");
    }

    @After
    public void tearDown() {
        // Disconnects the album service that FileServerFixture.start connected in setUp.
        FileServerFixture.stop();
    }

    @Test
    public void codeShownEncodesThisDevice() throws Exception {
        HotSpot hotSpot = new HotSpot();
        hotSpot.setSsid("Pixel:42");
        hotSpot.setPreSharedKey("12345678");
        Bitmap bitmap = QRCodeManager.getInstance().generateHotSpotInfoCode(hotSpot);
        // The code is drawn 500 pixels wide for any hotspot given here.
        assertEquals(500, bitmap.getWidth());

        // Each field parsed from the decoded text is compared with what the device itself reports.
        TargetQRCodeInfo info = TargetQRCodeInfo.fromString(decode(bitmap), mApp);
        assertEquals(AppUtil.getIpAddress(), info.getIp());
        assertEquals(mPort, info.getPort());
        assertEquals("Pixel:42", info.getSSID());
        assertEquals("12345678", info.getPassword());
        assertEquals(AppUtil.getLocalDeviceName(mApp), info.getName());
    }

    @Test
    public void hotspotBroadcastUpdatesTheCodeAndStoppingTheServiceClearsIt() throws Exception {
        List<String> failures = new ArrayList<>();
        // On success the code is regenerated from the reported hotspot; each failure message is
        // collected and counted later.
        HotSpotManager.OnHotSpotResult showCode = new HotSpotManager.OnHotSpotResult() {
            @Override
            public void succeed(HotSpot hotSpot) {
                QRCodeManager.getInstance().generateHotSpotInfoCode(hotSpot);
            }

            @Override
            public void failed(String message) {
                failures.add(message);
            }
        };
        // The location and nearby Wi-Fi permissions and high-accuracy location mode are all set
        // before the hotspot is requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // As the show-code screen asks for it: the hotspot service starts, its answer comes later.
        HotSpotManagerProxy.getInstance().openHotSpot(activity, showCode);
        // Polls every 20 ms for up to 10 seconds; if no service starts, started stays null and the
        // next assertion throws.
        Intent started = null;
        long end = System.currentTimeMillis() + 10000;
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(HotSpotService.class.getName(), started.getComponent().getClassName());

        // setPackage keeps the broadcast inside this app; the extras carry the success flag, SSID
        // and key.
        mApp.sendBroadcast(new Intent(HotSpotService.ACTION).setPackage(mApp.getPackageName())
                .putExtra("status", true).putExtra("SSID", "AndroidShare_7").putExtra("preSharedKey", "k3y"));
        // Runs the queued receivers on the main looper before the state is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(HotSpotManager.HotSpotState.RUNNING, HotSpotManager.getInstance().getHotSpotState());
        // The current bitmap now encodes the broadcast's SSID and key, not the ones from any
        // earlier hotspot.
        TargetQRCodeInfo info = TargetQRCodeInfo.fromString(decode(QRCodeManager.getInstance().getCurrentBitmap()), mApp);
        assertEquals("AndroidShare_7", info.getSSID());
        assertEquals("k3y", info.getPassword());

        // A failed hotspot is an error the user is told of.
        mApp.sendBroadcast(new Intent(HotSpotService.ACTION).setPackage(mApp.getPackageName()).putExtra("status", false));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(HotSpotManager.HotSpotState.ERROR, HotSpotManager.getInstance().getHotSpotState());
        // Exactly one failure, from the status=false broadcast.
        assertEquals(1, failures.size());

        // Creating and destroying the service clears the bitmap and hotspot and sets the state to
        // CLOSE.
        Robolectric.buildService(HotSpotService.class).create().destroy();
        assertNull(QRCodeManager.getInstance().getCurrentBitmap());
        assertNull(QRCodeManager.getInstance().getHotSpot());
        assertEquals(HotSpotManager.HotSpotState.CLOSE, HotSpotManager.getInstance().getHotSpotState());
    }

    static String decode(Bitmap bitmap) throws Exception {
        // One int per pixel, so a 500 by 500 code needs 250000 entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so rows are packed with no gaps.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // The code is drawn, not photographed: read it as a pure code, whatever the port makes it.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
