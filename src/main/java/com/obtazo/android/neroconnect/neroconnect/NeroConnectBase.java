package com.obtazo.android.neroconnect.neroconnect;

import android.util.Log;

import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroError;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroRequest;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroResponse;
import com.obtazo.android.serializer.exception.SerializerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * The base class for the API interface for communication with the NeroCloud
 */
public class NeroConnectBase {
    /** Status string for "OK" */
    protected static final String STATUS_OK = "OK";

    /**
     * Subclasses log under this tag, so their messages appear under the base class name.
     */
    protected static final String LOG_TAG = NeroConnectBase.class
            .getSimpleName();

    /** The internal URI root for this service */
    protected URI uriRoot = null;

    /** The network implementation layer */
    protected INCNetwork network = null;

    /**
     * Create the base instance.
     * 
     * @param uriRoot
     *            The URI root to use for this service
     * @param network
     *            The network implementation layer
     */
    public NeroConnectBase(URI uriRoot, INCNetwork network) {
        // Only the root is checked. A null network fails later, in sendRequest.
        if (uriRoot == null)
            throw new IllegalArgumentException();

        this.uriRoot = uriRoot;
        this.network = network;
    }

    /**
     * Sends a Nero connect request to the network and collects the response.
     * 
     * @param httpRequest
     *            HTTP request with the URI for the target method
     * @param request
     *            Data to be sent to the service, will be serialized in the
     *            HTTP body if not null
     * @param responseClass
     *            Expected response class. The result of the HTTP body will be
     *            de-serialized accordingly.
     * @return The response data, or null in case of error(s)
     */
    MyNeroResponse sendRequest(HttpRequestBase httpRequest,
            MyNeroRequest request,
            Class<? extends MyNeroResponse> responseClass) throws IOException {
        // Returns null for a null or non-2xx HTTP response, or for a body that cannot be
        // deserialized. IOException from the network propagates to the caller.
        MyNeroResponse response = null;
        try {

            // If a request data object has been provided, then serialize the
            // data
            // into the request
            if (request != null
                    && httpRequest instanceof HttpEntityEnclosingRequestBase) {
                // Only entity-enclosing methods such as POST or PUT get a body. A request object
                // passed with a GET is silently not sent.
                HttpEntityEnclosingRequestBase httpRequestEntityEnclosing = (HttpEntityEnclosingRequestBase) httpRequest;
                StringWriter writer = new StringWriter();
                // If serialization fails, the request is still sent without a body.
                if (NCUtils.serialize(request, writer))
                    httpRequestEntityEnclosing.setEntity(new StringEntity(
                            writer.toString(), "UTF-8"));

            }

            // Sent the request to the network
            Log.d(LOG_TAG,
                    "Send request to URI " + httpRequest.getURI().toString());
            HttpResponse httpResponse = network.sendRequest(httpRequest);
            InputStream in = null;
            if (httpResponse != null
                    && httpResponse.getStatusLine().getStatusCode() / 100 == 2
                    && httpResponse.getEntity() != null) {
                in = httpResponse.getEntity().getContent();
            }

            if (in != null) {

                // Deserialize the HTTP response content
                try {
                    response = NCUtils.deserialize(in, responseClass);
                } catch (ParserConfigurationException pce) {
                    Log.e(LOG_TAG, "Could not serialize register user response",
                            pce);
                } catch (SerializerException se) {
                    Log.e(LOG_TAG, "Could not serialize register user response",
                            se);
                } finally {
                    // The stream is closed even when deserialization throws.
                    in.close();
                }

                // Errors are only logged here. The response is still returned so callers can
                // inspect them.
                if (response != null && response.errors != null) {
                    for (MyNeroError error : response.errors) {
                        Log.e(LOG_TAG, "Received error: " + error.message);
                    }
                }
            }
        } catch (SerializerException e) {
            Log.e(LOG_TAG, "Could not serialize register user request", e);
        }
        return response;
    }

    /**
     * Resolve the given path to the root URI given when creating this class
     * instance.
     * 
     * @param path
     *            The path to resolve
     * @return The resolved URI
     */
    protected URI getUriForPath(String path) {
        // A path starting with "/" replaces the root's whole path. With a root path of /api/,
        // "/item" gives /item, while "item" gives /api/item.
        return uriRoot.resolve(path);
    }
}
