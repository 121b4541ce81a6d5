/*
 * Groups the three MMS table definitions under the prefix Mms for the parent DatabaseDefinition.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.mms;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinition;
import com.obtazo.android.webservice.exception.ServiceException;

public class MmsDefinitions extends DatabaseDefinition
{
    public MmsDefinitions() throws ServiceException
    {
        super();
    }

    @Override
    protected Class<?>[] getTableDefinitionClasses()
    {
        // Returns classes, not instances, and lists Conversations, Messages and MessagePart in
        // that order.
        return new Class<?>[]
            {
                Conversations.class,
                Messages.class,
                MessagePart.class
            };
    }

    @Override
    public String getPrefix()
    {
        return  "Mms";
    }
}
