/*
 * Tests the account form against a JDK HttpServer on loopback that answers the registrar's country
 * and language requests with lists serialized by NCUtils. setUp starts the server on a port chosen
 * by the system and writes host and port into the default preferences. Each test polls the main
 * looper until the spinner adapters are filled, then checks the entry counts, or that the chosen
 * country survives a recreate.
 */
package com.obtazo.android.webdavbrowser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.neroconnect.NCUtils;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroItem;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroResponseItem;
import com.obtazo.android.webdavbrowser.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account form against a registrar on 127.0.0.1 that lists countries and languages. */
@RunWith(AppTestRunner.class)
public class CreateAccountActivityTest {

    private HttpServer registrar;
    /**
     * The server thread appends and the test thread reads it in its timeout message;
     * CopyOnWriteArrayList allows that without locking.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();

    /**
     * Arguments come in pairs, label at even index and value at odd index: ("Germany", "DE",
     * "France", "FR") gives two items. An odd count throws ArrayIndexOutOfBoundsException on the
     * last label. The response has status "OK" and is returned as UTF-8 bytes.
     */
    private static byte[] list(String... labelValue) throws Exception {
        MyNeroResponseItem answer = new MyNeroResponseItem();
        answer.status = "OK";
        answer.items = new ArrayList<>();
        for (int i = 0; i < labelValue.length; i += 2) {
            MyNeroItem item = new MyNeroItem();
            item.label = labelValue[i];
            item.value = labelValue[i + 1];
            answer.items.add(item);
        }
        StringWriter writer = new StringWriter();
        NCUtils.serialize(answer, writer);
        return writer.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        final byte[] countries = list("Germany", "DE", "France", "FR");
        final byte[] languages = list("German", "de", "English", "en", "French", "fr");
        // Port 0 lets the system pick a free port, which is read back below; backlog 0 uses the
        // system default.
        registrar = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        registrar.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            paths.add(path);
            // Only paths ending in /item/country or /item/lang get a list; every other path gets
            // an empty body.
            byte[] body = path.endsWith("/item/country") ? countries
                    : path.endsWith("/item/lang") ? languages : new byte[0];
            ex.getResponseHeaders().add("Content-Type", "text/xml");
            // An empty body is answered 404 with length -1, which sends no body; a list is
            // answered 200 with its exact length.
            ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        registrar.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.libneroconnect_pref_registrarHost_key), "127.0.0.1")
                .putString(app.getString(R.string.libneroconnect_pref_registrarPort_key),
                        String.valueOf(registrar.getAddress().getPort()))
                .commit();
    }

    @After
    public void tearDown() {
        registrar.stop(0);
    }

    @Test
    public void formListsTheRegistrarsCountriesAndLanguages() throws Exception {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        Spinner countries = activity.findViewById(R.id.country);
        Spinner languages = activity.findViewById(R.id.language);
        // Waits until both spinners are filled: two countries, and four languages, which is the
        // three served plus one extra entry.
        long end = System.currentTimeMillis() + 10000;
        while (countries.getAdapter() == null || countries.getAdapter().getCount() < 2
                || languages.getAdapter() == null || languages.getAdapter().getCount() < 4) {
            assertTrue("timed out, asked " + paths, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(2, countries.getAdapter().getCount());
        // the language is optional: "none" comes first
        assertEquals(4, languages.getAdapter().getCount());
        assertEquals(activity.getString(R.string.connectbrowserlib_account_none), languages.getAdapter().getItem(0));
    }

    @Test
    public void rotatingTheFormKeepsTheChosenCountry() throws Exception {
        ActivityController<CreateAccountActivity> controller = Robolectric.buildActivity(CreateAccountActivity.class).setup();
        Spinner countries = controller.get().findViewById(R.id.country);
        // The sleep is the loop's update step, so the loop idles, sleeps and re-checks until two
        // countries are present or the deadline fails the assert.
        for (long end = System.currentTimeMillis() + 10000; countries.getAdapter() == null || countries.getAdapter().getCount() < 2; Thread.sleep(20)) {
            assertTrue("timed out, asked " + paths, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Selects the second country, recreates the activity and expects position 1 on the new
        // instance's spinner.
        countries.setSelection(1);
        controller.recreate();
        assertEquals(1, ((Spinner) controller.get().findViewById(R.id.country)).getSelectedItemPosition());
    }
}
