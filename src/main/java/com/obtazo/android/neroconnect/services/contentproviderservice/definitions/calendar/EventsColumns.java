/*
 * Maps the nineteen event API names onto nineteen native names by position and declares no forced
 * data modes; each getter builds a new array or map on every call.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * Event rows of the calendar provider.
 * API names pair by index with the native column names.
 */
public class EventsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"CALENDAR_ID", "TITLE", "DESCRIPTION", "EVENT_LOCATION", "DTSTART", "DTEND", "ALL_DAY",
			"STATUS", "VISIBILITY", "TRANSPARENCY", "HAS_ALARM", "DURATION", "RRULE", "RDATE", "EXRULE",
			"EXDATE", "ORIGINAL_EVENT", "ORIGINAL_INSTANCE_TIME", "LAST_DATE"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// Not every pair matches in spelling: "STATUS" at index 7 reads "eventStatus", and
		// "ALL_DAY" at index 6 reads "allDay".
		return new String[] {
			"calendar_id", "title", "description", "eventLocation", "dtstart", "dtend", "allDay",
			"eventStatus", "visibility", "transparency", "hasAlarm", "duration", "rrule", "rdate", "exrule",
			"exdate", "originalEvent", "originalInstanceTime", "lastDate"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// An empty map leaves every column on its default mode.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
