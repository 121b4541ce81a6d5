package com.obtazo.android.webdavbrowser;

import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.SardineFactory;
import com.googlecode.sardine.util.SardineException;
import com.obtazo.android.webdavbrowser.provider.TransferContract.TransferHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstract base implementation for a downloading or uploading task implementation
 */
abstract class TransferTask extends ContentObserver implements Runnable, CallbackInputStream.InputStreamListener {

    protected final static String LOG_TAG = TransferTask.class.getSimpleName();

    /**
     * Single lock shared by all transfer tasks to synchronize the mount and connectivity states.
     * Upload and download have their own separated conditions on this lock to handle wait and wake
     * for both sides independently
     */
    protected final static Lock lockTransfer = new ReentrantLock();
    /**
     * Condition to handle the connectivity wait state against the transfer tasks
     */
    protected final static Condition conConnectivity = lockTransfer.newCondition();

    /**
     * Copy buffer size in bytes (2048), also the lower bound for the progress callback interval.
     */
    protected final static int BUFFER_SIZE = 0x800;

    // keep the transfer content, the context and the state listener
    protected final Uri uriTransferContent;
    protected final ContextWrapper context;
    protected final StateListener listener;

    // the future of the running task (to terminate it)
    private Future<?> future = null;
    // keep the Sardine client
    private Sardine sardine = null;

    // used to handle the time difference independent of any system clock changes
    private long lUptimeStart = 0;
    /**
     * Duration in ms already spent in earlier runs, loaded from "duration"; lUptimeStart stays 0
     * until onRun loads the row, which terminateTransfer reads as "not started yet".
     */
    private long lUptimeOffset = 0;

    // status to set when the transfer gets interrupted (6 = canceled)
    protected int iStatusTerminate = 6;

    /**
     * The handler is passed to ContentObserver and decides where onChange is delivered; the
     * service is kept as the context for provider access and broadcasts.
     */
    public TransferTask(TransferService service, Handler handler, Uri optionsContent, StateListener listener ) {
        super(handler);
        uriTransferContent = optionsContent;
        context = service;
        this.listener = listener;
    }

    @Override
    public void run() {

        try {
            // set this to the lowest possible priority for this thread
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        } catch(SecurityException e) {
            Log.w(LOG_TAG, "Could not decrease thread priority!");
        }
        onRun();
    }

    public void terminateTransfer(int status) {

        // Stored before the cancel so processTransfer, when the interrupt reaches it, reports this
        // status instead of the default 6.
        iStatusTerminate = status;

        // Read into a local so that onTerminate clearing the field on the worker thread cannot
        // null it between the check and the cancel.
        Future<?> future = this.future;
        if(future != null) {
            future.cancel(true);
        }

        // terminate immediately, if the thread has not started yet
        if(lUptimeStart == 0) {
            // onRun never ran, so nothing else will call onTerminate; it runs here on the caller's
            // thread with the Uris read from the provider.
            String[] mProjection = new String[] {
                    "uri_source",
                    "uri_target"
            };
            ContentValues values = TransferHelper.getContent(context, uriTransferContent, mProjection);
            String strSource = values.getAsString("uri_source");
            String strTarget = values.getAsString("uri_target");
            onTerminate(status, Uri.parse(strSource), Uri.parse(strTarget));
        }
    }

    /**
     * Without a future, terminateTransfer cannot interrupt a running transfer and only the
     * not-started path works.
     */
    public void setFuture(Future<?> future) {
        this.future = future;
    }

    protected void onRun() {

        Log.d(LOG_TAG, "Run transfer " + uriTransferContent);

        if (listener != null) {
            listener.onTransferStarted(uriTransferContent);
        }

        // load the transfer information from the transfer stream content provider
        int iStatusTerminate = 0;
        // Status 0 makes onTerminate write nothing, so a missing client, an empty source or
        // target, or an exception other than an interrupt before processTransfer leaves the stored status untouched.
        Uri sourceUri = null;
        Uri targetUri = null;

        // get the content resolver and try to get the content provider
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uriTransferContent);

