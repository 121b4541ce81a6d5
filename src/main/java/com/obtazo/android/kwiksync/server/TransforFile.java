/*
 * Receives one file in chunks on the server side. createFile makes the parent folders and the
 * file, then opens it read-write; each copyData2File call writes a buffer at the current file
 * position and adds its length to a running count. When the count equals the expected size, the
 * listener is told and the file is closed. createFile must run before copyData2File, which relies
 * on the file and stream it sets.
 */
package com.obtazo.android.kwiksync.server;

import com.obtazo.android.kwiksync.exception.WifiSyncException;
import com.obtazo.android.kwiksync.exception.WifiSyncServerResultCode;
import com.obtazo.android.kwiksync.utils.PathUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * transfer file.
 *
 */
public class TransforFile {

	RandomAccessFile mRandomAccFile;
	File mFile;
	private String mFilePath;
	long mSize = 0;
	int mTid;
	int mServerId;
	/**
	 * Bytes counted so far. The file is finished only when this equals mSize exactly: with size 10
	 * and chunks of 4 and 6, the second call finishes it.
	 */
	int mOffset = 0;
	OnFileTransforFinish mListener;

	public TransforFile (int serverId, int tid, String path, long size) {
		mFilePath = path;
		mSize = size;
		mServerId = serverId;
		mTid = tid;
	}
	public void setOnFileTransforFinish(OnFileTransforFinish listener) {
		mListener = listener;
	}
	public void createFile() throws WifiSyncException {
		// With no path, nothing is created or opened.
		if(mFilePath == null)
			return;

		String fold = PathUtil.getParent(mFilePath);
		File file = new File (fold);
		if(!file.exists()) {
			file.mkdirs();
		}
		mFile = new File(mFilePath);
		if(!mFile.exists()) {
			try {
				mFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				throw new WifiSyncException(WifiSyncServerResultCode.ERROR_FILE_CREATE_FAIL, e.toString(), e);
			}
		}

		try {
			mRandomAccFile = new RandomAccessFile(mFile, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_FILE_CREATE_FAIL, e.toString(), e);
		}
	}
	public int getServerId() {
		return mServerId;
	}
	public void setServerId(int sid) {
		this.mServerId = sid;
	}
	public int getTid() {
		return mTid;
	}
	public void setTid(int tid) {
		this.mTid = tid;
	}

	public void copyData2File(long offset, int length, byte[] buffer)	throws WifiSyncException {

		if(!mFile.exists()) {
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_FILE_NOT_EXIST);
		}

		if(mRandomAccFile == null) {
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_FILE_IOEXCEPTION);
		}

		try {
			// data is appended sequentially; the offset argument is not used
			mRandomAccFile.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_FILE_IOEXCEPTION, e.toString(), e);
		} finally {
			// This runs in finally, so the length is counted even when the write threw.
			mOffset+=length;
			if(mOffset ==mSize) {
				if(mListener != null) {
					// The listener is called before the stream is closed.
					mListener.onFileTransforFinish(mServerId, mTid, mFilePath);
				}
				try {
					mRandomAccFile.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new WifiSyncException(WifiSyncServerResultCode.ERROR_FILE_IOEXCEPTION, e.toString(), e);
				}
			}
		}
	}
}
