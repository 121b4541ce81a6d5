/*
 * Backs up and restores the alarm table of the device's alarm clock content provider through
 * protobuf streams. backup writes the URI of whichever known alarm provider answers getType, then
 * the rows through DatabasesHandlerUtils. verify and restore first read that URI back through
 * verifyUri, which also accepts the other provider's URI, and restore empties the local table
 * before inserting rows. The two inner row handlers rewrite the alert column: on backup a media
 * ringtone URI becomes its display name, and on restore a value that is not a content URI is
 * resolved back to a media URI, with the default alarm sound used when the value is empty. Every
 * public operation is skipped when isUnsupportedSDK reports true.
 */
package com.obtazo.android.backup.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.exception.BackupVerifyFailedException;
import com.obtazo.android.backup.handler.rows.SimpleRowBackuper;
import com.obtazo.android.backup.handler.rows.SimpleRowRestorer;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.util.DatabasesHandlerUtils;
import com.obtazo.android.backup.util.MediaHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class backups Alarms. If the alarm ring tone is a media content uri, its display name
 * is backuped; otherwise the alert string is stored as it is.
 * On restore, values that are not content uris are resolved back to a media uri.
 * If an alarm has no alert, the default alarm sound is used.
 */
public class AlarmClockHandler implements BackupHandler{

	private static final String LOG_TAG = AlarmClockHandler.class.getSimpleName();
	public static final String NAME = "Alarms";
	
	
	private static final String ALERT_MEDIA_COLUMN = "alert";

	public static final String CONTENT = "content://";

	/**
	 * Settings.System.CONTENT_URI with ALARM_ALERT appended; the restorer writes it into rows
	 * whose alert is null or empty.
	 */
	public static final Uri DEFAULT_ALARM_MEDIA_URI = Uri.withAppendedPath(Settings.System.CONTENT_URI, Settings.System.ALARM_ALERT);
	
	private final Context mContext;
	/**
	 * Maps each provider base URI to the URIs whose backups it may restore. Its keys are also the
	 * candidates that supportedUri probes.
	 */
	private final Map<String, String[]> mPathes = new HashMap<String, String[]>();
	/**
	 * Both bases share one eight-column list, so a lookup by either base gives the same projection
	 * for restore.
	 */
	private final Map<String, String[]> mColumns = new HashMap<String, String[]>();
	
	public AlarmClockHandler(final Context context) {
		this.mContext = context;
		
		final String base1 = "content://com.android.alarmclock/alarm";
		final String base2 = "content://com.android.deskclock/alarm";
		
		mPathes.put(base1, new String[] {base2});
		mPathes.put(base2, new String[] {base1});
		
		final String[] columns = {
				"message", 
				"enabled", 
				"minutes", 
				ALERT_MEDIA_COLUMN, 
				"daysofweek", 
				"alarmtime", 
				"vibrate", 
				"hour"};

		mColumns.put(base1, columns);
		mColumns.put(base2, columns);
	}
	
	@Override
	public String getLocalizedName() {
		return Helper.getLocalizedName(this, mContext);
	}

