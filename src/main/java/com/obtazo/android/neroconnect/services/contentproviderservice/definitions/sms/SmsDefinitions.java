/*
 * Groups the SMS tables under the prefix "Sms" and names the Conversations and Messages table
 * classes, in that order, as its table definitions; the constructor adds no work of its own.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.sms;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinition;
import com.obtazo.android.webservice.exception.ServiceException;

public class SmsDefinitions extends DatabaseDefinition {

	public SmsDefinitions()throws ServiceException{
	}

	@Override
	public String getPrefix() {
		return "Sms";
	}

	@Override
	protected Class<?>[] getTableDefinitionClasses() {
		return new Class<?>[] { Conversations.class, Messages.class };
	}

}
