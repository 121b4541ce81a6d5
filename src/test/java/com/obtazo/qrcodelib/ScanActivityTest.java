/*
 * Checks a scan from start to finish. ScanActivity receives a pairing text and finishes with that
 * text as its result. The text is parsed into a TargetQRCodeInfo, the Wi-Fi join is completed by
 * hand through the shadowed connectivity service, and the pairing request then goes to the file
 * server that the fixture runs on 127.0.0.1. setUp starts that server and keeps its port, and the
 * port is written into the scanned text. The paired device must therefore come back with the same
 * port. tearDown stops the server after each test.
 */
package com.obtazo.qrcodelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obtazo.AppTestRunner;
import com.obtazo.common.BaseApplication;
import com.obtazo.common.entity.Device;
import com.obtazo.discover.model.TargetQRCodeInfo;
import com.obtazo.discover.qrcode.NeroWifiManager;
import com.obtazo.fileserver.FileServerFixture;
import com.obtazo.fileserver.service.device.AlbumDeviceManager;
import com.obtazo.transfer.PairManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning a pairing code: the scanner returns the text, and the code's device is paired with.
 */
@RunWith(AppTestRunner.class)
public class ScanActivityTest {
    /**
     * Port of the fixture's file server for the current test; it is set in setUp and put into the
     * scanned text.
     */
    private int mPort;

    @Before
    public void setUp() throws Exception {
        mPort = FileServerFixture.start();
        // Drops NeroWifiManager's stored mInstance, so that getInstance in the test does not
        // return a manager left behind by an earlier test in the same JVM.
        FileServerFixture.drop(NeroWifiManager.class, "mInstance");
        // Reports a camera to the shadowed package manager before ScanActivity is built, because
        // the test expects the scanner screen and its preview view.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @After
    public void tearDown() {
        FileServerFixture.stop();
    }

    @Test
    public void scannedCodeConnectsToTheDeviceItNames() throws Exception {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = controller.get();
        // The preview view has to exist once setup() has run the create, start and resume steps.
        assertNotNull(activity.findViewById(R.id.preview_view));

        // The fields are separated by colons, so the colon inside the network name is sent
        // percent-encoded; the check below expects it back as "Peer:AP".
        String code = "https://app.example?0:127.0.0.1:" + mPort + ":Peer%3AAP:secret:2.1.79:Peer phone";
        activity.onQRCodeRead(code, null);
        // A later frame must not replace the result: the result extra is still compared with the
        // first code.
        activity.onQRCodeRead("a second frame", null);
        ShadowActivity shadow = shadowOf(activity);
        // The first read alone finishes the screen, with RESULT_OK and the code under the "result"
        // extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(code, result.getStringExtra("result"));

        // The code is parsed from the result intent, as the screen that started the scanner would
        // receive it.
        TargetQRCodeInfo target = TargetQRCodeInfo.fromString(result.getStringExtra("result"), activity);
        assertEquals("Peer:AP", target.getSSID());
        // As the main screen does: join the code's hotspot, then exchange with its device.
        AtomicReference<Object> paired = new AtomicReference<>();
        // Holds the RxJava subscription made in succeed(), so it can be disposed once an answer
        // has arrived.
        List<Disposable> pairing = new ArrayList<>();
        NeroWifiManager.getInstance().connectWifi(activity, target.getSSID(), target.getPassword(),
                new NeroWifiManager.OnWifiConnectCallback() {
                    @Override
                    public void succeed() {
                        // Both the device and any error go into paired, so the wait loop ends on
                        // either one.
                        pairing.add(PairManager.getInstance().pairQRCodeDevice(target).subscribe(paired::set, paired::set));
                    }

                    @Override
                    public void failed() {
                        // A string marks a failed join; the Device cast below then fails the test.
                        paired.set("failed");
                    }
                });
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first callback that connectWifi registered; if it registered none, next()
        // throws.
        ConnectivityManager.NetworkCallback joined = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // Reports the network as available, standing in for the hotspot join that a real device
        // would report.
        joined.onAvailable(ShadowNetwork.newInstance(7));
        // The deadline is 20 seconds of real time, because the emulated clock does not advance on
        // its own.
        long end = System.currentTimeMillis() + 20000;
        while (paired.get() == null && System.currentTimeMillis() < end) {
            // Idling runs what was posted to the main looper, and the sleep gives the server
            // thread time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // get(0) throws if succeed() never ran, and this happens before the cast below.
        pairing.get(0).dispose();
        Device device = (Device) paired.get();
        String me = BaseApplication.getInstance().getPhoneIdentity();
        assertEquals(me, device.getId());
        assertEquals(mPort, device.getPort());
        // The exchange also records the sender with AlbumDeviceManager under that identity.
        assertNotNull(AlbumDeviceManager.getInstance().getDevice(me));
    }
}
