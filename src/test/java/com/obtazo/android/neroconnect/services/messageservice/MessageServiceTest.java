/*
 * Checks that MessageService, reached through Rpc with the application as its context, answers
 * sendShortMessage with status 200 and a reply containing true.
 */
package com.obtazo.android.neroconnect.services.messageservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.services.Rpc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MessageServiceTest {
    @Test
    public void acceptsAShortMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Rpc rpc = new Rpc(app, new MessageService(app));

        // The destination number and the message text both travel as query parameters.
        Rpc.Reply reply = rpc.get("/MessageService/sendShortMessage?destination=5551234&message=hi");
        assertEquals(reply.text(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("true"));
    }
}
