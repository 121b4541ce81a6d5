package com.obtazo.android.webdavbrowser.provider;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.obtazo.android.webdavbrowser.R;

/**
 * The contract of the persistent transfer queue (TransferProvider). A row is one download or
 * upload with the columns _id, title, status (1 running, 2 pending, 3 paused, 4 canceled, 5 done,
 * 6 failed), direction (1 down, 2 up), attributes, uri_source, uri_target, size_saved, size_total,
 * duration and date_added.
 */
public final class TransferContract {

	public static final String AUTHORITY = "com.obtazo.android.webdavbrowser.transfers";

	private static final String LOG_TAG = TransferContract.class.getSimpleName();

	private TransferContract() {
	}

	public static final class Transfer {

		public static final String PATH = "transfers";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nero.transfer";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nero.transfer";

		private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		private Transfer() {
		}

		public static Uri getContentUri() {
			return CONTENT_URI;
		}
	}

	public static final class TransferHelper {

		private TransferHelper() {
		}

		/**
		 * Values every new transfer starts with: shown in the transfer list, nothing saved yet.
		 */
		public static ContentValues getDefaultTransferValues() {
			ContentValues values = new ContentValues();
			values.put("attributes", "visible");
			values.put("size_saved", 0L);
			values.put("size_total", 0L);
			values.put("duration", 0L);
			return values;
		}

		public static int getIntValue(Integer value) {
			return value == null ? 0 : value.intValue();
		}

		public static long getLongValue(Long value) {
			return value == null ? 0 : value.longValue();
		}

		/**
		 * The first row of the query as values; empty values when there is none.
		 */
		public static ContentValues getContent(Context context, Uri uri, String[] projection) {
			ContentValues values = new ContentValues();
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			readFirst(cursor, values);
			return values;
		}

		public static ContentValues getContent(ContentProviderClient client, Uri uri, String[] projection) {
			ContentValues values = new ContentValues();
			try {
				readFirst(client.query(uri, projection, null, null, null), values);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Could not query " + uri, e);
			}
			return values;
		}

		private static void readFirst(Cursor cursor, ContentValues values) {
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						DatabaseUtils.cursorRowToContentValues(cursor, values);
					}
				} finally {
					cursor.close();
				}
			}
		}

		/**
		 * The resource for the given direction: uploads (2) get the upload variant of a download
		 * text or icon.
		 */
		public static int fixResId(int direction, int resId) {
			if (direction != 2) {
				return resId;
			}
			if (resId == R.string.connectbrowserlib_transfer_completed_download) {
				return R.string.connectbrowserlib_transfer_completed_upload;
			} else if (resId == R.string.connectbrowserlib_transfer_error_download) {
				return R.string.connectbrowserlib_transfer_error_upload;
			} else if (resId == R.string.connectbrowserlib_transfer_downloading) {
				return R.string.connectbrowserlib_transfer_uploading;
			} else if (resId == R.string.connectbrowserlib_transfer_downloading_files) {
				return R.string.connectbrowserlib_transfer_uploading_files;
			} else if (resId == R.string.connectbrowserlib_transfer_downloading_remain) {
				return R.string.connectbrowserlib_transfer_uploading_remain;
			} else if (resId == R.string.connectbrowserlib_transfer_finished_download) {
				return R.string.connectbrowserlib_transfer_finished_upload;
			} else if (resId == android.R.drawable.stat_sys_download) {
				return android.R.drawable.stat_sys_upload;
			} else if (resId == android.R.drawable.stat_sys_download_done) {
				return android.R.drawable.stat_sys_upload_done;
			}
			return resId;
		}
	}
}
