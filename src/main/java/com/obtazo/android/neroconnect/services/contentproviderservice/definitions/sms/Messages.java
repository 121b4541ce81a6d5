package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.sms;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;

public class Messages extends DatabaseDefinitionTable {
	public Messages()throws ServiceException{
		super("Messages", DefinitionsHelper.append(null, new Columns[]{ new SmsColumns(), new BaseColumns() }));
		// This must come after super(...) returns, because Java allows no call on this before the
		// superclass constructor has run.
		addTwig(new SmsThreadIdTwig());
	}
	@Override
	public Uri getBaseUri() {
		return Uri.parse("content://sms");
	}
	@Override
	public Map<String, Uri> getViews() {
		Map<String, Uri> views = new HashMap<String, Uri>();
		views.put("INBOX", Uri.parse("content://sms/inbox"));
		views.put("OUTBOX", Uri.parse("content://sms/outbox"));
		views.put("SENDBOX", Uri.parse("content://sms/sent"));
	    return views;
	}
	@Override
	public String[] getIndexColumns() {
		return new String[]{ "_id" };
	}
}
