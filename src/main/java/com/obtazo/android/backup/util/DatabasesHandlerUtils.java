package com.obtazo.android.backup.util;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.exception.BackupCanceledException;
import com.obtazo.android.backup.exception.BackupDatabaseWriteException;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupFileFormatException;
import com.obtazo.android.backup.exception.BackupFileReadException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.handler.rows.RowBackuper;
import com.obtazo.android.backup.handler.rows.RowRemover;
import com.obtazo.android.backup.handler.rows.RowRestorer;
import com.obtazo.android.backup.handler.rows.RowVerifier;
import com.obtazo.android.backup.handler.rows.SimpleRowBackuper;
import com.obtazo.android.backup.handler.rows.SimpleRowRestorer;
import com.obtazo.android.backup.handler.rows.SimpleRowVerifier;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.task.BackupRestoreStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Utility functions for global database handling of one or more databases.
 */
public class DatabasesHandlerUtils {
        
    private static final Logger log = Logger.getLogger(DatabasesHandlerUtils.class.getSimpleName());
    
    /** Database element id for backup */
    static final int STEPID_BACKUP_BACKUP = 0;
    /** Database element id for backup */
    static final int STEP_BACKUP_BACKUP_START = 0;
    /** Max amount of database elements for backup */
    static final int MAX_STEP_BACKUP = STEP_BACKUP_BACKUP_START + 1;
    
    /** Database element id for restore */
    static final int STEPID_RESTORE_VERIFY = 1;
    /** Database element id for restore */
    static final int STEPID_RESTORE_CLEAR =  2;
    /** Database element id for restore */
    static final int STEPID_RESTORE_RESTORE = 3;
    /** Database element id for restore */
    static final int STEP_RESTORE_VERIFY_START = STEP_BACKUP_BACKUP_START;
    /** Database element id for restore */
    static final int STEP_RESTORE_CLEAR_START = STEP_RESTORE_VERIFY_START + 1;
    /** Database element id for restore */
    static final int STEP_RESTORE_RESTORE_START = STEP_RESTORE_CLEAR_START + 1;
    /** Max amount of database elements for restore */
    static final int MAX_STEP_RESTORE = 3;
    
