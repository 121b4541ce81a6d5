/*
 * Wraps another input stream so that reading from it counts as an activity on a
 * ServiceActivityRegistrar and produces periodic progress log lines. The constructor registers the
 * activity and close unregisters it, both under one key shared by every instance. The three read
 * overloads pass the number of bytes they got to logReading, which keeps a running total and a
 * byte countdown and logs through the two formatting helpers once enough time or data has passed.
 * The other InputStream methods forward to the wrapped stream unchanged.
 */
package com.obtazo.android.neroconnect.backgroundservice.httpserver;

import com.obtazo.android.webservice.ServiceActivityRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class ActivityInputStream extends InputStream {

	private static final long KB = 1024;
	private static final long MB = KB * KB;
	private static final long GB = KB * MB;

	private static final long SEC = 1000;
	private static final long MIN = 60 * SEC;
	private static final long HOUR = 60 * MIN;

	private static final Logger log = Logger.getLogger(ActivityInputStream.class.getSimpleName());

	/**
	 * The key is the class's simple name, so all instances register and unregister under the same
	 * key; WakeLockHelper compares keys against this same name.
	 */
	private static final String ACTIVITY_KEY = ActivityInputStream.class.getSimpleName();
	/**
	 * Byte budget between log lines: once more than 2 MB have been read since the last log, a new
	 * line is written as soon as 5 seconds have passed.
	 */
	private static final long COUNT_DOWN_BYTES = 2 * MB;

	private final ServiceActivityRegistrar mRegistrar;
	private final InputStream mInputStream;
	private long mLogCountDown;
	private long mActivityStartTime = System.currentTimeMillis();
	private long mReadBytes;
	private long mLogTime = System.currentTimeMillis();
	private String mLabel;

	public ActivityInputStream(final String label, final InputStream inputStream, final ServiceActivityRegistrar registrar) {
		mLabel = label;
		mRegistrar = registrar;
		registrar.registerActivity(ACTIVITY_KEY);
		mInputStream = inputStream;

		log.info("start stream activity \"" + mLabel + "\"");

		mLogCountDown = COUNT_DOWN_BYTES;
	}

	@Override
	public int available() throws IOException {
		return mInputStream.available();
	}

	@Override
	public void close() throws IOException {
		log.info("close stream activity \"" + mLabel + "\"");

		mRegistrar.unregisterActivity(ACTIVITY_KEY);
		mInputStream.close();
	}

	@Override
	public void mark(int readlimit) {
		mInputStream.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return mInputStream.markSupported();
	}

	/**
	 * Logs at most once per 5 seconds. Between 5 seconds and 5 minutes after the last log, it logs
	 * only after the countdown has gone below zero; after 5 minutes it logs regardless. Example: 3
	 * MB read 10 seconds after the last log leaves the countdown at -1 MB, so it logs and resets
	 * both the countdown and the log time.
	 */
	private void logReading(final int count) {
		mReadBytes += count;
		mLogCountDown -= count;

		// check whether to log
		long now = System.currentTimeMillis();
		if ((now - mLogTime) < 5 * SEC)
			return;
		if (((now - mLogTime) < 5 * MIN) && (mLogCountDown >= 0L))
			return;

		// Elapsed time is measured from construction, not from the last log, so each line shows
		// the cumulative total and duration.
		long timeDiff = now - mActivityStartTime;
		log.info("stream activity: " + byteSizeToString(mReadBytes) + " done in " + millisecDiffToString(timeDiff) + " for \"" + mLabel + "\"");

		mLogCountDown = COUNT_DOWN_BYTES;
		mLogTime = System.currentTimeMillis();
	}

	/**
	 * Picks the unit so that the whole part stays below 10 of the next unit and appends one
	 * truncated tenth. Example: 15000 is at least 10240, so it is shown in kB: 15000/1024 = 14 and
	 * (15000/102)%10 = 7, giving "14.7 kB". Values below 10240 print as raw bytes.
	 */
	private static String byteSizeToString(final long value) {
		StringBuffer buffer = new StringBuffer();
		if (value < (10 * KB)) {
			buffer.append(value);
			buffer.append(" bytes");
		} else if (value < (10 * MB)) {
			buffer.append(value / KB);
			buffer.append(".");
			buffer.append((value / (KB / 10)) % 10);
			buffer.append(" kB");
		} else if (value < (10 * GB)) {
			buffer.append(value / MB);
			buffer.append(".");
			buffer.append((value / (MB / 10)) % 10);
			buffer.append(" MB");
		} else {
			buffer.append(value / GB);
			buffer.append(".");
			buffer.append((value / (GB / 10)) % 10);
			buffer.append(" GB");
		}
		return buffer.toString();
	}

	/**
	 * Under 2 s the value prints as raw milliseconds, under 2 min as seconds with a tenth, and
	 * otherwise as unpadded h:m:s.t. Example: 125300 gives 0 hours, 2 minutes, 5 seconds and a
	 * tenth of 3, so "0:2:5.3".
	 */
	private static String millisecDiffToString(final long value) {
		StringBuffer buffer = new StringBuffer();
		if (value < (2 * SEC)) {
			buffer.append(value);
			buffer.append(" millisec");
		} else if (value < (2 * MIN)) {
			buffer.append(value / SEC);
			buffer.append(".");
			buffer.append((value / (SEC / 10)) % 10);
			buffer.append(" sec");
		} else {
			buffer.append(value / HOUR);
			buffer.append(":");
			buffer.append((value / MIN) % 60);
			buffer.append(":");
			buffer.append((value / SEC) % 60);
			buffer.append(".");
			buffer.append((value / (SEC / 10)) % 10);
		}
		return buffer.toString();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// At end of stream, -1 is counted as zero bytes but still goes through logReading, so a
		// log line can still fire; the caller gets the original count back.
		int count = mInputStream.read(buffer, offset, length);
		logReading(count < 0 ? 0 : count);
		return count;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int count = mInputStream.read(buffer);
		logReading(count < 0 ? 0 : count);
		return count;
	}

	@Override
	public int read() throws IOException {
		int count = mInputStream.read();
		// a single read returns the byte value, not a count
		logReading(count < 0 ? 0 : 1);
		return count;
	}

	@Override
	public synchronized void reset() throws IOException {
		mInputStream.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return mInputStream.skip(byteCount);
	}

}
