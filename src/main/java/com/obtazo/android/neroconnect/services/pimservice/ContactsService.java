/*
 * Exposes the Android contacts provider and a local sync database (mSyncDB) as web methods for a
 * remote sync peer. Reads turn provider rows into RawContact and ContactGroup objects, dispatching
 * each data row to a per-mimetype processor looked up in s_entityProcessorsIndex. Writes go the
 * other way through the same processors into one ContentProviderOperation batch per call, flagged
 * as coming from a sync adapter. A per-account sync-control table records local and remote ids
 * with their read and write versions. prepareForSyncing is expected to run first: it creates the
 * account and its tables, purges soft-deleted rows, and seeds that table. The timing counters are
 * zeroed by prepareForSyncing, grown by addRawContactsImpl and printed by debugControlTablenames.
 */
package com.obtazo.android.neroconnect.services.pimservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.provider.ContactsContract.Settings;
import android.util.Log;

import com.obtazo.android.neroconnect.services.pimservice.contactdefines.ContactGroup;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.Email;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.Entity;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.Event;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.GroupMembership;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.Im;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.Nickname;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.Note;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.Organization;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.Phone;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.Photo;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.RawContact;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.RawContactMetaData;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.Relation;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.StructuredName;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.StructuredPostal;
import com.obtazo.android.neroconnect.services.pimservice.contactdefines.Website;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * this is the service which can manage all the contacts with specified account
 * 
 * 
 */
@WebService
public class ContactsService extends RPCService {
	/**
	 * Shared java.util.logging logger for severe and warning messages; some other paths log
	 * through android.util.Log instead, so output is split between the two.
	 */
	public static Logger log = Logger.getLogger(ContactsService.class.getSimpleName());

	/**
	 * Serializable account identity used by getAllAccounts. The getter and setter of each property
	 * carry the same element name, so the serializer maps "accountname" and "accounttype" the same
	 * way in both directions.
	 */
	@XmlRootElement(name = "PSContactsAccountInfo", namespace = "urn:android.obtazo.com:xsd")
	public static class AccountInfo {
		/**
		 * Leaves both fields null until the setters run.
		 */
		public AccountInfo() {
		}

		public AccountInfo(String name, String type) {
			accountName = name;
			accountType = type;
		}

		protected String accountName;

		@XmlElement(name = "accountname", type = String.class)
		public String getAccountName() {
			return accountName;
		}

		@XmlElement(name = "accountname", type = String.class)
		public void setAccountName(String accountName) {
			this.accountName = accountName;
		}

		protected String accountType;

		@XmlElement(name = "accounttype", type = String.class)
		public String getAccountType() {
			return accountType;
		}

		@XmlElement(name = "accounttype", type = String.class)
		public void setAccountType(String accountType) {
			this.accountType = accountType;
		}
	}

