package com.obtazo.android.neroconnect.services.contentproviderservice;

import com.obtazo.android.serializer.annotation.XmlRootElement;

/**
 * One row of a database target.
 */
@XmlRootElement(name = "row", namespace = "urn:android.obtazo.com:xsd")
public class Row {
    /** The values of the index columns, joined with ':'. */
    public String mRowID;

    /** The column values; a slot stays null for a column the level leaves out. */
    public Entry[] mColumnValues;

    /** The detail level the row was read with. */
    public int mLevel;
}
