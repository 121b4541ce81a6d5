package com.obtazo.android.backup.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.text.format.Time;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.Globals;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupDatabaseWriteException;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupInternalError;
import com.obtazo.android.backup.handler.rows.DelegatingRowBackuper;
import com.obtazo.android.backup.handler.rows.DelegatingRowRemover;
import com.obtazo.android.backup.handler.rows.DelegatingRowRestorer;
import com.obtazo.android.backup.handler.rows.DelegatingRowVerifier;
import com.obtazo.android.backup.handler.rows.NopRowRemover;
import com.obtazo.android.backup.handler.rows.NopRowRestorer;
import com.obtazo.android.backup.handler.rows.SimpleRowBackuper;
import com.obtazo.android.backup.handler.rows.SimpleRowRemover;
import com.obtazo.android.backup.handler.rows.SimpleRowRestorer;
import com.obtazo.android.backup.handler.rows.SimpleRowUpdater;
import com.obtazo.android.backup.handler.rows.SimpleRowVerifier;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.util.DatabasesHandlerUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The handler for the native Contacts database.
 * 
 *
 */
public class LegacyContactsHandler implements BackupHandler {

    public static final String NAME = "LegacyContacts";

    /**
     * Specify the group mode, i.e. from which groups persons are restored. Restore only persons in Groups which
     * account (Google/Exchange, i.e. flag syncToPhone = true) of their related group.
     * 
     */
    static final int RESTORE_GROUP_MODE_NONSYNCED_GROUPS = 0;

    /**
     * Specify the group mode, i.e. from which groups persons are restored. Restore only persons in Groups which
     * account (Google/Exchange, i.e. flag syncToPhone = true) of their related group, and if the group is contained in
     * a given groups list.
     * 
     */
    static final int RESTORE_GROUP_MODE_SELECTED_GROUPS = 1;

    /**
     * Specify the group mode, i.e. from which groups persons are restored. Restore persons from all groups regardless
     * if group synced or not.
     * 
     */
    static final int RESTORE_GROUP_MODE_ALL = 2;

    static final int RESTORE_ENTRY_MODE_ADD = 0;

    static final int RESTORE_ENTRY_MODE_AVOID_DUPLICATES = 1;

    static final int REMOVEMODE_CLEANUP = 0;

    static final int REMOVEMODE_BY_GROUP = 1;

    static final int REMOVEMODE_KEEP_ALL = 2;

    private static final Logger log = Logger.getLogger(LegacyContactsHandler.class.getSimpleName());

    private final Context mContext;

    private final Map<Uri, String[]> mColumns = getColumns();

    private final Uri[] mUris = getUris();

    /**
     * In add mode every person is inserted. In avoid-duplicates mode a person with an existing
     * name overwrites the first match.
     */
    private int mRestoreEntryMode = RESTORE_ENTRY_MODE_ADD;

    /**
     * The default restores persons regardless of group.
     */
    private int mRestoreGroupMode = RESTORE_GROUP_MODE_ALL;

    /**
     * The default removes nothing before restore.
     */
    private int mRemoveMode = REMOVEMODE_KEEP_ALL;

    protected DelegatingRowBackuper mRowBackuper = new DelegatingRowBackuper();

    protected DelegatingRowRemover mRowRemover = new DelegatingRowRemover();

    protected DelegatingRowRestorer mRowRestorer = new DelegatingRowRestorer();

    protected DelegatingRowVerifier mRowVerifier = new DelegatingRowVerifier();

    protected String mBackupSystemGroupID = null;

    protected String mCurrentSystemGroupRowID = null;

    protected String mUnassignedGroupRowID = null;

    protected String mOtherGroupRowID = null;

    protected String mRestoredGroupRowID = null;

    private String mUnassignedGroupName = null;

    private String mOtherGroupName = null;

    private String mRestoredGroupName = null;

    private String mUnassignedGroupNote = null;

    private String mOtherGroupNote = null;

    private String mRestoredGroupNote = null;

    protected Vector<String> mRestoredPersonIDs = new Vector<String>();

    protected Map<String, String> mBackupPersonIdToCurrent = new HashMap<String, String>();

    protected Map<String, String> mCurrentPersonIdToBackup = new HashMap<String, String>();

    protected Map<String, String> mCurrentPersonNameToIDs = new HashMap<String, String>();

    protected Map<String, String> mCurrentGroupNameToID = new HashMap<String, String>();

    protected Map<String, String> mBackupGroupIdToName = new HashMap<String, String>();

    protected Map<String, Vector<String>> mBackupPersonIdToGroupIDs = new HashMap<String, Vector<String>>();

    protected Map<String, Vector<String>> mCurrentPersonIdToGroupIDs = new HashMap<String, Vector<String>>();

    protected Vector<String> mSyncedGroupIDs = null;

    protected Vector<String> mSelectRestoreCurrentGroupIDs = null;

