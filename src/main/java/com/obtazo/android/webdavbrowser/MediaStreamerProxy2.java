/*
 * Runs a local HTTP relay on the loopback address. init binds a server socket on a free port,
 * start runs the accept loop on its own thread, and each accepted connection goes to a cached
 * thread pool. A handler reads the request line and headers and accepts only paths that begin with
 * the random token. It decodes the rest into a remote URL and fetches it with a GET through the
 * HTTP client held by the application context. The upstream status line and headers, except
 * Transfer-Encoding, are written back raw, followed by the body in 64 KiB chunks. Call init before
 * start; stop ends the loop, shuts the pool down and closes the server socket.
 */
package com.obtazo.android.webdavbrowser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.common.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;

public class MediaStreamerProxy2 implements Runnable {
	/**
	 * Accept timeout in milliseconds; it bounds how long the loop waits before it checks
	 * mIsRunning again, and stop joins the thread for the same time.
	 */
	private static final int SERVERSOCKET_SO_TIMEOUT = 5000;
	private static final int HTTPSOCKET_SO_TIMEOUT = 30000;
	/**
	 * Chunk size used when copying the upstream body to the client socket.
	 */
	private static final int HTTPSOCKET_BUFFER_SIZE = 65536;
	/**
	 * Serves both as the server socket backlog and as the number of seconds the pool is given to
	 * terminate.
	 */
	private static final int HTTP_CONNECTION_POOL = 3;
	private static final String LOG_TAG = MediaStreamerProxy2.class.getSimpleName();
	/**
	 * Zero asks for any free port; init replaces it with the port actually bound.
	 */
	private int mPort = 0;
	private ServerSocket mServerSocket;
	private Thread mThread;
	/**
	 * volatile because stop writes it from the caller's thread while the accept loop and the
	 * streaming handlers read it.
	 */
	private volatile boolean mIsRunning = true;
	private ExecutorService mPool;
	private Context mContext;
	/** Secret first path segment of the URLs made for the app's player; requests without it are refused. */
	private final String mToken = UUID.randomUUID().toString();
	
