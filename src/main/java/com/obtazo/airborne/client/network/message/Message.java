package com.obtazo.airborne.client.network.message;

import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a message transported over the network
 */
public abstract class Message implements Comparable<Message>{

    /**
     * Header layout is 40 bytes of client id, then 4-byte ints for type, version and size.
     * readBuffer only accepts messages whose version equals this value.
     */
    private static final int VERSION = 1;
    private static AtomicInteger SequenceNumber = new AtomicInteger();

    private MessageType mType;
    private MessagePriority mPriority;
    private boolean mRestricted;
    /**
     * The counter is shared by all messages, so later-created messages get larger numbers.
     * compareTo uses it to break ties.
     */
    private final int mSeqNo = SequenceNumber.incrementAndGet();

    private byte[] mClientId;

    /**
     * Creates a new {@link Message} of the specified type with the specified {@link MessagePriority};
     * @param type Defines the type of {@link Message};
     * @param prio The priority of this message
     */
    Message(MessageType type, MessagePriority prio) {
        mType = type;
        mPriority = prio;
        mRestricted = false;
    }

    /**
     * @return The type of this message
     */
    public final MessageType getType() {return mType;}

    /**
     * @return The sequence number of this message
     */
    public final int getSequenceNo() {return mSeqNo;}

    /**
     * @return <code>true</code> if this message needs host restriction check or <code>false</code> otherwise
     */
    public final boolean isRestricted() {return mRestricted;}


    @Override
    public int compareTo(Message o) {
        // Same priority: order by sequence number, otherwise by priority index
        return mPriority == o.mPriority ? mSeqNo - o.mSeqNo : mPriority.index() - o.mPriority.index();
    }

    /**
     * Configures the client id of this message
     * @param clientId The client id
     */
    public void setClientId(String clientId) {
        // The id is truncated or zero-padded to exactly 40 bytes to fit the fixed header field.
        // For example, a 10-byte id gets 30 trailing zero bytes. A null id throws
        // NullPointerException.
        mClientId = Arrays.copyOf(clientId.getBytes(), 40);
    }

    /**
     * Marks this message requires host restriction checks
     * @param restricted <code>true</code> to require check or <code>false</code> otherwise
     */
    public void setRestricted(boolean restricted) {
        mRestricted = restricted;
    }

    /**
     * Write message to provided buffer
     * @param buffer Buffer to write into
     * @return The amount of written byte
     */
    public final int writeBuffer(ByteBuffer buffer) {
        writeHeader(buffer);
        write(buffer);
        return finishMessage(buffer);
    }

    /**
     * Create message instance from provided buffer
     * @param buffer Message to read from
     * @return The constructed Message, or <code>null</code> if the message is not supported or incomplete
     * @throws BufferUnderflowException When the buffer holds less than a message header
     */
    public static Message readBuffer(ByteBuffer buffer) throws  BufferUnderflowException {
        // 52 = 40 (client id) + 4 (type) + 4 (version) + 4 (size), the fixed header length.
        if (buffer.remaining() < 52) {
            throw new BufferUnderflowException();
        }
        Message retVal = null;
        MessageHeader header = MessageHeader.read(buffer);
        // The size field counts the header too, so the body needs size - 52 bytes. A wrong
        // version, a short body or an unknown type yields null.
        if (header.getVersion() == VERSION && header.getSize() - 52 <= buffer.remaining()) {
            switch (header.getType()) {
                case HELLO:
                    retVal = new HelloMessage(header, buffer);
                    break;
                case TEXT:
                    retVal = new TextMessage(header, buffer);
                    break;
                case TRANSFER_REQ:
                    retVal = new TransferRequestMessage(header, buffer);
                    break;
                case TRANSFER_DATA:
                    retVal = new TransferDataMessage(header, buffer);
                    break;
                case TRANSFER_ACK:
                    retVal = new TransferAckMessage(header, buffer);
                    Log.d("MSG", "<- ACK :" + ((TransferAckMessage)retVal).getCookie());
                    break;
                case TRANSFER_CANCEL:
                    retVal = new TransferCancelMessage(header, buffer);
                    break;
                case STARTAPP_ACK:
                    retVal = new StartApplicationAckMessage(header, buffer);
                    break;
                case CHECKAPP_ACK:
                    retVal = new CheckApplicationAckMessage(header, buffer);
                    break;
                default:
                    break;
            }
        }

        return retVal;
    }

    /**
     * Writes the data of this message to the buffer
     * @param buffer Message to write into
     */
    protected abstract void write(ByteBuffer buffer);

    private void writeHeader(ByteBuffer buffer) {
        // setClientId must have been called first, or put throws NullPointerException.
        buffer.put(mClientId, 0, 40);
        buffer.putInt(mType.index());
        buffer.putInt(VERSION);
        // Size placeholder, filled in by finishMessage
        buffer.mark();
        buffer.putInt(0);
    }
    private int finishMessage(ByteBuffer buffer) {
        int size = buffer.position();
        // This goes back to the mark set before the size placeholder. The size is the absolute
        // position, so it equals the message length only when writing started at position 0.
        buffer.reset();
        buffer.putInt(size);
        buffer.position(size);

        return size;
    }
}