    public LegacyContactsHandler(Context context) {
        mContext = context;
        for (Uri uri : mUris) {
            // mUris and mColumns are field initializers, so they are set before this loop runs.
            if (uri.equals(Contacts.People.CONTENT_URI)) {
                mRowBackuper.add(uri, new SimpleRowBackuper());
                mRowRemover.add(uri, new PeopleRowRemover());
                mRowRestorer.add(uri, new PeopleRowRestorer(mColumns.get(uri)));
                mRowVerifier.add(uri, new SimpleRowVerifier(mColumns.get(uri)));
            } else if (uri.equals(Contacts.Groups.CONTENT_URI)) {
                mRowBackuper.add(uri, new SimpleRowBackuper());
                mRowRemover.add(uri, new NopRowRemover());
                // We need custom behaviour to skip system groups.
                mRowRestorer.add(uri, new GroupsRowRestorer(mColumns.get(uri)));
                mRowVerifier.add(uri, new GroupsRowVerifier(mColumns.get(uri)));
            } else if (uri.equals(Contacts.GroupMembership.CONTENT_URI)) {
                mRowBackuper.add(uri, new SimpleRowBackuper());
                mRowRemover.add(uri, new NopRowRemover());
                // We need special handling after the person rows have been restored.
                mRowRestorer.add(uri, new NopRowRestorer());
                mRowVerifier.add(uri, new GroupMembershipRowVerifier(mColumns.get(uri)));
            } else if (uri.equals(Contacts.Settings.CONTENT_URI)) {
                // Settings are backed up, but not restored.
                mRowBackuper.add(uri, new SimpleRowBackuper());
                mRowRemover.add(uri, new NopRowRemover());
                mRowRestorer.add(uri, new NopRowRestorer());
                mRowVerifier.add(uri, new SimpleRowVerifier(mColumns.get(uri)));
            } else {
                boolean supported = false;

                if (uri.equals(Contacts.Photos.CONTENT_URI)) {
                    supported = true;
                    // We need a special updater which ignores photos of ignored persons.
                    mRowRestorer.add(uri, new PhotosRowUpdater(mColumns.get(uri)));
                } else if (uri.equals(Contacts.Phones.CONTENT_URI)) {
                    supported = true;
                    mRowRestorer.add(uri, new PeopleDataRowRestorer("person", mColumns.get(uri)));
                } else if (uri.equals(Contacts.ContactMethods.CONTENT_URI)) {
                    supported = true;
                    mRowRestorer.add(uri, new PeopleDataRowRestorer("person", mColumns.get(uri)));
                } else if (uri.equals(Contacts.Extensions.CONTENT_URI)) {
                    supported = true;
                    mRowRestorer.add(uri, new PeopleDataRowRestorer("person", mColumns.get(uri)));
                } else if (uri.equals(Contacts.Organizations.CONTENT_URI)) {
                    supported = true;
                    mRowRestorer.add(uri, new PeopleDataRowRestorer("person", mColumns.get(uri)));
                }

                if (supported) {
                    // All the default handling is the same.
                    mRowBackuper.add(uri, new SimpleRowBackuper());
                    mRowRemover.add(uri, new NopRowRemover());
                    mRowVerifier.add(uri, new SimpleRowVerifier(mColumns.get(uri)));
                } else {
                    // Mark unsupported contacts tables as absent.
                    mRowBackuper.add(uri, null);
                    mRowRemover.add(uri, null);
                    mRowRestorer.add(uri, null);
                    mRowVerifier.add(uri, null);
                }
            }
        }
    }

