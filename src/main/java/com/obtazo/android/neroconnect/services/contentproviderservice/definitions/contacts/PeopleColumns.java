/*
 * Lists nine legacy people columns twice, as upper-case API names and as snake_case native names
 * at the same positions, with no forced data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * People rows of the legacy contacts provider (android.provider.Contacts.PeopleColumns).
 * API names pair by index with the native column names.
 */
public class PeopleColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"NAME", "NOTES", "PHONETIC_NAME", "CUSTOM_RINGTONE", "SEND_TO_VOICEMAIL", "STARRED",
			"TIMES_CONTACTED", "LAST_TIME_CONTACTED", "PHOTO_VERSION"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// Each native name is the lower-case form of its API name, e.g. "PHOTO_VERSION" at index 8
		// reads "photo_version".
		return new String[] {
			"name", "notes", "phonetic_name", "custom_ringtone", "send_to_voicemail", "starred",
			"times_contacted", "last_time_contacted", "photo_version"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// The map stays empty, so no column overrides its data mode.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
