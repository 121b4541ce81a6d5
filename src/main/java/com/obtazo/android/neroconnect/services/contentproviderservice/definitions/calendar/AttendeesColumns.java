/*
 * Describes attendee rows as six API names paired with six native names, most of them camelCase,
 * and forces no data mode on any column.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * Attendee rows of the calendar provider.
 * API names pair by index with the native column names.
 */
public class AttendeesColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"EVENT_ID", "ATTENDEE_NAME", "ATTENDEE_EMAIL", "ATTENDEE_RELATIONSHIP", "ATTENDEE_TYPE",
			"ATTENDEE_STATUS"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// "ATTENDEE_EMAIL" at index 2 reads the native "attendeeEmail"; reordering either array
		// alone breaks the pairing.
		return new String[] {
			"event_id", "attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType",
			"attendeeStatus"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// The map stays empty, so no column overrides its data mode.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
