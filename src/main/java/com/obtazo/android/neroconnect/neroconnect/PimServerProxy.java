/*
 * Bridges a framed tunnel to plain TCP connections on a local port, one connection per tunnel
 * channel id. Other threads hand frames to msgRecved, which queues them and wakes the worker
 * thread; run drains that queue to open, write to or close sockets, then reads the sockets the
 * selector reports and sends their bytes back through the tunnel as message frames. A socket error
 * or end of stream closes the socket and sends a close frame for its id. The two channel maps and
 * the selector are used only on the worker thread, inside this object's monitor. start must come
 * first: frames that arrive before it are dropped.
 */
package com.obtazo.android.neroconnect.neroconnect;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

class PimServerProxy implements Runnable {

    /**
     * Ties a tunnel channel id to the selection key whose channel is the socket for that id.
     */
    protected static class Channel {
        public long id = 0;
        public SelectionKey selectionKey = null;
    }

    private static final int STATE_INITIAL = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_STOPPING = 2;
    private static final int STATE_STOPPED = 3;

    /**
     * Keyed by tunnel id. It is kept in step with channelsIndexer, which maps the selector's keys
     * back to the same Channel. closeChannel removes an entry from both maps.
     */
    private HashMap<Long, Channel> channels;
    private HashMap<SelectionKey, Channel> channelsIndexer;
    /**
     * Filled by msgRecved on any thread and emptied only by the worker loop.
     */
    private ConcurrentLinkedQueue<TunnelProtocolFrame> inboundQueue;
    private Selector selector;
    /**
     * Moves from INITIAL to RUNNING in start, from RUNNING to STOPPING in stop or after a failed
     * tunnel write, and to STOPPED at the end of run or stop. It also becomes STOPPED at once if
     * the selector cannot be opened.
     */
    private int state;
    private Thread workerThread;
    private InetSocketAddress pimServerAddr;
    private ThreadSafedOutputStream tunnelOutput;

    public PimServerProxy(ThreadSafedOutputStream tunnelOutput, int pimServerPort) {
        this.channels = new HashMap<Long, Channel>();
        this.channelsIndexer = new HashMap<SelectionKey, Channel>();
        this.inboundQueue = new ConcurrentLinkedQueue<TunnelProtocolFrame>();
        this.selector = null;
        this.state = STATE_INITIAL;
        this.workerThread = null;
        this.pimServerAddr = null;
        this.tunnelOutput = null;
        pimServerAddr = new InetSocketAddress("localhost", pimServerPort);
        this.tunnelOutput = tunnelOutput;
    }


    /**
     * Frames are dropped unless the proxy is running. The selector can still be null while run is
     * starting, but the loop checks the queue before it blocks, so such frames are still handled.
     */
    public synchronized void msgRecved(TunnelProtocolFrame msg){
        if(state != STATE_RUNNING)
            return;

        inboundQueue.add(msg);

        if(selector != null)
            selector.wakeup();
    }

    /**
     * Runs only once. A later call, even after stop, does nothing.
     */
    public synchronized void start() {
        if(state != STATE_INITIAL)
            return;
        state = STATE_RUNNING;

        workerThread = new Thread(this);
        workerThread.start();
    }


    /**
     * The monitor is released before the join because the worker needs it for each loop pass and
     * for cleanup. Holding it while waiting would deadlock.
     */
    public void stop(boolean join) {
        synchronized(this) {
            if(state != STATE_RUNNING)
                return;
            state = STATE_STOPPING;

            if(selector != null)
                selector.wakeup();
        }


        if(join) {
            try {
                // workerThread is set here because RUNNING is only ever entered through start,
                // which creates the thread.
                workerThread.join();
            } catch (InterruptedException e) {
                Log.e(this.getClass().getSimpleName(), "waiting for thread", e);
            }
        }

        synchronized(this) {
            if (state == STATE_STOPPING)
                state = STATE_STOPPED;
        }
    }



