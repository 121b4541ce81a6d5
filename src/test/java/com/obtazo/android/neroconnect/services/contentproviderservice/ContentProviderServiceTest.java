/*
 * Drives ContentProviderService the way the RPC dispatcher does, by registering it in a
 * ServiceManager and passing hand-built HttpCore requests to a ServiceResponseHandler.
 * FakeProvider instances, registered per test under platform authorities, supply in-memory SQLite
 * tables. Replies are parsed back with XmlSerializer, and posted rows are written with
 * FastXmlSerializer, so each test checks the XML wire format as well as the data. setUp runs
 * before every test and builds a new service, manager and handler. Each test creates the providers
 * it needs before its first query.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.obtazo.AppTestRunner;
import com.obtazo.android.serializer.FastXmlSerializer;
import com.obtazo.android.serializer.XmlSerializer;
import com.obtazo.android.webservice.ServiceActivityRegistrar;
import com.obtazo.android.webservice.ServiceManager;
import com.obtazo.android.webservice.ServiceResponseHandler;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ContentProviderService reached the way the RPC dispatcher reaches it, on fake providers.
 */
@RunWith(AppTestRunner.class)
public class ContentProviderServiceTest {
    /**
     * This namespace is used both to write request bodies and to read replies, so it must match
     * the one the service uses.
     */
    private static final String NS = "urn:android.obtazo.com:xsd";

