/*
 * Backs up, verifies and restores the calendar provider's tables by handing DatabasesHandlerUtils
 * one set of per-table row handlers, built in the constructor. Verify records the calendars found
 * in the backup and maps each of them onto a local calendar with owner or root access, matching by
 * name and sync account. Restore then clears the tables and inserts rows, rewriting calendar IDs
 * through that mapping and event IDs through the IDs the provider returns for newly inserted
 * events. These maps are instance state, so verify must run on the same instance before restore.
 * Verify, prepareRestore and restore return early, and backup gets an empty table list, when the
 * calendars table cannot be queried.
 */
package com.obtazo.android.backup.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CalendarContract;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupDatabaseWriteException;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupUnsupportedException;
import com.obtazo.android.backup.handler.rows.DelegatingRowBackuper;
import com.obtazo.android.backup.handler.rows.DelegatingRowRemover;
import com.obtazo.android.backup.handler.rows.DelegatingRowRestorer;
import com.obtazo.android.backup.handler.rows.DelegatingRowVerifier;
import com.obtazo.android.backup.handler.rows.NopRowRemover;
import com.obtazo.android.backup.handler.rows.NopRowRestorer;
import com.obtazo.android.backup.handler.rows.SimpleRowBackuper;
import com.obtazo.android.backup.handler.rows.SimpleRowRemover;
import com.obtazo.android.backup.handler.rows.SimpleRowRestorer;
import com.obtazo.android.backup.handler.rows.SimpleRowVerifier;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.util.DatabasesHandlerUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Backup/restore handler for the calendar content provider.
 */
public class CalendarHandler implements BackupHandler
{
    public static final String NAME = "Calendar";

    protected Context mContext;

