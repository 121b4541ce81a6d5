/*
 * Holds the column definition of one table or twig. It flattens a list of Columns sources into two
 * lookup maps between API and native names, merges their forced data modes, and keeps the index
 * columns as passed. Everything is computed once in the constructor, and the getters return the
 * stored objects.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions;

import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

public class DatabaseDefinitionColumns {
    public static Logger log = Logger.getLogger(DatabaseDefinitionColumns.class.getSimpleName());
    protected final String mName;
    private final Vector<Columns> mColumnDescriptions;
    private final String[] mIndexColumns;
    private final Map<String, String> mColumnsMap; // api key -> native key
    private final Map<String, String> mNativeColumnsMap; // native key -> api key
    /**
     * Merged from all sources; for the same column, a later source wins.
     */
    private final Map<String, Integer> mForcedDataModes;

    public DatabaseDefinitionColumns(String name, Vector<Columns> columnDescriptions,
            String[] indexColumns) throws ServiceException {
        mName = name;
        mColumnDescriptions = columnDescriptions;
        mIndexColumns = indexColumns;
        mColumnsMap = new HashMap<String, String>();
        mNativeColumnsMap = new HashMap<String, String>();
        mForcedDataModes = new HashMap<String, Integer>();
        for (Columns cols : columnDescriptions) {
            String[] column_names = cols.getColumnNames();
            String[] native_names = cols.getNativeColumns();
            Map<String, Integer> forcedDataModes = cols.getForcedDataModes();
            // Names and natives are paired by index, so unequal lengths are rejected; e.g. names
            // {a, b} with natives {x} fail here.
            int len = column_names.length;
            if (native_names.length != len) {
                throw new ServiceException("Failed to setup column definition "
                        + getClass().getSimpleName() + " - column definition mismatch.");
            }
            for (int ii = 0; ii < len; ii++) {
                // Duplicate names across sources are not rejected; a later pair replaces the
                // earlier one in each direction.
                mColumnsMap.put(column_names[ii], native_names[ii]);
                mNativeColumnsMap.put(native_names[ii], column_names[ii]);
            }
            
            // add forced data modes
            if (forcedDataModes!=null) {
                for (String key : forcedDataModes.keySet()) {
                    mForcedDataModes.put(key, forcedDataModes.get(key));
                }
            }
        }
        // validate mode definitions
        for (String column : mForcedDataModes.keySet()) {
            try {
                // Unboxing a null mode throws NullPointerException, so a column mapped to null is
                // turned into a ServiceException here; the unboxed value itself is unused.
                int mode = mForcedDataModes.get(column);
            } catch (NullPointerException e) {
                log.warning("Invalid data mode definition for "+column+" searching for \""+name+"\"");
                throw new ServiceException("Invalid column mode definition in \""+name+"\"");
            }
        }
            
    }
    
    public Vector<Columns> getColumnDescriptions() {
        return mColumnDescriptions;
    }

    public Map<String, String> getColumnsMap() {
        return mColumnsMap;
    }
    
    public Map<String, String> getNativeColumnsMap() {
        return mNativeColumnsMap;
    }

    public Map<String, Integer> getForcedDataModes() {
        return mForcedDataModes;
    }

    public String[] getIndexColumns() {
        return mIndexColumns;
    }

}
