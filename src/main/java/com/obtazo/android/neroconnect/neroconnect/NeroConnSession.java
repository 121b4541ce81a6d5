/*
 * Relays traffic between an HTTP tunnel URL and a TCP server. A background task sends a GET to the
 * tunnel, copies the response body into a socket to the server, then repeatedly POSTs an NCEntity
 * built on that socket back to the tunnel until the entity's result says to forward the next
 * response or to stop. The state moves from INITIAL to RUNNING in start, to STOPPING in stop or on
 * most failures, and to STOPPED when piping ends, after which the connection point is notified.
 * The socket, state and request-id set are shared with callers under the instance lock, while TLS
 * and the HTTP context are set up once per class load.
 */
package com.obtazo.android.neroconnect.neroconnect;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

class NeroConnSession implements ISessionState {
    /**
     * States only advance: start accepts only INITIAL, stop acts only on RUNNING, and piping
     * always ends in STOPPED, so a session cannot be restarted.
     */
    protected static final int INITIAL_STATE = 0;
    protected static final int RUNNING_STATE = 1;
    protected static final int STOPPING_STATE = 2;
    protected static final int STOPPED_STATE = 3;

    /**
     * One context is shared by every session as the parent of each request's own context. The
     * 25000 ms socket and connection timeouts apply to
     * every request executed with it.
     */
    private static HttpContext httpContext = new BasicHttpContext();
    static {
        final Integer iTimeoutMs = 25000;
        httpContext.setAttribute("http.socket.timeout", iTimeoutMs);
        httpContext.setAttribute("http.connection.timeout", iTimeoutMs);
    }

    private static Logger log = Logger.getLogger(NeroConnSession.class
            .getSimpleName());

