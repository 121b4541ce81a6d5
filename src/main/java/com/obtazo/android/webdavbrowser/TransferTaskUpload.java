package com.obtazo.android.webdavbrowser;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.util.SardineException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;

/**
 * Upload task implements the TransferTask handling the upload specials
 */
class TransferTaskUpload extends TransferTask {

    /**
     * Condition to handle the upload storage mount state against the upload thread
     */
    protected final static Condition conStorageMountedUpload = lockTransfer.newCondition();

	public TransferTaskUpload(TransferService service, Handler handler, Uri uriTransferContent, StateListener listener) {
		super(service, handler, uriTransferContent, listener);
	}
	
	/**
	 * 0 when the local source file does not exist.
	 */
	@Override
	protected long getTotalSize(Uri uriSource) throws IOException {
		
		long lSize = 0;		
		File source = new File(uriSource.getPath());
		
		if(source.exists()) {
			lSize = source.length();	
		}
		
		return lSize;
	}

    /**
     * Returns true whenever it does not throw, also when there is no client. Example: for a target
     * at /a/b/c.txt it creates /a and then /a/b.
     */
    @Override
    protected boolean createTargetDirectories(Uri uriTarget) throws IOException {
        boolean iTargetExists = false;

        Uri uriTargetParent = getParentUri(uriTarget);
        Sardine sardineClient = getSardine();

        if (sardineClient != null) {

            iTargetExists = sardineClient.exists(uriTargetParent.toString());

            if(!iTargetExists) {
                // if the parent path does not exist, we create it step by step, starting from the root
                List<String> listSegments = uriTargetParent.getPathSegments();

                Uri.Builder mUriBuilder = new Uri.Builder();
                mUriBuilder.scheme(uriTargetParent.getScheme())
                        .authority(uriTargetParent.getAuthority());

                for(String strSegment : listSegments) {
                    mUriBuilder.appendPath(strSegment);
                    String strDirectory = mUriBuilder.build().toString();
                    try {
                        sardineClient.createDirectory(strDirectory);
                    } catch (SardineException e) {
                        // 405 is treated as "already exists", so an existing intermediate level
                        // does not stop creating the levels below it.
                        if(e.getStatusCode() != 405) {
                            // in case we get an error that is not the directory already exists error code,
                            // we rethrow and the caller will terminate that transfer
                            // if the directory already exists, we will (almost) silently ignore this error
                            // code and hope we can handle the following error states during transfer
                            throw e;
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
	protected InputStream getInputStream(Uri uriSource, long start) throws IOException {
		// The start offset is ignored; with getStartPosition returning 0, an upload always
		// restarts from byte 0.
		File source = new File(uriSource.getPath());
		return new FileInputStream(source);
	}

	@Override
	protected void transferStream(InputStream streamSource, Uri uriTarget, long lSizeSaved, long lSizeTotal)
			throws IOException {
		
		Sardine sardineClient = getSardine();
		
		if(sardineClient != null) {		
			// The stored total size is passed as the content length, so it must match the file
			// length.
			sardineClient.put(uriTarget.toString(), streamSource, lSizeTotal);
		}		
	}

	@Override
	protected void postTransfer(Uri uriSource, Uri uriTarget) throws IOException {
		
		// Properties are only set when the helper returns a non-empty map.
		Map<String, String> mWebDavProps = null;
		MediaFileHelper mediaHelper = new MediaFileHelper(context, uriSource);
        mWebDavProps = mediaHelper.getWebDavProperties();

		if(mWebDavProps != null) {
		    Sardine sardineClient = getSardine();			
		    if(sardineClient != null && !mWebDavProps.isEmpty()) {    
		    	sardineClient.setCustomProps(uriTarget.toString(), "NC=http://www.vendor.example/vendorconnect", mWebDavProps, null);
		    }
		}
	}

    /**
     * A SardineException is logged here; other IOExceptions reach onCancel, which logs them.
     */
    @Override
    protected void deleteTarget(Uri uriTarget) throws IOException {
        Sardine sardineClient = getSardine();
        try {
            sardineClient.delete(uriTarget.toString());
        } catch (SardineException e) {
            Log.w(LOG_TAG, "Could not delete " + uriTarget, e);
        }
    }

    /**
     * Always 0, so a resumed upload starts over.
     */
    @Override
    protected long getStartPosition(Uri uriTarget) {
        // not used in upload
        return 0;
    }

    @Override
    protected void checkMountState() throws InterruptedException {
        // wait until the upload storage is mounted
        lockTransfer.lock();
        try {
            while (!TransferManager.isUploadSourceAvailable()) {
                Log.d(LOG_TAG, "Wait because upload storage is not mounted");
                conStorageMountedUpload.await();
            }
        } finally {
            lockTransfer.unlock();
        }
    }

    /**
     * Wakes every upload waiting for storage; each one checks again itself.
     */
    public static void releaseMountLock() {

        lockTransfer.lock();
        try {
            Log.d(LOG_TAG, "Wake up waiting upload threads");
            conStorageMountedUpload.signalAll();
        } finally {
            lockTransfer.unlock();
        }
    }

    private Uri getParentUri(Uri uriTarget) {
        File source = new File(uriTarget.getPath());
        Uri.Builder mUriBuilder = new Uri.Builder();
        mUriBuilder.scheme(uriTarget.getScheme()).
        authority(uriTarget.getAuthority()).
        path(source.getParent());
        return mUriBuilder.build();
    }
}
