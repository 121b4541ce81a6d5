/*
 * Backs up, clears, restores and verifies the contacts provider tables by handing each table URI
 * to DatabasesHandlerUtils together with per-URI row backupers, removers, restorers and verifiers
 * registered in the constructor. During restore, the restorers share mMappedIndices, which records
 * each backed-up row ID against the ID the provider assigned on insert. Rows in later tables that
 * point at earlier ones (Data.raw_contact_id, StatusUpdates.presence_data_id, group membership
 * data1) are rewritten through that map. So a referenced table's rows must be restored before the
 * rows that point at them, and getContentUris lists RawContacts and Groups before Data, and Data
 * before StatusUpdates.
 */
package com.obtazo.android.backup.handler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupDatabaseWriteException;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.handler.rows.DelegatingRowBackuper;
import com.obtazo.android.backup.handler.rows.DelegatingRowRemover;
import com.obtazo.android.backup.handler.rows.DelegatingRowRestorer;
import com.obtazo.android.backup.handler.rows.DelegatingRowVerifier;
import com.obtazo.android.backup.handler.rows.NopRowRemover;
import com.obtazo.android.backup.handler.rows.NopRowRestorer;
import com.obtazo.android.backup.handler.rows.SimpleRowBackuper;
import com.obtazo.android.backup.handler.rows.SimpleRowRestorer;
import com.obtazo.android.backup.handler.rows.SimpleRowVerifier;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.util.DatabasesHandlerUtils;

import java.util.HashMap;
import java.util.Map;

public class ContactsContractHandler implements BackupHandler {
	public static final String NAME = "ContactsContract";

	private final Context mContext;
	private final AccountManager mAccountManager;

	private final ContactsContractHandlerColumns mColumnHelpers;
	private final Map<Uri, String[]> mColumns;

	/**
	 * Account-bound column names that SyncColumnsSupportRowRestorer strips from a row whose
	 * account is missing on this device.
	 */
	private final String[] mSyncColumns;
	private final String[] mBaseSyncColumns;

	/**
	 * The tables handled, in the order returned by getContentUris; this order matters for the ID
	 * remapping during restore.
	 */
	protected final Uri[] mUris;

	private DelegatingRowBackuper mRowBackuper;
	private DelegatingRowRemover mRowRemover;
	private DelegatingRowRestorer mRowRestorer;
	private DelegatingRowVerifier mRowVerifier;