    /**
     * This handler is built in setUp and shared by call, get, query and post.
     */
    private ServiceResponseHandler mHandler;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentProviderService service = new ContentProviderService(context);
        // initialize() runs before registerService, so the manager only ever receives an
        // initialized service.
        service.initialize();
        ServiceManager manager = new ServiceManager(context);
        manager.registerService(service);
        // These tests start no activities through the registrar, so its callbacks do nothing.
        mHandler = new ServiceResponseHandler(manager, new ServiceActivityRegistrar() {
            @Override
            public void registerActivity(String type) {
            }

            @Override
            public void unregisterActivity(String type) {
            }
        });
    }

    private static FakeProvider provider(String authority, String... sql) {
        FakeProvider provider = Robolectric.buildContentProvider(FakeProvider.class).create(authority).get();
        for (String statement : sql) {
            provider.db.execSQL(statement);
        }
        return provider;
    }

    private HttpResponse call(HttpRequest request) throws Exception {
        // The response starts as 200 OK, and the handler changes the status when it refuses a
        // request, so callers read the status after the call.
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        mHandler.response(request, response, new BasicHttpContext());
        return response;
    }

    private static String body(HttpResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getEntity().writeTo(out);
        return out.toString("UTF-8");
    }

    private String get(String path) throws Exception {
        HttpResponse response = call(new BasicHttpRequest("GET", "/ContentProviderService/" + path));
        // The path doubles as the assertion message, so a failing status names the call that
        // caused it.
        assertEquals(path, 200, response.getStatusLine().getStatusCode());
        return body(response);
    }

    private Database query(String query) throws Exception {
        // The query reply is read as a Database element in NS.
        return (Database) new XmlSerializer().deserialize(get("query?" + query), "Database", NS, Database.class,
                null, new HashMap<String, String>());
    }

    /**
     * The rows are serialized as a text/xml body. The HTTP status is expected to be 200 even when
     * the operation fails, because update errors come back in UpdateResult.mError.
     */
    private UpdateResult post(String method, Database database) throws Exception {
        StringWriter xml = new StringWriter();
        FastXmlSerializer.serialize(xml, "Database", NS, database, Database.class, null);
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST",
                "/ContentProviderService/" + method);
        StringEntity entity = new StringEntity(xml.toString(), "UTF-8");
        entity.setContentType("text/xml");
        request.setEntity(entity);
        HttpResponse response = call(request);
        assertEquals(200, response.getStatusLine().getStatusCode());
        return (UpdateResult) new XmlSerializer().deserialize(body(response), "UpdateResult", NS,
                UpdateResult.class, null, new HashMap<String, String>());
    }

    /**
     * No row ID is set on these rows, so updates and removals name their row through an _ID column
     * entry instead.
     */
    private static Database rows(String target, Entry[]... rows) {
        Database database = new Database();
        database.mTarget = target;
        database.mRows = new Row[rows.length];
        for (int i = 0; i < rows.length; i++) {
            database.mRows[i] = new Row();
            database.mRows[i].mColumnValues = rows[i];
        }
        return database;
    }

    /** The non-null entries of a row, as name=value. */
    private static List<String> values(Row row) {
        List<String> values = new ArrayList<String>();
        // Column values can be missing, for example at level 0, and an entry can be null, so both
        // are skipped.
        if (row.mColumnValues != null) {
            for (Entry entry : row.mColumnValues) {
                if (entry != null) {
                    values.add(entry.mName + "=" + entry.mValue);
                }
            }
        }
        return values;
    }

    private static List<String> infos(Database database) {
        List<String> infos = new ArrayList<String>();
        // mInfos is not null-checked, so this is only called on a successful query.
        for (Entry entry : database.mInfos) {
            infos.add(entry.mName + "=" + entry.mValue);
        }
        return infos;
    }

    private static int count(Row[] rows) {
        int count = 0;
        // A null array counts as zero, and null elements are not counted, so the result can be
        // smaller than the array length.
        for (Row row : rows == null ? new Row[0] : rows) {
            count += row == null ? 0 : 1;
        }
        return count;
    }

    @Test
    public void listsTheDatabasesAndDescribesThem() throws Exception {
        String all = get("getDatabaseList");
        // A split with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of prefix matches. For example, "x Sms.A y" splits into two pieces, which
        // counts one name. The test expects 59 database names in all.
        assertEquals(59, all.split("Sms\\.|Mms\\.|Media\\.|Calendar\\.|ContactContracts\\.|Contacts\\.|AlarmClock\\."
                + "|CallLog\\.|Browser\\.|Dictionary\\.|Settings\\.", -1).length - 1);
        assertTrue(all.contains(">ContactContracts.Data.Phone<"));
        assertTrue(all.contains(">Calendar.Instances<"));

        // The trailing * selects names by prefix, so only Sms entries come back.
        String sms = get("getDatabaseList?target=Sms*");
        assertTrue(sms.contains(">Sms.Messages<") && sms.contains(">Sms.Conversations<"));
        assertTrue(!sms.contains("Mms."));

        // An unknown name in a list is left out rather than failing the whole request.
        String list = get("getDatabaseList?target=Sms.Messages,Nothing.Here,Dictionary.Words");
        assertTrue(list.contains(">Sms.Messages<") && list.contains(">Dictionary.Words<"));
        assertTrue(!list.contains("Nothing.Here"));

        // The description lists each table as a database element, which is why the closing tag is
        // part of the match.
        String description = get("description");
        assertTrue(description, description.contains(">Dictionary.Words</database>"));
    }

    /**
     * Seeds three messages in ids 1 to 3. Thread 1 holds ids 1 and 3, and thread 2 holds id 2.
     * Types are 1 for ids 1 and 2 and 2 for id 3. The extra column is one the service's table
     * definition does not name.
     */
    private void smsProvider() {
        provider("sms",
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, type INTEGER,"
                        + " date INTEGER, extra TEXT)",
                "INSERT INTO sms VALUES (1, 1, '+100', 'Hello', 1, 1000, 'x1')",
                "INSERT INTO sms VALUES (2, 2, '+200', 'Hi there', 1, 2000, 'x2')",
                "INSERT INTO sms VALUES (3, 1, '+100', 'Bye', 2, 3000, 'x3')");
    }

    @Test
    public void queriesATableWithItsDescription() throws Exception {
        smsProvider();
        // With no level given the reply is at level 1, which uses the definition's upper-case
        // column names. Row IDs come back as strings.
        Database database = query("target=Sms.Messages");
        assertNull(database.mError);
        assertEquals("Sms.Messages", database.mTarget);
        assertEquals(3, database.mRowCount);
        assertEquals(3, count(database.mRows));
        assertEquals("1", database.mRows[0].mRowID);
        assertEquals(1, database.mRows[0].mLevel);
        List<String> first = values(database.mRows[0]);
        assertTrue(first.toString(), first.contains("BODY=Hello") && first.contains("ADDRESS=+100")
                && first.contains("TYPE=1") && first.contains("_ID=1"));
        // Level 1 leaves out the columns the definition does not name.
        assertTrue(first.toString(), first.toString().indexOf("extra") < 0);

        List<String> infos = infos(database);
        // Besides rows, the reply describes the table: its uri, each view's uri, each column's
        // mapping to the provider column, and the ID column.
        assertTrue(infos.toString(), infos.contains("uri=content://sms") && infos.contains("view:INBOX=content://sms/inbox")
                && infos.contains("column:BODY=body") && infos.contains("ID:=_ID"));
    }

    @Test
    public void queryLevelsChooseTheColumnsAndTheirNames() throws Exception {
        smsProvider();
        // FakeProvider sorts by _id, so index 1 is message 2. At level 0 a row carries only its
        // ID.
        Row idsOnly = query("target=Sms.Messages&level=0").mRows[1];
        assertEquals("2", idsOnly.mRowID);
        assertTrue(values(idsOnly).isEmpty());

        // Level 2 adds the columns the definition does not name.
        Row all = query("target=Sms.Messages&level=2").mRows[1];
        assertTrue(values(all).contains("BODY=Hi there"));
        // A column the definition does not name comes as a base64 blob under its own name.
        Entry extra = null;
        for (Entry entry : all.mColumnValues) {
            if (entry != null && "extra".equals(entry.mName)) {
                extra = entry;
            }
        }
        assertTrue(extra.isBlob());
        // The cursor hands a text value out as a blob with its terminating NUL.
        assertEquals("x2", new String(extra.getBlob(), "UTF-8").trim());

        // Level 3 reports the provider's own lower-case column names instead of the definition's
        // names.
        Row raw = query("target=Sms.Messages&level=3").mRows[1];
        assertTrue(values(raw).toString(), values(raw).contains("body=Hi there") && values(raw).contains("_id=2"));
    }

    @Test
    public void queryViewsRowsAndRanges() throws Exception {
        smsProvider();
        // In the fake, the inbox view's uri selects type 1, which gives messages 1 and 2. The
        // SENDBOX view's uri selects type 2, which gives only message 3.
        Database inbox = query("target=Sms.Messages/INBOX");
        assertNull(inbox.mError);
        assertEquals(2, count(inbox.mRows));
        Database sent = query("target=Sms.Messages/SENDBOX");
        assertNull(sent.mError);
        assertEquals(1, count(sent.mRows));
        assertTrue(values(sent.mRows[0]).contains("BODY=Bye"));

        // The empty view segment between the slashes means no view. The numeric part selects row 3
        // by _id.
        Database one = query("target=Sms.Messages//3");
        assertEquals(1, count(one.mRows));
        assertEquals("3", one.mRows[0].mRowID);

        // A twig: the messages of thread 1 (content://sms/threadID/1).
        Database thread = query("target=Sms.Messages//1/THREAD_ID");
        assertEquals(2, count(thread.mRows));
        // Thread 1 holds messages 1 and 3 in _id order, so the second row is 3.
        assertEquals("3", thread.mRows[1].mRowID);

        // start is zero-based, so start=1 with count=1 returns only message 2. mRowCount still
        // reports all 3 matching rows.
        Database range = query("target=Sms.Messages&start=1&count=1");
        assertEquals(3, range.mRowCount);
        assertEquals(1, count(range.mRows));
        assertEquals("2", range.mRows[0].mRowID);
    }

    @Test
    public void queryErrors() throws Exception {
        // No provider for the table: the answer says so.
        Database missing = query("target=Mms.Messages");
        // No provider is registered for mms in this test, so the query answers 200 with an error
        // naming the uri it could not reach.
        assertTrue(missing.mError, missing.mError.contains("content://mms"));
        // An unknown table or view is refused.
        HttpResponse unknown = call(new BasicHttpRequest("GET", "/ContentProviderService/query?target=No.Table"));
        // Unlike a missing provider, an unknown table is refused with a non-200 status.
        assertNotEquals(200, unknown.getStatusLine().getStatusCode());
        smsProvider();
        // The sms provider exists at this point, so the refusal here comes from the unknown view,
        // not from a missing provider.
        HttpResponse view = call(new BasicHttpRequest("GET", "/ContentProviderService/query?target=Sms.Messages/DRAFTS"));
        assertNotEquals(200, view.getStatusLine().getStatusCode());
    }

    @Test
    public void contactDataKindsAnswerWithTheirOwnRows() throws Exception {
        // Two raw contacts, each with a phone and an email row. Contact 2 also has a website row,
        // which the Website query must pick out from the same table.
        provider("com.android.contacts",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                        + " data2 TEXT, data3 TEXT)",
                "INSERT INTO data VALUES (1, 1, 'vnd.android.cursor.item/phone_v2', '555-0101', '2', NULL)",
                "INSERT INTO data VALUES (2, 1, 'vnd.android.cursor.item/email_v2', 'ann@example.com', '1', NULL)",
                "INSERT INTO data VALUES (3, 2, 'vnd.android.cursor.item/phone_v2', '555-0202', '1', NULL)",
                "INSERT INTO data VALUES (4, 2, 'vnd.android.cursor.item/email_v2', 'bob@example.com', '2', NULL)",
                "INSERT INTO data VALUES (5, 2, 'vnd.android.cursor.item/website', 'http://bob.example.com', '7', NULL)");

        // Only the two phone_v2 rows match, in _id order.
        Database phones = query("target=ContactContracts.Data.Phone");
        assertEquals(2, count(phones.mRows));
        assertTrue(values(phones.mRows[0]).toString(), values(phones.mRows[0]).contains("DATA1=555-0101")
                && values(phones.mRows[0]).contains("RAW_CONTACT_ID=1"));
        assertTrue(values(phones.mRows[1]).contains("DATA1=555-0202"));

        Database emails = query("target=ContactContracts.Data.Email");
        assertEquals(2, count(emails.mRows));
        assertTrue(values(emails.mRows[1]).contains("DATA1=bob@example.com"));

        // These tables share the data URI: each applies its own mime type.
        Database websites = query("target=ContactContracts.Data.Website");
        assertNull(websites.mError);
        assertEquals(1, count(websites.mRows));
        assertEquals("5", websites.mRows[0].mRowID);
        // No row has a note mime type, so the Note table is empty but not an error.
        assertEquals(0, count(query("target=ContactContracts.Data.Note").mRows));
        // The plain Data table applies no mime type and returns all five rows.
        assertEquals(5, count(query("target=ContactContracts.Data").mRows));
    }

    @Test
    public void binaryColumnsTravelAsBase64() throws Exception {
        FakeProvider contacts = provider("com.android.contacts",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                        + " data15 BLOB)");
        // The bytes include 0 and 255 so that the comparison shows them carried unchanged through
        // base64.
        byte[] photo = { 1, 2, 0, (byte) 255 };

        UpdateResult added = post("addRows", rows("ContactContracts.Data",
                new Entry[] { Entry.createString("RAW_CONTACT_ID", "1"),
                        Entry.createString("MIMETYPE", "vnd.android.cursor.item/photo"),
                        Entry.createBlob("DATA15", photo) }));
        // The first insert into the empty table gets row ID 1.
        assertArrayEquals(new String[] { "1" }, added.mRowIDs);
        // The stored value is read straight from SQLite, so the check covers what the provider
        // holds and not only the round trip.
        Cursor cursor = contacts.db.rawQuery("SELECT data15 FROM data", null);
        cursor.moveToFirst();
        assertArrayEquals(photo, cursor.getBlob(0));
        cursor.close();

        Row row = query("target=ContactContracts.Data.Photo").mRows[0];
        Entry data15 = null;
        for (Entry entry : row.mColumnValues) {
            if (entry != null && "DATA15".equals(entry.mName)) {
                data15 = entry;
            }
        }
        assertTrue(data15.isBlob());
        assertArrayEquals(photo, data15.getBlob());
    }

    @Test
    public void addsUpdatesAndRemovesRows() throws Exception {
        FakeProvider words = provider("user_dictionary",
                "CREATE TABLE words (_id INTEGER PRIMARY KEY, word TEXT, frequency INTEGER, locale TEXT, appid INTEGER,"
                        + " shortcut TEXT)");

        // SQLite assigns IDs 1 and 2 in insert order. Columns a row does not name are left null.
        UpdateResult added = post("addRows", rows("Dictionary.Words",
                new Entry[] { Entry.createString("WORD", "foo"), Entry.createString("FREQUENCY", "10") },
                new Entry[] { Entry.createString("WORD", "bar"), Entry.createString("LOCALE", "de") }));
        assertNull(added.mError);
        assertArrayEquals(new String[] { "1", "2" }, added.mRowIDs);

        // The _ID entry picks the row, and only FREQUENCY changes, so WORD stays foo.
        UpdateResult updated = post("updateRows", rows("Dictionary.Words",
                new Entry[] { Entry.createString("_ID", "1"), Entry.createString("FREQUENCY", "20") }));
        assertNull(updated.mError);
        assertArrayEquals(new String[] { "1" }, updated.mRowIDs);
        Cursor cursor = words.db.rawQuery("SELECT word, frequency FROM words WHERE _id = 1", null);
        cursor.moveToFirst();
        assertEquals("foo", cursor.getString(0));
        assertEquals(20, cursor.getInt(1));
        cursor.close();

        UpdateResult removed = post("removeRows", rows("Dictionary.Words",
                new Entry[] { Entry.createString("_ID", "2") }));
        assertArrayEquals(new String[] { "2" }, removed.mRowIDs);
        Database left = query("target=Dictionary.Words");
        // After the removal only row 1 is left, so mRowCount is 1.
        assertEquals(1, left.mRowCount);
        assertTrue(values(left.mRows[0]).contains("WORD=foo"));
    }

    @Test
    public void updateErrorsComeBackInTheResult() throws Exception {
        provider("user_dictionary",
                "CREATE TABLE words (_id INTEGER PRIMARY KEY, word TEXT, frequency INTEGER)",
                "INSERT INTO words VALUES (1, 'foo', 10)");

        // Row 9 does not exist, so the result carries an error and no row IDs.
        UpdateResult unknownRow = post("updateRows", rows("Dictionary.Words",
                new Entry[] { Entry.createString("_ID", "9"), Entry.createString("FREQUENCY", "20") }));
        assertTrue(unknownRow.mError, unknownRow.mError.contains("unknown database row"));
        assertNull(unknownRow.mRowIDs);

        // Without an _ID entry a removal cannot name its row.
        UpdateResult noRowId = post("removeRows", rows("Dictionary.Words",
                new Entry[] { Entry.createString("WORD", "foo") }));
        assertTrue(noRowId.mError, noRowId.mError.contains("Missing rowID"));

        UpdateResult unknownColumn = post("addRows", rows("Dictionary.Words",
                new Entry[] { Entry.createString("COLOUR", "red") }));
        assertTrue(unknownColumn.mError, unknownColumn.mError.contains("Unknown column COLOUR"));

        // An unknown table is reported inside a 200 result here, whereas the query path refuses it
        // with a non-200 status.
        UpdateResult unknownTable = post("addRows", rows("No.Table",
                new Entry[] { Entry.createString("WORD", "bar") }));
        assertTrue(unknownTable.mError, unknownTable.mError.contains("No.Table"));
    }

    @Test
    public void readsAndWritesMediaStoreData() throws Exception {
        // The shadow resolver serves the registered stream for this uri, which the Media.Image//12
        // target maps to.
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        Uri image = Uri.parse("content://media/external/images/media/12");
        resolver.registerInputStream(image, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        // readMediaStore answers with the raw bytes as the body, not with XML.
        HttpResponse read = call(new BasicHttpRequest("GET", "/ContentProviderService/readMediaStore?target=Media.Image//12"));
        assertEquals(200, read.getStatusLine().getStatusCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        read.getEntity().writeTo(bytes);
        assertArrayEquals(new byte[] { 1, 2, 3 }, bytes.toByteArray());

        // A one-element array lets the anonymous stream record the close call.
        final boolean[] closed = { false };
        ByteArrayOutputStream written = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        resolver.registerOutputStream(image, written);
        BasicHttpEntityEnclosingRequest write = new BasicHttpEntityEnclosingRequest("POST",
                "/ContentProviderService/writeMediaStore?target=Media.Image//12");
        write.setEntity(new ByteArrayEntity(new byte[] { 4, 5, 6 }));
        HttpResponse wrote = call(write);
        assertEquals(200, wrote.getStatusLine().getStatusCode());
        // The reply body reports success as true.
        assertTrue(body(wrote).contains("true"));
        assertArrayEquals(new byte[] { 4, 5, 6 }, written.toByteArray());
        // The provider commits the data when its stream is closed.
        assertTrue(closed[0]);
    }

    @Test
    public void mediaScanOfAFolderScansEachFileAndAnnouncesTheEnd() throws Exception {
        // No tables are needed because the scan reaches the media provider only through call(),
        // which records each request.
        FakeProvider media = provider("media");
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scan");
        // The nested folder shows that the scan descends into subfolders.
        new File(folder, "sub").mkdirs();
        new FileOutputStream(new File(folder, "a.jpg")).close();
        new FileOutputStream(new File(folder, "sub/b.mp3")).close();

        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST",
                "/ContentProviderService/triggerMediaScanner?path=" + Uri.encode(folder.getPath()));
        // A POST needs an entity, even an empty one, for the request to go through.
        request.setEntity(new StringEntity(""));
        assertEquals(200, call(request).getStatusLine().getStatusCode());

        // The scan runs on a background thread.
        List<Intent> broadcasts;
        // The background scan is polled for up to 5 seconds. Idling the main looper on each pass
        // lets broadcasts posted to it be delivered.
        long end = System.currentTimeMillis() + 5000;
        while ((broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).isEmpty()
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("com.dell.sync.COMPLETED", broadcasts.get(0).getAction());
        // There is one call per file and none for the subfolder itself, so the two files give
        // exactly two calls.
        assertEquals(2, media.calls.size());
        assertTrue(media.calls.toString(), media.calls.toString().contains("a.jpg")
                && media.calls.toString().contains("b.mp3"));
    }
}
