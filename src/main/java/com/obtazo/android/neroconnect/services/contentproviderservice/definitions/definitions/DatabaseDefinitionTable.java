/*
 * Base for one table description: a subclass supplies the name, columns, base URI and index
 * columns, may register twigs, and may override the optional hooks, whose defaults give no URI
 * params, no views, no where clause and not a media table.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions;

import android.net.Uri;

import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

public abstract class DatabaseDefinitionTable {
    public static Logger log = Logger.getLogger(DatabaseDefinitionTable.class.getSimpleName());
    private final String mName;
    private Map<String, DatabaseDefinitionTwig> mTwigs;
    private DatabaseDefinitionColumns mColumns;
    
    protected DatabaseDefinitionTable(String name, Vector<Columns> columnDescriptions) throws ServiceException {
        mName = name;
        mTwigs = new HashMap<String, DatabaseDefinitionTwig>();
        // getIndexColumns is called from this base constructor, before subclass fields are set, so
        // an override must not depend on them.
        mColumns = new DatabaseDefinitionColumns(name, columnDescriptions, getIndexColumns());
    }

    public abstract Uri getBaseUri();

    public String getDefaultUriParams() {
        return null;
    }

    public abstract String[] getIndexColumns();

    public String getName() {
        return mName;
    }

    public Map<String, Uri> getViews() {
        return new HashMap<String, Uri>();
    }

    public Map<String, DatabaseDefinitionTwig> getTwigs() throws ServiceException {
        return mTwigs;
    }

    public String getWhereClause() {
        return null;
    }

    public boolean isMediaTable() {
        return false;
    }

    protected void addTwig(DatabaseDefinitionTwig twig) {
        // Keyed by twig name; adding a twig whose name is already present replaces the earlier
        // one.
        mTwigs.put(twig.getName(), twig);
    }

    protected DatabaseDefinitionColumns getColumns() {
        return mColumns;
    }
}
