package com.obtazo.android.webdavbrowser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Pass-through stream that reports the running byte total to a listener every lThreshold bytes,
 * and checks for thread interruption on each successful read or skip.
 */
public class CallbackInputStream extends InputStream {
	
	public interface InputStreamListener {
		public void onBytesRead(long lBytes) throws InterruptedIOException;
	}

	private InputStream inputWrapped = null;
	private InputStreamListener listener = null;
	private long lThreshold = 0;
	
	private long lBytesCurrent = 0;
	private long lBytesLast = 0;
	private long lByteOffset = 0;
	
	/**
	 * Ctor to wrap the given inputstream, with a given callback listener, when
	 * lThreshold bytes were read, when lBytesOffset bytes were already read in
	 * Ctor execution.
	 * 
	 * @param input stream to wrap
	 * @param listener target listener instance
	 * @param lThreshold each of how many bytes listener should be notified,
	 *                   e.g. use 1 to be notified on each SINGLE byte read 
	 * @param lBytesOffset number of bytes until now we're in processing
	 */
	public CallbackInputStream(InputStream input,
							   InputStreamListener listener,
							   long lThreshold,
							   long lBytesOffset) {
		
		inputWrapped = input;
		this.listener = listener;
		this.lThreshold = lThreshold;
		this.lByteOffset = lBytesOffset;
	}

	public CallbackInputStream(InputStream input,
							   InputStreamListener listener) {
		this(input, listener, 1024, 0);
	}

	public CallbackInputStream(InputStream input,
							   InputStreamListener listener,
							   long threshold) {
		this(input, listener, threshold, 0);
	}
	
	@Override
	public int available() throws IOException {
		return inputWrapped.available();
	}

	@Override
	public void close() throws IOException {
		// Reports the last partial chunk that stayed below the threshold, so the listener sees the
		// final total. Nothing is sent if the last threshold report already covered every byte.
		if (lBytesCurrent != lBytesLast) {
			
			if (listener != null) {
				listener.onBytesRead(lBytesCurrent + lByteOffset);
				listener = null;
			}
			
			lBytesLast = lBytesCurrent;
		}
		
		inputWrapped.close();
	}

	@Override
	@SuppressWarnings("unused")
	public void mark(int readlimit) { }

	@Override
	public boolean markSupported() { return false; }

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int result = inputWrapped.read(buffer, byteOffset, byteCount);
		// End of stream (-1) is not counted. A 0-byte read still runs the interrupt check.
		if (result >= 0)
			this.increaseCounter(result);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] buffer) throws IOException {
		int result = inputWrapped.read(buffer);
		if (result >= 0)
			this.increaseCounter(result);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public synchronized void reset() throws IOException {
		super.reset();
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long byteCount) throws IOException {
		long result = inputWrapped.skip(byteCount);
		if (result >= 0)
			this.increaseCounter(result);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		int result = inputWrapped.read();
		if (result >= 0)
			this.increaseCounter(1);
		return result;
	}
	
	/**
	 * Example: threshold 1024, offset 500, reads of 600 then 600 bytes. The first read sends
	 * nothing (600 < 1024). The second sends 1700 (1200 + 500) and sets lBytesLast to 1200. A
	 * threshold of 0 or less reports on every call.
	 */
	private void increaseCounter(long byteCount) throws InterruptedIOException {
		
		// Checked before counting, so a read that already filled the caller's buffer still throws
		// and its bytes are not counted.
		if (Thread.currentThread().isInterrupted())
			throw new InterruptedIOException("Streaming thread was interrupted");
		
		lBytesCurrent += byteCount;

		// Compares bytes since the last report, not the total, so reports stay lThreshold apart
		// even when reads are uneven.
		if (lBytesCurrent - lBytesLast >= lThreshold) {
			
			if (listener != null) {
				listener.onBytesRead(lBytesCurrent + lByteOffset);
			}
			
			lBytesLast = lBytesCurrent;
		}
	}
	
}
