/*
 * Writes a backup archive as a zip file on a background thread: first a "_header" entry, then one
 * entry per backup handler in list order, and finally application binaries if an
 * ApplicationsHandler was among the handlers. Each handler entry starts with the handler's version
 * as an untagged protobuf int32, followed by whatever the handler writes. Before each handler,
 * progress goes through the shared status object, and a false reply from onProgress stops the run.
 * Every failure is stored in mLastException as a backup exception, the streams are closed in the
 * finally block, and the file is deleted unless the whole run succeeded.
 */
package com.obtazo.android.backup.task;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupCanceledException;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.exception.BackupInternalError;
import com.obtazo.android.backup.exception.BackupOutOfMemoryException;
import com.obtazo.android.backup.handler.ApplicationsHandler;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.service.BackupRestoreTask;
import com.obtazo.android.backup.service.parcelables.BackupInfo;
import com.obtazo.android.common.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * AsyncTask implementation asynchronously running the backup operation.
 *
 */
public class AsyncTaskBackup extends AsyncTaskBackupRestore {

	private List<BackupHandler> mBackupHandler = null;
	/**
	 * Format string with one placeholder, filled with the handler's localized label for each
	 * status message.
	 */
	private String mStatusMsgTemplate = null;
	private final String mTitle;
	
	/**
	 * Create a new backup AsyncTask instance.
	 * 
	 * @param context The current application context
	 * @param listener Listener for result callback
	 * @param handler List of backup handler to be executed
	 * @param file The file to be written
	 * @param title Title stored in the backup header
	 * @param dialogID The dialog ID this task is associated with
	 */
	public AsyncTaskBackup(Context context, BackupRestoreTask listener, List<BackupHandler> handler, File file, String title, int dialogID) {
		super(context, listener, file, dialogID);
		mBackupHandler = handler;
		mStatusMsgTemplate = mContext.getResources().getString(R.string.libbackup_txt_backup_status);
		mTitle = title;
	}

