package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * Instance rows of the calendar provider.
 * API names pair by index with the native column names.
 */
public class InstancesColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"BEGIN", "END", "EVENT_ID", "START_DAY", "END_DAY", "START_MINUTE", "END_MINUTE"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"begin", "end", "event_id", "startDay", "endDay", "startMinute", "endMinute"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
