/*
 * Shows a multi-choice dialog of restore handlers and returns the checked handler ids to the
 * caller. The static helper starts it with an optional HANDLERS extra. onBoundService builds the
 * list from that extra, or from the service's restore handlers when the extra is null, fetches
 * each handler's localized name, sorts by name and shows the dialog. Because the same extra also
 * sets the preselection, every handler it lists starts checked. The yes button returns RESULT_OK
 * with the checked ids; cancel, a missing service or a remote failure return RESULT_CANCELED.
 * Sorted ids and names are saved as parallel arrays, so a recreated instance skips the service
 * queries.
 */
package com.obtazo.android.backupapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.backup.service.AbstractBackupRestoreService;
import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backupapp.activity.dialog.PickHandlersDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * This activity let's user to pick the active restore handlers from a given backup file.
 *
 */
public class PickHandlersActivity extends BackupListenerActivity{
	private static final String HANDLERS_STATE = "HANDLERS";
	private static final String NAMES_STATE = "NAMES";
	/**
	 * Dialog id used by showDialog in onBoundService and matched in onCreateDialog.
	 */
	public static final int ID_DIALOG_PICK_HANDLERS = 2;
	
	/** Localized names of the handlers, keyed by handler. */
	private HashMap<String, String> mLocalizedNames;
	/** List of handlers sorted by localized name. */
	private String[] mSortedHandlers;
	
	/**
	 * A helper method to create an intent to start this activity.
	 * 
	 * @param caller The activity that receives the result.
	 * @param requestId Request code for the result.
	 * @param fileName Name of the backup file.
	 * @param handlers List of handlers that are selected as default.
	 */
	public static <A extends Activity> void startActivity(Activity caller, int requestId,
		String fileName, String[] handlers) {
		
		// onCreate checks this action string.
		final Intent intent = new Intent("com.obtazo.android.backup.action.PICK_HANDLERS", null, caller, PickHandlersActivity.class);
		intent.putExtra("com.obtazo.android.backup.intent.extra.HANDLERS", handlers);
		caller.startActivityForResult(intent, requestId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);

		// An intent with any other action gets RESULT_CANCELED and finish.
		if (!TextUtils.equals(getIntent().getAction(), "com.obtazo.android.backup.action.PICK_HANDLERS")) {
			Log.e(this.getClass().getSimpleName(), "Action not supported.");
			setResult(RESULT_CANCELED);
			finish();
		}
		
		// The two arrays are parallel: names[i] is the name of mSortedHandlers[i]. A length
		// mismatch throws ActivityNotFoundException.
		if (savedInstanceState != null && savedInstanceState.getStringArray(HANDLERS_STATE) != null) {
			mSortedHandlers = savedInstanceState.getStringArray(HANDLERS_STATE);
			String[] names = savedInstanceState.getStringArray(NAMES_STATE);
			if (names.length != mSortedHandlers.length) {
				throw new ActivityNotFoundException();
			}
			
			mLocalizedNames = new HashMap<String, String>();
			for (int i=0; i<mSortedHandlers.length; i++) {
				mLocalizedNames.put(mSortedHandlers[i], names[i]);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Nothing is saved until onBoundService has filled mSortedHandlers and mLocalizedNames.
		if (mSortedHandlers == null) {
			return;
		}
		outState.putStringArray(HANDLERS_STATE, mSortedHandlers);
		
		// Save the names also.
		String[] names = new String[mSortedHandlers.length];
		int i = 0;
		for (String handler : mSortedHandlers) {
			// Names are built in the order of mSortedHandlers so that onCreate can pair them back
			// by index.
			names[i] = mLocalizedNames.get(handler);
			i++;
		}
		outState.putStringArray(NAMES_STATE, names);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {		
		switch(id) {
			case ID_DIALOG_PICK_HANDLERS:
				final String[] defaultHandlers = getIntent().getStringArrayExtra("com.obtazo.android.backup.intent.extra.HANDLERS");
				final boolean[] selected = new boolean[mSortedHandlers.length];
				
				for(int i = 0; i < mSortedHandlers.length; ++i) {
					selected[i] = false;
				}
				// Select all handlers that are given in the intent.
				if (defaultHandlers != null) {
					// Marks each listed handler that equals an id in the extra; ids that are not
					// listed are ignored.
					for (String handler : defaultHandlers) {
						for (int i=0; i<mSortedHandlers.length; i++) {
							if (TextUtils.equals(handler, mSortedHandlers[i])) {
								selected[i] = true;
							}
						}
					}
				}
				
				PickHandlersDialog dialog = new PickHandlersDialog(this, mSortedHandlers, mLocalizedNames, selected);
				dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						// The checked ids are returned as an array, which is empty when nothing is
						// checked.
						final ArrayList<String> selectedItems = ((PickHandlersDialog)dialog).getSelectedHandlers();
						
						final Intent intent = new Intent();
						intent.putExtra("com.obtazo.android.backup.intent.extra.HANDLERS", selectedItems.toArray(new String[0]));
						PickHandlersActivity.this.setResult(RESULT_OK, intent);
						PickHandlersActivity.this.finish();
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						PickHandlersActivity.this.setResult(RESULT_CANCELED);
						PickHandlersActivity.this.finish();
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			default:
				super.onPrepareDialog(id, dialog);
		}
	}
	
	@Override
	public void onReceivedBackupIntent(Context context, Intent intent) {
		// Do nothing
	}
	
	@Override
	public void onBoundService() {
		final IBackupRestoreService service = getService();
		if (service == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// Skipped when the list was restored from the saved state; the dialog is shown in either
		// case.
		if (mSortedHandlers == null) {
			try {
				final String[] handlerIds = getIntent().getStringArrayExtra("com.obtazo.android.backup.intent.extra.HANDLERS");
				// For example, an extra of ["a","b"] lists just those two, both preselected; a
				// null extra lists the service's restore handlers with none preselected.
				final String[] supportedHandlers = (handlerIds != null ? handlerIds : service.getSupportedHandlers(AbstractBackupRestoreService.HANDLER_FUNC_RESTORE));
				
				// If not already, get the localized names.
				if (mLocalizedNames == null) {
					mLocalizedNames = new HashMap<String, String>();
					for (String handler : supportedHandlers) {
						mLocalizedNames.put(handler, service.getLocalizedHandlerName(handler));
					}
				}
				
				// Sort the handlers by their localized names.
				final String[] sortedHandlers = new String[supportedHandlers.length];
				for (int i=0; i<supportedHandlers.length; i++) {
					// The copy is what gets sorted and stored.
					sortedHandlers[i] = supportedHandlers[i];
				}
				Arrays.sort(sortedHandlers, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						// Every handler needs a non-null localized name here; a null name makes
						// compareTo throw NullPointerException.
						return mLocalizedNames.get(lhs).compareTo(mLocalizedNames.get(rhs));
					}
				});
				mSortedHandlers = sortedHandlers;
				
			} catch (RemoteException e) {
				e.printStackTrace();
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}
		
		// Runs on every bind, including after recreation.
		showDialog(ID_DIALOG_PICK_HANDLERS);
	}

}
