package com.obtazo.android.neroconnect.backgroundservice.httpserver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.common.MacAddressResolver;
import com.obtazo.android.common.MultiSelectListPreference;
import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.ServerController;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.ServiceActivityRegistrar;
import com.obtazo.android.webservice.ServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * HTTP web server handling the HTTP server control logic 
 * for the HTTP service. 
 * 
 * Server activity (any ongoing activity) is signalled using 
 * the "registerActivity"/"unregisterActivity" APIs.
 * 
 * When no service activity is registered for a configured amount of time
 * the server controller is asked to deactivate the server.
 */
public class HttpServer implements ServiceActivityRegistrar {

	/**
	 * The backlog of the server socket for pending connections.
	 */
	public static final int HTTP_CONNECTION_POOL = 5;
	
	/**
	 * The default inactivity time-out limit in [s].
	 */
	public static final int INACTIVITY_TIMEOUT_LIMIT_DEFAULT = 10 * 60;
	
	/**
	 * Re-evaluation interval of the inactivity timer in [ms] once the server
	 * has been inactive for 30 seconds or more.
	 */
	private static final int INACTIVITY_TIMER_LONG = 30 * 1000;
	
	/**
	 * Re-evaluation interval of the inactivity timer in [ms] during the
	 * first 30 seconds of inactivity.
	 */
	private static final int INACTIVITY_TIMER_SHORT = 10 * 1000;
	/**
	 * Timeout message for inactivity timer. 
	 */
	private static final int MSG_INIACTIVITY_TIMER = 0;
	
	/**
	 * The log tag
	 */
	protected static final String LOG_TAG = HttpServer.class.getSimpleName();
	
	/**
	 * Activity registry key for RPC service.
	 */
	private static final String ACTIVITY_KEY_RPC = RPCService.class.getSimpleName();

	/**
	 * Activity registry key for stream download requests.
	 */
	private static final String STREAM_ACTIVITY_KEY = ActivityInputStream.class.getSimpleName();
	
    /**
	 * The request listener is a nested class that is executed in a separate thread. It handles 
	 * access to the server socket and incoming connections.
	 */
	protected RequestListenerThread mListenerThread;

	/**
	 * The Android context. 
	 */
	Context mContext;

	/**
	 * The service manager.
	 */
	ServiceManager mServiceManager;
	
	/**
	 * The current network / connectivity status.
	 */	
	protected int mNetworkStatus;
	
	/**
	 * The handler to main application used to sending messages.
	 */
	private Handler mHandler;
	
	
	/**
	 * The background handler.
	 */
	private Handler mBgHandler;
	
	/**
	 * The server socket port. 
	 */
	int mPort;
	
    /**
     * Map of wake lock helper instances. 
     * All wake locks are released when the server is stopped.
     */
    private HashMap<String, WakeLockHelper> mWakeLockHelper = new HashMap<String, WakeLockHelper>();

	/**
	 * Server inactivity time-out. 
	 */
	private int mInactiveLimit = INACTIVITY_TIMEOUT_LIMIT_DEFAULT;	

	/**
	 * The handler used to take care of the sever inactivity timeout.
	 */
	private Handler mTimeoutHandler;
	
	/**
	 * Time when the server was started or when last active request finished.
	 * Used as base to calculate time of inactivity.
	 */
	private long mInactivityStartTime;

	/**
	 * Last server exception that occured.
	 */
	private Exception mLastServerException;

	/**
	 * Last exception that has occured for any server connection.
	 */
	private Exception mLastConnectionException;
	
	/**
	 * The server controller.
	 */
	protected ServerController mServerController;
	

	/** 
	 * Indicates access is limited to clients with local (private network) addresses.
	 */
	private boolean mAllowLocalIpOnly = true;
	
	/**
	 * The current number of activities registered at the server.
	 */
	private int mActivityCount;
	
	/**
	 * The current number of service activities registered at the server.
	 */
	private int mServcieActivityCount;
	
	/**
	 * Powermanager reference used to retrieve a wakelock.
	 */
	private PowerManager mPowerManager;
	
