/*
 * An Android bound service that keeps one NeroConnPoint connection alive, learns from its
 * device-manager callbacks which devices offer WebDAV services, and polls those servers through a
 * shared Sardine client for quota and recent-change counts. onCreate builds the connection point,
 * the media streamer proxy, the per-device cache and the Sardine client; bound clients then call
 * start() through mBinder, which reads registrar settings from preferences and starts the point.
 * Device callbacks run checkDevice, which fills mWebDavInfoCache by device id and records the
 * cloud-service device id that the trigger methods fall back to. Results go out only as broadcast
 * intents. Shared fields are guarded by the service's own monitor, and an unbind schedules a full
 * stop five seconds later unless a client rebinds.
 */
package com.obtazo.android.webdavbrowser;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.googlecode.sardine.DavResource;
import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.SardineFactory;
import com.googlecode.sardine.util.SardineException;
import com.obtazo.android.neroconnect.neroconnect.INCDeviceManager;
import com.obtazo.android.neroconnect.neroconnect.INCDeviceManagerListener;
import com.obtazo.android.neroconnect.neroconnect.INeroConnPointListener;
import com.obtazo.android.neroconnect.neroconnect.NCUtils;
import com.obtazo.android.neroconnect.neroconnect.NeroConnPoint;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroDeviceSpec;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroRoute;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroServiceSpec;
import com.obtazo.android.webdavbrowser.parcelables.NCDeviceInfo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.impl.cookie.DateUtils;

public class ConnectionService extends Service implements INeroConnPointListener, INCDeviceManagerListener{
	
	/**
	 * Prefix for every action string below, so each action reads like
	 * "<package>.ncconnpoint_started"; receivers must filter on these constants.
	 */
	public final static String _PACKAGE_NAME = ConnectionService.class.getPackage().getName();
	
	public final static String INTENT_NCCONNPOINT_STARTED = String.format("%s.ncconnpoint_started",_PACKAGE_NAME);
	public final static String INTENT_NCCONNPOINT_TERMINATED = String.format("%s.ncconnpoint_terminated",_PACKAGE_NAME);
	public final static String INTENT_NCCONNPOINT_DEVICE_ADDED = String.format("%s.ncconnpoint_device_added",_PACKAGE_NAME);
	public final static String INTENT_NCCONNPOINT_DEVICE_CHANGED = String.format("%s.ncconnpoint_device_changed",_PACKAGE_NAME);
	public final static String INTENT_NCCONNPOINT_DEVICE_REMOVED = String.format("%s.ncconnpoint_device_removed",_PACKAGE_NAME);
	public final static String INTENT_NCCONNPOINT_SERVICE_FOUND =  String.format("%s.ncconnpoint_service_found",_PACKAGE_NAME);
	public final static String INTENT_NCCONNPOINT_CLOUD_SERVICE_CHANGED = String.format("%s.ncconnpoint_cloud_service_changed",_PACKAGE_NAME);
	public final static String INTENT_NCCONNPOINT_DAV_SERVER_STATUS = String.format("%s.ncconnpoint_cloud_dav_server_status",_PACKAGE_NAME);
	public final static String INTENT_NCCONNPOINT_DAV_SERVER_RECENT = String.format("%s.ncconnpoint_cloud_dav_server_recent",_PACKAGE_NAME);

	/**
	 * Values of mStatus, switched by the started() and terminated() callbacks.
	 */
	public final static int STATUS_DISCONNECTED = 0;
	public final static int STATUS_CONNECTED = 1;
	
	/**
	 * Extra keys attached to the broadcasts; receivers should read them through these constants
	 * because the key strings differ from the constant names.
	 */
	public final static String EXTRA_AVAILABLE_BYTES = "availabel_bytes";	
	public final static String EXTRA_USED_BYTES = "used_bytes";
	public final static String EXTRA_DEVICE_ID = "device_id";
	public final static String EXTRA_DEVICE_TYPE = "device_type";
	public final static String EXTRA_RECENT_CHANGES = "recent_changes";
	public final static String EXTRA_DEVICE_SERVICE_URL = "device_service_url";
	public final static String EXTRA_DEVICE_SERVICE_TYPE = "device_service_type";
	public final static String EXTRA_DEVICE_SERVICE_PROTOCOL = "device_service_protocol";
	public final static String EXTRA_REASON = "reason";
	
