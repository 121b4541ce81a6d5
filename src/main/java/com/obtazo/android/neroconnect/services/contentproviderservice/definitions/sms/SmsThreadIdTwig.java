/*
 * Defines a twig named THREAD_ID, the same name as the Conversations index column. It uses the
 * same SMS and base column sets as Messages, with "_id" as its key column. Its twig string is
 * "threadID", and it reports that it does not follow the index.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.sms;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTwig;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class SmsThreadIdTwig extends DatabaseDefinitionTwig {

	private final static String NAME = "THREAD_ID";
	
	public SmsThreadIdTwig()throws ServiceException{
		super(NAME,DefinitionsHelper.append(null, new Columns[]{ new SmsColumns(), new BaseColumns() }), new String[]{ "_id" });
	}

	@Override
	public String getTwig() {
		return "threadID";
	}

	@Override
	public boolean isFollowingIndex() {
		return false;
	}
}
