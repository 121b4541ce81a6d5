/*
 * Maps fifteen SMS message API names onto native columns by position, with an empty map of forced
 * data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.sms;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.Telephony.TextBasedSmsColumns.
 * API names pair by index with the native column names.
 */
public class SmsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"THREAD_ID", "ADDRESS", "PERSON", "DATE", "PROTOCOL", "READ", "SEEN", "STATUS", "TYPE",
			"REPLY_PATH_PRESENT", "SUBJECT", "BODY", "SERVICE_CENTER", "LOCKED", "ERROR_CODE"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// Each native name is its API name in lower case; for instance, REPLY_PATH_PRESENT at
		// index 9 pairs with reply_path_present. Both arrays must keep fifteen entries in the same
		// order.
		return new String[] {
			"thread_id", "address", "person", "date", "protocol", "read", "seen", "status", "type",
			"reply_path_present", "subject", "body", "service_center", "locked", "error_code"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
