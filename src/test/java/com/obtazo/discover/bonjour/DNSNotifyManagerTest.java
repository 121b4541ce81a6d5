/*
 * Drives DNS-SD discovery through DeviceDiscoverManager against Robolectric's ShadowNsdManager.
 * setUp resets the shadow, starts the file server fixture for the port the announcement must use,
 * and registers a listener that collects found and lost devices. Each test starts a search, then
 * calls the recorded discovery and resolve listeners by hand, as the system would. It checks this
 * phone's registration, that this phone's own service is not reported, how a peer is turned into a
 * Device, that a lost service is matched by name to the peer found earlier, and that a failed
 * resolve is retried. tearDown removes the listener and stops the fixture, so later tests get no
 * callbacks.
 */
package com.obtazo.discover.bonjour;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.obtazo.AppTestRunner;
import com.obtazo.common.BaseApplication;
import com.obtazo.common.entity.Device;
import com.obtazo.fileserver.FileServerFixture;
import com.obtazo.transfer.DeviceDiscoverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * DNS-SD discovery as the main screen runs it: this phone is announced on 127.0.0.1 (the dnssd.host
 * setting), a peer announced there is found, this phone's own announcement is not, and a peer
 * that leaves is lost by its id.
 */
@RunWith(AppTestRunner.class)
public class DNSNotifyManagerTest {
    private int mPort;
    private final List<Device> mFound = new ArrayList<>();
    private final List<Device> mLost = new ArrayList<>();
    private final DeviceDiscoverManager.OnDeviceDiscoverListener mListener = new DeviceDiscoverManager.OnDeviceDiscoverListener() {
        @Override
        public void onDeviceFound(Device device) {
            mFound.add(device);
        }

        @Override
        public void onDeviceLost(Device device) {
            mLost.add(device);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears registrations and listeners left in the shadow by earlier tests, so get(0) below
        // finds this test's listeners.
        ShadowNsdManager.reset();
        // The port returned here is the one this phone's announcement is expected to carry.
        mPort = FileServerFixture.start();
        DeviceDiscoverManager.getInstance().registerDeviceDiscoverListener(mListener);
    }

    @After
    public void tearDown() {
        DeviceDiscoverManager.getInstance().unregisterDeviceDiscoverListener(mListener);
        FileServerFixture.stop();
    }

    @Test
    public void peerOnLoopbackIsFoundAndLostAgain() throws Exception {
        DeviceDiscoverManager.getInstance().searchWithDNS();
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        ShadowNsdManager shadow = Shadow.extract(nsd);

        // mRegistrationListener is private. Reflection fetches it so the shadow can return the
        // service info registered with it.
        Field registration = DNSNotifyManager.class.getDeclaredField("mRegistrationListener");
        registration.setAccessible(true);
        NsdServiceInfo mine = shadow.getRegisteredServiceInfo((NsdManager.RegistrationListener) registration.get(DNSNotifyManager.getInstance()));
        assertEquals("127.0.0.1", mine.getHost().getHostAddress());
        assertEquals(mPort, mine.getPort());
        String me = BaseApplication.getInstance().getPhoneIdentity();
        // The "id" TXT attribute holds this phone's identity as bytes.
        assertEquals(me, new String(mine.getAttributes().get("id")));

        NsdManager.DiscoveryListener discovery = shadow.getDiscoveryListeners(DNSNotifyManager.WIFI_TRANSFER_SERVICE_TYPE).get(0);
        // This phone's own announcement comes back too, and is left out.
        discovery.onServiceFound(mine);
        shadow.getResolveListeners(mine).get(0).onServiceResolved(mine);

        NsdServiceInfo peer = new NsdServiceInfo();
        peer.setServiceName("Peer phone");
        peer.setServiceType(DNSNotifyManager.WIFI_TRANSFER_SERVICE_TYPE);
        // A found service carries only its name and type. The manager is expected to start a
        // resolve for it, whose listener is fetched next.
        discovery.onServiceFound(peer);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Peer phone");
        resolved.setServiceType(DNSNotifyManager.WIFI_TRANSFER_SERVICE_TYPE);
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(40123);
        resolved.setAttribute("id", "peer-1");
        resolved.setAttribute("type", "1");
        // The resolved info adds host, port and the TXT attributes id and type.
        shadow.getResolveListeners(peer).get(0).onServiceResolved(resolved);

        assertEquals(1, mFound.size());
        assertEquals("peer-1", mFound.get(0).getId());
        assertEquals("http://127.0.0.1:40123", mFound.get(0).getHost());

        // A lost service carries only its name.
        NsdServiceInfo gone = new NsdServiceInfo();
        gone.setServiceName("Peer phone");
        gone.setServiceType(DNSNotifyManager.WIFI_TRANSFER_SERVICE_TYPE);
        // The lost info has no attributes. The lost device still has id "peer-1", so it was
        // matched by service name to the device found before.
        discovery.onServiceLost(gone);
        assertEquals(1, mLost.size());
        assertEquals("peer-1", mLost.get(0).getId());
        assertTrue(mFound.get(0).getName().equals("Peer phone"));
    }

    @Test
    public void aPeerFoundWhileAnotherResolvesIsResolvedLater() throws Exception {
        DeviceDiscoverManager.getInstance().searchWithDNS();
        ShadowNsdManager shadow = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo peer = new NsdServiceInfo();
        peer.setServiceName("Second phone");
        peer.setServiceType(DNSNotifyManager.WIFI_TRANSFER_SERVICE_TYPE);
        shadow.getDiscoveryListeners(DNSNotifyManager.WIFI_TRANSFER_SERVICE_TYPE).get(0).onServiceFound(peer);
        // FAILURE_ALREADY_ACTIVE means another resolve is in progress, and nothing is reported
        // yet.
        shadow.getResolveListeners(peer).get(0).onResolveFailed(peer, NsdManager.FAILURE_ALREADY_ACTIVE);

        // Advances the main looper by one second so a delayed retry can run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        peer.setAttribute("id", "peer-2");
        // A second resolve listener exists for the same service, which shows the resolve was
        // started again. Its success reports the peer once, with the id set just before.
        shadow.getResolveListeners(peer).get(1).onServiceResolved(peer);
        assertEquals(1, mFound.size());
        assertEquals("peer-2", mFound.get(0).getId());
    }
}
