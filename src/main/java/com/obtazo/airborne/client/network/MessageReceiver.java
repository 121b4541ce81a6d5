/*
 * Runs as a thread that reads framed messages from the server channel, parses them with
 * Message.readBuffer and dispatches them to observers. Observers are kept in a copy-on-write list,
 * typed ones held strongly and all-type ones weakly, and each is found again by a cookie.
 * setChannel must be called before start. terminate sets a flag and interrupts, so the error that
 * follows ends the loop without disconnecting the parent.
 */
package com.obtazo.airborne.client.network;

import android.util.Log;

import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageHeader;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.ProgressMessage;

import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads framed messages from the server channel and hands each to the observers: those registered
 * for all types (held weakly) and those registered for its type. A frame of an unknown type is
 * skipped; end of stream or a broken frame disconnects.
 */
public class MessageReceiver extends Thread {

    /**
     * The size field counts the whole frame including this header, so any size below 52 is
     * invalid.
     */
    private static final int HEADER_SIZE = 52;
    /**
     * 16 MiB cap, so a corrupt size cannot force a huge allocation.
     */
    private static final int MAX_MESSAGE_SIZE = 16 * 1024 * 1024;
    /**
     * Static, so cookies stay unique across every receiver in the process.
     */
    private static final AtomicInteger NextCookie = new AtomicInteger(1);

    private static final class Observer {
        final int cookie;
        final MessageType type;
        final WeakReference<MessageReceived> weak;
        final MessageReceived strong;

        Observer(int cookie, MessageType type, WeakReference<MessageReceived> weak, MessageReceived strong) {
            this.cookie = cookie;
            this.type = type;
            this.weak = weak;
            this.strong = strong;
        }

        /**
         * Typed observers are held strongly; all-type observers may have been collected and then
         * yield null.
         */
        MessageReceived get() {
            return strong != null ? strong : weak.get();
        }
    }

    private final ABConnection mParent;
    private final CopyOnWriteArrayList<Observer> mObservers = new CopyOnWriteArrayList<Observer>();
    /**
     * volatile because it is set from another thread than the one that reads it in run.
     */
    private volatile SocketChannel mChannel;
    private volatile int mServerId;
    private volatile boolean mTerminated = false;

    public MessageReceiver(ABConnection parent) {
        super("Message Receiver");
        mParent = parent;
    }

    public void setServerId(int serverId) {
        mServerId = serverId;
    }

    public void setChannel(SocketChannel channel) {
        mChannel = channel;
    }

    public int registerNotify(WeakReference<MessageReceived> observer) {
        int cookie = NextCookie.getAndIncrement();
        mObservers.add(new Observer(cookie, null, observer, null));
        return cookie;
    }

    public int registerNotify(MessageType type, MessageReceived observer) {
        int cookie = NextCookie.getAndIncrement();
        mObservers.add(new Observer(cookie, type, null, observer));
        return cookie;
    }

    /**
     * Removing while iterating is allowed because the CopyOnWriteArrayList iterator walks a
     * snapshot.
     */
    public void unregisterNotify(int cookie) {
        for (Observer o : mObservers) {
            if (o.cookie == cookie) {
                mObservers.remove(o);
            }
        }
    }

    /**
     * The type must match too; all-type registrations have a null type.
     */
    public void unregisterNotify(MessageType type, int cookie) {
        for (Observer o : mObservers) {
            if (o.cookie == cookie && o.type == type) {
                mObservers.remove(o);
            }
        }
    }

    /**
     * Hands a progress report of the transfer service to the observers, as if it had been received.
     */
    public void notifyProgress(ProgressMessage message) {
        // Runs on the caller's thread, not on the receiver thread.
        dispatch(MessageType.PROGRESS, message);
    }

    public void terminate() {
        mTerminated = true;
        interrupt();
    }

    @Override
    public void run() {
        // One header buffer is reused for every frame.
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
        try {
            while (!mTerminated) {
                header.clear();
                readFully(header);
                header.flip();
                // Parsing a duplicate leaves the header buffer's position at zero, so the put at
                // the frame step copies all 52 bytes.
                MessageHeader h = MessageHeader.read(header.duplicate());
                int size = h.getSize();
                if (size < HEADER_SIZE || size > MAX_MESSAGE_SIZE) {
                    throw new IOException("Invalid message size: " + size);
                }
                ByteBuffer frame = ByteBuffer.allocate(size);
                // The frame starts with the header bytes, then reads the rest; for example size 60
                // reads 8 more bytes.
                frame.put(header);
                readFully(frame);
                frame.flip();
                // An unknown type is skipped only after its body is consumed, so the stream stays
                // aligned on the next header.
                if (h.getType() == null) {
                    continue;
                }
                Message message = Message.readBuffer(frame);
                if (message != null) {
                    dispatch(message.getType(), message);
                }
            }
        } catch (IOException e) {
            // After terminate the exit is silent; otherwise a closed or broken stream disconnects
            // the parent connection.
            if (!mTerminated) {
                Log.d("MessageReceiver", "connection closed: " + e);
                mParent.Disconnect();
            }
        } catch (RuntimeException e) {
            if (!mTerminated) {
                Log.e("MessageReceiver", "bad message", e);
                mParent.Disconnect();
            }
        }
    }

    private void readFully(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            // A negative read count means end of stream, which is turned into an EOFException.
            if (mChannel.read(buffer) < 0) {
                throw new EOFException();
            }
        }
    }

    private void dispatch(MessageType type, Message message) {
        for (Observer o : mObservers) {
            if (o.type == null || o.type == type) {
                // A collected weak observer is skipped but stays registered.
                MessageReceived observer = o.get();
                if (observer != null) {
                    observer.onMessageReceived(mServerId, type, message);
                }
            }
        }
    }
}
