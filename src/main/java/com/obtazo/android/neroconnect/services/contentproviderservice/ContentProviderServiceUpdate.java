package com.obtazo.android.neroconnect.services.contentproviderservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.exceptions.ContentProviderServiceException;
import com.obtazo.android.neroconnect.services.contentproviderservice.exceptions.ContentProviderServiceQueryException;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.Map;

/**
 * Update part of ContentProviderService
 */
public class ContentProviderServiceUpdate {
    /** Application context */
    private final Context mContext;
    /** Definitions provider  */
    private final Definitions mDefinitions;

    /**
     * Constructor
     * @param context
     * @param definitions
     */
    public ContentProviderServiceUpdate(Context context, Definitions definitions) {
        mContext = context;
        mDefinitions = definitions;
    }

    /**
     * Method for adding new rows to the database
     * 
     * @param values Target and rows (column names and values) that should be added.
     * 
     * @return Result containing the rowIDs of the created rows or an error message
     * 
     * @throws ServiceException
     */
    public UpdateResult addRows(Database values) throws ServiceException {
        return updateDatabase(Function.INSERT, values);
    }

    /**
     * Method for removing rows from the database
     * 
     * @param values Target and rows (column names and values) that should be removed.
     * 
     * @return Result containing the rowIDs of the removed rows or an error message
     * 
     * @throws ServiceException
     */
    public UpdateResult removeRows(Database values) throws ServiceException {
        return updateDatabase(Function.REMOVE, values);
    }

    /**
     * Method for updating rows in the database
     * 
     * @param values Target and rows (column names and values) that should be updated.
     * 
     * @return Result containing the rowIDs of the updated rows or an error message
     * 
     * @throws ServiceException
     */
    public UpdateResult updateRows(Database values) throws ServiceException {
        return updateDatabase(Function.UPDATE, values);
    }

    /**
     * Update database method for adding, editing and removing column values of rows.
     * Possible function values are INSERT, UPDATE and REMOVE.
     * 
     * @param function Update function to be executed
     * @param values Target and update or insert values
     * @return Result containing the rowIDs that have been changed or an error message
     * @throws ServiceException 
     */
    public UpdateResult updateDatabase(Function function,
                                       Database values) throws ServiceException {
        // The result is returned even on failure: a ServiceException from resolving the target or
        // from any row is caught here and kept only as mError. In that case mRowIDs stays unset,
        // and rows written before the failing one are not undone.
        UpdateResult changedRows = new UpdateResult();
        try {
            ServiceRequestParameterHelper serviceRequestParameterHelper = new ServiceRequestParameterHelper(mDefinitions, values.mTarget);
            changedRows.mRowIDs = updateDatabaseByUri(function, values, serviceRequestParameterHelper.mUri,
                                                    serviceRequestParameterHelper.mColumnDefinition);
        } catch (ServiceException e) {
            changedRows.mError = e.getLocalizedMessage();
        }
        return changedRows;
    }

