/*
 * Column set for the Alarms table that adds nothing of its own: both name arrays are empty and no
 * data mode is forced for any column.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.alarmclock;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

public class AlarmsColumns implements Columns {

    public AlarmsColumns() {
    }

    @Override
    public String[] getColumnNames() {
        return new String[] {
        };
    }

    @Override
    public String[] getNativeColumns() {
        return new String[] {
        };
    }

    @Override
    public Map<String, Integer> getForcedDataModes() {
        // A new empty map is built on each call, so entries a caller adds are not seen by later
        // callers.
        Map<String, Integer> res = new HashMap<String, Integer>();
        return res;
    }
}