	@Override
	protected BackupRestoreTaskResult doInBackground(Void... arg0) {
		
		BackupRestoreTaskResult result = new BackupRestoreTaskResult();
		result.mSuccess = false;
		
		try {			
			mFileOutputStream = new FileOutputStream(mFile);
			mZipOutputStream = new ZipOutputStream(mFileOutputStream);
			
			Log.i(LOG_TAG, "Starting backup...");

			writeHeader(mZipOutputStream);
			
			// Sizes the status to the handler count so that each nextHandler call below moves it
			// one handler forward.
			mStatus.setupHandler("", mBackupHandler.size(), -1);

			// process all handler

			boolean hasApplicationsHandler = false;
			for (BackupHandler handler : mBackupHandler) {
				
				String handlerName = handler.getName();
				String handlerLabel = handler.getLocalizedName();
								
				mStatus.nextHandler(String.format(mStatusMsgTemplate, handlerLabel));
				
				synchronized(this) {
					// A false reply means either a recorded error or a cancel request; the stored
					// exception is rethrown first so the real cause is reported instead of a plain
					// cancel.
					if (!onProgress(mStatus)) {
						if (mLastException != null) {
							throw mLastException;
						} else {
							throw new BackupCanceledException();
						}
					}
				}
				
				// invoke handler
				Log.d(LOG_TAG, "Invoking backup handler: " + handlerName);
				// Entries are named by getName(), so two handlers with the same name make
				// putNextEntry throw a ZipException, which the outer catch wraps as a
				// BackupIOException.
				mZipOutputStream.putNextEntry(new ZipEntry(handlerName));
				// A new coded stream per entry writes straight into the zip stream for this entry
				// only.
				CodedOutputStream out = CodedOutputStream.newInstance(mZipOutputStream);
				try {
				    out.writeInt32NoTag(handler.getVersion());
                    mStatus.setHandlerStepProgress(1, 0);
	                handler.backup(out, this);
	                // The handler is recorded as processed only after its backup returned without
	                // throwing.
	                addProcessedHandler(handler.getName());
					if (handler instanceof ApplicationsHandler) {
					    hasApplicationsHandler = true;
					}
				} catch (BackupException ex) {
                    // Adds the handler name to the exception's path, then rethrows it to the outer
                    // catch, which stores it as the result error.
                    ex.addPathInfo(handlerName);
				    Log.w(LOG_TAG, "Backup exception in handler " + handlerName, ex);
				    throw ex;
				}
				// CodedOutputStream buffers its writes, so it must be flushed before closeEntry or
				// its bytes would be lost or land in a later entry.
				out.flush();
				// The coded stream is not closed, as that would close the zip stream as well.
				mZipOutputStream.closeEntry();
			}
						
			// Application binary files (backup if applications handler was invoked)
			if (hasApplicationsHandler) {
			    // Binaries are written only after all handler entries, and only once however many
			    // handlers ran.
			    ApplicationsHandler.backupApplicationBinaries(mContext, mZipOutputStream, null);
			}
			
			mZipOutputStream.flush();
			
			Log.i(LOG_TAG, "Successfully created backup.");
			mStatus.nextHandler(String.format(mStatusMsgTemplate, ""));
			result.mSuccess = true;
		} catch (BackupException ex) {
			mLastException = ex;
		} catch (IOException ex) {
			mLastException = new BackupIOException(ex);
		} catch (OutOfMemoryError err) {
			// Out-of-memory errors get their own wrapper; any other throwable, runtime exceptions
			// included, becomes a BackupInternalError.
			mLastException = new BackupOutOfMemoryException(err);
		} catch (Throwable t) {
			mLastException = new BackupInternalError(t);
		} finally {
			logResult(result, "Backup created");
			Log.i(LOG_TAG, "Created on " + Build.MANUFACTURER + " \"" + Build.MODEL + "\" SDK:" + Build.VERSION.SDK);
			LogHelper.logVersion((Application) mContext.getApplicationContext(), LOG_TAG);
			
			// The zip stream is closed before the file stream because closing it writes the
			// archive's end records; a close failure marks even a finished backup as failed but
			// keeps any earlier error.
			if (mZipOutputStream != null) {
				Log.i(LOG_TAG, "Cleanup zip stream.");
				try {
					mZipOutputStream.flush();
					mZipOutputStream.close();
				} catch (Exception ex) {
					Log.e(LOG_TAG, "Failed to close (backup) zip output stream. ", ex);
					if (mLastException == null) {
						mLastException = ex;
					}
					result.mSuccess = false;
				} 
				mZipOutputStream = null;
			}
			
			if (mFileOutputStream != null) {
				Log.i(LOG_TAG,"Cleanup file stream.");
				try {
					mFileOutputStream.flush();
					mFileOutputStream.close();
				} catch (Exception ex) {
					Log.w(LOG_TAG, "Failed to close (backup) output stream. ", ex);
					if (mLastException == null) {
						mLastException = ex;
					}
					result.mSuccess = false;
				}
				mFileOutputStream = null;
			}
			
			if (result.mSuccess == false && mFile != null && mFile.exists()) {
				// Remove incomplete file.
				mFile.delete();
			}
		}
				
		// Called only after cleanup, so the result also reflects close failures.
		onPrepareResult(result);
		
		return result;
	}
	
	@Override
	protected void onPostExecute(BackupRestoreTaskResult result) {
		super.onPostExecute(result);

        // Also deletes the file here if a failed result left it behind.
        if (result.mSuccess == false && mFile != null && mFile.exists()) {
            // Remove incomplete file.
            mFile.delete();
        }
	}

	/**
	 * Writes the header information to backup.
	 * @param zipOut backup file
	 * @throws IOException writing header information failed
	 */
	private void writeHeader(ZipOutputStream zipOut) throws IOException {
		BackupInfo backupInfo = BackupInfo.createInstace(mContext, mTitle, false);
		
		// write header
		zipOut.putNextEntry(new ZipEntry("_header"));
		backupInfo.writeToStream(zipOut);
		zipOut.closeEntry();
	}
}
