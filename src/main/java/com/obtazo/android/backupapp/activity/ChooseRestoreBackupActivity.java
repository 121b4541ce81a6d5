/*
 * Lists the backup files and lets the user restore one, delete one or view its details, either by
 * tapping a row or from the row's context menu. Each path first stores the chosen row in
 * mSelectedFile, which the dialogs, menu handler and launched activities then read. Confirming a
 * restore either launches the restore control activity directly or first launches
 * PickHandlersActivity, whose result comes back through onActivityResult and then starts the
 * restore with the picked handlers. mSelectedFile and mCurrentAction survive recreation through
 * the saved state. When the service binds with an action pending, onBoundService reads the task
 * status and reports the outcome.
 */
package com.obtazo.android.backupapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.android.backup.service.BackupRestoreTask;
import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;
import com.obtazo.android.backup.util.BackupFile;
import com.obtazo.android.backupapp.R;

import java.io.File;

/**
 * An activity to control restore backup process.
 *
 */
public class ChooseRestoreBackupActivity extends BackupListenerActivity {
	
	private static final String LOG_TAG = ChooseRestoreBackupActivity.class.getSimpleName();
	
	// ============================================================================================
	// DIALOG CONSTANTS
	// ============================================================================================
	
	private static final int ID_DIALOG_NO_SDCARD      = 0;
	private static final int ID_DIALOG_RESTORE_BACKUP = 1;
	private static final int ID_DIALOG_DELETE_BACKUP = 3;
	
	// ============================================================================================
	// MENU CONSTANTS
	// ============================================================================================
	
	private static final int ID_MENU_RESTORE_BACKUP = 0;
	private static final int ID_MENU_DELETE_BACKUP = 1;
	private static final int ID_MENU_SHOW_BACKUP_DETAILS = 2;
	
	// ============================================================================================
	// RESULT CONSTANTS
	// ============================================================================================
	
	private static final int ID_RESULT_RESTORE_DATA   = 0;
	/**
	 * Request codes for startActivityForResult; onActivityResult goes on only for a successful
	 * handler pick, while any other non-OK result that carries data produces an error toast.
	 */
	private static final int ID_RESULT_PICK_HANDLERS  = 3;
	
	
	// ============================================================================================
	// STATE CONSTANTS
	// ============================================================================================
	
	private static final String STATE_SELECTED_FILENAME = "com.obtazo.android.backup.intent.state.SELECTED_FILENAME";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_CURRENT_ACTION    = "com.obtazo.android.backup.intent.state.CURRENT_ACTION";
	
	
	// ============================================================================================
	// INSTANCE DATA STATE
	// ============================================================================================
	
