/*
 * Maps twenty-nine MMS message API names onto the shorter native columns of the same table by
 * position, with no forced data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.mms;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.Telephony.BaseMmsColumns.
 * API names pair by index with the native column names.
 */
public class MmsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		// The list wraps over five lines but forms one array, whose order must match
		// getNativeColumns entry for entry.
		return new String[] {
			"THREAD_ID", "DATE", "MESSAGE_BOX", "READ", "SEEN", "SUBJECT", "SUBJECT_CHARSET",
			"CONTENT_TYPE", "CONTENT_LOCATION", "EXPIRY", "MESSAGE_CLASS", "MESSAGE_TYPE", "MMS_VERSION",
			"MESSAGE_SIZE", "PRIORITY", "READ_REPORT", "REPORT_ALLOWED", "RESPONSE_STATUS", "STATUS",
			"TRANSACTION_ID", "RETRIEVE_STATUS", "RETRIEVE_TEXT", "RETRIEVE_TEXT_CHARSET", "READ_STATUS",
			"CONTENT_CLASS", "DELIVERY_REPORT", "DELIVERY_TIME", "LOCKED", "MESSAGE_ID"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// Many native names are short forms, so pairing goes only by index. Index 5 SUBJECT reads
		// sub, index 12 MMS_VERSION reads v, and index 28 MESSAGE_ID reads m_id.
		return new String[] {
			"thread_id", "date", "msg_box", "read", "seen", "sub", "sub_cs", "ct_t", "ct_l", "exp", "m_cls",
			"m_type", "v", "m_size", "pri", "rr", "rpt_a", "resp_st", "st", "tr_id", "retr_st", "retr_txt",
			"retr_txt_cs", "read_status", "ct_cls", "d_rpt", "d_tm", "locked", "m_id"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
