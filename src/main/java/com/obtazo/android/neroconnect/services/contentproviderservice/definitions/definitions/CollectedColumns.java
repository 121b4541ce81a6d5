/*
 * Presents several Columns sources as one, joining their API names and native names in vector
 * order so that position i in both arrays still pairs the same column, and merging their forced
 * data modes over a default entry for "data15".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions;

import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CollectedColumns implements Columns {

    Vector<Columns> mVector;

    public CollectedColumns(Vector<Columns> vector) {
        mVector = vector;
    }

    @Override
    public String[] getColumnNames() throws ServiceException {
        // The first pass only sizes the array; e.g. parts with 2 and 3 names give a result of 5,
        // filled in vector order by the second pass.
        int total=0;
        for (Columns cols : mVector) {
            total+= cols.getColumnNames().length;
        }
        String[] result = new String[total];
        int count=0;
        for (Columns cols : mVector) {
            String[] cols_result = cols.getColumnNames();
            for (String col : cols_result) {
                result[count++] = col;
            }
        }
        return result;
    }

    @Override
    public String[] getNativeColumns() throws ServiceException {
        int total=0;
        for (Columns cols : mVector) {
            total+= cols.getNativeColumns().length;
            // A part whose native and API arrays differ in length would shift every later pair, so
            // it is rejected here, before anything is copied.
            if (cols.getNativeColumns().length!=cols.getColumnNames().length) {
                throw new ServiceException("Column definition missmatch in "+this.getClass().getSimpleName()+" at "+cols.getClass().getSimpleName());        
            }
        }
        String[] result = new String[total];
        int count=0;
        for (Columns cols : mVector) {
            String[] cols_result = cols.getNativeColumns();
            for (String col : cols_result) {
                result[count++] = col;
            }
        }
        return result;
    }

    @Override
    public Map<String, Integer> getForcedDataModes() {
        Map<String, Integer> result = new HashMap<String, Integer>();
        // Put first so that any part mapping "data15" replaces this default; the key itself is
        // always present, and later parts win over earlier ones.
        result.put("data15", Definitions.DATA_MODE_BASE64BLOB);
        for (Columns cols : mVector) {
            Map<String, Integer> cols_result = cols.getForcedDataModes();
            for (String key : cols_result.keySet()) {
                result.put(key, cols_result.get(key));
            }
        }
        return result;
    }

}
