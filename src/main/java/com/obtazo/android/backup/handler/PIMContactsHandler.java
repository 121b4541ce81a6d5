/*
 * Backs up and restores the device's contacts provider rows for local contacts and one sync
 * account type, as a flat sequence of untagged protobuf primitives. backup writes five sections in
 * a fixed order: the accounts of that type, raw contacts, groups, data rows and settings. restore
 * reads them back in the same order, so every field written must be read by the matching step with
 * the same encoding. Data row payloads pass through a processor chosen by MIME type, falling back
 * to a generic typed encoding. Restore deletes matching rows, reinserts them and remaps old raw
 * contact and group IDs to the new ones.
 */
package com.obtazo.android.backup.handler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.util.Log;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.Globals;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.task.BackupRestoreStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PIMContactsHandler implements BackupHandler {
	public static final String NAME = "PIMContacts";

	/**
	 * Filled with an account name and type; used to update the Settings row of a newly added
	 * account.
	 */
	private static final String sAccountSelection = RawContacts.ACCOUNT_NAME + "=?" + " AND " + RawContacts.ACCOUNT_TYPE + "=?";
	/**
	 * Extends the account match with the group system ID; restore uses it to find whether that
	 * system group already exists for the account.
	 */
	private static final String sSystemIDSelection = RawContacts.ACCOUNT_NAME + "=?" + " AND " + RawContacts.ACCOUNT_TYPE + "=?" + " AND " + Groups.SYSTEM_ID + "=?";
	/**
	 * Column order fixes the cursor indexes read in backup. Index 0 is the raw contact ID that
	 * later drives the data query, and the write order that follows must match the read order in
	 * restore.
	 */
	private static final String[] projectionRawContactMetaInfo = new String[] { RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.AGGREGATION_MODE, RawContacts.DELETED, RawContacts.TIMES_CONTACTED, RawContacts.LAST_TIME_CONTACTED, RawContacts.STARRED, RawContacts.CUSTOM_RINGTONE, RawContacts.SEND_TO_VOICEMAIL, RawContacts.SOURCE_ID, RawContacts.VERSION, RawContacts.DIRTY, RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.SYNC3, RawContacts.SYNC4, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE };
	/**
	 * Indexes 0 to 5 are row metadata, 6 to 20 are DATA1 to DATA15, and 21 to 24 are SYNC1 to
	 * SYNC4. Processors are handed index 6 and count from it, so inserting a column here shifts
	 * every processor.
	 */
	private static final String[] projectionRawContactData = new String[] { Data._ID, Data.MIMETYPE, Data.RAW_CONTACT_ID, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY, Data.DATA_VERSION, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15, Data.SYNC1, Data.SYNC2, Data.SYNC3, Data.SYNC4 };
	private static final String[] projectionGroups = new String[] { Groups._ID, Groups.TITLE, Groups.NOTES, Groups.SYSTEM_ID, Groups.GROUP_VISIBLE, Groups.DELETED, Groups.SHOULD_SYNC, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE };
	/**
	 * Backup writes all seven columns, but restore keeps only the account, SHOULD_SYNC and
	 * UNGROUPED_VISIBLE.
	 */
	private static final String[] projectionSettings = new String[] { Settings.ACCOUNT_NAME, Settings.ACCOUNT_TYPE, Settings.SHOULD_SYNC, Settings.UNGROUPED_VISIBLE, Settings.ANY_UNSYNCED, Settings.UNGROUPED_COUNT, Settings.UNGROUPED_WITH_PHONES };

	/**
	 * Maps a MIME type to the processor for its data payload. A type with no entry uses
	 * defaultProcessor on both backup and restore, so both sides pick the same encoding for the
	 * same MIME type.
	 */
	private static HashMap<String, BackupProcessor> backupProcessors = new HashMap<String, BackupProcessor>();
	private static DefaultProcessor defaultProcessor = new DefaultProcessor();

	private Context mContext = null;
	/**
	 * WHERE clause matching rows with no account type or with mAccountType. It is built once in
	 * the constructor and shared by every backup query and every restore delete.
	 */
	private String SELECTION_ACCOUNTTYPES;
	private String mAccountType = "";

	/**
	 * Reads the account type from the application meta-data, then builds SELECTION_ACCOUNTTYPES
	 * from it. If the meta-data bundle itself is absent, the lookup throws; that is logged and
	 * mAccountType stays empty. For type t the selection becomes account_type IS NULL OR
	 * account_type='t'.
	 */
	public PIMContactsHandler(Context context) {
		mContext = context;

		try {
			// If the meta-data entry is missing, mAccountType stays as "", and the
			// selection below still matches rows with no account type.
			String accountType = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.obtazo.android.sync.account_type");
			if (null != accountType)
				mAccountType = accountType;
			Log.i(getClass().getSimpleName(), "Backing up contacts data for account type \"" + mAccountType + "\"");
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "ERROR reading sync account type from meta-data. " + "Did you forget to define \"com.obtazo.android.sync.account_type\" in AndroidManifest.xml?");
			e.printStackTrace();
		}

		SELECTION_ACCOUNTTYPES = RawContacts.ACCOUNT_TYPE + " IS NULL OR " + RawContacts.ACCOUNT_TYPE + "='" + mAccountType + "'";
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getNameResId() {
		return R.string.libbackup_handler_pim_contacts;
	}

	@Override
	public String getLocalizedName() {
		return BackupHandler.Helper.getLocalizedName(this, mContext);
	}

	@Override
	public int getVersion() {
		return 1;
	}

	/**
	 * ContactsContract arrived with API level 5 (ECLAIR), so both backup and restore require at
	 * least that SDK.
	 */
	public boolean isSupported() {
		return Globals.SDK_VERSION >= Build.VERSION_CODES.ECLAIR;
	}

	@Override
	public boolean isBackupSupported() throws BackupException {
		return isSupported();
	}

	@Override
	public boolean isRestoreSupported() throws BackupException {
		return isSupported();
	}

	/**
	 * Only the row ID is needed to test whether a matching system group exists.
	 */
	private static final String[] projectionGroupID = new String[] { Groups._ID };

	/**
	 * Nothing to prepare; restore deletes the existing rows itself before inserting.
	 */
	@Override
	public void prepareRestore(ProgressHandler handler) throws BackupException {
	}

	/**
	 * Reads nothing from input and performs no checks.
	 */
	@Override
	public void verify(CodedInputStream input, ProgressHandler handler) throws BackupException {
	}

	/**
	 * Creates the account. Only when AccountManager reports it as newly added does it make the
	 * account syncable with automatic sync for the contacts authority and set its ungrouped
	 * contacts visible. An account that addAccountExplicitly refuses, such as an existing one,
	 * gets none of these steps.
	 */
	private static void addAccountImpl(Context context, String name, String type) {
		Account account = new Account(name, type);
		if (AccountManager.get(context).addAccountExplicitly(account, "nopasswd", null)) {
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

			// Make ungrouped contacts of the account visible.
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			ContentValues options = new ContentValues();
			options.put(Settings.UNGROUPED_VISIBLE, true);
			// Tries to update an existing Settings row for the account first.
			operationList.add(ContentProviderOperation.newUpdate(Settings.CONTENT_URI).withValues(options).withSelection(sAccountSelection, new String[] { account.name, account.type }).build());
			boolean done = false;
			try {
				ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
				// Counts as done only when the single operation updated exactly one row. Zero rows
				// or an exception both fall through to the insert below.
				done = (results.length == 1 && results[0] != null && results[0].count.intValue() == 1);
			} catch (Exception e) {
				Log.e(PIMContactsHandler.class.getSimpleName(), "failed to update the settings for account: " + account.name, e);
			}

			// Couldn't update it, so insert it.
			if (!done) {
				// Reuses options, so the inserted row carries UNGROUPED_VISIBLE plus the account
				// name and type.
				options.put(Settings.ACCOUNT_NAME, account.name);
				options.put(Settings.ACCOUNT_TYPE, account.type);
				if (context.getContentResolver().insert(Settings.CONTENT_URI, options) == null) {
					Log.e(PIMContactsHandler.class.getSimpleName(), "failed to insert the settings for account: " + account.name);
				}
			}
		}
	}

	/**
	 * Writes the account count, then each account's name and type; restoreAccounts reads exactly
	 * this layout. Only accounts of mAccountType are included.
	 */
	private void backupAccounts(CodedOutputStream output, ProgressHandler handler) throws IOException {
		AccountManager accountManager = (AccountManager) mContext.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = accountManager.getAccountsByType(mAccountType);
		output.writeInt32NoTag(accounts.length);
		for (Account account : accounts) {
			output.writeStringNoTag(account.name);
			output.writeStringNoTag(account.type);
		}
	}

	/**
	 * Reads the block written by backupAccounts and passes each name and type pair to
	 * addAccountImpl, in the order they were written.
	 */
	private void restoreAccounts(CodedInputStream input, ProgressHandler handler) throws IOException {
		int count = input.readInt32();
		for (int i = 0; i < count; ++i) {
			String name = input.readString();
			String type = input.readString();
			addAccountImpl(mContext, name, type);
		}
	}

	/**
	 * Writes the sections in order, each prefixed by its row count. Cursor c is reused by every
	 * section: the previous cursor is closed before each new query, and the finally block closes
	 * the last one. When the progress handler returns false, the method returns and the stream
	 * ends after the current row. IO errors are wrapped in BackupIOException.
	 */
	@Override
	public void backup(CodedOutputStream output, ProgressHandler handler) throws BackupException {
		Cursor c = null;
		// Comma-separated raw contact IDs, used to restrict the data query to the contacts written
		// in this section.
		StringBuffer rawContactIDs = new StringBuffer();
		BackupRestoreStatus status = handler.getProgressStatus();
		try {
			{// for account backup
				backupAccounts(output, handler);
			}

			{// for backup RawContacts.CONTENT_URI
				c = mContext.getContentResolver().query(RawContacts.CONTENT_URI, projectionRawContactMetaInfo, SELECTION_ACCOUNTTYPES, null, null);
				// Row count first, so restore knows how many fixed-layout records follow.
				output.writeInt32NoTag(c.getCount());
				int count = 0;
				while (c.moveToNext()) {
					// Column 0 is _ID. For IDs 12 and 15 the list grows to 12,15.
					long rawContactID = c.getLong(0);
					output.writeInt64NoTag(rawContactID);
					if (rawContactIDs.length() > 0) {
						rawContactIDs.append(',');
					}
					rawContactIDs.append(String.valueOf(rawContactID));
					// CONTACT_ID; restore reads it and discards it.
					output.writeInt64NoTag(c.getLong(1));
					output.writeInt32NoTag(c.getInt(2));
					output.writeInt32NoTag(c.getInt(3));
					output.writeInt32NoTag(c.getInt(4));
					output.writeInt64NoTag(c.getLong(5));
					output.writeInt32NoTag(c.getInt(6));
					// Nullable text columns go through writeString, which writes null as an empty
					// string.
					writeString(output, c.getString(7));
					output.writeInt32NoTag(c.getInt(8));
					writeString(output, c.getString(9));
					// VERSION is written here; restore reads it back and discards it.
					output.writeInt32NoTag(c.getInt(10));
					output.writeInt32NoTag(c.getInt(11));
					writeString(output, c.getString(12));
					writeString(output, c.getString(13));
					writeString(output, c.getString(14));
					writeString(output, c.getString(15));
					writeString(output, c.getString(16));
					writeString(output, c.getString(17));

					// The second argument marks the section: 0 raw contacts, 1 groups, 2 data, 3
					// settings. restore reports the same values.
					status.setHandlerLocalProgress(4, 0, c.getCount(), count++);
					if (!handler.onProgress(status))
						return;
				}
			}

			// With no raw contacts, nothing is written after the raw contact count. restore then
			// reads a count of 0 and stops before the groups.
			if (rawContactIDs.length() == 0)
				return;
			// For IDs 12 and 15 this yields raw_contact_id IN (12,15).
			StringBuffer selection = new StringBuffer().append(Data.RAW_CONTACT_ID).append(" IN ").append('(').append(rawContactIDs.toString()).append(')');

			{// for backup Groups.CONTENT_URI
				// Closes the raw contact cursor before c is reassigned.
				c.close();
				c = mContext.getContentResolver().query(Groups.CONTENT_URI, projectionGroups, SELECTION_ACCOUNTTYPES, null, null);
				output.writeInt32NoTag(c.getCount());
				int count = 0;
				while (c.moveToNext()) {
					// The old group ID is written so restore can remap memberships that reference
					// it.
					output.writeInt64NoTag(c.getLong(0));
					writeString(output, c.getString(1));
					writeString(output, c.getString(2));
					writeString(output, c.getString(3));
					output.writeInt32NoTag(c.getInt(4));
					output.writeInt32NoTag(c.getInt(5));
					output.writeInt32NoTag(c.getInt(6));
					writeString(output, c.getString(7));
					writeString(output, c.getString(8));

					status.setHandlerLocalProgress(4, 1, c.getCount(), count++);
					if (!handler.onProgress(status))
						return;
				}
			}

			{// for backup Data.CONTENT_URI
				c.close();
				// Selects only data rows belonging to the raw contacts written above.
				c = mContext.getContentResolver().query(Data.CONTENT_URI, projectionRawContactData, selection.toString(), null, null);
				output.writeInt32NoTag(c.getCount());
				int count = 0;
				while (c.moveToNext()) {
					output.writeInt64NoTag(c.getLong(0));
					String mime = c.getString(1);
					writeString(output, mime);
					long rawContactID = c.getLong(2);
					output.writeInt64NoTag(rawContactID);
					// IS_PRIMARY, IS_SUPER_PRIMARY and DATA_VERSION follow, at cursor indexes 3 to
					// 5.
					output.writeInt32NoTag(c.getInt(3));
					output.writeInt32NoTag(c.getInt(4));
					output.writeInt32NoTag(c.getInt(5));

					// The same lookup runs in restore, so a MIME type must map to the same
					// processor on both sides.
					BackupProcessor processor = backupProcessors.get(mime);
					if (processor == null)
						processor = defaultProcessor;

					Log.d("PIMContactsHandler", "rcid=" + rawContactID);
					Log.d("PIMContactsHandler", "mime=" + mime);
					// Index 6 is DATA1. The processor decides which of DATA1 to DATA15 it writes
					// and in which encoding.
					processor.backup(c, 6, output);

					// SYNC1 to SYNC4, at indexes 21 to 24, each written as a typed value that
					// restoreData reads back.
					backupData(c, 21, output);
					backupData(c, 22, output);
					backupData(c, 23, output);
					backupData(c, 24, output);

					status.setHandlerLocalProgress(4, 2, c.getCount(), count++);
					if (!handler.onProgress(status))
						return;
				}
			}

			{// for backup Settings.CONTENT_URI
				c.close();
				c = mContext.getContentResolver().query(Settings.CONTENT_URI, projectionSettings, SELECTION_ACCOUNTTYPES, null, null);
				output.writeInt32NoTag(c.getCount());
				int count = 0;
				while (c.moveToNext()) {
					writeString(output, c.getString(0));
					writeString(output, c.getString(1));
					output.writeInt32NoTag(c.getInt(2));
					output.writeInt32NoTag(c.getInt(3));
					// ANY_UNSYNCED, UNGROUPED_COUNT and UNGROUPED_WITH_PHONES are written here;
					// restore reads them and discards them.
					output.writeInt32NoTag(c.getInt(4));
					output.writeInt32NoTag(c.getInt(5));
					output.writeInt32NoTag(c.getInt(6));

					status.setHandlerLocalProgress(4, 3, c.getCount(), count++);
					if (!handler.onProgress(status))
						return;
				}
			}
		} catch (IOException e) {
			throw new BackupIOException(e);
		} finally {
			if (null != c)
				c.close();
		}
	}

	/**
	 * Type tags written before each value by backupData and read by restoreData. backupData itself
	 * emits only STRING_TYPE, NULL_TYPE and BLOB_TYPE.
	 */
	private static final int UNKNOWN_TYPE = -1;
	private static final int SHORT_TYPE = 1;
	private static final int INT_TYPE = 2;
	private static final int LONG_TYPE = 3;
	private static final int FLOAT_TYPE = 4;
	private static final int DOUBLE_TYPE = 5;
	private static final int STRING_TYPE = 6;
	private static final int BLOB_TYPE = 7;
	private static final int NULL_TYPE = 8;

	/**
	 * Writes a length prefix followed by the bytes. Null and empty arrays both become a single
	 * zero length, which readRawBytes turns into no value at all.
	 */
	private static void writeRawBytes(CodedOutputStream output, byte[] buffer) throws IOException {
		if (null == buffer || buffer.length == 0) {
			output.writeInt32NoTag(0);
		} else {
			output.writeInt32NoTag(buffer.length);
			output.writeRawBytes(buffer);
		}
	}

	/**
	 * Null and empty strings encode identically, so readString restores both as an absent key.
	 */
	public static void writeString(CodedOutputStream output, String string) throws IOException {
		if (null == string) {
			output.writeStringNoTag("");
		} else {
			output.writeStringNoTag(string);
		}
	}

	/**
	 * Encodes one cursor column with a leading type tag. Reading the column as a string succeeds
	 * for text, numbers and null. When getString throws, type stays UNKNOWN_TYPE and the column is
	 * written as BLOB_TYPE with its bytes. Example: a null column writes tag 8 only, while text a
	 * writes tag 6 followed by a.
	 */
	protected static void backupData(Cursor c, int index, CodedOutputStream output) throws IOException {
		int type = UNKNOWN_TYPE;
		String strData = null;
		try {
			strData = c.getString(index);
			type = (strData == null) ? NULL_TYPE : STRING_TYPE;
		} catch (Exception e) {
		}

		if (UNKNOWN_TYPE == type) {
			try {
				output.writeInt32NoTag(BLOB_TYPE);
				writeRawBytes(output, c.getBlob(index));
			} catch (IOException e) {
				throw e;
			}
		} else {
			try {
				output.writeInt32NoTag(type);
				if (strData != null) {
					Log.d("PIMContactsHandler", String.valueOf(index) + "=" + index);
					output.writeStringNoTag(strData);
				}
			} catch (IOException e) {
				throw e;
			}
		}
	}

	/**
	 * Reads a length prefix. A length of zero leaves key out of cv; otherwise the next length
	 * bytes are stored as a byte array.
	 */
	private static void readRawBytes(CodedInputStream input, ContentValues cv, String key) throws IOException {
		int length = input.readInt32();
		if (0 == length)
			return;
		cv.put(key, input.readRawBytes(length));
	}

	/**
	 * Stores the string only when it is non-empty, but returns it either way. Callers can
	 * therefore still test the raw value, as restore does with the group system ID and account.
	 */
	private static String readString(CodedInputStream input, ContentValues cv, String key) throws IOException {
		String value = input.readString();
		if (null != value && value.length() > 0) {
			cv.put(key, value);
		}

		return value;
	}

	/**
	 * Reads a type tag and its payload into cv under key. NULL_TYPE reads nothing and leaves key
	 * unset. BLOB_TYPE and any tag the switch does not name both read a length-prefixed byte
	 * block.
	 */
	protected static void restoreData(CodedInputStream input, ContentValues cv, String key) throws IOException {
		int type = input.readInt32();
		switch (type) {
		case SHORT_TYPE:
			cv.put(key, (short) input.readInt32());
			break;
		case INT_TYPE:
			cv.put(key, input.readInt32());
			break;
		case LONG_TYPE:
			cv.put(key, input.readInt64());
			break;
		case FLOAT_TYPE:
			cv.put(key, input.readFloat());
			break;
		case DOUBLE_TYPE:
			cv.put(key, input.readDouble());
			break;
		case STRING_TYPE: {
			String value = input.readString();
			Log.d("PIMContactsHandler", key + "=" + value);
			cv.put(key, value);
			break;
		}
		case NULL_TYPE:
			break;
		case BLOB_TYPE:
		default:
			readRawBytes(input, cv, key);
			break;
		}
	}

	/**
	 * Reads the sections in the order backup wrote them. The raw contacts, groups and settings of
	 * the selected account types are deleted before their sections are inserted, and all writes go
	 * through sync-adapter URIs. Raw contact and group IDs change on insert, so old-to-new maps
	 * fix up the references in data rows. On an IO error, rows already inserted stay in place.
	 */
	@Override
	public BackupHandler.RestoreResult restore(CodedInputStream input, ProgressHandler handler) throws BackupException {
		ContentResolver resolver = mContext.getContentResolver();
		int count = 0;
		BackupRestoreStatus status = handler.getProgressStatus();
		HashMap<Long, Long> oldToNewRawContactIdMap = new HashMap<Long, Long>();

		try {
			restoreAccounts(input, handler);

			// CALLER_IS_SYNCADAPTER makes the delete remove rows outright instead of only flagging
			// them as deleted.
			Uri rawContactsURI = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
			resolver.delete(rawContactsURI, SELECTION_ACCOUNTTYPES, null);

			// RawContacts
			ContentValues cv = new ContentValues();
			count = input.readInt32();
			for (int i = 0; i < count; ++i) {
				// The old ID is kept only as a map key; the value skipped next is CONTACT_ID.
				long oldRawContactId = input.readInt64();
				input.readInt64();

				cv.put(RawContacts.AGGREGATION_MODE, input.readInt32());
				cv.put(RawContacts.DELETED, input.readInt32());
				cv.put(RawContacts.TIMES_CONTACTED, input.readInt32());
				cv.put(RawContacts.LAST_TIME_CONTACTED, input.readInt64());
				cv.put(RawContacts.STARRED, input.readInt32());
				readString(input, cv, RawContacts.CUSTOM_RINGTONE);
				cv.put(RawContacts.SEND_TO_VOICEMAIL, input.readInt32());
				readString(input, cv, RawContacts.SOURCE_ID);
				// version is not restored
				input.readInt32();
				cv.put(RawContacts.DIRTY, input.readInt32());
				readString(input, cv, RawContacts.SYNC1);
				readString(input, cv, RawContacts.SYNC2);
				readString(input, cv, RawContacts.SYNC3);
				readString(input, cv, RawContacts.SYNC4);
				readString(input, cv, RawContacts.ACCOUNT_NAME);
				readString(input, cv, RawContacts.ACCOUNT_TYPE);

				Uri uri = resolver.insert(rawContactsURI, cv);
				// parseId takes the new ID from the returned URI; for a URI ending in /57 it
				// yields 57.
				long newRawContactId = ContentUris.parseId(uri);
				oldToNewRawContactIdMap.put(oldRawContactId, newRawContactId);
				cv.clear();
				status.setHandlerLocalProgress(4, 0, count, i);
				if (!handler.onProgress(status))
					return null;
			}
			// Mirrors backup, which writes nothing after an empty raw contact section.
			if (count == 0)
				return null;

			// Groups
			Uri groupsURI = Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
			resolver.delete(groupsURI, SELECTION_ACCOUNTTYPES, null);
			// Holds only the groups actually inserted. System groups that already exist are left
			// out, and that decides how memberships are handled below.
			HashMap<Long, Long> oldToNewGIDMap = new HashMap<Long, Long>();
			cv.clear();
			count = input.readInt32();
			for (int i = 0; i < count; ++i) {
				long oldGroupId = input.readInt64();
				readString(input, cv, Groups.TITLE);
				readString(input, cv, Groups.NOTES);
				// systemID is the raw value read, so an empty string means the group has no system
				// ID and is always inserted.
				String systemID = readString(input, cv, Groups.SYSTEM_ID);
				cv.put(Groups.GROUP_VISIBLE, input.readInt32());
				cv.put(Groups.DELETED, input.readInt32());
				cv.put(Groups.SHOULD_SYNC, input.readInt32());
				String accountName = readString(input, cv, Groups.ACCOUNT_NAME);
				String accountType = readString(input, cv, Groups.ACCOUNT_TYPE);
				boolean newSystemGroup = true;
				// A system group already present for the same account and system ID is kept as it
				// is and not inserted again.
				if (null != systemID && systemID.length() > 0) {
					Cursor c = resolver.query(groupsURI, projectionGroupID, sSystemIDSelection, new String[] { accountName, accountType, systemID }, null);
					while (c.moveToNext()) {
						newSystemGroup = false;
					}
					c.close();
				}
				if (newSystemGroup) {
					Uri uri = resolver.insert(groupsURI, cv);
					long gid = ContentUris.parseId(uri);
					oldToNewGIDMap.put(oldGroupId, gid);
				}
				status.setHandlerLocalProgress(4, 1, count, i);
				if (!handler.onProgress(status))
					return null;
			}

			// Data
			Uri dataURI = Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
			cv.clear();
			count = input.readInt32();
			for (int i = 0; i < count; ++i) {
				// The old data row ID is discarded; the inserted row gets a new one.
				input.readInt64();
				String mime = input.readString();
				cv.put(Data.MIMETYPE, mime);
				long oldRawContactID = input.readInt64();
				// Null when the row's raw contact was not in the raw contact section; such rows
				// are not inserted.
				Long newRawContactID = oldToNewRawContactIdMap.get(oldRawContactID);
				cv.put(Data.RAW_CONTACT_ID, newRawContactID);
				Log.d("PIMContactsHandler", "rcid=" + newRawContactID);
				Log.d("PIMContactsHandler", "mime=" + mime);
				cv.put(Data.IS_PRIMARY, input.readInt32());
				cv.put(Data.IS_SUPER_PRIMARY, input.readInt32());
				cv.put(Data.DATA_VERSION, input.readInt32());

				BackupProcessor processor = backupProcessors.get(mime);
				if (processor == null)
					processor = defaultProcessor;

				// The processor must consume exactly the bytes its backup side wrote, or every
				// later field is read out of alignment.
				processor.restore(input, cv);

				restoreData(input, cv, Data.SYNC1);
				restoreData(input, cv, Data.SYNC2);
				restoreData(input, cv, Data.SYNC3);
				restoreData(input, cv, Data.SYNC4);

				boolean shouldInsert = null != newRawContactID;
				// A group membership holds the old group ID in GROUP_ROW_ID, and getAsLong also
				// converts a value restored as a string. A mapped ID replaces it. A membership
				// whose group was not inserted, such as an existing system group, is inserted only
				// if cv carries GROUP_SOURCE_ID.
				if (GroupMembership.CONTENT_ITEM_TYPE.equals(mime)) {
					Long gid = cv.getAsLong(GroupMembership.GROUP_ROW_ID);
					Long newGroupID = oldToNewGIDMap.get(gid);
					if (null != newGroupID) {
						cv.put(GroupMembership.GROUP_ROW_ID, newGroupID.toString());
					} else {
						cv.remove(GroupMembership.GROUP_ROW_ID);
						shouldInsert = cv.containsKey(GroupMembership.GROUP_SOURCE_ID);
					}
				}
				if (shouldInsert)
					resolver.insert(dataURI, cv);
				cv.clear();
				status.setHandlerLocalProgress(4, 2, count, i);
				if (!handler.onProgress(status))
					return null;
			}

			// Settings
			Uri settingsURI = Settings.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
			cv.clear();
			// Existing settings rows for the selected account types are removed before the
			// backed-up ones are inserted.
			resolver.delete(settingsURI, SELECTION_ACCOUNTTYPES, null);
			count = input.readInt32();
			for (int i = 0; i < count; ++i) {
				readString(input, cv, Settings.ACCOUNT_NAME);
				readString(input, cv, Settings.ACCOUNT_TYPE);
				cv.put(Settings.SHOULD_SYNC, input.readInt32());
				cv.put(Settings.UNGROUPED_VISIBLE, input.readInt32());
				// The three values discarded are ANY_UNSYNCED, UNGROUPED_COUNT and
				// UNGROUPED_WITH_PHONES, in that order.
				input.readInt32();// ignore
				input.readInt32();// ignore
				input.readInt32();// ignore
				resolver.insert(settingsURI, cv);

				cv.clear();
				status.setHandlerLocalProgress(4, 3, count, i);
				if (!handler.onProgress(status))
					return null;
			}
		} catch (IOException e) {
			// Read errors are logged and reported to the caller. Rows inserted before the failure
			// remain.
			Log.e(PIMContactsHandler.class.getSimpleName(), "Restore failed.", e);
			throw new BackupIOException(e);
		}

		// Returns null on every path, including cancellation by the progress handler.
		return null;
	}

	/**
	 * Encodes one data row's payload, starting at the cursor index of DATA1, and decodes it into
	 * cv. restore must read the same fields, in the same order and encoding, that backup wrote.
	 */
	static interface BackupProcessor {
		void backup(Cursor c, int index, CodedOutputStream output) throws IOException;

		void restore(CodedInputStream input, ContentValues cv) throws IOException;
	}

	/**
	 * Writes DATA1 as a 64-bit integer and restores it as a long. That is the form the membership
	 * remapping in restore reads from GROUP_ROW_ID.
	 */
	static class GroupMembershipProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			output.writeInt64NoTag(c.getLong(index));
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			cv.put(Data.DATA1, input.readInt64());
		}
	}

	/**
	 * Writes DATA1 and DATA3 as strings and DATA2 as an int. The event, website, email, phone and
	 * nickname processors use the same layout.
	 */
	static class RelationProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			writeString(output, c.getString(index++));// DATA1
			output.writeInt32NoTag(c.getInt(index++));// DATA2
			writeString(output, c.getString(index));// DATA3
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			readString(input, cv, Data.DATA1);// DATA1
			cv.put(Data.DATA2, input.readInt32());// DATA2
			readString(input, cv, Data.DATA3);// DATA3
		}
	}

	static class EventProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			writeString(output, c.getString(index++));// DATA1
			output.writeInt32NoTag(c.getInt(index++));// DATA2
			writeString(output, c.getString(index));// DATA3
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			readString(input, cv, Data.DATA1);// DATA1
			cv.put(Data.DATA2, input.readInt32());// DATA2
			readString(input, cv, Data.DATA3);// DATA3
		}
	}

	static class WebsiteProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			writeString(output, c.getString(index++));// DATA1
			output.writeInt32NoTag(c.getInt(index++));// DATA2
			writeString(output, c.getString(index));// DATA3
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			readString(input, cv, Data.DATA1);// DATA1
			cv.put(Data.DATA2, input.readInt32());// DATA2
			readString(input, cv, Data.DATA3);// DATA3
		}
	}

	static class EmailProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			// 6-8
			writeString(output, c.getString(index++));// DATA1
			output.writeInt32NoTag(c.getInt(index++));// DATA2
			writeString(output, c.getString(index));// DATA3
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			// 6-8
			readString(input, cv, Data.DATA1);// DATA1
			cv.put(Data.DATA2, input.readInt32());// DATA2
			readString(input, cv, Data.DATA3);// DATA3
		}
	}

	static class PhoneProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			// 6-8
			writeString(output, c.getString(index++));// DATA1
			output.writeInt32NoTag(c.getInt(index++));// DATA2
			writeString(output, c.getString(index));// DATA3
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			// 6-8
			readString(input, cv, Data.DATA1);// DATA1
			cv.put(Data.DATA2, input.readInt32());// DATA2
			readString(input, cv, Data.DATA3);// DATA3
		}
	}

	/**
	 * Keeps only DATA15: index plus 14 moves from DATA1 at index 6 to DATA15 at index 20.
	 */
	static class PhotoProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			// 15
			writeRawBytes(output, c.getBlob(index + 14));// DATA15
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			// 15
			readRawBytes(input, cv, Data.DATA15);
		}
	}

	/**
	 * Writes DATA1 to DATA10, with DATA2 as an int and the rest as strings. DATA11 to DATA15 are
	 * not written and so are not restored.
	 */
	static class OrganizationProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			// 6-15
			writeString(output, c.getString(index++));// DATA1
			output.writeInt32NoTag(c.getInt(index++));// DATA2
			writeString(output, c.getString(index++));// DATA3
			writeString(output, c.getString(index++));// DATA4
			writeString(output, c.getString(index++));// DATA5
			writeString(output, c.getString(index++));// DATA6
			writeString(output, c.getString(index++));// DATA7
			writeString(output, c.getString(index++));// DATA8
			writeString(output, c.getString(index++));// DATA9
			writeString(output, c.getString(index++));// DATA10
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			// 6-15
			readString(input, cv, Data.DATA1);// DATA1
			cv.put(Data.DATA2, input.readInt32());// DATA2
			readString(input, cv, Data.DATA3);// DATA3
			readString(input, cv, Data.DATA4);// DATA4
			readString(input, cv, Data.DATA5);// DATA5
			readString(input, cv, Data.DATA6);// DATA6
			readString(input, cv, Data.DATA7);// DATA7
			readString(input, cv, Data.DATA8);// DATA8
			readString(input, cv, Data.DATA9);// DATA9
			readString(input, cv, Data.DATA10);// DATA10
		}
	}

	/**
	 * DATA4 is skipped on both sides: backup steps over its index, and restore reads only DATA5
	 * and DATA6 after DATA3.
	 */
	static class ImProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			// 6-11
			writeString(output, c.getString(index++));// DATA1
			output.writeInt32NoTag(c.getInt(index++));// DATA2
			writeString(output, c.getString(index++));// DATA3
			++index;// DATA4
			writeString(output, c.getString(index++));// DATA5
			writeString(output, c.getString(index++));// DATA6
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			// 6-11
			readString(input, cv, Data.DATA1);// DATA1
			cv.put(Data.DATA2, input.readInt32());// DATA2
			readString(input, cv, Data.DATA3);// DATA3
			readString(input, cv, Data.DATA5);// DATA5
			readString(input, cv, Data.DATA6);// DATA6
		}
	}

	static class NicknameProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			// 6-8
			writeString(output, c.getString(index++));// DATA1
			output.writeInt32NoTag(c.getInt(index++));// DATA2
			writeString(output, c.getString(index++));// DATA3
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			// 6-8
			readString(input, cv, Data.DATA1);// DATA1
			cv.put(Data.DATA2, input.readInt32());// DATA2
			readString(input, cv, Data.DATA3);// DATA3
		}
	}

	/**
	 * Writes only DATA1, as a string.
	 */
	static class NoteProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			// 6
			writeString(output, c.getString(index++));// DATA1
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			// 6
			readString(input, cv, Data.DATA1);// DATA1
		}
	}

	/**
	 * Writes DATA1 to DATA9, all as strings, DATA2 included.
	 */
	static class StructuredNameProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			// 6-14
			writeString(output, c.getString(index++));// DATA1
			writeString(output, c.getString(index++));// DATA2
			writeString(output, c.getString(index++));// DATA3
			writeString(output, c.getString(index++));// DATA4
			writeString(output, c.getString(index++));// DATA5
			writeString(output, c.getString(index++));// DATA6
			writeString(output, c.getString(index++));// DATA7
			writeString(output, c.getString(index++));// DATA8
			writeString(output, c.getString(index++));// DATA9
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			// 6-14
			readString(input, cv, Data.DATA1);// DATA1
			readString(input, cv, Data.DATA2);// DATA2
			readString(input, cv, Data.DATA3);// DATA3
			readString(input, cv, Data.DATA4);// DATA4
			readString(input, cv, Data.DATA5);// DATA5
			readString(input, cv, Data.DATA6);// DATA6
			readString(input, cv, Data.DATA7);// DATA7
			readString(input, cv, Data.DATA8);// DATA8
			readString(input, cv, Data.DATA9);// DATA9
		}
	}

	/**
	 * Same field layout as the organization processor: DATA2 as an int, and the other DATA columns
	 * up to DATA10 as strings.
	 */
	static class StructuredPostalProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			// 6-15
			writeString(output, c.getString(index++));// DATA1
			output.writeInt32NoTag(c.getInt(index++));// DATA2
			writeString(output, c.getString(index++));// DATA3
			writeString(output, c.getString(index++));// DATA4
			writeString(output, c.getString(index++));// DATA5
			writeString(output, c.getString(index++));// DATA6
			writeString(output, c.getString(index++));// DATA7
			writeString(output, c.getString(index++));// DATA8
			writeString(output, c.getString(index++));// DATA9
			writeString(output, c.getString(index++));// DATA10
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			// 6-15
			readString(input, cv, Data.DATA1);// DATA1
			cv.put(Data.DATA2, input.readInt32());// DATA2
			readString(input, cv, Data.DATA3);// DATA3
			readString(input, cv, Data.DATA4);// DATA4
			readString(input, cv, Data.DATA5);// DATA5
			readString(input, cv, Data.DATA6);// DATA6
			readString(input, cv, Data.DATA7);// DATA7
			readString(input, cv, Data.DATA8);// DATA8
			readString(input, cv, Data.DATA9);// DATA9
			readString(input, cv, Data.DATA10);// DATA10
		}
	}

	/**
	 * Writes all fifteen DATA columns as typed values through backupData, and restoreData restores
	 * each one under the matching key. Any column therefore round-trips without knowing the MIME
	 * type. Because backupData tags only strings, nulls and blobs, numeric columns come back as
	 * strings.
	 */
	static class DefaultProcessor implements BackupProcessor {
		@Override
		public void backup(Cursor c, int index, CodedOutputStream output) throws IOException {
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
			backupData(c, index++, output);
		}

		@Override
		public void restore(CodedInputStream input, ContentValues cv) throws IOException {
			restoreData(input, cv, Data.DATA1);
			restoreData(input, cv, Data.DATA2);
			restoreData(input, cv, Data.DATA3);
			restoreData(input, cv, Data.DATA4);
			restoreData(input, cv, Data.DATA5);
			restoreData(input, cv, Data.DATA6);
			restoreData(input, cv, Data.DATA7);
			restoreData(input, cv, Data.DATA8);
			restoreData(input, cv, Data.DATA9);
			restoreData(input, cv, Data.DATA10);
			restoreData(input, cv, Data.DATA11);
			restoreData(input, cv, Data.DATA12);
			restoreData(input, cv, Data.DATA13);
			restoreData(input, cv, Data.DATA14);
			restoreData(input, cv, Data.DATA15);
		}
	}
}
