/*
 * Drives the splash screen, AdvertisementActivity, through three kinds of start: a first start
 * without consent, a later start with consent, and a start after an ad-removal purchase. Each test
 * starts the app through startWithMainRoute, builds the splash, and then checks where it sent the
 * user by reading the application's queue of started activities. The splash's wait before routing
 * is run out with the main looper's idleFor, and a pending purchase result is delivered with idle.
 */
package com.obtazo.adv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.launcher.ARouter;
import com.obtazo.AppTestRunner;
import com.obtazo.adv.R;
import com.obtazo.adv.pay.PaymentManager;
import com.obtazo.adv.pay.PaymentResult;
import com.obtazo.adv.pay.Product;
import com.obtazo.statement.activity.ProtocolActivity;
import com.obtazo.transfer.AppStart;
import com.obtazo.transfer.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class AdvertisementActivityTest {
    /** Stands in for the main screen under its route in the app group. */
    public static class MainScreen extends Activity {
    }

    /**
     * Starts the app, with agreed saying whether consent was already given, and then adds an
     * ARouter route group that maps /app/MainActivity to the MainScreen stub. A route to the main
     * screen therefore starts a known class that the tests can compare against.
     */
    private MainApplication startWithMainRoute(boolean agreed) throws Exception {
        MainApplication app = AppStart.start(agreed);
        ARouter.getInstance().addRouteGroup(atlas -> atlas.put("/app/MainActivity",
                RouteMeta.build(RouteType.ACTIVITY, MainScreen.class, "/app/mainactivity", "app", null, -1, Integer.MIN_VALUE)));
        return app;
    }

    /**
     * Takes the next queued activity start off the application and returns its class name, or null
     * when nothing is queued. Each call consumes one entry, so a second call sees the start after
     * it.
     */
    private String nextStarted(MainApplication app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstStartAsksForConsentThenAgreeLeadsToTheMainScreen() throws Exception {
        // With no consent yet, the splash must hand over to ProtocolActivity and finish itself.
        MainApplication app = startWithMainRoute(false);
        AdvertisementActivity splash = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
        assertEquals(ProtocolActivity.class.getName(), nextStarted(app));
        assertTrue(splash.isFinishing());

        // The consent dialog is the latest AlertDialog. Clicking its agree button must initialise
        // the app, route on to the main screen stub and finish the protocol screen.
        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getWindow().findViewById(com.obtazo.statement.R.id.bt_agree).performClick();
        assertTrue(app.isInited());
        assertEquals(MainScreen.class.getName(), nextStarted(app));
        assertTrue(protocol.isFinishing());
    }

    @Test
    public void laterStartShowsNoAdAndGoesOnToTheMainScreen() throws Exception {
        MainApplication app = startWithMainRoute(true);
        AdvertisementActivity splash = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
        // Even after the queued work has run, nothing is started yet and no ad view was added to
        // the splash container.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted(app));
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.splash_container)).getChildCount());

        // Advancing the clock two seconds ends the splash's wait, after which it routes to the
        // main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainScreen.class.getName(), nextStarted(app));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void afterAPurchaseTheSplashIsSkipped() throws Exception {
        MainApplication app = startWithMainRoute(true);
        // The purchase is reported and delivered before the splash exists. The splash then routes
        // at once, without the wait seen in the previous test, because nextStarted is read right
        // after setup with no idling.
        PaymentManager.getInstance().onPurchaseProductFinished(PaymentResult.Successful, Product.ADRemoveForever);
        shadowOf(Looper.getMainLooper()).idle();
        AdvertisementActivity splash = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
        assertEquals(MainScreen.class.getName(), nextStarted(app));
        assertTrue(splash.isFinishing());
    }
}
