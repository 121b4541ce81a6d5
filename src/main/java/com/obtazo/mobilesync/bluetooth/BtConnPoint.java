/*
 * Bridges one Bluetooth RFCOMM link to several TCP connections on the local host, multiplexing
 * them with frames made of a 4-byte client id, a 2-byte length and that many payload bytes. A
 * broadcast receiver follows adapter scan mode and discovery and drives a state machine whose
 * changes reach the listener as runnables posted to a Handler. Once start() has reached
 * STATE_STARTED, startListening() switches to STATE_CONNECTED and starts three threads: one
 * accepts the Bluetooth peer and feeds its frames into per-id socket channels, one runs a selector
 * that frames socket data back to the peer, and one joins both. The two workers share the index
 * maps and pending list under this object's monitor.
 */
package com.obtazo.mobilesync.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * A bluetooth connection point
 */
public class BtConnPoint {

	private static final Logger log = Logger.getLogger(BtConnPoint.class
			.getSimpleName());

	// Bluetooth service unique UUID
	private UUID mServiceUUID = null;

	/**
	 * Both worker loops run only while mState is STATE_CONNECTED and exit once it changes.
	 */
	public static final int STATE_STARTING = 1;
	public static final int STATE_STOPPED = 2;
	public static final int STATE_STARTED = 3;
	public static final int STATE_CONNECTED = 4;
	public static final int STATE_INTERRUPTED = 6;

	private BluetoothAdapter mAdapter = null;
	private android.content.BroadcastReceiver mBTDevicesMonitor = null;

	// is bluetooth discovery in progress
	private boolean mbDiscovering = false;

	/**
	 * Used for listener posts when no events handler was given; created in the constructor, so it
	 * is bound to the constructing thread's Looper.
	 */
	private Handler mHandler = null;
	private Handler mEventsHandler = null;

	/**
	 * The single accepted Bluetooth peer; while it is non-null, further incoming connections are
	 * closed, and closeBt() resets it to null.
	 */
	private BluetoothSocket mSocket = null;

	/**
	 * The selector thread and bye() write frames here while the piping thread reads from mBtInput.
	 */
	private DataOutputStream mBtOutput = null;
	private DataInputStream mBtInput = null;

	private int mState = STATE_STOPPED;
	/**
	 * runAsServer() loops only while this still refers to the socket it opened, so closeBt(true)
	 * nulling it ends that loop.
	 */
	private BluetoothServerSocket mServerSocket = null;
	/**
	 * The local host and the port given to startListening(); each new client id opens a socket
	 * channel to it.
	 */
	private InetSocketAddress mDestAddr = null;

	private Thread mClientThread = null;
	private Thread mServerThread = null;
	private Thread mControlThread = null;

	/**
	 * Highest client id opened on the current Bluetooth link; only larger ids open a new socket,
	 * and it is reset to 0 for each accepted peer.
	 */
	private int miCurrentMaxBtId = 0;

	/**
	 * Accepts the Bluetooth peer and pipes its frames into socket channels.
	 */
	private Runnable mRunClient = new Runnable() {

		@Override
		public void run() {
			runAsServer();
		}

	};

	/**
	 * Runs the selector loop that forwards socket data to the Bluetooth peer.
	 */
	private Runnable mRunServer = new Runnable() {

		@Override
		public void run() {
			runSocketServer();
		}
	};
	/**
	 * devices which are found at the moments that the device is in
	 * discovery mode
	 */
	private Vector<BluetoothDevice> mFoundDevices = null;

	/**
	 * Opened once in startListening() and reused; wakeup() from pipe() and stopListeningImpl()
	 * breaks the select() wait in runSocketServer().
	 */
	private Selector mSelector = null;

	/**
	 * A selected key with no entry in this map is closed without telling the peer.
	 */
	private HashMap<SelectionKey, SocketInfo> mSelectionKeyIndexer = new HashMap<SelectionKey, SocketInfo>();
	/**
	 * SessionId -> SocketInfo
	 */
	private HashMap<Integer, SocketInfo> mSocketInfoIndexer = new HashMap<Integer, SocketInfo>();
	/**
	 * Channels opened by pipe() wait here for the selector thread, because registering from
	 * another thread blocks while select() is in progress.
	 */
	private Vector<SocketInfo> mPendingSocketInfos = new Vector<SocketInfo>();

