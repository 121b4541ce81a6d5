/*
 * Calls three endpoints of SerializerTestService through Rpc and checks a plain string reply, a
 * value passed in the path and an array reply.
 */
package com.obtazo.android.neroconnect.services.serializertestservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.services.Rpc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SerializerTestServiceTest {
    @Test
    public void answersItsTestCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Rpc rpc = new Rpc(app, new SerializerTestService(app));

        // trim drops any whitespace the reply carries around the string.
        assertEquals("Hello World!", rpc.get("/SerializerTestService/testString").text().trim());
        // The value 41 travels as a path segment, not a query parameter, and the reply is expected
        // to hold 42.
        assertTrue(rpc.get("/SerializerTestService/testParamInPath/41").text().contains("42"));

        Rpc.Reply arrays = rpc.get("/SerializerTestService/serializerArrayPerformance");
        assertEquals(arrays.text(), 200, arrays.status);
        assertTrue(arrays.text(), arrays.text().contains("This is the content"));
    }
}
