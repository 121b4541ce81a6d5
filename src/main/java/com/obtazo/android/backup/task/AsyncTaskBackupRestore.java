/*
 * Base for background backup and restore jobs. The constructor registers a receiver for removal of
 * the external storage directory; on such an event it records an
 * ExternalMemoryUnavailableException and closes any open zip streams underneath the worker.
 * onProgress forwards status to the BackupRestoreTask and turns its cancel request into
 * mCancelTask. Subclasses must call onPrepareResult from their background work, or onPostExecute
 * throws. onPrepareResult unregisters the receiver, builds a localized message from mLastException
 * and dispatches success, processed handler names and that message to the BackupRestoreTask.
 */
package com.obtazo.android.backup.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupCanceledException;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.exception.BackupOutOfMemoryException;
import com.obtazo.android.backup.exception.ExternalMemoryUnavailableException;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.service.BackupRestoreTask;
import com.obtazo.android.backup.util.BackupConditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Provides an {@link AsyncTask} that facilitates the backup or restore operation. This task captures all outcomes, as well as
 * exceptions, and provides these after the background task has finished.
 */
public abstract class AsyncTaskBackupRestore extends AsyncTask<Void, BackupRestoreStatus, AsyncTaskBackupRestore.BackupRestoreTaskResult>
		implements ProgressHandler {
	/**
	 * Written both by the media receiver and by the background work, so whichever writes last
	 * decides the reported error.
	 */
	protected Exception mLastException;
	private final BackupRestoreTask mBrTask;
	/**
	 * Names of handlers that finished; filled through addProcessedHandler and copied out by
	 * getProcessedHandlers.
	 */
	private ArrayList<String> mProcessedHandlers;

	protected Context mContext;
	/**
	 * Set by onProgress, by onPreExecute when there is no BackupRestoreTask, and by
	 * forceCloseBackupFile; subclasses poll it between steps.
	 */
	protected boolean mCancelTask;
	/**
	 * When true, a cancel makes onProgress return false so the calling handler stops at once. When
	 * false, onProgress only sets mCancelTask and the subclass acts on it at its own checks.
	 */
	protected boolean mCancelInterruptsHandler;
	protected final BackupRestoreStatus mStatus;
	protected final File mFile;
	protected final int mDialogID;

	protected FileInputStream mFileInputStream;
	protected ZipInputStream mZipInputStream;

	protected FileOutputStream mFileOutputStream;
	protected ZipOutputStream mZipOutputStream;

	protected ZipFile mZipFile;
	private BroadcastReceiver mMediaReceiver = null;
	/**
	 * Set by onPrepareResult and checked in onPostExecute.
	 */
	private boolean mCalledPrepareResult;

	protected final static String LOG_TAG = AsyncTaskBackupRestore.class.getSimpleName();
	/**
	 * mSuccess is read by onPrepareResult and logResult; mValue holds the objects produced per
	 * handler.
	 */
	public static class BackupRestoreTaskResult {
		boolean mSuccess;
		public Object[] mValue;
	}
	
	public AsyncTaskBackupRestore(Context context, BackupRestoreTask brTask, File theFile, int dialogID) {
		mContext = context;
		mBrTask = brTask;
		mProcessedHandlers = new ArrayList<String>();
		mLastException = null;
		mStatus = new BackupRestoreStatus();
		mFile = theFile;
		mDialogID = dialogID;

		mCancelTask = false;
		mCancelInterruptsHandler = true;
		
		// Runs on the main thread while the background work uses the streams, so closing them here
		// makes the worker's next read or write fail.
		mMediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.e(LOG_TAG, "Recieved action intent " + action + "\n");
				Log.w(LOG_TAG, "Recieved action intent " + action + "\n");
				Log.e(LOG_TAG, "Recieved action intent " + action + "\n");

				if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) || action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_REMOVED)
						|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					Log.w(LOG_TAG, "Recieved action intent " + action + "\nForce to cancel activity\n");
					mLastException = new ExternalMemoryUnavailableException();
					forceCloseBackupFile();
				}
			}
		};
		
		IntentFilter iF = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		iF.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		iF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iF.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Only file URIs whose path equals the external storage directory exactly match, so events
		// for other volumes are ignored.
		iF.addDataScheme("file");
		iF.addDataAuthority("*", null);
		iF.addDataPath(Environment.getExternalStorageDirectory().getAbsolutePath(), PatternMatcher.PATTERN_LITERAL);
		// Paired with the unregister in onPrepareResult; the receiver stays registered until that
		// method runs.
		mContext.registerReceiver((mMediaReceiver), iF);
	}
	
	/**
	 * Returns false only when cancellation is requested and mCancelInterruptsHandler is true; a
	 * null BackupRestoreTask counts as a cancel request. Example: during restore
	 * mustCancelActivity returns true, so mCancelTask becomes true, but result stays true because
	 * restore clears mCancelInterruptsHandler. The restore loop then throws at its own mCancelTask
	 * check.
	 */
	public boolean onProgress(BackupRestoreStatus status){

		boolean result = true;
		
		synchronized(this){
			if (mBrTask != null){
				if(mBrTask.mustCancelActivity()){
					mCancelTask =  true;;
				}
			}else{
				mCancelTask = true;
			}
		}
		
		if (mBrTask != null) {
			mBrTask.onProgressUpdate(status);
		}
		
		if(mCancelTask == true){
			
			Log.d(LOG_TAG, "mustCancelActivity\n");
			
			if(mCancelInterruptsHandler == true){
				result = false;
			}else{
				Log.d(LOG_TAG, "handler may continue - cancel delayed.\n");
			}
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(BackupRestoreStatus... values) {
	}

	public BackupRestoreStatus getProgressStatus() {
		return mStatus;
	}

	@Override
	protected void onPreExecute() {
		// Without a BackupRestoreTask the job is marked cancelled before the background work
		// starts.
		synchronized(this){
			if (mBrTask != null){
				mBrTask.onBackupProgressStart();
			}else{
				mCancelTask = true;
			}
		}
	}

	@Override
	protected void onPostExecute(BackupRestoreTaskResult result) {
		// This is to make sure that client of this class calls the onPrepareResult methodb to notify the BrTask.
		if (!mCalledPrepareResult) {
			String errorMessage = getClass().getSimpleName() + " onPrepareResult(result) not called.";
			Log.e(LOG_TAG, "onPrepareResult(result) not called.");
			throw new IllegalStateException(errorMessage);
		}
	}

	/**
	 * Call it once per run: it unregisters the receiver, and Android rejects unregistering a
	 * receiver that is not registered.
	 */
	protected void onPrepareResult(BackupRestoreTaskResult result) {
		mCalledPrepareResult = true;
		
		// Build the error message
		Exception e = getLastException();
		String errorMessage = e != null ? buildErrorMessage(e) : null;
		
		// Unregister the mMediaReceiver
		mContext.unregisterReceiver(mMediaReceiver);
		
		// Get the handlers that got processed. [This is pupolated by the TaskBackup and TaskRestore class
		// after processing each backup/restore handler]
		String[] processedHandlers = getProcessedHandlers();

		synchronized (this) {
			// Dispatch the result.
			if (mBrTask != null) {
				// A null result is reported as a failure.
				boolean success = (result != null && result.mSuccess);
				mBrTask.dispatchBackupRestoreResult(success, processedHandlers, errorMessage);
			}
		}
	}

	/**
	 * Builds a localized string for the given exception.
	 * 
	 * @param e
	 *            the exception whose message is to be built.
	 */
	protected String buildErrorMessage(Exception e) {
		// Picks a localized message by exception type. A BackupIOException whose cause message is
		// exactly "No space left on device" gives the SD-full text. Other BackupExceptions supply
		// their own localized message. A plain IOException gives the I/O text and anything else
		// the generic text. A null exception gives the unknown-error text, or "" when there is no
		// context.
		String result = "";

		if (e != null) {
			String exceptionMsg = e.getMessage() != null ? ("\"" + e.getMessage() + "\"") : "";
			Log.w(LOG_TAG, "Received exception during Backup/Restore: " + exceptionMsg, e);

			Class<? extends Exception> eClass = e.getClass();
			if (BackupException.class.isInstance(e)) {
				if (BackupIOException.class.isInstance(e)) {
					// if the inner exception is generated due to insufficient space, notify
					// the user
					// else display usual localized error message.
					Throwable innerException = e.getCause();
					// The match is on the exact message text of the cause, so a different wording
					// falls back to the exception's own message.
					if (innerException != null && TextUtils.equals(innerException.getMessage(), "No space left on device")) {
						result = mContext.getResources().getString(R.string.libbackup_exception_msg_sdcard_full_msg);
					} else {
						result = ((BackupException) e).getLocalizedMessage(mContext);
					}
				} else {
					result = ((BackupException) e).getLocalizedMessage(mContext);
				}
			} else if (eClass.isInstance(OutOfMemoryError.class) || eClass.equals(OutOfMemoryError.class)) {
				result = mContext.getResources().getString(R.string.libbackup_exception_out_of_memory);
			} else if (IOException.class.isInstance(e)) {
				result = mContext.getResources().getString(R.string.libbackup_exception_io);
			} else {
				result = mContext.getResources().getString(R.string.libbackup_exception);
			}
		} else if (mContext != null) {
			result = mContext.getResources().getString(R.string.libbackup_err_unknown_error);
		}

		return result;
	}

	public Exception getLastException() {
		return mLastException;
	}

	public BackupRestoreStatus getCurrentStatus() {
		return mStatus;
	}

	protected void addProcessedHandler(String name) {
		mProcessedHandlers.add(name);
	}

	/**
	 * Returns a snapshot array; later additions do not change it.
	 */
	public String[] getProcessedHandlers() {
		String[] result = new String[mProcessedHandlers.size()];
		return mProcessedHandlers.toArray(result);
	}

	/**
	 * Returns the dialog ID.
	 * 
	 * @return the dialog ID that this task is associated with.
	 */
	public int getDialogId() {
		return mDialogID;
	}

	/**
	 * Sets the cancel flag, then closes whichever streams are open and nulls them. Each close
	 * failure is only logged, so the remaining streams are still attempted.
	 */
	public void forceCloseBackupFile() {
		// abort method must be handles in the backup/Restore methods.
		mCancelTask = true;
		// End: abort
		// close all streams which might keep the file accessable.
		if (mZipFile != null) {
			try {
				mZipFile.close();
				Log.i(LOG_TAG, "Closed (restore) zip file. ");
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to close (restore) zip file. ", e);
			}
			mZipFile = null;
		}

		if (mZipOutputStream != null) {
			try {
				mZipOutputStream.close();
				Log.i(LOG_TAG, "Closed (backup) zip output stream. ");
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to close (backup) zip output stream. ", e);
			}
			mZipOutputStream = null;
			try {
				// The zip stream and its file stream are released together.
				mFileOutputStream.close();
				Log.i(LOG_TAG, "Closed (backup) file output stream. ");
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed to close (backup) file output stream. ", e);
			}
		}

		if (mZipInputStream != null) {
			try {
				// For the input side, only the current entry of the zip stream is closed; the
				// underlying file stream is closed below.
				mZipInputStream.closeEntry();
				Log.i(LOG_TAG, "Closed (verify) zip input stream. ");
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to close (verify) zip input stream. ", e);
			}
			mZipInputStream = null;
			try {
				mFileInputStream.close();
				Log.i(LOG_TAG, "Closed (verify) file input stream. ");
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed to close (verify) file input stream. ", e);
			}
		}
		// End: stream close
	}
	
	/**
	 * Logs only failures. A BackupCanceledException is logged as a cancel. For a
	 * BackupOutOfMemoryException the class name is logged instead of the message. result must not
	 * be null.
	 */
	protected void logResult(BackupRestoreTaskResult result, String taskName) {
		if (!result.mSuccess) {
			if (mLastException != null) {
				try {
					if (mLastException.getClass().equals(BackupCanceledException.class)) {
						Log.w(LOG_TAG, taskName + " canceled.");
					} else {
						String message = mLastException.getClass().getName();
						
						if(!mLastException.getClass().equals(BackupOutOfMemoryException.class)){
							message = mLastException.getMessage();
						}
						String exceptionMsg = message != null ? ("\"" + message + "\"") : "";
						
						Log.w(LOG_TAG, taskName + " failed due to exception: " + exceptionMsg, mLastException);
						mLastException.printStackTrace();
					}
				} catch (Exception e) {
					Log.w(LOG_TAG, taskName + " failed.", e);
				}
			} else {
				Log.w(LOG_TAG, taskName + " failed without reason.");
			}

			if (!BackupConditions.isSdCardAvailable()) {
				Log.w(LOG_TAG, taskName + " failed since SD card is not available.");
				// Wraps the recorded error, so a later buildErrorMessage reports missing storage;
				// this only helps if logResult runs before onPrepareResult.
				mLastException = new ExternalMemoryUnavailableException(mLastException);
			}
		}
	}
}
