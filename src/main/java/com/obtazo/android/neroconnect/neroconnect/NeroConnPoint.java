/*
 * Logs a device in to a registrar, keeps it registered and refreshes its device list on a worker
 * thread, and sends HTTP requests on behalf of other code. start() stores the settings, builds a
 * RegistrarClient and runs run() on a new thread. run() logs in, then loops while the state is
 * running: it adds this device once per registrar user (remembered in SharedPreferences), renews
 * the registration, lists devices into the device manager, calls started() on listeners and waits
 * on this object's monitor. stop() marks the state as stopping, wakes the loop and aborts requests
 * in flight, after which run() unregisters, logs out, shuts down the executor and fires
 * terminated(). This object's monitor guards the state, listeners, pending requests and request
 * IDs shared between these threads.
 */
package com.obtazo.android.neroconnect.neroconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.obtazo.android.common.LogHelper;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroDeviceSpec;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroRoute;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class NeroConnPoint implements Runnable, INCNetwork, INCRegistrar {
	// main loop states
	private static final int STATE_RUNNING = 1;
	private static final int STATE_STOPPING = 2;
	/**
	 * States move from STOPPED to RUNNING in start(), from RUNNING to STOPPING in stop() or when
	 * run() leaves its loop, and back to STOPPED only at the end of run().
	 */
	private static final int STATE_STOPPED = 3;
	
	/**
	 * Key prefix; the registrar username is appended, so each user keeps its own record of which
	 * device ID was added, e.g. "adi" plus "bob" gives "adibob".
	 */
	private static final String KEY_ADDEDDEVICEID = "adi";
	
	private int miState = STATE_STOPPED;
	/**
	 * Failure cause reported to listeners when run() ends; most checks replace it only while it is
	 * still REASON_NORMAL, so the first cause is the one kept.
	 */
	private int miTerminationReason = INeroConnPointListener.REASON_NORMAL;

	private Context mCtx = null;
	
	private Thread mWorkerThread = null;
	
	private HashSet<INeroConnPointListener> mListeners = new HashSet<INeroConnPointListener>();
	/**
	 * When null, terminated() callbacks run directly on the worker thread instead of being posted.
	 */
	private Handler mListenerHandler = null;
	
	/**
	 * Requests currently inside sendRequest(); stop() aborts each so that calls blocked on the
	 * network return.
	 */
	private Set<AbortableHttpRequest> pendingRequests = new HashSet<AbortableHttpRequest>();
	
	private HttpClient mHttpClient = null;
	private HttpContext mHttpContext = null;
	
	private RegistrarClient mRegistrarClient = null;
	
	private DocumentBuilderFactory mDocumentFactory = null;
	
	private ExecutorService mExecutor = null;

	private Set<NeroConnSession> mSessions = new HashSet<NeroConnSession>();
	/**
	 * Request IDs added by addRequestId() and removed when their session ends; cleared on start()
	 * and stop().
	 */
	private HashSet<String> pendingNotifications = new HashSet<String>();
	
	/**
	 * Shared by all instances: a 60 000 ms socket read timeout and a 30 000 ms connect timeout,
	 * set once when the class loads.
	 */
	private static HttpContext notifyHttpContext = new BasicHttpContext();
	static {
		notifyHttpContext.setAttribute("http.socket.timeout", 60 * 1000);
		notifyHttpContext.setAttribute("http.connection.timeout", 30 * 1000);
	}
	/**
	 * 5 000 ms connect timeout and 30 000 ms socket timeout, set once for the class.
	 */
	private static final BasicHttpParams httpProxyTunnelParams = new BasicHttpParams();
	static  {
		HttpConnectionParams.setConnectionTimeout(httpProxyTunnelParams, 5 * 1000);
		HttpConnectionParams.setSoTimeout(httpProxyTunnelParams, 30 * 1000);
	}
	
	private String msRegistrarUsername = "";
	
	/**
	 * True when the device ID stored for this registrar user differs from msDeviceID, so run()
	 * must add the device before it can register.
	 */
	private boolean mbShouldAddDevice = false;
	/**
	 * Set by forceDeviceUpdateBroadcast(); run() clears it at the top of the next pass and skips
	 * its wait while it is set.
	 */
	private boolean mForceDeviceUpdateBoradcast = false;
	
	private boolean mbPureClient = false;	// pure-client does not register itself at the register: device is not visible (i.e. like a web-site).
	
	private Socket mFinalTunnelSocket = null;
	
	private static final String LOG_TAG = NeroConnPoint.class.getSimpleName();
	
	public static final int SERVICE_NOTIFCATION = 1;
	public static final int SERVICE_PROXYTUNNELING = 2;

	protected static final String NC_REQUESTIDHEADER = "X-NC-ProxyRequestID";
	
	private String msDeviceID;
	private String msDeviceName;
	
	/**
	 * Last list returned by listDevices(), reused for forced broadcasts and cleared when run()
	 * ends.
	 */
	private MyNeroDeviceSpec[] mKnownDevices;
	
	private MyNeroDeviceSpec mDeviceSpec = null;
	
	private DefaultNCDeviceManager mDevicesManager = null;
	
	
	/**
	 * Stores configuration only; no thread starts and no network work happens until start().
	 */
	public NeroConnPoint(Context ctx, String sDeviceID, int iInterestedServices, Handler listenerHandler, boolean bPureClient) {
		this.mCtx = ctx;
		this.mListenerHandler = listenerHandler;
		this.msDeviceID = sDeviceID;
		
		this.mDocumentFactory  = DocumentBuilderFactory.newInstance();
		this.mDocumentFactory.setValidating(false);
		this.mDocumentFactory.setNamespaceAware(true);
		
		// device manager
		this.mDevicesManager = new DefaultNCDeviceManager(sDeviceID);
		
		this.mbPureClient = bPureClient;
	}
	
	/**
	 * Ignored unless the state is STOPPED, so a call while running or stopping does nothing.
	 */
	public synchronized void start(String sRouteAddresses,
			HttpClient httpClient, HttpContext httpContext,
			String sDeviceNickname, String sRegistrarAddr, int iRegistrarPort,
			boolean bIsRegistrarSecure, String sRegistrarUsername,
			String sRegistrarPassword, String notificationServerAddr,
			int notificationServerPort) {
		
		// check state
		if (miState != STATE_STOPPED) {
			return;
		}
		
		// initialize
		this.msDeviceName = sDeviceNickname;
		this.mDevicesManager.reset();
		
		// start main loop
		this.mHttpClient = httpClient;
		this.mHttpContext = httpContext;
		
		this.msRegistrarUsername = sRegistrarUsername;
		
		this.pendingNotifications.clear();
		// Set before the thread starts, so the loop condition in run() holds on entry and stop()
		// can act at once.
		miState = STATE_RUNNING;
		
		// executor
		mExecutor = Executors.newCachedThreadPool();
		
		// device information
		mDeviceSpec = new MyNeroDeviceSpec();
		mDeviceSpec.id = this.msDeviceID;
		mDeviceSpec.name = this.msDeviceName;
		mDeviceSpec.deviceType = "androidphone";
		
		if (sRouteAddresses != null) {
			MyNeroRoute neroRoute = new MyNeroRoute();
			mDeviceSpec.routes = new ArrayList<MyNeroRoute>();
			neroRoute.uri = "https://" + sRouteAddresses;
			neroRoute.hopCount = 1;
			mDeviceSpec.routes.add(neroRoute);
		}
		
		SharedPreferences prefs = mCtx.getSharedPreferences(NeroConnPoint.class.getName(), Context.MODE_PRIVATE);
		// A stored ID that differs from this device's ID means this user has not added this device
		// yet.
		mbShouldAddDevice = !prefs.getString(KEY_ADDEDDEVICEID + sRegistrarUsername, "").equals(this.msDeviceID);
		
		// create registrar client
		mRegistrarClient = new RegistrarClient(
				sRegistrarAddr,
				iRegistrarPort,
				bIsRegistrarSecure,
				mDeviceSpec,
				sRegistrarUsername,
				sRegistrarPassword,
				this);
		
		// start main thread
		this.mWorkerThread = new Thread(this);
		// IllegalThreadStateException extends IllegalArgumentException, so this catch covers it;
		// the state reverts so that start() can be called again.
		try {
			this.mWorkerThread.start();
		} catch (java.lang.IllegalArgumentException ex) {
			miState = STATE_STOPPED;
			throw ex;
		}
	}
	
	public void stop() {
		// Only acts from RUNNING, and does not wait for the worker; call waitForStopping() for
		// that.
		synchronized (this) {
			if (miState != STATE_RUNNING) {
				return;
			}
			miState = STATE_STOPPING;
			
			// wake up the thread
			notifyAll();
			
			// close all connections
			terminateUrlConns();
			
			pendingNotifications.clear();
			
			// close the final socket
			if (mFinalTunnelSocket != null) {
				try {
					mFinalTunnelSocket.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public void waitForStopping() {
		Thread worker;
		
		// checking
		synchronized(this) {
			// Joins only if the state is STOPPING at this check; when it is already STOPPED or
			// still RUNNING the method returns at once. The thread is read under the lock because
			// run() sets it to null on exit.
			worker = (miState==STATE_STOPPING)? mWorkerThread : null;
		}
		
		if (worker != null) {
			try {
				worker.join();
			} catch(Exception ex) {
				Log.e(LOG_TAG, ex.getMessage());
			}
		}
	}
	
	public void initRequest(HttpRequest req) {
		req.setHeader("Connection", "keep-alive");
	}

	public synchronized void addListener(INeroConnPointListener listener) {
		this.mListeners.add(listener);
	}

	public synchronized void removeListener(INeroConnPointListener listener) {
		this.mListeners.remove(listener);
	}

	/**
	 * With a handler, the callback runs later on the handler's thread, carrying the reason in the
	 * posted runnable.
	 */
	protected void fireTerminated(int iReason) {
		// if there are no handler to dispatch the calls, call it directly
		if (this.mListenerHandler == null) {
			fireTerminatedImpl(iReason);
		} else {
			// generate the handler
			class TempRunnable implements Runnable {
				private int miReason;
				public TempRunnable(int iReason) {
					this.miReason = iReason;
				}
				public void run() {
					fireTerminatedImpl(this.miReason);
				}
			}
			
			// dispatch the handler
			TempRunnable temp = new TempRunnable(iReason);
			this.mListenerHandler.post(temp);
		}
	}

	protected void fireTerminatedImpl(int iReason) {
			HashSet<INeroConnPointListener> listeners = new HashSet<INeroConnPointListener>();
			
			// locking down
			synchronized (this) {
				// Listeners are copied under the lock and called outside it, so a listener may add
				// or remove listeners without changing the set being iterated.
				listeners.addAll(this.mListeners);
			}
			
			// for each of them
			for (INeroConnPointListener listener : listeners) {
				listener.terminated(iReason);
			}
	}
	
	@Override
	public void run() {
		HashSet<INeroConnPointListener> connListeners = new HashSet<INeroConnPointListener>();

		// clear termination reason
		synchronized (this) {
		}
		miTerminationReason = INeroConnPointListener.REASON_NORMAL;
		
		// run only when we have a mHttpClient
		if (mHttpClient != null) {
			// Without an HttpClient from start(), all registrar work is skipped and run() goes
			// straight to shutting down the executor and reporting REASON_NORMAL.
			try {
				// log-in user at registrar.
				Log.e(LOG_TAG, "thread-id: " + String.valueOf(Thread.currentThread().getId()) + " registering");
				boolean bLoggedIn = mRegistrarClient.login();
				
				if (!bLoggedIn) {
					// A reason already recorded is kept; only a still-normal reason becomes a
					// registration failure.
					if (miTerminationReason == INeroConnPointListener.REASON_NORMAL) {
						Log.e(LOG_TAG, "failed to log in the user!");
						miTerminationReason = INeroConnPointListener.REASON_USER_REGISTRATION_FAILURE;
					}
				} else {
					// register and update devices
					while (miState == STATE_RUNNING) {
						// Each pass ends in a timed wait; when the loop ends normally the device
						// is unregistered and the user logged out, but an exception skips both.
						MyNeroDeviceSpec[] devices;
						boolean bUpdated = !this.mbShouldAddDevice;
						// Wait used when registerDevice() is not called, i.e. for pure clients and
						// while an add is still pending.
						int newInterval = 5000;
						
						LogHelper.logSimplePos(Log.DEBUG, LOG_TAG, 0);
						
						if (mForceDeviceUpdateBoradcast) {
							if (mKnownDevices != null)
								mDevicesManager.forceDeviceUpdateBroadcast(mKnownDevices);
							mForceDeviceUpdateBoradcast = false;
						}
						
						LogHelper.logSimplePos(Log.DEBUG, LOG_TAG, 0);
						if (!mbPureClient) {
							if (mbShouldAddDevice) {
								LogHelper.logSimplePos(Log.DEBUG, LOG_TAG, 0);
								Log.i(LOG_TAG, "Trying to add the device");
								
								// A non-null result persists the device ID for this user, so later
								// starts skip adding; a null result retries on the next pass.
								String[] result = mRegistrarClient.addDevice();
								if (result != null) {
									bUpdated = true;
									
									mbShouldAddDevice = false;
									
									SharedPreferences prefs = mCtx.getSharedPreferences(NeroConnPoint.class.getName(), Context.MODE_PRIVATE);
									prefs.edit().putString(KEY_ADDEDDEVICEID + this.msRegistrarUsername, this.msDeviceID).commit();
								}
							}
							
							LogHelper.logSimplePos(Log.DEBUG, LOG_TAG, 0);
							if (!mbShouldAddDevice) {
								// register device session
								LogHelper.logSimplePos(Log.DEBUG, LOG_TAG, 0);
								// Example: a return of 60000 refreshes the list and waits 60 s; a
								// return of 0 or less waits 3 s and skips the list.
								newInterval = mRegistrarClient.registerDevice();
								
								// check if requires refresh
								if (newInterval > 0) {
									bUpdated = true;
								} else {
									newInterval = 3 * 1000;
									bUpdated = false;
								}
							}
						} else {
							// A pure client never registers, so it lists devices on every pass.
							bUpdated = true;
						}
						
						LogHelper.logSimplePos(Log.DEBUG, LOG_TAG, 0);
						if (bUpdated) {
							// get list of devices
							LogHelper.logSimplePos(Log.DEBUG, LOG_TAG, 0);
							devices = mRegistrarClient.listDevices();
							
							// update device list
							mDevicesManager.fullUpdateDevices(devices);
							
							mKnownDevices = devices;
						}
						
						// notify the listeners
						if (miTerminationReason == INeroConnPointListener.REASON_NORMAL) {
							// started() is called on every pass, not just the first, as long as no
							// failure reason is recorded.
							synchronized (this) {
								connListeners.clear();
								connListeners.addAll(mListeners);
							}

							LogHelper.logSimplePos(Log.DEBUG, LOG_TAG, 0);
							for (INeroConnPointListener listener : connListeners) {	
								listener.started();
							}
						}
						
						// wait for termination or timeout
						LogHelper.logSimplePos(Log.DEBUG, LOG_TAG, 0);
						// A forced broadcast requested during this pass skips the wait. The state
						// is rechecked under the lock, and stop() changes it under the same lock,
						// so a stop cannot slip in before wait() begins; notify() from the update
						// methods also ends the wait early.
						if (!mForceDeviceUpdateBoradcast) {
							synchronized (this) {
								if (miState == STATE_RUNNING) {
									wait(newInterval);
								}
							}
						}
					}
					
					// unregister
					mRegistrarClient.unregisterDevice();
					
					// log out user
					mRegistrarClient.logout();
				}
			} catch (Exception ex) {
				Log.e(LOG_TAG, "NeroConnPoint.run()", ex);
				ex.printStackTrace();
				
				// Only the first failure is kept as the reason.
				if (miTerminationReason == INeroConnPointListener.REASON_NORMAL) {
					miTerminationReason = INeroConnPointListener.REASON_INTERNAL_ERROR;
				}
			}
			
			// clean up
			synchronized (this) {
				// Covers an exception thrown while still RUNNING, so waitForStopping() joins and
				// the public calls refuse to act.
				if (miState == STATE_RUNNING) {
					miState = STATE_STOPPING;
				}
				
				mKnownDevices = null;	// probably does not require synchronized.
			}
			
			// closing http client
			synchronized (this) {
				try {
					if (mHttpClient != null) {
						mHttpClient = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// wait for session to finish
		mExecutor.shutdownNow();
		// shutdownNow() interrupts running session tasks; the wait has no real time limit.
		try {
			mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		
		// set the state to stopped atomically
		synchronized (this) {
			// STOPPED is set before terminated() fires, so a listener may call start() again from
			// its callback.
			miState = STATE_STOPPED;
			mWorkerThread = null;
			
			mExecutor = null;
		}
		
		// fire to the handlers
		fireTerminated(miTerminationReason);
	}

	/**
	 * Drops the session together with every request ID it owned.
	 */
	protected synchronized void sessionTerminted(NeroConnSession session) {
		pendingNotifications.removeAll(session.getRequestIDs());
		mSessions.remove(session);
	}
	
	protected synchronized void addRequestId(String id) {
		pendingNotifications.add(id);
	}
	
	/**
	 * Called from stop() while holding the monitor; sendRequest() changes the set only under the
	 * same lock, so it stays fixed during iteration.
	 */
	private void terminateUrlConns() {
		for (AbortableHttpRequest abortable : pendingRequests) {
			try {
				// TODO: findout if the HttpClient provides thread-save way of calling abort.
				abortable.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes the client under the lock; after run() has finished it is null and the method returns
	 * null without sending. The request sits in pendingRequests only while it runs, so stop() can
	 * abort it.
	 */
	@Override
	public HttpResponse sendRequest(HttpRequestBase request) {
		// check the validity
		HttpClient httpClient;
		synchronized(this) {
			httpClient = this.mHttpClient;
		}
		
		// connect
		HttpResponse response = null;
		if (httpClient != null) {
			synchronized(this) {
				pendingRequests.add(request);
			}
			
			response = sendRequestImpl(httpClient, request);
			
			synchronized(this) {
				pendingRequests.remove(request);
			}
		}
		
		return response;
	}
	
	/**
	 * Expired pooled connections are closed first and any failure there is only logged. An
	 * IOException from execute records REASON_CONNECT_ERROR whatever the earlier reason, aborts
	 * the request and returns null; other exceptions propagate.
	 */
	protected HttpResponse sendRequestImpl(HttpClient httpClient, HttpRequestBase request) {
		HttpResponse response = null;

		if (httpClient != null) {
			initRequest(request);
			
			// terminate expired connections
			try {
				ClientConnectionManager httpMgr = httpClient.getConnectionManager();
				httpMgr.closeExpiredConnections();
			} catch (Exception ex) {
				Log.e(LOG_TAG, "Exception closing expired connections: " + ex.getMessage(), ex);
			}

			// connect
			try {
				response = httpClient.execute(request, mHttpContext);
			} catch (IOException e) {
				miTerminationReason = INeroConnPointListener.REASON_CONNECT_ERROR;
				response = null;
				
				request.abort();
				Log.e(LOG_TAG, "Failed to send request", e);
			}
		}
		
		return response;
	}
	
	public INCDeviceManager getDeviceManager() {
		return mDevicesManager;
	}

	public String getNickname() {
		RegistrarClient client = null;
		
		synchronized(this) {
			// Only a running point returns a nickname; otherwise the result is null.
			if (miState == STATE_RUNNING)
				client = this.mRegistrarClient;
		}
		
		if (client != null)
			return client.getNickname();
		
		return null;
	}
	
	/**
	 * Returns this object, so registrar calls pass through the state checks below.
	 */
	public INCRegistrar getRegistrarClient() {
		return this;
	}
	
	/*------ INCRegistrar implementation -----*/
	@Override
	public String[] addDevice() {
		// Returns null when not running or when the registrar call fails with a protocol or I/O
		// error. Unlike run(), it does not record the device ID in SharedPreferences.
		RegistrarClient client = null;
		
		synchronized(this) {
			if (miState == STATE_RUNNING)
				client = this.mRegistrarClient;
		}

		if (client != null) {
			try {
				return client.addDevice();
			} catch (ProtocolException e) {
				Log.e(LOG_TAG, "addDevice", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "addDevice", e);
			}
		}
		
		return null;
	}
	

	public void forceDeviceUpdateBroadcast() {
		Log.d(LOG_TAG, "Request update broadcast for current devices.");
		synchronized(this) {
			// The flag is set only while running; notify() wakes the worker, which rebroadcasts
			// the known devices on its next pass.
			if (miState == STATE_RUNNING) {
				this.mForceDeviceUpdateBoradcast = true;
				notify();
			}
		}
	}
	
	@Override
	public void triggerUpdateDevices() {
		synchronized(this) {
			// Only cuts the current wait short; the next pass runs as usual and lists devices only
			// if registration succeeds.
			if (miState == STATE_RUNNING) {
				notify();
			}
		}	
	}
	
	/**
	 * Does nothing when not running; protocol and I/O errors are logged, and the add flag and
	 * stored ID are left as they are.
	 */
	@Override
	public void removeDevice() {
		RegistrarClient client = null;
		
		synchronized(this) {
			if (miState == STATE_RUNNING)
				client = this.mRegistrarClient;
		}

		if (client != null) {
			try {
				client.removeDevice();
			} catch (ProtocolException e) {
				Log.e(LOG_TAG, "removeDevice", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "removeDevice", e);
			}
		}
	}
}
