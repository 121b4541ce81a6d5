package com.obtazo.android.kwiksync.webdav;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtazo.android.kwiksync.WebDavApplication;

import io.milton.simpleton.SimpleMiltonRequest;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simpleframework.http.Address;
import org.simpleframework.http.Request;

/**
 * This class caches the addresses of incoming WebDAV requests in a white list
 * that is persisted in SharedPreferences.
 * An entry expires 30 days after it was added.
 */
public class NeroAuthorizationHelper {

    private final static String s_whitelist_prefer = "s_whitelist_prefer";
    private final static String s_whitelist_prefer_entity = "s_whitelist_prefer_entity";

    private static volatile NeroAuthorizationHelper instance;

    private List<ComingRequestEntity> whiteList = new CopyOnWriteArrayList<ComingRequestEntity>();

    public static NeroAuthorizationHelper getInstance() {
        if (instance == null) {
            synchronized (NeroAuthorizationHelper.class) {
                if (instance == null) {
                    instance = new NeroAuthorizationHelper();
                }
            }
        }
        return instance;
    }

    private NeroAuthorizationHelper() {
        setup();
    }

    static class ComingRequestEntity implements Serializable {
        private String hostAddress;
        private int port;
        private String hostName;

        private long expiredDate = 0l;

        ComingRequestEntity(String hostAddress, int port, String hostName) {
            this.hostAddress = hostAddress;
            this.port = port;
            this.hostName = hostName;
        }

        String getHostAddress() {
            return hostAddress;
        }
        int getPort() {
            return port;
        }
        String getHostName() { return  hostName; }
        String getHost() {
            return hostAddress + ":" + String.valueOf(port);
        }

        /**
         * Static method to build a ComingRequestEntity object from a Simple framework request.
         * @param request is Simple framework server request
         * @return a ComingRequestEntity
         */
        static ComingRequestEntity createFromRequest(Request request) {
            if (request == null) {
                throw new NullPointerException("Request is NULL");
            }

            Address address;
            String hostName;
            try {
                // Try to obtain object hierarchy of "client/client/host/address"
                return new ComingRequestEntity(
                        request.getClientAddress().getAddress().getHostAddress(),
                        request.getClientAddress().getPort(),
                        request.getClientAddress().getHostName() );
            } catch (Exception e) {
                // Otherwise, should use "Host" field and fetch an address information from request
                hostName = request.getValue("Host");
                address = request.getAddress();
                // Fall back to the domain of the request address when there is no "Host" header
                if (hostName == null) {
                    hostName = address.getDomain();
                }
                return new ComingRequestEntity( hostName,
                        address.getPort(),
                        hostName);
            }
        }

        /**
         * Static method to create a ComingRequestEntity according to Milton.io
         * @param request from Milton.io server
         * @return an instance of ComingRequestEntity, or null on failure
         */
        static ComingRequestEntity createFromMiltonRequest(io.milton.http.Request request) {
            if (request == null) {
                throw new NullPointerException("Request is NULL");
            }
            SimpleMiltonRequest req = (SimpleMiltonRequest)request;

            try {
                // milton's request gives the client's host name only, no address or port
                return new ComingRequestEntity(
                        req.getRemoteAddr(),
                        0,
                        req.getRemoteAddr() );
            } catch (Exception e) {
                return null;
            }
        }

        public boolean sameAs(ComingRequestEntity other) {
            return (other.hostAddress.equalsIgnoreCase(this.hostAddress));
        }
    }

    /**
     * Check an incoming request is already stored in a cache or not
     * @param entity an incoming request
     * @return True/False
     */
    boolean isInWhiteList( ComingRequestEntity entity ) {
        for (ComingRequestEntity ent : whiteList) {
            if (ent.sameAs(entity)) {
                return true;
            }
        }
        return false;
    }

    boolean isInWhiteList(String hostName) {
        for (ComingRequestEntity ent : whiteList) {
            if (ent.getHostName().equalsIgnoreCase(hostName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This function inserts the new IP address into the whiteList with an expiry date 30 days ahead,
     * and persists the list.
     * @param what is ComingRequestEntity request
     */
    void addInWhiteList(ComingRequestEntity what) {
        if (isInWhiteList(what)) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 30);
        what.expiredDate = calendar.getTime().getTime();

        whiteList.add(what);
        synchronize();
    }

    /**
     * Setup the whiteList from SharedPreferences
     */
    void setup() {
        Context ctx = WebDavApplication.getInstance().getContext();
        SharedPreferences prefernce = ctx.getSharedPreferences(s_whitelist_prefer, 0);
        String value = prefernce.getString(s_whitelist_prefer_entity, null);
        if (value != null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<ComingRequestEntity>>() {}.getType();
            whiteList = gson.fromJson(value, listType);

            // Drop expired entries
            List<ComingRequestEntity> newList = new CopyOnWriteArrayList<ComingRequestEntity>();
            for (ComingRequestEntity entity : whiteList) {
                if (System.currentTimeMillis() < entity.expiredDate) {
                    newList.add(entity);
                }
            }
            whiteList = newList;
        }
    }

    /**
     * Synchronize white list to SharedPreference
     */
    void synchronize() {
        Context ctx = WebDavApplication.getInstance().getContext();
        SharedPreferences.Editor preference = ctx.getSharedPreferences(s_whitelist_prefer, 0).edit();
        Gson gson = new Gson();
        String value = gson.toJson(whiteList);
        preference.putString(s_whitelist_prefer_entity, value);
        preference.commit();
    }

}