	/**
	 * query all the accounts listed in the contacts settings
	 * 
	 * @return
	 */
	@WebMethod
	@XmlRootElement(name = "AccountsInfo", namespace = "urn:android.obtazo.com:xsd")
	@XmlElements({ @XmlElement(name = "item", type = AccountInfo.class) })
	public List<AccountInfo> getAllAccounts() {
		// Stays empty when the settings table has no rows.
		List<AccountInfo> allInfos = new Vector<AccountInfo>();

		Cursor cursor = null;
		try {
			// Column 0 is the account name and column 1 the account type, following the order of
			// projectionAccounts. The settings table holds one row per account known to the
			// contacts provider.
			cursor = mContext.getContentResolver().query(Settings.CONTENT_URI, projectionAccounts, null, null, null);
			// iterate cursor and get all the accouts
			for (boolean bMoveResult = cursor.moveToFirst(); bMoveResult; bMoveResult = cursor.moveToNext()) {
				allInfos.add(new AccountInfo(cursor.getString(0), cursor.getString(1)));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return allInfos;
	}

	/**
	 * The cursor must already sit on a row and must have been queried with
	 * projectionRawContactMetaInfo, because updateMetaData reads by fixed index.
	 */
	private static RawContactMetaData createRawContactMetaData(Cursor cursor) {
		RawContactMetaData metaData = new RawContactMetaData();
		updateMetaData(metaData, cursor);
		return metaData;
	}

	/**
	 * Reads indices 0 to 17 in the exact order of projectionRawContactMetaInfo. Reordering or
	 * inserting a column there shifts every field read here, so the two must be changed together.
	 */
	private static void updateMetaData(RawContactMetaData metaData, Cursor cursor) {
		metaData.lID = new Long(cursor.getLong(0));
		metaData.lContactID = cursor.getLong(1);
		metaData.sAggregationMode = cursor.getString(2);
		metaData.iDeleted = cursor.getInt(3);
		metaData.iTimesContacted = cursor.getInt(4);
		metaData.lLastTimeContacted = cursor.getLong(5);
		metaData.iStarred = cursor.getInt(6);
		metaData.sCustomRingtone = cursor.getString(7);
		metaData.iSendToVoiceMail = cursor.getInt(8);

		metaData.sSourceID = cursor.getString(9);
		metaData.iVersion = cursor.getInt(10);
		metaData.iDirty = cursor.getInt(11);

		metaData.sSync1 = cursor.getString(12);
		metaData.sSync2 = cursor.getString(13);
		metaData.sSync3 = cursor.getString(14);
		metaData.sSync4 = cursor.getString(15);

		metaData.sAccountName = cursor.getString(16);
		metaData.sAccountType = cursor.getString(17);
	}

	/**
	 * get the metaData of all the raw-contacts of the given account, or of the
	 * local raw-contacts if no account name is given
	 * 
	 * @return
	 */
	@XmlRootElement(name = "RawContactsMetaData", namespace = "urn:android.obtazo.com:xsd")
	@XmlElements({ @XmlElement(name = "contactsMetaData", type = RawContactMetaData.class) })
	@WebMethod(readOnly = true)
	public List<RawContactMetaData> getMetaDataOfRawContacts(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType) {
		// With a non-empty accountName, rows are matched on both name and type. A null or empty
		// name selects only the local raw contacts whose account_name IS NULL, and accountType is
		// then ignored. For example, accountName "" runs sGetLocalEntitiesSelection with no
		// arguments.
		Vector<RawContactMetaData> metaDatas = new Vector<RawContactMetaData>();

		String selection = null;
		String[] sSelectionArgs = null;
		if (accountName != null && accountName.length() > 0) {
			selection = sGetRawContactsSelection;
			sSelectionArgs = new String[] { accountName, accountType };
		} else {
			selection = sGetLocalEntitiesSelection;
		}

		// A null cursor yields an empty list rather than an error.
		Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, projectionRawContactMetaInfo, selection, sSelectionArgs, null);
		if (cursor != null) {
			// iterate cursor and get all the accouts
			for (boolean bMoveResult = cursor.moveToFirst(); bMoveResult; bMoveResult = cursor.moveToNext()) {
				metaDatas.add(createRawContactMetaData(cursor));
			}
			cursor.close();
		}

		return metaDatas;
	}

	/**
	 * Bound as (name, type). It is used both for the settings update in addAccountImpl and for the
	 * raw-contact queries in prepareForSyncing.
	 */
	private static final String sAccountSelection = "account_name=? AND account_type=?";

	/**
	 * The caller_is_syncadapter flag makes the contacts provider remove the rows outright instead
	 * of only setting DELETED. Every raw contact of the account therefore disappears together with
	 * its data rows.
	 */
	private void clearAllRawContactsImpl(String accountName, String accountType) {
		String[] sSelectionArgs = new String[] { accountName, accountType };
		Uri deleteUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		mContext.getContentResolver().delete(deleteUri, sGetRawContactsSelection, sSelectionArgs);
	}

	/**
	 * columns of the sync-control table: localID and remoteID identify the
	 * entry in the local device and in the remote server, the other columns
	 * hold the stored read/write versions of both sides
	 */
	private static final String[] SYNC_CONTROL_COLUMNS = new String[] { "localID", "remoteID", "localVersionR", "remoteVersionR", "localVersionW",
			"remoteVersionW" };

	/**
	 * Milliseconds summed over all addRawContactsImpl calls on this instance. prepareForSyncing
	 * resets them to zero and debugControlTablenames prints them, so they measure one sync
	 * session.
	 */
	private long timeAddRowContactsTotalTime = 0;
	private long timeProcessInputRawContacts = 0;
	private long timeUpdateMetadata = 0;
	private long timeApplyBatch = 0;
	private long lAddedRawContacts = 0;

	/**
	 * get all the items of the sync-control table of the account
	 * 
	 * @param accountName
	 * @param accountType
	 * @return
	 */
	@XmlRootElement(name = "SyncControlItems", namespace = "urn:android.obtazo.com:xsd")
	@XmlElements({ @XmlElement(name = "syncControlItem", type = SyncControlItem.class) })
	@WebMethod(readOnly = true)
	public Collection<SyncControlItem> getSyncControl(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType) {
		// Returned empty when mSyncDB has no control table for the account.
		Vector<SyncControlItem> syncControlItems = new Vector<SyncControlItem>();
		SQLiteDatabase sqliteDatabase = mSyncDB.getDB();
		String tablename = mSyncDB.getControlTablename(accountName, accountType);
		if (null == tablename) {
			return syncControlItems;
		}
		// The cursor columns follow SYNC_CONTROL_COLUMNS, which is why the fields below are read
		// by index 0 to 5.
		Cursor cursor = sqliteDatabase.query(tablename, SYNC_CONTROL_COLUMNS, null, null, null, null, null);
		while (cursor.moveToNext()) {
			SyncControlItem item = new SyncControlItem();
			item.localEntryID = cursor.getString(0);
			item.remoteEntryID = cursor.getString(1);
			item.localVersionR = cursor.getLong(2);
			item.remoteVersionR = cursor.getLong(3);
			item.localVersionW = cursor.getLong(4);
			item.remoteVersionW = cursor.getLong(5);

			syncControlItems.add(item);
		}

		cursor.close();

		return syncControlItems;
	}

	/**
	 * Diagnostic dump: first the five timing counters, then the full contents of the fixed tables
	 * synccontroltable and groupinfotable. Each table is printed as a header row of column names
	 * followed by one line per row, with cells separated by " \t ".
	 */
	@WebMethod(readOnly = true)
	public String debugControlTablenames() {
		StringWriter sb = new StringWriter();

		sb.append("timeAddRowContactsTotalTime: ").append(String.valueOf(timeAddRowContactsTotalTime)).append("\n");
		sb.append("timeProcessInputRawContacts: ").append(String.valueOf(timeProcessInputRawContacts)).append("\n");
		sb.append("timeUpdateMetadata: ").append(String.valueOf(timeUpdateMetadata)).append("\n");
		sb.append("timeApplyBatch: ").append(String.valueOf(timeApplyBatch)).append("\n");
		sb.append("lAddedRawContacts: ").append(String.valueOf(lAddedRawContacts)).append("\n");

		SQLiteDatabase sqliteDatabase = mSyncDB.getDB();

		sb.write("synccontroltable");
		sb.write("\n");
		Cursor cursor = sqliteDatabase.query("synccontroltable", null, null, null, null, null, null);
		for (int i = 0; i < cursor.getColumnCount(); ++i) {
			sb.write(cursor.getColumnName(i));
			sb.write(" \t ");
		}
		while (cursor.moveToNext()) {
			sb.write("\n");
			for (int i = 0; i < cursor.getColumnCount(); ++i) {
				// getString can throw for a cell it cannot read as text, such as a blob. Catching
				// here leaves that cell blank but still writes the separator, so the following
				// cells stay under their headers.
				try {
					sb.write(cursor.getString(i));
				} catch (Exception e) {
					// unreadable cells are left empty
				}
				sb.write(" \t ");
			}
		}
		cursor.close();

		sb.write("groupinfotable");
		sb.write("\n");
		cursor = sqliteDatabase.query("groupinfotable", null, null, null, null, null, null);
		for (int i = 0; i < cursor.getColumnCount(); ++i) {
			sb.write(cursor.getColumnName(i));
			sb.write(" \t ");
		}
		while (cursor.moveToNext()) {
			sb.write("\n");
			for (int i = 0; i < cursor.getColumnCount(); ++i) {
				try {
					sb.write(cursor.getString(i));
				} catch (Exception e) {
					// unreadable cells are left empty
				}
				sb.write(" \t ");
			}
		}
		cursor.close();

		return sb.toString();
	}

	/**
	 * Dumps any table or view in the sync database whose name matches case-insensitively. An
	 * unknown or null name returns an empty string instead of failing.
	 */
	@WebMethod(readOnly = true)
	public String debugTable(@WebParam(name = "tablename", type = WebParam.Type.QUERY) String tablename) {
		StringWriter sb = new StringWriter();

		SQLiteDatabase sqliteDatabase = mSyncDB.getDB();
		String existingTablename = findTablename(sqliteDatabase, tablename);
		if (existingTablename == null) {
			return sb.toString();
		}
		// Uses the stored spelling returned by findTablename, wrapped in double quotes with
		// embedded quotes doubled so it is read as a single identifier. For example, a name a"b
		// becomes "a""b".
		Cursor cursor = sqliteDatabase.query("\"" + existingTablename.replace("\"", "\"\"") + "\"", null, null, null, null, null, null);
		for (int i = 0; i < cursor.getColumnCount(); ++i) {
			sb.write(cursor.getColumnName(i));
			sb.write(" \t ");
		}

		while (cursor.moveToNext()) {
			sb.write("\n");
			for (int i = 0; i < cursor.getColumnCount(); ++i) {
				// Unlike the dump in debugControlTablenames, an unreadable cell here is not
				// caught, so one bad cell aborts the whole call.
				sb.write(cursor.getString(i));
				sb.write(" \t ");
			}
		}
		cursor.close();

		return sb.toString();
	}

	/**
	 * Returns null for a null name or when nothing matches. COLLATE NOCASE lets "SyncControlTable"
	 * find a table stored as "synccontroltable", and the stored name is what gets returned.
	 */
	private static String findTablename(SQLiteDatabase sqliteDatabase, String tablename) {
		if (tablename == null) {
			return null;
		}
		Cursor cursor = sqliteDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table','view') AND name=? COLLATE NOCASE",
				new String[] { tablename });
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * update the list items to the Sync-Control table
	 * 
	 * @param accountName
	 * @param accountType
	 * @param controlItems
	 */
	@WebMethod(method = WebMethod.Method.POST, readOnly = false)
	public void updateSyncControl(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType, @WebParam(name = "controlItemsParam", type = WebParam.Type.BODY)
			@XmlRootElement(name = "controlItems", namespace = "urn:android.obtazo.com:xsd")
			@XmlElements({ @XmlElement(name = "controlItem", type = SyncControlItem.class) }) SyncControlItem[] controlItems) {

		// Each item is written with its own statement and no enclosing transaction. A failure is
		// logged and the loop moves on, so a batch can end up partly applied.
		SQLiteDatabase sqliteDatabase = mSyncDB.getDB();

		String tablename = mSyncDB.getControlTablename(accountName, accountType);
		// There is no column list, so the six values must follow the table's own column order,
		// which matches SYNC_CONTROL_COLUMNS. OR REPLACE overwrites an existing row when a
		// uniqueness constraint conflicts, so the stored versions take the incoming values.
		final String sqlInsert = "INSERT OR REPLACE INTO " + tablename + " VALUES (?,?,?,?,?,?)";
		for (SyncControlItem item : controlItems) {
			try {

				Object[] objs = new Object[] { item.localEntryID, item.remoteEntryID, item.localVersionR, item.remoteVersionR, item.localVersionW,
						item.remoteVersionW };

				sqliteDatabase.execSQL(sqlInsert, objs);
			} catch (SQLException e) {
				Log.e(ContactsService.class.getSimpleName(), "updateSyncControl", e);
			}
		}
	}

	/**
	 * Identifies one sync-control row for deleteSyncControl; a row is removed only when both ids
	 * match.
	 */
	@XmlRootElement(name = "ControlID", namespace = "urn:android.obtazo.com:xsd")
	public static class ControlID {
		public ControlID() {
		}

		@XmlElement(nillable = false)
		public String localEntryID;
		@XmlElement(nillable = false)
		public String remoteEntryID;
	}

	/**
	 * delete a list of sync-control items from local device
	 * 
	 * @param accountName
	 * @param accountType
	 * @param ids
	 */
	@WebMethod(method = WebMethod.Method.POST, readOnly = false)
	public void deleteSyncControl(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType, @WebParam(name = "controlIDs", type = WebParam.Type.BODY)
			@XmlRootElement(name = "controlIDs", namespace = "urn:android.obtazo.com:xsd")
			@XmlElements({ @XmlElement(name = "controlID", type = ControlID.class) }) ControlID[] ids) {
		// A pair that is not present deletes nothing and raises no error. Each pair is a separate
		// delete statement.
		SQLiteDatabase sqliteDatabase = mSyncDB.getDB();

		String tablename = mSyncDB.getControlTablename(accountName, accountType);
		for (ControlID id : ids) {
			sqliteDatabase.delete(tablename, "localID=? AND remoteID=?", new String[] { id.localEntryID, id.remoteEntryID });
		}
	}

	@WebMethod(method = WebMethod.Method.POST, readOnly = false)
	public void addSyncControl(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType, @WebParam(name = "controlItemsParam", type = WebParam.Type.BODY)
			@XmlRootElement(name = "controlItems", namespace = "urn:android.obtazo.com:xsd")
			@XmlElements({ @XmlElement(name = "controlItem", type = SyncControlItem.class) }) SyncControlItem[] controlItems) {
		// Same input shape as updateSyncControl, but rows that already conflict are kept
		// unchanged, because insertToSyncControlTable uses OR IGNORE.
		SQLiteDatabase sqliteDatabase = mSyncDB.getDB();

		String tablename = mSyncDB.getControlTablename(accountName, accountType);
		insertToSyncControlTable(sqliteDatabase, tablename, controlItems);
	}

	/**
	 * Shared by addSyncControl and prepareForSyncing. With OR IGNORE, a row that violates a
	 * uniqueness constraint is skipped, so existing version values are never overwritten here. SQL
	 * errors are logged per item and the loop continues.
	 */
	private static void insertToSyncControlTable(SQLiteDatabase sqliteDatabase, String tablename, SyncControlItem[] controlItems) {
		final String sqlInsert = "INSERT OR IGNORE INTO " + tablename + " VALUES (?,?,?,?,?,?)";
		for (SyncControlItem item : controlItems) {
			try {
				sqliteDatabase.execSQL(sqlInsert, new Object[] { item.localEntryID, item.remoteEntryID, item.localVersionR, item.remoteVersionR,
						item.localVersionW, item.remoteVersionW });
			} catch (SQLException e) {
				Log.e(ContactsService.class.getSimpleName(), "addSyncControl", e);
			}
		}
	}

	/**
	 * clear all the raw-contacts of the given account
	 */
	@WebMethod(readOnly = false)
	public void clearAllRawContacts(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType) {
		// Permanent removal through the sync-adapter delete in clearAllRawContactsImpl; the
		// sync-control table is not touched.
		clearAllRawContactsImpl(accountName, accountType);
	}

	/**
	 * get all the local mapping ids for contacts
	 * 
	 * @param accountName
	 * @param accountType
	 * @return
	 */
	@XmlRootElement(name = "LongIDs", namespace = "urn:android.obtazo.com:xsd")
	@XmlElements({ @XmlElement(type = MyIDLong.class) })
	@WebMethod
	public List<MyIDLong> getAllMapping(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType) {
		// Each Long is wrapped in MyIDLong so the serializer emits it as a separate element under
		// "LongIDs".
		final List<Long> ids = mSyncDB.getAllMapping(accountName, accountType);

		final Vector<MyIDLong> result = new Vector<MyIDLong>();
		for (final Long value : ids) {
			result.add(new MyIDLong(value.longValue()));
		}

		return result;
	}

	@XmlRootElement(name = "GroupInfo", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod
	public GroupInfo getMapping(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType, @WebParam(name = "mappingId", type = WebParam.Type.QUERY) long id) {
		// This and the mapping methods that follow forward their arguments unchanged to mSyncDB
		// and return its result.
		return mSyncDB.getMapping(accountName, accountType, id);
	}

	@XmlRootElement(name = "RemoveMappingResult", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod(method = WebMethod.Method.POST)
	public boolean removeMapping(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType, @WebParam(name = "mappingId", type = WebParam.Type.QUERY) long id) {
		return mSyncDB.removeMapping(accountName, accountType, id);
	}

	@XmlRootElement(name = "NewMappingId", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod(method = WebMethod.Method.POST)
	public long createMapping(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType, @WebParam(name = "mappingName", type = WebParam.Type.QUERY)
			String mappingName) {
		return mSyncDB.createNewMapping(accountName, accountType, mappingName);
	}

	@XmlRootElement(name = "AddContentResult", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod(method = WebMethod.Method.POST)
	public boolean addContentToMapping(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType, @WebParam(name = "mappingId", type = WebParam.Type.QUERY) long id,
			@WebParam(name = "idPairs", type = WebParam.Type.BODY)
			@XmlRootElement(name = "GroupIDPairs", namespace = "urn:android.obtazo.com:xsd")
			@XmlElements({ @XmlElement(name = "groupIDPair", type = GroupIDPair.class) }) GroupIDPair[] pairs) {
		return mSyncDB.addContentToMapping(accountName, accountType, id, pairs);
	}

	@XmlRootElement(name = "RemoveContentResult", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod(method = WebMethod.Method.POST)
	public boolean removeMappingContents(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType,
			@WebParam(name = "mappingId", type = WebParam.Type.QUERY) long id) {
		return mSyncDB.removeMappingContents(accountName, accountType, id);
	}

	/**
	 * Serializable wrapper around one long id, used wherever a list of ids is returned.
	 */
	@XmlRootElement(namespace = "urn:android.obtazo.com:xsd", name = "MyIDLong")
	static public class MyIDLong {
		public MyIDLong() {
		}

		public MyIDLong(long longValue) {
			this.longValue = longValue;
		}

		public @XmlElement
		long longValue;
	}

	/**
	 * Registers the account, makes it syncable for the contacts authority, makes its ungrouped
	 * contacts visible and then creates its local tables. If addAccountExplicitly returns false,
	 * nothing else runs, so an account that already exists gets no new settings row or tables.
	 */
	private static void addAccountImpl(Context context, String accountName, String accountType, SyncDatabase syncDB) {
		Account account = new Account(accountName, accountType);
		if (!AccountManager.get(context).addAccountExplicitly(account, "nopasswd", null)) {
			return;
		}

		// allow the contacts provider to sync the account
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

		boolean needCreateTables = false;
		try {
			// An optional extension class is looked up by reflection so the same code runs on
			// devices that lack it. Any failure, including the class being absent, is only logged,
			// and the setup continues with the settings update below.
			Class<?> classBlurContactsExtensions = Class.forName("com.motorola.blur.provider.contactsExtensions.BlurContactsExtensions");
			if (classBlurContactsExtensions != null) {
				Method methodUpdateUngrouped = classBlurContactsExtensions.getDeclaredMethod("updateContactSettingsUngroupedVisible", Context.class,
						String.class, String.class, boolean.class, boolean.class);
				if (methodUpdateUngrouped != null) {
					// Static call (null receiver) with the account name and type and two true
					// flags.
					methodUpdateUngrouped.invoke(null, context, accountName, accountType, true, true);
				}
			}
		} catch (Exception e1) {
			Log.e(ContactsService.class.getSimpleName(), "BlurContactsExtensions.updateContactSettingsUnGroupedVisible failed. maybe not the moto-blur version?", e1);
		}

		// make the ungrouped entities of the account visible; insert the
		// settings row if updating it failed
		boolean updated = false;
		// A single update operation run through applyBatch so the affected row count can be read
		// from results[0].count.
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentValues values = new ContentValues();
		values.put(Settings.UNGROUPED_VISIBLE, true);
		operationList.add(ContentProviderOperation.newUpdate(Settings.CONTENT_URI).withValues(values)
				.withSelection(sAccountSelection, new String[] { account.name, account.type }).build());
		try {
			ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
			// Counts as updated only when exactly one settings row changed. Zero rows means the
			// account has no settings row yet, so the insert branch below creates one.
			if (results.length == 1 && results[0] != null && results[0].count == 1) {
				updated = true;
			}
		} catch (Exception e) {
			log.severe("failed to update the settings for account: " + account.name + "\n" + e.toString());
		}

		if (!updated) {
			// Reuses the same values holding UNGROUPED_VISIBLE and adds the account columns, so
			// the new settings row is already marked visible.
			values.put(RawContacts.ACCOUNT_NAME, account.name);
			values.put(RawContacts.ACCOUNT_TYPE, account.type);
			Uri insertedUri = context.getContentResolver().insert(Settings.CONTENT_URI, values);
			if (null == insertedUri) {
				log.severe("failed to insert the settings for account: " + account.name);
			} else {
				// update as inserted with contacts, so we need to create the
				// local storage tables for the account
				needCreateTables = true;
			}
		} else {
			needCreateTables = true;
		}

		// Tables are created only when the settings row was updated or inserted. A failed insert
		// leaves the account without local tables.
		if (needCreateTables) {
			// the account has been created, and we need to create a table for
			// mapping the id-pairs in local and remote
			syncDB.createTables(accountName, accountType);
		}
	}

	/**
	 * Backing store for the sync-control and mapping tables; supplied by the constructor and used
	 * by every sync-control and mapping method.
	 */
	private SyncDatabase mSyncDB = null;

	/**
	 * Both arguments are kept as-is. mContext supplies the content resolver and account manager
	 * used throughout.
	 */
	public ContactsService(Context context, SyncDatabase syncDB) {
		super();
		mContext = context;
		mSyncDB = syncDB;
	}

	private Context mContext = null;

	/**
	 * Order fixes the indices read in getAllAccounts: 0 is the name, 1 is the type.
	 */
	private static final String[] projectionAccounts = new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE };

	/**
	 * Indices 0 to 17 are consumed positionally by updateMetaData, and the trailing comments give
	 * each column's index.
	 */
	private static final String[] projectionRawContactMetaInfo = new String[] { RawContacts._ID, // 0
			RawContacts.CONTACT_ID, // 1
			RawContacts.AGGREGATION_MODE, // 2
			RawContacts.DELETED, // 3
			RawContacts.TIMES_CONTACTED, // 4
			RawContacts.LAST_TIME_CONTACTED, // 5
			RawContacts.STARRED, // 6
			RawContacts.CUSTOM_RINGTONE, // 7
			RawContacts.SEND_TO_VOICEMAIL, // 8

			RawContacts.SOURCE_ID, // 9
			RawContacts.VERSION, // 10
			RawContacts.DIRTY, // 11

			RawContacts.SYNC1, // 12
			RawContacts.SYNC2, // 13
			RawContacts.SYNC3, // 14
			RawContacts.SYNC4, // 15

			RawContacts.ACCOUNT_NAME, // 16
			RawContacts.ACCOUNT_TYPE }; // 17

	/**
	 * Bound as (account name, account type). It is used for the metadata query and for
	 * clearAllRawContactsImpl.
	 */
	private static final String sGetRawContactsSelection = RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ? ";

	/**
	 * Selects rows with no account, meaning local entries. The column name also exists in the
	 * groups table, so getAllContactGroupIDs reuses it there.
	 */
	private static final String sGetLocalEntitiesSelection = RawContacts.ACCOUNT_NAME + " IS NULL";

	/**
	 * Only column 0 (localID) is read when prepareForSyncing builds its NOT IN list.
	 */
	private static final String[] SYNC_LOCALIDS_PROJECTION = new String[] { "localID", "remoteID" };

	/**
	 * Read in prepareForSyncing as _ID → local entry id, VERSION → both local versions, SYNC1 →
	 * remote entry id, and SYNC2 parsed as a long → both remote versions.
	 */
	private static final String[] SYNC_RAWCONTACT_ID_PROJECTION = new String[] { Data._ID, RawContacts.VERSION, RawContacts.SYNC1, RawContacts.SYNC2 };

	/**
	 * Local raw-contact id plus the remote id kept in SYNC1, read by the remap loop in
	 * prepareForSyncing.
	 */
	private static final String[] SYNC_RAWCONTACT_ID_ONLY_PROJECTION = new String[] { Data._ID, RawContacts.SYNC1 };

	/**
	 * Bound as (account name, account type) in getAllContactGroupIDs.
	 */
	private static final String sGroupIdsSelection = Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=?";

	/**
	 * the minimal columns in table raw_contacts_data for querying full data
	 * from entity which will be used in adding/updating data in this service
	 */
	private static final String[] rawContactsDataProjection = new String[] { Data._ID, Data.MIMETYPE, Data.RAW_CONTACT_ID, Data.CONTACT_ID,
			Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY, Data.DATA_VERSION,

			Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12,
			Data.DATA13, Data.DATA14, Data.DATA15, };

	/**
	 * mapping for columns to indices in rawContactsDataProjection
	 * 
	 * @see #rawContactsDataProjection
	 */
	private static int iCOLUMNDATA1 = 7;
	/**
	 * Seven columns (_ID through DATA_VERSION) come before DATA1 in rawContactsDataProjection, so
	 * DATA1 is index 7 and each later column is one more: DATA10 is 16 and DATA15 is 21, the photo
	 * blob. These are not final, so reassigning one shifts every processor that reads the columns
	 * after it.
	 */
	private static int iCOLUMNDATA2 = iCOLUMNDATA1 + 1;
	private static int iCOLUMNDATA3 = iCOLUMNDATA2 + 1;
	private static int iCOLUMNDATA4 = iCOLUMNDATA3 + 1;
	private static int iCOLUMNDATA5 = iCOLUMNDATA4 + 1;
	private static int iCOLUMNDATA6 = iCOLUMNDATA5 + 1;
	private static int iCOLUMNDATA7 = iCOLUMNDATA6 + 1;
	private static int iCOLUMNDATA8 = iCOLUMNDATA7 + 1;
	private static int iCOLUMNDATA9 = iCOLUMNDATA8 + 1;
	private static int iCOLUMNDATA10 = iCOLUMNDATA9 + 1;
	private static int iCOLUMNDATA11 = iCOLUMNDATA10 + 1;
	private static int iCOLUMNDATA12 = iCOLUMNDATA11 + 1;
	private static int iCOLUMNDATA13 = iCOLUMNDATA12 + 1;
	private static int iCOLUMNDATA14 = iCOLUMNDATA13 + 1;
	private static int iCOLUMNDATA15 = iCOLUMNDATA14 + 1;

	/**
	 * Bound as (raw contact id, mimetype) by clearEntity.
	 */
	private static final String sDeleteSelection = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";

	/**
	 * Same condition with the arguments in the opposite order (mimetype, raw contact id), as
	 * processEntities binds them. Swapping the two selections without swapping their arguments
	 * would match nothing.
	 */
	private static final String sFullUpdateDelete = Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?";

	/**
	 * interface for entity process
	 * 
	 */
	private static interface IEntityProcessor {
		/**
		 * create a new entity instance from the given cursor, and return it.
		 * also added to the correspondent list in contact
		 * 
		 * @param cursor
		 * @param contact
		 * @return
		 */
		Entity createEntity(Cursor cursor, RawContact contact);

		/**
		 * process the entity value into contentValues which will be used during
		 * update/insert for the entity
		 * 
		 * @param entity
		 *            the entity instance
		 * @param contentValues
		 *            the contentValues to process
		 */
		void processContentValues(Entity entity, ContentValues contentValues);

		/**
		 * Serves both as the key in s_entityProcessorsIndex and as the Data.MIMETYPE value written
		 * for the entity.
		 */
		String getMimetype();
	}

	/**
	 * EmailProcessor
	 * 
	 */
	private static class EmailProcessor implements IEntityProcessor {
		/**
		 * Reads address, type and label from DATA1 to DATA3. The contact's email list is created
		 * on first use, so a contact with no email rows keeps a null list.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			Email entity = new Email();
			entity.sEmailAddr = cursor.getString(iCOLUMNDATA1);
			entity.iEmailType = cursor.getInt(iCOLUMNDATA2);
			entity.sLabel = cursor.getString(iCOLUMNDATA3);
			if (contact.emails == null) {
				contact.emails = new Vector<Email>();
			}
			contact.emails.add(entity);
			return entity;
		}

		/**
		 * Only non-null fields are put. On an update, a field left null therefore keeps its stored
		 * value rather than being cleared. An entity of the wrong class adds nothing.
		 */
		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof Email)) {
				return;
			}
			Email email = (Email) entity;
			if (email.iEmailType != null) {
				contentValues.put("data2", email.iEmailType);
			}
			if (email.sEmailAddr != null) {
				contentValues.put("data1", email.sEmailAddr);
			}
			if (email.sLabel != null) {
				contentValues.put("data3", email.sLabel);
			}
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/email_v2";
		}
	}

	/**
	 * Processor for GroupMembership
	 * 
	 */
	private static class GroupMembershipProcessor implements IEntityProcessor {
		/**
		 * Only the group row id in DATA1 is read back; the source id is not filled when reading.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			GroupMembership entity = new GroupMembership();
			entity.lGroupRowID = cursor.getLong(iCOLUMNDATA1);
			if (contact.groupMemberships == null) {
				contact.groupMemberships = new Vector<GroupMembership>();
			}
			contact.groupMemberships.add(entity);
			return entity;
		}

		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof GroupMembership)) {
				return;
			}
			GroupMembership value = (GroupMembership) entity;
			// group_sourceid lets the provider resolve the group through its source id instead of
			// a local row id, which helps when the peer only knows remote ids. Either value, or
			// both, may be sent.
			if (value.sGroupSourceID != null) {
				contentValues.put("group_sourceid", value.sGroupSourceID);
			}

			if (value.lGroupRowID != null) {
				contentValues.put("data1", Long.valueOf(value.lGroupRowID));
			}
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/group_membership";
		}
	}

	/**
	 * processor for IM
	 * 
	 */
	private static class ImProcessor implements IEntityProcessor {
		/**
		 * DATA4 is skipped: the protocol comes from DATA5 and the custom protocol name from DATA6.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			Im entity = new Im();

			entity.sData = cursor.getString(iCOLUMNDATA1);
			entity.iType = cursor.getInt(iCOLUMNDATA2);
			entity.sLabel = cursor.getString(iCOLUMNDATA3);

			entity.iProtocol = cursor.getInt(iCOLUMNDATA5);
			entity.sCustomProtocol = cursor.getString(iCOLUMNDATA6);

			if (contact.ims == null) {
				contact.ims = new Vector<Im>();
			}
			contact.ims.add(entity);
			return entity;
		}

		/**
		 * Puts the five fields into the same columns they are read from, each only when non-null.
		 */
		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof Im)) {
				return;
			}
			Im value = (Im) entity;
			if (value.sData != null) {
				contentValues.put("data1", value.sData);
			}

			if (value.iType != null) {
				contentValues.put("data2", value.iType);
			}

			if (value.sLabel != null) {
				contentValues.put("data3", value.sLabel);
			}

			if (value.iProtocol != null) {
				contentValues.put("data5", value.iProtocol);
			}

			if (value.sCustomProtocol != null) {
				contentValues.put("data6", value.sCustomProtocol);
			}
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/im";
		}
	}

