/*
 * Asks the media scanner to index a list of paths one at a time and collects each path's resulting
 * content URI. scan connects and then blocks the calling thread on this object's monitor. The
 * callbacks form a chain: connection, scanNext, scanFile, onScanCompleted, and scanNext again.
 * When the index passes the end, scanNext disconnects, sets mDone and wakes scan.
 */
package com.obtazo.android.neroconnect.filehelper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;

public class SimpleScannerHelper implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mConn;
    private String[] mPath;
    private int current;
    private Context mContext;
    private HashMap<String, Uri> mUriMap;
    private boolean mDone;

    public SimpleScannerHelper(Context ctx, String[] paths) {
        mUriMap = new HashMap<String, Uri>();
        mContext = ctx;
        mPath = paths;
        current = 0;
    }

    public HashMap<String, Uri> scan() throws InterruptedException {
        mConn = new MediaScannerConnection(mContext, this);
        mConn.connect();
        synchronized (this) {
            // The loop tolerates spurious wakeups and a completion that happens before wait is
            // reached.
            while (!mDone) {
                this.wait();
            }
        }
        return mUriMap;
    }

    @Override
    public void onMediaScannerConnected() {
        scanNext();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        mUriMap.put(path, uri);
        scanNext();
    }

    private void scanNext() {
        // An empty path array finishes immediately on connection, returning an empty map.
        if (mPath.length <= current) {
            // already done
            mConn.disconnect();
            synchronized (this) {
                mDone = true;
                this.notify();
            }
        } else {
            String path = mPath[current++];
            File f = new File(path);
            // The MIME type is guessed from the file URI's extension.
            String subType = URLConnection.guessContentTypeFromName(Uri.fromFile(f).toString());
            mConn.scanFile(path, subType);
        }
    }
}