	/**
	 * Cache table for fast IP to MAC resolution
	 */
	private HashMap<String, String> mMacAddressCache;


	
	/** The interfaces we can accept connections on */
	private final Vector<InetAddress> mAllowedInterfaces;

    
    /**
	  * Constructor.
	  * 
	  * @param port The server socket port to listen on.
	  * @param context The Android context. 
	  * @param serviceManager The service manager.
	  * @param handler Handler to use for main application to send messages.
	  * @param backgroundHandler The background handler.
	  * @param allowedInterfaces The interfaces connections are accepted on.
	  */	
	public HttpServer (int port, Context context, ServiceManager serviceManager, Handler handler, Handler backgroundHandler, Vector<InetAddress> allowedInterfaces) {
		mPort = port;
		mContext = context;
		mServiceManager = serviceManager;
		mHandler = handler;
		mBgHandler = backgroundHandler;
		mInactivityStartTime = System.currentTimeMillis();

		mLastServerException = null;
		mLastConnectionException = null;
		mAllowedInterfaces = allowedInterfaces;
	}
	
	/**
	 * Returns the last server socket exception.
	 * 
	 * @return Returns the last server socket exception.
	 */
	public Exception getLastServerException() {
		return mLastServerException;
	}
	
	/**
	 * Returns the last connection exception of any client.
	 * 
	 * @return Returns the last connection exception. 
	 */
	public Exception getLastConnectionException() {
		return mLastConnectionException;
	}
		
	/**
	 * Starts the HTTP server.
	 *
	 * @param serverController The server controller.
	 *   
	 * @throws IOException Thrown in case the listening socket can't be created or 
	 *	bound to listening port.
	 */
	public void start(ServerController serverController) throws IOException {
		mLastServerException = null;
		mLastConnectionException = null;
		mServerController = serverController;
		mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		mMacAddressCache = new HashMap<String,String>();
		
		/*
		 * Get critical server parameters from preferences.
		 */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		// The preference is stored as a string. Its default is the current limit, so a missing
		// entry keeps the previous value. A non-numeric value makes parseInt throw
		// NumberFormatException out of start() before the socket is created.
		String inactivityTimeoutStr = prefs.getString(mContext.getString(R.string.libneroconnect_pref_servertimeout_key), String.valueOf(mInactiveLimit));
		mInactiveLimit  = Integer.parseInt(inactivityTimeoutStr);
		// This default of false overrides the field initializer of true whenever the preference is
		// absent.
		mAllowLocalIpOnly = prefs.getBoolean(mContext.getString(R.string.libneroconnect_pref_allowLocalIpAddressesOnly_key), false);

		// Bound to the main looper, so timer callbacks run on the main thread whichever thread
		// calls start().
		mTimeoutHandler = new Handler(mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Inside this anonymous Handler, "this" is the handler instance, not the
				// HttpServer whose methods synchronize on themselves.
				synchronized (this) {
					if (msg.what == MSG_INIACTIVITY_TIMER) {
						
						/* The inactivity timer has triggered:
						 * stop it before re-evaluating the inactivity.
						 */
						stopInactivityTimeout();

						// Re-evaluated on each tick rather than trusted from the delay, because
						// registrations may have moved mInactivityStartTime since the message was
						// queued.
						int inactivityTime = getInactivityTime();
						if (inactivityTime > getInactivityTimeout()) {
								// Returns without rearming, so no further timer messages are
								// queued after deactivation is requested.
								mServerController.deactivateInactiveServer();
								return;
						}

						/*
						 * Retrigger the timeout timer.
						 */
						restartInactivityTimeout();
						// Tells the controller the current idle seconds on every tick that does
						// not deactivate.
						mServerController.notifyServerTemporaryInactive(inactivityTime);
					}
				}
			}
		};

