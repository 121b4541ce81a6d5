package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions;

import com.obtazo.android.webservice.exception.ServiceException;

import java.util.Map;

// implemented by classes supplying columns
public interface Columns {
    // full column definition
    public String[] getColumnNames() throws ServiceException;
    
    // corresponding native column names
    public String[] getNativeColumns() throws ServiceException;
    
    // columns forced to be on a special data mode
    Map<String, Integer> getForcedDataModes();
}