        if (client != null) {
            String[] mProjection = new String[] {
                    "uri_source",
                    "uri_target",
                    "size_saved",
                    "size_total",
                    "duration"
            };
            ContentValues values = TransferHelper.getContent(client, uriTransferContent, mProjection);

            String strSource = values.getAsString("uri_source");
            String strTarget = values.getAsString("uri_target");
            long lSizeSaved = TransferHelper.getLongValue(values.getAsLong("size_saved"));
            long lSizeTotal = TransferHelper.getLongValue(values.getAsLong("size_total"));
            // Example: 30000 ms stored from an earlier run plus 5000 ms of uptime now gives a
            // duration of 35000 in onBytesRead.
            lUptimeOffset = TransferHelper.getLongValue(values.getAsLong("duration"));
            lUptimeStart = SystemClock.uptimeMillis();

            try {

                // An empty source or target skips the transfer; onTerminate still runs, with null
                // Uris and status 0.
                if(!TextUtils.isEmpty(strSource) && !TextUtils.isEmpty(strTarget)) {
                    // update the source and target Uri to process the transfer
                    sourceUri = Uri.parse(strSource);

                    targetUri = Uri.parse(strTarget);
                    // check on existing mounts or connections
                    checkMountState();
                    checkConnectivity();

                    // A saved size above 0 means resume; the real start comes from the subclass
                    // (the download temp file length, 0 for upload), so the stored value is
                    // replaced. 0 stays a fresh start.
                    if(lSizeSaved > 0) {
                        lSizeSaved = getStartPosition(targetUri);
                    }

                    // update the saved size indicate a started transfer (1 = started)
                    values.clear();
                    // Status 1 and the corrected start position are written before any data moves,
                    // so observers see the started state and progress from the real offset.
                    values.put("status", 1);
                    values.put("size_saved", lSizeSaved);
                    client.update(uriTransferContent, values, null, null);
                    Log.d(LOG_TAG, "Process " + sourceUri + " start from " + lSizeSaved);
                    // process the transfer
                    iStatusTerminate = processTransfer(sourceUri, targetUri, lSizeSaved, lSizeTotal);
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not connect to the content provider of " + uriTransferContent.toString(), e);
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "Failed to retrieve content for URI " + uriTransferContent.toString(), e);
            } catch(InterruptedException e) {
                Log.i(LOG_TAG, "Interrupted before start", e);
                iStatusTerminate = this.iStatusTerminate;
            } finally {
                // Released on every path, including the interrupted and failed ones.
                client.release();
            }
        }

