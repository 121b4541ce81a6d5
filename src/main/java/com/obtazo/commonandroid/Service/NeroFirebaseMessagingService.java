/*
 * Firebase push handler that turns each incoming message into a notification. onMessageReceived
 * resolves text, title and tap target in that order, registers the channel on API 26+, then posts.
 * The string from getTitleRes serves both as the fallback title and as the channel's name.
 */
package com.obtazo.commonandroid.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Shows each push message as a notification of the app. The app's service names the icons and
 * the default title. A message's notification part gives title and text, else its data keys
 * "title" and "body" (or "message"); a link ("link" or "url") opens in the browser on a tap,
 * else the tap opens the app.
 */
public abstract class NeroFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "push_messages";

    public abstract int getLargeIconRes();

    public abstract int getSmallIconRes();

    public abstract int getTitleRes();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A notification part, when present, takes precedence over the data keys for title and
        // text even if it leaves them empty; only the text then falls back to data "message".
        String title = notification != null ? notification.getTitle() : data.get("title");
        String body = notification != null ? notification.getBody() : data.get("body");
        if (TextUtils.isEmpty(body)) {
            body = data.get("message");
        }
        // Messages with no text at all show nothing.
        if (TextUtils.isEmpty(body)) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            title = getString(getTitleRes());
        }

        Uri link = notification != null ? notification.getLink() : null;
        // The notification's link, then data "link", then data "url"; the first non-empty one is
        // used.
        String url = link != null ? link.toString() : data.get("link");
        if (TextUtils.isEmpty(url)) {
            url = data.get("url");
        }
        Intent intent = TextUtils.isEmpty(url)
                ? getPackageManager().getLaunchIntentForPackage(getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // getLaunchIntentForPackage returns null when the app has no launcher activity; a bare
        // MAIN intent for this package stands in.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(getPackageName());
        }
        // The service is not an Activity, so the started activity needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 means intents that compare equal (same action, data and package) share
        // one PendingIntent, which FLAG_UPDATE_CURRENT refreshes; FLAG_IMMUTABLE meets the
        // explicit-mutability rule of API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again changes nothing but its name, so repeating this
            // for each message keeps a single channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(getTitleRes()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getSmallIconRes())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), getLargeIconRes()))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        String messageId = remoteMessage.getMessageId();
        // Equal message ids share a notification id, so a repeated message replaces its earlier
        // notification; without an id the current time, truncated to int, serves.
        manager.notify(messageId != null ? messageId.hashCode() : (int) System.currentTimeMillis(), builder.build());
    }
}