	/**
	 * nickname processor
	 * 
	 */
	private static class NicknameProcessor implements IEntityProcessor {
		/**
		 * Nickname is single-valued on RawContact, so with several nickname rows the last one read
		 * replaces the earlier ones.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			Nickname entity = new Nickname();
			entity.sName = cursor.getString(iCOLUMNDATA1);
			entity.iType = cursor.getInt(iCOLUMNDATA2);
			entity.sLabel = cursor.getString(iCOLUMNDATA3);
			contact.nickname = entity;
			return entity;
		}

		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof Nickname)) {
				return;
			}

			Nickname value = (Nickname) entity;
			if (value.iType != null) {
				contentValues.put("data2", value.iType);
			}
			if (value.sName != null) {
				contentValues.put("data1", value.sName);
			}
			if (value.sLabel != null) {
				contentValues.put("data3", value.sLabel);
			}
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/nickname";
		}
	}

	/**
	 * Note Processor
	 * 
	 */
	private static class NoteProcessor implements IEntityProcessor {
		/**
		 * Only DATA1 carries the note text.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			Note entity = new Note();
			entity.sNote = cursor.getString(iCOLUMNDATA1);
			if (contact.notes == null) {
				contact.notes = new Vector<Note>();
			}
			contact.notes.add(entity);
			return entity;
		}

		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof Note)) {
				return;
			}
			Note value = (Note) entity;
			if (value.sNote != null) {
				contentValues.put("data1", value.sNote);
			}
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/note";
		}
	}

	/**
	 * Organization Processor
	 * 
	 */
	private static class OrganizationProcessor implements IEntityProcessor {
		/**
		 * Nine fields map one-to-one onto DATA1 to DATA9, the same columns processContentValues
		 * writes.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			Organization entity = new Organization();

			entity.sCompany = cursor.getString(iCOLUMNDATA1);
			entity.iType = cursor.getInt(iCOLUMNDATA2);
			entity.sLabel = cursor.getString(iCOLUMNDATA3);

			entity.sTitle = cursor.getString(iCOLUMNDATA4);
			entity.sDepartment = cursor.getString(iCOLUMNDATA5);
			entity.sJobDescription = cursor.getString(iCOLUMNDATA6);
			entity.sSymbol = cursor.getString(iCOLUMNDATA7);
			entity.sPhoneticName = cursor.getString(iCOLUMNDATA8);

			entity.sOfficeLocation = cursor.getString(iCOLUMNDATA9);

			if (contact.organizations == null) {
				contact.organizations = new Vector<Organization>();
			}
			contact.organizations.add(entity);

			return entity;
		}

		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof Organization)) {
				return;
			}
			Organization value = (Organization) entity;

			if (value.sCompany != null) {
				contentValues.put("data1", value.sCompany);
			}

			if (value.iType != null) {
				contentValues.put("data2", value.iType);
			}

			if (value.sLabel != null) {
				contentValues.put("data3", value.sLabel);
			}

			if (value.sTitle != null) {
				contentValues.put("data4", value.sTitle);
			}

			if (value.sDepartment != null) {
				contentValues.put("data5", value.sDepartment);
			}

			if (value.sJobDescription != null) {
				contentValues.put("data6", value.sJobDescription);
			}

			if (value.sSymbol != null) {
				contentValues.put("data7", value.sSymbol);
			}

			if (value.sPhoneticName != null) {
				contentValues.put("data8", value.sPhoneticName);
			}

			if (value.sOfficeLocation != null) {
				contentValues.put("data9", value.sOfficeLocation);
			}
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/organization";
		}
	}

	/**
	 * PhoneProcessor
	 * 
	 */
	private static class PhoneProcessor implements IEntityProcessor {
		/**
		 * Number, type and label from DATA1 to DATA3; the phone list is created on first use.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			Phone entity = new Phone();
			entity.sNumber = cursor.getString(iCOLUMNDATA1);
			entity.iType = cursor.getInt(iCOLUMNDATA2);
			entity.sLabel = cursor.getString(iCOLUMNDATA3);

			if (contact.phones == null) {
				contact.phones = new Vector<Phone>();
			}
			contact.phones.add(entity);

			return entity;
		}

		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof Phone)) {
				return;
			}
			Phone phone = (Phone) entity;

			if (phone.sNumber != null) {
				contentValues.put("data1", phone.sNumber);
			}
			
			if (phone.iType != null) {
				contentValues.put("data2", phone.iType);
			}

			if (phone.sLabel != null) {
				contentValues.put("data3", phone.sLabel);
			}
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/phone_v2";
		}
	}

	/**
	 * PhotoProcessor
	 * 
	 */
	private static class PhotoProcessor implements IEntityProcessor {
		/**
		 * The blob sits in DATA15, which is cursor index 21. Photo is single-valued, so a later
		 * photo row replaces an earlier one.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			contact.photo = new Photo();
			contact.photo.bytePhoto = cursor.getBlob(iCOLUMNDATA15);
			return contact.photo;
		}

		/**
		 * is_primary and is_super_primary are always set, even when bytePhoto is null. A photo
		 * entity therefore always yields content values and an operation, which makes it the
		 * contact's primary photo.
		 */
		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof Photo)) {
				return;
			}