	private ListView mListView;
	private BackupListAdapter mListAdapter;
	private String[] mRestoreActivityHandlers; // The handlers for the restore activity.
	private File mSelectedFile; // The backup file selected in the list.
	/**
	 * Holds the action string of a launched restore; a non-empty value makes onBoundService check
	 * the service status once, after which it is cleared. Null means nothing is pending.
	 */
	private String mCurrentAction = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to be called before setContentView; its result tells whether
		// the custom title is supported, and only then is the title_bar layout installed.
		final boolean useTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.backup_choose_file);
		
	    if(useTitleBar) 
	    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
	    
	    TextView title = (TextView)findViewById(R.id.title);
	    title.setText(R.string.txt_restore);
	    
	    TextView description = (TextView)findViewById(R.id.description);
	    ImageView icon = (ImageView)findViewById(R.id.icon);
		description.setText(R.string.txt_restore_description);
		icon.setImageResource(R.drawable.backup_app_icon);
	    
	    mListView = (ListView)findViewById(R.id.list);
	    // getLastNonConfigurationInstance returns what onRetainNonConfigurationInstance handed
	    // over before a configuration change, or null on a first start, so the adapter can reuse
	    // its retained data.
	    mListAdapter = new BackupListAdapter(this, getLastNonConfigurationInstance(), false);
	    mListView.setAdapter(mListAdapter);
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		// The file is stored before showDialog so that onPrepareDialog and the dialog's
	    		// yes button act on this row.
	    		mSelectedFile = mListAdapter.getItem(position);
	    		showDialog(ID_DIALOG_RESTORE_BACKUP);
	    	}
	    });

	    mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
        	@Override
        	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        		// The cast holds because the menu is built for a ListView row, which supplies
        		// AdapterContextMenuInfo with the long-pressed position.
        		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        		
        		menu.setHeaderTitle(BackupFile.getBackupFileTitle(mListAdapter.getItem(info.position)));
        		menu.add(Menu.NONE, ID_MENU_SHOW_BACKUP_DETAILS, Menu.NONE, R.string.menu_show_details);
        		menu.add(Menu.NONE, ID_MENU_RESTORE_BACKUP, Menu.NONE, R.string.menu_restore_backup);
        		menu.add(Menu.NONE, ID_MENU_DELETE_BACKUP, Menu.NONE, R.string.menu_delete_backup);
        	}
	    });
	    
		// Cleared for every creation, and set again below only from a saved state.
		mCurrentAction = null;
		
		if (savedInstanceState == null) {
			// Only on a fresh start: with no external storage or no backups listed, a dialog is
			// shown whose OK and cancel both leave the activity.
			if (!BackupFile.isExternalStorageAvailable(false) || mListAdapter.isEmpty()) {
				showDialog(ID_DIALOG_NO_SDCARD);
			}
		} else {
	
			if (savedInstanceState.containsKey(STATE_SELECTED_FILENAME)) {
				final String selectedFilename = savedInstanceState.getString(STATE_SELECTED_FILENAME);
				// Only the file name was saved, so the File is rebuilt from that name through
				// BackupFile.
				mSelectedFile = BackupFile.getBackupFile(getApplicationContext(), selectedFilename, false);
			} else {
				mSelectedFile = null;
			}
			
	    	if (savedInstanceState.containsKey(STATE_CURRENT_ACTION)) {
	    		mCurrentAction = savedInstanceState.getString(STATE_CURRENT_ACTION);
	    	}
		}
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
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder=null;
		
		switch(id) {
			case ID_DIALOG_RESTORE_BACKUP:
				// Managed dialogs are created once per id, so this layout and its checkbox are
				// reused on later showings. The final checkBox lets the yes button read its state
				// at click time.
				final LayoutInflater inflater= (LayoutInflater)getApplicationContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
				final View layout=inflater.inflate(R.layout.restore_dialog_view, null);
				final CheckBox checkBox=(CheckBox)layout.findViewById(R.id.checkBox);
				
				builder = new AlertDialog.Builder(this)
					.setTitle(R.string.dlg_restore_backup_title)
					.setMessage(R.string.dlg_restore_backup_msg)
					.setCancelable(true)
					.setView(layout)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Checked means handlers are picked first and the restore starts from
						// onActivityResult; unchecked restores at once with null handlers.
						if(checkBox.isChecked()){
							startPickHandlersActivity(null);
						}else{
							startRestoreDataActivity(null);
						}	
					}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing.
						}
					});
					dialog = builder.create();
					break;
					
			case ID_DIALOG_DELETE_BACKUP:
				builder = new AlertDialog.Builder(this)
					.setTitle(R.string.dlg_delete_backup_title)
					.setMessage(R.string.dlg_delete_backup_msg)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mSelectedFile != null) {
								// The result of delete is not checked; the list is refreshed in
								// either case.
								mSelectedFile.delete();
							}
							mListAdapter.refreshDirectory();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing.
						}
					});
				dialog = builder.create();
				break;
				
			case ID_DIALOG_NO_SDCARD:
				builder = new AlertDialog.Builder(this)
					.setTitle(R.string.dlg_restore_no_sdcard_title)
					.setMessage(R.string.dlg_restore_no_sdcard_msg)
					.setCancelable(true)
					.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both call exitActivity with RESULT_CANCELED.
							exitActivity(Activity.RESULT_CANCELED, null);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							exitActivity(Activity.RESULT_CANCELED, null);
						}
					});
				dialog = builder.create();
				break;
				
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing, so the message is rebuilt from the current mSelectedFile: its
		// title is put into the resource format string and the result is parsed by Html.fromHtml.
		// If the restore case has no file, control falls into the delete case, whose null check
		// also fails, and ends in the default call. The delete case always falls through to the
		// default call.
		switch(id) {
		case ID_DIALOG_RESTORE_BACKUP:
			if (mSelectedFile != null) {
				final String messageFormat=getResources().getString(R.string.dlg_restore_backup_msg);
				final String name = BackupFile.getBackupFileTitle(mSelectedFile);
				((AlertDialog)dialog).setMessage(Html.fromHtml(String.format(messageFormat,name)));
				super.onPrepareDialog(id, dialog);
				break;
			}

		case ID_DIALOG_DELETE_BACKUP:
			if (mSelectedFile != null) {
				final String messageFormat=getResources().getString(R.string.dlg_delete_backup_msg);
				final String name=BackupFile.getBackupFileTitle(mSelectedFile);
				((AlertDialog)dialog).setMessage(Html.fromHtml(String.format(messageFormat,name)));
			}
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Handed to the next instance's onCreate through getLastNonConfigurationInstance.
		return mListAdapter.onRetainNonConfigurationInstance();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Uses the long-pressed row; if the adapter returns null, no action runs, but the super
		// call is made in every case.
		mSelectedFile = mListAdapter.getItem(info.position);
		if (mSelectedFile != null) {
			switch(item.getItemId()) {
			case ID_MENU_RESTORE_BACKUP:
				showDialog(ID_DIALOG_RESTORE_BACKUP);
				break;
			case ID_MENU_DELETE_BACKUP:
				showDialog(ID_DIALOG_DELETE_BACKUP);
				break;
			case ID_MENU_SHOW_BACKUP_DETAILS:
				startBackupDetailsActivity();
				break;
			}
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (mSelectedFile != null) {
			outState.putString(STATE_SELECTED_FILENAME, mSelectedFile.getName());
		} else {
			// Removing the key keeps an earlier selection from being restored.
			outState.remove(STATE_SELECTED_FILENAME);
		}
		
		// The key is written only for a pending action, so onCreate leaves mCurrentAction null
		// when it is missing.
		if (mCurrentAction != null) {
			outState.putString(STATE_CURRENT_ACTION, mCurrentAction);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success, only a handler pick goes on: its HANDLERS array starts the restore. On any
		// other result with data, the error message is shown, and a null or empty message is
		// replaced by the default text, so the toast becomes toast_restore_failed formatted with
		// toast_failed_default.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case ID_RESULT_PICK_HANDLERS:
				if(data!=null){
					startRestoreDataActivity(data.getExtras().getStringArray("com.obtazo.android.backup.intent.extra.HANDLERS"));
				}
				break;
			}
		} else {
			if (data != null) {
				String errorMsg = data.getStringExtra("com.obtazo.android.backup.intent.extra.ERROR_MESSAGE");
				if (errorMsg == null || errorMsg.length()==0) {
					errorMsg=getResources().getString(R.string.toast_failed_default);
				}
				final String messageFormat=getResources().getString(R.string.toast_restore_failed);
				final String message=String.format(messageFormat,errorMsg);
				final Toast toast =Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void startRestoreDataActivity(String[] handlers) {
		// Set before launching so that onBoundService, on the next bind, checks how the restore
		// ended.
		mCurrentAction = "com.obtazo.android.backup.action.RESTORE_DATA";
		// Only the file name is passed on, or null when no row is selected.
		String fileName = (mSelectedFile != null ? mSelectedFile.getName() : null);
		mRestoreActivityHandlers = handlers;
		
		final Intent intent = new BackupRestoreControlActivity.BackupActionIntent(this,
				"com.obtazo.android.backup.action.RESTORE_DATA", fileName, null, handlers);
		startActivityForResult(intent, ID_RESULT_RESTORE_DATA);
	}
	
	private void startPickHandlersActivity(String[] activeHandlers) {
		final String fileName = (mSelectedFile!=null?mSelectedFile.getName() : null);
		PickHandlersActivity.startActivity(this, ID_RESULT_PICK_HANDLERS, fileName, activeHandlers);
	}
	
	private void startBackupDetailsActivity() {
		String name=(mSelectedFile != null ? mSelectedFile.getName() : null);
		BackupDetailsDialogActivity.startBackupDetailsActivity(this, name);
	}
	
	@Override
	public void onBoundService() {
		// Acts only when an action is pending. TRIGGERED and ACTIVE leave things as they are;
		// FAILED and SUCCESS are reported; INACTIVE and unknown states are logged and handled as
		// cancelled. mCurrentAction is cleared whether or not the service was available or the
		// remote call failed, so each launch is checked at most once.
		if (!TextUtils.isEmpty(mCurrentAction)) {
			final IBackupRestoreService service = getService();
			if (service != null) {
				try {
					final BackupRestoreTaskStatus taskStatus = service.getStatus();
					switch(taskStatus.mStatus) {
					case BackupRestoreTaskStatus.STATUS_TRIGGERED:
					case BackupRestoreTaskStatus.STATUS_ACTIVE:
						break;
					case BackupRestoreTaskStatus.STATUS_FAILED:
						onActionFailed(taskStatus.mAction, taskStatus.mResultMessage);
						break;
					case BackupRestoreTaskStatus.STATUS_SUCCESS:
						onActionSucceded(taskStatus.mAction);
						break;
					case BackupRestoreTaskStatus.STATUS_INACTIVE:
						Log.w(LOG_TAG, "Resuming backup action in inaktive state.");
						onActionCancelled(taskStatus.mAction);
						break;
					default:
						Log.w(LOG_TAG, "Resuming backup action in unknown state.");
						onActionCancelled(taskStatus.mAction);
						break;
					}
				} catch(RemoteException e) {
					e.printStackTrace();
				}
			}
			mCurrentAction = null;
		}
		
	}
	
	@Override
	public void onReceivedBackupIntent(Context context, Intent intent) {
		final String action = intent.getAction();
		if(action == null) {
			return;
		}
		
		// Progress broadcasts are ignored, and started, failed and succeeded broadcasts refresh
		// the list. Any other action does nothing.
		if (action.equals("com.obtazo.android.backup.PROGRESS")) {
			// Progress updates are ignored here.
		} else if (action.equals("com.obtazo.android.backup.STARTED")) {
			mListAdapter.refreshDirectory();
		} else if (action.equals("com.obtazo.android.backup.FAILED")) {
			mListAdapter.refreshDirectory();
		} else if (action.equals("com.obtazo.android.backup.SUCCEDED")) {
			mListAdapter.refreshDirectory();
		}
	}
	
	void onActionCancelled(int actionId) {
		mListAdapter.refreshDirectory();
	}
	
	void onActionSucceded(int actionId) {
		mListAdapter.refreshDirectory();
		// Only ACTION_ID_RESTORE gets the restore toast; every other id gets the backup toast.
		if (actionId == BackupRestoreTask.ACTION_ID_RESTORE) { // restore action
			Toast.makeText(getApplicationContext(), R.string.toast_restore_succeeded, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(), R.string.toast_backup_succeeded, Toast.LENGTH_LONG).show();
		}
	}
	
	void onActionFailed(int actionId, String msg) {
		mListAdapter.refreshDirectory();
		// A null or empty message is replaced by the default failure text before formatting.
		if (TextUtils.isEmpty(msg)) {
			msg = getResources().getString(R.string.toast_failed_default);
		}
		

		if (actionId == BackupRestoreTask.ACTION_ID_RESTORE) { // restore action
			final String messageFormat=getResources().getString(R.string.toast_restore_failed);
			final String message=String.format(messageFormat,msg);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

		} else {
			final String messageFormat=getResources().getString(R.string.toast_backup_failed);
			final String message=String.format(messageFormat, msg);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
	}
}
