/*
 * Tracks one outgoing item: its name, MIME type, declared size, byte offset and state. Data comes
 * from a file that open() opens lazily or from a byte array wrapped at construction. readChunk
 * advances the offset and moves the state to FINISHED once the offset equals the declared size. An
 * early end of stream or a read error moves it to ABORTED instead, and each of these outcomes
 * closes the stream.
 */
package com.obtazo.airborne.client.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Internal Transfer state machine class
 */
final class Transfer implements Serializable {

    public Transfer(File file, String object, String mimeType, long fileSize) {
        mObject = object;
        mMimeType = mimeType;
        mSize = fileSize;
        mFile = file;
        mState = TransferState.WAITING;
        mOffset = 0;
    }
    
    /**
     * No file is kept, so open() finds the stream already present and succeeds without touching
     * the file system.
     */
    public Transfer(byte[] bytes, String object, String mimeType, long fileSize) {
        mObject = object;
        mMimeType = mimeType;
        mSize = fileSize;
        mState = TransferState.WAITING;
        mOffset = 0;
        mInputStream = new BufferedInputStream(new ByteArrayInputStream(bytes));
    }
    
    public int getId() {
        return mId;
    }

    public String getObject() {
        return mObject;
    }
    
    public String getMimeType() {
        return mMimeType;
    }
    
    public long getSize() {
        return mSize;
    }
    
    File getFile() {
        return mFile;
    }
    
    TransferState getState() {
        return mState;
    }
    
    void setState(TransferState state) {
        mState = state;
    }
    
    long getOffset() {
        return mOffset;
    }
    
    /**
     * Returns false only when the file cannot be found; a byte-array source or an already open
     * stream counts as success.
     */
    public boolean open() {
        boolean result = false;
        try {
            if (mInputStream == null) {
                mInputStream = new BufferedInputStream(new FileInputStream(mFile));
            }
            result = true;
        } catch (FileNotFoundException e) {
        }
        return result;
	}

	public void close() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStream = null;
        }
	}

	/**
	 * Sets the offset to the count skip actually passed rather than adding to it, so it expects a
	 * fresh stream at position 0; skip may pass fewer bytes, e.g. 600 of a requested 1000 on a
	 * 600-byte source. Without a stream the offset is returned unchanged.
	 */
	public long SetOffset(long offset) {
        if (mInputStream != null) {
            try {
                mOffset = mInputStream.skip(offset);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		return mOffset;
	}

	/**
	 * Returns the byte count read, or -1 at end of stream or with no open stream. Size 100 and a
	 * 64511-byte buffer give one read of 100, offset 100, state FINISHED. The size check runs
	 * last, so an empty source of size 0 ends FINISHED, not ABORTED.
	 */
	public int readChunk(byte buffer[]) {

        int bytes = -1;

        if (mInputStream != null) {

            try {
                bytes = mInputStream.read(buffer);
                if (bytes > 0) {
                    mOffset += bytes;
                } else if (bytes < 0) {
                    close();
                    mState = TransferState.ABORTED;
                }
            } catch (IOException e) {
                close();
                mState = TransferState.ABORTED;
            }

            if (mOffset == mSize) {
                close();
                mState = TransferState.FINISHED;
            }
        }

        return bytes;
	}

    private int mId;
	private String mObject;
	private String mMimeType;
	private long mSize;
	private File mFile;
	private InputStream mInputStream;
	private TransferState mState;
	private	long mOffset;
	
    private static AtomicInteger CurrentTransferId = new AtomicInteger();
    
	{
	    // Instance initializers run on every construction, so ids start at 0 and rise by one per
	    // Transfer in this process.
	    mId = CurrentTransferId.getAndIncrement();
	}

    private static final long serialVersionUID = 4285340666876112765L;
}
