package com.obtazo.android.neroconnect.services.contentproviderservice;

import com.obtazo.android.serializer.annotation.XmlRootElement;

/**
 * The content of one database target: the answer of query() and the request body of addRows(),
 * updateRows() and removeRows().
 */
@XmlRootElement(name = "Database", namespace = "urn:android.obtazo.com:xsd")
public class Database {
    /** The target as the client named it, e.g. "Sms.Messages/INBOX". */
    public String mTarget;

    /** The rows read or to be written. */
    public Row[] mRows;

    /** Description of the target: uri, views, twigs, columns and index columns. */
    public Entry[] mInfos;

    /** Set when the target could not be read. */
    public String mError;

    /** The number of rows the target holds, which may be more than mRows returns. */
    public int mRowCount;
}
