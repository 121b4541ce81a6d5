package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * Extended property rows of the calendar provider.
 * API names pair by index with the native column names.
 */
public class ExtendedPropertiesColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"EVENT_ID", "NAME", "VALUE"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"event_id", "name", "value"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
