/*
 * Downloads a WebDAV resource into a hidden ".part" file next to the local target, then moves it
 * to the target name. The base TransferTask calls the steps in order. checkMountState blocks on
 * the shared lock until download storage is available. getStartPosition resumes from the part
 * file's length, and getInputStream opens the remote stream at that offset. transferStream then
 * appends and renames, and postTransfer has the media scanner index the file. On cancel,
 * deleteTarget removes only the part file.
 */
package com.obtazo.android.webdavbrowser;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.googlecode.sardine.DavResource;
import com.googlecode.sardine.Sardine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.locks.Condition;

/**
 * Download task implements the TransferTask handling the download specials
 */
class TransferTaskDownload extends TransferTask {

    /**
     * Condition to handle the download storage mount state against the download thread
     */
    protected final static Condition conStorageMountedDownload = lockTransfer.newCondition();

	public TransferTaskDownload(TransferService service, Handler handler, Uri uriTransferContent, StateListener listener) {
		super(service, handler, uriTransferContent, listener);
	}
	
	@Override
	protected long getTotalSize(Uri uriSource) throws IOException {
		
		long lSize = 0;
		Sardine sardineClient = getSardine();		
		
		if(sardineClient != null) {
		    // The size comes from the first resource returned for the source. It stays 0 when
		    // there is no client or no resource, and the base stores that 0 as size_total.
		    List<DavResource> resources = sardineClient.getResources(uriSource.toString(), null);
		    if(resources != null && resources.size() > 0) {
		        DavResource resource = resources.get(0);
		        lSize = resource.getContentLength();
		    }
		}
		
		return lSize;
	}

    @Override
    protected long getStartPosition(Uri uriTarget) {
        // The length of the part file is the resume offset. For example, 4096 bytes already on
        // disk makes the download request data from byte 4096 and append to it.
        File target = getTempFile(new File(uriTarget.getPath()));
        return  target.length();
    }

    @Override
	protected boolean createTargetDirectories(Uri uriTarget) {
		
		boolean iTargetDirExists = true;
		
		File target = new File(uriTarget.getPath());
		File targetDir = target.getParentFile();
		
		// Returns true when there is no parent or it already exists. If mkdirs fails, the base
		// closes the stream and ends the transfer as canceled (status 6).
		if(targetDir != null && !targetDir.exists()) {
			iTargetDirExists = targetDir.mkdirs();
		}		
		
		return iTargetDirExists;
	}

	@Override
	protected InputStream getInputStream(Uri uriSource, long start) throws IOException {

		InputStream streamInput = null;
		Sardine sardineClient = getSardine();
		
		if(sardineClient != null) {
			streamInput = sardineClient.getInputStream(uriSource.toString(), start);
		}
		
		return streamInput;

	}

	@Override
	protected void transferStream(InputStream streamSource, Uri uriTarget, long lSizeSaved, long lSizeTotal)
			throws IOException {

		File target = new File(uriTarget.getPath());
        File targetTemp = getTempFile(target);

		// Appends only when resuming. A start from 0 truncates any stale part file so old bytes
		// are not kept in front of the new data.
		FileOutputStream streamOutput = new FileOutputStream(targetTemp, lSizeSaved > 0);
		
		byte[] mBuffer = new byte[BUFFER_SIZE];
		int iCount;
		try {
			while ((iCount = streamSource.read(mBuffer)) != -1) {
				streamOutput.write(mBuffer, 0, iCount);
			}
		} finally {
			streamOutput.close();
		}

        // if the target already exists, we delete it before the move
        if(target.exists()) {
            target.delete();
        }

		// The target gets its real name only after the whole stream was read. An interrupted read
		// leaves the part file in place for a later resume.
		targetTemp.renameTo(target);

	}

	@Override
	protected void postTransfer(Uri uriSource, Uri uriTarget) throws IOException {
        File target = new File(uriTarget.getPath());
		MediaFileHelper.triggerMediaScannerFor(context.getApplicationContext(), target.getAbsolutePath());
	}

    @Override
    protected void deleteTarget(Uri uriTarget) throws IOException {
        getTempFile(new File(uriTarget.getPath())).delete();
    }

    @Override
    protected void checkMountState() throws InterruptedException {

        // wait until the download storage is mounted
        lockTransfer.lock();
        try {
            // Rechecks after every wake, because signalAll wakes all waiting downloads even when
            // storage may still be unavailable.
            while (!TransferManager.isDownloadTargetAvailable()) {
                Log.d(LOG_TAG, "Wait because download storage is not mounted");
                conStorageMountedDownload.await();
            }
        } finally {
            lockTransfer.unlock();
        }
    }

    public static void releaseMountLock() {

        lockTransfer.lock();
        try {
            Log.d(LOG_TAG, "Wake up waiting download threads");
            conStorageMountedDownload.signalAll();
        } finally {
            lockTransfer.unlock();
        }
    }

    private File getTempFile(File target) {
        // For example, /sdcard/a/b.mp3 maps to /sdcard/a/.b.mp3.part.
        return new File(target.getParentFile(), "." + target.getName() + ".part");
    }
}