    /**
     * Update database method for adding, editing and removing column values of rows.
     * Possible function values are INSERT, UPDATE and REMOVE.
     * For update and remove, the rowIDs are taken from the index column values of each row.
     * 
     * @param function Update function to be executed
     * @param columnValues Update or insert values
     * @param changeUri Database URI to be used
     * @param databaseColumnDefinitions Column definitions of the database
     * @return Array of rowIDs that have been changed
     * @throws ServiceException 
     */
    public String[] updateDatabaseByUri(Function function,
                                        Database columnValues,
                                        Uri changeUri,
                                        DatabaseDefinitionColumns databaseColumnDefinitions) throws ServiceException {
        ContentResolver resolver = mContext.getContentResolver();
        // Keys are the column names used by the service and values are the provider column names.
        // A row may use either form.
        final Map<String, String> columnsMap = databaseColumnDefinitions.getColumnsMap();
        final Map<String, Integer> forcedDataModes = databaseColumnDefinitions.getForcedDataModes();
        final String[] indexColumns = databaseColumnDefinitions.getIndexColumns();

        int updateCount = 0;
        // Holds one slot per submitted row, filled in order. Any failing row throws, so the caller
        // gets either a full array or no array. An empty mRows gives an empty array.
        String[] rowIdUris = new String[columnValues.mRows.length];
        for (Row values : columnValues.mRows) {
            ContentValues contentValues = new ContentValues();

            if (null != values.mColumnValues) {
                for (Entry column : values.mColumnValues) {
                    final String originalColumnName = column.mName;
                    final String columnName = columnsMap.get(originalColumnName);
                    // A name is accepted if it is a service key or already a mapped provider
                    // column. Any other name aborts the whole request.
                    if ((null == columnName)
                      && !columnsMap.containsValue(originalColumnName)) {
                        throw UpdateException.createException("Unknown column " + originalColumnName
                                    + " in " + changeUri.toString(), null);
                    }

                    // Force data type if requested
                    final int dataModeFlags = ServiceRequestParameterHelper.getColumnDataMode(forcedDataModes,
                                                                                              columnName,
                                                                                              originalColumnName);

                    // Any failure reading the value, including a base64 decode error, is reported
                    // with the column name and the target URI.
                    try {
                        if (Definitions.isBase64Blob(dataModeFlags)) {
                            // The forced data mode for the column decides blob storage. The
                            // entry's own type attribute is not consulted here.
                            contentValues.put((null != columnName) ? columnName : originalColumnName,
                                              column.getBlob());
                        }
                        else {
                            contentValues.put((null != columnName) ? columnName : originalColumnName,
                                              column.getString());
                        }
                    } catch (Exception e) {
                        throw new ContentProviderServiceQueryException("Could not access value for column "
                                    + ((null != columnName) ? columnName : originalColumnName)
                                    + " in " + changeUri.toString(), e);
                    }
                }
            }

            // Index values are read back from the submitted values under their provider names.
            // UPDATE and REMOVE therefore need the index columns in every row, and on UPDATE those
            // values are also written. INSERT ignores them.
            final int ROW_ID_LENGTH = indexColumns.length;
            final String[] rowIDs = new String[ROW_ID_LENGTH];
            for (int i = 0, count = indexColumns.length; i < count; i++) {
                rowIDs[i] = contentValues.getAsString(indexColumns[i]);
            }

            try {
                switch (function) {
                    case INSERT: {
                        // The reported ID is the one the provider assigned, not any index value in
                        // the row.
                        rowIdUris[updateCount++] = InsertRow(resolver,
                                                             changeUri,
                                                             contentValues);
                        break;
                    }

                    case UPDATE: {
                        // A table without index columns cannot be updated or removed row by row.
                        if (0 == ROW_ID_LENGTH) {
                            throw UpdateException.createException("Missing rowIDs.", null);
                        }
                        Uri rowUri = changeUri;
                        for (int i = 0; i < ROW_ID_LENGTH; i++) {
                            if (null == rowIDs[i]) {
                                throw UpdateException.createException("Missing rowID.", null);
                            }
                            // Each index value becomes one more path segment, in definition order.
                            // For example, two index columns with values 12 and 3 give base/12/3.
                            rowUri = Uri.withAppendedPath(rowUri,
                                                          rowIDs[i]);
                        }

                        // Checking first turns an unknown row into an error instead of an update
                        // that silently matches nothing.
                        if (false == findRow(resolver, rowUri)) {
                            throw UpdateException.createException("Can't update unknown database row.", null);
                        }
                        // The row count returned here is not checked; the existence check above is
                        // what reports unknown rows.
                        UpdateRow(resolver, rowUri, contentValues);

                        rowIdUris[updateCount++] = ContentProviderServiceQuery.createRowID(rowIDs);
                        break;
                    }

                    case REMOVE: {
                        if (0 == ROW_ID_LENGTH) {
                            throw UpdateException.createException("Missing rowIDs.", null);
                        }
                        Uri rowUri = changeUri;
                        for (int i = 0; i < ROW_ID_LENGTH; i++) {
                            if (null == rowIDs[i]) {
                                throw UpdateException.createException("Missing rowID.", null);
                            }
                            rowUri = Uri.withAppendedPath(rowUri,
                                                          rowIDs[i]);
                        }

                        if (false == findRow(resolver, rowUri)) {
                            throw UpdateException.createException("Can't remove unknown database row.", null);
                        }

                        // As with update, the delete count is ignored once the row is known to
                        // exist.
                        DeleteRow(resolver,
                                  rowUri);

                        rowIdUris[updateCount++] = ContentProviderServiceQuery.createRowID(rowIDs);
                        break;
                    }

                    default: {
                        throw UpdateException.createException("Unknown update function called: "
                                        + function.toString(),
                                                              null);
                    }
                }
            } catch (IllegalArgumentException e) {
                // Every provider failure reaches this point as IllegalArgumentException and stops
                // processing at the current row.
                throw UpdateException.createException("Update database failed: " + e.getLocalizedMessage(), e);
            }
        }
        return rowIdUris;
    }

