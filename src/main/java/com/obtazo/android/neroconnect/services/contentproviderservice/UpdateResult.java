package com.obtazo.android.neroconnect.services.contentproviderservice;

import com.obtazo.android.serializer.annotation.XmlRootElement;

/**
 * The answer of addRows(), updateRows() and removeRows().
 */
@XmlRootElement(name = "UpdateResult", namespace = "urn:android.obtazo.com:xsd")
public class UpdateResult {
    /** The ids of the rows that were added, changed or removed, in request order. */
    public String[] mRowIDs;

    /** Set when the request failed. */
    public String mError;
}
