/*
 * Checks which events GAManager passes to FirebaseAnalytics.logEvent, and with which parameters. A
 * Mockito mock is returned from a statically mocked getInstance. An event sent before init must
 * not reach the mock, so exactly two logEvent calls are expected.
 */
package com.obtazo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** The events GAManager hands to Firebase Analytics (a mock stands in for Google's collector). */
@RunWith(com.obtazo.AppTestRunner.class)
public class GAManagerTest {

    @After
    public void dropAnalytics() throws Exception {
        // GAManager keeps the analytics instance in a static field; clearing it after each test
        // keeps the mock out of later tests.
        Field field = GAManager.class.getDeclaredField("mFirebaseAnalytics");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void webDavAndTransferEventsCarryTheParametersTheCodeBuilds() {
        FirebaseAnalytics analytics = mock(FirebaseAnalytics.class);
        Context app = RuntimeEnvironment.getApplication();
        // The static mock applies only inside this block, so init must run here to obtain the
        // mock; the events after the block go to the instance GAManager kept.
        try (MockedStatic<FirebaseAnalytics> firebase = mockStatic(FirebaseAnalytics.class)) {
            firebase.when(() -> FirebaseAnalytics.getInstance(any(Context.class))).thenReturn(analytics);
            // Before init, events are dropped.
            GAManager.sendWebDavOperation("Microsoft-WebDAV-MiniRedir/10.0", "successfully");
            GAManager.getInstance().init(app);
        }
        GAManager.sendWebDavOperation("WebDAVFS/3.0.0 (03008000) Darwin", null);
        GAManager.sendTransferStart("PC", "Android", true);

        ArgumentCaptor<String> ids = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Bundle> params = ArgumentCaptor.forClass(Bundle.class);
        // Both calls are captured in order; if the early WebDav event had got through, there would
        // be three.
        verify(analytics, times(2)).logEvent(ids.capture(), params.capture());
        List<Bundle> bundles = params.getAllValues();

        assertEquals("WebDav", ids.getAllValues().get(0));
        // A user agent ending in Darwin is reported as Transfer_To_Mac, and a null result as
        // failed.
        assertEquals("Transfer_To_Mac", bundles.get(0).getString("Operation"));
        assertEquals("failed", bundles.get(0).getString("WebDav_Result"));

        assertEquals("Transfer_Start", ids.getAllValues().get(1));
        assertEquals("PC", bundles.get(1).getString("Transfer_Target"));
        assertEquals("Android", bundles.get(1).getString("Transfer_Source"));
        // The true passed to sendTransferStart is reported as Connect_Type QR.
        assertEquals("QR", bundles.get(1).getString("Connect_Type"));
        // The transfer event has no WebDav result in its bundle.
        assertFalse(bundles.get(1).containsKey("WebDav_Result"));
    }
}