    /**
     * Select rows encoded in the given URI
     * 
     * @param resolver Content provider
     * @param queryUri Database URI to be queried
     * @return True if row could be found
     * @throws IllegalArgumentException 
     */
    private static boolean findRow(ContentResolver resolver,
                                   Uri queryUri) throws IllegalArgumentException {
        // All query failures, including SQL errors, are turned into IllegalArgumentException so
        // the single catch in updateDatabaseByUri handles them.
        Cursor entries = null;
        try {
            entries = resolver.query(queryUri,
                                     null,
                                     null,
                                     null, 
                                     null);
        } catch (SQLiteException e) {
            ContentProviderService.log.warning(String.format("SQL Exception during database update: " + e.getMessage()));
            e.printStackTrace();
            throw new IllegalArgumentException("SQL Query failed:" + e.getMessage());
        } catch (Exception e) {
            ContentProviderService.log.warning(String.format("Exception during database update: " + e.getMessage()));
            e.printStackTrace();
            throw new IllegalArgumentException("SQL Query failed:" + e.getMessage());
        }
        if (null == entries) {
            // A null cursor is treated as a failed query and gives an exception with no message.
            throw new IllegalArgumentException();
        }

        // True when at least one row matches the URI.
        try {
            boolean validEntries = (0 < entries.getCount()) ? true : false;
            return validEntries;
        } finally {
            entries.close();
        }
    }

    private static boolean UpdateRow(ContentResolver resolver,
                                     Uri updateUri,
                                     ContentValues values) throws IllegalArgumentException {
        try {
            int rowCount = resolver.update(updateUri,
                                           values,
                                           null,
                                           null);
            return (rowCount > 0) ? true : false;
        } catch (SQLiteException e) {
            ContentProviderService.log.warning(String.format("Exception during database update: " + e.getMessage()));
            e.printStackTrace();
            throw new IllegalArgumentException("SQL Query failed:" + e.getMessage());
        } catch (Exception e) {
            ContentProviderService.log.warning(String.format("Exception during database update: " + e.getMessage()));
            e.printStackTrace();
            throw new IllegalArgumentException("SQL Query failed:" + e.getMessage());
        }
    }

    private static String InsertRow(ContentResolver resolver,
                                    Uri updateUri,
                                    ContentValues values) throws IllegalArgumentException {
        try {
            Uri result = resolver.insert(updateUri,
                                         values);
            // A null result and a URI ending in "-1" both mean no row was created.
            if ((null == result)
              || result.equals(Uri.withAppendedPath(updateUri, "-1"))) {
                // This exception is thrown inside the try block, so the catch below logs it and
                // rethrows it with a "SQL Query failed:" prefix.
                throw new IllegalArgumentException("No database row created for " + updateUri.toString() + " : " + values.toString());
            }
            return result.getLastPathSegment();
        } catch (SQLiteException e) {
            ContentProviderService.log.warning(String.format("Exception during database insert: " + e.getMessage()));
            e.printStackTrace();
            throw new IllegalArgumentException("SQL Query failed:" + e.getMessage());
        }  catch (Exception e) {
            ContentProviderService.log.warning(String.format("Exception during database insert: " + e.getMessage()));
            e.printStackTrace();
            throw new IllegalArgumentException("SQL Query failed:" + e.getMessage());
        }
    }

    private static boolean DeleteRow(ContentResolver resolver,
                                     Uri updateUri) throws IllegalArgumentException {
        try {
            int rowCount = resolver.delete(updateUri,
                                           null,
                                           null);

            return (0 < rowCount) ? true : false;
        } catch (SQLiteException e) {
            ContentProviderService.log.warning(String.format("Exception during database insert: " + e.getMessage()));
            e.printStackTrace();
            throw new IllegalArgumentException("SQL Query failed:" + e.getMessage());
        } catch (Exception e) {
            ContentProviderService.log.warning(String.format("Exception during database insert: " + e.getMessage()));
            e.printStackTrace();
            throw new IllegalArgumentException("SQL Query failed:" + e.getMessage());
        }
    }

    /**
     * Update method
     */
    enum Function {
        /** Update function for changing values in a row */
        UPDATE,
        /** Update function for deleting a row from database */
        REMOVE,
        /** Update function for creating a new row in database */
        INSERT
    }

    static class UpdateException extends ContentProviderServiceException {
        public static UpdateException createException(String message,
                                                      Exception cause) {
            // The message must not be null, and a newline is appended to it.
            String exceptionMessage = new String(message) + "\n";
            return new UpdateException(exceptionMessage,
                                       cause);
        }

        private UpdateException(String message,
                                Exception cause) {
            super(message,
                  cause);
        }
    }

    static class UpdateNotWritableException extends ContentProviderServiceException {
        public static UpdateNotWritableException createException(String message,
                                                                 String target,
                                                                 Exception cause) {
            String exceptionMessage = new String(message) + "\n";
            // The target is added on its own line. For example, "Read only" with target "contacts"
            // gives "Read only\nTarget=\"contacts\"\n".
            exceptionMessage += String.format("Target=\"%s\"\n", target);
            return new UpdateNotWritableException(exceptionMessage,
                                                  cause);
        }

        private UpdateNotWritableException(String message,
                                           Exception cause) {
            super(message,
                  cause);
        }
    }
}