			Photo photo = (Photo) entity;
			if (photo.bytePhoto != null) {
				contentValues.put("data15", photo.bytePhoto);
			}
			contentValues.put("is_primary", Boolean.valueOf(true));
			contentValues.put("is_super_primary", Boolean.valueOf(true));
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/photo";
		}
	}

	/**
	 * RelationProcessor
	 * 
	 */
	private static class RelationProcessor implements IEntityProcessor {
		/**
		 * Name, type and label from DATA1 to DATA3, appended to the relations list.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			Relation entity = new Relation();
			entity.sName = cursor.getString(iCOLUMNDATA1);
			entity.iType = cursor.getInt(iCOLUMNDATA2);
			entity.sLabel = cursor.getString(iCOLUMNDATA3);
			if (contact.relations == null) {
				contact.relations = new Vector<Relation>();
			}
			contact.relations.add(entity);
			return entity;
		}

		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof Relation)) {
				return;
			}
			Relation relation = (Relation) entity;

			if (relation.sName != null) {
				contentValues.put("data1", relation.sName);
			}
			if (relation.iType != null) {
				contentValues.put("data2", relation.iType);
			}
			if (relation.sLabel != null) {
				contentValues.put("data3", relation.sLabel);
			}
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/relation";
		}
	}

	/**
	 * StructuredName
	 * 
	 */
	private static class StructuredNameProcessor implements IEntityProcessor {

		/**
		 * Display, given and family names come from DATA1 to DATA3, prefix, middle name and suffix
		 * from DATA4 to DATA6, and the three phonetic names from DATA7 to DATA9. A contact keeps
		 * one structured name, and the last row read wins.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			StructuredName structuredName = new StructuredName();

			structuredName.sDisplayName = cursor.getString(iCOLUMNDATA1);
			structuredName.sGivenName = cursor.getString(iCOLUMNDATA2);
			structuredName.sFamilyName = cursor.getString(iCOLUMNDATA3);

			structuredName.sPrefix = cursor.getString(iCOLUMNDATA4);
			structuredName.sMiddleName = cursor.getString(iCOLUMNDATA5);
			structuredName.sSuffix = cursor.getString(iCOLUMNDATA6);

			structuredName.sPhoneticGivenName = cursor.getString(iCOLUMNDATA7);
			structuredName.sPhoneticMiddleName = cursor.getString(iCOLUMNDATA8);
			structuredName.sPhoneticFamilyName = cursor.getString(iCOLUMNDATA9);

			contact.structuredName = structuredName;
			return contact.structuredName;
		}

		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof StructuredName)) {
				return;
			}

			StructuredName structuredName = (StructuredName) entity;
			if (structuredName.sDisplayName != null) {
				contentValues.put("data1", structuredName.sDisplayName);
			}

			if (structuredName.sGivenName != null) {
				contentValues.put("data2", structuredName.sGivenName);
			}

			if (structuredName.sFamilyName != null) {
				contentValues.put("data3", structuredName.sFamilyName);
			}

			if (structuredName.sPrefix != null) {
				contentValues.put("data4", structuredName.sPrefix);
			}
			if (structuredName.sMiddleName != null) {
				contentValues.put("data5", structuredName.sMiddleName);
			}

			if (structuredName.sSuffix != null) {
				contentValues.put("data6", structuredName.sSuffix);
			}

			if (structuredName.sPhoneticGivenName != null) {
				contentValues.put("data7", structuredName.sPhoneticGivenName);
			}

			if (structuredName.sPhoneticMiddleName != null) {
				contentValues.put("data8", structuredName.sPhoneticMiddleName);
			}

			if (structuredName.sPhoneticFamilyName != null) {
				contentValues.put("data9", structuredName.sPhoneticFamilyName);
			}
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/name";
		}
	};

	/**
	 * Structured Postal
	 * 
	 */
	private static class StructuredPostalProcessor implements IEntityProcessor {

		/**
		 * Ten columns, DATA1 to DATA10, the widest use of the data columns among the processors.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			StructuredPostal entity = new StructuredPostal();

			entity.sFormattedAddress = cursor.getString(iCOLUMNDATA1);
			entity.iType = cursor.getInt(iCOLUMNDATA2);
			entity.sLabel = cursor.getString(iCOLUMNDATA3);

			entity.sStreet = cursor.getString(iCOLUMNDATA4);
			entity.sPoBox = cursor.getString(iCOLUMNDATA5);
			entity.sNeighborhood = cursor.getString(iCOLUMNDATA6);
			entity.sCity = cursor.getString(iCOLUMNDATA7);
			entity.sRegion = cursor.getString(iCOLUMNDATA8);
			entity.sPostCode = cursor.getString(iCOLUMNDATA9);
			entity.sCountry = cursor.getString(iCOLUMNDATA10);

			if (contact.structuredPostals == null) {
				contact.structuredPostals = new Vector<StructuredPostal>();
			}
			contact.structuredPostals.add(entity);

			return entity;
		}

		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof StructuredPostal)) {
				return;
			}
			StructuredPostal value = (StructuredPostal) entity;

			if (value.sFormattedAddress != null) {
				contentValues.put("data1", value.sFormattedAddress);
			}
			if (value.iType != null) {
				contentValues.put("data2", value.iType);
			}
			if (value.sLabel != null) {
				contentValues.put("data3", value.sLabel);
			}

			if (value.sStreet != null) {
				contentValues.put("data4", value.sStreet);
			}
			if (value.sPoBox != null) {
				contentValues.put("data5", value.sPoBox);
			}
			if (value.sNeighborhood != null) {
				contentValues.put("data6", value.sNeighborhood);
			}
			if (value.sCity != null) {
				contentValues.put("data7", value.sCity);
			}
			if (value.sRegion != null) {
				contentValues.put("data8", value.sRegion);
			}
			if (value.sPostCode != null) {
				contentValues.put("data9", value.sPostCode);
			}
			if (value.sCountry != null) {
				contentValues.put("data10", value.sCountry);
			}
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/postal-address_v2";
		}
	}

	/**
	 * WebSite
	 * 
	 */
	private static class WebsiteProcessor implements IEntityProcessor {

		/**
		 * Url, type and label from DATA1 to DATA3.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			Website entity = new Website();
			entity.sUrl = cursor.getString(iCOLUMNDATA1);
			entity.iType = cursor.getInt(iCOLUMNDATA2);
			entity.sLabel = cursor.getString(iCOLUMNDATA3);

			if (contact.websites == null) {
				contact.websites = new Vector<Website>();
			}
			contact.websites.add(entity);

			return entity;
		}

		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof Website)) {
				return;
			}

			Website website = (Website) entity;

			if (website.sUrl != null) {
				contentValues.put("data1", website.sUrl);
			}

			if (website.iType != null) {
				contentValues.put("data2", website.iType);
			}

			if (website.sLabel != null) {
				contentValues.put("data3", website.sLabel);
			}
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/website";
		}
	}

	/**
	 * event
	 * 
	 */
	private static class EventProcessor implements IEntityProcessor {

		/**
		 * The start date is kept as the provider's text in DATA1 and not parsed.
		 */
		public Entity createEntity(Cursor cursor, RawContact contact) {
			Event entity = new Event();

			entity.sStartDate = cursor.getString(iCOLUMNDATA1);
			entity.iType = cursor.getInt(iCOLUMNDATA2);
			entity.sLabel = cursor.getString(iCOLUMNDATA3);

			if (contact.events == null) {
				contact.events = new Vector<Event>();
			}
			contact.events.add(entity);

			return entity;
		}

		public void processContentValues(Entity entity, ContentValues contentValues) {
			if (!(entity instanceof Event)) {
				return;
			}

			Event event = (Event) entity;
			if (event.sStartDate != null) {
				contentValues.put("data1", event.sStartDate);
			}

			if (event.iType != null) {
				contentValues.put("data2", event.iType);
			}

			if (event.sLabel != null) {
				contentValues.put("data3", event.sLabel);
			}
		}

		public String getMimetype() {
			return "vnd.android.cursor.item/contact_event";
		}
	}

	/**
	 * The thirteen processors registered for reading and writing. Each has a distinct mimetype, so
	 * none is shadowed in the index.
	 */
	private static final IEntityProcessor s_entityProcessors[] = { new EmailProcessor(), new GroupMembershipProcessor(), new ImProcessor(),
			new NicknameProcessor(), new NoteProcessor(), new OrganizationProcessor(), new PhoneProcessor(), new PhotoProcessor(), new RelationProcessor(),
			new StructuredNameProcessor(), new StructuredPostalProcessor(), new WebsiteProcessor(), new EventProcessor() };

	/**
	 * Maps a mimetype string to its processor. A mimetype absent from this map is skipped when
	 * reading; when writing through processEntity it yields a null processor.
	 */
	private static Map<String, IEntityProcessor> s_entityProcessorsIndex = new Hashtable<String, IEntityProcessor>();

