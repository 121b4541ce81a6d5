/*
 * Runs as a foreground service that asks WifiManager for a local-only hotspot. It reports the
 * outcome as a broadcast on ACTION carrying status, SSID and preSharedKey, which
 * HotSpotManager.setHotSpotEnabledO receives. The reservation is held while the hotspot runs.
 * onDestroy releases it and resets the QR bitmap, the stored hotspot and the manager state. Static
 * helpers check or request location mode for HotSpotManagerProxy.
 */
package com.obtazo.discover.qrcode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.LocalOnlyHotspotReservation;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.obtazo.common.BaseApplication;
import com.obtazo.discover.R;

import org.apache.log4j.Logger;

public class HotSpotService extends Service {
    private Logger log4j = Logger.getLogger(HotSpotService.class);
    private final String TAG = this.getClass().getName();
    /**
     * Used as the notification channel ID on API 26 and up, for both the channel and the
     * notification.
     */
    private String notificationId = "channelId";
    private String notificationName = "channelName";
    private NotificationManager notificationManager;
    /**
     * Kept so that onDestroy can release the hotspot; set on start and cleared when the system
     * stops it.
     */
    private LocalOnlyHotspotReservation mReservation;
    public final static String ACTION = "com.obtazo.discover.qrcode.HotSpotServer";

    public HotSpotService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created before startForeground, because notifications on API 26 and up
        // are tied to the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notificationId, notificationName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        startForeground(1, getNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command requests a hotspot again.
        openHotSpotInternal();
        return super.onStartCommand(intent, flags, startId);
    }

    private void openHotSpotInternal() {
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The Handler is bound to the calling thread's looper; callbacks started from
        // onStartCommand therefore run on the main thread.
        Handler handler = new Handler();
        try {
            wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(LocalOnlyHotspotReservation reservation) {
                    super.onStarted(reservation);
                    mReservation = reservation;
                    WifiConfiguration wifiConfiguration = reservation.getWifiConfiguration();
                    Intent intent = new Intent();
                    intent.putExtra("SSID", wifiConfiguration.SSID);
                    intent.putExtra("preSharedKey", wifiConfiguration.preSharedKey);
                    intent.putExtra("status", true);
                    intent.setAction(ACTION);
                    // Restricting the broadcast to this package matches the non-exported receiver
                    // registered in HotSpotManager.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }

                // When the system stops the hotspot, a false status is broadcast, as on a failure.
                // Its receiver stops this service, and onDestroy resets the shared state.
                @Override
                public void onStopped() {
                    super.onStopped();
                    mReservation = null;
                    Intent intent = new Intent();
                    intent.putExtra("status", false);
                    intent.setAction(ACTION);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }

                @Override
                public void onFailed(int reason) {
                    // The failure reason is not passed on; the receiver only sees a status of
                    // false.
                    super.onFailed(reason);
                    Intent intent = new Intent();
                    intent.putExtra("status", false);
                    intent.setAction(ACTION);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            }, handler);
        } catch (IllegalStateException e) {
            log4j.info(e.getMessage());
        }
    }

    /**
     * A missing LOCATION_MODE setting counts as off.
     */
    public static boolean isLocationEnabled() {
        try {
            final int locationMode = Settings.Secure.getInt(BaseApplication.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean openLocationEnable() {
        boolean locationEnable = isLocationEnabled();
        if (!locationEnable) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseApplication.getInstance().getBaseContext().startActivity(intent);
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a HotSpotBinder whose openHotSpot runs the same request as a start
        // command; results still arrive only as broadcasts.
        return new HotSpotBinder();
    }

    private Notification getNotification() {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.discover_app_icon)
                .setContentTitle(getString(R.string.discover_notification_title))
                .setContentText(getString(R.string.discover_hotspot_is_running));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notificationId);
        }
        return builder.build();
    }

    public interface HotSpotCallback {
        void onOpenHotListener(boolean open);
    }

    @Override
    public void onDestroy() {
        // Closing the reservation releases the hotspot; resetting the state to CLOSE lets a later
        // open pass the RUNNING check in setHotSpotEnabledO.
        if (mReservation != null) {
            mReservation.close();
        }
        QRCodeManager.getInstance().setCurrentBitmap(null);
        QRCodeManager.getInstance().setHotSpot(null);
        HotSpotManager.getInstance().setHotSpotState(HotSpotManager.HotSpotState.CLOSE);
        super.onDestroy();
    }

    private class HotSpotBinder extends Binder {
        public void openHotSpot(HotSpotCallback callback) {
            openHotSpotInternal();
        }
    }
}
