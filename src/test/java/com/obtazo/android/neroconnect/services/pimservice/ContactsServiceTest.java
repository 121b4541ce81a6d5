/*
 * Tests ContactsService through Rpc, with FakeContactsProvider under the ContactsContract
 * authority and a SyncDatabase on the application context. Raw contacts and groups are posted as
 * XML bodies built by Rpc.body from a parameter of the service method, then read back, updated and
 * removed by id. Each test starts with an empty provider, so the first contact and the first group
 * get id 1. The other tests cover sync-control items and id mappings kept per account in
 * SyncDatabase, and which account types prepareForSyncing accepts.
 */
package com.obtazo.android.neroconnect.services.pimservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.services.Rpc;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.ContactGroup;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.GroupMembership;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.Phone;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.RawContact;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.RawContactMetaData;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.StructuredName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Vector;

@RunWith(AppTestRunner.class)
public class ContactsServiceTest {
    private Context context;
    private SyncDatabase syncDb;
    private Rpc rpc;

    @Before
    public void setUp() {
        // Registering the fake under ContactsContract.AUTHORITY makes every contacts URI the
        // service uses resolve to its in-memory tables.
        Robolectric.buildContentProvider(FakeContactsProvider.class).create(ContactsContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        syncDb = new SyncDatabase(context);
        rpc = new Rpc(context, new ContactsService(context, syncDb));
    }

    private static Phone phone(String number) {
        Phone phone = new Phone();
        phone.sNumber = number;
        phone.iType = 2;
        return phone;
    }

    private static byte[] contactBody(String method, RawContact contact) throws Exception {
        // Builds the request body that fills parameter 0, named PSRawContact, of the
        // ContactsService method with this name.
        return Rpc.body(Rpc.method(ContactsService.class, method), 0, "PSRawContact", contact);
    }

    private long dataId(String number) {
        // Queries the provider directly for the data row whose data1 holds the number, and returns
        // -1 when there is none.
        try (Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"_id"}, "data1=?",
                new String[] {number}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    @Test
    public void addsReadsUpdatesAndRemovesAContact() throws Exception {
        RawContact contact = new RawContact();
        contact.metadata = new RawContactMetaData();
        contact.metadata.sAccountName = "pc";
        contact.metadata.sAccountType = "com.obtazo.sync";
        contact.structuredName = new StructuredName();
        contact.structuredName.sDisplayName = "Ada Lovelace";
        contact.phones = new Vector<Phone>(Arrays.asList(phone("111"), phone("222")));
        Rpc.Reply added = rpc.post("/ContactsService/addRawContact", contactBody("addRawContact", contact), "text/xml");
        assertEquals(added.text(), 200, added.status);
        assertTrue(added.text(), added.text().contains("pc"));

        // Contact id 1 is the first raw contact inserted into the empty provider.
        String read = rpc.get("/ContactsService/getRawContact?contactId=1&bIncludingMetadata=true").text();
        assertTrue(read, read.contains("Ada Lovelace") && read.contains("111") && read.contains("222"));

        RawContact update = new RawContact();
        update.metadata = new RawContactMetaData();
        update.metadata.lID = 1L;
        Phone kept = phone("333");
        // Reuses the id of the row holding 111. With fullUpdate=true the test expects that row to
        // read 333, and the 222 row, which the update leaves out, to be gone.
        kept._ID = dataId("111");
        update.phones = new Vector<Phone>(Arrays.asList(kept));
        Rpc.Reply updated = rpc.post("/ContactsService/updateRawContact?fullUpdate=true", contactBody("updateRawContact", update), "text/xml");
        assertEquals(updated.text(), 200, updated.status);
        read = rpc.get("/ContactsService/getRawContact?contactId=1&bIncludingMetadata=false").text();
        assertTrue(read, read.contains("333"));
        assertFalse(read, read.contains("111") || read.contains("222"));

        assertTrue(rpc.post("/ContactsService/removeRawContact?rawContactId=1", null, null).text().contains("true"));
        // After removal the number must be gone. The fake's raw_delete trigger deletes the
        // contact's data rows along with it.
        assertFalse(rpc.get("/ContactsService/getRawContact?contactId=1&bIncludingMetadata=false").text().contains("333"));
    }

    @Test
    public void groupsAndTheirMembers() throws Exception {
        ContactGroup group = new ContactGroup();
        group.sTitle = "Friends";
        group.sAccountName = "pc";
        group.sAccountType = "com.obtazo.sync";
        byte[] body = Rpc.body(Rpc.method(ContactsService.class, "addContactGroup"), 0, "PSContactGroup", group);
        String added = rpc.post("/ContactsService/addContactGroup", body, "text/xml").text();
        assertTrue(added, added.contains("Friends"));

        RawContact member = new RawContact();
        member.metadata = new RawContactMetaData();
        member.structuredName = new StructuredName();
        member.structuredName.sDisplayName = "Grace Hopper";
        GroupMembership membership = new GroupMembership();
        // Group row 1, the group added just above.
        membership.lGroupRowID = 1L;
        member.groupMemberships = new Vector<GroupMembership>(Arrays.asList(membership));
        rpc.post("/ContactsService/addRawContact", contactBody("addRawContact", member), "text/xml");
        String inGroup = rpc.get("/ContactsService/getRawContactsInGroup?groupId=1&bIncludingMetadata=false").text();
        assertTrue(inGroup, inGroup.contains("Grace Hopper"));
        String metaDatas = rpc.get("/ContactsService/getRawContactMetaDatasInGroup?groupId=1").text();
        // The member is the first raw contact in this test, so its metadata carries lID 1.
        assertTrue(metaDatas, metaDatas.contains("<lID>1</lID>"));

        ContactGroup rename = new ContactGroup();
        rename.lID = 1L;
        rename.sTitle = "Family";
        body = Rpc.body(Rpc.method(ContactsService.class, "updateContactGroup"), 0, "PSContactGroup", rename);
        // On this update the fake's group_version trigger raises the group's version from its
        // default of 1 to 2. The reply is expected to contain that 2.
        assertTrue(rpc.post("/ContactsService/updateContactGroup", body, "text/xml").text().contains("2"));
        assertTrue(rpc.get("/ContactsService/getContactGroup?groupId=1").text().contains("Family"));
        // The account name and type select which group ids come back. Group 1 was created under pc
        // and com.obtazo.sync.
        assertTrue(rpc.get("/ContactsService/getAllContactGroupIDs?accountName=pc&accountType=com.obtazo.sync").text().contains("1"));

        assertTrue(rpc.post("/ContactsService/removeContactGroup?ContactGroupID=1", null, null).text().contains("true"));
        assertFalse(rpc.get("/ContactsService/getContactGroup?groupId=1").text().contains("Family"));
    }

    @Test
    public void keepsSyncControlItems() throws Exception {
        // Creates the per-account tables in SyncDatabase that the sync-control and mapping calls
        // below work on.
        syncDb.createTables("pc", "com.obtazo.sync");
        SyncControlItem item = new SyncControlItem();
        item.localEntryID = "17";
        item.remoteEntryID = "remote-42";
        // Read and write versions are equal on each side: 3 locally and 5 remotely.
        item.localVersionR = item.localVersionW = 3;
        item.remoteVersionR = item.remoteVersionW = 5;
        // Fills parameter 2, named controlItems, of addSyncControl. The account travels in the
        // query string.
        byte[] body = Rpc.body(Rpc.method(ContactsService.class, "addSyncControl"), 2, "controlItems", new SyncControlItem[] {item});
        Rpc.Reply reply = rpc.post("/ContactsService/addSyncControl?accountName=pc&accountType=com.obtazo.sync", body, "text/xml");
        assertEquals(reply.text(), 200, reply.status);

        String items = rpc.get("/ContactsService/getSyncControl?accountName=pc&accountType=com.obtazo.sync").text();
        assertTrue(items, items.contains("17") && items.contains("remote-42"));

        String account = "?accountName=pc&accountType=com.obtazo.sync";
        // (?s) lets .* span line breaks, so the whole reply collapses to the digits inside the
        // NewMappingId element.
        String mappingId = rpc.post("/ContactsService/createMapping" + account + "&mappingName=Work", null, null).text()
                .replaceAll("(?s).*<NewMappingId[^>]*>([0-9]+)<.*", "$1");
        GroupIDPair pair = new GroupIDPair();
        pair.pcId = "pc-7";
        pair.deviceId = "3";
        // Fills parameter 3, named GroupIDPairs, pairing PC id pc-7 with device id 3 in the new
        // mapping.
        body = Rpc.body(Rpc.method(ContactsService.class, "addContentToMapping"), 3, "GroupIDPairs", new GroupIDPair[] {pair});
        assertTrue(rpc.post("/ContactsService/addContentToMapping" + account + "&mappingId=" + mappingId, body, "text/xml").text().contains("true"));
        String mapping = rpc.get("/ContactsService/getMapping" + account + "&mappingId=" + mappingId).text();
        assertTrue(mapping, mapping.contains("Work") && mapping.contains("pc-7"));
    }

    @Test
    public void preparesTheSyncAccountOfItsOwnTypeOnly() throws Exception {
        // An account of type com.obtazo.android.sync is accepted. It is then listed by
        // getAllAccounts and gets a control table in SyncDatabase.
        assertTrue(rpc.post("/ContactsService/prepareForSyncing?accountName=pc&accountType=com.obtazo.android.sync&clearContacts=false",
                null, null).text().contains("true"));
        assertTrue(rpc.get("/ContactsService/getAllAccounts").text().contains("com.obtazo.android.sync"));
        assertTrue(syncDb.getControlTablename("pc", "com.obtazo.android.sync") != null);

        // Any other type, here org.example, is refused with false.
        assertTrue(rpc.post("/ContactsService/prepareForSyncing?accountName=pc&accountType=org.example&clearContacts=false",
                null, null).text().contains("false"));
    }
}
