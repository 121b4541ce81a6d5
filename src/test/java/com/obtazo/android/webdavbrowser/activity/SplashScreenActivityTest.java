/*
 * Checks that the splash screen, with a ConnectionService bound through the shadow application,
 * starts MainMenuActivity and finishes itself, and that the menu built from that intent lists
 * three entries.
 */
package com.obtazo.android.webdavbrowser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.obtazo.AppTestRunner;
import com.obtazo.android.webdavbrowser.ConnectionService;
import com.obtazo.android.webdavbrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void splashLeadsToTheDashboard() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ConnectionService> connection = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        Intent bind = new Intent(app, ConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), connection.get().onBind(bind));

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Ten seconds of main looper time let the splash's delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Skips any other started activities until the main menu intent turns up.
        while (next != null && !MainMenuActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The menu is built from the captured intent, so it sees exactly what the splash sent.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
        ListView list = menu.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        connection.destroy();
    }
}
