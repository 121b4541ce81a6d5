/*
 * Turns server status action strings into changes of one status-bar notification.
 * handleServerIntents builds a Helper bound to the server notification ID and the main activity,
 * then shows an ongoing or a final notification or cancels it, depending on the action. Helper
 * resolves string resources, builds the Notification with its flags and tap target, and posts it
 * through NotificationManager, so each new post under the same ID replaces the previous one.
 */
package com.obtazo.android.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.obtazo.android.sync.activity.ConnectServerMainActivity;

import java.util.logging.Logger;

public class NotificationStatusReceiver extends BroadcastReceiver
{
    /**
     * A Helper posts and cancels only under its own ID, so distinct values keep the backup and
     * server notifications from replacing each other.
     */
    private static final int BACKUP_NOTFICATION_ID = 143426467;
    private static final int SERVER_NOTFICATION_ID = 143006467;

    private static Logger log = Logger.getLogger(NotificationStatusReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Actions not listed here leave the notification as it is. A null action throws
     * NullPointerException on the first equals call, and the catch below prints it instead of
     * propagating it.
     */
    private void handleServerIntents(Context context, Intent intent, String action) {
        // A class target with no broadcast action means that tapping the notification opens
        // ConnectServerMainActivity.
        Helper notificationHelper = new Helper(context, SERVER_NOTFICATION_ID, ConnectServerMainActivity.class, null, R.drawable.stat_notify_sync);
        try {
            if (action.equals("com.obtazo.android.neroconnect.ACTION_INITIALZE_FAILED")) {
                // Failure gets a final notification, which is removed when tapped, while the
                // started and connected states get ongoing ones that stay until cleared by ID.
                notificationHelper.showFinalNotification(context, R.string.connect_status_initialization_failed, R.string.connect_app_name, R.string.connect_status_initialization_failed);
            } else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVICE_STOPPED")) {
                notificationHelper.clearNotification();
            } else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_STARTED")) {
                notificationHelper.showOngoingNotification(context, R.string.connect_status_wait_for_connection, R.string.connect_app_name, R.string.connect_status_wait_for_connection);
            } else if (action.equals("com.obtazo.android.neroconnect.ACTION_SERVER_STOPPED")) {
                notificationHelper.clearNotification();
            } else if (action.equals("com.obtazo.android.neroconnect.ACTION_CLIENT_CONNECTED")) {
                notificationHelper.showOngoingNotification(context, R.string.connect_status_connected, R.string.connect_app_name, R.string.connect_status_connected);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Holds the fixed notification ID, icon and tap target; every show method ends in a notify
     * call under mId, and clearNotification cancels that same ID.
     */
    class Helper {
        private final NotificationManager mNotificationManager;
        private final int mId;
        private final String mBcastAction;
        private final Class<?> mClass;
        private final int mIcon;
        private final Context mContext;

        Helper(Context context, int id, Class<?> cls, String broadcastAction, int icon) {
            mContext = context;
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mId = id;
            mClass = cls;
            mIcon = icon;
            mBcastAction = broadcastAction;
        }
        void showOngoingNotification(Context context, String tickerText, String title, String text) {
            showNotification(context, true, tickerText, title, text);
        }
        void showFinalNotification(Context context, String tickerText, String title, String text) {
            showNotification(context, false, tickerText, title, text);
        }
        void showOngoingNotification(Context context, int tickerTextId, int titleId, int textId) {
            showNotification(context, true, tickerTextId, titleId, textId);
        }
        void showFinalNotification(Context context, int tickerTextId, int titleId, int textId) {
            showNotification(context, false, tickerTextId, titleId, textId);
        }
        void showNotification(Context context, boolean isOngoing, int tickerTextId, int titleId, int textId) {
            // Resource IDs are resolved through the constructor's context, not the context
            // argument, which only builds the tap intent.
            showNotification(context, isOngoing, mContext.getResources().getString(tickerTextId), mContext.getResources().getString(titleId), mContext.getResources().getString(textId));
        }
        void showNotification(Context context, boolean isOngoing, String tickerText, String title, String text) {
            PendingIntent contentIntent = getPendingIntent(context);
            Notification notification = new Notification(mIcon, tickerText, System.currentTimeMillis());
            notification.setLatestEventInfo(mContext, title, text, contentIntent);
            if (isOngoing) {
                // Ongoing plus no-clear marks a running event and keeps it out of the user's
                // clear-all; final notifications get auto-cancel instead, so a tap removes them.
                notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            } else {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            }
            mNotificationManager.notify(mId, notification);
        }
        /**
         * Shows a determinate bar of current out of max in a custom layout with the icon, subject
         * and message. It is always ongoing and replaces whatever is posted under mId.
         */
        void showProgressNotification(Context context, String tickerText, String subject, String message, int current, int max) {
            final String packageName = context.getApplicationContext().getPackageName();
            RemoteViews contentView = new RemoteViews(packageName, R.layout.progress_notification);
            contentView.setProgressBar(R.id.progress_bar, max, current, false);
            contentView.setImageViewResource(R.id.image, mIcon);
            contentView.setTextViewText(R.id.title, subject);
            contentView.setTextViewText(R.id.subtitle, message);
            PendingIntent contentIntent = getPendingIntent(context);
            Notification notification = new Notification(mIcon, tickerText, System.currentTimeMillis());
            notification.contentView = contentView;
            notification.contentIntent = contentIntent;
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            mNotificationManager.notify(mId, notification);
        }
        private void clearNotification() {
            mNotificationManager.cancel(mId);
        }
        /**
         * The activity class wins when both targets are set; with neither, the notification gets a
         * null content intent and a warning is logged.
         */
        private PendingIntent getPendingIntent(Context context) {
            PendingIntent contentIntent;
            final String packageName = context.getApplicationContext().getPackageName();
            if (mClass!=null) {
                final Intent notificationIntent = new Intent(context, mClass);
                // NEW_TASK is required to start an activity from a non-activity context;
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // one.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            } else if (mBcastAction!=null) {
                final Intent notificationIntent = new Intent(mBcastAction);
                // The package-name category narrows which receivers match; FLAG_UPDATE_CURRENT
                // keeps a matching PendingIntent but gives it this intent's extras.
                notificationIntent.addCategory(packageName);
                contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                contentIntent = null;
                log.warning("Can't setup notification intent.");
            }
            return contentIntent;
        }
    }
}