	@Override
	public void run() {
		Log.i(LOG_TAG, "HTTP web server listening on port "
				+ mServerSocket.getLocalPort());
		// Each pass either serves one connection or times out after SERVERSOCKET_SO_TIMEOUT, so
		// clearing mIsRunning or interrupting the thread ends the loop within about five seconds.
		while (mIsRunning && !Thread.interrupted()) {
			Socket s = null;
			try {
				s = mServerSocket.accept();
			} catch (SocketTimeoutException e) {
				// NOTE: use of the timeout is expected behaviour so do nothing
			} catch (InterruptedIOException e) {
				Log.w(LOG_TAG, "Socket accept interrupted: " + e.getMessage());
			} catch (SocketException e) {
				Log.e(LOG_TAG, "Socket accept exception: " + e.getMessage());
				// A socket-level failure ends the loop instead of being retried.
				mIsRunning = false;
			} catch (IOException e) {
				Log.e(LOG_TAG, "I/O error during accept: " + e.getMessage());
				mIsRunning = false;
			}

			if (s != null) {
				handleIncommingConnection(s);
			}
		}

		// shutdownNow interrupts running handlers, and their copy loops also stop at the next
		// chunk because mIsRunning is already false.
		mPool.shutdownNow();

		try {
			mPool.awaitTermination(HTTP_CONNECTION_POOL, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.e(LOG_TAG,
					"Failed to shutdown thread pool within given timeout period: "
							+ e.getMessage());
		}

		try {
			mServerSocket.close();
		} catch (IOException e) {
			// do nothing
		}
		
		Log.i(LOG_TAG, "Stop listening on server port");
	}
	
	protected void handleIncommingConnection(final Socket socket) {
		try {
			// A 30 s read timeout means a client that never sends its request cannot hold a pool
			// thread forever.
			socket.setSoTimeout(HTTPSOCKET_SO_TIMEOUT);
		} catch (SocketException e) {
			Log.e(LOG_TAG, "Error setting socket timeout: " + e.getMessage());
		}
		mPool.execute(new RequestHandler(socket));
	}

	/**
	 * Class to handle each incomming client on the pool
	 */
	private class RequestHandler implements Runnable {

		private final Socket mSocket;

		public RequestHandler(Socket s) {
			mSocket = s;
		}

		public void run() {
			Log.i(LOG_TAG, "Handle request from connection connection from "
					+ mSocket.getInetAddress().toString() + ":"
					+ mSocket.getPort() + " (#" + mSocket.hashCode() + ")");
			try {
				// readRequest returns null when there is no request, when parsing fails or when
				// the token is wrong, and processRequest then returns without writing, so the
				// client only sees the socket close.
				HttpRequest request = readRequest(mSocket);
				processRequest(request, mSocket);

			} catch (IOException e) {
				Log.e(LOG_TAG, "Unhandled exception while processing request: "
						+ e.toString() + " (#" + mSocket.hashCode() + ")");
			} finally {
				try {
					mSocket.close();
					Log.i(LOG_TAG, "socket closed, port: " + mSocket.getPort());
				} catch (IOException ioex) {
					Log.e(LOG_TAG,
							"Unhandled exception while closing socket: "
									+ ioex.toString() + " (#"
									+ mSocket.hashCode() + ")");
				}
			}

		}
	}

	public int getPort() {
		return mPort;
	}

	public String getToken() {
		return mToken;
	}

	public void init(Context context) {
		
		
		try {
			mContext = context;
			mPool = Executors.newCachedThreadPool();
			mServerSocket = ServerSocketFactory.getDefault()
					.createServerSocket(mPort, HTTP_CONNECTION_POOL,
							InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
			mServerSocket.setReuseAddress(true);
			mServerSocket.setSoTimeout(SERVERSOCKET_SO_TIMEOUT);
			// The real port is recorded so callers can use getPort together with getToken to build
			// URLs.
			mPort = mServerSocket.getLocalPort();
			Log.d(LOG_TAG, "port " + mPort + " obtained");
		} catch (UnknownHostException e) {
			Log.e(LOG_TAG, "Error initializing server", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error initializing server", e);
		}
	}

	public void start() {
		if (mServerSocket == null) {
			throw new IllegalStateException(
					"Cannot start proxy; it has not been initialized.");
		}

		mThread = new Thread(this);
		mThread.start();
	}

	public void stop() {
		mIsRunning = false;

		// The flag is cleared before this check, so a stop before start still leaves the loop
		// unable to run later.
		if (mThread == null) {
			throw new IllegalStateException(
					"Cannot stop proxy; it has not been started.");
		} else {
			mThread.interrupt();
			try {
				// Waits at most one accept timeout for the loop to notice the flag and exit.
				mThread.join(SERVERSOCKET_SO_TIMEOUT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private HttpRequest readRequest(Socket s) {
		String line;
		String headerLine;
		HttpRequest request = null;
		ArrayList<Header> headers = new ArrayList<Header>();
		try {
			InputStream is;
			is = s.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));

			// The first line is the request line, e.g. "GET /<token>/http%3A%2F%2Fh%2Fv.mp4
			// HTTP/1.1"; header lines follow until an empty line or end of stream.
			line = reader.readLine();

			while (!TextUtils.isEmpty(headerLine = reader.readLine())) {
				String[] token = StringUtils.splitString(headerLine,":",2);
				String key = token[0];
				String value = token[1].trim();
				headers.add(new BasicHeader(key, value));
			}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error parsing request", e);
				return null;
			}

		if (line == null) {
			Log.w(LOG_TAG, "Proxy client closed connection without a request.");
			return request;
		}

		StringTokenizer st = new StringTokenizer(line);
		String method = st.nextToken();
		String uri = st.nextToken();
		Log.d(LOG_TAG, uri);
		// Only "/<token>/<encoded url>", as handed out for the app's player, is forwarded.
		if (!uri.startsWith("/" + mToken + "/")) {
			return null;
		}
		uri = Uri.decode(uri.substring(mToken.length() + 2));
		Log.d(LOG_TAG, uri);

		request = new BasicHttpRequest(method, uri);
		// Host is taken from the target URL, and the loop below skips the client's own Host
		// header, which names the loopback proxy.
		request.addHeader("host", Uri.parse(uri).getHost());
		for (Header header : headers) {
			if (!header.getName().equalsIgnoreCase("host"))
				request.addHeader(header.getName(), header.getValue());
		}
		return request;
	}
	
	private HttpResponse download(HttpRequestBase request) {
		// The application object must be an HttpClientContext; it supplies the shared client and
		// the context passed to each execute.
		HttpClientContext ctx = (HttpClientContext) mContext
				.getApplicationContext();

		HttpClient client = ctx.getHttpClient();
		HttpResponse response = null;
		try {
			Log.d(LOG_TAG, "starting download");
			response = client.execute(request, ctx.getHttpContext());
			Log.d(LOG_TAG, "downloaded");
		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "Error downloading", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error downloading", e);
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Error downloading", e);
		}
		// Stays null after any caught failure, which makes processRequest return without a reply.
		return response;
	}
	private static final String CRLF = "\r\n";
	private void processRequest(HttpRequest request, Socket socket)
			throws IllegalStateException, IOException {

		if (request == null)
			return;

		// Create an http request using same request
		HttpRequestBase newRequest = new HttpGet(request.getRequestLine()
				.getUri());
		// Every client header is copied, so a Range header, for example, reaches the server
		// unchanged.
		newRequest.setHeaders(request.getAllHeaders());
		HttpResponse response = download(newRequest);
		if (response == null)
			return;
		Log.d(LOG_TAG, "downloading...");
		// When the response has no entity, only the status line and headers are sent.
		InputStream responseInputStream = response.getEntity() != null ? response
				.getEntity().getContent() : null;
		// make a response using same code and reason phrase
		StatusLine statusLine = response.getStatusLine();

		HttpResponse proxyResponse = new BasicHttpResponse(statusLine);
		proxyResponse.setHeaders(response.getAllHeaders());

		Log.d(LOG_TAG, "reading headers");
		// Caution: order of headers, protocol version and status code is
		// important here.
		StringBuilder headers = new StringBuilder();
		headers.append(proxyResponse.getStatusLine().toString()).append(CRLF);
		for (Header header : proxyResponse.getAllHeaders()) {
			String name = header.getName();
			// Transfer-Encoding is dropped because the body is written as the raw bytes of the
			// entity stream and is not re-chunked.
			if (name.equalsIgnoreCase("Transfer-Encoding"))
				continue;
			String value = header.getValue();
			headers.append(name).append(": ").append(value).append(CRLF);
		}
		headers.append(CRLF);
		Log.d(LOG_TAG, "headers done");
		try {
			Log.d(LOG_TAG, "writing to client");
			// send initial header
			byte[] buffer = headers.toString().getBytes();
			socket.getOutputStream().write(buffer, 0, buffer.length);

			// start streaming content
			buffer = new byte[HTTPSOCKET_BUFFER_SIZE];
			int readBytes = -1;
			// Copying stops at end of stream or as soon as stop clears mIsRunning; in the second
			// case the client gets a truncated body.
			while (mIsRunning && responseInputStream != null
					&& (readBytes =responseInputStream.read(buffer, 0, buffer.length)) != -1) {
				socket.getOutputStream().write(buffer, 0, readBytes);
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			// Aborting releases the upstream connection instead of leaving the rest of the body
			// unread on it.
			newRequest.abort();
		} finally {
			if(responseInputStream != null) {
				responseInputStream.close();
			}
			socket.close();
			Log.d(LOG_TAG, "request processed");
		}

	}

}
