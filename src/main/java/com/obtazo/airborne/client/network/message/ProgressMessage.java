package com.obtazo.airborne.client.network.message;

import java.nio.ByteBuffer;

/**
 * Progress of the outgoing transfers, made by the transfer service for the local observers:
 * id, range min..max (bytes announced) and progress (bytes sent). Body: int id, long min, long
 * max, long progress.
 */
public class ProgressMessage extends Message {

    private final int mId;
    private final long mMin;
    private final long mMax;
    private final long mProgress;

    public ProgressMessage(int id, long min, long max, long progress) {
        super(MessageType.PROGRESS, MessagePriority.NORMAL);
        mId = id;
        mMin = min;
        mMax = max;
        mProgress = progress;
    }

    public int getId() {
        return mId;
    }

    public long getMin() {
        return mMin;
    }

    public long getMax() {
        return mMax;
    }

    public long getProgress() {
        return mProgress;
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mId);
        buffer.putLong(mMin);
        buffer.putLong(mMax);
        buffer.putLong(mProgress);
    }
}
