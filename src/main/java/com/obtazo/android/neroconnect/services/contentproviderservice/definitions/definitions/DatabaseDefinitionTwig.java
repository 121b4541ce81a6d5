/*
 * Column definition that carries a name, under which addTwig keys it, plus two values each
 * subclass must supply through getTwig and isFollowingIndex.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions;

import com.obtazo.android.webservice.exception.ServiceException;

import java.util.Vector;

public abstract class DatabaseDefinitionTwig extends DatabaseDefinitionColumns {
    public DatabaseDefinitionTwig(String name, Vector<Columns> columnDescriptions, String[] indexColumns)
            throws ServiceException {
        super(name, columnDescriptions, indexColumns);
    }

    public String getName() {
        return mName;
    }

    public abstract String getTwig();

    public abstract boolean isFollowingIndex();
}
