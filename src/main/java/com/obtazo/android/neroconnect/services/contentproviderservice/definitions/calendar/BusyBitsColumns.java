/*
 * Lists the three BusyBits columns as two parallel arrays, constant names and provider column
 * names, and forces a data mode on two of them.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;

import java.util.HashMap;
import java.util.Map;

public class BusyBitsColumns implements Columns {

    public static final String DAY = "day";
    public static final String BUSYBITS = "busyBits";
    public static final String ALL_DAY_COUNT = "allDayCount";

    @Override
    public String[] getColumnNames() {
        // Holds the field names as strings, such as "DAY", in the same order as the native names
        // below, so entry i of one array matches entry i of the other.
        return new String[] {
                "DAY",
                "BUSYBITS",
                "ALL_DAY_COUNT"
        };
    }

    @Override
    public String[] getNativeColumns() {
        return new String[] {
                DAY,
                BUSYBITS,
                ALL_DAY_COUNT
        };
    }

    @Override
    public Map<String, Integer> getForcedDataModes() {
        // Keys are native names such as "day"; ALL_DAY_COUNT gets no entry, so only day and
        // busyBits carry DATA_MODE_BASE64BLOB.
        Map<String, Integer> res = new HashMap<String, Integer>();
        Integer mode = Definitions.DATA_MODE_BASE64BLOB;
        res.put(DAY, mode);
        res.put(BUSYBITS, mode);
        return res;
    }
}
