package com.obtazo.android.neroconnect.neroconnect;

import android.util.Log;

import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroDataDeviceQuota;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroResponseDeviceQuota;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.HttpGet;

/**
 * Device queries against the /ncdvc paths.
 */
public class NeroConnectDevice extends NeroConnectBase {
    /** URI path to get the quota data of the device */
    private static final String PATH_DEVICE_QUOTA = "/ncdvc/quota";

    /** URI path for the device */
    private static final String PATH_DEVICE = "/ncdvc";

    public NeroConnectDevice(URI uri, INCNetwork network) {
        super(uri, network);
    }

    /**
     * Get the quota data of this device.
     * 
     * @return The queried quota data, or null in case of error(s)
     */
    public MyNeroDataDeviceQuota getQuota() throws IOException {
        Log.d(LOG_TAG, "getQuota() called");
        HttpGet httpRequest = new HttpGet(getUriForPath(PATH_DEVICE_QUOTA));
        MyNeroResponseDeviceQuota response = null;
        try {
            // IOException is caught here, so getQuota returns null on network failure rather than
            // throwing.
            response = (MyNeroResponseDeviceQuota) sendRequest(httpRequest,
                    null, MyNeroResponseDeviceQuota.class);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not serialize list request", e);
        }

        MyNeroDataDeviceQuota data = null;
        if (response != null) {
            Log.d(LOG_TAG, "Got response with status " + response.status);
            // Data is returned only with status OK. Any other status gives null.
            if (STATUS_OK.equals(response.status)) {
                data = response.data;
            }
        }
        return data;
    }

}
