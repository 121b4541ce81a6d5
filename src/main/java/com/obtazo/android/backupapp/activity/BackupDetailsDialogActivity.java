/*
 * Shows a dialog with a backup file's title, creation date and the restore handlers it holds. The
 * file name arrives as an intent extra set by startBackupDetailsActivity, and onCreate refuses to
 * run without it. Once the base class reports the service bound, onBoundService shows the dialog,
 * which onCreateDialog builds by parsing the file header on the UI thread and listing handlers on
 * a worker thread that posts the list back. The handler names live in mHandlerNames and are
 * carried across recreation through the saved instance state, and closing the dialog either way
 * finishes the activity.
 */
package com.obtazo.android.backupapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.service.AbstractBackupRestoreService;
import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backup.service.parcelables.BackupInfo;
import com.obtazo.android.backup.util.BackupFile;
import com.obtazo.android.backupapp.R;

import java.io.File;
import java.io.IOException;

/**
 * Shows the details of a backup file
 */
public class BackupDetailsDialogActivity extends BackupListenerActivity {

	private final static String LOG_TAG = BackupDetailsDialogActivity.class.getSimpleName();

	/**
	 * Passed to showDialog in onBoundService and matched in onCreateDialog.
	 */
	private final static int ID_DIALOG_SHOW_DETAILS = 0;
	private final static String HANDLERS_STATE = "HANDLERS";
	private String mFilename;
	/**
	 * Starts as an empty array so the list adapter always gets an array, even when no handler was
	 * found and nothing was restored.
	 */
	private String[] mHandlerNames = new String[0];

	/**
	 * Starts the backup details dialog activity
	 * 
	 * @param callingActivity
	 *            the activity which starts the details dialog
	 * @param filename
	 *            the name of the backup file to show
	 */
	public static void startBackupDetailsActivity(final Activity callingActivity, final String filename) {
		Intent intent = new Intent(callingActivity, BackupDetailsDialogActivity.class);
		// Same extra key that onCreate reads back; both strings must stay identical.
		intent.putExtra("com.obtazo.android.backup.intent.extra.FILENAME", filename);
		callingActivity.startActivity(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFilename = getIntent().getStringExtra("com.obtazo.android.backup.intent.extra.FILENAME");
		if (mFilename == null) {
			// A missing file name stops creation with an exception instead of showing an empty
			// dialog.
			throw new ActivityNotFoundException();
		}

		if (savedInstanceState != null) {
			mHandlerNames = savedInstanceState.getStringArray(HANDLERS_STATE);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray(HANDLERS_STATE, mHandlerNames);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == ID_DIALOG_SHOW_DETAILS) {
			final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View dialogView = inflater.inflate(R.layout.backup_dialog_details, null);

			final TextView date = (TextView) dialogView.findViewById(R.id.date);
			final ListView handlerListView = (ListView) dialogView.findViewById(R.id.list_handlers);

			// The file name serves as the title until the header supplies one, and stays the title
			// if parsing fails.
			String title = mFilename;
			try {
				final File file = BackupFile.getBackupFile(this, mFilename, true);
				final BackupInfo backupInfo = BackupFile.parseBackupFileHeader(file);
				date.setText(DateFormat.format(getResources().getString(R.string.txt_created_at), backupInfo.timestamp));
				title = backupInfo.title;

				// Listing handlers needs a service call and a read of the file, so it runs off the
				// UI thread; the dialog is returned at once and the list view is filled later.
				new Thread(new Runnable() {
					public void run() {
						String[] handlers = new String[0];
						try {
							IBackupRestoreService service = getService();
							if (service != null) {
								// Only handlers the service supports for restore are matched
								// against the file.
								handlers = BackupFile.listBackupHandlers(service.getSupportedHandlers(AbstractBackupRestoreService.HANDLER_FUNC_RESTORE), file);
							}
						} catch (IOException e) {
							handlers = new String[0];
						} catch (BackupException e) {
							handlers = new String[0];
						} catch (RemoteException e) {
							e.printStackTrace();
							handlers = new String[0];
						}
						// An empty result leaves mHandlerNames as it was, so names restored from
						// saved state stay visible.
						if (handlers.length == 0) {
							Log.v(LOG_TAG, "");
						} else {
							mHandlerNames = handlers;
						}

						// The adapter is set on the UI thread, and skipped when the activity is
						// already finishing.
						runOnUiThread(new Runnable() {

							public void run() {
								try {
									if (!isFinishing()) {
										final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
												BackupDetailsDialogActivity.this, R.layout.backup_list_simple_text_item,
												mHandlerNames);
										handlerListView.setAdapter(listAdapter);
									}
								} catch (final Exception e) {
									e.printStackTrace();
								} finally {
									// The progress indicator is hidden whether or not the adapter
									// could be set.
									setProgressBarIndeterminateVisibility(false);
								}
							}
						});
					}
				}).start();
			} catch (final Exception e) {
				// When the header cannot be read, the date is hidden, no handler thread starts,
				// and the title stays the file name.
				date.setVisibility(View.INVISIBLE);
				setProgressBarIndeterminateVisibility(false);
			}

			// Both OK and cancel finish the activity, so it lasts only as long as its dialog.
			final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).setTitle(title)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int which) {
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(final DialogInterface dialog) {
							finish();
						}
					}).create();

			return dialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBoundService() {
		// Called by the base class on the UI thread after each service connection, so the dialog
		// appears only once the service can be asked for handlers.
		showDialog(ID_DIALOG_SHOW_DETAILS);
	}

	/**
	 * This screen ignores backup progress broadcasts.
	 */
	@Override
	public void onReceivedBackupIntent(Context context, Intent intent) {
	}

}