        // Always reached, so the listener is told the transfer finished even when the provider
        // could not be acquired.
        onTerminate(iStatusTerminate, sourceUri, targetUri);
    }

    /**
     * 5 runs postTransfer, 6 deletes the partial target, 4 also resets size_saved to 0 so the next
     * run starts over, 3 only stores the status. Any other value (0, 1, ...) writes nothing.
     */
    protected void onTerminate(int iStatus, Uri sourceUri, Uri targetUri) {

        Log.d(LOG_TAG, "Terminate transfer " + uriTransferContent);

        ContentValues values = new ContentValues();
        values.put("status", iStatus);

        switch (iStatus) {
            case 5: // finished
                onFinish(sourceUri, targetUri);
                break;
            case 6: // canceled
                onCancel(targetUri);
                break;
            case 4: // canceled and reset the saved size
                onCancel(targetUri);
                values.put("size_saved", 0);
                break;
            case 3: // only save the status
                break;
            default:
                values = null;
        }

        if(values != null) {
            try {
                context.getContentResolver().update(uriTransferContent, values, null, null);
            } catch (IllegalArgumentException e) {
                Log.d(LOG_TAG, "Could not save terminate state for " + uriTransferContent, e);
            }
        }

        // don't hold the future anymore after terminate
        future = null;

        // Called for every status, including the ones that write nothing.
        if (listener != null) {
            listener.onTransferFinished(uriTransferContent);
        }
    }

    /**
     * A null target (nothing was loaded) skips deletion; deletion errors are only logged.
     */
    protected void onCancel(Uri uriTarget) {

        Log.d(LOG_TAG, "Cancel transfer " + uriTransferContent);

        if(uriTarget != null) {
            try {
                // start deleting the incomplete target
                deleteTarget(uriTarget);
            } catch (IOException e) {
                Log.d(LOG_TAG, "Target deletion failed", e);
            }
        }
    }

    protected void onFinish(Uri uriSource, Uri uriTarget) {

        Log.d(LOG_TAG, "Finish transfer " + uriTransferContent);

        if(uriSource != null && uriTarget != null) {
            try {
                // start the post transfer actions
                postTransfer(uriSource, uriTarget);
            } catch (IOException e) {
                // just log the post transfer exceptions in case they could not be resolved
                Throwable cause = e.getCause();
                // Interruptions often arrive wrapped in another IOException, so the cause is
                // checked to tell them apart from real failures.
                if(cause != null && cause instanceof InterruptedIOException ) {
                    Log.d(LOG_TAG, "Post transfer action was interrupted", e);
                } else {
                    Log.d(LOG_TAG, "Post transfer action failed", e);
                }
            }
        }
    }

    /**
     * Returns 5 only when transferStream returns normally; an interrupt returns the status given
     * to terminateTransfer; any other failure, a null stream or a failed directory setup returns
     * 6, so onTerminate deletes the partial target.
     */
    protected int processTransfer(Uri uriSource, Uri uriTarget, long lSizeSaved, long lSizeTotal) {

        int iStatusTerminate = 6;
        try {

            // A total of 0 means unknown; it is looked up once and stored. If it is still 0,
            // onChange leaves the progress at 0.
            if(lSizeTotal == 0) {
                // update the total size
                lSizeTotal = getTotalSize(uriSource);
                ContentValues values = new ContentValues();
                values.put("size_total", lSizeTotal);
                context.getContentResolver().update(uriTransferContent, values, null, null);
            }

            // start the transfer process (stream setup, transfer and cleanup)
            InputStream streamData = getInputStream(uriSource, lSizeSaved);

            CallbackInputStream streamCallback = null;
            if(streamData != null) {
                // set the callback interval to 1/50 of the total size, but at least BUFFER_SIZE
                // this limits the number of calls to onBytesRead() that update the transfer progress
                long lBufferSize = Math.max(lSizeTotal/50, BUFFER_SIZE);
                // Example: total 10,000,000 gives a callback every 200,000 bytes; total 50,000
                // gives 1000, raised to 2048.
                streamCallback = new CallbackInputStream(streamData, this, lBufferSize, lSizeSaved);
            }

            boolean bTargetReady = false;
            try {
                bTargetReady = streamCallback != null && createTargetDirectories(uriTarget);
            } finally {
                if (!bTargetReady && streamData != null) {
                    try {
                        streamData.close();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error closing stream: " + e.getMessage(), e);
                    }
                }
            }

            if (bTargetReady) {
                try {
                    transferStream(streamCallback, uriTarget, lSizeSaved, lSizeTotal);
                } finally {
                    try {
                        // close the stream
                        streamCallback.close();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error closing stream: " + e.getMessage(), e);
                    }
                }

                // Close errors are only logged and do not change the result.
                iStatusTerminate = 5;
            }
        } catch (InterruptedIOException e) {
            Log.i(LOG_TAG, "Download was interrupted", e);
            // The field, not a literal, so a status passed to terminateTransfer (such as 4 or 3)
            // takes effect.
            iStatusTerminate = this.iStatusTerminate;
        } catch (IOException e) {
            Throwable cause = e.getCause();
            if(cause != null && cause instanceof InterruptedIOException ) {
                Log.i(LOG_TAG, "Download was interrupted", e);
                iStatusTerminate = this.iStatusTerminate;
            } else {
                Log.e(LOG_TAG, "Download failed", e);
            }
        } catch(SecurityException e) {
            Log.e(LOG_TAG, "Missing access privileges", e);
        }

        return iStatusTerminate;
    }

    /**
     * Handles the update from the ContentResolver and triggers necessary update broadcasts
     * @see android.database.ContentObserver#onChange(boolean)
     */
    @Override
    public void onChange(boolean selfChange) {

    	// Runs on every change to the transfer row, including each progress write from
    	// onBytesRead.
    	String[] mProjection = new String[] {
    			"title",
    			"status",
    			"direction",
    			"attributes",
    			"size_saved",
    			"size_total"
    	};

    	ContentValues values = TransferHelper.getContent(context, uriTransferContent, mProjection);

    	String title 	= values.getAsString("title");
    	int iStatus 	= TransferHelper.getIntValue(values.getAsInteger("status"));
    	int iDirection 	= TransferHelper.getIntValue(values.getAsInteger("direction"));
	    String attrs    = values.getAsString("attributes");
	    long saved      = TransferHelper.getLongValue(values.getAsLong("size_saved"));
    	long total      = TransferHelper.getLongValue(values.getAsLong("size_total"));

        // Progress stays 0 unless started with a known total, and is kept within 0..100. Example:
        // 512 of 2048 bytes saved gives 25.
        int progress = 0;
        switch (iStatus) {
            case 1: // started
                if(total > 0) {
                    progress = (int)( ( (double) saved/ (double) total)*100.0);
                    progress = Math.max(progress, 0);
                    progress = Math.min(progress, 100);
                }
                break;
            case 5: // finished
                progress = 100;
                break;
        }

    	// Status 0 sends no broadcast.
    	if(iStatus > 0) {
    		long id = ContentUris.parseId(uriTransferContent);

            String strAction = "com.obtazo.android.webdavbrowser.intent.ACTION_HIDDEN_UPDATE";
	        // Any attributes text containing "visible" selects the visible update action; all
	        // others get the hidden one.
	        if(!TextUtils.isEmpty(attrs) && attrs.contains("visible") ) {
	        	strAction = "com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_UPDATE";
	        }

            Log.d(LOG_TAG, "Send update (status=" + iStatus + ")(progress="+progress+") for transfer " + id);

            Intent intent = new Intent(strAction, uriTransferContent);
            intent.putExtra("id", id);
            intent.putExtra("status", iStatus);
            intent.putExtra("direction", iDirection);
            intent.putExtra("title", title);
            intent.putExtra("progress", progress);
            context.sendBroadcast(intent);
    	}
    }

    /**
     * Implements the InputStreamListener to implement the Callback for transferred byte count
     * @see CallbackInputStream.InputStreamListener#onBytesRead(long)
     */
	@Override
	public void onBytesRead(long lBytesRead) throws InterruptedIOException {
        // The value is stored as size_saved unchanged, so it has to be the absolute byte position
        // in the target, not the bytes read since the last call.
        long now = SystemClock.uptimeMillis();
        ContentValues values = new ContentValues();
        values.put("size_saved", lBytesRead);
        // Uptime does not count deep sleep and ignores wall clock changes; the offset carries time
        // over from earlier runs.
        values.put("duration", (now - lUptimeStart)+lUptimeOffset);
        context.getContentResolver().update(uriTransferContent, values, null, null);
	}

    protected abstract void checkMountState() throws InterruptedException;

    protected abstract long getStartPosition(Uri uriTarget);

    protected abstract boolean createTargetDirectories(Uri uriTarget) throws IOException;

    protected abstract void transferStream(InputStream streamSource, Uri uriTarget, long lSizeSaved, long lSizeTotal) throws IOException;

    protected abstract InputStream getInputStream(Uri uriSource, long start) throws IOException;

    protected abstract void postTransfer(Uri uriSource, Uri uriTarget) throws IOException;

    protected abstract void deleteTarget(Uri uriTarget) throws IOException;

    protected abstract long getTotalSize(Uri uriSource) throws IOException;

    /**
     * Created lazily on the first call; if creation fails, null is returned and the next call
     * tries again. The application context must be an HttpClientContext.
     */
    protected Sardine getSardine() {

        if(sardine == null) {
            try {

                HttpClientContext contextClient = (HttpClientContext)context.getApplicationContext();
                sardine = SardineFactory.begin(contextClient.getHttpClient(),contextClient.getHttpContext());
            } catch (SardineException e) {
                Log.e(LOG_TAG, "Connection Error: " + e.getMessage());
            }
        }

        return sardine;
    }

    /**
     * The loop re-checks after every wake, because signalAll wakes all waiters and connectivity
     * may already be gone again. An interrupt while waiting throws InterruptedException.
     */
    protected void checkConnectivity() throws InterruptedException {

        // wait until we have a connection
        lockTransfer.lock();
        try {
            while (!TransferService.hasConnectivity(context)) {
                Log.d(LOG_TAG, "Wait because I don't have a connection");
                conConnectivity.await();
            }
        } finally {
            lockTransfer.unlock();
        }
    }

    /**
     * Wakes every task waiting for connectivity; each one checks the state again itself.
     */
    public static void releaseConnectivityLock() {

        lockTransfer.lock();
        try {
            Log.d(LOG_TAG, "Wake up waiting connection threads");
            conConnectivity.signalAll();
        } finally {
            lockTransfer.unlock();
        }
    }

	public interface StateListener {
		void onTransferStarted(Uri uriTransfer);
		void onTransferFinished(Uri uriTransfer);
	}
}
