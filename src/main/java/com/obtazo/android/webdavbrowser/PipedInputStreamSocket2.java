/*
 * Turns an InputStream into a loopback Socket whose input side yields the stream's bytes. create
 * opens a one-slot server socket on a free loopback port. The StreamReaderSocket constructor
 * connects to that port and starts a StreamReader thread. The thread accepts this socket's peer
 * and copies the stream into it in 16384-byte chunks until end of stream. It then closes the
 * accepted socket and the server, so the caller reads end of stream.
 */
package com.obtazo.android.webdavbrowser;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class PipedInputStreamSocket2 {
	private static final String LOG_TAG = PipedInputStreamSocket2.class.getSimpleName();
	
	private static final String SOCKET_NAME = PipedInputStreamSocket2.class.getName();
	
	public static Socket create(InputStream is) {
		Socket s = null;
		try {
			// Port 0 picks a free port, and the backlog of one holds the connection that the
			// constructor makes before the worker thread calls accept.
			ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(null));
			s = new StreamReaderSocket(is, server);
		} catch (IOException ex) {
			Log.e(LOG_TAG, "Error creating server socket: " + ex.getMessage());
			ex.printStackTrace();
		}
		// Null when the server socket or the constructor's connect failed; the error is only
		// logged.
		return s;
	}

	private static class StreamReaderSocket extends Socket {
		InputStream     mInputStream;
		ServerSocket    mServerSocket;
		Thread          mWorkerThread;
				
		private class StreamReader extends Thread {
			@Override
			public void run() {
				int buffer_size = 16384;
				byte[] buffer = new byte[buffer_size];
				Socket s = null;
				OutputStream os = null;
				
				try {
					s = mServerSocket.accept();
					// Only the connection whose remote port equals this socket's local port is
					// kept. Any other loopback client reaching the port is closed, and accept is
					// called again.
					while (s != null && s.getPort() != StreamReaderSocket.this.getLocalPort()) {
						s.close();
						s = mServerSocket.accept();
					}
					if (s == null) {
						Log.e(LOG_TAG, "Error while downloading.");
					}
					else {
						int read = 0;
						int total_read = 0;
						os = new BufferedOutputStream(s.getOutputStream(), buffer_size);
						
						do {
							read = mInputStream.read(buffer);
							if (read >= 0) {
								os.write(buffer, 0, read);
								// Flushing each chunk hands the bytes to the reader at once,
								// rather than when the 16384-byte buffer fills.
								os.flush();
								total_read += read;
								Log.d(LOG_TAG, "Downloaded " + total_read + " bytes.");
							}
						} while (read >= 0);
						Log.d(LOG_TAG, "Finished download.");
					}
				} 
				catch (IOException ex) {
					Log.e(LOG_TAG, "Reader I/O Error: " + ex.getMessage());
					ex.printStackTrace();
					// A zero linger makes the close below reset the connection, so the reader
					// gets an error instead of a clean end of stream.
					if (s != null) {
						try {
							s.setSoLinger(true, 0);
						} catch (IOException e) {
							Log.e(LOG_TAG, "Reader I/O Error: " + e.getMessage());
						}
					}
				} 
				catch (Exception ex) {
					Log.e(LOG_TAG, "Reader Error: " + ex.getMessage());
					ex.printStackTrace();
				} 
				finally {
					// The wrapped InputStream is not closed here; only the accepted socket, its
					// output stream and the server socket are.
					try {
						if (os != null) {
							os.close();
						}
						if (s != null) {
							s.close();
						}
						if (mServerSocket != null) {
							mServerSocket.close();
						}
					} catch (IOException ex) {
						Log.e(LOG_TAG, "Reader I/O Error: " + ex.getMessage());
						ex.printStackTrace();
					}
				}
				
				Log.d(LOG_TAG, "Sockets closed.");
			}
		}
		
		private StreamReaderSocket(InputStream is, ServerSocket server) throws UnknownHostException, IOException {
			// Connecting in super runs before the worker thread exists, which works because the
			// server's backlog queues the connection until accept.
			super(server.getInetAddress(), server.getLocalPort());
			mInputStream = is;
			mServerSocket = server;
			mWorkerThread = new StreamReader();
			mWorkerThread.start();
		}
	};
};
