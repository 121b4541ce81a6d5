package com.obtazo.fileserver;

/**
 * Broadcast actions the file server sends to the app's TransferBroadcastReceiver.
 */
public class Constants {
    public static final String ACTION_REQUEST_PERMISSION = "com.obtazo.fileserver.action.REQUEST_PERMISSION";
    public static final String ACTION_PAIR_DEVICE = "com.obtazo.fileserver.action.PAIR_DEVICE";
}
