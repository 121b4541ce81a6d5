package com.obtazo.android.webdavbrowser;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.obtazo.android.webdavbrowser.provider.TransferContract;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Manager for all file transfer related actions. The service automatically
 * starts all persistent transfers at startup.
 * The service handles three types of action:
 * {@link #ACTION_TRANSFER_START} to start a file
 * transfer identified by the provided Uri, {@link #ACTION_TRANSFER_STOP} to
 * stop and {@link #ACTION_TRANSFER_DELETE} to delete a file transfer. The
 * start action also accepts ContentValues describing a new transfer instead
 * of a Uri.
 * <br/>
 * The service also listens on connectivity changes and media mount events and
 * re-enables transfers accordingly.
 */
public class TransferService extends Service implements ServiceConnection, TransferTask.StateListener {
		
	public static final String ACTION_TRANSFER_START = "com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_START";
	public static final String ACTION_TRANSFER_STOP = "com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_STOP";
	public static final String ACTION_TRANSFER_DELETE = "com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_DELETE";
	public static final String ACTION_TRANSFER_UPDATE = "com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_UPDATE";
	public static final String ACTION_HIDDEN_UPDATE = "com.obtazo.android.webdavbrowser.intent.ACTION_HIDDEN_UPDATE";
	
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_PROGRESS = "progress";
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_DIRECTION = "direction";
			
	private static final String LOG_TAG = TransferService.class.getSimpleName();
	
	private final IBinder mBinder = new TransferServiceBinder();    	
	
	private final TransferNotifications notifications = new TransferNotifications();
    private BroadcastReceiver mReceiverSystem = null;
	
	private ExecutorService executorDownloads = null;
    private ExecutorService executorUploads = null;	    
    
    private Map<Uri, TransferTask> mapTasksRunning = new ConcurrentHashMap<Uri,TransferTask>();
    
    IConnectionService mConnectionService;
    boolean mIsConnectionServiceBound = false;
	
	
	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "Create transfer service");
		
		startAndBindConnectionService();
		
		notifications.destroy(this);
		registerBroadcastReceiver();
		
		// Create both our background thread pools for uploads and downloads
        executorDownloads = Executors.newSingleThreadExecutor();
        executorUploads = Executors.newSingleThreadExecutor();
		
		// This must run after both executors exist. With a null executor, startTransfer silently
		// skips the transfer.
		startPersistentTransfers();
		
		super.onCreate();
	}
	 
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "Destroy transfer service");
		
		super.onDestroy();
		
		for(TransferTask task : mapTasksRunning.values()) {
			getContentResolver().unregisterContentObserver(task);
		}
		mapTasksRunning.clear();

		if(executorDownloads != null) {
	        // shutdownNow interrupts the running transfer and drops the queued ones. Clearing the
	        // map first leaves no entry for late finish callbacks to remove.
	        executorDownloads.shutdownNow();
	        executorDownloads = null;
		}				
		
		if(executorUploads != null) {
	        executorUploads.shutdownNow();
	        executorUploads = null;
		}				
		
		unregisterBroadcastReceiver();

        unbindConnectionService();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {				
		handleCommand(intent);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "Received intent");
		
		handleCommand(intent);
		
        // Whether service shall continue to run when it is re-started
        return START_STICKY;
    }

	public void handleCommand(Intent actionIntent) {
		if(actionIntent != null) {
			Bundle intentExtras = actionIntent.getExtras();
			final Uri contentUri = actionIntent.getData();
						
			if(ACTION_TRANSFER_START.equals(actionIntent.getAction())) {
				if(contentUri != null) {
					startTransfer(contentUri, getDirectionForTransfer(contentUri));
				} else {
					// A new transfer described by the content values in the extras
					addNewTransfer((ContentValues)intentExtras.getParcelable("values"));
				}									
			} else if(ACTION_TRANSFER_STOP.equals(actionIntent.getAction())) {
				// A missing "status" extra is read as 0.
				interruptTransfer(contentUri, intentExtras != null ? intentExtras.getInt("status") : 0);
			} else if(ACTION_TRANSFER_DELETE.equals(actionIntent.getAction())) {
				deleteTransfer(contentUri);
			}
		}		
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	protected void addNewTransfer(ContentValues values) {
        if(values != null && values.size() > 0) {
        	// Set the "date_added" to the current system date
        	values.put("date_added", System.currentTimeMillis());
        	// Add the new entry...
            Uri newUri = getContentResolver().insert(TransferContract.Transfer.getContentUri(), values);
            
            if(newUri != null) {
            	// ... and start our transfer behavior
            	startTransfer(newUri, TransferContract.TransferHelper.getIntValue(
            								values.getAsInteger("direction")));
            }
        }		
	}
	
	private void startTransfer(Uri transferFile, int transferDirection) {
		// A Uri already in the running map is ignored, so repeated start intents for the same
		// transfer never queue a second task. Direction 1 means download and 2 means upload; any
		// other value throws IllegalArgumentException to the caller.
		if(transferFile != null && !mapTasksRunning.containsKey(transferFile)) {
			ExecutorService executor = null;
			switch(transferDirection) {
				case 1: 
					executor = executorDownloads;
					break;
				case 2: 
					executor = executorUploads;
					break;
				default: throw new IllegalArgumentException("Cannot trigger a tranfer without valid type!");
			}
			
			TransferTask taskRun = createTaskforUri(transferFile, transferDirection);
        	
        	if((taskRun != null) && (executor != null)) {
        		// Set the transfer state starting, so we have a persisted record
        		// of the transfer!
        		final ContentValues values = new ContentValues();
                // The STARTING status is written before the observer is registered, so this write
                // does not reach the task as a change. The direct onChange(true) call below hands
                // the task its initial state instead.
                values.put("status", 2);
                getContentResolver().update(transferFile, values, null, null);
        		
                // Now we add the content observer to the task and run it when the state really changes
                getContentResolver().registerContentObserver(transferFile, false, taskRun);
                taskRun.onChange(true);
                
                // Start the transfer asynchronously in the thread for its direction.
        		Future<?> inProgress = executor.submit(taskRun);
        		
        		// The map entry is the guard against duplicate starts and the lookup used by
        		// interruptTransfer and onTransferFinished. It is only added once a Future exists,
        		// so the task can be cancelled later.
        		if(inProgress != null) {
        			// Store the information about the transfer with its future to be able to interrupt its execution
                	taskRun.setFuture(inProgress);
                	// Place the task in the map of unfinished tasks
            		mapTasksRunning.put(transferFile, taskRun);
        		}
        	}
		}
	}
	
	private void startPersistentTransfers() {
		Cursor cursorTransfers = null;
		try {
			// Only rows with status 1 or 2 are resumed. Sorting by status, then date_added,
			// submits status 1 rows first and the oldest first within each status.
			cursorTransfers = getContentResolver().query(
					TransferContract.Transfer.getContentUri(),
					new String[] { "_id",
						"direction",
						"status" }, 
					"(status=?) OR (status=?)",
					new String[] { String.valueOf(1),
								String.valueOf(2) },
					"status,date_added");			
		} catch(IllegalArgumentException exc) {
			Log.w(LOG_TAG, "Failed to retrieve content");
		}
		
		try {
			if(cursorTransfers != null) {
				while(cursorTransfers.moveToNext()) {
					final long id = cursorTransfers.getLong(cursorTransfers.getColumnIndex("_id")); 
					final int lastState = 
							cursorTransfers.getInt(cursorTransfers.getColumnIndex("status"));
					final int transferDirection = 
								cursorTransfers.getInt(cursorTransfers.getColumnIndex("direction"));
					final Uri transferFile = ContentUris.withAppendedId(TransferContract.Transfer.getContentUri(), id);
					
					// startTransfer writes status 2 again. Rows already at 2 keep that value.
					if(lastState == 1) {
						// Reset the state to STARTING, so content observer will
						// work correctly!
						final ContentValues values = new ContentValues(1);
						values.put("status", 2);
						// Write the states into the transfers table...
						getContentResolver().update(transferFile, values, null, null);
					}
					
					startTransfer(transferFile, transferDirection);
				}
			}
		} catch(IllegalArgumentException exc) {
			Log.w(LOG_TAG, "Failed to retrieve content");
		} finally {
			if(cursorTransfers != null) {
				cursorTransfers.close();
			}
		}
	}
	
	private void interruptTransfer(Uri transferFile, int targetStatus) {
		Log.d(LOG_TAG, "Interrupt transfer with content URI " + transferFile);
		
		// Check if we have a task in the internal map that is active
		TransferTask existingTask = mapTasksRunning.get(transferFile);
        // A task built here is never submitted or put in the map. It only exists so that
        // terminateTransfer can record the target status for a transfer that is not running. An
        // unknown direction yields no task, and nothing happens.
        if(existingTask == null) {
        	// If not, create a task for the transfer so the intended
        	// target status can still be applied
        	existingTask = createTaskforUri(transferFile, getDirectionForTransfer(transferFile));
        }
                
        if(existingTask != null) {        	
        	existingTask.terminateTransfer(targetStatus);
        }		
	}
	
	private void deleteTransfer(Uri transferFile) {
		// We specifically do not allow the deletion of transfers that
		// are during active transfers!
		StringBuffer restrictions = new StringBuffer();
		// Rows with status 1, 2 or 3 are never deleted. With a null Uri, every other row is
		// removed.
		restrictions.append("(").append("status").append("<>?)");
		restrictions.append(" AND ");		
		restrictions.append("(").append("status").append("<>?)");
		restrictions.append(" AND ");		
		restrictions.append("(").append("status").append("<>?)");
		String[] selectionArgs = new String[] { 
				String.valueOf(1),
				String.valueOf(2),
				String.valueOf(3)
			};
		
		if(transferFile != null) {
			restrictions.append(" AND ");
			restrictions.append("(").append("_id").append("=");
			// The id is taken from the last path segment, so the Uri must end in a numeric id.
			restrictions.append(ContentUris.parseId(transferFile)).append(")");
		}

		int num = 0;
		try {
			num = getContentResolver().delete(TransferContract.Transfer.getContentUri(), 
							restrictions.toString(), selectionArgs);
		} catch(IllegalArgumentException exc) {
			Log.w(LOG_TAG, "Failed to get cursor from transfer content provider");
		}
		
		Log.i(LOG_TAG, num + " transfers deleted");
	}
	
	private int getDirectionForTransfer(Uri transferFile) {
		return TransferContract.TransferHelper.getIntValue(
				TransferContract.TransferHelper.getContent(this, transferFile, 
						new String[] { "direction" }).getAsInteger(
								"direction")
								);
	}
	
	/**
	 * Returns null for any direction other than 1 or 2.
	 */
	private TransferTask createTaskforUri(Uri content, int direction) {
		TransferTask task = null;
		
    	switch(direction) {
			case 1: 
				task = new TransferTaskDownload(this, new Handler(), content, this);
		        break;
			case 2:
				task = new TransferTaskUpload(this, new Handler(), content, this);
				break;
		}		
    	
    	return task;
	}
	
	private void registerBroadcastReceiver() {
        mReceiverSystem = new BroadcastReceiver() {        	
            @Override
            public void onReceive(Context context, Intent intent) {
            	if(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            		Log.d(LOG_TAG, "New external storage state received: " + intent.toString());
            		updateMountState();
                } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                	Log.d(LOG_TAG, "New connectivity state received: " + intent.toString());
                	updateConnectivity();
                }            	
            }
        };
        
        // Register mount state receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount broadcasts carry a file: Uri as data. Without this scheme the filter would
        // not match them.
        filter.addDataScheme("file");
        registerReceiver(mReceiverSystem, filter);
        // Register connectivity state receiver
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiverSystem, filter);
        // Register notifications as receiver
        try {
            // Only update intents that carry this MIME type reach the notification receiver. A
            // malformed type leaves it unregistered.
            filter = new IntentFilter(ACTION_TRANSFER_UPDATE,
            		"vnd.android.cursor.item/vnd.nero.transfer");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			filter = null;
			Log.e(LOG_TAG, "Could not register notifications as receiver: " + e.getMessage());
		}
        if(filter != null) {
        	registerReceiver(notifications, filter);
        }
	}
	
	private void unregisterBroadcastReceiver() {
		// Unregister state receiver        
        if(mReceiverSystem != null) {
        	unregisterReceiver(mReceiverSystem);
        }
        // Unregister notification receiver
        if(notifications != null){
            unregisterReceiver(notifications);
            notifications.destroy(this);
        }
	}
	
	protected void updateMountState() {
		// Trigger an update of all transfer threads waiting to continue transfer after a mount event
		TransferTaskUpload.releaseMountLock();
    	TransferTaskDownload.releaseMountLock();
	}
	
	protected void updateConnectivity() {
        // The lock is released only when connectivity is back. A loss of connectivity changes
        // nothing here.
        if (hasConnectivity(this)) {
        	TransferTask.releaseConnectivityLock();
        }
	}
	
	protected static boolean hasConnectivity(Context context) {
		return ConnectionService.hasConnectivity( context );
	}

    public void startAndBindConnectionService() {
        Intent serviceIntent = new Intent(this, ConnectionService.class);
        // start the service if its not running.
        startService(serviceIntent);
        // Flag 0 does not create the service on bind, hence the startService call just before. The
        // flag records whether onDestroy must unbind.
        mIsConnectionServiceBound = bindService(serviceIntent, this, 0);
    }

    private void unbindConnectionService() {
        if(mIsConnectionServiceBound) {
            unbindService(this);
            mIsConnectionServiceBound = false;
        }
    }

	
	@Override
	public void onServiceConnected(ComponentName arg0, IBinder service) {
        if(service instanceof IConnectionService ) {
            mConnectionService = (IConnectionService)service;
            try {
                // A status other than 1 is treated as not started, and start() is requested.
                if(mConnectionService.getStatus() != ConnectionService.STATUS_CONNECTED) {
                    // make sure that the connection service is started
                    mConnectionService.start();
                }
            }catch(RemoteException re) {
                Log.e(LOG_TAG, "Error starting connectivity: " + re.getMessage());
            }
        }
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		mConnectionService = null;
	}

	@Override
	public void onTransferStarted(Uri transferFile) {
		Log.d(LOG_TAG, "Transfer " + transferFile + " started");
	}

	@Override
	public void onTransferFinished(Uri transferFile) {
		Log.d(LOG_TAG, "Transfer " + transferFile + " finished");
		
		// Only tasks in the map had an observer registered, so only those are unregistered here.
		// Tasks created by interruptTransfer never enter the map.
		TransferTask existingTask = mapTasksRunning.get(transferFile);
        if(existingTask != null) {
        	// Remove the task from the task map
        	mapTasksRunning.remove(transferFile);
        	// Unregister the observer from the transfer
        	getContentResolver().unregisterContentObserver(existingTask);
        }		
	}
		
	public class TransferServiceBinder extends Binder {
		TransferService getService() {
			return TransferService.this;
		}
	}
}
