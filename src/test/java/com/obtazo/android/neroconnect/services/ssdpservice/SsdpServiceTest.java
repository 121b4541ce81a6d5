/*
 * Checks the SSDP description service through an in-process Rpc. Preferences first set the HTTP
 * port and the device name. The description XML must then carry the UPnP device schema, the name,
 * and a service URL built from the client address and that port, and fetching that URL must return
 * a service description.
 */
package com.obtazo.android.neroconnect.services.ssdpservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.services.Rpc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SsdpServiceTest {
    @Test
    public void describesTheDeviceAndItsService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, unlike apply(), so port 8044 and the name are stored
        // before the request below is handled.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.libneroconnect_pref_httpPort_key), "8044")
                .putString(app.getString(R.string.libneroconnect_pref_deviceName_key), "Kitchen Phone").commit();
        Rpc rpc = new Rpc(app, new SsdpService(app));

        // The address passed here reappears in the advertised service URL, joined with the port
        // from preferences.
        Rpc.Reply device = rpc.get("/SsdpService/description.xml", "127.0.0.1");
        assertEquals(device.text(), 200, device.status);
        String xml = device.text();
        assertTrue(xml, xml.contains("urn:schemas-upnp-org:device-1-0") && xml.contains("Kitchen Phone"));
        assertTrue(xml, xml.contains("http://127.0.0.1:8044/SsdpService/service?key=default"));

        // Requested from the same address and port the description advertised, so the two calls
        // check each other.
        String service = rpc.get("/SsdpService/service?key=default", "127.0.0.1:8044").text();
        assertTrue(service, service.contains("<scpd") && service.contains("running"));
    }
}
