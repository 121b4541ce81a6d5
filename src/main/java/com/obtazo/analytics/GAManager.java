/*
 * Builds analytics events from transfer and WebDAV outcomes and logs them through Firebase
 * Analytics. init must run with a Context to set the shared static FirebaseAnalytics handle. Until
 * then each send method still builds its bundle, but the event is dropped, because every path ends
 * in a sendEvent that checks that handle for null. The send methods are static and need no
 * instance; the singleton is needed only to call init.
 */
package com.obtazo.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GAManager {

    /**
     * Shared by all calls; null until init runs, and replaced if init runs again.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    private static GAManager _instance;
    private static final Object mLocker = new Object();

    private GAManager() {

    }

    /**
     * Creates the instance under mLocker on the first call; later calls return it without taking
     * the lock.
     */
    public static GAManager getInstance() {

        if (_instance == null) {
            synchronized (mLocker) {
                if (_instance == null) {
                    _instance = new GAManager();
                }
            }
        }

        return _instance;
    }

    /**
     * Call this before any send method, since events sent while the handle is null are discarded.
     */
    public void init(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void sendWebDavOperation(String source, String result) {

        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(source)) {

            // Maps the client identifier to a destination: "MediaHome" in any letter case gives
            // the media-home value; a string containing "WebDAVFS" gives the Mac value; one
            // containing "Microsoft-WebDAV-MiniRedir" gives the Windows value; anything else gives
            // the desktop value. The contains checks are case-sensitive, so "webdavfs" falls
            // through to desktop.
            String value = AnalyticsKeys.VALUE_TRANSFER_TO_DESKTOP;
            if (source.equalsIgnoreCase("MediaHome")) {
                value = AnalyticsKeys.VALUE_TRANSFER_TO_MEDIA_HOME;
            } else {
                if (source.contains("WebDAVFS")) {
                    value = AnalyticsKeys.VALUE_TRANSFER_TO_MAC;
                } else if (source.contains("Microsoft-WebDAV-MiniRedir")) {
                    value = AnalyticsKeys.VALUE_TRANSFER_TO_WINDOWS;
                }
            }

            bundle.putString(AnalyticsKeys.ACTION_WEBDAV_OPERATION, value);
        }

        // An empty or null result is logged as failed rather than left out, so every event from
        // this method carries a result.
        if (!TextUtils.isEmpty(result)) {
            bundle.putString(AnalyticsKeys.PARAMETER_WEBDAV_RESULT, result);
        } else {
            bundle.putString(AnalyticsKeys.PARAMETER_WEBDAV_RESULT, AnalyticsKeys.ACTION_FAILED);
        }

        sendEvent(AnalyticsKeys.EVENT_ID_WEBDAV, bundle);
    }

    public static void sendWebDavOperationWithError(String operation, String error) {

        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(operation)) {
            bundle.putString(AnalyticsKeys.ACTION_WEBDAV_OPERATION, operation);
        }

        // This path always records failed, whatever the operation; the error key is added only
        // when error is non-empty.
        bundle.putString(AnalyticsKeys.PARAMETER_WEBDAV_RESULT, AnalyticsKeys.ACTION_FAILED);

        if (!TextUtils.isEmpty(error)) {
            bundle.putString(AnalyticsKeys.PARAMETER_WEBDAV_ERROR, error);
        }

        sendEvent(AnalyticsKeys.EVENT_ID_WEBDAV, bundle);
    }

    public static void sendTransferStart(String receiver, String sender, boolean isFromQR) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(receiver)) {
            bundle.putString(AnalyticsKeys.PARAMETER_TRANSFER_TARGET, receiver);
        }

        if (!TextUtils.isEmpty(sender)) {
            bundle.putString(AnalyticsKeys.PARAMETER_TRANSFER_SOURCE, sender);
        }

        // The connection type defaults to WiFi and switches to QR only when isFromQR is true.
        String type = AnalyticsKeys.VALUE_WIFI;
        if (isFromQR) {
            type = AnalyticsKeys.VALUE_QR;
        }

        bundle.putString(AnalyticsKeys.PARAMETER_CONNECT_TYPE, type);

        sendEvent(AnalyticsKeys.EVENT_ID_TRANSFER_START, bundle);
    }

    public static void sendTransferEndFail(String errorName) {

        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsKeys.PARAMETER_TRANSFER_RESULT, AnalyticsKeys.ACTION_FAILED);
        // Unlike the other methods, errorName is stored without an emptiness check, so a null is
        // put into the bundle as a null string.
        bundle.putString(AnalyticsKeys.PARAMETER_TRANSFER_ERROR, errorName);

        sendEvent(AnalyticsKeys.EVENT_ID_TRANSFER_END, bundle);
    }

    public static void sendTransferEndSucceed(int totalItemCount, int imageItemCount, int audioItemCount, int videoItemCount) {

        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsKeys.PARAMETER_TRANSFER_RESULT, AnalyticsKeys.ACTION_SUCCESSFULLY);
        // Counts are stored as given; the method does not check that the per-type counts add up to
        // totalItemCount.
        bundle.putInt(AnalyticsKeys.PARAMETER_NUMBER, totalItemCount);
        bundle.putInt(AnalyticsKeys.PARAMETER_IMAGE_NUMBER, imageItemCount);
        bundle.putInt(AnalyticsKeys.PARAMETER_AUDIO_NUMBER, audioItemCount);
        bundle.putInt(AnalyticsKeys.PARAMETER_VIDEO_NUMBER, videoItemCount);

        sendEvent(AnalyticsKeys.EVENT_ID_TRANSFER_END, bundle);
    }

    public static void sendEvent(String eventId, String paramKey, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(paramKey, value);
        sendEvent(eventId, bundle);
    }

    /**
     * Single exit for bundle events: a null handle, meaning init has not run, drops the event
     * without error.
     */
    public static void sendEvent(String eventId, Bundle bundle) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(eventId, bundle);
        }
    }

    public static void sendEvent(String eventId) {
        if (mFirebaseAnalytics != null) {
            // Logs with an empty bundle rather than null.
            mFirebaseAnalytics.logEvent(eventId, new Bundle());
        }
    }
}
