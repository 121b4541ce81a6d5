/*
 * Shows the backup files on external storage in a list and lets the user start a new backup,
 * replace, delete or inspect an existing one. Taps and context-menu picks store the chosen file in
 * mSelectedFile and open managed dialogs. The dialogs are built once in onCreateDialog, and
 * onPrepareDialog sets their per-file text each time they are shown. Confirming starts the backup
 * activity for a result and records mCurrentAction. When the service binds later, the pending
 * action's final status is turned into a list refresh and a toast. Service broadcasts also refresh
 * the list, and the selection and pending action survive recreation through the saved-state
 * bundle.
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
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.android.backup.service.BackupRestoreTask;
import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;
import com.obtazo.android.backup.util.BackupFile;
import com.obtazo.android.backupapp.R;

import java.io.File;

/**
 * Backup UI view. Shows all available backups in an overview list, to let the user choose between creating a new
 * backup or replacing an existing one. Opens the main backup view of the backup app, when the user has made his
 * choice.
 */
public class ChooseCreateBackupActivity extends BackupListenerActivity
{
  /** The request code of the started backup activity */
  private static final int ID_RESULT_BACKUP_DATA = Activity.RESULT_FIRST_USER;

  /** Dialog id: no SD card available */
  private static final int ID_DIALOG_NO_SDCARD = 0;
  
  /** Dialog id: create a new backup */
  private static final int ID_DIALOG_NEW_BACKUP = 1;
  
  /** Dialog id: replace an existing backup */
  private static final int ID_DIALOG_REPLACE_BACKUP = 2;
  
  /** Dialog id: delete an existing backup */
  private static final int ID_DIALOG_DELETE_BACKUP = 3;
  
  /** Dialog id: SD card is not writable */
  private static final int ID_DIALOG_SDCARD_NOT_WRITABLE = 4;
  
  /** Context menu item id: replace an existing backup */
  private static final int ID_MENU_REPLACE_BACKUP = 0;
  
  /** Context menu item id: delete an existing backup */
  private static final int ID_MENU_DELETE_BACKUP = 1;
  
  /** Context menu item id: show the details of an existing backup */
  private static final int ID_MENU_SHOW_BACKUP_DETAILS = 2;
  
  /**
   * Saved-state key for the name of the selected file; onCreate rebuilds the File from this name
   * through BackupFile.getBackupFile.
   */
  private static final String STATE_SELECTED_FILENAME = "com.obtazo.android.backup.intent.state.SELECTED_FILENAME";
  
  /**
   * Saved-state key for mCurrentAction; it is written even when the action is null.
   */
  private static final String STATE_CURRENT_ACTION = "com.obtazo.android.backup.intent.state.CURRENT_ACTION";
  
  /** The tag to define log messages */
  private static final String LOG_TAG = ChooseCreateBackupActivity.class.getSimpleName();
  
  /** The maximum of symbols in the backup title */
  private static final int TITLE_LIMITATION = 100; 
  
  /** The list view of the backup files */
  private ListView mListView;
  
  /** The current selected backup file */
  private File mSelectedFile;
  
  /**
   * Row 0 of this adapter is the "add new" entry, identified by ITEMID_ADD_NEW, and rows from
   * position 1 on map to backup files through getItem, which can yield null.
   */
  private BackupListAdapter mListAdapter;
  
