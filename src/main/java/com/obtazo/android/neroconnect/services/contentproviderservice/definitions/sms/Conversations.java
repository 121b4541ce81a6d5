package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.sms;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;

public class Conversations extends DatabaseDefinitionTable {
	public Conversations()throws ServiceException{
		super("Conversations", DefinitionsHelper.append(null, new Columns[]{ new ConversationsColumns() }));
	}
	@Override
	public Uri getBaseUri() {
		return Uri.parse("content://sms/conversations");
	}
	@Override
	public Map<String, Uri> getViews() {
		// A fresh empty map is returned on each call, so a caller that adds to it does not change
		// the table.
		return new HashMap<String,Uri>();
	}
	@Override
	public String[] getIndexColumns() {
		return new String[]{"THREAD_ID"};
	}
}