	static {
		// Runs once at class load. If two processors shared a mimetype, the later one in the array
		// would win.
		for (IEntityProcessor processor : s_entityProcessors) {
			s_entityProcessorsIndex.put(processor.getMimetype(), processor);
		}
	}

	/**
	 * projection for finding all raw-contact ids in the raw_contacts_entity
	 * table which belong to a specified group.
	 * 
	 * @see ContactsService#getRawContactsInGroup(long, boolean)
	 */
	private static final String[] RawContactIdsProjection = new String[] { RawContactsEntity._ID, };

	/**
	 * RawContactsInGroupSelection, used to get the List of RAW_CONTACTS_ID
	 * which belong to input Group ID;
	 * 
	 * @see ContactsService#getRawContactsInGroup(long, boolean)
	 */
	private static final String RawContactsInGroupSelection = "mimetype=\"vnd.android.cursor.item/group_membership\" AND data1=?";

	/**
	 * A static builder used once at class initialisation to produce NewContactUri.
	 */
	private static Uri.Builder NewContactUriBuilder = RawContacts.CONTENT_URI.buildUpon();

	/**
	 * Raw-contact insert URI carrying the sync-adapter flag, used for each new contact's insert
	 * operation in addRawContactsImpl.
	 */
	private static Uri NewContactUri = NewContactUriBuilder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

	/**
	 * Data URI with the sync-adapter flag, passed to processContact for every data insert, update
	 * and delete.
	 */
	private static final Uri _DataContentUri = Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

	/**
	 * DummyRawContact, used to indicate that failed to insert the new raw
	 * contact
	 */
	private static final RawContact DummyRawContact = new RawContact();
	static {
		// A single shared instance stands in for every failed insert, so callers must test
		// lContactID == -1 and must not modify it.
		DummyRawContact.metadata = new RawContactMetaData();
		DummyRawContact.metadata.lContactID = -1L;
	}

	/**
	 * Looks up by raw-contact id. An id with no rows still returns a RawContact, just with no
	 * metadata or entities.
	 */
	@WebMethod(readOnly = true)
	public RawContact getRawContact(@WebParam(name = "contactId", type = WebParam.Type.QUERY) long lRawContactID,
			@WebParam(name = "bIncludingMetadata", type = WebParam.Type.QUERY) boolean bIncludingMetadata) {
		return getRawContactImpl(ContentUris.withAppendedId(RawContacts.CONTENT_URI, lRawContactID), bIncludingMetadata);
	}

	/**
	 * get all the raw contacts which are members of the given group
	 * 
	 * @param lGroupID
	 * @param bIncludingMetadata
	 * @return
	 */
	@XmlRootElement(name = "RawContacts", namespace = "urn:android.obtazo.com:xsd")
	@XmlElements({ @XmlElement(name = "RawContact", type = RawContact.class) })
	@WebMethod(readOnly = true)
	public List<RawContact> getRawContactsInGroup(@WebParam(name = "groupId", type = WebParam.Type.QUERY) long lGroupID,
			@WebParam(name = "bIncludingMetadata", type = WebParam.Type.QUERY) boolean bIncludingMetadata) {
		// Group membership rows have mimetype group_membership and the group's row id in data1.
		// For each match the _ID column, which in this view is the raw contact's id, is fetched as
		// a full raw contact, so the cost is one extra query per member.
		Vector<RawContact> rawContacts = new Vector<RawContact>();

		Cursor cursor = mContext.getContentResolver().query(RawContactsEntity.CONTENT_URI, RawContactIdsProjection, RawContactsInGroupSelection,
				new String[] { String.valueOf(lGroupID) }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long lRawContactID = cursor.getLong(0);
				RawContact rawContact = getRawContactImpl(ContentUris.withAppendedId(RawContacts.CONTENT_URI, lRawContactID), bIncludingMetadata);
				if (rawContact != null) {
					rawContacts.add(rawContact);
				}
			}
			cursor.close();
		}

		return rawContacts;
	}

	/**
	 * get the metaData of all the raw contacts which are members of the given
	 * group
	 * 
	 * @param lGroupID
	 * @return
	 */
	@XmlRootElement(name = "RawContactsMetaData", namespace = "urn:android.obtazo.com:xsd")
	@XmlElements({ @XmlElement(name = "contactsMetaData", type = RawContactMetaData.class) })
	@WebMethod(readOnly = true)
	public List<RawContactMetaData> getRawContactMetaDatasInGroup(@WebParam(name = "groupId", type = WebParam.Type.QUERY) long lGroupID) {
		// Collects member ids into a single IN clause and issues one metadata query. For example,
		// members 3, 7 and 9 give "_id IN (3,7,9)". An empty group skips the second query and
		// returns an empty list.
		Vector<RawContactMetaData> metaDatas = new Vector<RawContactMetaData>();

		Cursor cursor = mContext.getContentResolver().query(RawContactsEntity.CONTENT_URI, RawContactIdsProjection, RawContactsInGroupSelection,
				new String[] { String.valueOf(lGroupID) }, null);
		if (cursor != null) {
			StringBuffer sbIDBuffer = new StringBuffer();
			while (cursor.moveToNext()) {
				long lRawContactID = cursor.getLong(0);
				if (sbIDBuffer.length() == 0) {
					sbIDBuffer.append(RawContacts._ID);
					sbIDBuffer.append(" IN (");
				} else {
					sbIDBuffer.append(",");
				}
				sbIDBuffer.append(lRawContactID);
			}
			cursor.close();

			if (sbIDBuffer.length() > 0) {
				sbIDBuffer.append(")");
				Cursor metaDataCursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, projectionRawContactMetaInfo, sbIDBuffer.toString(),
						null, null);
				if (metaDataCursor != null) {
					for (boolean bMoveResult = metaDataCursor.moveToFirst(); bMoveResult; bMoveResult = metaDataCursor.moveToNext()) {
						metaDatas.add(createRawContactMetaData(metaDataCursor));
					}
					metaDataCursor.close();
				}
			}
		}

		return metaDatas;
	}