	/**
	 * Only a removal of this device id is broadcast by onDeviceRemoved; DEVICE_TYPE_CLOUDSERVICE
	 * marks the cloud server among devices, and SERVICE_TYPE_DAV selects which services are cached
	 * for polling.
	 */
	public static String DEVID_CLOUDSTORAGE = "mynero_cloudstorage";
	public static String DEVICE_TYPE_CLOUDSERVICE = "cloudservice";
	public static String SERVICE_TYPE_DAV = "dav.svc";
	
	/**
	 * Look-back window for getRecentlyChangedResources: the cutoff is this many days before now,
	 * computed in UTC.
	 */
	public final static int RECENTLY_ADDED_HISTORY_IN_DAYS = 30;

	private final static String LOG_TAG = ConnectionService.class.getSimpleName();
	
	/**
	 * Set to null by stop() and recreated lazily by onBind, onRebind and start(); read and
	 * replaced only while holding this service's monitor.
	 */
	private NeroConnPoint mNCPoint = null;
	private int mStatus = STATUS_DISCONNECTED;
	private String mDeviceId;
	/**
	 * Read by the delayed shutdown runnable posted in onUnbind to decide whether a client came
	 * back in time.
	 */
	private boolean mIsBound = false;

	private Sardine mSardine;
	
	/**
	 * Per-device DAV state keyed by device id, filled by checkDevice and read by the trigger
	 * methods and getCloudServerWebDavUrl; map access is locked, but the entries' fields are
	 * written without the lock.
	 */
	private HashMap<String, ConnectionServiceData> mWebDavInfoCache = new HashMap<String, ConnectionServiceData>();
	
	/**
	 * Each trigger method reuses its own task field and replaces the task only when none exists or
	 * the previous one has FINISHED, since an AsyncTask can execute only once.
	 */
	private AsyncTask<String, Void, Void> mWebDavRecentChangesTask;
	
	/**
	 * Id of the most recent device reported with the cloud-service type; the trigger methods use
	 * it when called with a null device id.
	 */
	private String mServerDeciceId;
	private AsyncTask<String, Void, Void> mGetWebDavInfoTask;
	/**
	 * Consecutive failed DAV requests to cloud devices. Failures one to three only raise the
	 * counter from 0 to 3; the fourth consecutive failure sees 3, calls start() and raises it to
	 * 4, and every later failure restarts again. A success or started() resets it to 0.
	 */
	protected static final int CLOUD_REQUEST_FAILURE_THRESHHOLD = 3;
	private int mCloudRequestFailureThreshhold = 0;
	
	/**
	 * Cached state for one DAV-capable device; the two timestamps are milliseconds since the epoch
	 * and throttle how often each kind of poll runs.
	 */
	public static class ConnectionServiceData {
		protected long mAvailable;
		protected long mUsed;
		public long mLastDavInfoUpdate = 0;
		public long mLastDavChangesUpdate = 0;
		protected int mRecentChanges;
		public String mDavServiceUrl;
		public String mDeviceType;
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// The service cannot be created without a device id; the exception aborts creation.
		mDeviceId = NCUtils.getDeviceId(this);
		if (TextUtils.isEmpty(mDeviceId)) {
			throw new RuntimeException("No unique device ID set!");
		}
		
		mNCPoint = createNCPoint(mDeviceId);
		
		// The proxy is created here but only started in onStart and stopped in onDestroy.
		mMediaStreamerProxy = new MediaStreamerProxy2();
		mMediaStreamerProxy.init(this);
		
		mWebDavInfoCache = new HashMap<String, ConnectionServiceData>();
		// Requires the Application object to implement HttpClientContext, because the Sardine
		// client shares its HTTP client and context.
		initWebDav();
		Log.i(LOG_TAG, "Service created.");
	}
	
	/**
	 * Registers this service with both the connection point and its device manager, so
	 * started/terminated and the onDevice* callbacks arrive here; the point is not started until
	 * start() is called.
	 */
	private NeroConnPoint createNCPoint(String pDeviceId) {
		NeroConnPoint point = new NeroConnPoint(getApplicationContext(), pDeviceId, 0, null, false);
		point.addListener(this);
		point.getDeviceManager().addListener(this);
		return point;
	}
	
	@Override
	public void onStart(Intent pIntent, int startId) {
		super.onStart(pIntent, startId);
		Log.i(LOG_TAG, "Service started.");
		
		// Only the media proxy starts here; the connection point itself starts when a bound client
		// calls start().
		mMediaStreamerProxy.start();
	}
	
