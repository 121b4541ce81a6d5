/*
 * Declares the dictionary database definition: one table class, Words, grouped under the prefix
 * "Dictionary"; the constructor only forwards to the base constructor and passes on its
 * ServiceException.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.dictionary;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinition;
import com.obtazo.android.webservice.exception.ServiceException;

public class DictionaryDefinitions extends DatabaseDefinition {

	public DictionaryDefinitions()
			throws ServiceException {
		super();
	}

	@Override
	protected Class<?>[] getTableDefinitionClasses() {
		return new Class[] {
				Words.class
		};
	}

	@Override
	public String getPrefix() {
		return "Dictionary";
	}
}
