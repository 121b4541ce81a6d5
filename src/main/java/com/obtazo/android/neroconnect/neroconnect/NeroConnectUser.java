package com.obtazo.android.neroconnect.neroconnect;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroDataUser;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroError;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroRequestUser;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroResponse;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroResponseUser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;

/**
 * API interface for communication with the NeroCloud service for handling user
 * management data
 */
public class NeroConnectUser extends NeroConnectBase {
    /** URI root path for all user specific tasks */
    private static final String PATH_USER = "/user";

    /** Host name which will be used for captcha handling */
    private static final String HOST_CAPTCHA_DEFAULT = "captcha-host.example";

    /** URI path for the captcha handling */
    private static final String PATH_CAPTCHA = "/captcha";

    /** User registration path */
    private static final String PATH_USER_REGISTER = "/user/register";

    /**
     * Name for the data item that contains the ID of the captcha image to
     * return to the NeroCloud when creating a new user account.
     */
    public static final String DATA_USER_CAPTCHA = "captcha";

    /**
     * Name for the data item that contains the country name for the new user
     * account.
     */
    public static final String DATA_USER_COUNTRY = "country";

    /**
     * Name for the data item that contains the e-mail address for the new user
     * account.
     */
    public static final String DATA_USER_EMAIL = "email";

    /**
     * Name for the data item that contains the forename for the user account.
     */
    public static final String DATA_USER_FORENAME = "forename";

    /**
     * Name for the data item that contains the language name for the new user
     * account.
     */
    public static final String DATA_USER_LANGUAGE = "language";

    /**
     * Name for the data item that defines whether the user wants to receive
     * newsletters.
     */
    public static final String DATA_USER_NEWSLETTER = "newsletter";

    /** Name for the data item that contains the user's nickname */
    public static final String DATA_USER_NICKNAME = "nickname";

    /** Name for the data item that contains the user's password */
    public static final String DATA_USER_PASSWORDNEW = "passwordnew";

    /**
     * The root must be non-null; the base constructor throws otherwise.
     */
    public NeroConnectUser(URI uriRoot, INCNetwork network) {
        super(uriRoot, network);
    }

    /**
     * Register a new NeroCloud user account using the data as passed with the
     * parameter object.
     * 
     * @param data
     *            The registration data to use for the new account. All required
     *            fields have to be passed into this instance, optional fields
     *            may be passed if the user provided values.
     * @return A map with the errors that occurred on registering the new user
     *         account, or null if no response was received. If the map is
     *         empty, then the new account has been registered successfully.
     */
    public Map<String, String> registerUser(Bundle data) throws IOException {
        // Initialize the data to be sent to the NeroCloud
        HttpPut httpRequest = new HttpPut(getUriForPath(PATH_USER_REGISTER));
        // Bundle.getString returns null for missing keys, so absent optional fields are sent as
        // null.
        MyNeroRequestUser request = new MyNeroRequestUser();
        request.data = new MyNeroDataUser();
        request.data.captcha = data.getString(DATA_USER_CAPTCHA);
        request.data.country = data.getString(DATA_USER_COUNTRY);
        request.data.email = data.getString(DATA_USER_EMAIL);
        request.data.forename = data.getString(DATA_USER_FORENAME);
        request.data.language = data.getString(DATA_USER_LANGUAGE);
        request.data.newsletter = data.getString(DATA_USER_NEWSLETTER);
        request.data.nickname = data.getString(DATA_USER_NICKNAME);
        request.data.passwordnew = data.getString(DATA_USER_PASSWORDNEW);

        // Send the created data and receive the response
        MyNeroResponse response = null;
        try {
            // Sent as a PUT, so the request data is serialized into the body.
            response = sendRequest(httpRequest, request,
                    MyNeroResponse.class);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not serialize register user request", e);
        }

        // If the request was successful, then collect any errors from the
        // response
        Map<String, String> errors = null;
        // The status is not checked: success means an empty error map. Null means no usable
        // response arrived.
        if (response != null) {
            Log.d(LOG_TAG, "Got response with status " + response.status);
            errors = new HashMap<String, String>();
            if (response.errors != null) {
                for (MyNeroError error : response.errors) {
                    // Errors are keyed by code. A repeated code keeps only its last message.
                    errors.put(error.code, error.message);
                }
            }
        }
        return errors;
    }

    /**
     * Queries the current captcha URI from the NeroCloud server application
     * 
     * @return The captcha URI, or null in case of error(s)
     */
    public URI getCaptchaUrl() throws IOException {
        // Query the captcha data from the NeroCloud
        HttpGet httpRequest = new HttpGet(getUriForPath(PATH_CAPTCHA));
        // This is a GET, so sendRequest does not serialize this empty request object.
        MyNeroRequestUser request = new MyNeroRequestUser();

        MyNeroResponseUser response = null;
        URI captchaUri = null;

        try {
            response = (MyNeroResponseUser) sendRequest(httpRequest, request,
                    MyNeroResponseUser.class);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not serialize register user request", e);
        }

        if (response != null) {

            // Only an OK response is used. Any other status gives null.
            if (TextUtils.equals(STATUS_OK, response.status)) {
                // The "OK" response contains the response data
                if (response.data != null) {

                    // First try to create the URI directly from the response
                    // data
                    if (!TextUtils.isEmpty(response.data.fullpath)) {
                        try {
                            captchaUri = URI.create(response.data.fullpath);
                        } catch (IllegalArgumentException e) {
                            Log.e(LOG_TAG, "Invalid capture URI", e);
                            captchaUri = null;
                        }
                    }

                    // Fallback: the captcha path is resolved against http on the default captcha
                    // host. A path "/img/1" then gives an http URI for that host with path /img/1.
                    if (captchaUri == null
                            && !TextUtils.isEmpty(response.data.captcha)) {
                        // Otherwise build the URI from the default captcha
                        // host and the returned captcha path
                        String sHost = HOST_CAPTCHA_DEFAULT;
                        String sPath = response.data.captcha;

                        if (!TextUtils.isEmpty(sHost)
                                && !TextUtils.isEmpty(sPath)) {
                            try {
                                captchaUri = new URI("http", sHost, null, null);
                                captchaUri = captchaUri.resolve(sPath);
                            } catch (URISyntaxException e) {
                                Log.e(LOG_TAG, "Invalid capture URI", e);
                            }
                        }
                    }
                }
            }
        }

        return captchaUri;
    }
}
