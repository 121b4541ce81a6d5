/*
 * Verifies a backup archive in the background by reading it as a zip stream. The first entry must
 * be the header. Each later entry is matched by name against the given handlers; a matched entry
 * starts with an int32 version that must equal the handler's version before the handler's verify
 * reads the rest. Progress goes through the shared mStatus and onProgress, and a false return from
 * onProgress cancels the run. Failures are stored in mLastException as backup exceptions, and the
 * result succeeds only when every entry has been read without error.
 */
package com.obtazo.android.backup.task;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.CodedInputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupArchiveException;
import com.obtazo.android.backup.exception.BackupCanceledException;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupHandlerVersionException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.exception.BackupInternalError;
import com.obtazo.android.backup.exception.BackupOutOfMemoryException;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.service.BackupRestoreTask;
import com.obtazo.android.backup.util.BackupFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AsyncTaskVerify extends AsyncTaskBackupRestore {
	
	private List<BackupHandler> mBackupHandler;
	private String mStatusMsgTemplate;

	public AsyncTaskVerify(
			Context context, BackupRestoreTask task, List<BackupHandler> backupHandler, 
			File file, int dialogID)
	{
		super(context, task, file, dialogID);
		mBackupHandler = backupHandler;
		
		// Formatted with each matched handler's localized name to build the status message.
		mStatusMsgTemplate = mContext.getResources().getString(R.string.libbackup_txt_verify_status);
	}

	@Override
	protected BackupRestoreTaskResult doInBackground(Void... params) {

		BackupRestoreTaskResult result = new BackupRestoreTaskResult();
		// This stays false on every exception path; only reaching the end of the entry loop sets
		// it to true.
		result.mSuccess = false;

		try {
			mFileInputStream = new FileInputStream(mFile);
			mZipInputStream = new ZipInputStream(mFileInputStream);

			try {
				Log.i(LOG_TAG, "Verify backup...");

				ZipEntry entry = mZipInputStream.getNextEntry();
				// An empty archive gives a null entry here, so the resulting NullPointerException
				// ends up as a BackupInternalError.
				if (entry.getName().equals(BackupFile.BACKUP_HEADER_ENTRY) == false) {
					throw new BackupArchiveException();
				}
				mZipInputStream.closeEntry();

				// The handler level counts configured handlers, not archive entries, and starts at
				// 0; each matched entry advances it through nextHandler.
				mStatus.setupHandler("", mBackupHandler.size(), 0);

				while (true) {
					entry = mZipInputStream.getNextEntry();
					if (entry == null)
						break;

					String handlerName = entry.getName();
					// ZipInputStream only yields the current entry's data, so this reader sees
					// just this handler's bytes.
					CodedInputStream in = CodedInputStream.newInstance(mZipInputStream);

					// Entries with no handler of that name are skipped silently; every handler
					// whose name matches reads from the same stream in turn.
					for (BackupHandler handler : mBackupHandler)
					{
						if (handler.getName().equals(handlerName))
						{
							String localizedHandlerName;
							String msg = "";

							localizedHandlerName = handler.getLocalizedName();
							msg = String.format(mStatusMsgTemplate, localizedHandlerName);
							
							mStatus.nextHandler(msg);

							if (!onProgress(mStatus))
								throw new BackupCanceledException();

							Log.d(LOG_TAG, "Invoking backup handler: " + handlerName);

							// The version is the first value in the entry, so it must be read
							// before handing the stream to verify.
							int version = in.readInt32();
							if (handler.getVersion() != version) {
								throw new BackupHandlerVersionException(handlerName, version, handler.getVersion());
							}

							try {
								// Sets one step at position 0, which also resets tables and rows
								// to 1/0.
								mStatus.setHandlerStepProgress(1, 0);

								handler.verify(in, this);

								addProcessedHandler(handlerName);
							} catch (BackupException e) {
								// The entry name is added to the exception's path before
								// rethrowing, so the stored exception shows which entry failed.
								e.addPathInfo(handlerName);
								throw e;
							}
						}
					}

					// Checked after each entry, including skipped ones, so cancellation takes
					// effect between entries.
					if (mCancelTask) {
						throw new BackupCanceledException();
					}
				}
				
				// Final progress report after the last entry; a cancel request here is ignored.
				onProgress(mStatus);

				Log.i(LOG_TAG, "Successfully verified backup.");
				result.mSuccess = true;
			} finally {
				if (mZipInputStream != null) {
					try {
						// Closes whatever entry is open when the loop ends or aborts; a failure
						// here is only logged so it cannot hide the original exception.
						mZipInputStream.closeEntry();
					} catch (Exception e) {
						Log.e(LOG_TAG, "Failed to close (verify) zip input stream. ", e);
					}
					mZipInputStream = null;
				}
			}
		} catch (BackupException e) {
			mLastException = e;
		} catch (IOException e) {
			mLastException = new BackupIOException(e);
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is caught before Throwable so it gets its own exception type.
			mLastException = new BackupOutOfMemoryException(e);
		} catch (Throwable t) {
			mLastException = new BackupInternalError(t);
		} finally {
            logResult(result, "Restore");
		}

		// Runs after the result has been logged, on every path, and receives the same result
		// object that is returned.
		onPrepareResult(result);
		return result;
	}
}