	/**
	 * read the raw contact of the given uri with all its data entities
	 * 
	 * @param uri
	 * @param bIncludingMetadata
	 * @return
	 */
	protected RawContact getRawContactImpl(Uri uri, boolean bIncludingMetadata) {
		// Builds the contact in two passes: metadata from the raw-contact row when requested, then
		// every data row from the contact's data sub-URI. Each row is given to the processor for
		// its mimetype (column 1), which creates the entity and attaches it to the contact. The
		// common fields are then set from columns 0, 2, 4, 5 and 6. Column 3, the aggregate
		// contact id, is fetched but not used.
		RawContact contact = new RawContact();

		if (bIncludingMetadata) {
			Cursor cursor = mContext.getContentResolver().query(uri, projectionRawContactMetaInfo, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				contact.metadata = createRawContactMetaData(cursor);
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		// Appending the "data" path limits the rows to this raw contact; the sync-adapter flag
		// matches the URIs used when writing.
		Uri dataUri = uri.buildUpon().appendPath("data").appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		Cursor cursor = mContext.getContentResolver().query(dataUri, rawContactsDataProjection, null, null, null);
		if (cursor != null) {
			for (boolean bMoveResult = cursor.moveToFirst(); bMoveResult; bMoveResult = cursor.moveToNext()) {
				String sMimetype = cursor.getString(1);
				Entity entity = null;

				// rows with an unknown mimetype are skipped
				IEntityProcessor entityProcessor = s_entityProcessorsIndex.get(sMimetype);
				if (entityProcessor != null) {
					entity = entityProcessor.createEntity(cursor, contact);
				}

				if (entity != null) {
					// Filling _ID lets a later update match this row by its data id in
					// processEntity instead of inserting a duplicate.
					entity._ID = cursor.getLong(0);
					entity.lRawContactId = cursor.getLong(2);
					entity.iIsPrimary = cursor.getInt(4);
					entity.iIsSuperPrimary = cursor.getInt(5);
					entity.iDataVersion = cursor.getInt(6);
				}
			}
			cursor.close();
		}

		return contact;
	}

	/**
	 * Builds one batch for all contacts. Each contact contributes a raw-contact insert followed by
	 * its data inserts, which point back to that insert's result. For example, contact A with a
	 * name and two phones takes operations 0 to 3, so contact B's insert sits at index 4.
	 * iAddNewRawContactInfos remembers those indices so the results can be matched to inputs in
	 * input order. Each input's metadata.lID is overwritten with its operation index, so the
	 * caller's objects are changed.
	 */
	protected Collection<RawContact> addRawContactsImpl(Collection<RawContact> rawContacts) throws ServiceException {
		long lBeginTime = System.currentTimeMillis();
		ContentResolver contentResolver = mContext.getContentResolver();
		Collection<RawContact> createdRawContacts = new Vector<RawContact>();

		ContentValues contentValues = new ContentValues();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		int iInputCount = rawContacts.size();
		int[] iAddNewRawContactInfos = new int[iInputCount];

		long lBeginTimeProcessRawContacts = System.currentTimeMillis();
		int iIterator = 0;
		// prepare new-added contacts
		for (RawContact entity : rawContacts) {
			contentValues.clear();
			// Aggregation is disabled by default. checkRawContactMetadata runs afterwards, so a
			// non-null sAggregationMode in the input overrides it.
			contentValues.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);

			// The metadata, including account name and type, becomes the raw-contact row.
			// entity.metadata must not be null, because it is dereferenced just below even though
			// this call tolerates null.
			checkRawContactMetadata(entity.metadata, true, contentValues);

			int iOperationIT = operations.size();
			iAddNewRawContactInfos[iIterator++] = iOperationIT;

			// this method will generate a new contact without any content
			operations.add(ContentProviderOperation.newInsert(NewContactUri).withValues(contentValues).build());

			// configure the metadata-ID to the rawcontact metadata-ID which
			// will be used to process all the data
			entity.metadata.lID = (long) iOperationIT;
			// configure contents of the new entity 'entity'
			processContact(contentResolver, true, false, _DataContentUri, entity, operations);
		}
		// Covers only building the operations; the batch itself is timed separately as
		// timeApplyBatch.
		timeProcessInputRawContacts += (System.currentTimeMillis() - lBeginTimeProcessRawContacts);

		long lBeginTimeApplyBatch = System.currentTimeMillis();
		// do batch
		final ContentProviderResult[] results;
		try {
			// Any exception aborts the whole call as a ServiceException, so no per-contact results
			// are returned.
			results = contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			e.printStackTrace();
			log.severe("failed to add raw contact");
			throw new ServiceException(e);
		} finally {
			timeApplyBatch += (System.currentTimeMillis() - lBeginTimeApplyBatch);
		}

		// The provider returns one result per operation. A missing or short result array is
		// treated as a total failure, because the saved indices could not be trusted.
		if (results == null || results.length != operations.size()) {
			log.severe("failed to add some raw contacts");
			throw new ServiceException("failed to add some raw contacts");
		}

		// read last changed items
		for (int iLoop = 0; iLoop < iInputCount; ++iLoop) {
			// Counts every input handled here, including those that come back as the dummy.
			lAddedRawContacts++;
			int iUsedIT = iAddNewRawContactInfos[iLoop];

			// obtain the rawContact ID
			Uri uriPersistContact = results[iUsedIT].uri;
			if (uriPersistContact == null) {
				// failed to add this row-contacts
				createdRawContacts.add(DummyRawContact);
			} else {
				RawContact rawContact = new RawContact();
				rawContact.metadata = new RawContactMetaData();

				long lBeginTimeUpdateMetadata = System.currentTimeMillis();
				// The metadata is re-read from the provider so the returned contact carries the
				// id, contact id, version and sync columns the provider assigned.
				if (updateMetaDataInNewContact(uriPersistContact, rawContact)) {
					createdRawContacts.add(rawContact);
				} else {
					createdRawContacts.add(DummyRawContact);
				}
				timeUpdateMetadata += (System.currentTimeMillis() - lBeginTimeUpdateMetadata);
			}
		}

		timeAddRowContactsTotalTime += (System.currentTimeMillis() - lBeginTime);
		return createdRawContacts;
	}

	/**
	 * Id plus VERSION; updateRawContactsImpl reads column 0 as the id and column 1 as the new
	 * version string.
	 */
	private static final String[] sRawContactVersionProjection = new String[] { ContactsContract.RawContacts._ID, RawContacts.VERSION };

	/**
	 * get the raw contact which has been updated/changed
	 * 
	 * @param uri
	 * @return
	 */
	protected boolean updateMetaDataInNewContact(Uri uri, RawContact rawContact) {
		// Returns false only when the query itself yields no cursor. If the cursor is empty, true
		// is returned and the metadata stays in its freshly constructed state.
		Cursor cursor = mContext.getContentResolver().query(uri, projectionRawContactMetaInfo, null, null, null);
		if (cursor == null) {
			return false;
		}
		if (cursor.moveToFirst()) {
			updateMetaData(rawContact.metadata, cursor);
		}
		cursor.close();
		return true;
	}

	/**
	 * Copies only non-null metadata fields into provider columns, so a partial update leaves the
	 * other columns untouched. lID and lContactID are never written: the row id cannot be changed,
	 * and the aggregate link stays under the provider's control.
	 */
	private static void checkRawContactMetadata(RawContactMetaData metaData, boolean bForNewcontact, ContentValues contentValues) {
		if (metaData == null) {
			return;
		}

		if (metaData.sAggregationMode != null) {
			contentValues.put(RawContacts.AGGREGATION_MODE, metaData.sAggregationMode);
		}
		if (metaData.iDeleted != null) {
			contentValues.put(RawContacts.DELETED, metaData.iDeleted);
		}
		if (metaData.iTimesContacted != null) {
			contentValues.put(RawContacts.TIMES_CONTACTED, metaData.iTimesContacted);
		}
		if (metaData.lLastTimeContacted != null) {
			contentValues.put(RawContacts.LAST_TIME_CONTACTED, metaData.lLastTimeContacted);
		}
		if (metaData.iStarred != null) {
			contentValues.put(RawContacts.STARRED, metaData.iStarred);
		}
		if (metaData.sCustomRingtone != null) {
			contentValues.put(RawContacts.CUSTOM_RINGTONE, metaData.sCustomRingtone);
		}
		if (metaData.iSendToVoiceMail != null) {
			contentValues.put(RawContacts.SEND_TO_VOICEMAIL, metaData.iSendToVoiceMail);
		}

		if (metaData.sSourceID != null) {
			contentValues.put(RawContacts.SOURCE_ID, metaData.sSourceID);
		}
		if (metaData.iVersion != null) {
			contentValues.put(RawContacts.VERSION, metaData.iVersion);
		}
		if (metaData.iDirty != null) {
			contentValues.put(RawContacts.DIRTY, metaData.iDirty);
		}

		if (metaData.sSync1 != null) {
			contentValues.put(RawContacts.SYNC1, metaData.sSync1);
		}
		if (metaData.sSync2 != null) {
			contentValues.put(RawContacts.SYNC2, metaData.sSync2);
		}
		if (metaData.sSync3 != null) {
			contentValues.put(RawContacts.SYNC3, metaData.sSync3);
		}
		if (metaData.sSync4 != null) {
			contentValues.put(RawContacts.SYNC4, metaData.sSync4);
		}

		if (metaData.sAccountName != null) {
			contentValues.put(RawContacts.ACCOUNT_NAME, metaData.sAccountName);
		}
		if (metaData.sAccountType != null) {
			contentValues.put(RawContacts.ACCOUNT_TYPE, metaData.sAccountType);
		}
	}

	/**
	 * Writes the columns common to every data row. The mimetype comes from the entity, which
	 * processEntity has just set from the processor. RAW_CONTACT_ID is included only when the
	 * entity already carries one, such as an entity that was read back from the provider.
	 */
	protected static void processBasicContentValues(Entity entity, ContentValues contentValues) {
		if (entity.getMimetype() != null) {
			contentValues.put(Data.MIMETYPE, entity.getMimetype());
		}

		if (entity.iIsPrimary != null) {
			contentValues.put(Data.IS_PRIMARY, entity.iIsPrimary);
		}
		if (entity.iIsSuperPrimary != null) {
			contentValues.put(Data.IS_SUPER_PRIMARY, entity.iIsSuperPrimary);
		}
		if (entity.iDataVersion != null) {
			contentValues.put(Data.DATA_VERSION, entity.iDataVersion);
		}
		if (entity.lRawContactId != null) {
			contentValues.put(Data.RAW_CONTACT_ID, Long.valueOf(entity.lRawContactId));
		}
	}

	/**
	 * Null entities produce nothing, so a single-valued kind left null in the input is neither
	 * written nor, apart from the full-update clear in processContact, removed. sMimetype has to
	 * be a key of s_entityProcessorsIndex.
	 */
	protected static void processEntity(long lRawContactId, boolean bIsInsertNewContact, Uri uri, Entity entity, String sMimetype,
			ArrayList<ContentProviderOperation> operations) {
		if (entity == null) {
			return;
		}
		processEntity(lRawContactId, bIsInsertNewContact, uri, entity, s_entityProcessorsIndex.get(sMimetype), operations);
	}

	/**
	 * Turns one entity into at most one operation. For a new contact, it inserts a row linked back
	 * to the raw-contact insert. For an existing contact, an entity without _ID is inserted and an
	 * entity with _ID updates that exact data row.
	 */
	private static void processEntity(long lRawContactId, boolean bIsInsertNewContact, Uri uri, Entity entity, IEntityProcessor entityProcessor,
			ArrayList<ContentProviderOperation> operations) {
		ContentValues contentValues = new ContentValues();

		entityProcessor.processContentValues(entity, contentValues);
		// the entity takes the processor's mimetype, which is then written
		// with the basic content values
		entity.setMimetype(entityProcessor.getMimetype());
		processBasicContentValues(entity, contentValues);

		// Operations are added only when there is something to write.
		if (contentValues.size() > 0) {
			if (bIsInsertNewContact) {
				// for a new contact, lRawContactId is the index of its insert
				// operation in the batch
				operations.add(ContentProviderOperation.newInsert(uri).withValueBackReference(Data.RAW_CONTACT_ID, (int) lRawContactId).withValues(contentValues)
						.build());
			} else {
				// Here lRawContactId is the real raw-contact id, taken from the caller's
				// metadata.lID.
				if (entity._ID == null) {
					// for this entity in this contact, it's new entity
					operations.add(ContentProviderOperation.newInsert(uri).withValue(Data.RAW_CONTACT_ID, (int) lRawContactId).withValues(contentValues).build());
				} else {
					operations.add(ContentProviderOperation.newUpdate(uri).withValues(contentValues)
							.withSelection(Data._ID + "=?", new String[] { String.valueOf(entity._ID) }).build());
				}
			}
		}
	}

	/**
	 * Removes every row of one mimetype from one raw contact. processContact uses it for the
	 * single-valued kinds before a full update writes them again.
	 */
	private static void clearEntity(Uri uri, long lRawContactId, String sMimetype, ArrayList<ContentProviderOperation> operations) {
		operations.add(ContentProviderOperation.newDelete(uri)
				.withSelection(sDeleteSelection, new String[] { String.valueOf(lRawContactId), sMimetype }).build());
	}

	/**
	 * Builds the operations for one multi-valued kind. On a full update it also deletes this
	 * contact's rows of that mimetype whose ids are not among the incoming entities. A null
	 * collection returns at once, so not even that delete is added; an empty collection adds the
	 * delete with no exclusion and clears the kind.
	 */
	protected static <T extends Entity> void processEntities(long lRawContactId, boolean bIsInsertNewContact, boolean bIsFullUpdate, Uri uri,
			Collection<T> entities, String sMimetype, ArrayList<ContentProviderOperation> operations) {
		if (entities == null) {
			return;
		}

		StringBuffer appendIDs = new StringBuffer();
		appendIDs.append("(");

		Collection<T> contactEntities = entities;

		IEntityProcessor entityProcessor = s_entityProcessorsIndex.get(sMimetype);

		// New operations are held back in tmpList so the full-update delete can be queued ahead of
		// them; otherwise rows just inserted in the same batch could be matched by the delete.
		ArrayList<ContentProviderOperation> tmpList = new ArrayList<ContentProviderOperation>();
		boolean bFirst = true;
		// process all the new entities
		for (T entity : contactEntities) {
			processEntity(lRawContactId, bIsInsertNewContact, uri, entity, entityProcessor, tmpList);

			// Only entities that already exist, meaning they have an _ID, are protected from the
			// delete. New entities are inserted after it.
			if (bIsFullUpdate && entity._ID != null) {
				if (!bFirst) {
					appendIDs.append(",");
				} else {
					bFirst = false;
				}
				appendIDs.append(entity._ID);
			}
		}

		// clear the entities which is not found in the appendIDs
		if (bIsFullUpdate) {
			// for full-update, well delete the rest entities which
			// hasn't being updated during this time
			StringBuffer sbClearQuery = new StringBuffer();
			// Incoming entities with _IDs 12 and 15 give "mimetype=? AND raw_contact_id=? AND _id
			// NOT IN (12,15)", bound as (mimetype, raw contact id). Without any _ID, the clause
			// ends after the raw-contact match and removes all rows of the kind.
			sbClearQuery.append(sFullUpdateDelete);
			if (!bFirst) {
				sbClearQuery.append(" AND ");
				sbClearQuery.append(Data._ID).append(" NOT IN ").append(appendIDs).append(")");
			}

			// remove some entities
			operations.add(ContentProviderOperation.newDelete(uri).withSelection(sbClearQuery.toString(), new String[] { sMimetype,
					String.valueOf(lRawContactId) }).build());
		}

		// state the new operations into the tail of queue
		operations.addAll(tmpList);
	}

	/**
	 * processContact, the content of contact will be processed into
	 * ContentProviderOperation which will be used in updating/inserting
	 * procedure
	 * 
	 * @param contentResolver
	 * @param contact
	 * @param operations
	 */
	protected static void processContact(ContentResolver contentResolver, boolean bForNewcontact, boolean bIsFullUpdate, Uri uriItem, RawContact contact,
			ArrayList<ContentProviderOperation> operations) {
		// #0, emails
		processEntities(contact.metadata.lID, bForNewcontact, bIsFullUpdate, uriItem, contact.emails, "vnd.android.cursor.item/email_v2", operations);

		// #1, groupMemberships
		processEntities(contact.metadata.lID, bForNewcontact, bIsFullUpdate, uriItem, contact.groupMemberships, "vnd.android.cursor.item/group_membership",
				operations);

		// #2, ims
		processEntities(contact.metadata.lID, bForNewcontact, bIsFullUpdate, uriItem, contact.ims, "vnd.android.cursor.item/im", operations);

		// #3, nickname
		if (!bForNewcontact && bIsFullUpdate) {
			// full update of an existing contact: clear current entity
			clearEntity(uriItem, contact.metadata.lID, "vnd.android.cursor.item/nickname", operations);
		}
		// Every kind is keyed by contact.metadata.lID: an operation index for a new contact and
		// the raw-contact id for an existing one. A null nickname adds no operation, so on a full
		// update the clear above simply removes it.
		processEntity(contact.metadata.lID, bForNewcontact, uriItem, contact.nickname, "vnd.android.cursor.item/nickname", operations);

		// #4, notes
		processEntities(contact.metadata.lID, bForNewcontact, bIsFullUpdate, uriItem, contact.notes, "vnd.android.cursor.item/note", operations);

		// #5, organizations
		processEntities(contact.metadata.lID, bForNewcontact, bIsFullUpdate, uriItem, contact.organizations, "vnd.android.cursor.item/organization",
				operations);

		// #6, phones
		processEntities(contact.metadata.lID, bForNewcontact, bIsFullUpdate, uriItem, contact.phones, "vnd.android.cursor.item/phone_v2", operations);

		// #7, relations
		processEntities(contact.metadata.lID, bForNewcontact, bIsFullUpdate, uriItem, contact.relations, "vnd.android.cursor.item/relation", operations);

		// #8, structuredName
		if (!bForNewcontact && bIsFullUpdate) {
			// full update of an existing contact: clear current entity
			clearEntity(uriItem, contact.metadata.lID, "vnd.android.cursor.item/name", operations);
		}
		// The structured name follows the nickname pattern: cleared on a full update of an
		// existing contact, then written if present.
		processEntity(contact.metadata.lID, bForNewcontact, uriItem, contact.structuredName, "vnd.android.cursor.item/name", operations);

		// #9, structuredPostals
		processEntities(contact.metadata.lID, bForNewcontact, bIsFullUpdate, uriItem, contact.structuredPostals, "vnd.android.cursor.item/postal-address_v2",
				operations);

		// #10, websites
		processEntities(contact.metadata.lID, bForNewcontact, bIsFullUpdate, uriItem, contact.websites, "vnd.android.cursor.item/website", operations);

		// #11, events
		processEntities(contact.metadata.lID, bForNewcontact, bIsFullUpdate, uriItem, contact.events, "vnd.android.cursor.item/contact_event", operations);

		// #12, photo
		if (!bForNewcontact && bIsFullUpdate) {
			// full update of an existing contact: clear current entity
			clearEntity(uriItem, contact.metadata.lID, "vnd.android.cursor.item/photo", operations);
		}
		// The photo is handled the same way as nickname and structured name. Group rows themselves
		// are never written here, only memberships.
		processEntity(contact.metadata.lID, bForNewcontact, uriItem, contact.photo, "vnd.android.cursor.item/photo", operations);

		// groups are not processed here
	}

	/**
	 * add multi row contacts to the database. if the adding is successful, then
	 * the correspondent RawContact in rawContacts will be updated with a fresh
	 * RawContact metadata. otherwise, a dummy RawContact with contact id -1
	 * takes its place
	 * 
	 * @param rawContacts
	 * @return
	 * @throws ServiceException
	 */
	@XmlRootElement(name = "rawContacts", namespace = "urn:android.obtazo.com:xsd")
	@XmlElements({ @XmlElement(name = "PSRawContact", type = RawContact.class) })
	@WebMethod(method = WebMethod.Method.POST)
	public Collection<RawContact> addRawContacts(@WebParam(name = "newContacts", type = WebParam.Type.BODY)
	@XmlRootElement(name = "rawContacts", namespace = "urn:android.obtazo.com:xsd")
	@XmlElements({ @XmlElement(name = "PSRawContact", type = RawContact.class) }) Collection<RawContact> rawContacts) throws ServiceException {
		// The returned collection follows the input order; each failed entry is the shared dummy
		// with contact id -1.
		return addRawContactsImpl(rawContacts);
	}

	/**
	 * add a single row contact to the database. If the adding is failed, a
	 * ServiceException is thrown
	 * 
	 * @param rawContact
	 * @return
	 * @throws ServiceException
	 */
	@WebMethod(method = WebMethod.Method.POST)
	public RawContact addRawContact(@WebParam(name = "newContact", type = WebParam.Type.BODY) RawContact rawContact) throws ServiceException {
		// Wraps the single contact in a one-element batch. A row that could not be inserted comes
		// back as the shared dummy with contact id -1. Only a failed or short batch, or a result
		// count other than one, raises the ServiceException.
		Vector<RawContact> newContacts = new Vector<RawContact>();
		newContacts.add(rawContact);
		Collection<RawContact> rawContacts = addRawContactsImpl(newContacts);
		if (rawContacts == null || rawContacts.size() != 1) {
			throw new ServiceException("failed to add the contact");
		}
		return rawContacts.iterator().next();
	}

	/**
	 * get the result of removal for raw contact which has the id of
	 * lRawContactID
	 * 
	 * @param lRawContactID
	 * @return
	 */
	@XmlRootElement(name = "removeRawContactRetval", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod(method = WebMethod.Method.POST)
	public boolean removeRawContact(@WebParam(name = "rawContactId", type = WebParam.Type.QUERY) long lRawContactID) {
		// True only when exactly one row was deleted; an unknown id gives false.
		long[] lRawContactIDs = new long[] { lRawContactID };
		return (removeRawContactsImpl(lRawContactIDs) == 1);

	}

	/**
	 * get the number of success-removed rawcontacts
	 * 
	 * @param lRawContactIDs
	 * @return
	 */
	@XmlRootElement(name = "countOfDeletedRawContacts", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod(method = WebMethod.Method.POST)
	public int removeRawContacts(@WebParam(name = "rawContactIds", type = WebParam.Type.BODY)
	@XmlRootElement(name = "rawContactIds", namespace = "urn:android.obtazo.com:xsd")
	@XmlElements({ @XmlElement(name = "PSRawContactId", type = long.class) }) long[] lRawContactIDs) {
		return removeRawContactsImpl(lRawContactIDs);
	}

	/**
	 * Deletes all given ids in one statement. For example, {4, 8} gives "_id IN (4,8)". An empty
	 * array returns 0 without querying. Thanks to the sync-adapter flag, the rows are removed
	 * outright rather than marked deleted. A duplicated id is counted only once by the provider.
	 */
	private int removeRawContactsImpl(long[] lRawContactIDs) {
		final Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lRawContactIDs.length; ++i) {
			if (sb.length() == 0) {
				sb.append(RawContacts._ID + " IN (");
			} else {
				sb.append(',');
			}

			sb.append(lRawContactIDs[i]);
		}
		if (sb.length() > 0) {
			sb.append(')');
			int iCount = mContext.getContentResolver().delete(rawContactUri, sb.toString(), null);

			return iCount;
		}

		return 0;
	}

	/**
	 * Clear the information in controlTable, for now, there is nothing to do
	 * with the contact-table
	 * 
	 * @param accountName
	 * @param accountType
	 */
	private void clearControlInfo(String accountName, String accountType) {
		// Drops the account's tables in mSyncDB; contacts in the provider are untouched.
		mSyncDB.deleteTables(accountName, accountType);
	}

	/**
	 * get the sync account type which is owned by this service
	 * 
	 * @return
	 */
	@XmlRootElement(name = "syncAccountType", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod(method = WebMethod.Method.GET)
	public String getSyncAccountType() {
		// The account type comes from the application's manifest meta-data. If that bundle is
		// missing, the resulting exception is logged and null is returned, which makes
		// prepareForSyncing refuse to add any account.
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);

			final String accountType = appInfo.metaData.getString("com.obtazo.android.sync.account_type");
			return accountType;
		} catch (Exception e) {
			Log.e(ContactsService.class.getSimpleName(), "getSyncAccountType", e);
		}
		return null;
	}

	@XmlRootElement(name = "preparationResult", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod(method = WebMethod.Method.POST)
	public boolean prepareForSyncing(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType, @WebParam(name = "clearContacts", type = WebParam.Type.QUERY)
			boolean bClearContacts) {
		// Zeroing the counters here makes them report only the current sync session.
		timeAddRowContactsTotalTime = 0;
		timeProcessInputRawContacts = 0;
		timeUpdateMetadata = 0;
		timeApplyBatch = 0;
		lAddedRawContacts = 0;

		AccountManager accountManager = AccountManager.get(mContext);

		boolean bFoundSyncAccount = false;
		// The account counts as present only when an account of the given type has exactly this
		// name.
		for (Account account : accountManager.getAccountsByType(accountType)) {
			if (null != account.name && account.name.equals(accountName)) {
				bFoundSyncAccount = true;
				break;
			}
		}

		if (bFoundSyncAccount) {
			// we have the account
			if (bClearContacts) {
				clearAllRawContactsImpl(accountName, accountType);
			}

			final Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
			// This purge of soft-deleted raw contacts is not limited to this account: it removes
			// every row with DELETED set through the sync-adapter URI.
			int iDeletedCount = mContext.getContentResolver().delete(rawContactUri, RawContacts.DELETED + " != 0", null);
			Log.d(ContactsService.class.getSimpleName(), "remove " + iDeletedCount + " deprecated contacts.");

			StringBuffer sbExtraDeletedID = new StringBuffer();

			SQLiteDatabase sqliteDatabase = mSyncDB.getDB();

			String tablename = mSyncDB.getControlTablename(accountName, accountType);
			// Recreates the control table when it is missing, so the seeding below always has a
			// target.
			if (tablename == null) {
				// the 'mapping table' has been removed
				tablename = mSyncDB.createControlTable(accountName, accountType);
			}

			String[] sSelectionArgs = new String[] { accountName, accountType };

			// get the local and sync ids of the raw contacts of the account
			Cursor cursor = mContext.getContentResolver().query(rawContactUri, SYNC_RAWCONTACT_ID_ONLY_PROJECTION, sAccountSelection, sSelectionArgs, null);

			// Collects localID → remoteID for each raw contact that has a remote id in SYNC1;
			// updateMappings receives it once the loop is done.
			HashMap<String, String> remapList = new HashMap<String, String>();
			// delete the entries which map the remote id to another local id
			SQLiteStatement sqliteStatement = sqliteDatabase.compileStatement("DELETE FROM " + tablename + " WHERE localID != ? AND remoteID == ?");
			while (cursor.moveToNext()) {
				String localID = cursor.getString(0);
				String remoteID = cursor.getString(1);
				// Raw contacts missing either id have nothing to reconcile.
				if (localID == null || remoteID == null) {
					continue;
				}

				sqliteStatement.bindString(1, localID);
				sqliteStatement.bindString(2, remoteID);

				// for update the mapping information
				remapList.put(localID, remoteID);

				sqliteStatement.execute();
			}
			sqliteStatement.close();
			cursor.close();

			// update the mapping information in sync-control table
			mSyncDB.updateMappings(accountName, accountType, remapList);

			// prepare the extra conditions
			cursor = sqliteDatabase.query(tablename, SYNC_LOCALIDS_PROJECTION, null, null, null, null, null);
			// Builds " AND _id NOT IN (a,b,...)" from the localIDs already tracked, so only raw
			// contacts not yet in the control table get seeded below.
			while (cursor.moveToNext()) {
				if (sbExtraDeletedID.length() == 0) {
					sbExtraDeletedID.append(" AND ").append(Data._ID).append(" NOT IN (");
				} else {
					sbExtraDeletedID.append(',');
				}

				sbExtraDeletedID.append(cursor.getString(0));
			}
			cursor.close();

			if (sbExtraDeletedID.length() > 0) {
				sbExtraDeletedID.append(")");
			}
			// Only raw contacts with a remote id are seeded. With tracked ids 5 and 9 the final
			// selection is "account_name=? AND account_type=? AND _id NOT IN (5,9) AND sync1 IS
			// NOT NULL". With an empty table the NOT IN part is left out.
			sbExtraDeletedID.append(" AND ").append(RawContacts.SYNC1).append(" IS NOT NULL");

			String sVersionSelection = sAccountSelection + (sbExtraDeletedID.length() > 0 ? sbExtraDeletedID.toString() : "");
			cursor = mContext.getContentResolver().query(rawContactUri, SYNC_RAWCONTACT_ID_PROJECTION, sVersionSelection, sSelectionArgs, null);

			List<SyncControlItem> addItems = new Vector<SyncControlItem>();

			while (cursor.moveToNext()) {
				SyncControlItem syncControlItem = new SyncControlItem();
				syncControlItem.localEntryID = cursor.getString(0);
				// The provider's VERSION seeds both local versions, so the read and write versions
				// start equal.
				syncControlItem.localVersionR = cursor.getInt(1);
				syncControlItem.localVersionW = syncControlItem.localVersionR;
				syncControlItem.remoteEntryID = cursor.getString(2);
				try {
					// SYNC2 holds the remote version as text. A null or non-numeric value throws,
					// and that raw contact is skipped rather than seeded with a guessed version.
					syncControlItem.remoteVersionR = Long.parseLong(cursor.getString(3));
					syncControlItem.remoteVersionW = syncControlItem.remoteVersionR;
				} catch (Exception e) {
					continue;
				}

				addItems.add(syncControlItem);
			}

			if (!addItems.isEmpty()) {
				// OR IGNORE keeps any row that already exists, so a repeated preparation does not
				// reset recorded versions.
				insertToSyncControlTable(sqliteDatabase, tablename, addItems.toArray(new SyncControlItem[addItems.size()]));
			}
			cursor.close();
		} else {
			// the account hasn't been added yet
			String syncAccountType = getSyncAccountType();
			// Only the account type declared in the manifest may be created; any other type makes
			// the call return false without changes.
			if (syncAccountType == null || !syncAccountType.equals(accountType)) {
				log.warning("The account-type " + accountType + " is not owned by this application, cannot add it!");
				return false;
			}

			// Old control data for this name and type is dropped before the account is created, so
			// addAccountImpl starts with fresh tables.
			clearControlInfo(accountName, accountType);
			addAccountImpl(mContext, accountName, accountType, mSyncDB);
		}

		return true;
	}

	/**
	 * update the specified rawcontact, if contact is missing, the version
	 * string will not be set
	 * 
	 * @param rawContacts
	 * @param bFullUpdate
	 * @return
	 */
	@XmlRootElement(name = "UpdatedVersions", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod(method = WebMethod.Method.POST)
	public String[] updateRawContacts(@WebParam(name = "contacts", type = WebParam.Type.BODY)
	@XmlRootElement(name = "rawContacts", namespace = "urn:android.obtazo.com:xsd")
	@XmlElements({ @XmlElement(name = "PSRawContact", type = RawContact.class) }) Collection<RawContact> rawContacts,
			@WebParam(name = "fullUpdate", type = WebParam.Type.QUERY) boolean bFullUpdate) {
		// Returns one version string per input in input order, or null when the batch fails.
		return updateRawContactsImpl(rawContacts, bFullUpdate);
	}

	/**
	 * update version of single contacts
	 * 
	 * @param rawContact
	 * @param bFullUpdate
	 * @return
	 */
	@XmlRootElement(name = "lastVersionOfContact", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod(method = WebMethod.Method.POST)
	public String updateRawContact(@WebParam(name = "rawContact", type = WebParam.Type.BODY) RawContact rawContact,
			@WebParam(name = "fullUpdate", type = WebParam.Type.QUERY) boolean bFullUpdate) {
		// update for input raw contacts
		Vector<RawContact> newContacts = new Vector<RawContact>();
		newContacts.add(rawContact);
		// A failed batch gives null here. A contact without an id gives "", and one not found
		// after the update gives null.
		String[] newVersions = updateRawContactsImpl(newContacts, bFullUpdate);

		if (newVersions == null || newVersions.length != 1) {
			return null;
		}
		return newVersions[0];
	}

	/**
	 * Builds one batch holding each contact's metadata update plus its data operations, then reads
	 * VERSION back for all updated ids in a single query. The result array is aligned with the
	 * input: for example, inputs [A(id 3), B(no id), C(id 8)] give ["v3", "", "v8"].
	 */
	private String[] updateRawContactsImpl(Collection<RawContact> rawContacts, boolean bFullUpdate) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// update for input raw contacts
		String[] newVersions = new String[rawContacts.size()];

		ContentResolver contentResolver = mContext.getContentResolver();

		int contactIterator = -1;
		ContentValues contentValues = new ContentValues();

		final Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		Map<Long, Integer> mapRawContactID2Index = new HashMap<Long, Integer>();

		StringBuffer sbIDBuffer = new StringBuffer();
		for (RawContact contact : rawContacts) {
			contentValues.clear();

			// the length of versions and input-contacts must be same
			++contactIterator;

			// Such a contact is skipped entirely: no operations and no version lookup.
			if (contact.metadata == null || contact.metadata.lID == null) {
				// a contact without id gets an empty version
				newVersions[contactIterator] = "";
				continue;
			}

			// If the same id appears twice, the map keeps the later index, and the earlier slot
			// stays null after the version lookup.
			mapRawContactID2Index.put(contact.metadata.lID.longValue(), contactIterator);

			if (sbIDBuffer.length() == 0) {
				sbIDBuffer.append(RawContacts._ID);
				sbIDBuffer.append(" IN (");
			} else {
				sbIDBuffer.append(',');
			}
			sbIDBuffer.append(contact.metadata.lID.longValue());

			// process metadata
			checkRawContactMetadata(contact.metadata, false, contentValues);

			// main update
			if (contentValues.size() > 0) {
				// The raw-contact row is updated only when some metadata field is non-null; data
				// rows are still processed either way.
				operations.add(ContentProviderOperation.newUpdate(rawContactUri).withValues(contentValues)
						.withSelection(RawContacts._ID + "=?", new String[] { String.valueOf(contact.metadata.lID) }).build());
			}

			// lID is the real raw-contact id here, so processEntity takes its update-or-insert
			// branches and full-update deletes apply.
			processContact(contentResolver, false, bFullUpdate, _DataContentUri, contact, operations);
		}

		try {
			// batch
			contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			// A batch exception discards all results: null is returned even if some operations
			// took effect.
			log.severe("failed to add raw contact; uri: " + rawContactUri.toString());
			return null;
		}

		if (sbIDBuffer.length() > 0) {
			sbIDBuffer.append(")");
			Cursor cursor = mContext.getContentResolver().query(rawContactUri, sRawContactVersionProjection, sbIDBuffer.toString(), null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Integer iIndex = mapRawContactID2Index.get(Long.valueOf(cursor.getLong(0)));
					if (iIndex != null) {
						// An id that no longer exists is absent from the cursor, so its slot stays
						// null.
						newVersions[iIndex.intValue()] = cursor.getString(1);
					}
				}
				cursor.close();
			}
		}

		return newVersions;
	}

	/**
	 * The indices in the trailing comments are read positionally by queryGroup.
	 */
	private static final String[] sGroupProjection = new String[] { Groups._ID, // 0
			Groups.TITLE, // 1
			Groups.NOTES, // 2
			Groups.SYSTEM_ID, // 3

			Groups.GROUP_VISIBLE, // 4
			Groups.DELETED, // 5
			Groups.SHOULD_SYNC, // 6

			Groups.SYNC1, // 7
			Groups.SYNC2, // 8
			Groups.SYNC3, // 9
			Groups.SYNC4, // 10

			Groups.ACCOUNT_NAME, // 11
			Groups.ACCOUNT_TYPE, // 12
	};

	private static final String[] sGroupIdsProjection = new String[] { Groups._ID, };

	private static final String[] sGroupVersionProjection = new String[] { Groups.VERSION, };

	@XmlRootElement(name = "PSContactGroup", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod(readOnly = true)
	public ContactGroup getContactGroup(@WebParam(name = "groupId", type = WebParam.Type.QUERY) long lContactGroupID) {
		// The sync-adapter flag is added so the read uses the same URI form as the group writes.
		Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, lContactGroupID);
		uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		ContactGroup group = queryGroup(uri);
		return group;
	}

	/**
	 * Returns an empty ContactGroup, not null, when the URI matches no row or the query yields no
	 * cursor.
	 */
	protected ContactGroup queryGroup(Uri uri) {
		ContactGroup group = new ContactGroup();

		Cursor cursor = mContext.getContentResolver().query(uri, sGroupProjection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				group.lID = cursor.getLong(0);
				group.sTitle = cursor.getString(1);
				group.sNotes = cursor.getString(2);
				group.sSystemID = cursor.getString(3);
				group.iGroupVisible = cursor.getInt(4);
				group.iDeleted = cursor.getInt(5);
				group.iShouldSync = cursor.getInt(6);
				group.sSync1 = cursor.getString(7);
				group.sSync2 = cursor.getString(8);
				group.sSync3 = cursor.getString(9);
				group.sSync4 = cursor.getString(10);
				group.sAccountName = cursor.getString(11);
				group.sAccountType = cursor.getString(12);
			}

			cursor.close();
		}
		return group;
	}

	/**
	 * get all the ids of group, so that through the ids, we can iterate all the
	 * raw contacts which has been classified into to the group
	 * 
	 * @param accountName
	 * @param accountType
	 * @return
	 */
	@XmlRootElement(name = "LongIDs", namespace = "urn:android.obtazo.com:xsd")
	@XmlElements({ @XmlElement(type = MyIDLong.class) })
	@WebMethod(readOnly = true)
	public List<MyIDLong> getAllContactGroupIDs(@WebParam(name = "accountName", type = WebParam.Type.QUERY) String accountName,
			@WebParam(name = "accountType", type = WebParam.Type.QUERY) String accountType) {
		// Uses the same account rule as getMetaDataOfRawContacts: a non-empty name matches name
		// and type, while a null or empty name returns groups with no account.
		List<MyIDLong> ids = new Vector<MyIDLong>();

		Cursor cursor = null;
		if (accountName != null && accountName.length() > 0) {
			cursor = mContext.getContentResolver().query(Groups.CONTENT_URI, sGroupIdsProjection, sGroupIdsSelection,
					new String[] { accountName, accountType }, null);
		} else {
			cursor = mContext.getContentResolver().query(Groups.CONTENT_URI, sGroupIdsProjection, sGetLocalEntitiesSelection, null, null);
		}

		if (cursor != null) {
			// iterate cursor and get all the group id
			for (boolean bMoveResult = cursor.moveToFirst(); bMoveResult; bMoveResult = cursor.moveToNext()) {
				ids.add(new MyIDLong(cursor.getLong(0)));
			}
			cursor.close();
		}

		return ids;
	}

	@WebMethod(method = WebMethod.Method.POST, readOnly = false)
	public ContactGroup addContactGroup(@WebParam(name = "NewContactGroup", type = WebParam.Type.BODY) ContactGroup newGroup) {
		// A null input or a failed insert returns null. Otherwise the group is re-read through the
		// returned URI, so provider-assigned fields such as the id come back filled.
		if (newGroup == null) {
			return null;
		}

		Uri uri = ContactsContract.Groups.CONTENT_URI;
		uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		ContentValues values = new ContentValues();
		checkGroupFields(newGroup, values, true);
		final Uri insertedUri = mContext.getContentResolver().insert(uri, values);
		if (insertedUri == null) {
			return null;
		}

		ContactGroup group = queryGroup(insertedUri);
		return group;
	}

	@XmlRootElement(name = "lastVersionOfContactGroup", namespace = "urn:android.obtazo.com:xsd")
	@WebMethod(method = WebMethod.Method.POST, readOnly = false)
	public boolean removeContactGroup(@WebParam(name = "ContactGroupID", type = WebParam.Type.QUERY) long lGroupID) {
		// The sync-adapter flag makes this a real delete. The result is true only when exactly one
		// row went away.
		Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, lGroupID);
		uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		final int count = mContext.getContentResolver().delete(uri, null, null);
		return (count == 1);
	}

