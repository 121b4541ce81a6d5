/*
 * Checks that UsbConnectedHelper passes a USB state broadcast on to its receiver and stops once
 * stopped. The receiver records each callback in order. One broadcast marks USB as connected with
 * MTP enabled; then the helper is stopped and a second, empty broadcast is sent.
 */
package com.obtazo.android.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obtazo.AppTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class UsbConnectedHelperTest {
    @Test
    public void reportsTheUsbStateUntilStopped() {
        final List<String> events = new ArrayList<String>();
        Application app = RuntimeEnvironment.getApplication();
        UsbConnectedHelper helper = UsbConnectedHelper.start(app, new UsbConnectedHelper.UsbConnectedReceiver() {
            public void onUsbDisconnected() {
                events.add("off");
            }

            public void onUsbConnected() {
                events.add("on");
            }

            public void onUsbFunctions(HashMap<String, String> functions) {
                events.add("mtp=" + functions.get(UsbConnectedHelper.Usb.USB_FUNCTION_MTP));
            }
        });
        app.sendBroadcast(new Intent(UsbConnectedHelper.Usb.ACTION_USB_STATE)
                .putExtra(UsbConnectedHelper.Usb.USB_CONNECTED, true)
                .putExtra(UsbConnectedHelper.Usb.USB_FUNCTION_MTP, UsbConnectedHelper.Usb.USB_FUNCTION_ENABLED));
        // Idling delivers the first broadcast before stop is called.
        shadowOf(Looper.getMainLooper()).idle();
        helper.stop();
        app.sendBroadcast(new Intent(UsbConnectedHelper.Usb.ACTION_USB_STATE));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first broadcast is reported, as a connect followed by the function map; the
        // broadcast sent after stop adds nothing, not even off.
        assertEquals("[on, mtp=enabled]", events.toString());
    }
}
