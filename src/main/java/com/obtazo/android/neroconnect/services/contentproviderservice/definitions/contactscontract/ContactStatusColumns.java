/*
 * Pairs six contact status API names with native names by position and forces no data mode on any
 * of them; each call builds new arrays.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.ContactStatusColumns.
 * API names pair by index with the native column names.
 */
public class ContactStatusColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"CONTACT_PRESENCE", "CONTACT_STATUS", "CONTACT_STATUS_ICON", "CONTACT_STATUS_LABEL",
			"CONTACT_STATUS_RES_PACKAGE", "CONTACT_STATUS_TIMESTAMP"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// The last pair differs in spelling: "CONTACT_STATUS_TIMESTAMP" at index 5 reads
		// "contact_status_ts".
		return new String[] {
			"contact_presence", "contact_status", "contact_status_icon", "contact_status_label",
			"contact_status_res_package", "contact_status_ts"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// The map stays empty, so every column keeps its default mode.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
