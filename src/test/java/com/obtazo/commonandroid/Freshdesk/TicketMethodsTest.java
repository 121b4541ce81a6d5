package com.obtazo.commonandroid.Freshdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Response;

/** Help-desk tickets against a help desk on 127.0.0.1 (the freshdesk.url setting). */
@RunWith(com.obtazo.AppTestRunner.class)
public class TicketMethodsTest {
    private static MockWebServer server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startHelpDesk() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port, and server.url then reports the real one.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The help-desk address the tests rely on is this mock server's root URL.
        System.setProperty("freshdesk.url", server.url("/").toString());
    }

    @AfterClass
    public static void stopHelpDesk() throws Exception {
        server.shutdown();
    }

    @Test
    public void createTicketPostsItAsJsonOrWithItsFilesAsMultipart() throws Exception {
        TicketEntity ticket = new TicketEntity("Ann", "ann@example.com", "Transfer stops", "At 50 %",
                Arrays.asList("android", "wifi"));
        // 201 with id 42. The created ticket is read from this body.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"id\":42,\"subject\":\"Transfer stops\",\"status\":2}"));
        // blockingFirst waits for the single created ticket.
        TicketEntity created = TicketMethods.getInstance()
                .getCreateTicketObservable(RuntimeEnvironment.getApplication(), ticket, null).blockingFirst();
        assertEquals(42, created.getId());

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/api/v2/tickets", request.getPath());
        // Without attachments the ticket is sent as a JSON body: tags keep their order, status is
        // sent as 2, and no id is included for a new ticket.
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("ann@example.com", body.getString("email"));
        assertEquals("At 50 %", body.getString("description"));
        assertEquals(2, body.getInt("status"));
        assertEquals("wifi", body.getJSONArray("tags").getString(1));
        assertTrue(!body.has("id"));

        // With a file given, the same call switches to multipart/form-data.
        File log = tmp.newFile("log.txt");
        Files.write(log.toPath(), "trace".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"id\":43}"));
        TicketMethods.getInstance().getCreateTicketObservable(RuntimeEnvironment.getApplication(), ticket,
                Collections.singletonList(Uri.fromFile(log))).blockingFirst();
        request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String parts = request.getBody().readUtf8();
        // Files go in parts named attachments[] with their file name, and plain fields such as
        // subject and tags[] become parts of their own.
        assertTrue(parts.contains("name=\"attachments[]\"; filename=\"log.txt\""));
        assertTrue(parts.contains("trace"));
        assertTrue(parts.contains("name=\"subject\""));
        assertTrue(parts.contains("name=\"tags[]\""));
    }

    @Test
    public void ticketsAndAnswersArePagedByTheLinkHeader() throws Exception {
        // An absolute next-page URL on the same server, asking for page 2.
        String next = server.url("/api/v2/tickets?page=2&per_page=1").toString();
        // Only the first page carries a rel="next" link. The second has none, so paging stops
        // after two requests.
        server.enqueue(new MockResponse().setBody("[{\"id\":1,\"subject\":\"a\"}]")
                .setHeader("link", "<" + next + ">; rel=\"next\""));
        server.enqueue(new MockResponse().setBody("[{\"id\":2,\"subject\":\"b\"}]"));
        Map<String, Object> query = new HashMap<>();
        query.put("email", "ann@example.com");
        query.put("per_page", 1);
        // toList collects one Response per fetched page, in order.
        List<Response<List<TicketEntity>>> pages = TicketMethods.getInstance().getAllTicketsObservable(query).toList().blockingGet();
        assertEquals(2, pages.size());
        assertEquals("a", pages.get(0).body().get(0).getSubject());
        assertEquals("b", pages.get(1).body().get(0).getSubject());
        RecordedRequest first = server.takeRequest();
        // The first request carries the caller's query map as URL parameters.
        assertEquals("ann@example.com", first.getRequestUrl().queryParameter("email"));
        RecordedRequest second = server.takeRequest();
        // The second request follows the link: same path, with page=2.
        assertEquals("/api/v2/tickets", second.getRequestUrl().encodedPath());
        assertEquals("2", second.getRequestUrl().queryParameter("page"));

        server.enqueue(new MockResponse().setBody("[{\"id\":7,\"body_text\":\"Try again\",\"incoming\":false}]"));
        List<Response<List<ConversationEntity>>> answers = TicketMethods.getInstance()
                .getConversationsByTicketIdObservable(42L, new HashMap<>()).toList().blockingGet();
        assertEquals("Try again", answers.get(0).body().get(0).getBodyText());
        // The ticket id goes into the path.
        assertEquals("/api/v2/tickets/42/conversations", server.takeRequest().getPath());
    }
}