    protected static TrustManager[] TRUSTMANAGERS = null;
    static {
        // If the factory cannot be created or initialised, this stays null, and SSLContext.init
        // then falls back to the platform's default trust managers.
        TRUSTMANAGERS = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the system's default trust store.
            factory.init((KeyStore) null);
            TRUSTMANAGERS = factory.getTrustManagers();
        } catch (NoSuchAlgorithmException e) {
            log.severe(e.getMessage());
        } catch (KeyStoreException e) {
            log.severe(e.getMessage());
        }
    }

    protected static SSLContext SSL_CONTEXT = null;
    static {
        SSL_CONTEXT = null;
        try {
            SSL_CONTEXT = SSLContext.getInstance("TLS");
            SSL_CONTEXT.init(null, TRUSTMANAGERS, new SecureRandom());
            // This replaces the default factory for every HttpsURLConnection in the process, not
            // just this session; on an exception the default is left as it was.
            HttpsURLConnection.setDefaultSSLSocketFactory(SSL_CONTEXT
                    .getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            log.severe(e.getMessage());
        } catch (KeyManagementException e) {
            log.severe(e.getMessage());
        }
    }

    /**
     * Starts with the constructor's id, and piping adds each id returned in the
     * X-NC-ProxyRequestID response header, so repeated ids are kept once.
     */
    private HashSet<String> requestIds = new HashSet<String>();
    /**
     * Future of the piping task, which stop cancels with interruption.
     */
    private Future mPipingFeature = null;
    /**
     * Connection to mPimServerAddr, reused across exchanges, opened lazily and replaced after 25 s
     * of idleness or when the entity's result asks for it.
     */
    private Socket mSocket = null;
    private int miState = INITIAL_STATE;
    private ExecutorService mExecutor;
    private InetSocketAddress mPimServerAddr;
    private String msTunnelingProxyUrl;
    private NeroConnPoint mConnPoint;
    HttpClient httpClient = null;

    /**
     * Nothing connects here; work begins only when start submits piping to the executor.
     */
    public NeroConnSession(ExecutorService executor, String sServerHost,
            int iServerPort, String sStartaddr, String requestId,
            NeroConnPoint connPoint, HttpClient httpclient) {
        mExecutor = executor;
        mPimServerAddr = new InetSocketAddress(sServerHost, iServerPort);
        msTunnelingProxyUrl = sStartaddr;
        requestIds.add(requestId);
        mConnPoint = connPoint;
        httpClient = httpclient;
    }

    /**
     * Returns false when called a second time or after stopping, so piping is submitted at most
     * once per session.
     */
    public synchronized boolean start() {
        if (miState != INITIAL_STATE)
            return false;

        miState = RUNNING_STATE;
        mPipingFeature = mExecutor.submit(new Runnable() {
            public void run() {
                piping();
            }
        });
        return true;
    }

    /**
     * Closing the socket under the lock makes blocked reads and writes in piping fail, and cancel
     * interrupts the task; piping itself then sets STOPPED and notifies the connection point.
     */
    public void stop() {
        synchronized (this) {
            if (miState != RUNNING_STATE) {
                return;
            }

            miState = STOPPING_STATE;
            close();
            if (mPipingFeature != null)
                mPipingFeature.cancel(true);
        }
    }

    /**
     * A null socket yields the initial GET; otherwise a POST whose body is an NCEntity given the
     * socket, this session and the URL, which piping later queries for its result code.
     */
    private HttpRequestBase createMethod(String sServerAddr,
            Socket rClientSocket) {
        HttpRequestBase rMethod = null;

        if (rClientSocket == null) {
            rMethod = new HttpGet(sServerAddr);

            rMethod.setHeader("Cache-Control", "no-cache");
        } else {
            HttpPost rEntityEnclosingMethod = new HttpPost(sServerAddr);

            rEntityEnclosingMethod.setHeader("Content-Type",
                    "text/plain; charset=UTF8");

            NCEntity rEntity = new NCEntity(rClientSocket, this, sServerAddr);

            rEntityEnclosingMethod.setEntity(rEntity);

            rMethod = rEntityEnclosingMethod;
        }

        return rMethod;
    }

    /**
     * Runs on the executor thread for the whole session: one GET, then per outer iteration
     * forwards the latest tunnel response to the server and POSTs the server's replies, ending
     * with cleanup and notification.
     */
    private void piping() {

        log.warning("thread-id: " + Thread.currentThread().getId()
                + " Starting piping");
        byte[] sOut = new byte[1024];
        HttpResponse httpResponse = null;

        long lastExchangeTime = 0;
        HttpRequestBase httpRequestBase = null;
        try {
            httpRequestBase = createMethod(msTunnelingProxyUrl, null);
        } catch (Exception e) {
            log.severe("thread-id: " + Thread.currentThread().getId()
                    + e.getMessage());
        }

        try {
            // Only one id from the set goes on the initial GET; at this point the set holds just
            // the constructor's id.
            if (!requestIds.isEmpty()) {
                String reqID = requestIds.iterator().next();
                httpRequestBase.setHeader("X-NC-ProxyRequestID", reqID);
                log.warning("thread-id:" + Thread.currentThread().getId()
                        + " Sending GET with req-id: " + reqID);
            }
            // send the initial GET request and read the response
            httpResponse = httpClient.execute(httpRequestBase,
                    new BasicHttpContext(httpContext));
        } catch (Exception ex) {
            // On failure httpResponse stays null, so the loop below is skipped and the session
            // goes straight to cleanup.
            if (httpRequestBase != null)
                httpRequestBase.abort();
            log.severe(ex.getMessage());
        }

        // The loop runs once for each response whose body is to be forwarded: first the GET's,
        // then each response that a POST marks with RESULT_NEXT.
        while (miState == RUNNING_STATE && httpResponse != null) {
            boolean bHttpServerConnected = false;
            InputStream rHttpInputStream = null;
            String requestID = null;

            try {
                rHttpInputStream = httpResponse.getEntity().getContent();
                log.warning("thread-id: "
                        + Thread.currentThread().getId()
                        + "the request is sent to "
                        + msTunnelingProxyUrl);
            } catch (Exception e) {
                try {
                    synchronized (this) {
                        if (miState == RUNNING_STATE) {
                            miState = STOPPING_STATE;
                        }
                    }

                    log.warning("thread-id: "
                            + Thread.currentThread().getId()
                            + "failed to send the request to "
                            + msTunnelingProxyUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                bHttpServerConnected = false;
                break;
            }

            try {
                synchronized (this) {
                    // Only 2xx statuses count as connected: 200 / 100 is 2 and passes, while 404 /
                    // 100 is 4 and aborts the exchange.
                    bHttpServerConnected = rHttpInputStream != null
                            && miState == RUNNING_STATE
                            && httpResponse.getStatusLine().getStatusCode() / 100 == 2;

                    if (!bHttpServerConnected) {
                        httpRequestBase.abort();
                        break;
                    }

                    long lCurrentTime = System.currentTimeMillis();
                    if (mSocket == null
                            || (lCurrentTime - lastExchangeTime) > 25 * 1000) {
                        if (mSocket != null) {
                            try {
                                mSocket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                mSocket = null;
                            }
                        }

                        mSocket = new Socket();
                        // Reads from the server block for at most 120 s before timing out.
                        mSocket.setSoTimeout(120 * 1000);
                        mSocket.connect(mPimServerAddr);
                        mSocket.setKeepAlive(true);
                    }
                }

                OutputStream rOs = mSocket.getOutputStream();

                Header header = httpResponse
                        .getFirstHeader("X-NC-ProxyRequestID");
                // This id is sent on every POST for this exchange; if the header is missing, the
                // POSTs carry no id.
                requestID = header == null ? null : header.getValue();

                if (requestID != null) {
                    synchronized (this) {
                        requestIds.add(requestID);
                    }

                    mConnPoint.addRequestId(requestID);
                }
                // Copies the body in 1024-byte chunks; checking the state after each read lets
                // stop take effect at the next chunk.
                while (true) {
                    final int bytesRead = rHttpInputStream.read(sOut);
                    if (bytesRead == -1 || miState != RUNNING_STATE)
                        break;

                    try {
                        rOs.write(sOut, 0, bytesRead);
                    } catch (Exception e) {
                        // A failed write to the server aborts the tunnel request and stops the
                        // session.
                        httpRequestBase.abort();
                        e.printStackTrace();
                        synchronized (this) {
                            if (miState == RUNNING_STATE)
                                miState = STOPPING_STATE;
                        }
                        break;
                    }
                }

                log.warning("thread-id: " + Thread.currentThread().getId()
                        + " forwarded request to the PIM server");
                lastExchangeTime = System.currentTimeMillis();

                // Re-checked so that a stop during the copy skips the POST phase.
                synchronized (this) {
                    if (miState != RUNNING_STATE) {
                        break;
                    }
                }

                rHttpInputStream.close();
                log.warning("thread-id: "
                        + Thread.currentThread().getId()
                        + "reading response from the PIM server");

                // Each pass sends one POST carrying socket data; the entity's result decides
                // whether to POST again, forward the next response or stop.
                while (miState == RUNNING_STATE) {
                    try {
                        synchronized (this) {
                            // The socket can be null here after a previous result asked for it to
                            // be closed, so it is reopened before building the POST.
                            if (mSocket == null) {
                                mSocket = new Socket();
                                mSocket.setSoTimeout(120 * 1000);
                                mSocket.connect(mPimServerAddr);
                                mSocket.setKeepAlive(true);
                            }
                        }
                        httpRequestBase = createMethod(msTunnelingProxyUrl,
                                mSocket);
                        log.warning("thread-id:"
                                + Thread.currentThread().getId()
                                + " Sending POST with req-id: " + requestID);
                        if (requestID != null) {
                            httpRequestBase.setHeader("X-NC-ProxyRequestID",
                                    requestID);
                        }
                        httpResponse = httpClient.execute(httpRequestBase,
                                new BasicHttpContext(httpContext));
                    } catch (Exception e) {
                        // Failing to execute the POST stops the session; the break leaves the
                        // inner loop, and the outer loop's state check then ends it.
                        httpRequestBase.abort();
                        e.printStackTrace();
                        synchronized (this) {
                            if (miState == RUNNING_STATE)
                                miState = STOPPING_STATE;

                            break;
                        }
                    }

                    // The cast holds because createMethod with a non-null socket always returns an
                    // HttpPost carrying an NCEntity.
                    NCEntity rHttpContent = (NCEntity) ((HttpPost) httpRequestBase)
                            .getEntity();
                    int result = rHttpContent.getResult();

                    // flag 0x40: the connection to the PIM server has to be reopened
                    if ((result & NCEntity.RESULT_CLOSE_PIMSOCKET) != 0
                            && mSocket != null) {
                        try {
                            mSocket.close();
                        } catch (Exception e) {
                        }

                        mSocket = null;
                    }

                    // The flag is cleared so that result can be compared with the plain codes; a
                    // continue result combined with the flag closes the socket and then still
                    // continues.
                    result &= ~NCEntity.RESULT_CLOSE_PIMSOCKET;

                    // A NEXT response is not consumed because its body is the next thing the outer
                    // loop forwards to the server.
                    if (result != NCEntity.RESULT_STOP && result != NCEntity.RESULT_NEXT
                            && httpResponse.getEntity() != null)
                        httpResponse.getEntity().consumeContent();

                    // CONTINUE and any unrecognised result both repeat the POST; only NEXT and
                    // STOP leave this loop.
                    if (result == NCEntity.RESULT_CONTINUE) {
                        log.warning("thread-id: "
                                + Thread.currentThread().getId()
                                + " continue reading next response from PIMServer");
                    } else if (result == NCEntity.RESULT_NEXT) {
                        log.warning("thread-id: "
                                + Thread.currentThread().getId()
                                + " go on to read the next request from nero-connect");
                        break;
                    } else if (result == NCEntity.RESULT_STOP) {
                        log.warning("thread-id: "
                                + Thread.currentThread().getId() + " stopped");
                        synchronized (this) {
                            if (miState == RUNNING_STATE)
                                miState = STOPPING_STATE;

                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        // Reached after every exit from the loop, so the socket is always released and the state
        // ends as STOPPED.
        synchronized (this) {
            close();
            miState = STOPPED_STATE;
        }

        // Called outside the lock, once per session, after the state is already STOPPED.
        mConnPoint.sessionTerminted(this);
        log.warning("thread-id: " + Thread.currentThread().getId()
                + " the tunnel to " + msTunnelingProxyUrl + " is finished.");
    }

    /**
     * Every caller holds the instance lock; close errors are ignored and the field is always
     * cleared.
     */
    private void close() {
        if (mSocket != null)
            try {
                mSocket.close();
            } catch (Exception e) {
            } finally {
                mSocket = null;
            }
    }

    protected String getStartUrl() {
        return msTunnelingProxyUrl;
    }

    /**
     * Returns the internal set itself, so later additions by piping are visible through it.
     */
    protected synchronized Set<String> getRequestIDs() {
        return requestIds;
    }

    /**
     * Read without the lock, so the value may be about to change.
     */
    public int getState() {
        return miState;
    }

    /**
     * Both sizes start at -1 until assigned.
     */
    protected static class BodySizeInfo {
        public int miLeftContentLength;
        public int miContentLength;

        public BodySizeInfo() {
            miLeftContentLength = -1;
            miContentLength = -1;
        }
    }

    protected static class ChunkInfo {
        public int miLastChunkSize;
        public int miLastReadChunkSize;

        public ChunkInfo() {
            miLastChunkSize = -1;
            miLastReadChunkSize = -1;
        }
    }

}