	@Override
	public synchronized void onDestroy() {
		// stop() runs first so the connection point and pending DAV tasks are shut down before the
		// proxy.
		stop();
		mMediaStreamerProxy.stop();
		mWebDavInfoCache.clear();
		mServerDeciceId = null;
		Log.i(LOG_TAG, "Service destroyed.");
	}

	@Override
	public IBinder onBind(Intent pIntent) {
		Log.i(LOG_TAG, "Service bound.");
		// Setting the flag cancels any shutdown already scheduled by onUnbind, because that
		// runnable checks it when it fires.
		mIsBound = true;
		synchronized (this) {
			// stop() may have cleared the point during an earlier unbind, so a new bind recreates
			// it; it is still not started here.
			if (mNCPoint == null) {
				mNCPoint = createNCPoint(mDeviceId);
			}
		}
		return mBinder;
	}
	
	@Override
	public void onRebind(Intent pIntent) {
		Log.i(LOG_TAG, "Service rebound.");
		mIsBound = true;
		synchronized (this) {
			if (mNCPoint == null) {
				mNCPoint = createNCPoint(mDeviceId);
			}
		}
		super.onRebind(pIntent);
	}
	
	@Override
	public synchronized boolean onUnbind(Intent pIntent) {
		Log.i(LOG_TAG, "Service unbound from all clients. Scheduling shutdown in 5 seconds...");
		mIsBound = false;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (ConnectionService.this) {
					if (!mIsBound) {
						Log.i(LOG_TAG, "No rebind within 5 seconds. Stopping service now.");
						stop();
						stopSelf();
					} else {
						Log.i(LOG_TAG, "Service has been rebound. Cancelling shutdown.");
					}
				}
			}
		}, 5000);
		return true;
	}	
	
	/**
	 * Reads the registrar settings and starts the connection point with them; it can be called
	 * from a binder call or from a failing DAV task after repeated errors.
	 */
	protected void start() {
		synchronized (this) {
			SharedPreferences pp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String friendlyName = pp.getString(getString(R.string.libneroconnect_pref_deviceName_key), getString(R.string.libneroconnect_pref_devicename_default));
			String registrarHost = pp.getString(getString(R.string.libneroconnect_pref_registrarHost_key), getString(R.string.libneroconnect_pref_registrarHost_default));
			String registrarPortStr = pp.getString(getString(R.string.libneroconnect_pref_registrarPort_key), getString(R.string.libneroconnect_pref_registrarPort_default));
			// An unparsable port keeps 443. SSL is chosen only by the port number: "443" or "abc"
			// give port 443 with SSL, while "8080" gives a plain connection.
			int registrarPort = 443;
			try {
				registrarPort = Integer.parseInt(registrarPortStr);
			} catch (NumberFormatException nfe) {
			}
			boolean isSSL = (registrarPort == 443);
			String httpUser = pp.getString(getString(R.string.libneroconnect_pref_registrarUsername_key), "");
			String httpPass = pp.getString(getString(R.string.libneroconnect_pref_registrarPassword_key), "");
			String httpRealm = pp.getString(getString(R.string.libneroconnect_pref_authrealm_key), getString(R.string.libneroconnect_pref_authrealm_default));

			synchronized (this) {
				if (mNCPoint == null) {
					mNCPoint = createNCPoint(mDeviceId);
				}
			}
			// The HTTP client and context come from the same Application object that initWebDav
			// uses.
			mNCPoint.start(null, ((HttpClientContext) getApplication()).getHttpClient(), ((HttpClientContext) getApplication()).getHttpContext(), friendlyName, registrarHost, registrarPort, isSSL, httpUser, httpPass, httpRealm, 0);
		}
	}
	
	/**
	 * Tears down the connection and all polling state; the point can be rebuilt later by start(),
	 * onBind or onRebind.
	 */
	protected void stop() {
		NeroConnPoint tempNCPoint;
		// The field is cleared under the lock so other callers see no point at once.
		// waitForStopping runs after the lock is released, so binder calls that need the monitor
		// are not blocked during the wait.
		synchronized (this) {
			tempNCPoint = mNCPoint;
			mNCPoint = null;

			if (tempNCPoint != null) {
				tempNCPoint.stop();
			}
		}

		if (tempNCPoint != null) {
			tempNCPoint.waitForStopping();
			tempNCPoint.removeListener(this);
		}
		
		synchronized (this) {
			// cancel(true) may interrupt a running poll; clearing the fields lets the trigger
			// methods create fresh tasks later.
			if (mGetWebDavInfoTask != null) {
				mGetWebDavInfoTask.cancel(true);
				mGetWebDavInfoTask = null;
			}
		}
		
		synchronized (this) {
			if (mWebDavRecentChangesTask != null) {
				mWebDavRecentChangesTask.cancel(true);
				mWebDavRecentChangesTask = null;
			}
		}
		
		synchronized (this) {
			mWebDavInfoCache.clear();
		}
		// With the cache and the server id cleared, trigger calls return early until checkDevice
		// sees devices again.
		mServerDeciceId = null;
	}
	
	/**
	 * Returns a parcelable copy of the device spec for binder clients, or null when the service is
	 * stopped or the device is unknown.
	 */
	private NCDeviceInfo getDeviceInfo(String pDeviceId) {
		INCDeviceManager lDeviceManager = null;
		synchronized (this) {
			if (mNCPoint != null) {
				lDeviceManager = mNCPoint.getDeviceManager();
			}
		}

		if (lDeviceManager == null) {
			Log.w(LOG_TAG, "the device-manager is unavailable!");
			return null;
		}

		MyNeroDeviceSpec nd = lDeviceManager.getDevice(pDeviceId);
		if (nd == null) {
			Log.w(LOG_TAG, "the device " + pDeviceId + " is unavailable!");
			return null;
		}
		
		return new NCDeviceInfo(nd);
	}
	
	@SuppressWarnings("unused")
	private void checkDevice(String pDeviceId, boolean pIsNewDevice) {
		INCDeviceManager lDeviceManager = null;
		synchronized (this) {
			if (mNCPoint != null) {
				lDeviceManager = mNCPoint.getDeviceManager();
			}
		}

		if (lDeviceManager == null) {
			Log.w(LOG_TAG, "the device-manager is unavailable!");
			return;
		}

		MyNeroDeviceSpec nd = lDeviceManager.getDevice(pDeviceId);
		if (nd == null) {
			Log.w(LOG_TAG, "the device " + pDeviceId + " is unavailable!");
			return;
		}
		boolean online = TextUtils.equals("online", nd.status);
		
		
		// Whenever more than one cloud device appears, the last one reported becomes the default
		// polling target.
		if (TextUtils.equals( nd.deviceType, DEVICE_TYPE_CLOUDSERVICE )) {
			mServerDeciceId = pDeviceId;
		}
		
		if (nd.services != null) {
			for (MyNeroServiceSpec service : nd.services) {
				// Resolved for every service, including non-DAV ones, because the SERVICE_FOUND
				// broadcast below carries the URL.
				String absoluteUrl = getServiceUrl(nd, service);
				if (TextUtils.equals(service.serviceType, SERVICE_TYPE_DAV)) {
					ConnectionServiceData info;
					synchronized (this) {
						info = mWebDavInfoCache.get(pDeviceId);
						// The device type is stored only when the entry is created; later changes
						// of nd.deviceType do not update it.
						if (info == null) {
							info = new ConnectionServiceData();
							info.mDeviceType = nd.deviceType;
							mWebDavInfoCache.put(pDeviceId, info);
						}
					}
					// The cache is written, and a cloud-service change is broadcast, only when the
					// resolved URL differs from the cached one, so repeated change callbacks with
					// the same URL stay quiet.
					if (!TextUtils.equals(info.mDavServiceUrl, absoluteUrl)) {
						info.mDavServiceUrl = absoluteUrl;
						if (TextUtils.equals( nd.deviceType, DEVICE_TYPE_CLOUDSERVICE )) {
							Intent intent = new Intent(INTENT_NCCONNPOINT_CLOUD_SERVICE_CHANGED);
							intent.putExtra(EXTRA_DEVICE_ID, pDeviceId);
							sendBroadcast(intent);
						}
					}
				}
				// Sent once per service of any type, before the device-level broadcast below.
				Intent serviceNotification = new Intent(INTENT_NCCONNPOINT_SERVICE_FOUND);
				serviceNotification.putExtra(EXTRA_DEVICE_ID, pDeviceId);
				serviceNotification.putExtra(EXTRA_DEVICE_SERVICE_URL,absoluteUrl );
				serviceNotification.putExtra(EXTRA_DEVICE_SERVICE_TYPE, service.serviceType);
				serviceNotification.putExtra(EXTRA_DEVICE_SERVICE_PROTOCOL, service.protocol);
				serviceNotification.putExtra(EXTRA_DEVICE_TYPE, nd.deviceType);
				sendBroadcast(serviceNotification);
			}
		}
		
		// Devices without services are logged and produce no ADDED or CHANGED broadcast, though
		// any services above would already have been announced.
		if (nd.services == null || nd.services.size() == 0) {
			Log.w(LOG_TAG, "the device " + pDeviceId + " supports no service!");
			return;
			
		} else {
			Intent intent = new Intent(pIsNewDevice?INTENT_NCCONNPOINT_DEVICE_ADDED:INTENT_NCCONNPOINT_DEVICE_CHANGED);
			intent.putExtra(EXTRA_DEVICE_ID, pDeviceId);
			sendBroadcast(intent);
		}

	}
	
	private String getServiceUrl(MyNeroDeviceSpec pDevice, MyNeroServiceSpec pService) {
		String origUrl = pService.url;
		Uri url = Uri.parse(origUrl);
		if (!url.isRelative() || (pDevice.routes == null)) {
			return origUrl;
		}

		Log.i(LOG_TAG, "Resolving route to host...");
		for (MyNeroRoute route : pDevice.routes) {
			if ((route == null) || (route.uri == null)) {
				continue;

			} else {
				Uri cand = Uri.withAppendedPath(Uri.parse(route.uri), pService.url.startsWith("/") ? pService.url.substring(1) : pService.url);
				if (cand.isAbsolute()) {
					origUrl = cand.toString();
					Log.i(LOG_TAG, new StringBuffer("Route found: ").append(origUrl).toString());
					return origUrl;
				}
			}
		}

		// substitution route not found, keep original
		return origUrl;		
	}
	
	/**
	 * Not synchronized; reflects the last started() or terminated() callback.
	 */
	public int getStatus() {
		return mStatus;
	}
	
	public void forceDeviceUpdateBroadcast() {
		synchronized (this) {
			if (mNCPoint != null) {
				mNCPoint.forceDeviceUpdateBroadcast();
			}
		}
	}	
	
	/**
	 * Broadcasts the cached quota for the device at once, then starts a background poll only if
	 * the last poll is older than maxAge milliseconds. With maxAge 60000, a poll from 90 s ago
	 * triggers a new one, while one from 30 s ago gives only the cached broadcast.
	 */
	protected void triggerWebDavInfo(String deviceId, long maxAge) {

	  	// A null id falls back to the cloud server's id; if none is known yet, nothing happens.
	  	if (deviceId == null) {
	  		deviceId = mServerDeciceId;
	  	}
	  	if (deviceId == null) {
	  		return;
	  	}
	  	
		final String lDeviceId = deviceId;
		final ConnectionServiceData info;
		synchronized (this) {
			info = mWebDavInfoCache.get(deviceId);
		}

		if (info == null) {
			Log.i(LOG_TAG, "No device info for " + deviceId + "to update recent schanges.");
			return;
		}

		sendDavInfoBcast(info, lDeviceId);
		if (info.mLastDavInfoUpdate < System.currentTimeMillis() - maxAge) {
			// The timestamp is set before the task runs, so more calls within maxAge do not queue
			// further polls while this one is in flight.
			info.mLastDavInfoUpdate = System.currentTimeMillis();

			synchronized (this) {
				if (mGetWebDavInfoTask == null || AsyncTask.Status.FINISHED == mGetWebDavInfoTask.getStatus()) {
					mGetWebDavInfoTask = new AsyncTask<String, Void, Void>() {
						@Override
						protected Void doInBackground(String... params) {
							String deviceId = params[0];
							String davServiceUrl = info.mDavServiceUrl;
							// Without a DAV URL or Sardine client the task does nothing but
							// refresh the timestamp, so a missing setup is retried only after
							// maxAge.
							if (!TextUtils.isEmpty(davServiceUrl) && mSardine != null) {

								try {
									Log.i(LOG_TAG, new StringBuffer("Polling folder ").append(davServiceUrl).toString());
									StringBuffer hint = new StringBuffer();
									List<DavResource> resources = mSardine.getResources(davServiceUrl, hint);

									DavResource root = null;
									if (resources != null && resources.size() > 0) {
										// The first returned resource is treated as the polled
										// folder itself, whose quota properties are read.
										root = resources.get(0);
									}

									if (root != null) {
										try {
											// A missing property also ends here, because
											// Long.parseLong(null) throws NumberFormatException;
											// the cached byte counts then stay unchanged and no
											// update is broadcast.
											info.mUsed = Long.parseLong(root.getAdditionalProperty("quota-used-bytes"));
											info.mAvailable = Long.parseLong(root.getAdditionalProperty("quota-available-bytes"));
											sendDavInfoBcast(info, deviceId);

										} catch (NumberFormatException nfe) {
											// ignore. give up.
										}
									}
									synchronized (ConnectionService.this) {
										mCloudRequestFailureThreshhold = 0;
									}

								} catch (SardineException e) {
									Log.w(LOG_TAG, e.getMessage(), e);
									e.printStackTrace();
									synchronized (ConnectionService.this) {
										// Only failures against the cloud-service device count
										// toward the reconnect threshold.
										if (TextUtils.equals(info.mDeviceType, DEVICE_TYPE_CLOUDSERVICE)) {
											if (mCloudRequestFailureThreshhold >= CLOUD_REQUEST_FAILURE_THRESHHOLD) {
												start();
											}
											mCloudRequestFailureThreshhold++;
										}
									}
								}
							}
							// Setting the time again at the end makes the maxAge window count from
							// when the poll finished.
							info.mLastDavInfoUpdate = System.currentTimeMillis();
							return null;
						}

					};
				}
				// Guards against calling execute on a task that is still running, which AsyncTask
				// does not allow.
				if (AsyncTask.Status.RUNNING != mGetWebDavInfoTask.getStatus()) {
					mGetWebDavInfoTask.execute(deviceId);
				}
			}
		}
	  }
  
  /**
   * Works like triggerWebDavInfo, except that the cached count is broadcast only when it is still
   * fresh; when it is stale, the only broadcast comes from the task after the fetch.
   */
  protected void triggerWebDavRecentChangesUpdate(String deviceId, long maxAge) {
		if (deviceId == null) {
			deviceId = mServerDeciceId;
		}
		if (deviceId == null) {
	  		return;
	  	}
		final String lDeviceId = deviceId;
		final ConnectionServiceData info;
		synchronized (this) {
			info = mWebDavInfoCache.get(lDeviceId);
		}

		if (info == null) {
			Log.i(LOG_TAG, "No device info for " + lDeviceId + "to update recent schanges.");
			return;
		}
		
		if (info.mLastDavChangesUpdate < System.currentTimeMillis() - maxAge) {
			info.mLastDavChangesUpdate = System.currentTimeMillis();

			synchronized (this) {
				if (mWebDavRecentChangesTask == null || AsyncTask.Status.FINISHED == mWebDavRecentChangesTask.getStatus()) {
					mWebDavRecentChangesTask = new AsyncTask<String, Void, Void>() {
						@Override
						protected Void doInBackground(String... params) {
							String deviceId = params[0];
							String davServiceUrl = info.mDavServiceUrl;
							if (!TextUtils.isEmpty(davServiceUrl) && mSardine != null) {

								try {
									StringBuffer hint = new StringBuffer();
									List<DavResource> resources = getRecentlyChangedResources(mSardine, davServiceUrl, hint);

									if (resources != null) {
										try {
											// The count covers only the non-hidden files changed
											// within the last RECENTLY_ADDED_HISTORY_IN_DAYS days,
											// as filtered by getRecentlyChangedResources.
											info.mRecentChanges = resources.size();
											sendDavChangesBcast(info, deviceId);
										} catch (NumberFormatException nfe) {
											// ignore. give up.
										} 
									}
									synchronized (ConnectionService.this) {
										mCloudRequestFailureThreshhold = 0;
									}
								} catch (SardineException e) {
									Log.w(LOG_TAG, e.getMessage(), e);
									e.printStackTrace();
									synchronized (ConnectionService.this) {
										if (TextUtils.equals(info.mDeviceType, DEVICE_TYPE_CLOUDSERVICE)) {
											if (mCloudRequestFailureThreshhold >= CLOUD_REQUEST_FAILURE_THRESHHOLD) {
												start();
											}
											mCloudRequestFailureThreshhold++;
										}
									}
								}
							}
							info.mLastDavChangesUpdate = System.currentTimeMillis();
							return null;
						}
					};
				}
				if (AsyncTask.Status.RUNNING != mWebDavRecentChangesTask.getStatus()) {
					mWebDavRecentChangesTask.execute(deviceId);
				}
			}
		} else {
			sendDavChangesBcast(info, lDeviceId);
		}
	}
  
  /**
   * Cloud-service devices produce two RECENT broadcasts, one with the device id and one without,
   * so a receiver interested only in the cloud server can ignore ids.
   */
  private void sendDavChangesBcast(ConnectionServiceData info, String deviceId) {
		Intent intent = new Intent(INTENT_NCCONNPOINT_DAV_SERVER_RECENT);
		intent.putExtra(EXTRA_DEVICE_ID, deviceId);
		intent.putExtra(EXTRA_RECENT_CHANGES, info.mRecentChanges);
		sendBroadcast(intent);
		// For cloud service devices, additionally broadcast without a device id.
		if (TextUtils.equals( info.mDeviceType, DEVICE_TYPE_CLOUDSERVICE )) {
			intent = new Intent(INTENT_NCCONNPOINT_DAV_SERVER_RECENT);
			intent.putExtra(EXTRA_RECENT_CHANGES, info.mRecentChanges);
			sendBroadcast(intent);
		}
  }
  
  /**
   * Same pattern as sendDavChangesBcast: one STATUS broadcast with the id, plus a second one
   * without the id for cloud-service devices.
   */
  private void sendDavInfoBcast(ConnectionServiceData info, String deviceId) {
		Intent intent = new Intent(INTENT_NCCONNPOINT_DAV_SERVER_STATUS);
		intent.putExtra(EXTRA_DEVICE_ID, deviceId);
		intent.putExtra(EXTRA_DEVICE_TYPE, info.mDeviceType);
		intent.putExtra(EXTRA_AVAILABLE_BYTES, info.mAvailable);
		intent.putExtra(EXTRA_USED_BYTES, info.mUsed);
		sendBroadcast(intent);
		// For cloud service devices, additionally broadcast without a device id.
		if (TextUtils.equals( info.mDeviceType, DEVICE_TYPE_CLOUDSERVICE )) {
			intent = new Intent(INTENT_NCCONNPOINT_DAV_SERVER_STATUS);
			intent.putExtra(EXTRA_DEVICE_TYPE, info.mDeviceType);
			intent.putExtra(EXTRA_AVAILABLE_BYTES, info.mAvailable);
			intent.putExtra(EXTRA_USED_BYTES, info.mUsed);
			sendBroadcast(intent);
		}
  }

	@Override
	public void started() {
		mStatus = STATUS_CONNECTED;
		// Resetting the counter here means a reconnect triggered by failed requests starts the
		// threshold count from zero again.
		mCloudRequestFailureThreshhold = 0;
		sendBroadcast(new Intent(INTENT_NCCONNPOINT_STARTED));
	}
	
	@Override
	public void terminated(int reason) {
		mStatus = STATUS_DISCONNECTED;
		Intent intent = new Intent(INTENT_NCCONNPOINT_TERMINATED);
		intent.putExtra(EXTRA_REASON, reason);
		sendBroadcast(intent);
	}
	
	@Override
	public void onDeviceAdded(String deviceId) {
		checkDevice(deviceId, true);	
	}

	@Override
	public void onDeviceChanged(String deviceId) {
		checkDevice(deviceId, false);	
	}

	@Override
	public void onDeviceRemoved(String deviceId) {
		// Removals of other devices are ignored, and their cache entries remain.
		if (TextUtils.equals(DEVID_CLOUDSTORAGE, deviceId)) {
			Intent intent = new Intent(INTENT_NCCONNPOINT_DEVICE_REMOVED);
			intent.putExtra(EXTRA_DEVICE_ID, deviceId);
			sendBroadcast(intent);
			return;
		}
	}

	/**
	 * AIDL entry points for bound clients. Calls arrive on binder threads, which is why the shared
	 * fields they touch are read under the service's monitor.
	 */
	private final IConnectionService.Stub mBinder = new IConnectionService.Stub() {
	
		@Override
		public void start() throws RemoteException {
			ConnectionService.this.start();
		}
		
		@Override
		public void stop() throws RemoteException {
			ConnectionService.this.stop();
		}
		
		@Override
		public int getStatus() throws RemoteException {
			return ConnectionService.this.getStatus();
		}
		
		@Override
		public String getMediaStreamerProxyUrl(String realUrl)
				throws RemoteException {
			return String.format("http://127.0.0.1:%d/%s/%s", mMediaStreamerProxy.getPort(), mMediaStreamerProxy.getToken(), Uri.encode(realUrl));
		}
		
		@Override
		public void refreshDeviceList() throws RemoteException {
			ConnectionService.this.forceDeviceUpdateBroadcast();
		}

		@Override
		public NCDeviceInfo getDeviceInfo(String pDeviceId) throws RemoteException {
			return ConnectionService.this.getDeviceInfo(pDeviceId);
		}

		@Override
		public String getCloudServerWebDavUrl() throws RemoteException {
			ConnectionServiceData info;
			synchronized (ConnectionService.this) {
				// Returns null until a cloud-service device with a DAV service has been cached, or
				// after stop() cleared the cache.
				info = mWebDavInfoCache.get(mServerDeciceId);
			}
			if (info == null) {
				return null;
			}
			return info.mDavServiceUrl;
		}
		
		@Override
		public String getNickname() throws RemoteException {
			synchronized (ConnectionService.this) {
				if (mNCPoint != null) {
					return mNCPoint.getNickname();
				}
			}
			return null;
		}
		
		@Override
		public void triggerWebDavInfo(String pDeviceId, long pMaxAge) throws RemoteException {
			ConnectionService.this.triggerWebDavInfo(pDeviceId, pMaxAge);
		}
		
		@Override
		public void triggerWebDavRecentChangesUpdate(String pDeviceId, long pNewChangesTimeframe)throws RemoteException {
			ConnectionService.this.triggerWebDavRecentChangesUpdate(pDeviceId, pNewChangesTimeframe);
		}
	};

	/**
	 * Counts a network that is still connecting as connected.
	 */
	public static boolean hasConnectivity(Context context) {
	    NetworkInfo networkInfo = getActiveNetworkInfo(context);
	    return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}
	
	/**
	 * Returns -1 when there is no active network; otherwise one of the ConnectivityManager TYPE_
	 * values.
	 */
	public static int getConnectionType(Context context) {
		int type = -1;
	    NetworkInfo networkInfo = getActiveNetworkInfo(context);

	    if (networkInfo != null) {
	    	Log.d(LOG_TAG,"Found " + networkInfo.toString());
	    	type = networkInfo.getType();
	    }
	    return type;
	}
	
	private static NetworkInfo getActiveNetworkInfo(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = null;

	    if (cm != null) {
	     networkInfo = cm.getActiveNetworkInfo();
	    }

	    return networkInfo;
	}
	
	private void initWebDav() {
		synchronized (this) {
			try {
				HttpClientContext application = (HttpClientContext)getApplicationContext();
				// If this fails, mSardine stays null and both trigger tasks skip polling without
				// reporting an error.
				mSardine = SardineFactory.begin(application.getHttpClient(), application.getHttpContext());
			} catch (SardineException e) {
				Log.e(LOG_TAG, "Connection Error: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Asks the server for resources changed since a cutoff 30 days before now, sent as an RFC 1123
	 * date in UTC, then keeps only files whose decoded name does not start with a dot. For
	 * example, ".hidden.txt" and a folder "docs" are dropped, while "photo.jpg" and a file with a
	 * null name are kept.
	 */
	public static List<DavResource> getRecentlyChangedResources(Sardine pSardine, String pServiceUrl, StringBuffer hint)throws SardineException {
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		cal.add(java.util.Calendar.DAY_OF_YEAR, -RECENTLY_ADDED_HISTORY_IN_DAYS);
		List<DavResource> changedResources = pSardine.getChangedResources(pServiceUrl, DateUtils.formatDate(cal.getTime(), DateUtils.PATTERN_RFC1123), -1,
				hint);
		
		// Filter all hidden files and folders here.
		List<DavResource> result = new Vector<DavResource>();
		for (DavResource changedResource : changedResources) {
			String name = changedResource.getNameDecoded();
			if ( (name == null || !name.startsWith(".")) && !changedResource.isDirectory()) {
				result.add(changedResource);
			}
		}
		
		return result ;
	}
	
	/**
	 * Created in onCreate; its port and token build the URLs returned by getMediaStreamerProxyUrl.
	 */
	private MediaStreamerProxy2 mMediaStreamerProxy;
}
