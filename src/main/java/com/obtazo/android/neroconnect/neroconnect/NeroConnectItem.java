package com.obtazo.android.neroconnect.neroconnect;

import android.util.Log;

import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroDataItem;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroItem;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroRequestItem;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroResponse;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroResponseItem;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * API interface for communication with the NeroConnect service for handling item
 * lists.
 */
public class NeroConnectItem extends NeroConnectBase {
    /** URI path for the items main structure */
    private static final String PATH_ITEM = "/item";

    /**
     * URI path to set/query the countries available on the NeroCloud.
     */
    private static final String PATH_ITEM_COUNTRY = "/item/country";

    /**
     * URI path to set/query the languages available on the NeroCloud.
     */
    private static final String PATH_ITEM_LANGUAGE = "/item/lang";

    /**
     * All list paths resolve against the given URI.
     */
    public NeroConnectItem(URI uri, INCNetwork network) {
        super(uri, network);
    }

    /**
     * Posts the country list options. Returns true only when the response status is OK.
     */
    public boolean setConfigCountries(Boolean withEmpty, Boolean withFeatured,
            String featured) throws IOException {
        MyNeroDataItem data = new MyNeroDataItem();
        data.setWithEmpty(withEmpty);
        data.setWithFeatured(withFeatured);
        data.featured = featured;
        // Network errors are swallowed by setConfiguration and reported as false.
        return setConfiguration(PATH_ITEM_COUNTRY, data);
    }

    public Map<String, String> getCountries() throws IOException {
        return getList(PATH_ITEM_COUNTRY);
    }

    /**
     * Specifies how/which languages are supported by the NeroCloud server
     * application.
     * 
     * @param withEmpty
     *            True, if the language Id can be returned with an empty string
     * @param withC
     *            True, if 'C' locale features are available
     * @param all
     *            True, to retrieve all available languages
     * @return True in case of success, false in case of error(s)
     */
    public boolean setConfigLanguages(Boolean withEmpty, Boolean withC,
            Boolean all) throws IOException {
        MyNeroDataItem data = new MyNeroDataItem();
        data.setAll(all);
        data.setWithC(withC);
        data.setWithEmpty(withEmpty);
        return setConfiguration(PATH_ITEM_LANGUAGE, data);
    }

    /**
     * Returns null on failure, otherwise the label-to-value map.
     */
    public Map<String, String> getLanguages() throws IOException {
        return getList(PATH_ITEM_LANGUAGE);
    }

    /**
     * Set a specific list configuration for the current client session
     * 
     * @param path
     *            The URI path to send the data into
     * @param data
     *            The data to set
     * @return True in case of success, false in case of error(s)
     */
    private boolean setConfiguration(String path, MyNeroDataItem data) {

        // Prepare the request data
        HttpPost httpRequest = new HttpPost(getUriForPath(path));
        MyNeroRequestItem request = new MyNeroRequestItem();
        request.data = data;

        // Send request and receive the response
        MyNeroResponse response = null;
        try {
            // IOException is caught, so this returns false rather than throwing.
            response = sendRequest(httpRequest, request, MyNeroResponse.class);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not serialize register user request", e);
        }

        if (response != null) {
            Log.d(LOG_TAG, "Got response with status " + response.status);
            if (STATUS_OK.equals(response.status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Query the list data from the NeroCloud for the current client session.
     * 
     * @param path
     *            The URI path to query the data from
     * @return The queried list data, or null in case of error(s)
     */
    private Map<String, String> getList(String path) throws IOException {
        // Query the data from the NeroCloud
        HttpGet httpRequest = new HttpGet(getUriForPath(path));

        MyNeroResponseItem response = null;
        try {
            response = (MyNeroResponseItem) sendRequest(httpRequest, null,
                    MyNeroResponseItem.class);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not serialize list request", e);
        }

        // The status is logged but not checked: any response with items produces a map. No
        // response, or no items, gives null.
        Map<String, String> list = null;
        if (response != null) {
            Log.d(LOG_TAG, "Got response with status " + response.status);
            if (response.items != null) {
                // A TreeMap keeps entries sorted by label. Duplicate labels keep the last value.
                list = new TreeMap<String, String>();
                for (MyNeroItem item : response.items) {
                    list.put(item.label, item.value);
                }
            }
        }
        return list;
    }
}
