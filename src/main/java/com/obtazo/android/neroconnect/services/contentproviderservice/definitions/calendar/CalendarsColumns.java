package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * Calendar rows of the calendar provider.
 * API names pair by index with the native column names.
 */
public class CalendarsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"NAME", "DISPLAY_NAME", "HIDDEN", "ACCESS_LEVEL", "LOCATION", "OWNER_ACCOUNT"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"name", "displayName", "hidden", "access_level", "location", "ownerAccount"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
