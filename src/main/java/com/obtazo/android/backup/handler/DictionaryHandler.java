/*
 * Backs up, restores and verifies the user dictionary words table by passing its single content
 * URI to DatabasesHandlerUtils. Restore first clears the table and then inserts the backed-up
 * rows. Where ContactsContractHandler passes per-URI row handlers, this class passes null for the
 * backuper, remover, restorer and verifier, and mColumns is null.
 */
package com.obtazo.android.backup.handler;

import android.content.Context;
import android.net.Uri;
import android.provider.UserDictionary;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.util.DatabasesHandlerUtils;

public class DictionaryHandler implements BackupHandler {
	public static final String NAME = "Dictionary";

	protected static final Uri mUri = UserDictionary.Words.CONTENT_URI;

	protected final String[] mColumns = null;

	protected final Context mContext;

	public DictionaryHandler(Context context) {
		mContext = context;
	}

	@Override
	public String getLocalizedName() {
		return BackupHandler.Helper.getLocalizedName(this, mContext);
	}

	@Override
	public int getNameResId() {
		return R.string.libbackup_handler_dictionary;
	}

	@Override
	public void backup(CodedOutputStream output, ProgressHandler progressHandler) throws BackupException {
		DatabasesHandlerUtils.backup(mContext, mUri, null, output, progressHandler, getLocalizedName());
	}

	@Override
	public RestoreResult restore(CodedInputStream input, ProgressHandler progressHandler) throws BackupException {
		// The table is cleared before the restore so that restored words replace the existing
		// ones.
		DatabasesHandlerUtils.clearDatabases(mContext, mUri, null, progressHandler, getLocalizedName());
		DatabasesHandlerUtils.restore(mContext, mUri, mColumns, null, null, input, progressHandler, getLocalizedName());
		return null;
	}

	@Override
	public void verify(CodedInputStream input, ProgressHandler progressHandler) throws BackupException {
		DatabasesHandlerUtils.verify(mContext, mUri, null, input, progressHandler, getLocalizedName());
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public boolean isBackupSupported() throws BackupException {
		return true;
	}

	@Override
	public boolean isRestoreSupported() throws BackupException {
		return true;
	}

	@Override
	public void prepareRestore(ProgressHandler progressHandler) throws BackupException {
	}
}
