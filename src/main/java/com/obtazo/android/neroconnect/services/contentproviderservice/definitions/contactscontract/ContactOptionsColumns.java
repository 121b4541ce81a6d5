/*
 * Pairs five contact option API names with their native names by array position and forces no data
 * mode.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.ContactOptionsColumns.
 * API names pair by index with the native column names.
 */
public class ContactOptionsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		// Both arrays hold five entries in the same order, so "STARRED" at index 3 reads
		// "starred"; a new column goes into both arrays at the same index.
		return new String[] {
			"CUSTOM_RINGTONE", "LAST_TIME_CONTACTED", "SEND_TO_VOICEMAIL", "STARRED", "TIMES_CONTACTED"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"custom_ringtone", "last_time_contacted", "send_to_voicemail", "starred", "times_contacted"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// Each call returns a new empty map.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
