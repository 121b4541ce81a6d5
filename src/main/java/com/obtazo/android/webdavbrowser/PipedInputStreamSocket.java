/*
 * Turns an InputStream into a connected Socket. create opens a server socket on a free loopback
 * port, starts a StreamReader thread that connects to it, and returns the accepted end. The thread
 * copies the stream into its end of the connection in 16 KiB reads. Whoever reads the returned
 * socket therefore gets the stream's bytes and then end of stream, once the thread closes its
 * socket and the server socket. create returns null on an I/O error.
 */
package com.obtazo.android.webdavbrowser;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PipedInputStreamSocket {

	private static final String LOG_TAG = PipedInputStreamSocket.class.getSimpleName();
	private final static String SOCKET_NAME = PipedInputStreamSocket.class.getName();

	public static Socket create(InputStream inputStream) {
		ServerSocket server = null;
		
		try {
			// Port 0 picks a free port, backlog 0 leaves the default in place, and a null host
			// name resolves to the loopback address.
			server = new ServerSocket(0, 0, InetAddress.getByName(null));
			StreamReader reader = new StreamReader(inputStream, server);
			reader.start();
			// Blocks until the reader thread connects; the returned socket belongs to the caller.
			return server.accept();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	private static class StreamReader extends Thread {
		
		InputStream mInputStream;
		ServerSocket mServerSocket;
		private final static int BUFFER_SIZE = 16384;
		
		public StreamReader(InputStream streem, ServerSocket socket) {
			mInputStream = streem;
			mServerSocket = socket;
		}
		@Override
		public void run() {
	
			
			byte[] buffer = new byte[BUFFER_SIZE];
			int r = -1;
			int count = 0;
			BufferedOutputStream os = null;
			Socket s = null;
			try {
				s = new Socket(mServerSocket.getInetAddress(), mServerSocket.getLocalPort() );
				
				
				os = new BufferedOutputStream(s.getOutputStream(),BUFFER_SIZE);
				do {
					// read returns -1 at end of stream, which ends the loop; a zero-length read is
					// written and the loop continues.
					r = mInputStream.read(buffer);
					if(r >= 0) {
						os.write(buffer, 0, r);
						count += r;
						Log.d(LOG_TAG, "Downloaded " + count + " bytes.");
					}
				} while(r >= 0);
				Log.d(LOG_TAG, "Finished download.");
			} catch (IOException e) {
				Log.e(LOG_TAG, "Reader I/O Error: " + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Reader Error: " + e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					// Closing the buffered stream flushes its last bytes before the socket is
					// closed.
					if(os != null)
						os.close();
					if(s != null)
						s.close();
					mServerSocket.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "Reader I/O Error: " + e.getMessage());
					e.printStackTrace();
				}
			}
			
		}

	}

}
