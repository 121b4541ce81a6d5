package com.obtazo.transfer;

import android.os.Looper;

import com.obtazo.AppTestRunner;
import com.obtazo.common.BaseApplication;
import com.obtazo.common.entity.Device;
import com.obtazo.common.http.ContentType;
import com.obtazo.common.http.NetRequestResult;
import com.obtazo.common.http.NetRequestUtil;
import com.obtazo.fileserver.FileServerFixture;
import com.obtazo.fileserver.service.device.AlbumDeviceManager;
import com.obtazo.transfer.httpservice.AsyncCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pairing: the info/exchange request to a file server on 127.0.0.1 and its answer.
 */
@RunWith(AppTestRunner.class)
public class PairManagerTest {
    /**
     * Set fresh in each setUp from the fixture's start.
     */
    private int mPort;

    @Before
    public void setUp() throws Exception {
        // Each test gets a running server on the port stored here; tearDown stops it.
        mPort = FileServerFixture.start();
    }

    @After
    public void tearDown() {
        FileServerFixture.stop();
    }

    @Test
    public void exchangeAnswersWithTheServerDeviceAndListsTheSender() throws Exception {
        List<Device> found = new ArrayList<>();
        // Collects what discovery announces while the exchange runs; lost devices are ignored.
        DeviceDiscoverManager.OnDeviceDiscoverListener listener = new DeviceDiscoverManager.OnDeviceDiscoverListener() {
            @Override
            public void onDeviceFound(Device device) {
                found.add(device);
            }

            @Override
            public void onDeviceLost(Device device) {
            }
        };
        // Discovery is started before the listener is registered, and both are undone after the
        // wait.
        DeviceDiscoverManager.getInstance().start();
        DeviceDiscoverManager.getInstance().registerDeviceDiscoverListener(listener);
        Device target = new Device();
        target.setIp("127.0.0.1");
        target.setPort(mPort);
        // pair() takes its destination from the current device, so the IP and port have to be set
        // first.
        PairManager.getInstance().setCurrentDevice(target);

        // Receives either the Device or the WifiTransferException, so the wait ends on success or
        // on failure.
        AtomicReference<Object> answer = new AtomicReference<>();
        PairManager.getInstance().pair(new AsyncCallback<Device>() {
            @Override
            public void onResponse(Device info) {
                answer.set(info);
            }

            @Override
            public void onFailure(WifiTransferException ex) {
                answer.set(ex);
            }
        });
        // Up to 20 seconds of real time, idling the main looper so that callbacks posted to it can
        // run.
        long end = System.currentTimeMillis() + 20000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The listener is removed and discovery stopped before the asserts, so the process-wide
        // manager does not keep them for later tests even if an assert fails.
        DeviceDiscoverManager.getInstance().unregisterDeviceDiscoverListener(listener);
        DeviceDiscoverManager.getInstance().stop();

        // If an exception arrived instead, the cast throws and the test fails.
        Device peer = (Device) answer.get();
        String me = BaseApplication.getInstance().getPhoneIdentity();
        // The server belongs to this same process, so the peer reports this phone's own identity.
        assertEquals(me, peer.getId());
        assertEquals("127.0.0.1", peer.getIp());
        assertEquals(mPort, peer.getPort());
        assertNotNull(AlbumDeviceManager.getInstance().getDevice(me));
        // The sender is announced once, under the same identity.
        assertEquals(1, found.size());
        assertEquals(me, found.get(0).getId());
    }

    @Test
    public void badDeviceInfoAndUnknownRoutesAreRefused() {
        String base = "http://127.0.0.1:" + mPort;
        // An empty body is refused with 1003.
        NetRequestResult empty = NetRequestUtil.executePostRequest(base + "/info/v1/exchange", null, "",
                ContentType.App_Json, 1, false, false);
        assertEquals(1003, empty.mServerResponse.mCode);
        // A JSON body that is cut off is also refused with 1003.
        NetRequestResult broken = NetRequestUtil.executePostRequest(base + "/info/v1/exchange", null, "{\"id\":",
                ContentType.App_Json, 1, false, false);
        assertEquals(1003, broken.mServerResponse.mCode);
        // The v2 path is unknown to the server and gets 1004, even with a valid body.
        NetRequestResult unknown = NetRequestUtil.executePostRequest(base + "/info/v2/exchange", null, "{}",
                ContentType.App_Json, 1, false, false);
        assertEquals(1004, unknown.mServerResponse.mCode);
    }
}