  /** The current action executed */
  private String mCurrentAction = null;
  
  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The window feature is requested before setContentView because Android rejects feature
    // requests once content has been added.
    boolean isCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.backup_choose_file);

    if (isCustomTitle)
    {
      // The custom title layout is applied only when the feature was granted; otherwise the
      // default title bar stays.
      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
    }
    
    ((TextView) findViewById(R.id.title)).setText(R.string.txt_backup);
    TextView desc = ((TextView) findViewById(R.id.description));
    ImageView icon = ((ImageView) findViewById(R.id.icon));

    desc.setText(R.string.txt_backup_description);
    icon.setImageResource(R.drawable.backup_app_icon);
    
    mListView = (ListView)findViewById(R.id.list);
    // The adapter receives whatever the previous instance returned from
    // onRetainNonConfigurationInstance, so a configuration change can reuse that state.
    mListAdapter = new BackupListAdapter(this, getLastNonConfigurationInstance(), true);
    mListView.setAdapter(mListAdapter);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The add-new row is recognised by its item id, not by its position.
        if (id == BackupListAdapter.ITEMID_ADD_NEW)
        {
          showDialog(ID_DIALOG_NEW_BACKUP);
        }
        else
        {
          // If the adapter has no file for this position, nothing is selected and no dialog opens.
          mSelectedFile = mListAdapter.getItem(position);
          if (mSelectedFile != null)
          {
            showDialog(ID_DIALOG_REPLACE_BACKUP);
          }
        }
      }
    });
    mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
      {
        // Position 0 is the add-new row and gets no context menu; only file rows from position 1
        // on get the three actions.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Content list items start with 1
        if (info.position > 0)
        {
          menu.setHeaderTitle(BackupFile.getBackupFileTitle(mListAdapter.getItem(info.position)));
          menu.add(Menu.NONE, ID_MENU_SHOW_BACKUP_DETAILS, Menu.NONE, R.string.menu_show_details);
          menu.add(Menu.NONE, ID_MENU_REPLACE_BACKUP, Menu.NONE, R.string.menu_replace_backup);
          menu.add(Menu.NONE, ID_MENU_DELETE_BACKUP, Menu.NONE, R.string.menu_delete_backup);
        }
      }      
    });
    
    // The pending action starts cleared and is set again below only from a saved bundle.
    mCurrentAction = null;
    
    // The storage checks and the automatic prompt run only on a fresh start, so a recreated
    // activity does not pop them up again. Managed dialogs that were open are restored by the
    // framework.
    if (savedInstanceState == null)
    {
      // The first check passes false and the second passes true: failing the first shows the
      // no-SD-card dialog, and failing only the second shows the not-writable dialog.
      if (!BackupFile.isExternalStorageAvailable(false))  
      {
        showDialog(ID_DIALOG_NO_SDCARD);
      }
      else if (!BackupFile.isExternalStorageAvailable(true))
      {
        showDialog(ID_DIALOG_SDCARD_NOT_WRITABLE);
      }
      else if (mListAdapter.getCount() == 1)
      {
        // A count of 1 means the list holds only the add-new row and no backups exist, so the
        // title prompt opens straight away.
        showDialog(ID_DIALOG_NEW_BACKUP);
      }
    }
    else
    {
      if (savedInstanceState.containsKey(STATE_SELECTED_FILENAME))
      {
        String fileName = savedInstanceState.getString(STATE_SELECTED_FILENAME);
        // Only the file name is kept in the bundle, so the File object is looked up again from
        // that name.
        mSelectedFile = BackupFile.getBackupFile(getApplicationContext(), fileName, true);
      }
      else
      {
        mSelectedFile = null;
      }
      
      if (savedInstanceState.containsKey(STATE_CURRENT_ACTION))
      {
        mCurrentAction = savedInstanceState.getString(STATE_CURRENT_ACTION);
      }
    }
  }  
  
  /*
   * (non-Javadoc)
   * @see android.app.Activity#onRetainNonConfigurationInstance()
   */
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Hands the adapter's retained object to the next instance, which reads it back through
    // getLastNonConfigurationInstance in onCreate.
    return mListAdapter.onRetainNonConfigurationInstance();
  }
    
  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The backup activity's result is not read here; list refreshes and toasts come from
    // onBoundService and the broadcasts instead.
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onCreateDialog(int)
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    // The framework calls this once per managed dialog id and then reuses the dialog, so text that
    // depends on the selected file is set in onPrepareDialog.
    switch (id)
    {
      case ID_DIALOG_NO_SDCARD:
      {
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.dlg_backup_no_sdcard_title)
          .setMessage(R.string.dlg_backup_no_sdcard_msg)
          .setCancelable(true)
          .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // With no storage, no backup can be made, so both OK and cancel leave through
                // exitActivity with RESULT_CANCELED.
                exitActivity(Activity.RESULT_CANCELED, null);
              }
            })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                exitActivity(Activity.RESULT_CANCELED, null);
              }
            }).create();
        break;
      }
      case ID_DIALOG_NEW_BACKUP:
      {        
        // The EditText is wrapped in a layout so that the 10-pixel side padding set below frames
        // the field.
        RelativeLayout layout = new RelativeLayout(getApplicationContext());
        final EditText input = new EditText(layout.getContext());
        input.setId(android.R.id.text1);
        input.setLayoutParams(new TableLayout.LayoutParams(
            TableLayout.LayoutParams.FILL_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT));
        input.setSingleLine(true);
        // The default title is filled in only when the dialog is first built, so text edited
        // earlier stays when the dialog is shown again.
        input.setText(getResources().getString(R.string.default_backup_title));
        InputFilter[] filterArray = new InputFilter[1];
        // The LengthFilter caps the title at TITLE_LIMITATION (100) characters; typed or pasted
        // text beyond that is cut off.
        filterArray[0] = new InputFilter.LengthFilter(TITLE_LIMITATION);
        input.setFilters(filterArray);
        layout.setPadding(10, 0, 10, 0);
        layout.addView(input);
        
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.dlg_create_backup_title)
          .setMessage(R.string.dlg_create_backup_msg)
          .setView(layout)
          .setCancelable(true)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              String value = input.getText().toString();
              // An empty title just closes the dialog without starting a backup.
              if (value != null && value.length() > 0)
              {
                startNewBackupActivity(value);
              }
            }
          })
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
          }).create();
        break;
      }
      case ID_DIALOG_REPLACE_BACKUP:
      {
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.dlg_replace_backup_title)
          .setMessage(R.string.dlg_replace_backup_msg)
          .setCancelable(true)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                // Acts on whatever mSelectedFile holds when the button is pressed.
                startReplaceBackupActivity();
              }
            })
          .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
              }
            }).create();
        break;
      }
      case ID_DIALOG_DELETE_BACKUP:
      {
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.dlg_delete_backup_title)
          .setMessage(R.string.dlg_delete_backup_msg)
          .setCancelable(true)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                if (mSelectedFile != null)
                {
                  // The result of delete is not checked; the list is re-read either way and shows
                  // whether the file is gone.
                  mSelectedFile.delete();
                }
                
                mListAdapter.refreshDirectory();
              }
            })
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
              }
            }).create();
        break;
      }
      case ID_DIALOG_SDCARD_NOT_WRITABLE:
      {
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.dlg_backup_sdcard_not_writable_title)
          .setMessage(R.string.dlg_backup_sdcard_not_writable_msg)
          .setCancelable(true)
          .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                exitActivity(Activity.RESULT_CANCELED, null);
              }
            })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                exitActivity(Activity.RESULT_CANCELED, null);
              }
            }).create();
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    
    return dialog;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs before every showing, so the replace and delete prompts always name the currently
    // selected file.
    switch (id)
    {
      case ID_DIALOG_DELETE_BACKUP:
      case ID_DIALOG_REPLACE_BACKUP:
      {
        if (mSelectedFile != null)
        {     
          String message;
          String backupName;
          if (id == ID_DIALOG_DELETE_BACKUP)
          {
            message = getResources().getString(R.string.dlg_delete_backup_msg);            
          }
          else
          {
            message = getResources().getString(R.string.dlg_replace_backup_msg);                        
          }
          
          // The message resource is used as a format string: its specifier receives the backup
          // title, and the result is parsed as HTML so that markup in the resource is displayed as
          // styling.
          backupName = BackupFile.getBackupFileTitle(mSelectedFile);
          ((AlertDialog)dialog).setMessage(Html.fromHtml(String.format(message, backupName)));
        }
        
        // Fall through to the default handling
      }
      default:
      {
        super.onPrepareDialog(id, dialog);
        break;
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // Position 0 is the add-new row, which never has a context menu, so only file rows are
    // handled.
    if (menuInfo.position > 0)
    {
      // The selection is stored before showDialog so that onPrepareDialog and the dialog buttons
      // see the file picked from the menu.
      mSelectedFile = mListAdapter.getItem(menuInfo.position);
      if (mSelectedFile != null)
      {
        switch (item.getItemId())
        {
          case ID_MENU_REPLACE_BACKUP:
          {
            showDialog(ID_DIALOG_REPLACE_BACKUP);
            break;
          }
          case ID_MENU_DELETE_BACKUP:
          {
            showDialog(ID_DIALOG_DELETE_BACKUP);
            break;
          }
          case ID_MENU_SHOW_BACKUP_DETAILS:
          {
            startBackupDetailsActivity();
            break;
          }
        }
      }
    }
    
    return super.onContextItemSelected(item);
  }
  
  /*
   * (non-Javadoc)
   * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (mSelectedFile != null)
    {
      // Only the name is stored; when no file is selected, the key is removed so that onCreate
      // restores null.
      outState.putString(STATE_SELECTED_FILENAME, mSelectedFile.getName());
    }
    else
    {
      outState.remove(STATE_SELECTED_FILENAME);
    }
    
    // A null action is stored as a null value; onCreate then finds the key and restores null.
    outState.putString(STATE_CURRENT_ACTION, mCurrentAction);
  }
  
  /**
   * Starts the backup activity for a new backup with the given title.
   */
  private void startNewBackupActivity(String title)
  {
    // A null file name asks the backup activity to create a new file under the given title.
    startBackupActivity(null, title);
  }
  
  /**
   * Replaces the selected backup file by starting the backup activity for it.
   */
  private void startReplaceBackupActivity()
  {
    if (mSelectedFile != null)
    {
      String title = BackupFile.getBackupFileTitle(mSelectedFile);
      // Replacing a backup keeps the existing file name and its current title.
      startBackupActivity(mSelectedFile.getName(), title);
    }
  }
  
  /**
   * Starts the backup activity UI with the given parameters for the backup storage.
   * @param fileName the fileName of the backup storage.
   * @param title the backup title.
   */
  private void startBackupActivity(String fileName, String title)
  {
    // Marks a backup as pending, so that onBoundService reports its outcome once the service is
    // bound again.
    mCurrentAction = "com.obtazo.android.backup.action.BACKUP";
    startActivityForResult(
        new BackupRestoreControlActivity.BackupActionIntent(this, "com.obtazo.android.backup.action.BACKUP", fileName, title, null),
        ID_RESULT_BACKUP_DATA);
  }
  
  /**
   * Starts a new activity to show all details of a backup.
   */
  private void startBackupDetailsActivity()
  {
    if (mSelectedFile != null)
    {
      Intent intent = new Intent(getApplicationContext(), BackupDetailsDialogActivity.class);
      // The details activity receives only the file name as an extra.
      intent.putExtra("com.obtazo.android.backup.intent.extra.FILENAME", mSelectedFile.getName());
      startActivity(intent);
    }
  }  
  
  /*
   * (non-Javadoc)
   * @see com.obtazo.android.backupapp.activity.BackupListenerActivity#onBoundService()
   */
  @Override
  public void onBoundService()
  {
    // The service status is checked only while an action started here is pending; otherwise
    // binding does nothing.
    if (!TextUtils.isEmpty(mCurrentAction))
    {
      IBackupRestoreService service = getService();
      if (service != null)
      {
        try
        {
          BackupRestoreTaskStatus status = service.getStatus();
          if (status == null)
          {
            Log.d(LOG_TAG, "Missing service status");
          }
          else
          {
            switch (status.mStatus)
            {
              // An inactive service while an action is pending is treated as a cancellation, which
              // refreshes the list without a toast.
              case BackupRestoreTaskStatus.STATUS_INACTIVE:
              {
                Log.w(LOG_TAG, "Resuming backup action in inaktive state.");
                onActionCancelled(status.mAction);
                break;
              }
              case BackupRestoreTaskStatus.STATUS_TRIGGERED:
              // A triggered or running task needs nothing now; the list is refreshed later through
              // the started, failed and succeeded broadcasts.
              case BackupRestoreTaskStatus.STATUS_ACTIVE:
              {
                break;
              }
              case BackupRestoreTaskStatus.STATUS_SUCCESS:
              {
                onActionSucceded(status.mAction); 
                break;
              }
              case BackupRestoreTaskStatus.STATUS_FAILED:
              {
                onActionFailed(status.mAction, status.mResultMessage); 
                break;
              }
              default:
              {
                Log.w(LOG_TAG, "Resuming backup action in unknown state.");
                onActionCancelled(status.mAction);
                break;
              }
            }
          }
        }
        catch (RemoteException e)
        {
          e.printStackTrace();
        }
      }

      // The pending action is cleared even when the service was null or the call threw, so each
      // started action is checked at most once.
      mCurrentAction = null;
    }
  }
  
  /*
   * (non-Javadoc)
   * @see com.obtazo.android.backupapp.activity.BackupListenerActivity#onReceivedBackupIntent(android.content.Context, android.content.Intent)
   */
  @Override
  public void onReceivedBackupIntent(Context context, Intent intent)
  {
    String action = intent.getAction();
    // An intent without an action is ignored.
    if (action == null)
    {
      return;
    }
    
    if (action.equals("com.obtazo.android.backup.PROGRESS"))
    {
      // Progress updates need no refresh of the list
    }
    else if (action.equals("com.obtazo.android.backup.STARTED"))
    {
      // The started, failed and succeeded broadcasts all re-read the backup directory so the list
      // matches the files on storage.
      mListAdapter.refreshDirectory();
    }
    else if (action.equals("com.obtazo.android.backup.FAILED"))
    {
      mListAdapter.refreshDirectory();
    }
    else if (action.equals("com.obtazo.android.backup.SUCCEDED"))
    {
      mListAdapter.refreshDirectory();
    }
  }
 
  /**
   * Called when a backup action was cancelled.
   * @param action the cancelled action.
   */
  void onActionCancelled(int action)
  {
    mListAdapter.refreshDirectory();
  }
  
  /**
   * Called when a backup action was succeeded.
   * @param action the succeeded action.
   */
  void onActionSucceded(int action)
  {
    mListAdapter.refreshDirectory();
    // Only ACTION_ID_RESTORE gets the restore toast; every other action id gets the backup toast.
    if (action == BackupRestoreTask.ACTION_ID_RESTORE)
    {
      Toast.makeText(getApplicationContext(), R.string.toast_restore_succeeded, Toast.LENGTH_LONG).show();
    }
    else
    {
      Toast.makeText(getApplicationContext(), R.string.toast_backup_succeeded, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Called when a backup action was failed.
   * @param action the failed action.
   */
  void onActionFailed(int action, String errorMsg)
  {
    mListAdapter.refreshDirectory();
    // A null or empty error message is replaced by the default failure text, so the formatted
    // toast never has a blank reason.
    if (TextUtils.isEmpty(errorMsg))
    {
      errorMsg = getResources().getString(R.string.toast_failed_default); 
    }
    if (action == BackupRestoreTask.ACTION_ID_RESTORE)
    {
      // The failure string is a format template whose specifier receives the error message.
      Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.toast_restore_failed), errorMsg), Toast.LENGTH_LONG).show();
    }
    else
    {
      Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.toast_backup_failed), errorMsg), Toast.LENGTH_LONG).show();
    }
  }
}
