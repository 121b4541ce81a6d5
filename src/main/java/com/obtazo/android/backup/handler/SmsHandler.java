/*
 * Backs up and restores the SMS and MMS provider tables through DatabasesHandlerUtils, supplying
 * per-table row helpers for each step. Backup writes the rows of both Uris with a
 * SimpleRowBackuper, and verify checks them with a SimpleRowVerifier. Restore clears the tables
 * and then restores rows. In both steps, delegating helpers route each row by its Uri: SMS rows go
 * to a remover and a restorer that act on them, while MMS rows go to a remover that never deletes
 * and a restorer that inserts nothing. Restore returns null, so callers get no RestoreResult.
 */
package com.obtazo.android.backup.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.handler.rows.DelegatingRowRemover;
import com.obtazo.android.backup.handler.rows.DelegatingRowRestorer;
import com.obtazo.android.backup.handler.rows.SimpleRowBackuper;
import com.obtazo.android.backup.handler.rows.SimpleRowRemover;
import com.obtazo.android.backup.handler.rows.SimpleRowRestorer;
import com.obtazo.android.backup.handler.rows.SimpleRowVerifier;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.util.DatabasesHandlerUtils;

/**
 * this class implements a backup/restore handler for SMS database rows
 */
public class SmsHandler implements BackupHandler {

    /**
     * Both tables are handed to backup, clearing, restore and verify. The delegating remover and
     * restorer below register these same strings and throw BackupInternalError for a Uri they
     * cannot match.
     */
    Uri[] mUris = {Uri.parse ("content://sms"),Uri.parse("content://mms")};

    private final Context mContext;

    class SmsRowRestorer extends SimpleRowRestorer {
        public SmsRowRestorer() {
            // The SMS columns handed to SimpleRowRestorer for each saved row.
            super(
                    new String[] {
                            "type",
                            "address",
                            "body",
                            "status",
                            "subject",
                            "protocol",
                            "reply_path_present",
                            "service_center",
                            "date",
                            "read",
                            "seen"
                    }
            );
        }

        @Override
        public String restoreRow(ContentResolver cr, Uri tableUri, CodedInputStream in) throws BackupException {
            return super.restoreRow(cr, tableUri, in);
        }
    }

    /**
     * classes for restoring mms message are not implemented yet.
     */
    class MmsRowRestorer extends SimpleRowRestorer {
        public MmsRowRestorer() {
            // No column list, because restoreRow below is overridden and never reaches
            // SimpleRowRestorer's handling.
            super(null);
        }

        @Override
        public String restoreRow(ContentResolver cr, Uri tableUri, CodedInputStream in) throws BackupException {
            // Every MMS row yields null and nothing is inserted.
            return null;
        }
    }

    class MmsSmsDelegatingRowRestorer extends DelegatingRowRestorer {
        public MmsSmsDelegatingRowRestorer() {
            add (Uri.parse("content://sms"),new SmsRowRestorer());
            add(Uri.parse("content://mms"), new MmsRowRestorer());
        }
    }

    /**
     * canRemove always returns false, so SimpleRowRemover.removeRow returns before calling delete
     * for any MMS Uri.
     */
    class MmsRowRemover extends SimpleRowRemover {
        @Override
        public boolean canRemove(Uri uri) {
            // mms can't be locked, but we only can restore SMS, not MMS, so
            // we may not remove them...
            return false;
        }
    }

    class MmsSmsDelegatingRowRemover extends DelegatingRowRemover {
        public MmsSmsDelegatingRowRemover() {
            add( Uri.parse("content://sms"),new SimpleRowRemover());
            add(Uri.parse("content://mms"), new MmsRowRemover());
        }
    }

    public SmsHandler(Context context) {
        mContext = context;
    }

    @Override
    public String getLocalizedName() {
        return BackupHandler.Helper.getLocalizedName(this, mContext);
    }

    @Override
    public int getNameResId() {
        return R.string.libbackup_handler_sms;
    }

    @Override
    public void backup(CodedOutputStream output, ProgressHandler ph) throws BackupException {

        // One SimpleRowBackuper serves both tables, because backup writes every column the cursor
        // returns and needs no per-table choice.
        DatabasesHandlerUtils.backup(mContext, mUris, new SimpleRowBackuper(), output, ph, getLocalizedName());
    }

    @Override
    public RestoreResult restore(CodedInputStream input, ProgressHandler ph) throws BackupException {

        // Clearing goes through the delegating remover, so SMS Uris reach a deleting
        // SimpleRowRemover and MMS Uris reach MmsRowRemover, which deletes nothing.
        DatabasesHandlerUtils.clearDatabases(mContext, mUris, new MmsSmsDelegatingRowRemover(), ph, getLocalizedName());
        // The column argument is null because the SMS column list lives in SmsRowRestorer. Row
        // routing comes from the delegating restorer.
        DatabasesHandlerUtils.restore(mContext, mUris, null, new MmsSmsDelegatingRowRestorer(), new SimpleRowVerifier(null), input, ph, getLocalizedName());
        return null;
    }

    @Override
    public void verify(CodedInputStream input, ProgressHandler ph) throws BackupException {

        DatabasesHandlerUtils.verify(mContext, mUris, new SimpleRowVerifier(null), input, ph, getLocalizedName());
    }

    @Override
    public void prepareRestore(ProgressHandler ph) throws BackupException {
        // nothing to do here
    }

    @Override
    public String getName() {
        return NAME;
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
    public int getVersion() {
        return 0;
    }

    /**
     * Identifier returned by getName.
     */
    public final static String NAME = "Sms";
}
