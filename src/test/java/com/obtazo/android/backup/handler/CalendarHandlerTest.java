/*
 * Runs CalendarHandler backup, verify and restore against a FakeProvider registered under the
 * calendar authority, then inspects its tables. setUp stores one calendar (row 1) with one event
 * and one extended property, and runs one backup and restore. Every test therefore starts from
 * restored data. The provider subclass records each cursor it returns, so a test can check that
 * the handler closed them all.
 */
package com.obtazo.android.backup.handler;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.AppTestRunner;
import com.obtazo.android.backup.FakeProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Backup, verify and restore of one owned calendar with an event and its extended property.
 */
@RunWith(AppTestRunner.class)
public class CalendarHandlerTest {
    /** The fake calendar provider, keeping every cursor it hands out. */
    public static class CalendarProvider extends FakeProvider {
        /**
         * Static, so it collects across the class; backupAndRestore clears it before verify and
         * restore.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            Cursor c = super.query(uri, projection, selection, args, sort);
            cursors.add(c);
            return c;
        }
    }

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, "calendar");
        ContentValues calendar = new ContentValues();
        calendar.put("name", "Home");
        calendar.put("access_level", 700);
        // Stored as a null column value, giving the calendar no account.
        calendar.putNull("_sync_account");
        // The first calendar gets _id 1, which the event's calendar_id and the property's event_id
        // rely on.
        resolver.insert(CalendarHandler.URI_CALENDAR_CALENDARS, calendar);
        ContentValues event = new ContentValues();
        event.put("calendar_id", 1);
        event.put("title", "Dinner");
        resolver.insert(CalendarHandler.URI_CALENDAR_EVENTS, event);
        ContentValues property = new ContentValues();
        property.put("event_id", 1);
        property.put("name", "color");
        property.put("value", "red");
        resolver.insert(CalendarHandler.URI_CALENDAR_EXTENDED_PROPERTIES, property);
        // Every test starts after this first round trip.
        backupAndRestore(() -> { });
    }

    /** Backs up, lets the device change, then verifies and restores as the backup app does. */
    private void backupAndRestore(Runnable change) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        CalendarHandler handler = new CalendarHandler(RuntimeEnvironment.getApplication());
        handler.backup(out, null);
        out.flush();
        // The change lands between backup and restore, as edits on the device would.
        change.run();
        // Cursors from the backup are dropped, so restoreLeavesNoCursorOpen judges only verify and
        // restore.
        CalendarProvider.cursors.clear();
        // Verify and restore each read their own stream over the same backup bytes.
        handler.verify(CodedInputStream.newInstance(bytes.toByteArray()), null);
        handler.restore(CodedInputStream.newInstance(bytes.toByteArray()), null);
    }

    @Test
    public void restoreKeepsTheNameAndValueOfAnExtendedProperty() {
        Cursor c = resolver.query(CalendarHandler.URI_CALENDAR_EXTENDED_PROPERTIES, null, null, null, null);
        assertTrue(c.moveToFirst());
        // The property now points at event 2: the restore in setUp inserted the event again, and
        // AUTOINCREMENT never reuses id 1.
        assertEquals("2", c.getString(c.getColumnIndex("event_id")));
        assertEquals("color", c.getString(c.getColumnIndex("name")));
        assertEquals("red", c.getString(c.getColumnIndex("value")));
        c.close();
    }

    private long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Every value is stored as text, since the provider's columns have no type.
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    private List<String> events() {
        List<String> result = new ArrayList<>();
        Cursor c = resolver.query(CalendarHandler.URI_CALENDAR_EVENTS, null, null, null, null);
        while (c.moveToNext()) {
            result.add(c.getString(c.getColumnIndex("title")) + "@" + c.getString(c.getColumnIndex("calendar_id")));
        }
        c.close();
        return result;
    }

    @Test
    public void restoreReplacesTheEventsOfTheCalendarsItFills() throws Exception {
        // After setUp's round trip, Dinner is still in calendar 1.
        assertEquals(Arrays.asList("Dinner@1"), events());

        // Beside a nameless calendar, two calendars share a name and differ in their account.
        insert(CalendarHandler.URI_CALENDAR_CALENDARS, "access_level", 700);
        // The calendars are Home 1, the nameless one 2, Work b@x 3 and Work a@x 4, which is work.
        insert(CalendarHandler.URI_CALENDAR_CALENDARS, "name", "Work", "access_level", 700, "_sync_account", "b@x");
        long work = insert(CalendarHandler.URI_CALENDAR_CALENDARS, "name", "Work", "access_level", 700, "_sync_account", "a@x");
        insert(CalendarHandler.URI_CALENDAR_EVENTS, "calendar_id", work, "title", "Standup");
        backupAndRestore(() -> {
            // a calendar made after the backup keeps its event
            long trips = insert(CalendarHandler.URI_CALENDAR_CALENDARS, "name", "Trips", "access_level", 700);
            insert(CalendarHandler.URI_CALENDAR_EVENTS, "calendar_id", trips, "title", "Flight");
        });

        List<String> events = events();
        Collections.sort(events);
        // Standup comes back in the Work calendar with account a@x, not b@x, and Flight is
        // untouched; sorting is needed because restored rows get later ids than older ones.
        assertEquals(Arrays.asList("Dinner@1", "Flight@5", "Standup@" + work), events);
    }

    @Test
    public void restoreLeavesNoCursorOpen() {
        // Guards against passing when no cursor was recorded at all.
        assertFalse(CalendarProvider.cursors.isEmpty());
        for (Cursor c : CalendarProvider.cursors) {
            assertTrue(c.isClosed());
        }
    }
}
