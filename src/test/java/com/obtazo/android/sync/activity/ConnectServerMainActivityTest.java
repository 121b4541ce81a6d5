/*
 * Tests the connect screen. On first start it shows an EULA dialog, and accepting it is stored in
 * the "eula" preferences. With the EULA already accepted, the activity binds to the background
 * service, here a dynamic proxy registered with Robolectric for the service's action intent. The
 * proxy records start and stop calls and switches a shared status between 0 and 4. The toggle and
 * status text are checked before a start, after a server-state broadcast, and after a stop.
 */
package com.obtazo.android.sync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obtazo.android.neroconnect.backgroundservice.IBackgroundService;
import com.obtazo.android.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Job 4: the older sync connect screen: EULA, the REST server toggle and its status. */
@RunWith(com.obtazo.AppTestRunner.class)
public class ConnectServerMainActivityTest {

    /**
     * Action of the bind intent; the shadow binding below matches it together with the package
     * category and the package.
     */
    private static final String ACTION = "com.obtazo.android.neroconnect.ACTION_START_SERVICE";

    @Test
    public void firstStartAsksForTheEulaAndRemembersTheAnswer() {
        ConnectServerMainActivity activity = Robolectric.buildActivity(ConnectServerMainActivity.class).setup().get();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_eula_title), shadowOf(eula).getTitle().toString());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the queued click handling, so the preference is written
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSharedPreferences("eula", Context.MODE_PRIVATE).getBoolean("eula.accepted", false));
    }

    @Test
    public void toggleStartsAndStopsTheRestServerAndTheStatusFollowsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Accepting the EULA in advance keeps its dialog from appearing in this test.
        app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
        // the background service, as a binder in this process
        final int[] status = {0};
        final List<String> calls = new ArrayList<>();
        // Methods not handled by name return false, 0 or null according to their return type.
        // Returning null for an int result would throw on unboxing.
        IBackgroundService service = (IBackgroundService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IBackgroundService.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRestServerStatus": return status[0];
                        case "hasAvailableHardware": return true;
                        case "startRestServer": calls.add("start " + args[0]); status[0] = 4; return null;
                        case "stopRestServer": calls.add("stop"); status[0] = 0; return null;
                        // Returns null here; the activity reaches the proxy through the Binder
                        // below instead.
                        case "asBinder": return null;
                        default: return method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == int.class ? 0 : null;
                    }
                });
        Binder binder = new Binder();
        // attachInterface makes queryLocalInterface for this descriptor return the proxy, so the
        // activity receives the proxy object itself rather than a remote wrapper.
        binder.attachInterface(service, "com.obtazo.android.neroconnect.backgroundservice.IBackgroundService");
        // Robolectric hands this binder to bindService only for an equal intent, so its action,
        // category and package must match the intent the activity builds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).addCategory(app.getPackageName()).setPackage(app.getPackageName()),
                new ComponentName(app, "com.obtazo.android.kwiksync.service.BackgroundService"), binder);

        ConnectServerMainActivity activity = Robolectric.buildActivity(ConnectServerMainActivity.class).setup().get();
        // Lets the connection callback run, so the activity reads status 0 and shows the stopped
        // text.
        shadowOf(Looper.getMainLooper()).idle();
        TextView statusText = activity.findViewById(R.id.status);
        ToggleButton toggle = activity.findViewById(R.id.btn_toggle);
        assertEquals(activity.getString(R.string.connect_status_stop), statusText.getText().toString());
        assertTrue(toggle.isEnabled());
        assertFalse(toggle.isChecked());

        toggle.performClick();
        // Wi-Fi only: USB connects by itself, Bluetooth and the connection point are off
        assertEquals(List.of("start 2"), calls);
        // The broadcast makes the activity read the status again; status[0] is now 4, which is
        // shown as waiting for a connection with the toggle checked.
        app.sendBroadcast(new Intent("com.obtazo.android.neroconnect.ACTION_SERVER_STATE_CHANGED").addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.connect_status_wait_for_connection), statusText.getText().toString());
        assertTrue(toggle.isChecked());
        assertTrue(toggle.isEnabled());

        // A second click while the status is 4 stops the server.
        toggle.performClick();
        assertEquals(List.of("start 2", "stop"), calls);
    }
}
