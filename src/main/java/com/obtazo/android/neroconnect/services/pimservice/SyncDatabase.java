/*
 * Keeps per-account bookkeeping for PIM sync in one SQLite file. Two registry tables map an
 * (account name, account type) pair to generated table names, and those per-account tables hold
 * the sync records and the group mappings. createTables or createGroupInfoTable must run before
 * the group methods, which otherwise find no registry row and return empty, false or -1. Public
 * methods synchronize on the instance and reach the database through getDBImpl. The two static
 * counters used for table names and group ids have their own locks, because every instance shares
 * them.
 */
package com.obtazo.android.neroconnect.services.pimservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SyncDatabase extends SQLiteOpenHelper {
	static final String PIM_SYNC_DB = "pimsync.db";

	static final String PIM_SYNC_CONTROL_TABLE = "synccontroltable";

	static final String PIM_GROUP_INFO_TABLE = "groupinfotable";

	private static final String CREATE_CONTROL_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS "
			+ PIM_SYNC_CONTROL_TABLE
			+ "(accountname TEXT, accounttype TEXT, tablename TEXT)";

	/**
	 * The unique index allows one registry row per account name and type. A second insert for the
	 * same pair makes db.insert return -1 instead of throwing.
	 */
	private static final String CREATE_CONTROL_TABLE_INDEX_STATEMENT = "CREATE UNIQUE INDEX IF NOT EXISTS accountnameIndex ON "
			+ PIM_SYNC_CONTROL_TABLE + " (accountname, accounttype)";

	private static final String CREATE_GROUPINFO_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS "
			+ PIM_GROUP_INFO_TABLE
			+ "(accountname TEXT, accounttype TEXT, groupinfotablename TEXT, groupmappingtablename TEXT)";

	private static final String CREATE_GROUPINFO_TABLE_INDEX_STATEMENT = "CREATE UNIQUE INDEX IF NOT EXISTS groupinfoAccountnameIndex ON "
			+ PIM_GROUP_INFO_TABLE + " (accountname, accounttype)";

	/**
	 * The table name is appended at call time.
	 */
	private static final String DROP_CONTROL_TABLE_STATEMENET = "DROP TABLE IF EXISTS ";

	/**
	 * Shared counter for createUniqueTablename. It starts at 1 and is guarded by staticMutex.
	 */
	private static int index = 1;

	private static Object staticMutex = new Object();

	private static final String[] controlTableColumn = { "tablename" };

	/**
	 * The column order in these projections fixes the cursor indexes read later with getString(0)
	 * and getString(1).
	 */
	private static final String[] groupinfoTableColumns = {
			"groupinfotablename", "groupmappingtablename" };

	private static final String[] groupInfoNameColumn = { "name" };

	private static final String[] groupInfoIdColumn = { "id" };

	private static final String[] groupMappingColumns = { "pcid", "deviceid" };

	public SyncDatabase(final Context context) {

		// Version 1. getWritableDatabase calls onCreate on first open, so the registry tables
		// exist before any query here runs.
		super(context, PIM_SYNC_DB, null, 1);

	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(CREATE_CONTROL_TABLE_STATEMENT);
		db.execSQL(CREATE_CONTROL_TABLE_INDEX_STATEMENT);
		db.execSQL(CREATE_GROUPINFO_TABLE_STATEMENT);
		db.execSQL(CREATE_GROUPINFO_TABLE_INDEX_STATEMENT);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
	}

	/**
	 * Shares the instance lock with the other public methods, so opening the database cannot
	 * interleave with one of them.
	 */
	public synchronized SQLiteDatabase getDB() {
		return getDBImpl();
	}

	/**
	 * Not synchronized. Every caller is either a synchronized public method or a private helper
	 * reached only from one.
	 */
	private SQLiteDatabase getDBImpl() {
		return super.getWritableDatabase();
	}

	public synchronized String getControlTablename(final String accountName,
			final String accountType) {
		return getTablename(accountName, accountType, PIM_SYNC_CONTROL_TABLE);
	}

	/**
	 * Reads the "tablename" column, so it only works on tables that have that column, such as the
	 * control registry. Returns null when the account has no row.
	 */
	private String getTablename(final String accountName,
			final String accountType, final String controlTablename) {
		final SQLiteDatabase db = getDBImpl();
		final Cursor cursor = db.query(controlTablename, controlTableColumn,
				"accountname=? AND accounttype=?", new String[] { accountName,
						accountType }, null, null, null);

		String tableName = null;
		if (cursor.moveToFirst()) {
			tableName = cursor.getString(0);
		}
		cursor.close();

		return tableName;
	}

	/**
	 * Creates or reuses both the sync-record table and the group tables. Each step is skipped when
	 * the account already has its registry row.
	 */
	public synchronized void createTables(final String accountName,
			final String accountType) {
		createControlTableImpl(accountName, accountType);
		createGroupInfoTableImpl(accountName, accountType);
	}

	public synchronized String createControlTable(final String accountName,
			final String accountType) {
		return createControlTableImpl(accountName, accountType);
	}

	public synchronized void createGroupInfoTable(final String accountName,
			final String accountType) {
		createGroupInfoTableImpl(accountName, accountType);
	}

	private static int groupInfoId = 0;

	private static Object sGroupInfoMutex = new Object();

	// Current time in milliseconds scaled by 1000 plus a running counter
	private static long generateGroupInfoId() {
		// The time is read outside the lock, and only the counter increment is guarded. Example:
		// at 1,700 ms the first call returns 1,700,000, and a second call in the same millisecond
		// returns 1,700,001. The counter is static and is never reset.
		long now = System.currentTimeMillis() * 1000;
		synchronized (sGroupInfoMutex) {
			return now + groupInfoId++;
		}
	}

	private void createGroupInfoTableImpl(final String accountName,
			final String accountType) {
		final SQLiteDatabase db = getDBImpl();

		final String names[] = getGroupInfoTablenames(db, accountName,
				accountType);
		// A non-null result always holds two names, so an existing registry row ends the method
		// and the existing tables are reused.
		if (names != null && names.length == 2) {
			return;
		}

		// The two calls give distinct names because each one increments the shared index.
		final String groupInfoTableName = createUniqueTablename();

		final String groupMappingTableName = createUniqueTablename();

		ContentValues cValues = new ContentValues();
		cValues.put("accountname", accountName);
		cValues.put("accounttype", accountType);
		cValues.put("groupinfotablename", groupInfoTableName);
		cValues.put("groupmappingtablename", groupMappingTableName);

		// The registry row is written before the tables are created.
		db.insert(PIM_GROUP_INFO_TABLE, null, cValues);

		try {
			// id holds values from generateGroupInfoId. Each mapping row points at its group
			// through groupid.
			db.execSQL("CREATE TABLE " + groupInfoTableName
					+ " (id INTEGER PRIMARY KEY, name TEXT)");

			db.execSQL("CREATE TABLE " + groupMappingTableName
					+ " (pcid TEXT, deviceid TEXT, groupid INTEGER, "
					+ "FOREIGN KEY(groupid) REFERENCES " + groupInfoTableName
					+ " (id))");

		} catch (final SQLiteException ex) {
			// Logged and rethrown, so the caller sees the failure.
			Log.e(SyncDatabase.class.getSimpleName(), "createGroupInfoTableImpl", ex);
			throw ex;
		}
	}

	private String createControlTableImpl(final String accountName,
			final String accountType) {

		final SQLiteDatabase db = getDBImpl();

		Cursor cursor = null;
		try {
			// A failed query is only logged. The cursor stays null, and a new table is created
			// below.
			cursor = db.query(PIM_SYNC_CONTROL_TABLE, controlTableColumn,
					"accountname=? AND accounttype=?", new String[] {
							accountName, accountType }, null, null, null);
		} catch (final SQLiteException ex) {
			Log.e(SyncDatabase.class.getSimpleName(), "createControlTableImpl", ex);
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final String tableName = cursor.getString(0);

				cursor.close();

				return tableName;
			}

			cursor.close();
		}

		// Reached when no registry row exists or when the query failed.
		final String tableName = createUniqueTablename();

		ContentValues cValues = new ContentValues();
		cValues.put("accountname", accountName);
		cValues.put("accounttype", accountType);
		cValues.put("tablename", tableName);

		db.insert(PIM_SYNC_CONTROL_TABLE, null, cValues);

		try {
			// One row per synced item, pairing local and remote ids with read and write version
			// numbers for each side.
			db.execSQL("CREATE TABLE "
					+ tableName
					+ " (localID TEXT, remoteID TEXT, localVersionR INTEGER, remoteVersionR INTEGER, localVersionW INTEGER, remoteVersionW INTEGER)");

			// The index name includes the table name, so each per-account table gets its own
			// index.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS localEntriesIndex_"
					+ tableName + " ON " + tableName + " (localID, remoteID)");
		} catch (final SQLiteException ex) {
			Log.e(SyncDatabase.class.getSimpleName(), "getDB", ex);
			throw ex;
		}

		return tableName;

	}

	public synchronized void deleteTables(final String accountName,
			final String accountType) {
		deleteControlTable(accountName, accountType);
		deleteGroupInfoTable(accountName, accountType);
	}

	/**
	 * Drops the account's sync-record table and then removes its registry row. A missing row or a
	 * failed query ends the method with nothing changed.
	 */
	private void deleteControlTable(final String accountName,
			final String accountType) {
		final SQLiteDatabase db = getDBImpl();

		Cursor cursor = null;
		try {
			cursor = db.query(PIM_SYNC_CONTROL_TABLE, controlTableColumn,
					"accountname=? AND accounttype=?", new String[] {
							accountName, accountType }, null, null, null);
		} catch (final SQLiteException ex) {
			Log.e(SyncDatabase.class.getSimpleName(), "deleteControlTable", ex);
			return;
		}

		if (cursor == null) {
			return;
		}

		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}

		final String tableName = cursor.getString(0);

		cursor.close();

		try {
			// A failed drop is only logged, and the registry row is still deleted below.
			db.execSQL(DROP_CONTROL_TABLE_STATEMENET + tableName);
		} catch (final SQLiteException ex) {
			Log.e(SyncDatabase.class.getSimpleName(), "getDB", ex);

		}

		db.delete(PIM_SYNC_CONTROL_TABLE,
				"accountname=? AND accounttype=?", new String[] { accountName,
						accountType });
	}

	/**
	 * Returns {group info table, group mapping table} for the account, or null when there is no
	 * row or the query fails.
	 */
	private String[] getGroupInfoTablenames(final SQLiteDatabase db,
			final String accountName, final String accountType) {

		Cursor cursor = null;
		try {
			cursor = db.query(PIM_GROUP_INFO_TABLE, groupinfoTableColumns,
					"accountname=? AND accounttype=?", new String[] {
							accountName, accountType }, null, null, null);
		} catch (final SQLiteException ex) {
			Log.e(SyncDatabase.class.getSimpleName(), "getGroupInfoTablenames", ex);
			return null;
		}

		if (cursor == null) {
			return null;
		}

		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		final String[] tableNames = new String[2];
		tableNames[0] = cursor.getString(0);
		tableNames[1] = cursor.getString(1);

		cursor.close();
		return tableNames;
	}

	private void deleteGroupInfoTable(final String accountName,
			final String accountType) {
		final SQLiteDatabase db = getDBImpl();

		final String names[] = getGroupInfoTablenames(db, accountName,
				accountType);
		if (names == null) {
			return;
		}

		final String groupInfoTablenames = names[0];
		final String groupMappingTablenames = names[1];

		// Both drops share one try block, so if the first throws, the second is skipped. In either
		// case the registry row is deleted afterwards.
		try {

			db.execSQL("DROP TABLE IF EXISTS " + groupInfoTablenames);
			db.execSQL("DROP TABLE IF EXISTS " + groupMappingTablenames);

		} catch (SQLiteException ex) {
			Log.e(SyncDatabase.class.getSimpleName(), "getDB", ex);
		}

		db.delete(PIM_GROUP_INFO_TABLE, "accountname=? AND accounttype=?",
				new String[] { accountName, accountType });
	}

	/**
	 * Returns a new GroupInfo that stays unfilled when the account has no group tables or no group
	 * with this id. Otherwise it gets the group's name, the id and, when any mapping row has
	 * groupid equal to id, the pcid/deviceid pairs in cursor order.
	 */
	public synchronized GroupInfo getMapping(final String accountName,
			final String accountType, final long id) {

		GroupInfo info = new GroupInfo();

		SQLiteDatabase db = getDBImpl();

		String[] tableNames = getGroupInfoTablenames(db, accountName,
				accountType);
		if (tableNames == null) {
			return info;
		}

		String groupInfoTablename = tableNames[0];
		String groupMappingTablename = tableNames[1];

		Cursor cursor = db.query(groupInfoTablename, groupInfoNameColumn,
				"id=?", new String[] { String.valueOf(id) }, null, null, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return info;
		}

		info.name = cursor.getString(0);
		cursor.close();

		Vector<GroupIDPair> pairs = new Vector<GroupIDPair>();

		GroupIDPair pair = null;

		cursor = db.query(groupMappingTablename, groupMappingColumns,
				"groupid=?", new String[] { String.valueOf(id) }, null, null,
				null);

		while (cursor.moveToNext()) {
			pair = new GroupIDPair();
			pair.pcId = cursor.getString(0);
			pair.deviceId = cursor.getString(1);
			pairs.add(pair);
		}
		cursor.close();

		info.id = id;
		// With no pairs the array is not assigned, so the field keeps whatever value GroupInfo
		// gives it.
		if (!pairs.isEmpty()) {
			info.pairs = new GroupIDPair[pairs.size()];
			info.pairs = pairs.toArray(info.pairs);
		}

		return info;
	}

	/**
	 * For each map entry, sets deviceid to the key on mapping rows whose pcid equals the value and
	 * whose deviceid differs from the key. Example: the entry "d2"->"p1" changes a row (p1, d1) to
	 * (p1, d2) and leaves (p1, d2) as it is. Rows of every group are affected, and an empty map
	 * changes nothing.
	 */
	public synchronized void updateMappings(final String accountName,
			final String accountType, Map<String, String> pairs) {
		SQLiteDatabase db = getDBImpl();

		String[] tablenames = getGroupInfoTablenames(db, accountName,
				accountType);
		if (tablenames == null) {
			return;
		}

		String tablename = tablenames[1];

		// Compiled once and rebound for each entry. It is closed in finally even if an execute
		// throws.
		SQLiteStatement statement = db.compileStatement("UPDATE " + tablename
				+ " SET deviceid=? WHERE pcid==? AND deviceid!=?");

		try {
			for (String key : pairs.keySet()) {
				String value = pairs.get(key);

				statement.bindString(1, key);
				statement.bindString(2, value);
				statement.bindString(3, key);

				statement.execute();
			}
		} finally {
			statement.close();
		}

	}

	/**
	 * Deletes every mapping row of the group but keeps the group's own row in the info table.
	 * Returns false only when the account has no group tables.
	 */
	public synchronized boolean removeMappingContents(
			final String accountName, final String accountType,
			final long groupId) {

		SQLiteDatabase db = getDBImpl();

		String[] tablenames = getGroupInfoTablenames(db, accountName,
				accountType);
		if (tablenames == null) {
			return false;
		}

		String tableName = tablenames[1];

		// groupId is a long, so concatenating it yields a plain number in the where clause.
		db.delete(tableName, "groupid==" + groupId, null);

		return true;
	}

	public synchronized boolean addContentToMapping(final String accountName,
			final String accountType, final long groupId,
			final GroupIDPair pairs[]) {

		if (pairs == null) {
			return false;
		}

		SQLiteDatabase db = getDBImpl();

		String[] tablenames = getGroupInfoTablenames(db, accountName,
				accountType);
		if (tablenames == null) {
			return false;
		}

		String tableName = tablenames[1];

		ContentValues cv = new ContentValues();
		// groupid is put once and stays in the reused ContentValues, while deviceid and pcid are
		// overwritten on each pass.
		cv.put("groupid", groupId);

		for (GroupIDPair pair : pairs) {
			cv.put("deviceid", pair.deviceId);
			cv.put("pcid", pair.pcId);
			// Stops at the first failed insert, and rows inserted before it stay because no
			// transaction wraps the loop. An empty array inserts nothing and returns true.
			if (db.insert(tableName, null, cv) < 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the ids of all groups in the account's info table. The list is empty when there are
	 * no groups or no tables.
	 */
	public synchronized List<Long> getAllMapping(final String accountName,
			final String accountType) {
		List<Long> ids = new Vector<Long>();

		SQLiteDatabase db = getDBImpl();

		String[] tablenames = getGroupInfoTablenames(db, accountName,
				accountType);
		if (tablenames == null) {
			return ids;
		}

		String tableName = tablenames[0];

		Cursor cursor = db.query(tableName, groupInfoIdColumn, null, null,
				null, null, null);

		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(0));
		}

		cursor.close();

		return ids;
	}

	/**
	 * Deletes only the group's row in the info table. Mapping rows with this groupid are not
	 * touched here; removeMappingContents deletes those.
	 */
	public synchronized boolean removeMapping(final String accountName,
			final String accountType, final long id) {

		SQLiteDatabase db = getDBImpl();

		String[] tablenames = getGroupInfoTablenames(db, accountName,
				accountType);
		if (tablenames == null) {
			return false;
		}

		String tableName = tablenames[0];

		db.delete(tableName, "id=?", new String[] { String.valueOf(id) });

		return true;
	}

	/**
	 * Returns -1 when the account has no group tables. Otherwise it inserts a group row with a
	 * generated id and the given name, and returns that id.
	 */
	public synchronized long createNewMapping(final String accountName,
			final String accountType, String groupName) {

		SQLiteDatabase db = getDBImpl();

		String[] tablenames = getGroupInfoTablenames(db, accountName,
				accountType);
		if (tablenames == null) {
			return -1;
		}

		String tableName = tablenames[0];

		ContentValues cv = new ContentValues();

		long id = generateGroupInfoId();

		cv.put("id", id);
		cv.put("name", groupName);

		db.insert(tableName, null, cv);

		return id;

	}

	/**
	 * Example: at 1234 ms with the counter at 5, this yields "t1234_5" and moves the counter to 6.
	 * The leading letter keeps the name from starting with a digit, which SQL would not accept as
	 * an unquoted identifier.
	 */
	private String createUniqueTablename() {
		synchronized (staticMutex) {
			return "t" + System.currentTimeMillis() + "_" + index++;
		}
	}

}
