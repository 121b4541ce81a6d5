/*
 * Supplies the call-log-specific column set, which in this class is empty: it has no exposed
 * names, no native names and no forced data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calllog;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

public class CallsColumns implements Columns {

    @Override
    public Map<String, Integer> getForcedDataModes() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        return map;
    }

    @Override
    public String[] getColumnNames() {
        // Both name arrays here are empty, so they line up index by index with nothing to pair.
        String[] names = {};
        return names;
    }

    @Override
    public String[] getNativeColumns() {
        String[] names = {};
        return names;
    }
}