    public CalendarHandler(Context context)
    {
        // The context is stored before the loop because the inner row handlers reach the content
        // resolver through it.
        mContext = context;

        final Map<Uri, String[]> columns = getColumns();
        if (columns == null) return;
        // Each URI gets one backuper, remover, restorer and verifier; the three checks pick
        // special handlers for calendars, events and attendees, and every other table falls
        // through to the defaults below.
        for (Uri uri : mUris)
        {
            if (uri.equals(URI_CALENDAR_CALENDARS))
            {
                // Calendar rows are written to the backup, but with no-op remover and restorer the
                // local calendars are never deleted or recreated; restored events are attached to
                // existing calendars instead.
                mRowBackuper.add(uri, new SimpleRowBackuper());
                mRowRemover.add(uri, new NopRowRemover());
                mRowRestorer.add(uri, new NopRowRestorer());
                mRowVerifier.add(uri, new CalendarsRowVerifier(columns.get(uri)));
                continue;
            }

            if (uri.equals(URI_CALENDAR_EVENTS))
            {
                mRowBackuper.add(uri, new SimpleRowBackuper());
                // Events are removed only when their calendar is listed in mCleanupCalendars,
                // which prepareRestoreSetup fills with the calendars that the restore refills.
                mRowRemover.add(uri, new EventsRowRemover());
                mRowRestorer.add(uri, new EventsRowRestorer(columns.get(uri)));
                mRowVerifier.add(uri, new SimpleRowVerifier(columns.get(uri)));
                continue;
            }

            if (uri.equals(URI_CALENDAR_ATTENDEES))
            {
                mRowBackuper.add(uri, new SimpleRowBackuper());
                mRowRemover.add(uri, new SimpleRowRemover());
                mRowRestorer.add(uri, new AttendeesRowRestorer(columns.get(uri)));
                mRowVerifier.add(uri, new SimpleRowVerifier(columns.get(uri)));
                continue;
            }

            // default rules valid for all event-related tables
            mRowBackuper.add(uri, new SimpleRowBackuper());
            mRowRemover.add(uri, new SimpleRowRemover());
            // These tables refer to events by event_id, so their rows are remapped to the new
            // event IDs or skipped.
            mRowRestorer.add(uri, new EventIdRowRestorer(columns.get(uri)));
            mRowVerifier.add(uri, new SimpleRowVerifier(columns.get(uri)));
        }
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getLocalizedName()
    {
        return Helper.getLocalizedName(this, mContext);
    }

    @Override
    public int getNameResId()
    {
        return R.string.libbackup_handler_calendar;
    }

    @Override
    public int getVersion()
    {
        return 0;
    }

    @Override
    public void backup(CodedOutputStream out, ProgressHandler progress) throws BackupException
    {
        // When unsupported, DatabasesHandlerUtils is still called, but with an empty URI array
        // instead of the calendar tables.
        Uri[] uris = isSupported() ? mUris : new Uri[0];
        DatabasesHandlerUtils.backup(mContext, uris, mRowBackuper, out, progress,
            getLocalizedName());
    }

    @Override
    public void prepareRestore(ProgressHandler progress) throws BackupException
    {
        if (!isSupported()) return;
        // done while verifying backup file
    }

    @Override
    public RestoreResult restore(CodedInputStream in, ProgressHandler progress)
        throws BackupException
    {
        if (!isSupported()) return null;
        
        // Clearing runs before inserting, so rows inserted by this restore are not removed again.
        // Which events get removed depends on mCleanupCalendars from the last verify; without a
        // verify it is empty and EventsRowRemover removes no events.
        DatabasesHandlerUtils.clearDatabases(mContext, mUris, mRowRemover, progress,
            getLocalizedName());
        // getColumns builds a new map on each call. If verify has not run, mBackupTargetCalendars
        // is empty, and EventsRowRestorer skips every event.
        DatabasesHandlerUtils.restore(mContext, mUris, getColumns(), mRowRestorer, mRowVerifier, in,
            progress, getLocalizedName());
        return null;
    }

    @Override
    public void verify(CodedInputStream in, ProgressHandler progress) throws BackupException
    {
        if (!isSupported()) return;

        // do verify first
        DatabasesHandlerUtils.verify(mContext, mUris, mRowVerifier, in, progress,
            getLocalizedName());
        // then collect calendar infos & create the restore mapping
        prepareRestoreSetup();
    }

    @Override
    public boolean isBackupSupported() throws BackupException
    {
        return isSupported();
    }

    @Override
    public boolean isRestoreSupported() throws BackupException
    {
        return isSupported();
    }

    /**
     * Converts the unsupported exception from ensureCalendarSupport into false; any other
     * BackupException still propagates.
     */
    public boolean isSupported() throws BackupException
    {
        try
        {
            ensureCalendarSupport();
        }
        catch (BackupUnsupportedException e)
        {
            return false;
        }
        return true;
    }

    public void ensureCalendarSupport() throws BackupUnsupportedException
    {
        Cursor c;
        try
        {
            // A null cursor and an IllegalArgumentException both count as no calendar provider;
            // otherwise the cursor is only opened and closed as a probe.
            c = mContext.getContentResolver().query(URI_CALENDAR_CALENDARS, null, null, null, null);
        }
        catch (final IllegalArgumentException iae)
        {
            c = null;
        }
        if (c == null) throw new BackupUnsupportedException();
        c.close();
    }

    // records the calendars found in the backup file
    class CalendarsRowVerifier extends SimpleRowVerifier
    {
        public CalendarsRowVerifier(String[] tableColumns)
        {
            super(tableColumns);
        }

        /**
         * Always accepts the row and records its ID, name and sync account. A repeated _id
         * overwrites the earlier entry.
         */
        @Override
        public boolean verifyRowValues(Context context, Uri uri, ContentValues values)
        {
            String calendarId = values.getAsString("_id");
            String calendarName = values.getAsString(CALENDAR_NAME);
            String accountName = values.getAsString(CALENDAR_SYNC_ACCOUNT);

            CalendarInfo calInfo = new CalendarInfo();
            calInfo.mName = calendarName;
            calInfo.mSyncAccount = accountName;
            mBackupFileCalendars.put(calendarId, calInfo);
            log.info("Backup calendar info: #" + calendarId + " \"" + calInfo.mName + "\" "
                + calInfo.mSyncAccount);
            return true;
        }
    }

    class EventsRowRestorer extends SimpleRowRestorer
    {
        EventsRowRestorer(String[] tableColumns)
        {
            super(tableColumns);
        }

        /**
         * For example, if backup calendar 3 is mapped to local calendar 7 and the provider returns
         * .../events/42 for a backup event with _id 15, the row is inserted with calendar_id 7 and
         * mRestoreEventIDs gets 15 to 42.
         */
        @Override
        public Uri restoreRowValues(ContentResolver contentResolver, Uri uri, ContentValues values)
            throws BackupException
        {
            // map calendar ID from backup file to local calendar ID
            String backupCalendarId = values.getAsString(CALENDAR_ID);
            String restoreCalendarId = mBackupTargetCalendars.get(backupCalendarId);
            // Events of backup calendars with no local match are skipped, and so are all rows that
            // refer to them later.
            if (restoreCalendarId == null) return null;
            values.put(CALENDAR_ID, restoreCalendarId);

            // remove old event ID & insert row
            String backupEventId = values.getAsString("_id");
            // Dropping _id lets the provider assign a new ID instead of reusing the backup's.
            values.remove("_id");

            final Uri insertUri = super.restoreRowValues(contentResolver, uri, values);
            // store ID relation for restoring associated attendees
            if (insertUri == null) return null;
            String insertId = insertUri.getLastPathSegment();
            // A returned ID of -1 is treated as a failed insert and stops the restore with a write
            // exception.
            if (insertId.equals("-1"))
                throw new BackupDatabaseWriteException("Invalid ID for new event: " + insertId);
            mRestoreEventIDs.put(backupEventId, insertId);
            return insertUri;
        }
    }

    class AttendeesRowRestorer extends EventIdRowRestorer
    {
        AttendeesRowRestorer(String[] tableColumns)
        {
            super(tableColumns);
        }

        /**
         * Swallows a failure only when its cause is exactly IllegalArgumentException, not a
         * subclass. The attendee row is then skipped with a null result; every other
         * BackupException is rethrown.
         */
        @Override
        public Uri restoreRowValues(ContentResolver contentResolver, Uri uri, ContentValues values)
            throws BackupException
        {
            try
            {
                return super.restoreRowValues(contentResolver, uri, values);
            }
            catch (BackupException e)
            {
                final Throwable cause = e.getCause();
                if (cause == null || !cause.getClass().equals(IllegalArgumentException.class))
                    throw e;
            }

            return null;
        }
    }

    class EventIdRowRestorer extends SimpleRowRestorer
    {
        EventIdRowRestorer(String[] tableColumns)
        {
            super(tableColumns);
        }

        /**
         * Rows whose event_id is not in mRestoreEventIDs belong to events that were not restored
         * in this run. They return null without being inserted.
         */
        @Override
        public Uri restoreRowValues(ContentResolver contentResolver, Uri uri, ContentValues values)
            throws BackupException
        {
            // remap event ID to freshly restored event ID
            final String backupEventId = values.getAsString(EVENT_ID);
            final String restoreEventId = mRestoreEventIDs.get(backupEventId);
            if (restoreEventId == null) return null;
            values.put(EVENT_ID, restoreEventId);
            return super.restoreRowValues(contentResolver, uri, values);
        }
    }

    /**
     * Per-URI dispatchers filled in the constructor and passed to DatabasesHandlerUtils, which
     * uses them to handle the rows of each table.
     */
    protected DelegatingRowBackuper mRowBackuper = new DelegatingRowBackuper();
    protected DelegatingRowRemover mRowRemover = new DelegatingRowRemover();
    protected DelegatingRowRestorer mRowRestorer = new DelegatingRowRestorer();
    protected DelegatingRowVerifier mRowVerifier = new DelegatingRowVerifier();

    class EventsRowRemover extends SimpleRowRemover
    {
        /**
         * An event is removable only if it can be read and its calendar_id is one of the restore
         * target calendars, so events in calendars the backup does not refill are kept.
         */
        @Override
        public boolean canRemove(Uri uri)
        {
            String calendarId = getCalendarIDForEvent(uri);
            if (calendarId == null) return false;

            for (String id : mCleanupCalendars)
            {
                if (calendarId.equals(id)) return true;
            }
            return false;
        }

        @SuppressWarnings("deprecation")
        String getCalendarIDForEvent(Uri uri)
        {
            Cursor c;
            try
            {
                // Any of the three caught exceptions is treated like a missing or empty cursor, so
                // the event's calendar is unknown and canRemove returns false.
                c = mContext.getContentResolver().query(uri, null, null, null, null);
            }
            catch (final IllegalArgumentException iae)
            {
                c = null;
            }
            catch (final SQLiteException sqe)
            {
                c = null;
            }
            catch (final UnsupportedOperationException uoe)
            {
                c = null;
            }

            int n = c != null ? c.getCount() : 0;
            if (n <= 0)
            {
                if (c != null) c.close();
                return null;
            }
            // Only the first row is read; the URI is expected to point at a single event.
            c.moveToFirst();

            int colId = c.getColumnIndex(CALENDAR_ID);
            String calendarId = c.getString(colId);
            c.close();
            return calendarId;
        }
    }

    // <BackupCalId, CalInfo>
    protected Map<String, CalendarInfo> mBackupFileCalendars = new HashMap<String, CalendarInfo>();
    // <RestoreCalId, CalInfo>: collected from currently installed system
    protected Map<String, CalendarInfo> mRestoreCalendarInfos = new HashMap<String, CalendarInfo>();
    // Backup File ID, Restore File ID
    protected Map<String, String> mBackupTargetCalendars = new HashMap<String, String>();
    // Backup file event ID, Restore file event ID
    protected Map<String, String> mRestoreEventIDs = new HashMap<String, String>();
    // Restore file IDs
    protected Vector<String> mCleanupCalendars = new Vector<String>();

    protected class CalendarInfo
    {
        String mName; // android.provider.Calendars.NAME
        String mSyncAccount; // android.provider.Calendars._SYNC_ACCOUNT
    }

    /**
     * Run after verify: local calendars must be collected and backup calendars recorded before
     * mapping, and the cleanup list is set anew each time to the calendars that receive events.
     */
    protected void prepareRestoreSetup()
    {
        collectRestoreCalendarInfos();
        mBackupTargetCalendars = createRestoreMapping(mBackupFileCalendars, mRestoreCalendarInfos);
        mCleanupCalendars.clear();
        mCleanupCalendars.addAll(mBackupTargetCalendars.values());
    }

    /**
     * For each backup calendar, picks the first local calendar with the same non-null name. If
     * both sides have a sync account they must also match; if either is null, the name alone
     * decides. For example, backup 3 ("Work", acctA) against local 7 ("Work", acctB) and 9
     * ("Work", acctA) maps 3 to 9. Local calendars are visited in HashMap order, so with several
     * candidates the choice is not ordered. Backup calendars with no match get no entry.
     */
    protected static Map<String, String> createRestoreMapping(Map<String, CalendarInfo> calBackup,
        Map<String, CalendarInfo> calRestore)
    {
        Map<String, String> result = new HashMap<String, String>();
        for (String bId : calBackup.keySet())
        {
            CalendarInfo bInfo = calBackup.get(bId);
            for (String rId : calRestore.keySet())
            {
                CalendarInfo rInfo = calRestore.get(rId);
                if (rInfo.mName == null || !rInfo.mName.equals(bInfo.mName)) continue;
                // Map sync calendars by account name
                if (rInfo.mSyncAccount != null && bInfo.mSyncAccount != null)
                {
                    if (!rInfo.mSyncAccount.equals(bInfo.mSyncAccount)) continue;
                    result.put(bId, rId);
                    break;
                }
                // map local calendars by name
                result.put(bId, rId);
                break;
            }
        }
        return result;
    }

    protected void collectRestoreCalendarInfos()
    {
        mRestoreCalendarInfos.clear();

        Cursor c;
        try
        {
            // Query failures are caught and leave the map empty, so no backup calendar can be
            // mapped and all events are skipped.
            c = mContext.getContentResolver().query(URI_CALENDAR_CALENDARS, null, null, null, null);
        }
        catch (IllegalArgumentException iae)
        {
            c = null;
        }
        catch (SQLiteException sqe)
        {
            c = null;
        }
        catch (UnsupportedOperationException uoe)
        {
            c = null;
        }

        // Collect local calendars
        int n = c != null ? c.getCount() : 0;
        if (n <= 0)
        {
            if (c != null) c.close();
            return;
        }
        c.moveToFirst();
        do
        {
            CalendarInfo calInfo = new CalendarInfo();
            String id = c.getString(c.getColumnIndex("_id"));
            calInfo.mName = c.getString(c.getColumnIndex(CALENDAR_NAME));
            calInfo.mSyncAccount = c.getString(c.getColumnIndex(CALENDAR_SYNC_ACCOUNT));
            int level = c.getInt(c.getColumnIndex(CALENDAR_ACCESS_LEVEL));

            // only calendars with owner (700) or root (800) access
            if (level != CalendarContract.Calendars.CAL_ACCESS_OWNER && level != CalendarContract.Calendars.CAL_ACCESS_ROOT) continue;

            mRestoreCalendarInfos.put(id, calInfo);
            log.info("Restore calendar info: #" + id + " \"" + calInfo.mName + "\" "
                + calInfo.mSyncAccount);
        }
        while (c.moveToNext());
        c.close();
    }

    protected final static Uri URI_CALENDAR_CALENDARS = Uri.parse("content://calendar/calendars");
    protected final static Uri URI_CALENDAR_EVENTS = Uri.parse("content://calendar/events");
    protected final static Uri URI_CALENDAR_ATTENDEES = Uri.parse("content://calendar/attendees");
    protected final static Uri URI_CALENDAR_INSTANCES = Uri.parse("content://calendar/instances/when");
    protected final static Uri URI_CALENDAR_BUSYBITS = Uri.parse("content://calendar/busybits");
    protected final static Uri URI_CALENDAR_REMINDERS = Uri.parse("content://calendar/reminders");
    protected final static Uri URI_CALENDAR_ALERTS = Uri.parse("content://calendar/calendar_alerts");
    protected final static Uri URI_CALENDAR_EXTENDED_PROPERTIES = Uri
        .parse("content://calendar/extendedproperties");

    protected final static String CALENDAR_ID = "calendar_id"; // android.provider.Events
    protected final static String EVENT_ID = "event_id"; // android.provider.Attendees
    protected final static String CALENDAR_NAME = "name"; // android.provider.Calendars
    protected final static String CALENDAR_ACCESS_LEVEL = "access_level";
    protected final static String CALENDAR_SYNC_ACCOUNT = "_sync_account";

    /**
     * Calendars come first so the verify pass records them before events are checked. Events
     * precede the event-related tables because EventIdRowRestorer only finds IDs that
     * EventsRowRestorer has already stored.
     */
    protected final static Uri[] mUris = new Uri[] { // order is CRUCIAL!
    URI_CALENDAR_CALENDARS, URI_CALENDAR_EVENTS, URI_CALENDAR_ATTENDEES, URI_CALENDAR_INSTANCES,
        URI_CALENDAR_BUSYBITS, URI_CALENDAR_REMINDERS, URI_CALENDAR_ALERTS,
        URI_CALENDAR_EXTENDED_PROPERTIES };

    /**
     * Returns a new map on each call, giving the columns that are read and written per table. It
     * is used both for the row handlers in the constructor and for restore.
     */
    protected static final Map<Uri, String[]> getColumns()
    {
        Map<Uri, String[]> result = new HashMap<Uri, String[]>();
        result.put(URI_CALENDAR_CALENDARS, new String[] { "_id", "name",
            "displayName", "hidden", "access_level", "location",
            "ownerAccount", "_sync_account" });
        result.put(URI_CALENDAR_EVENTS, new String[] { "_id", "calendar_id",
            "title", "description", "eventLocation", "dtstart", "dtend",
            "allDay", "eventStatus", "visibility", "transparency",
            "hasAlarm", "duration", "rrule", "rdate", "exrule",
            "exdate", "originalEvent", "originalInstanceTime", "lastDate" });
        result.put(URI_CALENDAR_ATTENDEES, new String[] { "_id", "event_id",
            "attendeeName", "attendeeEmail", "attendeeRelationship",
            "attendeeType", "attendeeStatus" });
        result.put(URI_CALENDAR_INSTANCES, new String[] { "_id", "begin",
            "end", "event_id", "startDay", "endDay",
            "startMinute", "endMinute" });
        result.put(URI_CALENDAR_BUSYBITS, new String[] { "_id", "day", "busyBits", "allDayCount" });
        result.put(URI_CALENDAR_REMINDERS, new String[] { "_id", "event_id",
            "minutes", "method" });
        result.put(URI_CALENDAR_ALERTS, new String[] { "_id",
            "event_id", "alarmTime", "begin",
            "end", "state", "minutes" });
        result.put(URI_CALENDAR_EXTENDED_PROPERTIES, new String[] { "_id",
            "event_id", "name", "value" });
        return result;
    }

    public static final Logger log = Logger.getLogger(CalendarHandler.class.getSimpleName());
}