	/**
	 * Copies only non-null fields. Account columns are written only when bSetAccountFields is set,
	 * which addContactGroup does, so updateContactGroup cannot move a group to another account.
	 */
	protected static void checkGroupFields(ContactGroup group, ContentValues values, boolean bSetAccountFields) {
		if (group.sTitle != null) {
			values.put(Groups.TITLE, group.sTitle);
		}
		if (group.sNotes != null) {
			values.put(Groups.NOTES, group.sNotes);
		}
		if (group.sSystemID != null) {
			values.put(Groups.SYSTEM_ID, group.sSystemID);
		}
		if (group.iShouldSync != null) {
			values.put(Groups.SHOULD_SYNC, group.iShouldSync);
		}
		if (group.iDeleted != null) {
			values.put(Groups.DELETED, group.iDeleted);
		}
		if (group.sSync1 != null) {
			values.put(Groups.SYNC1, group.sSync1);
		}
		if (group.sSync2 != null) {
			values.put(Groups.SYNC2, group.sSync2);
		}
		if (group.sSync3 != null) {
			values.put(Groups.SYNC3, group.sSync3);
		}
		if (group.sSync4 != null) {
			values.put(Groups.SYNC4, group.sSync4);
		}

		if (bSetAccountFields) {
			if (group.sAccountName != null) {
				values.put(RawContacts.ACCOUNT_NAME, group.sAccountName);
			}
			if (group.sAccountType != null) {
				values.put(RawContacts.ACCOUNT_TYPE, group.sAccountType);
			}
		}

		// iGroupVisible from the input is never read; every insert and update forces the group
		// visible.
		values.put(Groups.GROUP_VISIBLE, 1);// the group is always made visible
	}

	@WebMethod(method = WebMethod.Method.POST, readOnly = false)
	public String updateContactGroup(@WebParam(name = "contactGroup", type = WebParam.Type.BODY) ContactGroup group) {
		// Returns "" for a null group or when the update does not touch exactly one row. Otherwise
		// it returns the VERSION the provider holds after the update, which is also "" if the row
		// cannot be read back.
		if (group == null) {
			return "";
		}

		ContentValues contentValues = new ContentValues();
		checkGroupFields(group, contentValues, false);

		Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, group.lID);
		uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		int nCount = mContext.getContentResolver().update(uri, contentValues, null, null);
		if (nCount != 1) {
			return "";
		} else {
			// again, get the last version back from database
			String sVersion = "";

			Cursor cursor = mContext.getContentResolver().query(uri, sGroupVersionProjection, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					sVersion = cursor.getString(0);
				}
				cursor.close();
			}

			return sVersion;
		}
	}

	/**
	 * Registration hook from RPCService; this service has nothing to set up.
	 */
	@Override
	public void onRegister() {
	}

	/**
	 * Unregistration hook; nothing is held that needs releasing.
	 */
	@Override
	public void onUnregister() {
	}
}
