package com.obtazo.qrcodelib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obtazo.AppTestRunner;
import com.obtazo.common.BaseApplication;
import com.obtazo.common.entity.Device;
import com.obtazo.discover.model.TargetQRCodeInfo;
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
    private int mPort;

    @Before
    public void setUp() throws Exception {
        mPort = FileServerFixture.start();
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
        assertNotNull(activity.findViewById(R.id.preview_view));

        String code = "https://app.example?0:127.0.0.1:" + mPort + ":Peer%3AAP:secret:2.1.79:Peer phone";
        activity.onQRCodeRead(code, null);
        activity.onQRCodeRead("a second frame", null);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(code, result.getStringExtra("result"));

        TargetQRCodeInfo target = TargetQRCodeInfo.fromString(result.getStringExtra("result"), activity);
        assertEquals("Peer:AP", target.getSSID());
        AtomicReference<Object> paired = new AtomicReference<>();
        Disposable d = PairManager.getInstance().pairQRCodeDevice(target).subscribe(paired::set, paired::set);
        long end = System.currentTimeMillis() + 20000;
        while (paired.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        d.dispose();
        Device device = (Device) paired.get();
        String me = BaseApplication.getInstance().getPhoneIdentity();
        assertEquals(me, device.getId());
        assertEquals(mPort, device.getPort());
        assertNotNull(AlbumDeviceManager.getInstance().getDevice(me));
    }
}