		try {
			// Create server socket
			mListenerThread = new RequestListenerThread(mPort, mContext, mServiceManager, mHandler, this);
		    
			// Start the server socket thread
			mListenerThread.setDaemon(true);
			mListenerThread.start();
		} catch (Exception e) {
			// stop() runs first so the timer handler, controller and wake locks are released. The
			// original exception stays available through getLastServerException().
			stop();
		    mLastServerException = e;
			throw new IOException("Failed to startup HTTP server: " + e.getMessage());			
		}
	}

	
	/**
	 * Stops the HTTP server by closing the server socket.
	 */
	public void stop() {
		/*
		 * Unregister listeners and free connectivity specific recources 
		 */
		if (mTimeoutHandler != null) {
			// Queued timer messages are removed before the handler is nulled. With a null handler,
			// restartInactivityTimeout() becomes a no-op.
			stopInactivityTimeout();
            mTimeoutHandler = null;
		}

		mServerController = null;

		if (mListenerThread != null) {
			// Shutdown the server and its thread
			mListenerThread.shutdown();
		}

		/* 
		 * Make sure all wake lock got realeased.
		 */
		Iterator<String> itRetainedClients = mWakeLockHelper.keySet().iterator();
		while (itRetainedClients.hasNext()) {
			String id = itRetainedClients.next();
			mWakeLockHelper.get(id).stopWakeLock();
		}

		if (mPowerManager != null) {
			mPowerManager = null;
		}

		mMacAddressCache = null;
	}

	/**
	 * Gets the assigned server port.
	 * 
	 * Only valid when the server is running.
	 * 
	 * @return Returns the assigned server port.
	 */
	public int getServerPort() {
		// -1 when start() has never created a listener thread.
		if (mListenerThread != null) {
			return mListenerThread.getServerPort();
		} else {
			return -1;
		}
	}
		
	/**
	 * Creates an SSL server socket factory using the bundled keystore.
	 * 
	 * @param context The context.
	 * 
	 * @return Returns a server socket factory to be used. 
	 * 
	 * @throws IOException Thrown in case server socket factory can't be created.
	 */	
	protected static ServerSocketFactory createSSLSocketFactory (Context context) throws IOException {
		// Server HTTPS configuration
		SSLContext serverContext = null;
		final char[] KEYSTORE_PASSWORD = "password".toCharArray();
		
        InputStream keystoreInputStream = context.getResources().openRawResource(R.raw.nconnectcerts);
        
        Log.i(HttpServer.class.getSimpleName(), "Creating SSL context.");
        serverContext = HttpServer.createSSLContext(context, keystoreInputStream, KEYSTORE_PASSWORD);        
        
        Log.i(HttpServer.class.getSimpleName(), "Creating SSL listener socket.");
		return serverContext.getServerSocketFactory();
	}
	
	protected static SSLContext createSSLContext(Context context, InputStream keystoreInputStream, final char[] KEYSTORE_PASSWORD) throws IOException  {
        SSLContext serverContext = null;
        
        try {
            // Initialize the SSL context
            serverContext = SSLContext.getInstance("TLS");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(keystoreInputStream, KEYSTORE_PASSWORD);
            
            boolean containsAlias = ks.containsAlias("mobilesync keystore");
            boolean isCertificateEntry = ks.isCertificateEntry("mobilesync keystore");
            boolean isKeyEntry = ks.isKeyEntry("mobilesync keystore");
            Key k = ks.getKey("mobilesync keystore", KEYSTORE_PASSWORD);
            if (containsAlias && k != null) {
            	Log.i(HttpServer.class.getSimpleName(), "Keystore contains our BKS key.");
            }
	        kmf.init(ks, KEYSTORE_PASSWORD);
	        // Null trust managers and null random select the platform defaults. Only the key
	        // managers come from the loaded keystore.
	        serverContext.init(kmf.getKeyManagers(), null, null);
	        
	    } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Every failure is rethrown as IOException carrying only the message text.
			throw new IOException(e.getMessage());
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		} catch (KeyManagementException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		} catch (Exception e){
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		return serverContext;
	}
	
	/**
	 * Simple function to broad cast an specific intent.
	 * 
	 * @param context The context to be used.
	 * @param intentName The intent to send.
	 */
	private static void sendSimpleBroadcast(Context context, String intentName) {
        Intent intent = new Intent(intentName);
        // A receiver's intent filter must list this category, the package name, for the broadcast
        // to match.
        intent.addCategory(context.getPackageName());
        context.sendBroadcast(intent);		
	}
	
	/* 
	 * Implementation of ServiceActivityRegistrar interface.
	 * 
	 * These functions are called when a service request starts and when 
	 * it has been handled. Registering an activity stops the inactivity 
	 * timer; once no service activity is left the inactivity timer is started.
	 */
	
	/**
	 * Registers an activity at the HTTP server and blocks inactivity timeot.
	 * Has to be called by any service class to indicate ongoing 
	 * activity at the HTTP server.
	 * 
	 * @param className The name of the service using the server.
	 */
	public void registerActivity(String className) {
		synchronized (this) {
			// The pending timer message is removed for any class name, but unregisterActivity
			// rearms it only when no service activity is left.
			stopInactivityTimeout();
			refcountActivityRegister(className);
		}
	}
	
	/**
	 * Unregisters an activity at the HTTP server and might start inactivity timeot.
	 * Has to be called by any service after service has been completed.
	 */
	public void unregisterActivity(String className) {
		synchronized (this) {
			refcountActivityUnregister(className);

			/*
			 * In case there is no longer any activity at the server
			 * we start the inactivity timer.
			 */
			if (!isActive()) {
				startInactivityTimeout();
			}
		}
	}
	
	/**
	 * Reference capsule for registering and unregistering 
	 * an activity with the server.
	 * 
	 * @param className
	 */
	private void refcountActivityRegister(String className) {
		synchronized (this) {
			mActivityCount++;

			// The two keys come from different classes, so at most one of these increments applies
			// per call.
			if (TextUtils.equals(className, STREAM_ACTIVITY_KEY)) {
				mServcieActivityCount++;
			}
			if (TextUtils.equals(className, ACTIVITY_KEY_RPC)) {
				mServcieActivityCount++;
			}
			
			// Sent when the service count has just reached 1, not on later registrations that push
			// it higher.
			if (mServcieActivityCount == 1) {
				HttpServer.sendSimpleBroadcast(mContext, AbstractBackgroundService.ACTION_SERVICE_ACTIVITY_STARTED);
			}
			if (mActivityCount == 1) {
				HttpServer.sendSimpleBroadcast(mContext, AbstractBackgroundService.ACTION_ACTIVITY_STARTED);
			}
		}
	}
	
	/**
	 * Reference capsule for registering and unregistering 
	 * an activity with the server.
	 * 
	 * @param className
	 */
	private void refcountActivityUnregister(String className) {
		synchronized (this) {
			// Counts never go below zero: an unregister without a matching register is logged and
			// otherwise ignored.
			if (mActivityCount <= 0) {
				Log.e(LOG_TAG, "Inconsistent activity count");
			} else {
				mActivityCount--;
			}

			/* decrement service count, never below 0 */
			if (TextUtils.equals(className, STREAM_ACTIVITY_KEY) 
					|| TextUtils.equals(className, ACTIVITY_KEY_RPC)) {
				if (mServcieActivityCount <= 0) {
					Log.e(LOG_TAG, "Inconsistent service activity count");
				} else  {
					mServcieActivityCount--;
				}
			}
			
			// Sent after every unregister that leaves the count at zero, not only on the step from
			// 1 to 0.
			if (mServcieActivityCount == 0) {
				HttpServer.sendSimpleBroadcast(mContext, AbstractBackgroundService.ACTION_SERVICE_ACTIVITY_STOPPED);
			}
			if (mActivityCount == 0) {
				HttpServer.sendSimpleBroadcast(mContext, AbstractBackgroundService.ACTION_ACTIVITY_STOPPED);
			}
		}
	}
		
	/**
	 * Returns information if something is currently activity
	 * at the server.
	 * 
	 * @return Returns {@code true} in case any service request in active otherwise {@code false}.
	 */
	private boolean isActive() {
		synchronized (this) {
			// Only the stream and RPC service activities count here. Other class names raise
			// mActivityCount but do not hold off the inactivity timer.
			return (mServcieActivityCount > 0);
		}
	}
	
	/**
	 * Starts or restarts the inactivity timer that will go off after the
	 * configured time of inactivity.
	 */
	protected void startInactivityTimeout() {
		mInactivityStartTime = System.currentTimeMillis();
		restartInactivityTimeout();
	}
	
	/**
	 * Timeout is restarted only if not already dead. 
	 * In this case it will restart itself.
	 */
	protected void restartInactivityTimeout() {
		// After stop() the handler is null and nothing is rescheduled.
		if (mTimeoutHandler != null) {
		/*
		 * Re-evaluation interval for the inactivity timer: 
		 * during the first 30 seconds of inactivity the timer is 
		 * re-evaluated with the short interval, afterwards with 
		 * the long interval.
		 */
			if (getInactivityTime() < 30) {
				mTimeoutHandler.sendEmptyMessageDelayed(MSG_INIACTIVITY_TIMER, INACTIVITY_TIMER_SHORT);
			} else {
				mTimeoutHandler.sendEmptyMessageDelayed(MSG_INIACTIVITY_TIMER, INACTIVITY_TIMER_LONG);
			}
		}
	}
	
	/**
	 * Stops the current inactivity timeout timer.
	 */
	protected void stopInactivityTimeout() {
		if (mTimeoutHandler!=null) {
			mTimeoutHandler.removeMessages(MSG_INIACTIVITY_TIMER);
		}		
	}

	/**
	 * Get the number of seconds since last server activity
	 * if server is in inactivity.
	 */
	public int getInactivityTime() {
		synchronized (this) {
			// While any service activity is registered the inactivity time is 0, so the timer
			// handler can never deactivate a busy server.
			if (isActive()) {
				return 0;
			}
		}
		// Whole seconds since mInactivityStartTime, e.g. 95400 ms elapsed gives 95.
		return (int)((System.currentTimeMillis() - mInactivityStartTime) / 1000);
	}


	public int getInactivityTimeout() {
		// A negative limit disables the timeout: Integer.MAX_VALUE can never be exceeded by the
		// int inactivity time compared against it in the timer handler.
		return (mInactiveLimit < 0) ? Integer.MAX_VALUE : mInactiveLimit;
	}
	
	
	/**
	 * Decides whether a connection on the given socket is accepted, based on
	 * the local interface, the client address and the MAC address filter.
	 */
	protected boolean isAccessAllowed(Socket socket) {
		InetAddress inetAddress = socket.getInetAddress();
		InetAddress localAddress = socket.getLocalAddress();
		String ip = inetAddress.toString();
		Log.v(LOG_TAG,"Receiced from "+ip+" at "+localAddress.toString());
		
		if (!isAllowedInterface(localAddress)) {
			Log.w(LOG_TAG,"Receiced request on forbidden interface "+localAddress.toString()+" from client "+ip);
			return false;
		}

		if(mAllowLocalIpOnly && !isLocalAddress(inetAddress)){
			Log.w(LOG_TAG, "Receiced request remote client "+ip+" while service is limited to local clients.");
			return false;
		}
		
		

		// Loopback is checked after the interface and local-only rules, so it skips only the MAC
		// lookup and the MAC filter.
		if (TextUtils.equals(ip, "/127.0.0.1")) {
			return true;
		}

		/*
		 * Check if this client has been here and had a MAC resolved already.
		 */
		String remoteMac = mMacAddressCache.get(ip);
		// Only successful lookups are cached. A client without a resolvable MAC is looked up again
		// on every connection.
		if (remoteMac == null) {
			remoteMac = MacAddressResolver.getMacForInetAddress(inetAddress);
			if (remoteMac == null) {
				Log.v(LOG_TAG, "No MAC for IP "+ip);
				if (isInAddressList(ServerController.getUsbAddresses(),localAddress)) {
					/* Connections on a USB interface pass
					 * without resolved MAC address.
					 */
					return true;
				} else {
					Log.e(LOG_TAG, "Unknown MAC address for IP "+ip);
					return false;
				}
			} else {
				Log.v(LOG_TAG, "Remote IP has MAC "+remoteMac);
				mMacAddressCache.put(ip, remoteMac);
			}
		}


		/*
		 * Apply the MAC address filter.
		 */
		int prefId = R.string.libneroconnect_pref_mac_filter_key;
		String ipShort = ip;
		if (ipShort.startsWith("/")) {
			ipShort = ipShort.substring(1);
		}
		boolean allow = MultiSelectListPreference.getValue(mContext, prefId, remoteMac, remoteMac+"/"+ipShort, true);
		if (!allow) {
			Log.w(LOG_TAG, "Receiced request from forbidden client "+remoteMac+"/"+ipShort);
			return false;
		}
		return true;
	}
	
	private boolean isAllowedInterface(InetAddress address) {
				
		if (isInAddressList(mAllowedInterfaces, address)) {
			return true;
		} 
		
		// Reached only with a non-null mAllowedInterfaces, because a null list already matches
		// everything in the first check.
		if(isInAddressList(ServerController.getUsbAddresses(), address)) {
			/*
			 * In case interface was found in USB list we add
			 * it to the allow list so we won't perform and USB
			 * list access again.
			 */
			mAllowedInterfaces.add(address);
			return true;
		} 
		
		return false;
	}
	
	
	private boolean isInAddressList(final Vector<InetAddress> addressList, final InetAddress address) {
		// A null list means no restriction: every address matches.
		if (addressList == null) {
			return true;
		}

		// Holds the Vector's own lock so iteration does not overlap with add() in
		// isAllowedInterface, which locks the same Vector.
		synchronized (addressList) {
			for (InetAddress a : addressList) {
				if (address.equals(a)) { 
					return true;
				}
			}
		}
		
		return false;
	}
	
	private boolean isLocalAddress(InetAddress remoteAddr){
		byte[] address = remoteAddr.getAddress();
		// 10.0.0.0 - 10.255.255.255
		if (address[0] == (byte)0x0A){
			return true;
		}
		// 172.16.0.0 - 172.31.255.255
		if (address[0] == (byte)0xAC){
			// Both bounds are below 0x80 and so positive as bytes, which keeps the signed range
			// check correct. E.g. 172.20.x.x has 0x14 and matches.
			if((address[1] >= (byte)0x10) &&
				(address[1] <= (byte)0x1F)){
				return true;
			}
		}
		// 192.168.0.0 - 192.168.255.255
		if (address[0] == (byte)0xC0){
			if (address[1] == (byte)0xA8){
				return true;
			}
		}
		// 169.254.0.0 - 169.254.255.255
		if (address[0] == (byte)0xA9){
			if (address[1] == (byte)0xFE){
				return true;
			}
		}
		// 127.0.0.1
		if (address[0] == (byte)0x7F){
			if (address[1] == (byte)0x00){
				if (address[2] == (byte)0x00){
					if (address[3] == (byte)0x01){
						return true;
					}
				}
			}
		}
		return false;
	}
	

    /**
     * The request listener thread that keeps a server socket open an 
     * handles incoming requests.
     */
    private class RequestListenerThread extends Thread implements HandshakeCompletedListener {

    	/*
    	 * The HTTP connection socket buffersize in [byte].
    	 */
		private static final int HTTPSOCKET_BUFFER_SIZE = 8192;

		/*
		 * The HTTP connections socket inactivity timeout in [ms].
		 */
		private static final int HTTPSOCKET_SO_TIMEOUT = 30000;
		
		/*
		 * The server socket timeout for accept().
		 * Delay until accept actually gest interrupted and throws 
		 * SocketTimeoutException.
		 */
		private static final int SERVERSOCKET_SO_TIMEOUT = 200;

        private final HttpService mHttpService;
        private final HttpParams mHttpParams;
        private final ServerSocket mServerSocket;
        private final ExecutorService mPool;
        
        private boolean mIsSSLSocket;

        /**
         * Constructor.
         * 
         * @param port The port to listen on. Use "0" to let system assign.
         * @param context The context to be used.
         * @param serviceManager The service manager.
         * @param handler The handler to use for main application to send messages.
         * @param httpServer The HTTP server the requests are handled for.
         * 
         * @throws IOException Thrown in case server socket can't beeing created.
         */
        public RequestListenerThread(int port, Context context, ServiceManager serviceManager, Handler handler, HttpServer httpServer) throws IOException {
        	// With the flag false, the plain factory is used and the port argument is kept as
        	// passed, 0 included.
        	mIsSSLSocket = false;
        	// Create server socket
            ServerSocketFactory socketFactory;
        	if (mIsSSLSocket) {
        		port = 4343;
        		socketFactory  = HttpServer.createSSLSocketFactory(context);
        	} else {
        		socketFactory = ServerSocketFactory.getDefault();
        	}
            // A cached pool: one worker per accepted connection, with idle threads reused and no
            // upper bound on their number.
            this.mPool = Executors.newCachedThreadPool();
            // The second argument is the backlog of pending, not yet accepted connections.
            this.mServerSocket = socketFactory.createServerSocket(port, HTTP_CONNECTION_POOL);        	
            this.mServerSocket.setReuseAddress(true);
                      
            /*
             * A non-infinite timeout (e.g. 200) is important here to ensure
             * the thread may be terminated while waiting on accept().
             */
            this.mServerSocket.setSoTimeout(SERVERSOCKET_SO_TIMEOUT);
            
            
            
            // Produces a Server header of the form "Android/<release> <package>/<versionName>". If
            // the package lookup fails, only the Android part is sent.
            String servername = "Android/" + Build.VERSION.RELEASE;
            try {
            	PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                servername = servername + " " + packInfo.packageName + "/" + packInfo.versionName;
            }
            catch(PackageManager.NameNotFoundException e) {
            }
            
            // The socket read timeout matches the value set directly on each accepted socket: 30 s
            // without data ends a kept-alive connection.
            this.mHttpParams = new BasicHttpParams()
                .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, HTTPSOCKET_SO_TIMEOUT)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, HTTPSOCKET_BUFFER_SIZE)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true)       
                .setParameter(CoreProtocolPNames.ORIGIN_SERVER, servername);

            // Set up the HTTP protocol processor
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
                        
            httpproc.addInterceptor(new ResponseDate());
            httpproc.addInterceptor(new ResponseServer());
            httpproc.addInterceptor(new ResponseContent());
            httpproc.addInterceptor(new ResponseConnControl());

            // Set up request handlers
            HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
            // The "*" pattern routes every request URI to the single request handler.
            reqistry.register("*", new HttpServerRequestHandler(context, serviceManager, handler, httpServer));

            // Set up the HTTP service
            this.mHttpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
            this.mHttpService.setParams(this.mHttpParams);
            this.mHttpService.setHandlerResolver(reqistry);
        }

        public void run() {
    		Log.i(LOG_TAG, "HTTP web server listening on port " + this.mServerSocket.getLocalPort());    		
            // Thread.interrupted() also clears the flag. With the 200 ms accept timeout, an
            // interrupt is noticed within roughly that delay.
            while (!Thread.interrupted()) {
                // Set up HTTP connection
                Socket socket = null;
                try {
                	if (mIsSSLSocket) {
                		sslSocketAccept();
                	} else {
                		socket = this.mServerSocket.accept();
                	}
                    
                } catch (SocketTimeoutException e) {
                	/*
                	 * Accept timeout is silently ignored as it 
                	 * just is part of the interrupt mechanism 
                	 * that makes the Thread event-aware,
                	 * but not event-driven.
                	 */
                } catch (InterruptedIOException ex) {
    				// This catch must stay after SocketTimeoutException, which is a subclass of
    				// InterruptedIOException. Otherwise every accept timeout would be logged here.
    				Log.w(LOG_TAG, "Socket accept interrupted: " + ex.getMessage());
                } catch (SocketException  ex) {
                    // Bad. Stop looping
    				Log.e(LOG_TAG, "Socket accept exception: " + ex.getMessage());
                    // Sets the flag that the loop condition checks next, ending the listener.
                    interrupt();
                } catch (IOException ex) {
                    // Bad. Stop looping
    				Log.e(LOG_TAG, "I/O error during accept: " + ex.getMessage());
                    interrupt();
                }                
                if (socket != null) {
                    handleIncommingConnection(socket);
                }
            }
            // shutdownNow() interrupts the workers, whose request loops check
            // Thread.interrupted(). Waiting is capped at 3 s before the server socket is closed.
            mPool.shutdownNow();
            try {
				mPool.awaitTermination(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, "Failed to shutdown thread pool within given timeout period: "+e.getMessage());
			}
            try {
                mServerSocket.close();
            } catch (IOException e) {
            }
    		Log.i(LOG_TAG, "Stop listening on server port");
        }
        
        protected void handleIncommingConnection(Socket socket){
        	
        	// set the SO timeout
        	try {
				// Set before the access check, so the 30 s limit also applies to reads in the
				// worker.
				socket.setSoTimeout(HTTPSOCKET_SO_TIMEOUT);
			} catch (SocketException e) {
				Log.e(LOG_TAG, "Error setting socket timeout: "+e.getMessage());
			}

    		// Decide on access allowance on this socket.
			if (isAccessAllowed(socket)) {
				byte[] ip = socket.getInetAddress().getAddress();
				// The 0xFF mask turns a signed byte into 0..255, e.g. byte -64 prints as 192.
				Log.w(LOG_TAG, String.format("Accepting HTTP connection from IP %d.%d.%d.%d", ip[0]&0xFF, ip[1]&0xFF, ip[2]&0xFF, ip[3]&0xFF));	                		
				// Start worker thread				
				this.mPool.execute(new RequestHandler(socket));
			} else {
				byte[] ip = socket.getInetAddress().getAddress();
				Log.w(LOG_TAG, String.format("Blocked HTTP access from IP %d.%d.%d.%d", ip[0]&0xFF, ip[1]&0xFF, ip[2]&0xFF, ip[3]&0xFF));	

				/*
				 * No request handler runs for this socket,
				 * so it has to be closed here.
				 */
				try {
					socket.close();
					Log.i(LOG_TAG, "socket closed.");
				} catch (IOException e) {
					Log.e(LOG_TAG, "Unhandled exception while closing socket: "+e.toString());
				}
			}
        }

        /**
         * Must not be called from the listener thread itself, because join() would then wait
         * forever. An interrupt of the calling thread is swallowed and the join retried, so this
         * returns only after the listener has exited.
         */
        public void shutdown() {
            // Retry until the listener thread has been joined.
            while (true) {
                try {
                    this.interrupt();
                    this.join();
                    break;
                } catch (InterruptedException ignore) {
                }
            }
        }
        
        
        public int getServerPort() {
        	return mServerSocket.getLocalPort();
        }

        protected void sslSocketAccept() throws IOException {
			String[] cryptoList = new String[] { "TLS_DHE_RSA_WITH_AES_128_CBC_SHA"};		
			// The cast requires the socket to come from an SSL server socket factory.
			SSLSocket s = (SSLSocket)((SSLServerSocket)this.mServerSocket).accept();
        	s.setEnabledCipherSuites(cryptoList);
        	s.addHandshakeCompletedListener(this);
        	
        	/*
        	 * Start SSL Handshake for the incoming connection.
        	 * When completed, the handshakeCompleted callback is issued.
        	 */
        	s.startHandshake();        		        	
        }
        
        @Override
        public void handshakeCompleted(HandshakeCompletedEvent evt) {
        	SSLSocket s = evt.getSocket();        		        		        	
        	if (s != null) {
        		handleIncommingConnection(s);
    		}
        }
        
        
		/**
		 * The actual request handler that handles a HTTP request.
		 * 
		 * For each accepted connection a new request handler instance is created and 
		 * executed within the thread pool. It processes all requests of the connection.
		 */
    	private class RequestHandler implements Runnable {
			
    		/**
    		 * The connection socket.
    		 */
    		private final Socket mSocket;

    		/**
    		 * Constructor.
    		 * 
    		 * @param socket The connection socket to be used. 
    		 */
    		public RequestHandler(Socket socket) {
    			this.mSocket = socket;
    		}

    		/*
    		 * Blocking call that will process all requests of one connection.
    		 */
    		@Override
    		public void run() {
    			NeroConnectHttpServerConnection conn = null;

    			Log.i(LOG_TAG, "Handle request from connection connection from "+
    						mSocket.getInetAddress().toString()+
    						":"+
    						mSocket.getPort()+
    						" (#"+String.valueOf(mSocket.hashCode())+")");
    	    	

    			/*
    			 * Try to create a connection based on a data-stream structure.
    			 * In case binding of the server side connection fails no requests are handled.
    			 */
    			try {
    				// conn is assigned before bind(), so it is non-null even when bind() throws.
    				// The request loop and the shutdown below then still run.
    				conn = new NeroConnectHttpServerConnection();
    				conn.bind(mSocket, mHttpParams);    				
    			} catch (IOException e) {
    				Log.e(LOG_TAG, "Connection bind error: "+
    						e.getMessage()+
    						":"+
    						mSocket.getPort()+
    						" (#"+String.valueOf(mSocket.hashCode())+")");

    				mLastConnectionException = e;
    			}

    			if (conn != null) {
    				BasicHttpContext context = new BasicHttpContext(null);
    				try {
    					// Serves successive requests on one kept-alive connection until the client
    					// closes it, a timeout or error ends it, or the pool interrupts the
    					// worker.
    					while (!Thread.interrupted() && conn.isOpen()) {
    						mHttpService.handleRequest(conn, context);
    					}
    				} catch (ConnectionClosedException e) {
    					Log.w(LOG_TAG, "Client closed connection: "+
    							e.getMessage()+ 
    							" (#"+String.valueOf(mSocket.hashCode())+")");
    				} catch (SocketTimeoutException e) {
    					Log.i(LOG_TAG, "Socket timeout while waiting for incoming requests "+
    							mSocket.getInetAddress().toString()+
    							":"+
    							mSocket.getPort()+
    							" (#"+String.valueOf(mSocket.hashCode())+")");
    				} catch (IOException e) {
    					Log.w(LOG_TAG, "Connection error: "+
    							e.getMessage()+ 
    							":"+
    							mSocket.getPort()+
    							" (#"+String.valueOf(mSocket.hashCode())+")");
    					mLastConnectionException = e;
    				} catch (HttpException e) {
    					Log.w(LOG_TAG, "Unrecoverable HTTP protocol violation: "+
    							e.getMessage()+ 
    							" (#"+String.valueOf(mSocket.hashCode())+")");
    					mLastConnectionException = e;
    				} catch (Exception e){
    					e.printStackTrace();
    					Log.e(LOG_TAG, "Unhandled exception in HTTP connection: "+
    							e.toString()+ 
    							" (#"+String.valueOf(mSocket.hashCode())+")");
    					mLastConnectionException = e;
    				} finally {
    					try {
							// Flushes only while open. shutdown() is attempted in every case, even
							// if the flush failed.
							if (conn.isOpen()) {
								conn.flush();
							}
						} catch (Exception e) {
							mLastConnectionException = e;
						} 
						try {
							conn.shutdown();
						} catch (IOException e) {
							Log.e(LOG_TAG, "Unhandled exception while shutting down socket: "+
									e.toString()+ 
									" (#"+String.valueOf(mSocket.hashCode())+")");
							mLastConnectionException = e;
						}	    					
    				}
    			}
    			
                 try {
                	 // Reached on every path, including a failed bind. Closing a socket that is
                	 // already closed has no effect.
                	 mSocket.close();
                	 Log.i(LOG_TAG, "socket closed, port: "+mSocket.getPort());
                 } catch (IOException e) {
                	 Log.e(LOG_TAG, "Unhandled exception while closing socket: "+
                			 e.toString()+
                			 " (#"+String.valueOf(mSocket.hashCode())+")");
                 }

    		}
    	}
    	
    }
    
}
