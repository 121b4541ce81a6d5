/*
 * Sends queued transfers to peers from one background thread, paced by acknowledgements from those
 * peers. startTransfer queues a (connection id, Transfer) pair in WAITING. The thread sends a
 * request and parks the pair as WAIT_FOR_ACK, and onMessageReceived matches the returned cookie to
 * the transfer id and sets TRANSFERRING, FINISHED or ABORTED. The thread then sends one chunk per
 * pass and requeues the pair until it finishes or aborts and is dropped. mLock guards the queue
 * and progress counters and signals mStateChanged on each add; the service's own monitor guards
 * the connection registry.
 */
package com.obtazo.airborne.client.network;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.obtazo.airborne.client.network.message.HashType;
import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.ProgressMessage;
import com.obtazo.airborne.client.network.message.TransferAckMessage;
import com.obtazo.airborne.client.network.message.TransferCancelMessage;
import com.obtazo.airborne.client.network.message.TransferDataMessage;
import com.obtazo.airborne.client.network.message.TransferRequestMessage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TransferService extends Service implements MessageReceived {

	private static final String TRANSFER_SVC_TAG = "TransferService";
	private Thread mTransferThread;
	/**
	 * Pairs are handled in FIFO order whatever their state; a pair the thread is processing is out
	 * of the queue until it is requeued.
	 */
	private Queue<Pair<Integer, Transfer>> mTransferQueue;
	/**
	 * One counter for all transfers, so reported progress is the sum over every transfer against
	 * the total from setTransferSize.
	 */
	private TransferProgress mProgress;
    private final IBinder mBinder = new TransferBinder();
    private SparseArray<ConnectionInfo> mConnectionReg;
    final Lock mLock = new ReentrantLock();
    final Condition mStateChanged = mLock.newCondition();
	/**
	 * While true, addTransferToQueue aborts each pair it receives; startTransfer clears it again.
	 */
	volatile boolean mCancelTransfer = false;
    
	/**
	 * Cookies hold the handles returned by registerNotify; 0 marks a handle that is not, or no
	 * longer, registered.
	 */
	private class ConnectionInfo {
        public MessageReceiver mMessageReceiver;
        public MessageSender mMessageSender;
        public int mAckCookie;
        public int mCancelCookie;
	}
    
    public TransferService() {
    	super();
        mConnectionReg = new SparseArray<ConnectionInfo>();
        mProgress = new TransferProgress();
    }

    /**
     * Lets in-process clients bound through onBind reach the service instance directly.
     */
    public class TransferBinder extends Binder {
        TransferService getService() {
            return TransferService.this;
        }
    }

    private class TransferThread extends Thread {
        /**
         * Each data message carries at most 64511 bytes, so a 200000-byte file goes out as 64511,
         * 64511, 64511 and 6467.
         */
        private byte m_buffer[] = new byte[64511];

        public TransferThread(String name, int priority) {
            super(name);
            setPriority(priority);
        }

        @Override
        public void run() {
            while (!mTerminated) {
                Pair<Integer, Transfer> current = null;
                try {
                    mLock.lock();

                    // When the head awaits an ack the thread waits too, even if pairs behind it
                    // are ready; a signal from addTransferToQueue or onDestroy or a one-second
                    // timeout ends the wait, and mTerminated is checked again.
                    if (mTransferQueue.isEmpty()
                            || (mTransferQueue.peek().second.getState() == TransferState.WAIT_FOR_ACK)) {
                        mStateChanged.await(1000, TimeUnit.MILLISECONDS);
                    } else {
                        current = mTransferQueue.poll();
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } catch (Exception e) {
                	e.printStackTrace();
                } finally {
                    mLock.unlock();
                }
                    
                if (current != null) {
                    Transfer trans = current.second;
                    ConnectionInfo info;
                    // Same monitor as registerConnection and unregisterConnection.
                    synchronized (TransferService.this) {
                        info = mConnectionReg.get(current.first.intValue());
                    }
                    // A pair whose connection is gone is dropped from the queue here.
                    if (info == null) {
                        continue;
                    }
                    MessageSender sender = info.mMessageSender;
                    boolean restart = true;

                    switch (trans.getState()) {
                        case ABORTED:
                            Log.d(TRANSFER_SVC_TAG, "Transfer aborted: 0x" + Integer.toHexString(trans.getId()));
                            // continue skips the requeue below, so aborted and finished pairs
                            // leave the queue for good.
                            continue;
                        case FINISHED:
                            
                            Log.d(TRANSFER_SVC_TAG, "Transfer finished: 0x" + Integer.toHexString(trans.getId()));
                            
                            info.mMessageReceiver.notifyProgress(
                                    new ProgressMessage(0, 0, mProgress.total, mProgress.progress));
                            continue;
                        case TRANSFERRING:
                            TransferDataMessage msg = ProcessNextChunk(trans, mProgress);
                            // Requeued before sending so a cancel arriving meanwhile can find it,
                            // and the next pass sees any FINISHED or ABORTED set by readChunk; a
                            // null message means the read produced no data.
                            addTransferToQueue(current);
                            if (msg != null && sender.trySendBlocking(msg, 60)) {
                                info.mMessageReceiver.notifyProgress(
                                        new ProgressMessage(0, 0, mProgress.total, mProgress.progress));
                            } else if (msg != null) {
                                // The chunk cannot be read again, so sending on would leave a gap in the file
                                trans.close();
                                trans.setState(TransferState.ABORTED);
                            }
                            restart = false;
                            break;
                        case WAITING:
                            // State and requeue come before the request goes out, so an ack that
                            // arrives at once finds the pair in the queue; the transfer id travels
                            // as the cookie.
                            trans.setState(TransferState.WAIT_FOR_ACK);
                            addTransferToQueue(current);
                            TransferRequestMessage req =
                                    new TransferRequestMessage(trans.getObject(), trans.getMimeType(), 
                                            trans.getSize(), HashType.NONE, null, trans.getId());
                            Log.d("MSG", "-> REQ :" + trans.getId());
                            sender.send(req);
                            restart = false;
                            break;
                    }
                    if (restart) {
                        // Put the transfer back into the queue for later evaluation
                        addTransferToQueue(current);
                    }
                }
            }
        }

        /**
         * The offset is taken before the read, so each message carries the start position of its
         * chunk; the copy trims to the bytes read because m_buffer is reused every pass.
         */
        private TransferDataMessage ProcessNextChunk(Transfer transfer, TransferProgress progress) {
                        
            TransferDataMessage msg = null;
            long offset = transfer.getOffset();
            
            int bytes = transfer.readChunk(m_buffer);
            if (bytes > 0) {
                mLock.lock();
                try {
                    progress.progress += bytes;
                } finally {
                    mLock.unlock();
                }
                msg = new TransferDataMessage(transfer.getId(), offset, Arrays.copyOf(m_buffer, bytes));
            } 
            return msg;
        }
    }
    
    /**
     * True until onCreate starts the thread, and set again by onDestroy to end its loop.
     */
    volatile boolean mTerminated = true;
    
    @Override
    public void onCreate() {
        // Create and start the transfer thread here.
        // It will continuously loop and check the transfer FIFO
    	mTerminated = false;
        mTransferQueue = new LinkedBlockingQueue<Pair<Integer, Transfer>>();
        mTransferThread = new TransferThread("Transfer", Thread.MAX_PRIORITY);
        mTransferThread.start();
    }
    
    @Override
    public void onDestroy() {
        // Shutdown the transfer thread here.
        try {
            mLock.lock();
            // Set under the lock so the waiting thread sees it once the signal or interrupt wakes
            // it.
            mTerminated = true;
            mTransferThread.interrupt();
            mStateChanged.signal();
        } finally {
            mLock.unlock();
        }

        try {
            // Pending streams are closed only after join, so the thread no longer reads from them.
            mTransferThread.join();
        } catch (InterruptedException e) {
        }
        mTransferThread = null;
		for (Pair<Integer, Transfer> pending : mTransferQueue) {
			pending.second.close();
		}
		mTransferQueue.clear();
		mConnectionReg.clear();
		super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }
    
    /**
     * Subscribes this service to TRANSFER_ACK and TRANSFER_CANCEL on the receiver; registering an
     * id twice keeps the first entry and only logs a warning.
     */
    public synchronized void registerConnection(int id, MessageReceiver receiver, MessageSender sender) {
        if (mConnectionReg.get(id) == null) {
            ConnectionInfo currentItem = new ConnectionInfo();
        	currentItem.mAckCookie = receiver.registerNotify(MessageType.TRANSFER_ACK, this);
        	currentItem.mCancelCookie = receiver.registerNotify(MessageType.TRANSFER_CANCEL, this);
            currentItem.mMessageReceiver = receiver;
            currentItem.mMessageSender = sender;
            mConnectionReg.put(id, currentItem);
        }
        else {
            Log.w(TRANSFER_SVC_TAG, "Connection already registered.");
        }
    }
    
    /**
     * Unsubscribes with the stored cookies and zeroes them so nothing is unsubscribed twice;
     * removing an unknown id has no effect.
     */
    public synchronized void unregisterConnection(int id) {
    	ConnectionInfo info = mConnectionReg.get(id);
    	if(info != null && info.mAckCookie != 0) {
        	info.mMessageReceiver.unregisterNotify(MessageType.TRANSFER_ACK, info.mAckCookie);
        	info.mAckCookie = 0;
    	}
    	if(info != null && info.mCancelCookie != 0) {
        	info.mMessageReceiver.unregisterNotify(MessageType.TRANSFER_CANCEL, info.mCancelCookie);
        	info.mCancelCookie = 0;
    	}
    	mConnectionReg.remove(id);
    }

	private void addProgress(long delta) {
		mLock.lock();
		try {
			mProgress.progress += delta;
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Sets the total reported with progress and restarts the shared count at 0.
	 */
	public void setTransferSize(long size) {
		mProgress.total = size;
		mProgress.progress = 0;
	}

	/**
	 * Returns false for an unregistered connection; otherwise clears any earlier global cancel and
	 * queues the transfer in its current state.
	 */
	public boolean startTransfer(int connId, Transfer transfer) {
        ConnectionInfo currentItem = mConnectionReg.get(connId);
        if (currentItem == null) {
            return false;
        }
		mCancelTransfer = false;
		addTransferToQueue(new Pair<Integer, Transfer>(connId, transfer));
        return true;
	}

	public void cancelTransfer(){
		mCancelTransfer = true;
	}
	/**
	 * Only a transfer sitting in the queue is found, and it is closed and never requeued; one the
	 * thread holds at that moment is not affected.
	 */
	public void cancelTransfer(int transferId) { 
		Pair<Integer, Transfer> item = getRemoveTransferFromQueue(transferId);
		if (item != null) {
			item.second.close();
		}
	}

	/**
	 * Counters of queue additions and received messages, used only in debug logs.
	 */
	int out = 0;
	int in =0;
	/** Adds a transfer descriptor into the transfer queue
     * @param transferPair connection id and transfer
     */ 
	private void addTransferToQueue(Pair<Integer, Transfer> transferPair) {
		out++;
		Log.d("trentonzhang", transferPair.second.getId() + "=>" + out);
	    try {
	        mLock.lock();
	        // abort the transfer once cancellation was requested
	        if (mCancelTransfer && transferPair != null) {
	            transferPair.second.close();
	            transferPair.second.setState(TransferState.ABORTED);
	        }
	        // The signal wakes the thread if it waits on an empty queue or on a head awaiting its
	        // ack.
	        mTransferQueue.add(transferPair);
	        mStateChanged.signal();
	    } finally {
	        mLock.unlock();
	    }
	}

	private Pair<Integer, Transfer> getRemoveTransferFromQueue(int transferId) {
		Pair<Integer, Transfer> result = null;
        try {
            mLock.lock();
            Iterator<Pair<Integer, Transfer>> iterator = mTransferQueue.iterator();
            while(iterator.hasNext()) {
        		Pair<Integer, Transfer> transfer = iterator.next();
        		if(transfer.second.getId() == transferId) {
        	        result = transfer;
        	        iterator.remove();
        	        break;
        		}
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLock.unlock();
		}
		return result;
	}

	@Override
	public void onMessageReceived(int connectionId, MessageType messageType,
			Message message) {
		in++;
		if (message == null
		        || mConnectionReg.get(connectionId) == null) {
		    return;
		}
		Pair<Integer, Transfer> item = null;
		
		switch (messageType) {
			case TRANSFER_ACK:
				TransferAckMessage ack  = (TransferAckMessage) message;
				// The cookie is the transfer id sent in the request; an ack for a transfer not in
				// the queue is ignored.
				item = getRemoveTransferFromQueue(ack.getCookie());
				Log.d("trentonzhang", in + "<=" + ack.getCookie());
				if(item == null) {
					Log.d("trentonzhang", "found");
					return;
				}
				if(ack.isAcknowledged()) {
					long offset = ack.getOffset();
					// check if the transfer is already done.
					if(offset >= item.second.getSize()) {
						// An offset at or past the size means the peer already has everything, so
						// the whole size counts as progress.
						item.second.setState(TransferState.FINISHED);
						addProgress(item.second.getSize());
					}
					else {
						if(item.second.open()) {
							item.second.setState(TransferState.TRANSFERRING);
							if(offset != 0) {
								 // Resumes at the peer's offset and counts the bytes actually
								 // skipped, so size 1000 with offset 400 adds 400 now and the
								 // other 600 as chunks go out.
								 offset = item.second.SetOffset(offset);
								 addProgress(offset);
							}
						}
						else {
							item.second.setState(TransferState.ABORTED);
						}
					}
				}
				else {
					// A refused request is requeued as ABORTED so the thread logs it and drops it.
					item.second.setState(TransferState.ABORTED);
				}
				addTransferToQueue(item);
				break;
			case TRANSFER_CANCEL:
				TransferCancelMessage cancel  = (TransferCancelMessage) message;
				item = getRemoveTransferFromQueue(cancel.getCookie());
				if(item == null) {
					Log.d("trentonzhang", "found");
					return;
				}
				// The stream is closed at once; requeueing lets the thread log the abort and drop
				// the pair.
				item.second.close();
				item.second.setState(TransferState.ABORTED);
				addTransferToQueue(item);
				break;

			default:
				Log.w(TRANSFER_SVC_TAG, "Unhandled Message: "
						+ messageType.toString());
		}
	}
}
