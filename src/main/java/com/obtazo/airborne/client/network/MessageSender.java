/*
 * Sends client messages to the server socket on one of two paths. Messages passed to send wait in
 * a priority queue that run drains on this thread. trySendBlocking writes on the caller's thread
 * instead. Both paths hold mWriteLock while writing, because they share the one encode buffer. A
 * write only goes out after setChannel and setClientId have both been given non-null values.
 * terminate stops the loop, and messages still queued at that point are dropped.
 */
package com.obtazo.airborne.client.network;

import android.util.Log;

import com.obtazo.airborne.client.network.message.Message;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Writes messages to the server channel: queued ones in priority order on this thread, and
 * trySendBlocking ones on the caller's thread. Every message gets the client id in its header.
 */
public class MessageSender extends Thread {

    private final PriorityBlockingQueue<Message> mQueue = new PriorityBlockingQueue<Message>();
    private final ReentrantLock mWriteLock = new ReentrantLock();
    /**
     * Starts at 65 KiB and doubles each time a message does not fit. The larger buffer is kept for
     * later messages. It is only touched while mWriteLock is held.
     */
    private ByteBuffer mBuffer = ByteBuffer.allocate(64 * 1024 + 1024);
    private volatile SocketChannel mChannel;
    private volatile String mClientId;
    private volatile boolean mTerminated = false;

    public MessageSender(ABConnection parent) {
        super("Message Sender");
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public void setChannel(SocketChannel channel) {
        mChannel = channel;
    }

    public void send(Message message) {
        mQueue.add(message);
    }

    /**
     * Writes the message now, waiting at most the given seconds for the channel; true once written.
     */
    public boolean trySendBlocking(Message message, int seconds) {
        try {
            // Waits while the sender thread is mid-write. Returns false on timeout, and also when
            // interrupted while waiting.
            if (!mWriteLock.tryLock(seconds, TimeUnit.SECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            return false;
        }
        try {
            return write(message);
        } finally {
            mWriteLock.unlock();
        }
    }

    public void terminate() {
        mTerminated = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!mTerminated) {
            Message message;
            try {
                // The 500 ms timeout makes the loop recheck mTerminated at least twice a second.
                // The interrupt from terminate wakes it at once, and continue goes back to that
                // check.
                message = mQueue.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                continue;
            }
            if (message != null) {
                mWriteLock.lock();
                try {
                    write(message);
                } finally {
                    mWriteLock.unlock();
                }
            }
        }
        // Anything left in the queue after terminate is discarded unsent.
        mQueue.clear();
    }

    private boolean write(Message message) {
        SocketChannel channel = mChannel;
        // The run loop ignores this false, so a message it dequeues before the channel or client
        // id is set is lost.
        if (channel == null || mClientId == null) {
            return false;
        }
        message.setClientId(mClientId);
        // Re-encodes from an empty buffer after each overflow. For example, a 100 KiB message
        // fails at 65 KiB and then fits at 130 KiB.
        while (true) {
            try {
                mBuffer.clear();
                message.writeBuffer(mBuffer);
                break;
            } catch (BufferOverflowException e) {
                mBuffer = ByteBuffer.allocate(mBuffer.capacity() * 2);
            }
        }
        // Sets the limit to the encoded length and the position to 0, so only the encoded bytes
        // are written.
        mBuffer.flip();
        try {
            // A single channel write may take fewer bytes than remain, so it loops until the
            // buffer is drained.
            while (mBuffer.hasRemaining()) {
                channel.write(mBuffer);
            }
            return true;
        } catch (IOException e) {
            Log.w("MessageSender", "send failed: " + e);
            return false;
        }
    }
}
