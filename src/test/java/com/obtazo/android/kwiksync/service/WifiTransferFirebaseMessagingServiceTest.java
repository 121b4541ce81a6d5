/*
 * Feeds RemoteMessage bundles straight into onMessageReceived of a newly created
 * WifiTransferFirebaseMessagingService and reads back the notifications Robolectric's shadow
 * manager records. The deliver helper clears earlier notifications first, so each result holds
 * only that message's notifications. The tests cover a notification message with a link, a data
 * message, a message without text, and the manifest routing of both Firebase intents.
 */
package com.obtazo.android.kwiksync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.obtazo.commonandroid.Service.NeroFirebaseInstanceIDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Push messages as Firebase hands them to the app's messaging service. */
@RunWith(com.obtazo.AppTestRunner.class)
public class WifiTransferFirebaseMessagingServiceTest {

    /**
     * Returns every notification posted for the bundle; cancelAll first keeps earlier deliveries
     * out of the list.
     */
    private List<Notification> deliver(Bundle message) {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        Robolectric.buildService(WifiTransferFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message));
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void notificationMessageIsShownAndItsLinkOpensOnATap() {
        Bundle message = new Bundle();
        message.putString("google.message_id", "m1");
        // The gcm.n keys make the bundle a notification message with title and body; the url extra
        // is the tap target checked below.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New version");
        message.putString("gcm.n.body", "Transfer folders now");
        message.putString("url", "https://127.0.0.1/news");
        List<Notification> shown = deliver(message);

        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("New version", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Transfer folders now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The pending intent's saved intent shows what a tap opens: a VIEW of the url extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://127.0.0.1/news", tap.getDataString());
    }

    @Test
    public void dataMessageTakesTheAppTitleAndOneWithoutTextShowsNothing() {
        Bundle message = new Bundle();
        // A data message carrying only message text gets the app's name as its title.
        message.putString("message", "Hello");
        List<Notification> shown = deliver(message);
        assertEquals(1, shown.size());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.obtazo.android.kwiksync.R.string.app_name),
                shown.get(0).extras.getString(Notification.EXTRA_TITLE));

        Bundle empty = new Bundle();
        // A bundle with a title but no message text posts nothing.
        empty.putString("title", "only a title");
        assertTrue(deliver(empty).isEmpty());
    }

    @Test
    public void manifestRoutesFirebaseEventsToTheAppsServices() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolved within the app's package, so only its own manifest entries count.
        ResolveInfo messaging = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(WifiTransferFirebaseMessagingService.class.getName(), messaging.serviceInfo.name);
        ResolveInfo token = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(NeroFirebaseInstanceIDService.class.getName(), token.serviceInfo.name);
    }
}
