/*
 * Holds constants shared across the app: preference names, a permission request code built from a
 * base of 100 (giving 101), the notification channel's id and name, and the WebDAV server's
 * default port.
 */
package com.obtazo.android.kwiksync;

public class Constant {

    public static final String PREFERENCE_SETTINGS = "preference_settings";
    public static final String PREFERENCE_HOST = "preference_host";

    public static final int REQUEST_BASE = 100;
    public static final int REQUEST_EXTERNAL = REQUEST_BASE + 1;

    public static final String NOTIFICATION_CHANNEL_ID = "nero_wifisync_notification_channel";
    public static final String NOTIFICATION_CHANNEL_NAME = "Nero WiFi+Transfer Notification";

    public static final int PORT_WEBDAV_SERVER = 8989;

}
