/*
 * Restores data from a backup zip by walking the handler list in order. A handler takes part only
 * if the zip holds an entry with its name. The entry starts with a version int that must equal the
 * handler's version. The handler verifies the stream; the entry is then reopened, its version
 * checked again, and prepareRestore and restore are run, collecting each result. Any failure is
 * stored in mLastException as a backup exception, and doInBackground itself calls logResult and
 * onPrepareResult.
 */
package com.obtazo.android.backup.task;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.CodedInputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupCanceledException;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupHandlerVersionException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.exception.BackupInternalError;
import com.obtazo.android.backup.exception.BackupOutOfMemoryException;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.service.BackupRestoreTask;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Provides a background task that restores the device data from a backup file. This process is performed using
 * the registered backup handlers.
 * 
 * @see BackupHandler
 */
public class AsyncTaskRestore extends AsyncTaskBackupRestore {
	private List<BackupHandler> mBackupHandler;
	private String mStatusMsgTemplate;

	public AsyncTaskRestore(Context context, BackupRestoreTask brTask, List<BackupHandler> backupHandlers, File theFile, int dialogID) {
		super(context, brTask, theFile, dialogID);
		mBackupHandler = backupHandlers;
		mStatusMsgTemplate = mContext.getResources().getString(R.string.libbackup_txt_restore_status);
		// Cancel does not interrupt a running handler through onProgress; the loop checks
		// mCancelTask between steps instead.
		mCancelInterruptsHandler = false;
	}

	@Override
	protected BackupRestoreTaskResult doInBackground(Void... params) {
		BackupRestoreTaskResult resultObject = null;

		try {
			Vector<String> processedHandler = new Vector<String>();
			BackupRestoreStatus status = getProgressStatus();
			resultObject = new BackupRestoreTaskResult();
			resultObject.mSuccess = false;
			Vector<Object> restoreObjects = new Vector<Object>();
			try {
				mZipFile = new ZipFile(mFile);
				Log.i(LOG_TAG, "Restoring backup...");

				// The total is the number of handlers, including those later skipped for lack of
				// an entry.
				status.setupHandler("", mBackupHandler.size(), -1);
				// each handler present in the backup is verified, prepared and then restored in turn
				Iterator<BackupHandler> iter = mBackupHandler.iterator();
				while (iter.hasNext()) {
					BackupHandler handler = iter.next();
					final String handlerName = handler.getName();
					String localizedHandlerName = handler.getLocalizedName();

					status.nextHandler(String.format(mStatusMsgTemplate, localizedHandlerName));

					// onProgress returns true here because mCancelInterruptsHandler is false, so
					// the mCancelTask check below is what stops the loop.
					if (!onProgress(status)) {
						throw new BackupCanceledException();
					}
					if (mCancelTask) {
						throw new BackupCanceledException();
					}

					// Handlers without an entry are skipped silently.
					ZipEntry entry = mZipFile.getEntry(handlerName);
					if (entry != null) {
						CodedInputStream cis = CodedInputStream.newInstance(mZipFile.getInputStream(entry));

						Log.d(LOG_TAG, "Invoking backup handler: " + handlerName);

						// The first int32 of each entry is the handler version it was written
						// with.
						final int storedVersion = cis.readInt32();
						int targetVersion = handler.getVersion();
						if (targetVersion != storedVersion) {
							throw new BackupHandlerVersionException(handlerName, storedVersion, handler.getVersion());
						}

						try {
							// Each handler has three steps: verify (0), prepare (1) and restore
							// (2).
							status.setHandlerStepProgress(3, 0);
							if (mCancelTask) {
								throw new BackupCanceledException();
							}
							handler.verify(cis, this);
						} catch (BackupException e) {
							e.addPathInfo(handlerName);
							throw e;
						}

						// rewind the zip entry
						cis = CodedInputStream.newInstance(mZipFile.getInputStream(entry));
						try {
							final int readVersion = cis.readInt32();
							if (handler.getVersion() != readVersion) {
								throw new BackupHandlerVersionException(handlerName, readVersion, handler.getVersion());
							}
							if (mCancelTask) {
								throw new BackupCanceledException();
							}
							status.setHandlerStepProgress(3, 1);
							handler.prepareRestore(this);
							status.setHandlerStepProgress(3, 2);
							Object restoredData = handler.restore(cis, this);
							// Results are gathered in handler order, and only for handlers that
							// completed restore.
							restoreObjects.add(restoredData);
							processedHandler.add(handler.getName());
						} catch (BackupException e) {
							e.addPathInfo(handlerName);
							Log.w(LOG_TAG, "Backup exception in handler " + handlerName, e);
							throw e;
						}
					} else {
						Log.d(LOG_TAG, "Skipping backup handler: " + handlerName);
					}
				}
				Log.i(LOG_TAG, "Successfully restored backup.");
				status.nextHandler(String.format(mStatusMsgTemplate, ""));

				// restore has succeeded
				resultObject.mSuccess = true;
				// mValue and mSuccess are set only after every handler succeeded.
				resultObject.mValue = restoreObjects.toArray();
			} finally {
				// The zip is closed even on failure; nulling it keeps forceCloseBackupFile from
				// closing it again.
				if (mZipFile != null) {
					try {
						mZipFile.close();
					} catch (Exception e) {
						Log.e(LOG_TAG, "Failed to close (restore) zip file. ", e);
					}
					mZipFile = null;
				}
			}
			// This is reached only after the whole loop succeeds, so a failed restore reports no
			// processed handlers.
			for (String name : processedHandler) {
				addProcessedHandler(name);
			}
		} catch (final BackupException ex) {
			mLastException = ex;
		} catch (final IOException ex) {
			mLastException = new BackupIOException(ex);
		} catch (final OutOfMemoryError ex) {
			mLastException = new BackupOutOfMemoryException(ex);
		} catch (final Throwable t) {
			mLastException = new BackupInternalError(t);
		} finally {
			// Runs before onPrepareResult so a missing SD card can still replace the recorded
			// error.
			logResult(resultObject, "Restore");
		}

		// Runs on the background thread and must precede onPostExecute.
		onPrepareResult(resultObject);
		return resultObject;
	}

}
