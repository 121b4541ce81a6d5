/*
 * Builds one merged registry from every provider definition listed in mDatabaseDefinitionsClasses.
 * Each is created reflectively, then its names, URIs, column definitions, where clauses, twigs,
 * views, media URIs and default params are copied into shared maps. Names are prefixed with the
 * definition's prefix. The URIs a definition declares through its name map are used to check that
 * its where clauses, twigs and views refer only to its own tables. All merging happens once in the
 * constructor, in array order; apart from getMediaUris, the getters return the public fields
 * themselves.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.alarmclock.AlarmClockDefinitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.browser.BrowserDefinitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar.CalendarDefinitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calllog.CallLogDefinitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts.ContactsDefinitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.ContactsContractDefinitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.dictionary.DictionaryDefinitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media.MediaDefinitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.mms.MmsDefinitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.settings.SettingsDefinitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.sms.SmsDefinitions;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

public class Definitions implements DefinitionsSerializable {
    public static Logger log = Logger.getLogger(Definitions.class.getSimpleName());

    public static final int LEVEL_ROW_ID = 0;
    public static final int LEVEL_DEFINED_COLUMNS = 1;
    public static final int LEVEL_ALL_COLUMNS = 2;
    public static final int LEVEL_RAW_COLUMNS = 3;

    // data modes of column values
    public static final int DEFAULT_DATA_MODE = 0;
    /**
     * Shares the value 1 with DATA_MODE_BASE64BLOB, just as DEFAULT_DATA_MODE shares 0 with
     * DATA_MODE_STRING, so the two predicates below treat each pair alike.
     */
    public static final int DEFAULT_DATA_MODE_KNOWN_COLUMNS = 1;
    public static final int DATA_MODE_STRING = 0;
    public static final int DATA_MODE_BASE64BLOB = 1;

    /**
     * True only for 1; any other value, including undeclared ones, is not a blob.
     */
    public static boolean isBase64Blob(int dataMode) {
        return dataMode == DATA_MODE_BASE64BLOB;
    }

    public static boolean isPlainString(int dataMode) {
        return dataMode == DATA_MODE_STRING;
    }

    /**
     * Holds the definitions in array order, without the classes that were skipped.
     */
    public Vector<DatabaseDefinition> mDefinitions;

    // top level vector of names of databases and views
    public Vector<String> mNames;

    // top level mapping 'name' to uri pointing to database table or view
    public Map<String, Uri> mDatabases;

    // uri specific definitions for the database table descriptions
    public Map<Uri, DatabaseDefinitionColumns> mColumnDefinitionsMap;

    // uri specific where clauses
    public Map<Uri, String> mWhereClauses;

    // uri specific twig descriptions
    public Map<Uri, Map<String, DatabaseDefinitionTwig>> mTwigs;

    // uri specific the views definitions, mapping the 'view name' to the 'view uri'
    public Map<Uri, Map<String, Uri>> mViews;

    // descriptor of default path params
    public Map<Uri, String> mDefaultParamsMap;

    // list of media tables
    public Vector<Uri> mMediaTables;

    // column definitions by prefixed table name, as tables may share one uri
    public Map<String, DatabaseDefinitionColumns> mTableColumns;

    // where clauses by column definitions of the table
    public Map<DatabaseDefinitionColumns, String> mTableWhereClauses;

    /**
     * Order matters: merging follows it, so for a URI or default-param key defined twice the later
     * definition's entry wins, while a repeated prefixed name aborts construction.
     */
    private final Class<?>[] mDatabaseDefinitionsClasses = new Class<?>[] {
            AlarmClockDefinitions.class, BrowserDefinitions.class, CalendarDefinitions.class,
            CallLogDefinitions.class, ContactsContractDefinitions.class,
            ContactsDefinitions.class, DictionaryDefinitions.class, MediaDefinitions.class,
            MmsDefinitions.class, SettingsDefinitions.class, SmsDefinitions.class,
            };

    public Definitions() throws ServiceException {
        mDefinitions = new Vector<DatabaseDefinition>();
        mNames = new Vector<String>();
        mDatabases = new HashMap<String, Uri>();
        mColumnDefinitionsMap = new HashMap<Uri, DatabaseDefinitionColumns>();
        mWhereClauses = new HashMap<Uri, String>();
        mTwigs = new HashMap<Uri, Map<String, DatabaseDefinitionTwig>>();
        mViews = new HashMap<Uri, Map<String, Uri>>();
        mMediaTables = new Vector<Uri>();
        mDefaultParamsMap = new HashMap<Uri, String>();
        mTableColumns = new HashMap<String, DatabaseDefinitionColumns>();
        mTableWhereClauses = new HashMap<DatabaseDefinitionColumns, String>();

        for (Class<?> databaseDescriptionClasses : mDatabaseDefinitionsClasses) {
            DatabaseDefinition description = null;
            try {
                // Needs a public no-argument constructor. A VerifyError, or a class that is not a
                // DatabaseDefinition, is skipped, while access or instantiation failures abort the
                // whole registry.
                description = (DatabaseDefinition) databaseDescriptionClasses.newInstance();
                
            } catch (VerifyError e) {
                log.info("Skipping class "+ databaseDescriptionClasses.getSimpleName() +" (creation failed).");
                continue;
            } catch (ClassCastException e) {
                e.printStackTrace();
                log.info("Skipping class "+ databaseDescriptionClasses.getSimpleName() +" (not a database definition).");
                continue;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new ServiceException("Initialization failed. "
                        + ((description != null) ? description.getClass().getSimpleName() : ""), e);
            } catch (InstantiationException e) {
                e.printStackTrace();
                throw new ServiceException("Initialization failed. "
                        + ((description != null) ? description.getClass().getSimpleName() : ""), e);
            }
                
            mDefinitions.add(description);
            // Must run before the where-clause, twig and view steps, which are checked against the
            // URIs it returns.
            Vector<Uri> tables = addDatabaseTables(description.getPrefix(),
                    description.getDatabaseTables(), description.getNames()); // uris of the added tables
            Map<Uri, DatabaseDefinitionColumns> columnsMap = description.getColumnDefinitionsMap();
            // Copied without any check against the returned tables, so a URI defined by an earlier
            // definition is silently replaced.
            for (Uri uri : columnsMap.keySet()) {
                mColumnDefinitionsMap.put(uri, columnsMap.get(uri));
            }
            addWhereClauses(description.getWhereClauses(), tables);
            addTwigs(description.getTwigs(), tables);
            addViews(description.getViews(), tables);
            addMediaTables(description.getMediaUris());
            // putAll lets a later definition overwrite the param string of a URI that an earlier
            // one also used.
            mDefaultParamsMap.putAll(description.getDefaultUriParams());
            for (DatabaseDefinitionTable table : description.getTableDefinitions()) {
                // Keyed by prefixed table name, e.g. prefix "a" and table "b" give "a.b", so
                // tables sharing one URI still keep separate column definitions.
                mTableColumns.put(description.getPrefix() + "." + table.getName(), table.getColumns());
                // Keyed by the columns object itself; DatabaseDefinitionColumns defines no equals
                // or hashCode, so a lookup needs that same instance, e.g. one taken from
                // getTableColumns.
                mTableWhereClauses.put(table.getColumns(), table.getWhereClause());
            }
        }
    }

    public Vector<DatabaseDefinition> getDefinitions() {
        return mDefinitions;
    }

    // databases part of the uri paths
    public Vector<String> getNames() {
        return mNames;
    }

    // list of media tables
    public Vector<Uri> getMediaTables() {
        return mMediaTables;
    }

    // map of name -> uri
    public Map<String, Uri> getDatabaseTables() {
        return mDatabases;
    }

    // map of uri -> columns
    public Map<Uri, DatabaseDefinitionColumns> getColumnDefinitionsMap() {
        return mColumnDefinitionsMap;
    }

    // map of uri -> where clause
    public Map<Uri, String> getWhereClauses() {
        return mWhereClauses;
    }

    public Map<Uri, Map<String, DatabaseDefinitionTwig>> getTwigs() {
        return mTwigs;
    }

    public Map<Uri, Map<String, Uri>> getViews() {
        return mViews;
    }

    public Map<Uri, String> getDefaultUriParams() {
        return mDefaultParamsMap;
    }

    // map of name -> columns
    public Map<String, DatabaseDefinitionColumns> getTableColumns() {
        return mTableColumns;
    }

    // map of columns -> where clause
    public Map<DatabaseDefinitionColumns, String> getTableWhereClauses() {
        return mTableWhereClauses;
    }

    // tables flagged as media tables
    public Uri[] getMediaUris() {
        // Returns a new array; changes to it do not touch mMediaTables.
        Uri[] result = new Uri[mMediaTables.size()];
        return mMediaTables.toArray(result);
    }

    /**
     * Checks both directions between the definition's name vector and its name-to-URI map: every
     * listed name must be a key, every key must be listed, and a prefixed name already registered
     * is refused. Returns the URIs in the map's iteration order, one per name, so a URI shared by
     * two names appears twice.
     */
    private Vector<Uri> addDatabaseTables(String prefix, Map<String, Uri> names, Vector<String> databases)
            throws ServiceException {
        if (databases == null || names == null) {
            throw new ServiceException("Initialization failed. Undefined name/database" + prefix);
        }
        for (String table : databases) {
            String key = prefix + "." + table;
            // The check spans all definitions merged so far, so two definitions with the same
            // prefix and table name cannot both load.
            if (mNames.contains(key)) {
                throw new ServiceException("Initialization failed. name/database duplicated:" + key);
            }
            mNames.add(key);
            if (!names.containsKey(table)) {
                throw new ServiceException("Initialization failed. name/database missmatch:" + key);
            }
        }
        Vector<Uri> result = new Vector<Uri>();
        for (String table : names.keySet()) {
            String key = prefix + "." + table;
            Uri uri = names.get(table);
            mDatabases.put(key, uri);
            result.add(uri);
            if (!databases.contains(table)) {
                throw new ServiceException("Initialization failed. database/name missmatch:" + key);
            }
        }
        return result;
    }

    /**
     * A null map skips both checks. Otherwise every key must be one of this definition's table
     * URIs, and every table URI must have a key, even if its value is null, as DatabaseDefinition
     * stores for tables without a clause.
     */
    private void addWhereClauses(Map<Uri, String> whereClauses, Vector<Uri> tables)
            throws ServiceException {
        if (whereClauses == null) {
            return; // optional
        }
        for (Uri uri : whereClauses.keySet()) {
            if (!tables.contains(uri)) {
                throw new ServiceException("Initialization failed. Unknown uri" + uri);
            }
            mWhereClauses.put(uri, whereClauses.get(uri));
        }
        for (Uri uri : tables) {
            if (!whereClauses.keySet().contains(uri)) {
                throw new ServiceException(
                        "Initialization failed. Missing index columns for uri " + uri);
            }
        }

    }

    /**
     * Unlike where clauses, tables without twigs need no entry; only keys outside this
     * definition's URIs are refused, and an entry replaces any earlier one for the same URI.
     */
    private void addTwigs(Map<Uri, Map<String, DatabaseDefinitionTwig>> twigs, Vector<Uri> tables)
            throws ServiceException {
        if (twigs == null) {
            return; // optional
        }
        for (Uri uri : twigs.keySet()) {
            if (!tables.contains(uri)) {
                throw new ServiceException("Initialization failed. Unknown uri " + uri);
            }
            mTwigs.put(uri, twigs.get(uri));
        }
    }

    /**
     * Same rules as addTwigs: a null map is ignored, unknown URIs are refused, and existing
     * entries are replaced.
     */
    private void addViews(Map<Uri, Map<String, Uri>> views, Vector<Uri> tables)
            throws ServiceException {
        if (views == null) {
            return; // optional
        }
        for (Uri uri : views.keySet()) {
            if (!tables.contains(uri)) {
                throw new ServiceException("Initialization failed. Unknown uri" + uri);
            }
            mViews.put(uri, views.get(uri));
        }
    }

    /**
     * Appends in the given order without removing duplicates, so a URI flagged by two definitions
     * is listed twice.
     */
    private void addMediaTables(Uri[] table) {
        if (table == null) {
            return;
        }
        for (Uri uri : table) {
            mMediaTables.add(uri);
        }
    }
}