    /*
     * Method implemented for java.lang.Runnable
     */
    public void run() {
        // open the selector
        synchronized (this) {
            try {
                selector = Selector.open();
            } catch (IOException e) {
                state = STATE_STOPPED;

                return;
            }
        }

        ByteBuffer buf = ByteBuffer.allocate(65535);
        // Each pass first applies the queued tunnel frames and then serves the ready sockets.
        while (state == STATE_RUNNING) {

            // The thread blocks only when no frames are waiting. A wakeup that arrives while the
            // thread is not selecting makes the next select return at once, so no queued frame is
            // missed.
            if(inboundQueue.isEmpty()) {
                // put the thread to sleep and wait for Events
                try {
                    selector.select();
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), "selector.select()", e);

                    break;
                }
            }

            synchronized (this) {

                // handle the inbound queue
                while(!inboundQueue.isEmpty()) {
                    TunnelProtocolFrame msg = inboundQueue.remove();

                    Long chnId = new Long(msg.channelId);

                    Channel chn = channels.get(chnId);
                    // command type 2: open a channel
                    if(msg.commandType == TunnelProtocol.Command_OPEN) {
                        // A second OPEN for an id that is already open is ignored.
                        if(chn != null)
                            continue;

                        chn = new Channel();
                        chn.id = chnId;


                        try {
                            // The connect blocks until it finishes. The socket is switched to
                            // non-blocking only afterwards, because a selector accepts only
                            // non-blocking channels.
                            SocketChannel sCh = SocketChannel.open(pimServerAddr);
                            sCh.socket().setKeepAlive(true);
                            sCh.finishConnect();
                            sCh.configureBlocking(false);
                            chn.selectionKey = sCh.register(selector, SelectionKey.OP_READ);

                            channels.put(chnId, chn);
                            channelsIndexer.put(chn.selectionKey, chn);
                        } catch (IOException e) {
                            Log.e(this.getClass().getSimpleName(), "open socket to pim-server", e);

                            // The close frame tells the far end that this id has no connection.
                            byeChannel(chnId);
                            continue;
                        }
                    } else {
                        // Frames other than OPEN that name an unknown id are dropped.
                        if (chn == null)
                            continue;
                    }

                    // command type 4: close the channel
                    if(msg.commandType == TunnelProtocol.Command_CLOSE){
                        // A close that comes from the tunnel sends no close frame back.
                        Log.d(PimServerProxy.class.getSimpleName(), "received CLOSE Command; channel-id: " + chnId);

                        closeChannel(chnId);
                        continue;
                    }

                    // OPEN frames also reach this point, so any payload they carry is written
                    // right after connecting. The non-blocking write may send only part of the
                    // buffer, so the loop repeats until the buffer is empty.
                    SocketChannel channel = (SocketChannel) chn.selectionKey.channel();
                    if (channel.isOpen()) {
                        if (msg.payload != null && msg.payload.length > 0) {
                            try {
                                ByteBuffer out = ByteBuffer.wrap(msg.payload);
                                while (out.hasRemaining())
                                    channel.write(out);
                            } catch (IOException e) {
                                Log.e(this.getClass().getSimpleName(), "socketChannel.write", e);
                                closeChannel(chnId);
                                byeChannel(chnId);
                            }
                        }
                    }

                }


                for (SelectionKey key: selector.selectedKeys()) {
                    SocketChannel channel = (SocketChannel)key.channel();
                    boolean shutdown = true;
                    boolean output = true;
                    boolean isOpen = true;

                    if(channel != null && channel.socket()!= null) {
                        shutdown = channel.socket().isInputShutdown();
                        output = channel.socket().isOutputShutdown();
                        isOpen = channel.socket().isConnected();
                    }
                    else {
                        isOpen = true;
                    }

                    // A key that is invalid, a socket with either direction shut down, or a socket
                    // that is no longer connected ends the channel on both sides.
                    if (!key.isValid() || output || shutdown || !isOpen) {
                        Log.d(PimServerProxy.class.getSimpleName(), "one SelectionKey is invalid");

                        //send close command for the key
                        Channel chn = channelsIndexer.get(key);

                        if (chn != null) {
                            closeChannel(chn.id);
                            byeChannel(chn.id);
                        }

                    } else if (key.isReadable()) {
                        // read from the pim-server and forward the data into the tunnel
                        Channel chn = channelsIndexer.get(key);
                        if (chn == null)
                            continue;

                        buf.clear();
                        int bytesRead = 0;
                        try {
                            // If read throws, bytesRead stays 0, so the check below skips forwarding for
                            // the channel that was just closed.
                            bytesRead = channel.read(buf);
                        } catch (IOException e) {
                            Log.e(this.getClass().getSimpleName(), "socketChannel.read", e);

                            closeChannel(chn.id);
                            byeChannel(chn.id);
                        }

                        // A read of zero means nothing was available, and the channel stays open.
                        // A read of -1 means the local server ended the stream.
                        if (bytesRead <= 0) {
                            if (bytesRead < 0) {
                                Log.e(this.getClass().getSimpleName(), "socketChannel.reads -1");

                                closeChannel(chn.id);
                                byeChannel(chn.id);
                            }

                            continue;
                        }

                        // The frame takes buf.array() with length bytesRead, so bytes are sent from index
                        // 0 up to bytesRead. For example, bytesRead = 120 forwards bytes 0 to 119.
                        buf.flip();

                        try {
                            // protocol type 2, command type 3: transfer data
                            tunnelOutput.write(new TunnelProtocolFrame(
                                    TunnelProtocol.ServiceType_PROXYTUNNELING,
                                    TunnelProtocol.Command_MSG, chn.id, buf.array(), bytesRead));
                            tunnelOutput.flush();
                        } catch (IOException e) {
                            Log.e(this.getClass().getSimpleName(), "tunnelOutput.write", e);

                            // A failed tunnel write stops the whole proxy. The break leaves the
                            // key loop, and the while condition then ends the main loop.
                            state = STATE_STOPPING;

                            break;

                        }
                    }
                }
                // The selector never removes keys from its selected set by itself. Without this
                // clear, keys that were already handled would be handled again on the next pass.
                selector.selectedKeys().clear();
            }

        }


        // destroy the socket channel and close the selector
        synchronized (this) {
            // releaseChannel is used instead of closeChannel so that the map is not changed while
            // it is being iterated. Both maps are cleared after the loop.
            for(Channel chn : channels.values()){
                releaseChannel(chn);
                byeChannel(chn.id);
            }
            channels.clear();
            channelsIndexer.clear();

            try {
                selector.close();
            } catch (IOException e) {
                Log.e(this.getClass().getSimpleName(), "selector.close", e);

            }

            if (state == STATE_STOPPING)
                state = STATE_STOPPED;

        }
    }


    /**
     * An id that is no longer in the map returns early, so closing an id twice, as the error paths
     * can, does no harm.
     */
    private void closeChannel(Long chnId) {
        Log.d(PimServerProxy.class.getSimpleName(), "close channel " + chnId);

        Channel chn = channels.remove(chnId);
        if (chn == null)
            return;

        channelsIndexer.remove(chn.selectionKey);

        releaseChannel(chn);
    }


    /**
     * Cancels the key and closes the socket, but leaves both maps unchanged. The callers keep the
     * maps in order.
     */
    private void releaseChannel(Channel chn){
        chn.selectionKey.cancel();
        try {
            chn.selectionKey.channel().close();
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "close the connection to PIMServer", e);
        }
    }


    /**
     * Sends a CLOSE frame with no payload for the id. A write failure is only logged.
     */
    private void byeChannel(Long chnId) {
        try {
            // protocol type 2, command type 4: close the channel
            tunnelOutput.write(new TunnelProtocolFrame(
                    TunnelProtocol.ServiceType_PROXYTUNNELING,
                    TunnelProtocol.Command_CLOSE, chnId, null, 0));
        } catch (IOException e1) {
            Log.e(this.getClass().getSimpleName(), "close the channel", e1);
        }
    }

}
