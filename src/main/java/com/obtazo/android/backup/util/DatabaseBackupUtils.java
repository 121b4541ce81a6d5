package com.obtazo.android.backup.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.exception.BackupCanceledException;
import com.obtazo.android.backup.exception.BackupDatabaseWriteException;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupFileFormatException;
import com.obtazo.android.backup.exception.BackupFileWriteException;
import com.obtazo.android.backup.exception.BackupInternalError;
import com.obtazo.android.backup.exception.BackupVerifyFailedException;
import com.obtazo.android.backup.handler.rows.RowBackuper;
import com.obtazo.android.backup.handler.rows.RowRemover;
import com.obtazo.android.backup.handler.rows.RowRestorer;
import com.obtazo.android.backup.handler.rows.RowVerifier;
import com.obtazo.android.backup.handler.rows.SimpleRowRemover;
import com.obtazo.android.backup.interfaces.ProgressHandler;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Utility functions for backup, restore, verify and cleanup databases.
 */
public abstract class DatabaseBackupUtils {
        
    private static final Logger log = Logger.getLogger(DatabaseBackupUtils.class.getSimpleName());
    
    /**
     * Backup all rows of an Uri.
     * All rows are backup for the Uri, filtering is not supported.
     * @param context Android context instance
     * @param uri Uri to query the database
     * @param backuper The backup strategy for a single row, must not be null
     * @param outputStream OutputStream instance
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @param progress Fixed number of databases to be processed for the progress handler
     * @param localProgress Current database index for the progress handler
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static void serializeDatabase(Context context, final Uri uri,  RowBackuper backuper, CodedOutputStream outputStream,
            ProgressHandler handler,
            String token, 
            int progress, int localProgress) 
        throws BackupException {
        
        // Writes one record per Uri: a varint row count, then that many rows in the backuper's
        // format. Readers trust the count, so exactly that many rows must follow it or every later
        // record is misread.
        log.info("Serializing database URI: " + uri.toString());
       
        // Checked before anything is written, so a missing strategy leaves the stream untouched.
        if (backuper == null) {
            throw new BackupInternalError("Missing row backuper strategy.");
        }
        
        Cursor c = null;
        // A failed query is not an error here. The Uri is recorded with zero rows, which keeps the
        // stream readable.
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            // on error, count will be 0
        }

        try {
        // A null cursor also counts as zero rows.
        int count = 0;
        if (c != null) {
            count = c.getCount();
        }
        
        // write amount of rows (amount of rows are part of the backup data!)
        try {
            // Raw varint without a tag. unserializeDatabaseRows and verifyDatabaseRows read it
            // back with readInt32.
            outputStream.writeInt32NoTag(count);
        } catch (IOException e) {
            e.getStackTrace();
            throw new BackupFileWriteException(e);
        }
        
        // backup all rows
        if (count > 0) {
            // count > 0 guarantees a first row, so moveToFirst needs no check.
            c.moveToFirst();
            int i = 0;
            do {
                // check for cancel request
                if (handler != null) {
                    // Progress is reported before each row, with i as the zero-based index of the
                    // row about to be written: for 5 rows it reports 0 to 4. A cancel here leaves
                    // fewer rows in the stream than the count already written.
                    if (!DatabasesHandlerUtils.setProgress(context, handler, token, uri, progress, localProgress, count, i)) {
                        throw new BackupCanceledException();
                    }
                    i++;
                }
                
                // Each row must be written so that the matching restorer and verifier read back
                // exactly that row.
                backuper.backupRow(c, uri, outputStream);
            } while (c.moveToNext());
        }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
    }

    /**
     * Unserialize all rows of an Uri.
     * All rows are unserialized for the Uri, filtering is not supported.
     * @param context Android context instance
     * @param uri Uri to query the database
     * @param restorer The restore strategy for a single row, must not be null 
     * @param inputStream InputStream with serialized data
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @param progress Fixed number of databases to be processed for the progress handler
     * @param localProgress Current database index for the progress handler
     * @return String array of restored Uri's
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static String[] unserializeDatabaseRows(Context context, 
            final Uri uri, 
            RowRestorer restorer,
            CodedInputStream inputStream,
            ProgressHandler handler, 
            String token,
            int progress, int localProgress) 
        throws BackupException {
        
		log.info("Unserializing database URI: " + uri.toString());
		
        Vector<String> restoredUris = new Vector<String>();

        // parse data
        if (restorer == null) {
            throw new BackupInternalError("Missing row restore strategy.");
        }
        // The count read here is the one written by serializeDatabase. Zero or a negative value
        // means no rows are read.
        try {
            // read amount of rows
            int count = inputStream.readInt32();
            
            ContentResolver r = context.getContentResolver();
            
            // restore all rows
            for (int i = 0; i < count; i++) {                
                // check for cancel request
                if (handler != null) {
                    if (!DatabasesHandlerUtils.setProgress(context, handler, token, uri, progress, localProgress, count, i)) {
                        throw new BackupCanceledException();
                    }
                }
                
                // Each call must consume exactly one row from the stream, or the next row and the
                // next Uri record start at the wrong offset. A null result is simply not listed.
                String restoredUri = restorer.restoreRow(r, uri, inputStream);
                if (restoredUri != null) restoredUris.add(restoredUri);
            }
        } catch (IOException e) {
            // Only stream failures are mapped here. Runtime errors from the provider reach the
            // caller unwrapped.
            throw new BackupFileFormatException(e);
        }
        
        // Returns an empty array, never null, when nothing was restored.
        return restoredUris.toArray(new String[restoredUris.size()]);
    }

    /**
     * Verify all rows of an Uri.
     * All rows are verified for the Uri, filtering is not supported.
     * @param context Android context instance
     * @param uri Uri to query the database
     * @param verifier The verify strategy for a single row, must not be null 
     * @param inputStream InputStream with serialized data
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @param progress Fixed number of databases to be processed for the progress handler
     * @param localProgress Current database index for the progress handler
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static void verifyDatabaseRows(Context context, 
            final Uri uri, 
            RowVerifier verifier,
            CodedInputStream inputStream,
            ProgressHandler handler, 
            String token,
            int progress, int localProgress) 
        throws BackupException {
        
        try {
            log.info("Verifying database URI: " + uri.toString());
            
            // parse data
            if (verifier == null) {
                throw new BackupInternalError("Missing row verify strategy.");
            }
            
            // read amount of rows
            int count = inputStream.readInt32();
            
            // verify all rows
            for (int i = 0; i < count; i++) {
                // check for cancel request
                if (handler != null) {
                    if (!DatabasesHandlerUtils.setProgress(context, handler, token, uri, progress, localProgress, count, i)) {
                        throw new BackupCanceledException();
                    }
                }
                
                // verify row
                if (!verifier.verifyRow(context, uri, inputStream)) {
                    // The first mismatching row ends verification, and the remaining rows of this
                    // Uri stay unread in the stream.
                    throw new BackupVerifyFailedException();
                }
            }
        } catch (IOException e) {
            e.getStackTrace();
            throw new BackupFileFormatException(e);
        } catch (SQLiteException e) {
            log.warning("Database verification failed for URI " + uri.toString());
            throw new BackupDatabaseWriteException(e);
        } catch (IllegalArgumentException e) {
            throw new BackupDatabaseWriteException(e);
        } catch (UnsupportedOperationException e) {
            throw new BackupDatabaseWriteException(e);
        } catch (NullPointerException e) {
            throw new BackupDatabaseWriteException(e);
        }
    }


    /**
     * Delete all rows of an Uri.
     * @param context Android context instance
     * @param uri Uri to query the database
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @param progress Fixed number of databases to be processed for the progress handler
     * @param localProgress Current database index for the progress handler
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static void clearDatabase(Context context, final Uri uri, ProgressHandler handler,
            String token, 
            int progress, int localProgress) 
        throws BackupException {     
                
        // A delete with no selection removes every row in one call. Providers that reject it fall
        // through to per-row removal. Other exceptions, such as SQLiteException, propagate.
        try {
            // common
            context.getContentResolver().delete(uri, null, null);              
            return;
        } catch (IllegalArgumentException e) {
            // fall through to manual delete
        } catch (UnsupportedOperationException e) {
            // fall through to manual delete
        }
        
        // The fallback always uses SimpleRowRemover, whatever remover was passed to
        // clearDatabases.
        log.info("Uri could not be cleared: " + uri.toString());
        
        // try to manually delete single rows
        clearDatabaseEntries(context, uri, new SimpleRowRemover(), handler, token, progress, localProgress);
    }
   
    /**
     * Clean up provided Uri, manually remove all rows with provided row remover strategy.
     * @param context Android context instance
     * @param uri Uri to query the database
     * @param remover The remove strategy for a single row
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @param progress Fixed number of databases to be processed for the progress handler
     * @param localProgress Current database index for the progress handler
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static void clearDatabaseEntries(Context context, final Uri uri, RowRemover remover,
            ProgressHandler handler,
            String token, 
            int progress, int localProgress) 
        throws BackupException {
        
        if (remover == null) {
            throw new BackupInternalError("Missing row remove strategy.");
        }

        // A no-op remover skips the Uri entirely, with no query and no progress report.
        if (remover.isNOP(uri)) {
            log.warning("Database Uri \"" + uri.toString() + "\" skip removing rows.");
            return;
        }
        
        // get all rows
        Cursor c = null;
        // A rejected query is only logged. The method then returns without removing anything and
        // without failing.
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
        } catch (IllegalArgumentException e) {
            log.warning("Database Uri \"" + uri.toString() + "\" could not be cleared: " + e.getMessage());
        } catch (UnsupportedOperationException e) {
            log.warning("Database Uri \"" + uri.toString() + "\" could not be cleared: " + e.getMessage());
        }
        
        // delete all rows
        boolean allDeleted = true;
        if (c != null) {
            try {
            int count = c.getCount();
            if (count > 0) {
                c.moveToFirst();
                int i = 0;
                try {
                    // setProgress is called even with a null handler, which it treats as continue.
                    // A cancel leaves this loop as BackupCanceledException, since only
                    // IllegalStateException is caught around it.
                    do {
                        // check for cancel request
                        if (!DatabasesHandlerUtils.setProgress(context, handler, token, uri, progress, localProgress, count, i)) {
                            throw new BackupCanceledException();
                        }
                        i++;
                        
                        Uri indexedUri = Uri.withAppendedPath(uri, c.getString(c.getColumnIndex(remover.getIndexColumnName(uri))));
                        try {
                            // A row that cannot be removed does not stop the loop. It only marks
                            // the result as partial.
                            remover.removeRow(context, indexedUri);
                        } catch (BackupException e) {
                            allDeleted = false;
                        }
                    } while (c.moveToNext());
                } catch (IllegalStateException e) {
                    log.warning("Database Uri \"" + uri.toString() + "\" could not be cleared: " + e.getMessage());
                }
            }
            } finally {
                c.close();
            }
        }
        // Partial removal is reported only through the log, never as an exception.
        if (!allDeleted) {
            log.warning("Database Uri \"" + uri.toString() + "\" some rows could not be cleared.");            
        }
    }
    
}
