/*
 * An Apache HttpClient SSLSocketFactory that builds its sockets from its own lazily created TLS
 * SSLContext. The context is initialised with null key managers, trust managers and random source,
 * so the JSSE defaults apply. The plain, local-bound and timed createSocket methods connect
 * without checking the host name. The layered method wraps an existing socket and runs the
 * inherited hostname verifier on it.
 */
package com.obtazo.android.neroconnect.neroconnect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EasySSLSocketFactory extends SSLSocketFactory {

    public static Logger log = Logger.getLogger(EasySSLSocketFactory.class.getSimpleName());

    /**
     * Creates an SSLSocketFactory whose sockets use the platform's default trust managers.
     * 
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     * @throws UnrecoverableKeyException
     * @throws UnrecoverableEntryException
     */
    public EasySSLSocketFactory() throws UnrecoverableEntryException, KeyStoreException,
            KeyManagementException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super((KeyStore) null);
    }

    private SSLContext sslcontext = null;

    private static SSLContext createEasySSLContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments make JSSE use its default key managers, trust managers and
            // SecureRandom.
            context.init(null, (TrustManager[]) null, null);
            return context;
        } catch (Exception e) {
            log.severe(e.getMessage());
            // On failure the field stays null, so the next getSSLContext call tries to create the
            // context again.
            return null;
        }
    }

    private SSLContext getSSLContext() {
        if (this.sslcontext == null) {
            this.sslcontext = createEasySSLContext();
        }
        return this.sslcontext;
    }

    public Socket createSocket(final String host, final int port,
            final InetAddress localAddress, final int localPort) throws IOException,
            UnknownHostException {

        return getSSLContext().getSocketFactory().createSocket(host, port,
                localAddress, localPort);
    }

    @Override
    public Socket createSocket() {
        try {
            return getSSLContext().getSocketFactory().createSocket();
        } catch (IOException e) {
            return null;
        }
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null");
        }
        int timeout = HttpConnectionParams.getConnectionTimeout(params);

        Socket socket = null;
        SocketFactory socketfactory = getSSLContext().getSocketFactory();
        // A connection timeout of 0 means no timeout, so the factory connects directly. Otherwise
        // an unconnected socket is bound locally and connected with the timeout. For example, a
        // timeout of 5000 gives up after five seconds and closes the socket before rethrowing.
        if (timeout == 0) {
            socket = socketfactory.createSocket(host, port, localAddress, localPort);
        } else {
            socket = socketfactory.createSocket();
            InetSocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
            InetSocketAddress remoteaddr = new InetSocketAddress(host, port);
            try {
                socket.bind(localaddr);
                socket.connect(remoteaddr, timeout);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket,
                host, port < 0 ? 443 : port, autoClose);
        // The verifier throws if the host does not match the peer's certificate, which aborts the
        // layered connection.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public boolean equals(Object o) {
        // All instances compare equal and share one hash code, so any two of these factories are
        // interchangeable where schemes or registries compare factories.
        return ((o != null) && o.getClass().equals(EasySSLSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return EasySSLSocketFactory.class.hashCode();
    }

}
