package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * Reminder rows of the calendar provider.
 * API names pair by index with the native column names.
 */
public class RemindersColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"EVENT_ID", "MINUTES", "METHOD"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"event_id", "minutes", "method"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