	/**
	 * Waits for both workers, so stopListeningImpl() needs to join only this one thread.
	 */
	private Runnable mController = new Runnable() {

		@Override
		public void run() {
			joinServers();
		}

	};

	private Context mOwnerContext = null;

	private IBtConnPointListener mListener;

	public BtConnPoint(Context context, Handler eventsHandler,
			IBtConnPointListener listener, String uuid) {
		// A null context or listener is rejected; a malformed uuid string makes UUID.fromString
		// throw IllegalArgumentException too, while the events handler may be null.
		if (context == null || listener == null) {
			throw new IllegalArgumentException();
		}
		mOwnerContext = context;
		mEventsHandler = eventsHandler;
		mHandler = new Handler();

		mListener = listener;

		mServiceUUID = UUID.fromString(uuid);
	}

	public synchronized boolean start() {
		// Only a stopped point can start; in any other state this returns false and changes
		// nothing.
		if (mState != STATE_STOPPED) {
			return false;
		}

		if ((mAdapter = BluetoothAdapter.getDefaultAdapter()) == null) {
			log.severe("no supported bluetooth device");
			return false;
		}

		// Registered before any state change so the scan-mode broadcasts that follow enabling the
		// adapter are seen; stop() unregisters it.
		mBTDevicesMonitor = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// When discovery finds a device, get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					onDeviceFound(device);
				} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
					int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
					
					// With scan mode none this may block until the worker threads have exited,
					// before the discoverable callback is posted.
					checkStatus(mode);
					
