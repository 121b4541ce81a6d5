/*
 * Checks that the WebDAV route's interceptor passes a route for another screen straight on to
 * `onContinue`, unchanged.
 */
package com.obtazo.android.kwiksync;

import static org.junit.Assert.assertSame;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The WebDAV route's interceptor hands every other route on at once. */
@RunWith(com.obtazo.AppTestRunner.class)
public class WedDavInterceptTest {

    @Test
    public void otherRoutesContinue() {
        // A one-element array lets the anonymous callback store the postcard it receives.
        final Postcard[] continued = new Postcard[1];
        Postcard main = new Postcard("/app/MainActivity", "app");
        new WedDavIntercept().process(main, new InterceptorCallback() {
            @Override
            public void onContinue(Postcard postcard) {
                continued[0] = postcard;
            }

            @Override
            public void onInterrupt(Throwable exception) {
            }
        });
        // Checked right after `process` returns, so `onContinue` must run synchronously and get
        // the same `Postcard` object.
        assertSame(main, continued[0]);
    }
}