	@Override
	public int getNameResId() {
		return R.string.libbackup_handler_alarms;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public void backup(CodedOutputStream out, ProgressHandler progressHandler)
			throws BackupException {
		Uri uri = supportedUri();
		// On an unsupported SDK the URI is cleared, so only an empty header string is written and
		// no rows follow it.
		if (isUnsupportedSDK()) {
			uri = null;
		}
		
		try {
			// The header must come before the rows, because verify and restore read it first
			// through verifyUri.
			out.writeStringNoTag(null != uri ? uri.toString() : "");
		} catch (IOException e) {
			throw new BackupIOException(e);
		}
		
		if (null != uri) {
			DatabasesHandlerUtils.backup(mContext, uri, new AlarmsRowBackuper(), out, progressHandler, getLocalizedName());
		}
	}

	@Override
	public RestoreResult restore(CodedInputStream in,
			ProgressHandler progressHandler) throws BackupException {
		if (isUnsupportedSDK()) {
			return null;
		}
		
		final Uri uri = verifyUri(in, progressHandler);
		if (null == uri) {
			throw new BackupVerifyFailedException();
		}
		// Columns are looked up by the local provider rather than by the backup's URI. Both keys
		// hold the same array.
		final String[] columns = this.mColumns.get(supportedUri());
		
		// remove the original alarms before doing the restore
		DatabasesHandlerUtils.clearDatabases(mContext, supportedUri(), null, progressHandler, getLocalizedName());
		// uri may name the other provider. AlarmsRowRestorer ignores it and inserts into
		// supportedUri() instead.
		DatabasesHandlerUtils.restore(mContext, uri, columns, new AlarmsRowRestorer(), null, in, progressHandler, getLocalizedName());
		return null;
	}

	@Override
	public void verify(CodedInputStream in, ProgressHandler progressHandler) throws BackupException {
		if (isUnsupportedSDK()) {
			return;
		}	
		final Uri uri = verifyUri(in, progressHandler);
		if (null == uri) {
			throw new BackupVerifyFailedException();
		}
		DatabasesHandlerUtils.verify(mContext, uri, null, in, progressHandler, getLocalizedName());
	}

	@Override
	public boolean isBackupSupported() throws BackupException {
		return isSupported();
	}

	@Override
	public boolean isRestoreSupported() throws BackupException {
		return isSupported();
	}
	
	public boolean isSupported() throws BackupException {
		if (isUnsupportedSDK()) {
			return false;
		}
		
		final Uri uri = supportedUri();
		if (uri != null) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public void prepareRestore(ProgressHandler progressHandler) throws BackupException {
		
	}

	/**
	 * Returns the local URI when the header matches it exactly. It returns the header's URI when
	 * the header names a mapped alternative; for example, with deskclock local and an alarmclock
	 * header, the alarmclock URI is returned. Returns null when no provider is present or the
	 * header is unrelated, and a null string throws a verify failure.
	 */
	public Uri verifyUri(CodedInputStream in, ProgressHandler progressHandler) throws BackupException {
		
		final Uri uri = supportedUri();
		if (null == uri) {
			return null;
		}
		
		try {
			final String buri = in.readString();
			if (null == buri) {
				throw new BackupVerifyFailedException();
			}
			
			if (buri.equals(uri.toString())) {
				return uri;
			}
			
			String key = uri.toString();
			if (null == key) {
				return null;
			}
			
			// accept a backup taken from one of the alternative alarm providers
			String[] recoverUris = this.mPathes.get(key);
			if (null != recoverUris) {
				for (String string : recoverUris) {
					if (string.equals(buri)) {
						return Uri.parse(buri);
					}
				}
				
				return null;
			}
			
			return null;
		} catch (IOException e) {
			throw new BackupIOException(e);
		}
	}
	
	/**
	 * Each call queries the ContentResolver again. HashMap key order is unspecified, so when both
	 * providers answer, the one returned is not fixed.
	 */
	private Uri supportedUri () {
		for (String s : this.mPathes.keySet()) {
			Uri uri = Uri.parse(s);
	        String supportedType = mContext.getContentResolver().getType(uri);
	        if (null != supportedType) {
	        	return uri;
	        }
		}
        
        return null;		
	}

	private boolean isUnsupportedSDK() {
		// True for Gingerbread and later, and it logs a warning on every call. On those versions
		// backup writes only the empty header, verify consumes nothing, and restore returns null.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Log.w(LOG_TAG, "Alarm handler not supported for SDK " + android.os.Build.VERSION.SDK_INT);
			return true;
		}
		
		return false;
	}

	class AlarmsRowRestorer extends SimpleRowRestorer {
		
		public AlarmsRowRestorer() {
			// Passes null to the SimpleRowRestorer constructor.
			super(null);
		}

		@Override
		public Uri restoreRowValues(ContentResolver contentResolver,
				Uri contentProviderUri, ContentValues lastValues)
				throws BackupException {
			// TextUtils.isEmpty treats both a missing value and "" as having no alert.
			String localUri = (String)lastValues.get(ALERT_MEDIA_COLUMN);
			
			if (!TextUtils.isEmpty(localUri)) {
			
				final boolean isContentUri = MediaHelper.isContentUri(localUri);
				
				if (!isContentUri) {
					// The stored value is treated as a display name from the backup and looked up
					// as an alarm-type media item.
					localUri = MediaHelper.getMediaUri(mContext, localUri, MediaHelper.MEDIATYPE_ALARM).toString();
					// remove followed by put replaces the alert value in place.
					lastValues.remove(ALERT_MEDIA_COLUMN);
					lastValues.put(ALERT_MEDIA_COLUMN, localUri);
				}
			}
			else {
				Log.w(LOG_TAG, "Alert entry must contain an alert ringtone.");
				lastValues.remove(ALERT_MEDIA_COLUMN);
				lastValues.put(ALERT_MEDIA_COLUMN, DEFAULT_ALARM_MEDIA_URI.toString());
			}
			
			// restore into the alarm provider available on this device
			Uri currentUri = supportedUri();
			return super.restoreRowValues(contentResolver, currentUri, lastValues);
		}
	}
	
	/**
	 * Writes the alert column as a column-name string, a type tag, and then the value. Every other
	 * column goes to SimpleRowBackuper unchanged.
	 */
	class AlarmsRowBackuper extends SimpleRowBackuper {
		@Override
		public void backupRowValue(Cursor cursor, Uri contentProviderUri,
				int columnIndex, CodedOutputStream out) throws IOException,
				BackupException {
			final String column = cursor.getColumnName(columnIndex);
			
			if (column.equals(ALERT_MEDIA_COLUMN)) {
				out.writeStringNoTag(column);
				if (cursor.isNull(columnIndex)) {
					// A null alert is written as only the "null" tag, with no value string after
					// it.
					out.writeStringNoTag("null");
					return;
				}
				
				String value = cursor.getString(columnIndex);
				boolean isMediaUri = MediaHelper.isMediaContentUri(value);
				
				if (isMediaUri) {
					String alarmTitle = MediaHelper.getMediaDisplayName(mContext, value);
					if (null == alarmTitle) {
						// An unknown title still writes an empty string, so the tag and value pair
						// keeps its shape for the reader.
						alarmTitle = "";
					}
					
					out.writeStringNoTag("string");
					out.writeStringNoTag(alarmTitle);
				} else {
					// Values that are not media URIs are stored verbatim. On restore, any of them
					// that is not a content URI goes through the media lookup.
					out.writeStringNoTag("string");
					out.writeStringNoTag(value);
				}
			} else {
				super.backupRowValue(cursor, contentProviderUri,
						columnIndex, out);
			}
		}
	}
}