					discoverableChanged(mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
				} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					discoveryStarted();
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					discoveryEnded();
				}
			}

		};

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Register the BroadcastReceiver
		mOwnerContext.registerReceiver(mBTDevicesMonitor, filter);

		// With the adapter disabled the state stays STATE_STARTING after the system enable
		// request; checkStatus() moves it to STATE_STARTED once a broadcast reports a connectable
		// scan mode.
		mState = STATE_STARTING;
		fireStateChanged();

		if (!mAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Required when the owner context is not an Activity.
			enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mOwnerContext.startActivity(enableIntent);
		} else {
			mState = STATE_STARTED;
			fireStateChanged();
		}

		return true;
	}

	/**
	 * Whether the current bluetooth adapter is enabled
	 */
	public boolean isEnabled() {
		if (mAdapter != null) {
			return mAdapter.isEnabled();
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}
	
	/**
	 * Disable the current bluetooth adapter
	 */
	public void disable() {
		if (mAdapter != null) {
			mAdapter.disable();	
		}
	}
	
	/**
	 * Enable the current bluetooth adapter
	 */
	public void enable() {
		if (mAdapter != null) {
			mAdapter.enable();
		}
	}

	/**
	 * Whether bluetooth is supported
	 */
	public static boolean bluetoothSupported() {
		boolean bSupported = false;
		// A missing platform class yields false instead of a failure; with the class present,
		// support means a default adapter exists.
		try {
			Class<?> cls = ClassLoader.getSystemClassLoader().loadClass("android.bluetooth.BluetoothAdapter");
			if (cls == null) {
				return false;
			}
		} catch (ClassNotFoundException e) {
			return bSupported;
		}
		bSupported = BluetoothAdapter.getDefaultAdapter() != null;	
		return bSupported;
	}


	protected void checkStatus(int mode) {
		boolean bInterrupted = false;

		// The decision is made under the lock but the stop runs outside it, because
		// stopListeningImpl() joins threads that need this monitor to finish.
		synchronized (this) {
			// to see whether the status goes back to bluetooth discoverable
			if ((mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE || mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) && (mState == STATE_STARTING | mState == STATE_INTERRUPTED)) {
				// Example: after start() on a disabled adapter, a broadcast with
				// SCAN_MODE_CONNECTABLE moves STATE_STARTING to STATE_STARTED, which enables
				// startListening().
				mState = STATE_STARTED;
				fireStateChanged();
			} else if (mode == BluetoothAdapter.SCAN_MODE_NONE && (mState == STATE_CONNECTED || mState == STATE_STARTED || mState == STATE_STARTING)) {
				bInterrupted = true;
			}
		}

		// stopListeningImpl() acts only in STATE_CONNECTED, so from STARTED or STARTING nothing
		// happens and only a connected point becomes STATE_INTERRUPTED.
		if (bInterrupted) {
			stopListeningImpl(STATE_INTERRUPTED);
		}
	}

	protected void discoverableChanged(boolean bDiscoverable) {
		synchronized (this) {
			// Posted rather than called directly, so the callback runs on the handler's thread.
			if (mListener != null) {
				(mEventsHandler == null ? mHandler : mEventsHandler)
						.post(new DiscoverableInfo(mListener, bDiscoverable));
			}
		}
	}

	protected void discoveryEnded() {
		List<BluetoothDevice> devices = null;
		IBtConnPointListener listener = null;
		synchronized (this) {
			// The collected list is handed over and the field cleared, so devices found afterwards
			// are reported one by one but not collected.
			mbDiscovering = false;
			devices = mFoundDevices;
			mFoundDevices = null;
			listener = mListener;
		}

		if (listener != null) {
			(mEventsHandler == null ? mHandler : mEventsHandler).post(
					new DiscoveryRunnable(listener, devices));
		}

	}

	protected void discoveryStarted() {
		IBtConnPointListener listener = null;
		synchronized (this) {
			// A fresh list per discovery; the null passed below makes DiscoveryRunnable report
			// discoveryStarted.
			mFoundDevices = new Vector<BluetoothDevice>();
			listener = mListener;	
		}

		
		if (listener != null) {
			(mEventsHandler == null ? mHandler : mEventsHandler).post(
					new DiscoveryRunnable(listener, null));
		}

	}

	protected void fireStateChanged() {
		// Posts the value mState has now, so listeners see each transition in order even if the
		// state changes again before the handler runs.
		if (mListener != null) {
			(mEventsHandler == null ? mHandler : mEventsHandler).post(
					new StateChanged(mListener, mState));
		}
	}

	public synchronized boolean startDiscovery() {
		// Cleared by stopDiscovery() or the discovery-finished broadcast, so a second call during
		// a scan returns false.
		if (mbDiscovering) {
			return false;
		}
		mbDiscovering = true;
		// Start the discovery process
		mAdapter.startDiscovery();

		return true;
	}

	public boolean stopDiscovery() {
		// Returns true either way; when no scan was started through this object the adapter is
		// left alone.
		if (!mbDiscovering) {
			return true;
		}

		mbDiscovering = false;

		mAdapter.cancelDiscovery();

		return true;
	}

	private void terminateConnection(SocketInfo info, boolean bRemoveKeys,
			boolean bNotifyPeer) {
		// terminateAllConnections() passes false while iterating mSelectionKeyIndexer and clears
		// both maps afterwards, since removing entries during that iteration would throw
		// ConcurrentModificationException.
		if (bRemoveKeys) {
			mSelectionKeyIndexer.remove(info.key);
			mSocketInfoIndexer.remove(new Integer(info.btClientId));
		}

		// Cancel errors are ignored because the channel is closed right after.
		if (info.key != null) {
			try {
				info.key.cancel();
			} catch (Exception e) {

			}
			info.key = null;
		}
		try {
			info.socketChannel.socket().close();
			info.socketChannel.close();
			info.socketChannel = null;
		} catch (Exception e1) {
			Log.e("Main", "terminateConnection", e1);
		}

		// Sends the same zero-length frame that pipe() treats as a close from the peer; skipped
		// when the peer closed the session itself.
		if (bNotifyPeer) {
			bye(info.btClientId);
		}
	}

	private void bye(int btClientId) {
		if (mBtOutput != null) {
			Log.d("bye", "id:" + btClientId);
			try {
				// Same layout as the data frames in runSocketServer(): id, then length, where a
				// length of 0 marks the close.
				mBtOutput.writeInt(btClientId);
				mBtOutput.writeShort(0);// data length is 0
				mBtOutput.flush();
			} catch (Exception e) {
				Log.e("Main", "terminateConnection", e);
			}
		}

	}

	private void terminateAllConnections() {
		for (Map.Entry<SelectionKey, SocketInfo> entry : mSelectionKeyIndexer
				.entrySet()) {
			// Each session is closed and the peer told; the maps are cleared in one step after the
			// loop.
			terminateConnection(entry.getValue(), false, true);
		}
		mSelectionKeyIndexer.clear();
		mSocketInfoIndexer.clear();
	}

	protected void runSocketServer() {
		int iRead = 0;

		// Reading at most BUFFERSIZE bytes at a time keeps each frame length within the 2-byte
		// field.
		ByteBuffer buffer = ByteBuffer.allocate(BUFFERSIZE);
		byte[] copyBuffer = new byte[BUFFERSIZE];

		boolean bFinal = false;

		while (mState == STATE_CONNECTED) {
			try {
				// Blocks without holding the monitor, so pipe() can queue channels and call
				// wakeup() meanwhile.
				mSelector.select();
			} catch (Exception e2) {
				Log.e("Main", "runSocketServer", e2);
			}

			synchronized (this) {
				if (mState != STATE_CONNECTED) {
					break;
				}

				// A channel that fails to register is closed and the peer gets a close frame for
				// its id.
				for (SocketInfo p : mPendingSocketInfos) {
					try {
						SelectionKey key = null;
						key = p.socketChannel.register(mSelector,
								SelectionKey.OP_READ, p);
						mSelectionKeyIndexer.put(key, p);
						p.key = key;
						mSocketInfoIndexer.put(new Integer(p.btClientId), p);
					} catch (Exception e1) {
						Log.e("runSocketServer", "open socket", e1);
						terminateConnection(p, true, true);
					}
				}

				mPendingSocketInfos.clear();

				for (SelectionKey key : mSelector.selectedKeys()) {
					if (!key.isValid()) {
						continue;
					}

					SocketInfo info = (SocketInfo) key.attachment();
					SocketChannel socketChannel = info.socketChannel;

					if (mSelectionKeyIndexer.get(key) == null) {
						// close the socket since we can't find his id
						terminateConnection(info, true, false);
						continue;
					}

					if (!socketChannel.isConnected()) {
						Log.d("runSocketServer", "socketChannel is closed");
						terminateConnection(info, true, true);
						continue;
					}

					// Example: 300 bytes read on client 5's channel go out as int 5, short 300 and
					// then those 300 bytes.
					if (key.isReadable()) {

						buffer.clear();
						iRead = -1;

						try {
							iRead = socketChannel.read(buffer);
						} catch (IOException e) {
							Log.e("Main", "runSocketServer", e);
							terminateConnection(info, true, true);
							continue;
						}

						// -1 means the local end closed; the peer receives a close frame.
						if (iRead < 0) {
							Log.d("runSocketServer", "iRead < 0");
							terminateConnection(info, true, true);
							continue;
						}

						if (iRead > 0) {
							try {
								buffer.flip();
								mBtOutput.writeInt(info.btClientId);
								mBtOutput.writeShort(iRead);

								byte[] bytes;
								int iOffset;
								try {
									bytes = buffer.array();
									iOffset = buffer.arrayOffset();
								} catch (Exception e) {
									// no accessible backing array, copy the data out
									buffer.get(copyBuffer, 0, iRead);
									bytes = copyBuffer;
									iOffset = 0;
								}
								mBtOutput.write(bytes, iOffset, iRead);
								mBtOutput.flush();
							} catch (Exception e) {
								Log.e("Main", "runSocketServer", e);
								// A failed Bluetooth write closes every session and the Bluetooth
								// socket; bFinal is still false here, so the server socket stays
								// open.
								terminateAllConnections();
								closeBt(bFinal);
							}
						}
					}
				}
				// The selector does not remove handled keys from its selected set; without this
				// clear they would be handled again after the next select.
				mSelector.selectedKeys().clear();
			}
		}

		synchronized (this) {
			// With bFinal true, closeBt() also closes the server socket, which ends
			// runAsServer()'s accept loop.
			bFinal = true;
			terminateAllConnections();
			closeBt(bFinal);	
		}
		
	}

	protected void runAsServer() {
		BluetoothSocket btSocket = null;
		BluetoothServerSocket server = null;
		// Stored under the lock so closeBt(true) from another thread can close it and unblock
		// accept().
		synchronized (this) {
			try {
				server = mAdapter.listenUsingRfcommWithServiceRecord(
						"Test android TB", mServiceUUID);
				mServerSocket = server;
			} catch (Exception e1) {
				Log.e("Main", "runAsServer", e1);
				return;
			}
		}

		while (mServerSocket == server) {
			try {
				btSocket = server.accept();
				// Only one peer at a time; the streams built here are the ones pipe() and the
				// selector thread use.
				if (mSocket == null) {
					synchronized (this) {
						mSocket = btSocket;
						mBtOutput = new DataOutputStream(
								mSocket.getOutputStream());
						mBtInput = new DataInputStream(
								mSocket.getInputStream());
						// Client ids restart with each new peer, so any positive id can open a
						// socket again.
						miCurrentMaxBtId = 0;
					}
				} else {
					btSocket.close();
				}
			} catch (Exception e) {
				Log.e("Main", "runAsServer", e);
				break;
			}

			// pipe() returns when the link breaks or listening stops; the loop then accepts again
			// if the server socket is still current.
			if (btSocket != null) {
				pipe(btSocket);
			}
		}

		synchronized (this) {
			closeBt(true);	
		}
		
	}

	protected void pipe(BluetoothSocket btSocket) {
		int iRead = 0;
		byte[] buffer = new byte[BUFFERSIZE];
		try {
			DataInputStream input = mBtInput;

			boolean bData = false;
			int btClientId = 0;
			SocketChannel socketChannel = null;
			short length = 0;
			int iTotal = 0;
			int remains = 0;
			// Alternates between reading a header (bData true) and reading that frame's payload
			// (bData false) in chunks of at most BUFFERSIZE.
			bData = true;
			while (true) {
				// A read blocked on the Bluetooth stream ends when stopListeningImpl() closes the
				// socket, so this check is reached.
				if (mState != STATE_CONNECTED) {
					break;
				}

				try {
					if (bData) {
						btClientId = input.readInt();
						length = input.readShort();

						synchronized (this) {
							SocketInfo info = mSocketInfoIndexer.get(new Integer(
									btClientId));
							// A close frame carries no payload, so the loop goes straight to the
							// next header.
							if (length == 0) {
								// session terminated by the client
								if (info != null) {
									Log.d("pipe", "closed by the client");
									terminateConnection(info, true, false);
								}
								continue;
							}

							if (info == null) {
								socketChannel = null;
								// Example: with the max at 3, id 4 opens a channel and raises the
								// max to 4, while a later unknown id 2 is only logged; its payload
								// is still read and dropped so the stream stays aligned to frame
								// boundaries.
								if (btClientId > miCurrentMaxBtId) {
									try {
										// Connects in blocking mode, then switches to
										// non-blocking, which registering with a selector
										// requires.
										socketChannel = SocketChannel
												.open(mDestAddr);
										socketChannel.configureBlocking(false);
										miCurrentMaxBtId = btClientId;
										info = new SocketInfo();
										info.btClientId = btClientId;
										info.socketChannel = socketChannel;
										mPendingSocketInfos.add(info);
										mSelector.wakeup();
									} catch (Exception e) {
										Log.e("pipe", "open socket", e);
										// The peer gets a close frame for the id; this frame's
										// payload is still consumed with no target channel.
										bye(btClientId);
									}
								} else {
									Log.e("pipe",
											"deprecated session id: "
													+ btClientId
													+ " max-id: "
													+ miCurrentMaxBtId);
								}
							} else {
								socketChannel = info.socketChannel;
							}
							
							iTotal = 0;
							bData = false;
						}				
					} 
					
					if (bData) {
						continue;
					}

					// Example: a length of 20000 is read as chunks of at most 8192, such as 8192,
					// 8192 and 3616, each written out before the next read.
					remains = length - iTotal;
					iRead = remains > BUFFERSIZE ? BUFFERSIZE : remains;

					if (iRead <= 0) {
						// nothing left for this block, wait for the next header
						bData = true;
						continue;
					}

					iRead = input.read(buffer, 0, iRead);

					// -1 means the Bluetooth stream ended; 0 just retries.
					if (iRead <= 0) {
						if (iRead < 0) {
							// stream closed or some error occurred
							break;
						}
						continue;
					}

					iTotal += iRead;
					remains = length - iTotal;

					if (socketChannel != null) {
						try {
							ByteBuffer chunk = ByteBuffer.wrap(buffer, 0,
									iRead);
							// The channel is non-blocking, so write() may accept only part of the
							// chunk; the loop repeats until all of it is written.
							while (chunk.hasRemaining()) {
								socketChannel.write(chunk);
							}
						} catch (IOException e) {
							// The target is dropped for the rest of this frame only; the next
							// frame for this id looks the channel up again.
							socketChannel = null;
						}
					}

					if (remains == 0) {
						// all has been received
						bData = true;
					}
				} catch (Exception e) {
					// bluetooth stream broken, stop piping
					break;
				}
			}
		} catch (Exception e) {
			Log.e("Main", "connect", e);
		}
		
		synchronized (this) {
			// Every session is closed and the Bluetooth socket released, but the server socket
			// stays open for the next peer.
			terminateAllConnections();
			closeBt(false);	
		}
		
	}

	/**
	 * close the current bluetooth connection
	 */
	private void closeBt(boolean bCloseServer) {
		// Closing unblocks reads on this socket; the finally clears the field even if close fails.
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (Exception e2) {
				Log.e("Main", "closeBt", e2);
			} finally {
				mSocket = null;
			}
		}

		// The server socket closes only when asked, so pipe() can drop one peer while
		// runAsServer() keeps accepting.
		if (bCloseServer && mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (Exception e2) {
				Log.e("Main", "closeBt", e2);
			} finally {
				mServerSocket = null;
			}
		}
	}

	/**
	 * whether the local bluetooth device is discoverable or not
	 */
	public synchronized boolean isDiscoverable() {
		// Before start() there is no adapter, so the answer is false.
		return mAdapter == null ? false : mAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
		
	}

	private void joinServers() {
		Thread clientThread = null;
		Thread serverThread = null;
		// References are copied under the lock but joined outside it, since both workers take this
		// monitor on their way out.
		synchronized (this) {
			clientThread = mClientThread;
			serverThread = mServerThread;
		}

		if (clientThread != null) {
			try {
				clientThread.join();
			} catch (Exception e) {

			}
		}

		if (serverThread != null) {
			try {
				serverThread.join();
			} catch (Exception e) {

			}
		}

		synchronized (this) {
			mClientThread = null;
			mServerThread = null;
			mControlThread = null;
		}
	}

	public void stopListening() {
		// Returns to STATE_STARTED, from which startListening() may be called again.
		stopListeningImpl(STATE_STARTED);
	}

	private boolean stopListeningImpl(int toState) {
		Thread controlThread = null;
		boolean bChanged = false;

		synchronized (this) {
			// Only a connected point has workers to stop; otherwise nothing changes and false is
			// returned.
			if (mState == STATE_CONNECTED) {
				controlThread = mControlThread;
				if (mState != toState) {
					bChanged = true;
				}

				mState = toState;

				mControlThread = null;

				// Closing both sockets unblocks accept() and the Bluetooth reads in the worker
				// threads.
				closeBt(true);

				// Wakes select() so the selector loop rechecks mState and exits.
				mSelector.wakeup();

				if (bChanged) {
					fireStateChanged();
				}
				// The result reports that listening was stopped, whether or not the state value
				// changed.
				bChanged = true;
			}
		}

		// Joined outside the lock because the workers need this monitor to finish; the control
		// thread returns only after both have.
		if (controlThread != null) {
			try {
				controlThread.join();
			} catch (Exception e1) {

			}
		}

		return bChanged;
	}

	public void startListening(int port) {
		synchronized (this) {
			// Calls in any state but STATE_STARTED are ignored.
			if (mState != STATE_STARTED) {
				return;
			}

			try {
				// Set before the threads start, because each worker loop runs only while the state
				// is STATE_CONNECTED.
				mState = STATE_CONNECTED;
				fireStateChanged();

				mDestAddr = new InetSocketAddress(InetAddress.getLocalHost(),
						port);

				if (mSelector == null) {
					mSelector = Selector.open();
				}

				mClientThread = new Thread(mRunClient);
				mClientThread.start();

				mServerThread = new Thread(mRunServer);
				mServerThread.start();

				mControlThread = new Thread(mController);
				mControlThread.start();
			} catch (Exception e) {
				Log.e("Main", "doConnect", e);
			}
		}

	}

	class DeviceFoundRunnable implements Runnable {

		private IBtConnPointListener mListener;
		private BluetoothDevice mDevice;

		public DeviceFoundRunnable(IBtConnPointListener listener,
				BluetoothDevice device) {
			mListener = listener;
			mDevice = device;
		}

		@Override
		public void run() {
			mListener.deviceFound(mDevice);
		}

	}

	protected synchronized void onDeviceFound(BluetoothDevice device) {
		(mEventsHandler != null ? mEventsHandler : mHandler).post(
				new DeviceFoundRunnable(mListener, device));

		// The device is reported at once and also kept for the discoveryEnded list when a
		// discovery-started broadcast created that list.
		if (mFoundDevices != null) {
			mFoundDevices.add(device);
		}
	}

	/**
	 * One local TCP session: its channel, the client id used in Bluetooth frames, and its selector
	 * key once registered.
	 */
	protected class SocketInfo {
		public SocketChannel socketChannel = null;
		public int btClientId = 0;
		public SelectionKey key = null;
	}

	/**
	 * @return whether the bluetooth is in discovery mode
	 */
	public synchronized boolean isDiscovering() {
		if (mAdapter == null) {
			return false;
		}

		return mAdapter.isDiscovering();
	}

	/**
	 * make the local bluetooth device discoverable
	 */
	public synchronized void enableBTDiscoverable(int duration) {
		// The prompt appears only when not already discoverable; the outcome arrives as a
		// scan-mode broadcast handled by checkStatus() and discoverableChanged().
		if (mAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
			mOwnerContext.startActivity(discoverableIntent);
		}
	}

	public static final String getStateStr(int iState) {
		// Any value other than the five constants gives "unknown".
		switch (iState) {
		case STATE_STARTED:
			return "started";
		case STATE_STOPPED:
			return "stopped";
		case STATE_CONNECTED:
			return "connected";
		case STATE_STARTING:
			return "starting";
		case STATE_INTERRUPTED:
			return "interrupted";
		default:
			return "unknown";
		}
	}

	/**
	 * Chunk size for both directions; it fits the signed 2-byte length field, whose maximum is
	 * 32767.
	 */
	private static final int BUFFERSIZE = 8192;

	/**
	 * A null list signals that discovery started, a non-null one that it ended with those devices.
	 */
	class DiscoveryRunnable implements Runnable {

		IBtConnPointListener mListener = null;
		List<BluetoothDevice> mFoundDevices = null;

		public DiscoveryRunnable(IBtConnPointListener listener,
				List<BluetoothDevice> devices) {
			mListener = listener;
			mFoundDevices = devices;
		}

		@Override
		public void run() {
			if (mFoundDevices != null) {
				mListener.discoveryEnded(mFoundDevices);
			} else {
				mListener.discoveryStarted();
			}
		}

	}

	class StateChanged implements Runnable {

		int mState = -1;
		IBtConnPointListener mListener = null;

		public StateChanged(IBtConnPointListener listener, int iState) {
			mState = iState;
			mListener = listener;
		}

		@Override
		public void run() {
			mListener.stateChanged(mState);
		}

	}

	class DiscoverableInfo implements Runnable {

		boolean mbDiscoverable = false;
		IBtConnPointListener mListener = null;

		public DiscoverableInfo(IBtConnPointListener listener, boolean bDiscoverable) {
			mbDiscoverable = bDiscoverable;
			mListener = listener;
		}

		@Override
		public void run() {
			mListener.bluetoothDiscoverable(mbDiscoverable);
		}
	}

	public void stop() {
		// Workers are stopped first, outside the lock, since joining while holding it would block
		// their exit.
		stopListeningImpl(STATE_STOPPED);

		synchronized (this) {
			if (mAdapter != null && mAdapter.isEnabled() && mAdapter.isDiscovering()) {
				mAdapter.cancelDiscovery();
			}	

			// Reports STOPPED only when stopListeningImpl() did not already, as when the point was
			// STARTED or INTERRUPTED.
			if (mState != STATE_STOPPED) {
				mState = STATE_STOPPED;
				fireStateChanged();
			}
			
			// Fails when no receiver is registered; the error is only logged.
			try {
				mOwnerContext.unregisterReceiver(mBTDevicesMonitor);
			} catch (Exception e) {
				Log.e("BtConnPoint", "exception", e);
			}
		}
	}
}