    /**
     * Called at the start of verify. It clears every map restore depends on.
     */
    private void resetAuxiliaryRestoreData() {

        mBackupSystemGroupID = null;
        mCurrentSystemGroupRowID = null;
        mUnassignedGroupRowID = null;
        mOtherGroupRowID = null;
        mRestoredGroupRowID = null;

        mUnassignedGroupName = null;
        mOtherGroupName = null;
        mRestoredGroupName = null;
        mUnassignedGroupNote = null;
        mOtherGroupNote = null;
        mRestoredGroupNote = null;

        mRestoredPersonIDs.clear();
        mBackupPersonIdToCurrent.clear();
        mCurrentPersonIdToBackup.clear();
        mCurrentPersonNameToIDs.clear();
        mCurrentGroupNameToID.clear();
        mBackupGroupIdToName.clear();
        mBackupPersonIdToGroupIDs.clear();
        mCurrentPersonIdToGroupIDs.clear();
        mSyncedGroupIDs = null;
        mSelectRestoreCurrentGroupIDs = null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public boolean isBackupSupported() throws BackupException {
        return true;
    }

    @Override
    public boolean isRestoreSupported() throws BackupException {
        return true;
    }

    @Override
    public String getLocalizedName() {
        return BackupHandler.Helper.getLocalizedName(this, mContext);
    }

    @Override
    public int getNameResId() {
        // Below SDK 5 this is the only contacts handler name. From SDK 5 on, the legacy label is
        // used.
        if (Globals.SDK_VERSION < Build.VERSION_CODES.ECLAIR) {
            return R.string.libbackup_handler_contacts;
        }

        return R.string.libbackup_handler_contacts_legacy;
    }

    @Override
    public void backup(CodedOutputStream out, ProgressHandler handler) throws BackupException {
        DatabasesHandlerUtils.backup(mContext, mUris, mRowBackuper, out, handler, getLocalizedName());
    }

    @Override
    public RestoreResult restore(CodedInputStream in, ProgressHandler handler) throws BackupException {

        // Restore reads maps that only the verifiers fill: backup group names, backup
        // person-to-group lists and current names to IDs. Verify must therefore have run over the
        // same backup first; nothing here resets or rebuilds them. On SDK 5 and later nothing
        // happens, and the result is null in every case.
        if (Globals.SDK_VERSION < Build.VERSION_CODES.ECLAIR) {
            // Create auxiliary groups.
            prepareAuxiliaryGroups();

            // Normal restore.
            DatabasesHandlerUtils.clearDatabases(mContext, mUris, mRowRemover, handler, getLocalizedName());
            DatabasesHandlerUtils.restore(mContext, mUris, mColumns, mRowRestorer, mRowVerifier, in, handler,
                    getLocalizedName());

            // Special processing.
            restoreGroupMembership();
        }

        return null;
    }

    @Override
    public void prepareRestore(ProgressHandler handler) throws BackupException {
        // We need nothing here.
    }

    @Override
    public void verify(CodedInputStream in, ProgressHandler handler) throws BackupException {

        if (Globals.SDK_VERSION < Build.VERSION_CODES.ECLAIR) {
            // Prepare max. amount of data in one pass to prevent mutliple current DB dumps.
            resetAuxiliaryRestoreData();
            // Runs right after the reset, while the auxiliary names are null. Only the full
            // name-to-ID map and the system group ID are filled here, not the auxiliary row IDs.
            updateCurrentGroupIdMapping(null);

            // Restore either specific groups or synced groups.
            if (mRestoreGroupMode == RESTORE_GROUP_MODE_NONSYNCED_GROUPS) {
                // The synced list stays null in every other group mode.
                mSyncedGroupIDs = updateSyncedGroupsList();
            }

            if (mRemoveMode == REMOVEMODE_BY_GROUP) {
                // Only the by-group remove mode reads current memberships.
                prepareCurrentPersonToGroupMapping();
            }

            // Feeds the duplicate check in PeopleRowRestorer when
            // RESTORE_ENTRY_MODE_AVOID_DUPLICATES is set.
            prepareCurrentPeopleToIDs();

            // Now do the verify.
            DatabasesHandlerUtils.verify(mContext, mUris, mRowVerifier, in, handler, getLocalizedName());
        }
    }

    private static final Uri[] getUris() {
        // The order matters. Groups come first so their restorer fills mCurrentGroupNameToID
        // before anything looks up groups. People come before Photos, Phones, ContactMethods,
        // Extensions and Organizations because those rows are remapped through
        // mBackupPersonIdToCurrent, which only PeopleRowRestorer fills. GroupMembership follows
        // People, so person filtering during restore relies on memberships recorded earlier by
        // verify.
        return new Uri[] { Contacts.Groups.CONTENT_URI, Contacts.People.CONTENT_URI,
                Contacts.GroupMembership.CONTENT_URI, Contacts.Photos.CONTENT_URI, Contacts.Phones.CONTENT_URI,
                Contacts.ContactMethods.CONTENT_URI, Contacts.Extensions.CONTENT_URI,
                Contacts.Organizations.CONTENT_URI, Contacts.Settings.CONTENT_URI };
    }

    private static final Map<Uri, String[]> getColumns() {
        final Map<Uri, String[]> map = new HashMap<Uri, String[]>();
        map
                .put(Contacts.People.CONTENT_URI, new String[] { Contacts.People._ID, Contacts.People.CUSTOM_RINGTONE,
                        Contacts.People.LAST_TIME_CONTACTED, Contacts.People.NAME, Contacts.People.NOTES,
                        Contacts.People.PHONETIC_NAME, Contacts.People.PHOTO_VERSION,
                        Contacts.People.SEND_TO_VOICEMAIL, Contacts.People.STARRED, Contacts.People.TIMES_CONTACTED });

        map.put(Contacts.Groups.CONTENT_URI, new String[] { Contacts.Groups._ID, Contacts.Groups.NAME,
                Contacts.Groups.NOTES, Contacts.Groups.SYSTEM_ID });

        map.put(Contacts.Photos.CONTENT_URI, new String[] { Contacts.Photos.PERSON_ID, Contacts.Photos.PERSON_ID,
                Contacts.Photos.DATA });

        map.put(Contacts.Phones.CONTENT_URI, new String[] { Contacts.Phones.PERSON_ID, Contacts.Phones.ISPRIMARY,
                Contacts.Phones.LABEL, Contacts.Phones.NUMBER, Contacts.Phones.NUMBER_KEY, Contacts.Phones.TYPE });

        map.put(
                Contacts.ContactMethods.CONTENT_URI,
                new String[] { Contacts.ContactMethods.PERSON_ID, Contacts.ContactMethods.AUX_DATA,
                        Contacts.ContactMethods.DATA, Contacts.ContactMethods.ISPRIMARY, Contacts.ContactMethods.KIND,
                        Contacts.ContactMethods.LABEL, Contacts.ContactMethods.TYPE });

        map.put(Contacts.Extensions.CONTENT_URI, new String[] { Contacts.Extensions.PERSON_ID,
                Contacts.Extensions.NAME, Contacts.Extensions.VALUE });

        map.put(
                Contacts.Organizations.CONTENT_URI,
                new String[] { Contacts.Organizations.PERSON_ID, Contacts.Organizations.COMPANY,
                        Contacts.Organizations.ISPRIMARY, Contacts.Organizations.LABEL, Contacts.Organizations.PERSON_ID,
                        Contacts.Organizations.TITLE, Contacts.Organizations.TYPE });

        map.put(Contacts.GroupMembership.CONTENT_URI, new String[] { Contacts.GroupMembership.GROUP_ID,
                Contacts.GroupMembership.PERSON_ID });

        return map;
    }

    /**
     * Ensure that the given auxiliary group exists.
     * 
     * @param name the name of the group.
     * @param notes any relevant notes.
     */
    private void ensureAuxiliaryGroupExist(String name, String notes) throws BackupException {

        Uri uri = Contacts.Groups.CONTENT_URI;

        // Check in cache. If group already exists, do not create it.
        if (mCurrentGroupNameToID.containsKey(name)) {
            return;
        }

        ContentResolver cr = mContext.getContentResolver();
        // getColumns builds a fresh map on every call.
        SimpleRowRestorer restorer = new SimpleRowRestorer(getColumns().get(uri));
        ContentValues values = new ContentValues();

        values.put(Contacts.Groups.NAME, name);
        values.put(Contacts.Groups.NOTES, notes);

        restorer.restoreRowValues(cr, uri, values);
    }

    protected Vector<String> updateSyncedGroupsList() {

        // Assume global detection first.
        final boolean syncEverything = detectGlobalGroupSyncSetting();

        Vector<String> list = new Vector<String>();

        list.clear();

        // Read the current groups.
        Uri groupUri = Contacts.Groups.CONTENT_URI;

        ContentResolver cr = mContext.getContentResolver();
        Cursor groups = null;

        try {
            groups = cr.query(groupUri, null, null, null, null);
        } catch (IllegalArgumentException e) {
            // Ignored
        } catch (SQLiteException e) {
            // Ignored
        } catch (UnsupportedOperationException e) {
            // Ignored
        }

        // If no cursor, then no data.
        int count = groups != null ? groups.getCount() : 0;

        if (count > 0) {

            groups.moveToFirst();

            // Iterate over the cursor and collect the synced groups
            do {
                String id = groups.getString(groups.getColumnIndex(Contacts.Groups._ID));
                // With the global setting on, every group counts as synced.
                if (syncEverything) {
                    list.add(id);
                } else {
                    String visible =
                            groups.getString(groups.getColumnIndex("should_sync"));
                    // should_sync is compared as the string "1".
                    if ((visible != null) && visible.equals("1")) {
                        list.add(id);
                    }
                }
            } while (groups.moveToNext());
        }

        if (groups != null) {
            groups.close();
        }

        return list;
    }

    /**
     * Returns false when the settings table cannot be read or is empty.
     */
    protected boolean detectGlobalGroupSyncSetting() {

        Uri settingsUri = Contacts.Settings.CONTENT_URI;

        boolean syncEverything = false;

        ContentResolver cr = mContext.getContentResolver();
        Cursor settings = null;

        try {
            settings = cr.query(settingsUri, null, null, null, null);
        } catch (IllegalArgumentException e) {
            // Ignored
        } catch (SQLiteException e) {
            // Ignored
        } catch (UnsupportedOperationException e) {
            // Ignored
        }

        // If no cursor, then no data.
        int count = settings != null ? settings.getCount() : 0;

        if (count > 0) {

            settings.moveToFirst();

            // Iterate over the cursor and look for the global sync setting
            do {
                String column = settings.getString(settings.getColumnIndex("key"));
                String value = settings.getString(settings.getColumnIndex("value"));

                if (column != null && value != null) {
                    // Stops at the first matching row.
                    if (column.equals("syncEverything") && value.equals("1")) {
                        syncEverything = true;
                        break;
                    }
                }
            } while (settings.moveToNext());
        }

        if (settings != null) {
            settings.close();
        }

        return syncEverything;
    }

    /**
     * Initializes the list of currently known groups. Also assigns IDs to auxiliary groups.
     */
    protected void updateCurrentGroupIdMapping(String where) {

        Uri uri = Contacts.Groups.CONTENT_URI;

        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = cr.query(uri, null, where, null, null);
        } catch (IllegalArgumentException e) {
            // Ignored
        } catch (SQLiteException e) {
            // Ignored
        } catch (UnsupportedOperationException e) {
            // Ignored
        }

        // If no cursor, then no data.
        int count = cursor != null ? cursor.getCount() : 0;

        if (count > 0) {

            cursor.moveToFirst();

            // Iterate over the cursor and assign mapping
            do {
                // Iterate over the cursor, and for each entry
                String id = cursor.getString(cursor.getColumnIndex(Contacts.Groups._ID));
                String name = cursor.getString(cursor.getColumnIndex(Contacts.GroupsColumns.NAME));
                String system_id = cursor.getString(cursor.getColumnIndex(Contacts.GroupsColumns.SYSTEM_ID));

                log.info("Restore group info: #" + id + " \"" + name + "\"");

                // With several system rows, the last one wins.
                if (system_id != null) {
                    log.info("system group: #" + id);
                    mCurrentSystemGroupRowID = id;
                }

                // Groups without a name cannot be mapped.
                if (name == null) {
                    // continue inside do-while still reaches moveToNext.
                    continue;
                }

                // Add the mapping
                mCurrentGroupNameToID.put(name, id);

                // Update any auxiliary groups, which we use.
                if ((mUnassignedGroupName != null) && name.equals(mUnassignedGroupName)) {
                    log.info("\"unassigned\" group: #" + id + " \"" + mUnassignedGroupName + "\"");
                    mUnassignedGroupRowID = id;
                }

                if ((mRestoredGroupName != null) && name.equals(mOtherGroupName)) {
                    log.info("\"other\" group: #" + id + " \"" + mOtherGroupName + "\"");
                    mOtherGroupRowID = id;
                }

                if ((mRestoredGroupName != null) && name.equals(mRestoredGroupName)) {
                    log.info("\"other\" group: #" + id + " \"" + mRestoredGroupName + "\"");
                    mRestoredGroupRowID = id;
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Restoring the GroupMembership table requires that the groups has already been restored. We also need to handle
     * persons, which do not have any group yet. Then assign them at least to the "unassigned" group.
     */
    protected void restoreGroupMembership() throws BackupException {

        Vector<ContentValues> groupMembershipToInsert = new Vector<ContentValues>();

        // All persons must be remmeberd. Not just all in restored groups.
        // Some persons are in no group. Then assign to other special group.
        Map<String, Vector<String>> personToGroups = getRestoredPersonIdToCurrentGroupIDs();

        // Example: a person in backup groups A and B gets three rows (restored, A, B). A person
        // only in A also gets three (restored, A, other). A person in no group gets two (restored,
        // unassigned). All rows go in a single bulkInsert.
        for (String personId : mRestoredPersonIDs) {

            // Assign to special group too.
            if (mRestoredGroupRowID != null) {
                groupMembershipToInsert.add(prepareGroupMembershipOfPerson(personId, mRestoredGroupRowID));
            } else {
                // This should not happen. There should always be a restored group ID available.
                throw new BackupInternalError("Undefined special  group.");
            }

            // Never null, because getRestoredPersonIdToCurrentGroupIDs puts an entry, possibly
            // empty, for every restored person.
            Vector<String> groupIds = personToGroups.get(personId);

            // Assign to special group if not in any other group.
            if (groupIds.isEmpty()) {
                groupMembershipToInsert.add(prepareGroupMembershipOfPerson(personId, mUnassignedGroupRowID));
            } else {
                for (String groupId : groupIds) {
                    groupMembershipToInsert.add(prepareGroupMembershipOfPerson(personId, groupId));
                }

                // Assign to "other" group if in only one group.
                if (groupIds.size() == 1) {
                    groupMembershipToInsert.add(prepareGroupMembershipOfPerson(personId, mOtherGroupRowID));
                }
            }
        }

        // insert everything
        ContentValues[] values =
                groupMembershipToInsert.toArray(new ContentValues[groupMembershipToInsert.size()]);

        ContentResolver cr = mContext.getContentResolver();
        Uri uri = Contacts.GroupMembership.CONTENT_URI;

        try {
            cr.bulkInsert(uri, values);
        } catch (IllegalArgumentException e) {
            throw new BackupDatabaseWriteException(uri, e);
        } catch (SQLiteException e) {
            throw new BackupDatabaseWriteException(uri, e);
        } catch (UnsupportedOperationException e) {
            throw new BackupDatabaseWriteException(uri, e);
        }
    }

    private Map<String, Vector<String>> getRestoredPersonIdToCurrentGroupIDs() throws BackupException {

        Map<String, Vector<String>> personToGroups = new HashMap<String, Vector<String>>();

        // Builds current group IDs for each restored person by going current ID, then backup ID,
        // then backup group IDs, then group name, then current group ID. It throws if a backup
        // group has no recorded name or no current group carries that name.
        for (String personId : mRestoredPersonIDs) {

            Vector<String> groups = new Vector<String>();
            personToGroups.put(personId, groups);

            // We need to have the person ID of the backup to handle the group membership.
            String backupPersonId = mCurrentPersonIdToBackup.get(personId);

            // The group membership info has not been recorded, do nothing.
            if (!mBackupPersonIdToGroupIDs.containsKey(backupPersonId)) {
                continue;
            }

            // If the group membership info is empty, do nothing.
            Vector<String> backupGroups = mBackupPersonIdToGroupIDs.get(backupPersonId);
            if (backupGroups.isEmpty()) {
                continue;
            }

            // Now iterate over all groups.
            for (String groupId : backupGroups) {
                // Resolve the name.
                String groupName = mBackupGroupIdToName.get(groupId);
                if (groupName == null) {
                    throw new BackupInternalError("Missing backup group name definition.");
                }

                // Resolve the name to the current ID.
                String currentId = mCurrentGroupNameToID.get(groupName);

                if (currentId == null) {
                    throw new BackupInternalError("Missing group to restore membership of \"" + groupName + "\"");
                }

                // Add the group ID to the needed list.
                groups.add(currentId);
            }
        }

        return personToGroups;
    }

    private ContentValues prepareGroupMembershipOfPerson(String personID, String groupID) throws BackupException {

        ContentValues groupMembershipData = new ContentValues();

        // Set the corresponding data
        groupMembershipData.put(Contacts.GroupMembership.PERSON_ID, personID);
        groupMembershipData.put(Contacts.GroupMembership.GROUP_ID, groupID);

        return groupMembershipData;
    }

    /**
     * Prepare a few auxiliary groups we need. The group 'Restored Contacts' is thought for (may be) overwrite entries
     * with the ID and then restore all contacts in these groups. The group 'Unassigned' is thought for unasigned
     * contacts of the temporary added restored contacts. The group 'Other' is used for all contacts in only one group.
     * 
     */
    private void prepareAuxiliaryGroups() throws BackupException {

        mUnassignedGroupName =
                mContext.getResources().getString(R.string.libbackup_group_name_unassigned_contacts);
        mUnassignedGroupNote =
                mContext.getResources().getString(R.string.libbackup_group_note_unassigned_contacts);

        mOtherGroupName = mContext.getResources().getString(R.string.libbackup_group_name_other_contacts);
        mOtherGroupNote = mContext.getResources().getString(R.string.libbackup_group_note_other_contacts);

        mRestoredGroupName = mContext.getResources().getString(R.string.libbackup_group_name_restored_contacts);
        mRestoredGroupNote = mContext.getResources().getString(R.string.libbackup_group_note_restored_contacts);

        // Append time stamp. This is needed if we restore multiple version. So each restore can uniquely point to
        // the restored contacts or to its others contacts.
        Time now = new Time();

        now.set(System.currentTimeMillis());

        // format3339(true) formats the date only (YYYY-MM-DD). All restores on the same day
        // therefore share the same three names, and later runs find and reuse the groups instead
        // of creating new ones.
        mUnassignedGroupName += "_" + now.format3339(true);
        mOtherGroupName += "_" + now.format3339(true);
        mRestoredGroupName += "_" + now.format3339(true);

        // Reupdate the mapping in case the special groups already have been defined.
        updateCurrentGroupIdMapping(Contacts.GroupsColumns.NAME + " = \"" + mUnassignedGroupName + "\" OR "
                + Contacts.GroupsColumns.NAME + " = \"" + mOtherGroupName + "\" OR " + Contacts.GroupsColumns.NAME
                + " = \"" + mRestoredGroupName + "\"");

        ensureAuxiliaryGroupExist(mUnassignedGroupName, mUnassignedGroupNote);
        ensureAuxiliaryGroupExist(mOtherGroupName, mOtherGroupNote);
        ensureAuxiliaryGroupExist(mRestoredGroupName, mRestoredGroupNote);

        // Reupdate the mapping again.
        updateCurrentGroupIdMapping(Contacts.GroupsColumns.NAME + " = \"" + mUnassignedGroupName + "\" OR "
                + Contacts.GroupsColumns.NAME + " = \"" + mOtherGroupName + "\" OR " + Contacts.GroupsColumns.NAME
                + " = \"" + mRestoredGroupName + "\"");
    }

    private void prepareCurrentPersonToGroupMapping() throws BackupException {

        mCurrentPersonIdToGroupIDs.clear();

        // Read the current group memberships.
        Uri groupMembershipUri = Contacts.GroupMembership.CONTENT_URI;

        ContentResolver cr = mContext.getContentResolver();
        Cursor groupMemberships = null;

        try {
            groupMemberships = cr.query(groupMembershipUri, null, null, null, null);
        } catch (IllegalArgumentException e) {
            // Ignored
        } catch (SQLiteException e) {
            // Ignored
        } catch (UnsupportedOperationException e) {
            // Ignored
        }
        // If no cursor, then no data.
        int count = groupMemberships != null ? groupMemberships.getCount() : 0;

        if (count > 0) {

            groupMemberships.moveToFirst();

            // Iterate over the cursor and collect the groups of each person
            do {
                // Iterate over the cursor, and for each entry
                String group = groupMemberships.getString(groupMemberships
                        .getColumnIndex(Contacts.GroupMembership.GROUP_ID));

                String person = groupMemberships.getString(groupMemberships
                        .getColumnIndex(Contacts.GroupMembership.PERSON_ID));

                // Add the group
                if (!mCurrentPersonIdToGroupIDs.containsKey(person)) {
                    mCurrentPersonIdToGroupIDs.put(person, new Vector<String>());
                }
                Vector<String> groups = mCurrentPersonIdToGroupIDs.get(person);
                // This should never happen with valid data.
                if (groups == null) {
                    throw new BackupInternalError("Unexpected Error creating current croup mapping.");
                }

                groups.add(group);

            } while (groupMemberships.moveToNext());
        }

        if (groupMemberships != null) {
            groupMemberships.close();
        }
    }

    private void prepareCurrentPeopleToIDs() throws BackupException {
        // Read the current persons.
        Uri peopleUri = Contacts.People.CONTENT_URI;

        ContentResolver cr = mContext.getContentResolver();
        Cursor people = null;

        try {
            people = cr.query(peopleUri, null, null, null, null);
        } catch (IllegalArgumentException e) {
            // Ignored
        } catch (SQLiteException e) {
            // Ignored
        } catch (UnsupportedOperationException e) {
            // Ignored
        }

        // If no cursor, then no data.
        int count = people != null ? people.getCount() : 0;

        if (count > 0) {

            people.moveToFirst();

            // Iterate over the cursor and map the first ID of each name
            do {
                // Iterate over the cursor, and for each entry
                String id = people.getString(people.getColumnIndex(Contacts.People._ID));
                String name = people.getString(people.getColumnIndex(Contacts.People.NAME));

                // The first ID per name wins, and later people with the same name are ignored.
                // HashMap accepts a null key, so nameless persons are mapped too.
                if (!mCurrentPersonNameToIDs.containsKey(name)) {
                    mCurrentPersonNameToIDs.put(name, id);
                }
            } while (people.moveToNext());
        }

        if (people != null) {
            people.close();
        }
    }

    protected ContentValues preparePeopleDataRowValues(Uri uri, ContentValues values, String personIdColumn) {

        String backuPersonId = values.getAsString(personIdColumn);
        // Returns null when the person was not restored (filtered out, failed, or -1). Otherwise
        // the passed values are changed in place and returned.
        String currentPersonId = mBackupPersonIdToCurrent.get(backuPersonId);

        // The person is not a restored one and therefore not required.
        if (currentPersonId == null) {
            log.info("Skipping entry in " + uri.toString() + " since there is no matching person "
                    + backuPersonId);
            return null;
        }

        // Update the person ID column with the current numer.
        values.put(personIdColumn, currentPersonId);

        // If the table set an _ID field, remove it now since no conflict allowed.
        values.remove(Contacts.Phones._ID);

        return values;
    }

    boolean isBackupPersonInAListedGroup(String backupPersonId, Vector<String> currentGroupIDList) throws BackupException {

        // This should never happen, because this method is only called if the list has actually been created.
        if (currentGroupIDList == null) {
            // Null means the list for the current mode was never built.
            throw new BackupInternalError("Missing list of selected/synced groups.");
        }

        // There might not any group information of this entry.
        Vector<String> backupGroupIDList = mBackupPersonIdToGroupIDs.get(backupPersonId);

        // If no list, does not matter.
        if (backupGroupIDList == null) {
            // A person without memberships yields false. Such a person is restored in the
            // non-synced mode and skipped in the selected mode.
            return false;
        }

        // Need the current group names of the backup group IDs.
        for (String backupGroupID : backupGroupIDList) {

            String backupGroupName = mBackupGroupIdToName.get(backupGroupID);

            // This should never happen.
            if (backupGroupName == null) {
                // Missing group information. Cannot determine if in the list.
                return false;
            }

            // Translate each such group to the current ID.
            String currentGroupID = mCurrentGroupNameToID.get(backupGroupName);

            // If not group role was given during verify, the group does not matter at all.
            if (currentGroupID == null) {
                // Groups absent from the current database are ignored.
                continue;
            }

            // Is the current ID in the list of selected or sync'ed groups?
            if (currentGroupIDList.contains(currentGroupID)) {
                return true;
            }
        }

        return false;
    }

    boolean isCurrentPersonInAListedGroup(String currentPersonID, Vector<String> currentGroupIDList) throws BackupException {

        // This should never happen, because this method is only called if the list has actually been created.
        if (currentGroupIDList == null) {
            throw new BackupInternalError("Missing list of selected/synced groups.");
        }

        // There might not any group information of this entry.
        Vector<String> currentPersonGroupIDList = mCurrentPersonIdToGroupIDs.get(currentPersonID);

        // If no list, does not matter.
        if (currentPersonGroupIDList == null) {
            // A current person without memberships yields false, so it is removed in by-group
            // mode.
            return false;
        }

        // Is the current ID in the list of selected or sync'ed groups?
        for (String currentPersonGroupID : currentPersonGroupIDList) {
            if (currentGroupIDList.contains(currentPersonGroupID)) {
                return true;
            }
        }

        return false;
    }

    class GroupMembershipRowVerifier extends SimpleRowVerifier {
        GroupMembershipRowVerifier(String[] columns) {
            super(columns);
        }

        @Override
        public boolean verifyRowValues(Context context, Uri uri, ContentValues values) throws BackupException {

            String backupGroupId = values.getAsString(Contacts.GroupMembership.GROUP_ID);
            String backupPersonId = values.getAsString(Contacts.GroupMembership.PERSON_ID);

            // The data must contain both fields.
            if ((backupGroupId == null) || (backupPersonId == null)) {
                return false;
            }

            log.info("Handle backup groupmembership: #" + backupPersonId + " in  #" + backupGroupId);

            if (!mBackupPersonIdToGroupIDs.containsKey(backupPersonId)) {
                mBackupPersonIdToGroupIDs.put(backupPersonId, new Vector<String>());
            }

            // Duplicate membership rows are appended twice.
            mBackupPersonIdToGroupIDs.get(backupPersonId).add(backupGroupId);

            return super.verifyRowValues(context, uri, values);
        }
    }

    class GroupsRowVerifier extends SimpleRowVerifier {
        public GroupsRowVerifier(String[] columns) {
            super(columns);
        }

        @Override
        public boolean verifyRowValues(Context context, Uri uri, ContentValues values) {

            String _id = values.getAsString(Contacts.Groups._ID);
            String name = values.getAsString(Contacts.GroupsColumns.NAME);
            String systemId = values.getAsString(Contacts.GroupsColumns.SYSTEM_ID);

            log.info("Handle backup group: #" + _id + " \"" + name + "\"");

            // A later row with the same ID overwrites the name, and the last system group seen
            // wins. Returns true without calling super, so group rows always pass.
            mBackupGroupIdToName.put(_id, name);

            if (systemId != null) {
                mBackupSystemGroupID = _id;
            }

            return true;
        }
    }

    class GroupsRowRestorer extends SimpleRowRestorer {
        GroupsRowRestorer(String[] columns) {

            super(columns);
        }

        // Add other handling for this special group type.
        // That is, for example, skip certain groups, e.g. system.
        @Override
        public Uri restoreRowValues(ContentResolver cr, Uri uri, ContentValues values) throws BackupException {

            Uri restoredRowUri = null;

            // Load the groups and restore them.
            String backupId = values.getAsString(Contacts.Groups._ID);
            String groupName = values.getAsString(Contacts.Groups.NAME);
            String systemGroup = values.getAsString(Contacts.Groups.SYSTEM_ID);

            log.info("Handle backup group: #" + backupId + " \"" + groupName + "\"");

            // System groups and groups which already exist are not restored.
            if ((systemGroup == null) && (!mCurrentGroupNameToID.containsKey(groupName))) {
                // The database assigns a new ID. The old backup ID stays reachable by name through
                // mBackupGroupIdToName.
                values.remove(Contacts.Groups._ID);

                restoredRowUri = super.restoreRowValues(cr, uri, values);

                // Doing the DB query helps to detect the group.
                updateCurrentGroupIdMapping(Contacts.GroupsColumns.NAME + " = "
                        + DatabaseUtils.sqlEscapeString(String.valueOf(groupName)));
            }
            return restoredRowUri;
        }
    }

    class PeopleRowRestorer extends SimpleRowRestorer {
        public PeopleRowRestorer(String[] keys) {
            super(keys);
        }

        @Override
        public Uri restoreRowValues(ContentResolver cr, Uri uri, ContentValues values) throws BackupException {

            String backupId = values.getAsString(Contacts.People._ID);

            // The ID will be set by the database.
            values.remove(Contacts.People._ID);

            // If the group is a synced one, there is no need for a contact backup.
            if (mRestoreGroupMode == RESTORE_GROUP_MODE_NONSYNCED_GROUPS) {
                // Skip restore of persons in certain groups.
                if (isBackupPersonInAListedGroup(backupId, mSyncedGroupIDs)) {
                    log.info("Skip restoring person " + backupId + " since it is in a synced group.");
                    return null;
                }
            }

            if (mRestoreGroupMode == RESTORE_GROUP_MODE_SELECTED_GROUPS) {
                // Skip restore of person not in certain groups.
                if (!isBackupPersonInAListedGroup(backupId, mSelectRestoreCurrentGroupIDs)) {
                    log.info("Skip restoring person " + backupId + " since it is not in a selected group.");
                    return null;
                }
            }

            String currentPersonId = null;

            // No restore of duplicate entries. Which means, one should not restore duplicate rows.
            // Instead one should overwrite them. It cannot be detected if a person already exists.
            // Therefore an additional cursor over all persons is used.

            if (mRestoreEntryMode == RESTORE_ENTRY_MODE_AVOID_DUPLICATES) {

                String personName = values.getAsString(Contacts.People.NAME);

                // Names must match exactly. A backup person without a name matches the first
                // current person without a name.
                if (mCurrentPersonNameToIDs.containsKey(personName)) {
                    currentPersonId = mCurrentPersonNameToIDs.get(personName);
                }
            }

            Uri restoredRowUri = null;

            // There is no such person, or no need to avoid duplicates. Then really add it.
            if (currentPersonId == null) {
                // On a null result the person gets no mapping, so its dependent rows are skipped
                // as well.
                restoredRowUri = super.restoreRowValues(cr, uri, values);

                // If for some reason the person could not be restored, we can silently skip it.
                if (restoredRowUri == null) {
                    return null;
                }
            } else {
                try {
                    // There is such a person. So overwrite this entry, if not asked to append duplicates.
                    restoredRowUri = Uri.withAppendedPath(uri, currentPersonId);

                    // Exactly one row must change. Any other count is raised as
                    // UnsupportedOperationException so the catch below wraps it like any other
                    // write failure.
                    if (cr.update(restoredRowUri, values, null, null) != 1) {
                        // This can only happen if the data is inconsistent.
                        throw new UnsupportedOperationException();
                    }
                } catch (IllegalArgumentException e) {
                    throw new BackupDatabaseWriteException(uri, e);
                } catch (SQLiteException e) {
                    throw new BackupDatabaseWriteException(uri, e);
                } catch (UnsupportedOperationException e) {
                    throw new BackupDatabaseWriteException(uri, e);
                }
            }

            // Convert the restored URI back to a real ID.
            String restoredId = restoredRowUri.getLastPathSegment();

            // If ID equals -1, person cannot be used.
            if (restoredId.equals("-1")) {
                return null;
            }

            // Map IDs.
            mBackupPersonIdToCurrent.put(backupId, restoredId);
            mCurrentPersonIdToBackup.put(restoredId, backupId);

            // Remember person added.
            mRestoredPersonIDs.add(restoredId);

            return restoredRowUri;
        }
    }

    class PeopleDataRowRestorer extends SimpleRowRestorer {
        protected final String mPersonIdColumn;

        public PeopleDataRowRestorer(String personIdColumn, String[] keys) {
            super(keys);
            mPersonIdColumn = personIdColumn;
        }

        @Override
        public Uri restoreRowValues(ContentResolver cr, Uri uri, ContentValues values) throws BackupException {

            // The column name is the one given to the constructor, "person" for every table
            // registered here.
            values = preparePeopleDataRowValues(uri, values, mPersonIdColumn);

            // If nothing to insert, just ignore it.
            if (values == null) {
                return null;
            }

            // Skip the updates and write data as-is.
            return super.restoreRowValues(cr, uri, values);
        }
    }

    /**
     * Restore the photos information of restored persons only.
     * 
     */
    class PhotosRowUpdater extends SimpleRowUpdater {
        public PhotosRowUpdater(String[] keys) {
            super(keys);
        }

        @Override
        public Uri restoreRowValues(ContentResolver cr, Uri uri, ContentValues values) throws BackupException {

            // Read before the remap so the log shows the backup person ID.
            String personId = values.getAsString(Contacts.Photos.PERSON_ID);

            values = preparePeopleDataRowValues(uri, values, Contacts.Photos.PERSON_ID);

            // If nothing to insert, just ignore it.
            if (values == null) {
                return null;
            }

            byte[] data = values.getAsByteArray(Contacts.Photos.DATA);

            // Photo rows without data are skipped even when the person was restored.
            if (data == null) {
                log.info("Skipping entry in " + uri.toString() + " since there is no photo for person "
                        + personId);
                return null;
            }

            // Skip the updates and write data as-is.
            return super.restoreRowValues(cr, uri, values);
        }
    }

    class PeopleRowRemover extends SimpleRowRemover {
        public PeopleRowRemover() {
        }

        @Override
        public void removeRow(Context context, Uri uri) throws BackupException {

            // REMOVEMODE_KEEP_ALL is the default, so nothing is removed unless the mode changes.
            // Unknown modes also remove nothing.
            if (mRemoveMode == REMOVEMODE_KEEP_ALL) {
                return;
            }

            if (mRemoveMode == REMOVEMODE_CLEANUP) {
                super.removeRow(context, uri);
                return;
            }

            // In by-group mode, persons in a listed group are kept and all others removed.
            // RESTORE_GROUP_MODE_ALL removes every person.
            if (mRemoveMode == REMOVEMODE_BY_GROUP) {
                if (mRestoreGroupMode == RESTORE_GROUP_MODE_NONSYNCED_GROUPS) {
                    String currentPersonId = uri.getLastPathSegment();

                    if (isCurrentPersonInAListedGroup(currentPersonId, mSyncedGroupIDs)) {
                        log.info("Skip removing person " + currentPersonId + " since it is in a synced group.");
                        return;
                    }

                    super.removeRow(context, uri);
                    return;
                }

                if (mRestoreGroupMode == RESTORE_GROUP_MODE_SELECTED_GROUPS) {
                    String currentPersonId = uri.getLastPathSegment();

                    if (isCurrentPersonInAListedGroup(currentPersonId, mSelectRestoreCurrentGroupIDs)) {
                        log.info("Skip removing person " + currentPersonId + " since it is not in a selected group.");
                        return;
                    }

                    super.removeRow(context, uri);
                    return;
                }

                // The user does not want to keep anything.
                if (mRestoreGroupMode == RESTORE_GROUP_MODE_ALL) {
                    super.removeRow(context, uri);
                    return;
                }

            }
        }
    }

}
