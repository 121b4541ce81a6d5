package com.obtazo.android.neroconnect.backgroundservice.ssdpserver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.obtazo.android.neroconnect.services.ssdpservice.SsdpService;
import com.obtazo.android.serializer.StringUtils;
import com.obtazo.android.webservice.ServiceRPCHelper;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Implements a simple SSDP server for the purpose of advertising the webserver of the app to UPnP
 * control points over the network. This class can be instantiated directly, but its lifecycle must
 * be handled by calling {@link #start} and {@link #stop}. During it's active lifetime,
 * SsdpServer makes use of android.os.Handler for scheduling periodic tasks.
 */
public class SsdpServer {

	private static final String LOG_TAG = SsdpServer.class.getSimpleName();

	/** Default SSDP Multicast Address. */
	private static final String SSDP_ADDR = "239.255.255.250";

	/** Default SSDP Multicast Port. */
	private static final int SSDP_PORT = 1900;

	/** The default TTL for multicast messages. */
	private static final int SSDP_TTL = 4;

	/** Duration of time for which messages are considered valid / cached. */
	private static final int SSDP_MAX_AGE = 1800;

	/** Number of times each set of SSDP notifications is sent. */
	private static final int SSDP_NOTIFY_REPETITION = 2;

	/** Delay between each trigger of a set of SSDP alive notifications. */
	private static final long SSDP_NOTIFY_SET_DELAY = 500;

	/**
	 * Delay between each consecutive sending of a single SSDP notification, also the minimum
	 * delay before answering an M-SEARCH request.
	 */
	private static final long SSDP_NOTIFY_DELAY = 50;

	private static final long SSDP_NOTIFY_FIRST_START_DELAY = 1000 * 3;

	/**
	 * The Socket timeout for the inbound MSEARCH socket, determines the interval between periodic wake-ups
	 * of the UDP reception thread to check if it's been requested to terminate
	 */
	private static final int SSDP_SOCKET_TIMEOUT = 250;

	private final Context mContext;

	/** Server name for the SERVER field in SSDP Notify messages. */
	private String mServerName;

	/**
	 * One value drives both the CACHE-CONTROL max-age and the periodic announce interval.
	 */
	private int mMaxAge = SSDP_MAX_AGE;

	private Handler mAnnounceHandler;

	private MulticastSocket mOutSocket;

	private MulticastSocket mInSocket;

	private Thread mThread;

	private Random mRandom = new Random(System.currentTimeMillis());

	private NotificationSetup mSetup;

	private SsdpScanner mSsdpScanner;

	private class NotificationSetup {
		/** Multicast address to join. */
		InetAddress mBcastAddr;

		/** Multicast port to join. */
		int mBcastPort;

		/** TCP port used by the web server for the UPnP services. */
		int mWebServerPort;

		/** Network address of the current interface used by this server. */
		InetAddress mServerAddr;

		/** The unique identifier of the UPnP base device. */
		String mDeviceUuid;

		/** The path of the device root. */
		String mPath;

		/** Our device type as a URI. */
		String mDeviceType;

		NotificationSetup(String baddr, int port) {
			try {
				mBcastAddr = InetAddress.getByName(baddr);
			} catch (UnknownHostException uhe) {
				uhe.printStackTrace();
				return;
			}
			mBcastPort = port;
			mWebServerPort = -1;
			mServerAddr = null;
			mPath = null;
			mDeviceType = "urn:schemas-upnp-org:device:Basic:1";
		}

		void configPath() {
			if (mServerAddr == null) {
				mPath = null;
			} else {
				mPath = ServiceRPCHelper.getRPCServiceName(SsdpService.class) + "/description.xml";
			}

		}
	}

	private Runnable mPeriodicAnnounce = new Runnable() {
		@Override
		public void run() {
			sendAnnounce();

			// Queue next periodic update at random interval between 1/4 and 1/2 maxAge interval
			long delay = (mMaxAge / 4) + mRandom.nextInt(mMaxAge /4);
			// The delay is converted from seconds to milliseconds. The one-second floor matters
			// when mMaxAge is below 4 and the quarter rounds to zero.
			delay = Math.max(1000, delay * 1000);
			mAnnounceHandler.postDelayed(this, delay);
		}
	};

	/** Runnable for listening to incoming SSDP MSEARCH requests via UDP multicast. */
	private Runnable mMSearchReceiver = new Runnable() {
		@Override
		public void run() {
			try {
				final byte[] buf = new byte[2048];
				// The loop ends only through interrupt or an IOException. The 250 ms socket
				// timeout wakes receive often enough to see the interrupt.
				while (!mThread.isInterrupted()) {
					final DatagramPacket packet = new DatagramPacket(buf, buf.length);
					try {
						mInSocket.receive(packet);
						Log.v(LOG_TAG, "Received from SSDP multicast from " +
								toAddressPort(packet.getAddress(), packet.getPort()));

						final InetAddress dstAddr = packet.getAddress();
						final ByteBuffer buffer = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());

						final MSearch mSearch = parseMSearch(buffer);
						if (mSearch != null) {
							final int dstPort = packet.getPort();
							Log.v(LOG_TAG, "Received SSDP M-SEARCH from " +
									toAddressPort(packet.getAddress(), packet.getPort()));
							// Send response later
							long delay = mRandom.nextInt(
									(int) Math.min((long) mSearch.mx * 666, Integer.MAX_VALUE));
							// Replies never go out sooner than 50 ms, even when the random draw is
							// near zero.
							delay = Math.max(delay, SSDP_NOTIFY_DELAY);
							mAnnounceHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									sendSearchResponse(dstAddr, dstPort, mSearch.st);
								}
							}, delay);
						}

					} catch (SocketTimeoutException s) {
						// ignore sockettimout, this is how the thread waits for interruption
					}
				}
			} catch (IOException ioe) {
				Log.w(LOG_TAG, String.format("Received unexpected exception " +
						"\"%s\" during SSDP receive: %s", ioe.getClass().getSimpleName(), ioe.getMessage()));
			}
			Log.v(LOG_TAG, "Stopped listening to incoming MSEARCH requests.");
		}
	};

	public SsdpServer(Context hostContext, String hostName, String deviceUUID, int webserverPort)
			throws IOException {

		mContext = hostContext;
		mServerName = hostName;
		// The Handler binds to the looper of the constructing thread, so the constructor must run
		// on a thread that has a Looper.
		mAnnounceHandler = new Handler();
		mSetup = new NotificationSetup(SSDP_ADDR, SSDP_PORT);
		mSetup.mWebServerPort = webserverPort;
		mSetup.mDeviceUuid = deviceUUID;
	}

	/**
	 * After startup, the server will respond to MSEARCH requests and send out periodic alive SSDP
	 * messages. This method can be called multiple times in case of network changes.
	 * @param interfaceAddress
	 *        The IP address of the network interface to be used for sending/receiving SSDP messages.
	 * @see #stop
	 */
	public void start(InetAddress interfaceAddress) throws IOException {
		if (interfaceAddress == null) {
			throw new SSDPException("Local address must be defined to startup.");
		}

		// The address must be set before configPath, which leaves the path null when no address is
		// set.
		mSetup.mServerAddr = interfaceAddress;
		mSetup.configPath();

		try {
			startOutSocket();
		} catch (IOException ie) {
			throw ie;
		}

		try {
			startInSocket();
		} catch (IOException ie) {
			throw ie;
		}

		startPeriodicAnnounce();
	}

	/**
	 * Stop this SSDP server.
	 */
	public void stop() {
		// The scanner is cancelled before the sockets close.
		stopScan();
		stopPeriodicAnnounce();
		stopOutSocket();
		stopInSocket();

		// Because of startInSocket if mServerAddr is null
		mSetup.mServerAddr = null;
	}

	public void startScan() {
		final WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mSsdpScanner = new SsdpScanner(this, wm);
		mSsdpScanner.start();
	}

	public void stopScan() {
		if (mSsdpScanner != null) {
			mSsdpScanner.cancel();
			mSsdpScanner = null;
		}
	}

	/**
	 * Open only the outgoing socket.
	 */
	protected void startOutSocket() throws IOException {
		if (mSetup.mServerAddr == null) {
			Log.w(LOG_TAG, "Local address must be defined to startup.");
			throw new SSDPException("Local address must be defined to startup.");
		}
		//create outgoing socket on the SSDP port
		stopOutSocket();
		mOutSocket = new MulticastSocket(mSetup.mBcastPort);
		try {
			mOutSocket.setInterface(mSetup.mServerAddr);
		} catch (IOException ioe) {
			Log.w(LOG_TAG, "Failed to set interface address for outgoing socket!");
		}
		mOutSocket.setTimeToLive(SSDP_TTL);
	}

	/**
	 * Open only the incoming socket and start the listening thread.
	 */
	protected void startInSocket() throws IOException {
		if (mSetup.mServerAddr == null) {
			return;
		}
		// A restart, for example after a network change, first stops the previous thread and
		// socket.
		if (mInSocket != null) {
			stopInSocket();
		}
		try {
			//open the incoming socket on the SSDP Port
			mInSocket = new MulticastSocket(mSetup.mBcastPort);
			//join the SSDP UPNP multicast group
			mInSocket.joinGroup(mSetup.mBcastAddr);
			mInSocket.setTimeToLive(SSDP_TTL);
			mInSocket.setSoTimeout(SSDP_SOCKET_TIMEOUT);
			//disable loopback
			mInSocket.setLoopbackMode(false);
			// Loopback is disabled so this device's own multicast traffic is not received.
			mInSocket.setReuseAddress(true);
			mThread = new Thread(mMSearchReceiver);
			mThread.start();
		} catch (BindException be) {
			Log.i(LOG_TAG,
					String.format("Failed to bind SSDP broadcast listen socket: %s\n", be.getMessage()));
			be.printStackTrace();
		} catch (SocketException se) {
			Log.i(LOG_TAG, String.format("Socket exception during SSDP broadcast" +
					" listen socket setup: %s\n", se.getMessage()));
			se.printStackTrace();
		} finally {
			// This runs in finally, so it also logs after a bind or socket failure. mServerAddr is
			// known to be non-null here because of the early return above.
			Log.i(LOG_TAG, String.format("Start SSDP for %s\n", mSetup.mServerAddr.toString()));
		}
	}

	protected void stopOutSocket() {
		if (mOutSocket != null) {
			mOutSocket.close();
			mOutSocket = null;
		}
	}

	protected void stopInSocket() {

		if (mThread != null) {
			boolean joined = false;
			// join is retried until it succeeds, so the receiver thread has stopped before the
			// socket it reads from is closed below.
			while (!joined) {
				try {
					mThread.interrupt();
					mThread.join();
					joined = true;
				} catch (InterruptedException ie) {
					Log.e(LOG_TAG, "Interrupted during SSDP broadcast listen socket shutdown: " +
							ie.toString());
				}
			}
			mThread = null;
		}

		if (mInSocket != null) {
			try {
				mInSocket.leaveGroup(mSetup.mBcastAddr);
			} catch (SocketException se) {
				Log.e(LOG_TAG, "Socket exception during SSDP broadcast listen socket shutdown: " +
						se.toString());
				se.printStackTrace();
			} catch (IOException ioe) {
				Log.e(LOG_TAG, "I/O exception during SSDP broadcast listen socket shutdown: " +
						ioe.toString());
			} finally {
				mInSocket.close();
				mInSocket = null;
			}

		}
	}

	private void startPeriodicAnnounce() {
		InetAddress addr = mSetup.mBcastAddr;
		int port = mSetup.mBcastPort;

		// The initial bursts are spaced 50 ms apart: at 0 ms and 50 ms.
		for (int i = 0; i < SSDP_NOTIFY_REPETITION; i++) {
			sendSingleAnnounce(addr, port, false, i * SSDP_NOTIFY_DELAY);
		}

		// The first periodic announce follows 3 s after start and then reschedules itself.
		mAnnounceHandler.removeCallbacks(mPeriodicAnnounce);
		mAnnounceHandler.postDelayed(mPeriodicAnnounce, SSDP_NOTIFY_FIRST_START_DELAY);
	}

	private void stopPeriodicAnnounce() {
		mAnnounceHandler.removeCallbacks(mPeriodicAnnounce);
		sendSingleAnnounce(mSetup.mBcastAddr, mSetup.mBcastPort, false);
		sendSingleAnnounce(mSetup.mBcastAddr, mSetup.mBcastPort, false);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Triggers immediate sending of a burst of SSDP alive notification to the SSDP multicast address
	 * on the current interface.
	 */
	public void triggerAnnounce() {
		sendAnnounce();
	}

	/** Triggers immediate sending of a burst of SSDP alive notification. */
	public void sendAnnounce() {
		sendAnnounce(mSetup.mBcastAddr, mSetup.mBcastPort, true);
	}

	/**
	 * Sends two bursts, one at 0 ms and one at 500 ms.
	 */
	private void sendAnnounce(InetAddress addr, int port, boolean isAlive) {
		for (int i = 0; i < SSDP_NOTIFY_REPETITION; i++) {
			sendSingleAnnounce(addr, port, isAlive, i * SSDP_NOTIFY_SET_DELAY);
		}
	}

	private void sendSingleAnnounce(final InetAddress addr,
									final int port,
									final boolean isAlive,
									long delay) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				sendSingleAnnounce(addr, port, isAlive);
			}
		};
		// The runnable runs inline only for a zero delay on the handler's own thread. Otherwise it
		// is posted, so all sends happen on the handler's looper thread.
		if ((delay == 0) && mAnnounceHandler.getLooper().getThread()
				.equals(Thread.currentThread())) {
			r.run();
		} else {
			mAnnounceHandler.postDelayed(r, delay);
		}
	}

	private void sendSingleAnnounce(InetAddress addr, int port, boolean isAlive) {
		if (addr == null) {
			Log.w(LOG_TAG, "Missing destination address for sending SSDP mesage.");
			return;
		}
		if (mOutSocket == null) {
			Log.w(LOG_TAG, "Missing socket for sending SSDP mesage.");
			return;
		}
		String NTS = isAlive ? "ssdp:alive" : "ssdp:byebye";

		// Each announce sends three messages: root device, UUID and device type, each with its own
		// NT and USN.
		sendRootDeviceNotification(addr, port, NTS);
		sendUuidNotification(addr, port, NTS);
		sendDeviceTypeNotification(addr, port, NTS);

		InetAddress iface = null;
		try {
			iface = mOutSocket.getInterface();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if (iface != null) {
			Log.v(LOG_TAG, String.format("Send SSDP Notification %s on %s", NTS,
					iface.getHostAddress()));
		} else {
			Log.v(LOG_TAG, String.format("Send SSDP Notification %s", NTS));
		}
	}



	private static void sendNotification(MulticastSocket socket, InetAddress toAddress, int toPort,
			String message) {
		byte[] data = message.getBytes();
		DatagramPacket packet = new DatagramPacket(data, data.length, toAddress, toPort);
		try {
			socket.send(packet);
		} catch (IOException e) {
			Log.w(LOG_TAG, "I/O exception while sending SSDP notification: " + e.toString());
		}
	}

	private String toAddressPort(InetAddress addr, int port) throws SSDPException {
		if (addr == null) {
			Log.w(LOG_TAG, "Address parameter must not be null for \"address:port\".");
			throw new SSDPException("Address parameter must not be null for \"address:port\".");
		}
		// raw bytes of the address
		byte[] bytes = addr.getAddress();
		return new StringBuilder(21)
				.append(bytes[0] & 0xff)
				.append(".")
				.append(bytes[1] & 0xff)
				.append(".")
				.append(bytes[2] & 0xff)
				.append(".")
				.append(bytes[3] & 0xff)
				.append(":")
				.append(port)
				.toString();
	}

	/**
	 * Constructs a standard UPnP device info message string.
	 */
	private String getDeviceNotification(InetAddress bcastAddr, int bcastPort,
			InetAddress webserverAddr, int port,
			String servicePath, String ntsField, String ntField, String usnField, int maxAge)
			throws SSDPException {
		StringBuilder msg = new StringBuilder("NOTIFY * HTTP/1.1\r\n")
				.append("HOST: ")
				.append(toAddressPort(bcastAddr, bcastPort))
				.append("\r\n").append("CACHE-CONTROL: max-age=")
				.append(maxAge)
				.append("\r\n").append("LOCATION: http://")
				.append(toAddressPort(webserverAddr, port))
				.append("/")
				.append(servicePath)
				.append("\r\n").append("NT: ")
				.append(ntField)
				.append("\r\n").append("NTS: ")
				.append(ntsField)
				.append("\r\n").append("SERVER: ")
				.append(mServerName)
				.append("\r\n").append("USN: ")
				.append(usnField)
				.append("\r\n\r\n");
		return msg.toString();
	}

	protected void sendRootDeviceNotification(String ntsField) {
		sendRootDeviceNotification(mSetup.mBcastAddr, mSetup.mBcastPort, ntsField);
	}

	protected void sendRootDeviceNotification(InetAddress addr, int port, String ntsField) {
		try {
			String nt = "upnp:rootdevice";
			String usn = "uuid:" + mSetup.mDeviceUuid + "::upnp:rootdevice";

			// HOST always carries the multicast address and port, even when addr is a unicast
			// M-SEARCH sender.
			String msg = getDeviceNotification(mSetup.mBcastAddr, mSetup.mBcastPort,
					mSetup.mServerAddr, mSetup.mWebServerPort, mSetup.mPath, ntsField, nt, usn,
					mMaxAge);
			sendNotification(mOutSocket, addr, port, msg);
		} catch (SSDPException se) {
			Log.w(LOG_TAG, String.format("Exception sendig SSDP notification: %s", se.getMessage()));
			se.printStackTrace();
		}
	}

	protected void sendUuidNotification(String ntsField) {
		sendUuidNotification(mSetup.mBcastAddr, mSetup.mBcastPort, ntsField);
	}

	protected void sendUuidNotification(InetAddress addr, int port, String ntsField) {
		try {
			String nt = "uuid:" + mSetup.mDeviceUuid;
			String usn = "uuid:" + mSetup.mDeviceUuid;
			String msg = getDeviceNotification(mSetup.mBcastAddr, mSetup.mBcastPort,
					mSetup.mServerAddr, mSetup.mWebServerPort, mSetup.mPath, ntsField, nt, usn,
					mMaxAge);
			sendNotification(mOutSocket, addr, port, msg);
		} catch (SSDPException e) {
			Log.w(LOG_TAG, String.format("Exception sendig SSDP notification: %s", e.getMessage()));
			e.printStackTrace();
		}
	}

	protected void sendDeviceTypeNotification(String ntsField) {
		sendDeviceTypeNotification(mSetup.mBcastAddr, mSetup.mBcastPort, ntsField);
	}

	protected void sendDeviceTypeNotification(InetAddress addr, int port, String ntsField) {
		try {
			String nt = mSetup.mDeviceType;
			String usn = "uuid:" + mSetup.mDeviceUuid + "::" + mSetup.mDeviceType;
			String msg = getDeviceNotification(mSetup.mBcastAddr, mSetup.mBcastPort,
					mSetup.mServerAddr, mSetup.mWebServerPort, mSetup.mPath, ntsField, nt, usn,
					mMaxAge);
			sendNotification(mOutSocket, addr, port, msg);
		} catch (SSDPException e) {
			Log.w(LOG_TAG, "Exception sendig SSDP notification: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void sendSearchResponse(InetAddress addr, int port, String st) {
		if (mOutSocket == null) {
			return;
		}
		String uuid = "uuid:" + mSetup.mDeviceUuid;
		String[][] targets = {
				{"upnp:rootdevice", uuid + "::upnp:rootdevice"},
				{uuid, uuid},
				{mSetup.mDeviceType, uuid + "::" + mSetup.mDeviceType}};
		for (String[] t : targets) {
			if (!"ssdp:all".equals(st) && !t[0].equals(st)) {
				continue;
			}
			try {
				String msg = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + mMaxAge
						+ "\r\nEXT:\r\nLOCATION: http://"
						+ toAddressPort(mSetup.mServerAddr, mSetup.mWebServerPort) + "/" + mSetup.mPath
						+ "\r\nSERVER: " + mServerName + "\r\nST: " + t[0]
						+ "\r\nUSN: " + t[1] + "\r\n\r\n";
				sendNotification(mOutSocket, addr, port, msg);
			} catch (SSDPException e) {
				Log.w(LOG_TAG, "Exception sending SSDP search response: " + e.getMessage());
			}
		}
	}




	private static class MSearch {
		public float  httpVersion;
		public String  host;
		public String  man;
		public String  st;
		public int     mx;
	}

	/**
	 * Parses an incoming MSEARCH request based on the buffer contents.
	 * @param buffer
	 * @return the parsed SSDP header, or null if no valid header was found
	 */
	protected static MSearch parseMSearch(ByteBuffer buffer) {

		// extract string lines until the end of the buffer contents is reached
		String data = new String(buffer.array());
		// The whole backing array is decoded, not only the received length, and lines are split on
		// CRLF.
		String[] lines = StringUtils.splitString(data, "\r\n");
		if (lines.length == 0) {
			return null;
		}

		// check first line, extract HTTP version
		String line = lines[0];
		if (!line.startsWith("M-SEARCH * HTTP/")) {
			return null;
		}
		MSearch mSearch = new MSearch();
		try {
			// The 16 characters skipped are the "M-SEARCH * HTTP/" prefix. Only versions 1.0 and
			// 1.1 are accepted.
			mSearch.httpVersion = Float.parseFloat(line.substring(16));
			if (mSearch.httpVersion != 1.0f && mSearch.httpVersion != 1.1f) {
				Log.w(LOG_TAG, "M-SEARCH request malformed: Unexpected HTTP version");
				return null;
			}

			// Process header fields
			for (int i = 1; i < lines.length; i++) {
				line = lines[i];
				if (line.length() <= 0) {
					// We ignore any remaining parts of the request
					break;
				}
				String[] field = StringUtils.splitString(line, ":", 2);
				if (field.length != 2) {
					Log.w(LOG_TAG, "M-SEARCH request malformed: Bad request header");
					return null;
				}
				// Header names match case-insensitively, unknown headers are ignored, and a
				// repeated header keeps its last value.
				if (field[0].equalsIgnoreCase("Host")) {
					mSearch.host = field[1].trim();
				} else if (field[0].equalsIgnoreCase("Man")) {
					mSearch.man = field[1].trim();
				} else if (field[0].equalsIgnoreCase("ST")) {
					mSearch.st = field[1].trim();
				} else if (field[0].equalsIgnoreCase("MX")) {
					mSearch.mx = Integer.parseInt(field[1].trim());
				}
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "M-SEARCH request malformed: " + e.getMessage());
			return null;
		}

		// A missing MX stays 0 and is rejected here.
		if (mSearch.mx <= 0) {
			Log.w(LOG_TAG, "M-SEARCH request malformed: Invalid MX value");
			return null;
		}
		if (mSearch.host == null || mSearch.man == null || mSearch.st == null) {
			Log.w(LOG_TAG, "M-SEARCH request malformed: Missing request parameters");
			return null;
		}
		return mSearch;
	}

	/**
	 * This is an inner class, so each instance is tied to an SsdpServer.
	 */
	public class SSDPException extends IOException {

		public SSDPException(String s) {
			super(s);
		}

	}

}
