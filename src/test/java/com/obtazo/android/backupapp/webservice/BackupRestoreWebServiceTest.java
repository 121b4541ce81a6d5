/*
 * Drives the backup web service through the request dispatcher an HTTP server would use, against
 * the real bound backup service and fake content providers. Setup registers the web service in a
 * ServiceManager and wraps it in a ServiceResponseHandler whose activity registrar does nothing.
 * get builds a GET request under the service's path, and body checks for status 200 and decodes
 * the entity as UTF-8. The first test runs a full cycle in order (backup, listing, details,
 * status, restore, cancel, removal), so each step relies on the file the earlier steps made.
 */
package com.obtazo.android.backupapp.webservice;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import com.obtazo.android.backup.FakeProvider;
import com.obtazo.android.backup.ShadowSystemConfiguration;
import com.obtazo.android.backup.ShadowWallpaperDrawable;
import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backupapp.BoundService;
import com.obtazo.android.webservice.ServiceActivityRegistrar;
import com.obtazo.android.webservice.ServiceManager;
import com.obtazo.android.webservice.ServiceResponseHandler;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The web service's methods through the RPC dispatcher, against the bound backup service.
 */
@RunWith(com.obtazo.AppTestRunner.class)
@Config(shadows = {ShadowSystemConfiguration.class, ShadowWallpaperDrawable.class})
public class BackupRestoreWebServiceTest {
    private IBackupRestoreService service;
    private ServiceResponseHandler handler;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each authority gets a plain fake provider so the service's queries resolve; none of them
        // stalls.
        for (String authority : new String[]{"sms", "mms", "call_log", "com.android.contacts", "browser", "settings", "user_dictionary"}) {
            Robolectric.setupContentProvider(FakeProvider.class, authority);
        }
        WallpaperManager.getInstance(context).setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        com.obtazo.android.backup.service.BackupServiceConnection connection = BoundService.bind(context);
        service = connection.getService();
        ServiceManager manager = new ServiceManager(context);
        manager.registerService(new BackupRestoreWebService(context, connection));
        // Both registrar callbacks do nothing; these tests check only the responses.
        handler = new ServiceResponseHandler(manager, new ServiceActivityRegistrar() {
            public void registerActivity(String type) {
            }

            public void unregisterActivity(String type) {
            }
        });
    }

    private HttpResponse get(String uri) throws Exception {
        BasicHttpRequest request = new BasicHttpRequest("GET", "/BackupRestoreService/" + uri, HttpVersion.HTTP_1_1);
        // The method name and its arguments travel in the path and query string, and the Host
        // header is set as a client would send it.
        request.addHeader("Host", "127.0.0.1:8044");
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // response must return true, meaning the dispatcher handled the request and filled in the
        // given response object.
        assertTrue(handler.response(request, response, new BasicHttpContext()));
        return response;
    }

    private String body(String uri) throws Exception {
        HttpResponse response = get(uri);
        assertEquals(uri, 200, response.getStatusLine().getStatusCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getEntity().writeTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void backsUpListsDetailsRestoresAndRemovesOverRpc() throws Exception {
        long id = service.getStatus().mActionID;
        // The title is URL-encoded. The file comes out as Webbackup.bin, with the space dropped,
        // and the later calls use that name.
        assertEquals("true", body("backup?title=Web%20backup"));
        assertEquals(4, BoundService.waitDone(service, id).mStatus);

        assertTrue(body("getFilenames"), body("getFilenames").contains("Webbackup.bin"));
        String details = body("getDetails?filename=Webbackup.bin&json=true");
        JSONObject info = new JSONObject(details).getJSONObject("BackupFileInfoResult").getJSONObject("value");
        assertEquals("Web backup", info.getString("title"));
        assertTrue(details, info.get("handlers").toString().contains("Sms"));
        // getStatus reports activityStatus 4, the same value waitDone returned above.
        assertEquals(4, new JSONObject(body("getStatus?json=true")).getJSONObject("BackupRestoreStatusResult")
                .getJSONObject("status").getInt("activityStatus"));
        assertEquals("Messages", body("getLocalizedHandlerName?name=Sms"));

        id = service.getStatus().mActionID;
        // Handlers are passed comma-separated; the result lists CallLog then Sms, not the
        // request's order.
        assertEquals("true", body("restore?filename=Webbackup.bin&handlers=Sms,CallLog"));
        assertArrayEquals(new String[]{"CallLog", "Sms"}, BoundService.waitDone(service, id).mResultHandlers);
        assertEquals("true", body("cancel"));
        // An app id that is not in the backup is answered with FAILED in the body, not an HTTP
        // error.
        assertEquals("FAILED", body("restoreApp?filename=Webbackup.bin&id=99"));

        assertEquals("true", body("remove?filename=Webbackup.bin"));
        // The file may still exist when the reply arrives, so the test polls for up to five
        // seconds for it to go.
        long end = System.currentTimeMillis() + 5000;
        File file = new File(new File(Environment.getExternalStorageDirectory(), "NeroBackItUp"), "Webbackup.bin");
        while (file.exists() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse(file.exists());
        // A second removal of the same file answers FAILED.
        assertEquals("FAILED", body("remove?filename=Webbackup.bin"));
    }

    @Test
    public void answersDetailsOfABackupWithoutHeader() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "NeroBackItUp");
        dir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "Broken.bin")))) {
            zip.putNextEntry(new ZipEntry("Sms"));
            zip.write(0);
        }
        // A zip without a header still gets a details reply, but one with no value; fullInfo still
        // lists the file.
        assertFalse(new JSONObject(body("getDetails?filename=Broken.bin&json=true")).getJSONObject("BackupFileInfoResult").has("value"));
        assertTrue(body("fullInfo"), body("fullInfo").contains("Broken.bin"));
    }

    @Test
    public void refusesFileNamesOutsideTheBackupFolder() throws Exception {
        // File names that climb out of the backup folder with .. are answered with status 500, for
        // both reading and removing.
        assertEquals(500, get("getDetails?filename=../secret.bin").getStatusLine().getStatusCode());
        assertEquals(500, get("remove?filename=../../data.db").getStatusLine().getStatusCode());
    }
}