	public ContactsContractHandler(Context context) {
		mColumnHelpers = new ContactsContractHandlerColumns();
		mColumns = new ContactsContractHandlerColumns().getColumns();
		mSyncColumns = mColumnHelpers.getSyncColumns();
		mBaseSyncColumns = mColumnHelpers.getBaseSyncColumns();

		mRowBackuper = new DelegatingRowBackuper();
		mRowRemover = new DelegatingRowRemover();
		mRowRestorer = new DelegatingRowRestorer();
		mRowVerifier = new DelegatingRowVerifier();

		mUris = getContentUris();

		mContext = context;
		mAccountManager = AccountManager.get(context);

		for (Uri uri : mUris) {
			mRowBackuper.add(uri, new SimpleRowBackuper());

			mRowRemover.add(uri, new NopRowRemover());

			// Every table first gets the generic ID-recording restorer and a column verifier; the
			// checks below then add a specialised restorer for the same URI for the tables that
			// need extra handling.
			mRowRestorer.add(uri, new ContactsContractRowRestorer(mColumns.get(uri)));
			mRowVerifier.add(uri, new SimpleRowVerifier(mColumns.get(uri)));

			if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
				mRowRestorer.add(uri, new RawContactsRowRestorer(mColumns.get(uri)));
			}
			if (uri.equals(ContactsContract.Groups.CONTENT_URI)) {
				mRowRestorer.add(uri, new GroupsRowRestorer(mColumns.get(uri)));
			}
			if (uri.equals(ContactsContract.Data.CONTENT_URI)) {
				mRowRestorer.add(uri, new DataRowRestorer(mColumns.get(uri)));
			}
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				mRowRestorer.add(uri, new NopRowRestorer());
			}
			if (uri.equals(ContactsContract.StatusUpdates.CONTENT_URI)) {
				mRowRemover.add(uri, new NopRowRemover("presence_data_id"));
				mRowRestorer.add(uri, new NopRowRestorer());
			}
			if (uri.equals(ContactsContract.Settings.CONTENT_URI) || uri.equals(ContactsContract.SyncState.CONTENT_URI)) {
				mRowRestorer.add(uri, new SettingsRowRestorer(mColumns.get(uri)));
			}
		}

		// Runs after the restorers are created, which works because the restorers read mReferences
		// only when a row is being restored.
		prepareReferenceTables();
	}

	/**
	 * RawContacts and Groups come before Data, and Data before StatusUpdates, so the IDs a row
	 * refers to can already be mapped when that row is inserted.
	 */
	private static Uri[] getContentUris() {
		return new Uri[] {
				ContactsContract.RawContacts.CONTENT_URI,
				ContactsContract.Contacts.CONTENT_URI,
				ContactsContract.Groups.CONTENT_URI,
				ContactsContract.Data.CONTENT_URI,
				ContactsContract.Settings.CONTENT_URI,
				ContactsContract.StatusUpdates.CONTENT_URI,
				ContactsContract.SyncState.CONTENT_URI };
	}

	@Override
	public String getLocalizedName() {
		return BackupHandler.Helper.getLocalizedName(this, mContext);
	}

	@Override
	public int getNameResId() {
		return R.string.libbackup_handler_contacts;
	}

	@Override
	public void backup(CodedOutputStream output, ProgressHandler progressHandler) throws BackupException {
		DatabasesHandlerUtils.backup(mContext, mUris, mRowBackuper, output, progressHandler, getLocalizedName());
	}

	@Override
	public RestoreResult restore(CodedInputStream input, ProgressHandler progressHandler) throws BackupException {
		// Every table is cleared through mRowRemover before any row is inserted, so the restored
		// rows replace the existing ones instead of being added next to them.
		DatabasesHandlerUtils.clearDatabases(mContext, mUris, mRowRemover, progressHandler, getLocalizedName());
		DatabasesHandlerUtils.restore(mContext, mUris, mColumns, mRowRestorer, mRowVerifier, input, progressHandler,
				getLocalizedName());
		return null;
	}

	@Override
	public void verify(CodedInputStream input, ProgressHandler progressHandler) throws BackupException {
		DatabasesHandlerUtils.verify(mContext, mUris, mRowVerifier, input, progressHandler, getLocalizedName());
	}

	/**
	 * Per table URI, maps a row's backed-up _id string to the _id string of the row inserted for
	 * it during restore; ContactsContractRowRestorer fills it after each insert.
	 */
	private Map<Uri, Map<String, String>> mMappedIndices;
	private HashMap<Uri, Map<String, Uri>> mReferences;

	/**
	 * Sets up the reference maps that drive ID rewriting during restore; mMappedIndices starts
	 * empty and is filled as rows are inserted.
	 */
	private void prepareReferenceTables() {

		mMappedIndices = new HashMap<Uri, Map<String, String>>();

		// Columns referring to rows of other tables; their values are remapped to the newly inserted IDs
		mReferences = new HashMap<Uri, Map<String, Uri>>();

		Map<String, Uri> dataReference = new HashMap<String, Uri>();
		dataReference.put("raw_contact_id", ContactsContract.RawContacts.CONTENT_URI);
		mReferences.put(ContactsContract.Data.CONTENT_URI, dataReference);

		Map<String, Uri> presenceReference = new HashMap<String, Uri>();
		presenceReference.put("presence_data_id", ContactsContract.Data.CONTENT_URI);
		mReferences.put(ContactsContract.StatusUpdates.CONTENT_URI, presenceReference);

	}

	/**
	 * Inserts one row with a fresh ID, rewrites its foreign-key columns through mMappedIndices,
	 * and records the old-to-new ID pair so that later tables can follow it.
	 */
	private class ContactsContractRowRestorer extends SimpleRowRestorer {

		public ContactsContractRowRestorer(String[] columns) {
			super(columns);
		}

		@Override
		public Uri restoreRowValues(ContentResolver resolver, Uri uri, ContentValues columnsValues) throws BackupException {
			String indexColumn = mColumnHelpers.getIndexColumn(uri);
			if (indexColumn == null) {
				throw new BackupDatabaseWriteException("Failed to detect row ID in " + uri.toString());
			}
			String initialId = columnsValues.getAsString(indexColumn);
			// The backed-up ID is dropped so that the provider assigns a new one; it is kept in
			// initialId for the mapping made after the insert.
			columnsValues.remove(indexColumn);

			Map<String, Uri> referenceMap = mReferences.get(uri);
			if (referenceMap != null) {
				// For each reference column of this table, such as raw_contact_id in Data, the
				// stored ID is swapped for the new ID of the referenced row. A column missing from
				// the table's column list only logs a warning.
				for (String column : referenceMap.keySet()) {
					String columnFound = null;
					for (String test : mColumns.get(uri)) {
						if (column.equals(test)) {
							columnFound = test;
							break;
						}
					}
					Uri referenceUri = referenceMap.get(column);
					if (columnFound == null) {
						log.warning("Will not replace table references in " + uri.toString() + " to " + referenceUri);
					}

					Map<String, String> indices = mMappedIndices.get(referenceUri);
					if (indices == null) {
						log.warning("Skip restoring row for " + uri.toString() + " no indices stored for reference  to "
								+ referenceUri + ".");
						// If nothing of the referenced table has been restored yet, the whole row
						// is skipped by returning null instead of being inserted with a stale ID.
						return null;
					}
					String reference = columnsValues.getAsString(column);
					// A row with no value in the reference column, or whose value has no mapped
					// counterpart, fails the restore with BackupDatabaseWriteException.
					if (reference == null) {
						throw new BackupDatabaseWriteException("Failed to replace table references in " + uri.toString()
								+ " to " + referenceUri + " no reference column found.");
					}
					String newReference = indices.get(reference);
					if (newReference == null) {
						throw new BackupDatabaseWriteException("Failed to replace table references in " + uri.toString()
								+ " to " + referenceUri + " reference value not found.");
					}
					columnsValues.put(column, newReference);
				}
			}

			// Example: a raw contact backed up with _id 12 that is inserted as .../raw_contacts/40
			// stores "12"→"40"; a Data row with raw_contact_id 12 is later written with 40. A null
			// result records nothing.
			Uri newUri = super.restoreRowValues(resolver, uri, columnsValues);
			if (newUri != null) {
				String insertedId = newUri.getLastPathSegment();
				Map<String, String> indices = mMappedIndices.get(uri);
				if (indices == null) {
					indices = new HashMap<String, String>();
					mMappedIndices.put(uri, indices);
				}
				indices.put(initialId, insertedId);
			}
			return newUri;
		}
	}

	/**
	 * Adds group membership handling on top of the generic ID remapping for Data rows.
	 */
	private class DataRowRestorer extends ContactsContractRowRestorer {

		public DataRowRestorer(String[] columns) {
			super(columns);
		}

		@Override
		public Uri restoreRowValues(ContentResolver resolver, Uri uri, ContentValues columnsValues) throws BackupException {
			String mimeType = columnsValues.getAsString("mimetype");
			// For group membership rows, data1 holds the _id of a Groups row, so it is translated
			// through the Groups entries in mMappedIndices. The restore fails if Groups has no
			// entries or the ID is not mapped.
			if (mimeType.equals("vnd.android.cursor.item/group_membership")) {
				String index = columnsValues.getAsString("data1");
				if (index != null) {
					// When data1 is present, group_sourceid is dropped so that the membership is
					// written by the remapped group ID alone.
					columnsValues.remove("group_sourceid");
				}

				Map<String, String> indices = mMappedIndices.get(ContactsContract.Groups.CONTENT_URI);
				if (indices == null) {
					throw new BackupDatabaseWriteException("Failed to replace table references in " + uri.toString()
							+ " (" + mimeType + ")");
				}
				String reference = indices.get(index);
				if (reference == null) {
					throw new BackupDatabaseWriteException("Failed to replace table references in " + uri.toString()
							+ " (" + mimeType + ")");
				}
				columnsValues.put("data1", reference);
			}
			return super.restoreRowValues(resolver, uri, columnsValues);
		}
	}

	/**
	 * Restores Settings and SyncState rows only for accounts that exist on this device.
	 */
	private class SettingsRowRestorer extends ContactsContractRowRestorer {

		public SettingsRowRestorer(String[] columns) {
			super(columns);
		}

		@Override
		public Uri restoreRowValues(ContentResolver resolver, Uri uri, ContentValues columnsValues) throws BackupException {

			String accountName = columnsValues.getAsString("account_name");
			String accountType = columnsValues.getAsString("account_type");
			// Because && binds tighter than ||, the account check runs when either the name or the
			// type is non-empty. Rows with neither are restored unchanged.
			if (accountName != null && accountName.length() != 0 || accountType != null && accountType.length() != 0) {
				Account account = null;
				for (Account test : mAccountManager.getAccountsByType(accountType)) {
					if (test.name.equals(accountName)) {
						account = test;
						break;
					}
				}
				if (account == null) {
					log.info("Skip account settings for unknown \"" + accountType + "\" \\ \"" + accountName + "\"");
					// Returning null skips the row; unlike SyncColumnsSupportRowRestorer, the row
					// is not kept without its account.
					return null;
				}
			}
			return super.restoreRowValues(resolver, uri, columnsValues);
		}
	}

	/**
	 * Keeps rows whose account is missing on this device, but strips the account and sync columns
	 * so that the row is inserted without an account; the ID remapping of the parent still
	 * applies.
	 */
	private class SyncColumnsSupportRowRestorer extends ContactsContractRowRestorer {

		public SyncColumnsSupportRowRestorer(String[] columns) {
			super(columns);
		}

		@Override
		public Uri restoreRowValues(ContentResolver resolver, Uri uri, ContentValues columnsValues) throws BackupException {
			String accountName = columnsValues.getAsString("account_name");
			String accountType = columnsValues.getAsString("account_type");
			// The same account test as in SettingsRowRestorer: an account is matched by type
			// through AccountManager and then by exact name.
			if (accountName != null && accountName.length() != 0 || accountType != null && accountType.length() != 0) {
				Account account = null;
				for (Account test : mAccountManager.getAccountsByType(accountType)) {
					if (test.name.equals(accountName)) {
						account = test;
						break;
					}
				}
				if (account == null) {
					log.info("Skip account info for unknown \"" + accountType + "\" \\ \"" + accountName + "\" in "
							+ uri.toString());
					// Removes account_name, account_type, dirty, sourceid, version and sync1 to
					// sync4 before the insert.
					for (String column : mSyncColumns) {
						columnsValues.remove(column);
					}
					for (String column : mBaseSyncColumns) {
						columnsValues.remove(column);
					}
				}
			}
			return super.restoreRowValues(resolver, uri, columnsValues);
		}
	}

	private class RawContactsRowRestorer extends SyncColumnsSupportRowRestorer {

		public RawContactsRowRestorer(String[] columns) {
			super(columns);
		}
	}

	private class GroupsRowRestorer extends SyncColumnsSupportRowRestorer {

		public GroupsRowRestorer(String[] columns) {
			super(columns);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getVersion() {
		return 0;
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
	public void prepareRestore(ProgressHandler progressHandler) throws BackupException {
	}
}
