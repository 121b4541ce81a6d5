/*
 * Base for one provider's schema: it instantiates the table description classes a subclass lists,
 * then derives lookup structures from them, keyed by table name or base URI (names, URIs, column
 * definitions, where clauses, views, twigs). All of this happens in field initializers, which run
 * in declaration order before the constructor body and before any subclass field is set. So the
 * table array must come first, and getTableDefinitionClasses must not rely on subclass instance
 * state. Definitions reads the results through the getters; the plain ones return the fields
 * themselves, not copies.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions;

import android.net.Uri;

import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class DatabaseDefinition {
    /**
     * Declared first because every later initializer loops over it; placed lower, it would still
     * be null while those loops run.
     */
    private final DatabaseDefinitionTable[] mTablesDefinitions = createTableDefinitions();

    // top level vector of names of databases and views
    private final Vector<String> mNames = createNames();

    // top level mapping name to uri pointing to database or view
    private final Map<String, Uri> mDatabases = createDatabases();

    // map of uri -> column definitions
    private Map<Uri, DatabaseDefinitionColumns> mColumnDefinitionMap = createColumnDefinitionMap();

    // standard where clauses applied to database and views
    private Map<Uri, String> mWhereClauses = createWhereClauses();

    // map of uri -> view name -> view uri
    private final Map<Uri, Map<String, Uri>> mViews = createViewMap();

    // map of uri -> twig name -> twig
    private final Map<Uri, Map<String, DatabaseDefinitionTwig>> mTwigs = createTwigMap();

    /**
     * Declared to throw ServiceException because the field initializers, which run as part of
     * construction, call create methods that can throw it.
     */
    public DatabaseDefinition() throws ServiceException {
    }

    public abstract String getPrefix();

    // databases part of the uri paths
    public Vector<String> getNames() {
        return mNames;
    }

    // map of name -> uri
    public Map<String, Uri> getDatabaseTables() {
        return mDatabases;
    }

    // map of uri -> columns
    public Map<Uri, DatabaseDefinitionColumns> getColumnDefinitionsMap() {
        return mColumnDefinitionMap;
    }

    // map of uri -> where clause
    public Map<Uri, String> getWhereClauses() {
        return mWhereClauses;
    }

    public Map<Uri, Map<String, Uri>> getViews() {
        return mViews;
    }

    public Map<Uri, Map<String, DatabaseDefinitionTwig>> getTwigs() {
        return mTwigs;
    }

    /**
     * Built fresh on each call; tables returning null are left out, and two tables sharing a base
     * URI leave only the later one's value.
     */
    public Map<Uri, String> getDefaultUriParams() {
        Map<Uri, String> defaultUriParams = new HashMap<Uri, String>();
        for (DatabaseDefinitionTable table : mTablesDefinitions) {
            if (table.getDefaultUriParams() != null) {
                defaultUriParams.put(table.getBaseUri(), table.getDefaultUriParams());
            }
        }
        return defaultUriParams;
    }

    protected abstract Class<?>[] getTableDefinitionClasses();

    public DatabaseDefinitionTable[] getTableDefinitions() {
        return mTablesDefinitions;
    }

    // tables flagged as media tables
    public Uri[] getMediaUris() {
        // Keeps table order; the result is an empty array when no table is flagged.
        Vector<Uri> uris = new Vector<Uri>();
        for (DatabaseDefinitionTable table : mTablesDefinitions) {
            if (table.isMediaTable()) {
                uris.add(table.getBaseUri());
            }
        }
        return uris.toArray(new Uri[uris.size()]);
    }

    /**
     * Protected, so a subclass may override it, but any override still runs during base
     * initialization. A table without a name fails the whole definition, because the name is the
     * key in the top-level maps.
     */
    protected Vector<String> createNames() throws ServiceException {
        // database name top level table, mapping 1-to-1 database -> table
        Vector<String> names = new Vector<String>();
        for (DatabaseDefinitionTable table : mTablesDefinitions) {
            if (table.getName() == null) {
                throw new ServiceException("Failed to initialize.");
            }
            names.add(table.getName());
        }
        return names;
    }

    private Map<String, Uri> createDatabases() throws ServiceException {
        Map<String, Uri> tables = new HashMap<String, Uri>();
        for (DatabaseDefinitionTable table : mTablesDefinitions) {
            Uri uri = table.getBaseUri();
            String name = table.getName();
            if (uri == null || name == null) {
                throw new ServiceException("Failed to initialize.");
            }
            // A repeated name replaces the earlier URI, so only the last table with a given name
            // stays reachable by that name.
            tables.put(table.getName(), table.getBaseUri());
        }
        return tables;
    }

    private DatabaseDefinitionTable[] createTableDefinitions() {
        Vector<DatabaseDefinitionTable> definitions = new Vector<DatabaseDefinitionTable>();
        // Each class is created through its public no-argument constructor. One failing with any
        // of the five caught throwables is logged and skipped, so the result can be shorter than
        // the class list; any other throwable ends construction.
        for (Class<?> databaseDescriptionClasses : getTableDefinitionClasses()) {
            try {
                DatabaseDefinitionTable description = (DatabaseDefinitionTable) databaseDescriptionClasses
                        .newInstance();
                if (description == null) {
                    Definitions.log.info("Failed to initialize dtabase table description "
                            + databaseDescriptionClasses.getName());
                    continue;
                }
                definitions.add(description);
            } catch (VerifyError e) {
                e.printStackTrace();
                Definitions.log.info("Failed to initialize database table description "
                        + databaseDescriptionClasses.getName() + " due to: " + e.getMessage());
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
                Definitions.log.info("Failed to initialize database table description "
                        + databaseDescriptionClasses.getName() + " due to: " + e.getMessage());
            } catch (ClassCastException e) {
                e.printStackTrace();
                Definitions.log.info("Failed to initialize database table description "
                        + databaseDescriptionClasses.getName() + " due to: " + e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Definitions.log.info("Failed to initialize database table description "
                        + databaseDescriptionClasses.getName() + " due to: " + e.getMessage());
            } catch (InstantiationException e) {
                e.printStackTrace();
                Definitions.log.info("Failed to initialize database table description "
                        + databaseDescriptionClasses.getName() + " due to: " + e.getMessage());
            }
        }
        return definitions.toArray(new DatabaseDefinitionTable[definitions.size()]);
    }

    private Map<Uri, DatabaseDefinitionColumns> createColumnDefinitionMap() throws ServiceException {
        Map<Uri, DatabaseDefinitionColumns> columns = new HashMap<Uri, DatabaseDefinitionColumns>();
        for (DatabaseDefinitionTable table : mTablesDefinitions) {
            // Base URIs were already checked for null by createDatabases, which runs earlier;
            // tables sharing a URI keep only the last table's columns.
            columns.put(table.getBaseUri(), table.getColumns());
        }
        return columns;
    }

    private Map<Uri, String> createWhereClauses() throws ServiceException {
        Map<Uri, String> whereClauses = new HashMap<Uri, String>();
        for (DatabaseDefinitionTable table : mTablesDefinitions) {
            Uri uri = table.getBaseUri();
            if (uri == null) {
                throw new ServiceException("Failed to initialize.");
            }
            // The clause may be null, which is the table default, but the key is still added so
            // that every table URI has an entry.
            whereClauses.put(uri, table.getWhereClause());
        }
        return whereClauses;
    }

    private Map<Uri, Map<String, Uri>> createViewMap() throws ServiceException {
        Map<Uri, Map<String, Uri>> viewMap = new HashMap<Uri, Map<String, Uri>>();
        for (DatabaseDefinitionTable table : mTablesDefinitions) {
            Uri uri = table.getBaseUri();
            Map<String, Uri> views = table.getViews();
            // Unlike a where clause, a null view map is rejected; the table default returns an
            // empty map, which passes.
            if (uri == null || views == null) {
                throw new ServiceException("Failed to initialize.");
            }
            viewMap.put(uri, views);
        }
        return viewMap;
    }

    private Map<Uri, Map<String, DatabaseDefinitionTwig>> createTwigMap() throws ServiceException {
        Map<Uri, Map<String, DatabaseDefinitionTwig>> twigMap = new HashMap<Uri, Map<String, DatabaseDefinitionTwig>>();
        for (DatabaseDefinitionTable table : mTablesDefinitions) {
            Uri uri = table.getBaseUri();
            Map<String, DatabaseDefinitionTwig> twigs = table.getTwigs();
            // A null twig map is rejected; twigs a table registered through addTwig appear here
            // under its base URI.
            if (uri == null || twigs == null) {
                throw new ServiceException("Failed to initialize.");
            }
            twigMap.put(uri, twigs);
        }
        return twigMap;
    }
}
