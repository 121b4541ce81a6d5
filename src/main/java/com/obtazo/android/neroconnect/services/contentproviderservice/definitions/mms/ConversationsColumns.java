package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.mms;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.Telephony.ThreadsColumns as the conversations list shows them.
 * API names pair by index with the native column names.
 */
public class ConversationsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"THREAD_ID", "MESSAGE_COUNT", "SNIPPET"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"thread_id", "msg_count", "snippet"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