    /**
     * Set progress by caller id.
     * @param context Android context instance
     * @param handler BackupRestoreHandler progress handler
     * @param callerId Scope id of related caller who sends progress
     * @param uri Uri to query the database
     * @param maxProgressSteps Fixed number of steps to be processed
     * @param progressStep Current step process number for the progress handler
     * @param maxCount Fixed amount of inner elements to be processed, e.g. number cols in a table
     * @param progressCount Current progress
     * @param reserved Not used
     * @return True if progress was set, otherwise false (progress was canceled)
     */
    protected static boolean setProgress(Context context, ProgressHandler handler, String callerId,
            Uri uri, int maxProgressSteps, int progressStep, int maxCount, int progressCount, int reserved) {
        // A null handler cannot cancel, so the work always continues. The status object comes from
        // the handler, is updated in place and handed back to it. A false from onProgress is
        // passed on to callers as a cancel request.
        if (handler != null) {
            BackupRestoreStatus status = handler.getProgressStatus();
            // For 3 Uris, the second one (step 1) and row 4 of 10, this records 3, 1, 10, 4.
            status.setHandlerLocalProgress(maxProgressSteps, progressStep, maxCount, progressCount);
            if (!handler.onProgress(status)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Set progress by caller id.
     * @param context Android context instance
     * @param handler BackupRestoreHandler progress handler
     * @param callerId Scope id of related caller who sends progress
     * @param uri Uri to query the database
     * @param maxProgressSteps Fixed number of steps to be processed
     * @param progressStep Current step process number for the progress handler
     * @param maxCount Fixed amount of inner elements to be processed, e.g. number cols in a table
     * @param progressCount Current progress
     * @return True if progress was set, otherwise false (progress was canceled)
     */
    protected static boolean setProgress(Context context, ProgressHandler handler, String callerId,
            Uri uri, int maxProgressSteps, int progressStep, int maxCount, int progressCount) {
        return setProgress(context, handler, callerId, uri, maxProgressSteps, progressStep, maxCount, progressCount, 0);
    }
    
    /**
     * Set progress by caller id.
     * @param context Android context instance
     * @param handler BackupRestoreHandler progress handler
     * @param callerId Scope id of related caller who sends progress
     * @param uri Uri to query the database
     * @param maxProgressSteps Fixed number of steps to be processed
     * @param progressStep Current step process number for the progress handler
     * @return True if progress was set, otherwise false (progress was canceled)
     */
    protected static boolean setProgress(Context context, ProgressHandler handler, String callerId,
            Uri uri, int maxProgressSteps, int progressStep) {
        // Used for per-Uri reports between databases, with both row counters set to 0.
        return setProgress(context, handler, callerId, uri, maxProgressSteps, progressStep, 0, 0);
    }
    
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
    public static void serializeDatabase(Context context, final Uri uri, 
            RowBackuper backuper, CodedOutputStream outputStream,
            ProgressHandler handler,
            String token, 
            int progress, int localProgress) 
        throws BackupException {
        DatabaseBackupUtils.serializeDatabase(context, uri, backuper, outputStream, handler, token, progress, localProgress);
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
        return DatabaseBackupUtils.unserializeDatabaseRows(context, uri, restorer, inputStream, handler, token, progress, localProgress);
    }
    
    /**
     * Delete all rows of a Uri.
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
        DatabaseBackupUtils.clearDatabase(context, uri, handler, token, progress, localProgress);
    }

    /**
     * Backup all data of a Uri.
     * @param context Android context instance
     * @param uri Uri to backup
     * @param backuper The backup strategy for a single row, if null default strategy is SimpleRowBackuper
     * @param outputStream OutputStream instance
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static void backup(Context context, final Uri uri, 
            RowBackuper backuper, CodedOutputStream outputStream,
            ProgressHandler handler,
            String token) 
        throws BackupException {
        
        // Wrapping the single Uri keeps the stream layout identical to the multi-Uri form, with a
        // Uri count of 1.
        Uri[] uris = new Uri[]{uri};
        backup(context, uris, backuper, outputStream, handler, token);
    }
    
    /**
     * Backup all data of all provided Uri's.
     * @param context Android context instance
     * @param uris Uri's to backup
     * @param backuper The backup strategy for a single row, if null default strategy is SimpleRowBackuper
     * @param outputStream OutputStream instance
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static void backup(Context context, final Uri[] uris, 
            RowBackuper backuper, CodedOutputStream outputStream,
            ProgressHandler handler,
            String token) 
        throws BackupException {
        
        // One default instance serves every Uri in the list.
        if (backuper == null) {
            backuper = new SimpleRowBackuper();
        }
        
        // write amount of database Uri's to be backup
        try {
            // This layout is shared with restore and verify: a varint Uri count, then for each Uri
            // its string and the block written by serializeDatabase. Two Uris with 3 and 0 rows
            // give 2, uriA, 3, three rows, uriB, 0.
            outputStream.writeInt32NoTag(uris.length);
                    
        // loop all Uri's
        int localProgress = 0;
        // progress is the total number of Uris, and localProgress is the zero-based index of the
        // current one.
        int progress = uris.length;
        for (Uri uri : uris) {
            
            // check for cancel request
            if (handler != null) {
                // The cancel check comes before the Uri string is written, so a cancel leaves
                // fewer Uri records than the count written above.
                if (!DatabasesHandlerUtils.setProgress(context, handler, token, uri, progress, localProgress)) {
                    throw new BackupCanceledException();
                }
            }

          // backup Uri
            
            // write database Uri for backup
            outputStream.writeStringNoTag(uri.toString());
            
            // backup database rows
            DatabasesHandlerUtils.serializeDatabase(context, uri, backuper, outputStream, handler, token, progress, localProgress);
            
            localProgress++;
        }
        } catch (IOException e) {
            // Write failures from this loop's own stream calls are reported as BackupIOException.
            throw new BackupIOException(e);
        }
    }

    
    /**
     * Restore data to injected Uri.
     * @param context Android context instance
     * @param uri Uri to restore
     * @param cols Projection column names for restore
     * @param restorer The restore strategy for a single row, if null SimpleRowRestorer is using
     * @param verifier The verify strategy for a single row, if null SimpleRowVerifier is using
     * @param inputStream InputStream instance
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static void restore(Context context, 
            final Uri uri, String[] cols,
            RowRestorer restorer,
            RowVerifier verifier,
            CodedInputStream inputStream,
            ProgressHandler handler, 
            String token)
        throws BackupException {
        
        // Lookups in restore go through Uri.equals and hashCode. Columns therefore apply only when
        // the Uri read from the stream has the same string form as this one.
        HashMap<Uri, String[]> colsMap = new HashMap<Uri, String[]>();
        colsMap.put(uri, cols);
        
        Uri[] uris = new Uri[]{uri};
        restore(context, uris, colsMap, restorer, verifier, inputStream, handler, token);
    }
    
    
    /**
     * Restore data to any Uri's.
     * @param context Android context instance
     * @param uris Uri's to restore
     * @param colsMap Projection column names for restore per Uri
     * @param restorer The restore strategy for a single row, if null SimpleRowRestorer is using
     * @param verifier The verify strategy for a single row, if null SimpleRowVerifier is using
     * @param inputStream InputStream instance
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static void restore(Context context, 
            final Uri[] uris, Map<Uri, String[]> colsMap,
            RowRestorer restorer,
            RowVerifier verifier,
            CodedInputStream inputStream,
            ProgressHandler handler, 
            String token)
        throws BackupException {

        // Uris are processed in the order they appear in the stream, not in the order of uris.
        // Requested Uris that are absent from the stream are left unchanged.
        int progress = 0;
        
        // read amount of database's in backup
        int backupUrisCount = 0;
        try {
            // A failed count read is a read error, while a failed Uri string read below counts as
            // a format error.
            backupUrisCount = inputStream.readInt32();
        } catch (IOException e) {
            e.printStackTrace();
            throw new BackupFileReadException(e);
        }
        
		// loop all backup-Uri's
		for (progress = 0; progress < backupUrisCount; progress++) {
			// read backup database Uri string
			Uri backupUri = null;
			try {
				backupUri = Uri.parse(inputStream.readString());
			} catch (IOException e) {
				e.printStackTrace();
				throw new BackupFileFormatException(e);
			}

			// check for cancel request
			if (handler != null) {
				// Reported before any row of this Uri is read. The step is the Uri's zero-based
				// position in the stream.
				if (!DatabasesHandlerUtils.setProgress(context, handler, token,
						backupUri, backupUrisCount, progress)) {
					throw new BackupCanceledException();
				}
			}

			// get restore-Uri's
			boolean found = false;
			for (Uri uri : uris) {
				if (uri.equals(backupUri)) {
					found = true;
					break;
				}
			}

			// cols stays null when there is no map or no entry for this Uri, and is then passed as
			// null to the default strategies.
			String[] cols = null;
			if (colsMap != null) {
				cols = colsMap.get(backupUri);
			}

			// skip???
			if (found && cols != null && cols.length == 0) {
			    // This only logs. The rows are still handed to the restorer below with the empty
			    // column list.
			    log.info("Skipping table " + backupUri.toString() + " from restoring.");
			}

			// restore data
			try {
				// A caller-supplied restorer is used for every matching Uri, and cols is then
				// ignored. The Uris returned by unserializeDatabaseRows are dropped.
				if (found) {
					DatabaseBackupUtils.unserializeDatabaseRows(context, backupUri, 
							          (restorer != null) ? restorer : new SimpleRowRestorer(cols), 
							          inputStream, handler, token,
							          backupUrisCount, progress);
				} else {
				    // provide restore with verify support for non-supported backup-Uri's
					RowVerifier rowVerifier = (verifier != null) ? verifier : new SimpleRowVerifier(cols);

					// Rows of a Uri that is not requested must still be read past so the next Uri
					// record lines up. Verifying them does that, and a verify failure ends the
					// whole restore.
					log.info("Unserializing Uri " + backupUri.toString() + " not supported.");
					DatabaseBackupUtils.verifyDatabaseRows(context, backupUri, rowVerifier,
							                               inputStream, handler,
							                               token,
							                               backupUrisCount,
							                               progress);
				}
			} catch (SQLiteException e) {
				log.warning("Database restore failed for URI " + backupUri.toString());
				throw new BackupDatabaseWriteException(e);
			} catch (IllegalArgumentException e) {
				throw new BackupDatabaseWriteException(e);
			} catch (UnsupportedOperationException e) {
				throw new BackupDatabaseWriteException(e);
			} catch (NullPointerException e) {
				throw new BackupDatabaseWriteException(e);
			}
		}
    }

    /**
     * Cleanup all data of a Uri, manually remove all rows with provided row remover strategy.
     * @param context Android context instance
     * @param uri Uri to query the database
     * @param remover The remove strategy for a single row
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static void clearDatabases(Context context, Uri uri, 
            RowRemover remover,  
            ProgressHandler handler,
            String token) 
        throws BackupException {
        Uri[] uris = new Uri[]{uri};
        clearDatabases(context, uris, remover, handler, token);
    }
    
    /**
     * Cleanup all data of provided Uri's, manually remove all rows with provided row remover strategy.
     * @param context Android context instance
     * @param uris Uri's to query the database
     * @param remover The remove strategy for a single row
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static void clearDatabases(Context context, final Uri[] uris, RowRemover remover,  
            ProgressHandler handler,
            String token) 
        throws BackupException {
        
        // delete elements in reverse order
        for (int i = uris.length - 1; i >= 0; i--) { 
            // check for cancel request 
            int localProgress = uris.length - 1 - i;        
            // Uris are cleared from last to first while localProgress still counts up. With 3
            // Uris, index 2 reports step 0 and index 0 reports step 2.
            Uri uri = uris[i];
            if (handler != null) {
                if (!DatabasesHandlerUtils.setProgress(context, handler, token, uri, uris.length, localProgress)) {
                    throw new BackupCanceledException();
                }
            }
                    
            try {
                // Without a remover, or when it supports bulk removal, the whole table is deleted
                // at once, and clearDatabase itself falls back to SimpleRowRemover if the provider
                // refuses. Otherwise the given remover removes rows one by one.
                if ((remover == null) || remover.supportsBulkRemove(context, uri)) {
                    DatabaseBackupUtils.clearDatabase(context, uri, handler, token, 
                            uris.length, localProgress);
                } else {
                    DatabaseBackupUtils.clearDatabaseEntries(context, uri, remover, handler, token,
                            uris.length, localProgress);
                }
            } catch (SQLiteException e) {
                // Only SQLiteException is wrapped here. Other runtime errors from the provider
                // propagate unchanged.
                log.warning("Database clear failed for URI " + uri.toString());
                throw new BackupDatabaseWriteException(e);
            }
        }
    }
    
    /**
     * Just verify the serialized rows of a Uri.
     * @param context Android context instance
     * @param uri Uri to query the database
     * @param verifier The verify strategy for a single row, if null SimpleRowVerifier is using
     * @param inputStream InputStream with serialized data
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static void verify(Context context, 
            final Uri uri, 
            RowVerifier verifier,
            CodedInputStream inputStream,
            ProgressHandler handler, 
            String token) 
        throws BackupException {        
        Uri[] uris = new Uri[]{uri};
        verify(context, uris, verifier, inputStream, handler, token);
    }
    

    /**
     * Just verify the serialized rows of provided Uri's.
     * @param context Android context instance
     * @param uris Uri's to query the database
     * @param verifier The verify strategy for a single row, if null SimpleRowVerifier is using
     * @param inputStream InputStream with serialized data
     * @param handler BackupRestoreHandler progress handler
     * @param token Token string to be used for progress handler
     * @throws BackupException BackupException if system or database error occur during serialization
     */
    public static void verify(Context context, final Uri[] uris, RowVerifier verifier,
	        CodedInputStream inputStream,
            ProgressHandler handler, 
            String token)
        throws BackupException {
        
    	if (verifier == null) {
    		// The default verifier gets null columns, unlike restore, which passes the per-Uri
    		// list.
    		verifier = new SimpleRowVerifier(null);
    	}
        
        // read amount of database's in backup
        int backupUrisCount = 0;
        try {
            // Here both the count and the Uri string failures are read errors, unlike restore.
            backupUrisCount = inputStream.readInt32();
        } catch (IOException e) {
            throw new BackupFileReadException(e);
        }
        
        // loop all backup-Uri's
        for (int progress = 0; progress < backupUrisCount; progress++) {
        
            // read backup database Uri string
            Uri backupUri = null;
            try {
                backupUri = Uri.parse(inputStream.readString());
            } catch (IOException e) {
                throw new BackupFileReadException(e);
            }
                    
            // check for cancel request
            if (handler != null) {
                if (!DatabasesHandlerUtils.setProgress(context, handler, token, backupUri, backupUrisCount, progress)) {
                    throw new BackupCanceledException();
                }
            }
            
            // get restore-Uri's
            boolean found = false;
            // Unlike restore, a Uri in the stream that is not in uris fails the whole verify with
            // BackupDatabaseWriteException instead of being verified anyway.
            for (Uri uri : uris) {
                if (uri.equals(backupUri)) {
                    found = true;
                    break;
                }
            }
    
            // verify data
            if (!found) {
                // fail on not supported backup-Uri's
                throw new BackupDatabaseWriteException("Unsupported: " + backupUri.toString());
            }
            
            // common
            DatabaseBackupUtils.verifyDatabaseRows(context, backupUri, verifier, inputStream, handler, token, backupUrisCount, progress);
        }
    }
}
