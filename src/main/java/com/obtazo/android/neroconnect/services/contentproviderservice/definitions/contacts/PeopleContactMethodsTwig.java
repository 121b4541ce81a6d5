/*
 * Defines the "CONTACT_METHODS" twig that People attaches, with "_id" as its index. It reuses
 * ContactMethodsColumns and BaseColumns, so its columns match the ContactMethods table. getTwig
 * returns the lowercase "contact_methods" string, and isFollowingIndex always returns true.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTwig;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class PeopleContactMethodsTwig extends DatabaseDefinitionTwig {

    /**
     * The constructor is protected, so only this package and subclasses can build the twig; People
     * builds it in its constructor.
     */
    protected PeopleContactMethodsTwig() throws ServiceException {
        super(NAME, DefinitionsHelper.append(null, new Columns[] { new ContactMethodsColumns(), new BaseColumns() }),
                new String[] {"_id"});
    }

    @Override
    public String getTwig() {
        return "contact_methods";
    }

    private static final String NAME = "CONTACT_METHODS";
    
    @Override
    public boolean isFollowingIndex() {
        return true;
    }

}
