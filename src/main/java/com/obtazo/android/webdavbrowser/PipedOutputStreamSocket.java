/*
 * Turns an OutputStream into a loopback Socket: bytes the caller writes to the returned socket are
 * copied into that stream. create opens a one-slot server socket on a free loopback port. The
 * StreamWriterSocket constructor connects to it and starts a StreamWriter thread. That thread
 * accepts this socket's peer and copies from it in 16384-byte chunks until the caller closes or
 * shuts down its side.
 */
package com.obtazo.android.webdavbrowser;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class PipedOutputStreamSocket {
	private static final String LOG_TAG = PipedOutputStreamSocket.class.getSimpleName();
	
	private static final String SOCKET_NAME = PipedOutputStreamSocket.class.getName();
	
	public static Socket create(OutputStream os) {
		Socket s = null;
		try {
			// Port 0 picks a free loopback port; create returns null, after logging, when this or
			// the constructor's connect throws.
			ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(null));
			s = new StreamWriterSocket(os, server);
		} catch (IOException ex) {
			Log.e(LOG_TAG, "Error creating server socket: " + ex.getMessage());
			ex.printStackTrace();
		}
		return s;
	}

	private static class StreamWriterSocket extends Socket {
		OutputStream    mOutputStream;
		ServerSocket    mServerSocket;
		Thread          mWorkerThread;
				
		private class StreamWriter extends Thread {
			@Override
			public void run() {
				int buffer_size = 16384;
				byte[] buffer = new byte[buffer_size];
				Socket s = null;
				InputStream is = null;
				
				try {
					s = mServerSocket.accept();
					// The accepted socket's remote port must match this socket's local port, so a
					// stray loopback client on the port is closed and accept is retried.
					while (s != null && s.getPort() != StreamWriterSocket.this.getLocalPort()) {
						s.close();
						s = mServerSocket.accept();
					}
					if (s == null) {
						Log.e(LOG_TAG, "Error while uploading.");
					}
					else {
						int read = 0;
						int total_read = 0;
						is = new BufferedInputStream(s.getInputStream(), buffer_size);
						
						do {
							// A result of -1 means the caller closed or shut down output on the
							// returned socket, which ends the copy. Each chunk is flushed so the
							// target receives it at once.
							read = is.read(buffer);
							if (read >= 0) {
								mOutputStream.write(buffer, 0, read);
								mOutputStream.flush();
								total_read += read;
								Log.d(LOG_TAG, "Uploaded " + total_read + " bytes.");
							}
						} while (read >= 0);
						Log.d(LOG_TAG, "Finished uploading.");
					}
				} 
				catch (IOException ex) {
					Log.e(LOG_TAG, "Reader I/O Error: " + ex.getMessage());
					ex.printStackTrace();
				} 
				catch (Exception ex) {
					Log.e(LOG_TAG, "Reader Error: " + ex.getMessage());
					ex.printStackTrace();
				} 
				finally {
					// The target OutputStream stays open here; only the buffered socket stream,
					// the accepted socket and the server are closed.
					try {
						if (is != null) {
							is.close();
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
					
					Log.d(LOG_TAG, "Sockets closed.");
				}
			}
		}
		
		private StreamWriterSocket(OutputStream outputStream, ServerSocket server) throws UnknownHostException, IOException {
			super(server.getInetAddress(), server.getLocalPort());
			mOutputStream = outputStream;
			mServerSocket = server;
			mWorkerThread = new StreamWriter();
			mWorkerThread.start();
		}
	};
};
