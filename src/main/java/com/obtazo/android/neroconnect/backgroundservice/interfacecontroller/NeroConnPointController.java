/*
 * Drives a NeroConnPoint up or down on its own looper thread, as one of the background service's
 * interface controllers. Callers set a target state with enableInterface or disableInterface and
 * post MSG_UPDATE_STATE. The handler compares the target with the current state, then either
 * starts the point with settings read from shared preferences, or stops it and waits. The point's
 * listener callbacks set the current state to UP or DOWN, update the shared InterfaceStatus, tell
 * the state-change listener, and post another update if the target changed meanwhile. The
 * constructor blocks until the thread has its Handler, and onCleanup quits that looper.
 */
package com.obtazo.android.neroconnect.backgroundservice.interfacecontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.ServerController;
import com.obtazo.android.neroconnect.neroconnect.INeroConnPointListener;
import com.obtazo.android.neroconnect.neroconnect.NCUtils;
import com.obtazo.android.neroconnect.neroconnect.NeroConnPoint;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

public class NeroConnPointController implements InterfaceController, Runnable
{
	private final static String LOG_TAG = OnStateChangeListener.class
			.getSimpleName();
	public static final int TYPE = InterfaceController.INTERFACE_NEROCONNECT;

	public static final String DEFAULT_HTTPPROXYSERVERADDR = null;
	public static final String DEFAULT_HTTPPROXYPORT = "3128";
	public static final String DEFAULT_REGISTRARADDRESS = "registrar.example";
	public static final String DEFAULT_REGISTRARPORT = "80";

	/**
	 * State values.
	 */
	private static final int STATE_DOWN = 0;
	/**
	 * The handler sets STARTING and STOPPING; UP is set only by the started callback, and DOWN by
	 * the terminated callback or when a start or stop fails.
	 */
	private static final int STATE_UP = 2;

	private static final int STATE_STARTING = 1;
	private static final int STATE_STOPPING = 3;

	/**
	 * Special message.
	 */
	private static final int MSG_UPDATE_STATE = 88;

	private final NeroConnPoint mNeroConnPoint;
	private boolean mIsEnabled;
	private WifiManager mWifiManager;
	private InterfaceStatus mStatus;
	private final Thread mTask;
	private Handler mHandler;
	/**
	 * Requested state, written by enableInterface and disableInterface; each MSG_UPDATE_STATE
	 * moves mCurrentState at most one step toward it.
	 */
	private int mTargetState;
	private int mCurrentState;
	private ServerController mServerController;
	private final AbstractBackgroundService mBgService;

	private InetAddress mAddress;
	private HttpClient mHttpClient;
	private HttpContext mHttpContext;
	private OnStateChangeListener mOnStateChangeListener;

	public NeroConnPointController(final AbstractBackgroundService service,
			final ServerController server,
			final HttpClient httpClient,
			final HttpContext httpContext)
	{
		Log.d(LOG_TAG, "Setup controller " + this.getClass().getSimpleName());
		mBgService = service;
		mServerController = server;
		mStatus = InterfaceStatus.getDefaultStatus();
		mHttpClient = httpClient;
		mHttpContext = httpContext;
		// The port preference is stored as a string with "8080" as default; a non-numeric stored
		// value makes parseInt throw and construction fail.
		final String port = PreferenceManager.getDefaultSharedPreferences( mBgService ).getString( mBgService.getString(R.string.libneroconnect_pref_httpPort_key), "8080" );
		mNeroConnPoint = new NeroConnPoint( mBgService,
											NCUtils.getDeviceId( mBgService ),
											Integer.parseInt( port ),
											null,	
											false );
		// These callbacks report what the point actually did, so mCurrentState follows the point
		// rather than the requests.
		mNeroConnPoint.addListener( new INeroConnPointListener()
		{
			@Override
			public void started( )
			{
				mStatus.mState = InterfaceStatus.STATE_AVAILABLE;
				mCurrentState = STATE_UP;
				Log.d( LOG_TAG, "Started." );
				final OnStateChangeListener listener = mOnStateChangeListener;
				if (listener != null)
				{
					listener.onStateChange( NeroConnPointController.TYPE, mStatus, false );
				}
				// If disableInterface ran while the point was starting, the target is now DOWN,
				// and this extra message makes the handler stop the point.
				if( mCurrentState != mTargetState )
				{
					Log.d( LOG_TAG, "Trigger MSG_UPDATE_STATE for current state (" + getCurrentStateName() 
							+ ") is not target state (" + getTargetStateName() + ")." );
					mHandler.sendEmptyMessage( MSG_UPDATE_STATE );
				}
			}
			
			@Override
			public void terminated( int errCode )
			{
				mStatus.mState = InterfaceStatus.STATE_UNAVAILABLE; 
				mCurrentState = STATE_DOWN;
				Log.d( LOG_TAG, "Failed(" + errCode + ")." );
				final OnStateChangeListener listener =mOnStateChangeListener;
				if (listener != null)
				{
					listener.onStateChange( NeroConnPointController.TYPE, mStatus, true );
				}
				// Skipped once onCleanup has cleared mServerController. disableInterface clears
				// mIsEnabled and sets the target to DOWN; since mCurrentState is already DOWN, the
				// update it posts finds nothing to stop.
				synchronized (this)
				{
					if (mServerController != null)
					{
						try
						{
							mServerController.NotifyEnableInterfaceFailed(NeroConnPointController.TYPE);
							releaseHardwareLock();
							disableInterface();
						} 
						catch (ServerController.ServerStateControlerException ex)
						{
							ex.printStackTrace();
							Log.e( LOG_TAG, ex.getMessage() );
							ex.printStackTrace();
						}
					}
				}
			}
		} );
		if (mWifiManager == null)
		{
			mWifiManager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
		}

		mCurrentState = STATE_DOWN;
		// The thread is started last so run() sees every field set. mHandler is assigned only
		// inside run(), on that thread, so the constructor waits until it is set.
		mTask = new Thread(this);
		mTask.start();
		synchronized (this)
		{
			// The loop guards against waking before the handler exists; run() sets mHandler before
			// calling notifyAll, and an interrupt is only printed before waiting again.
			while (mHandler == null)
			{
				try
				{
					wait();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCleanup()
	{
		// After the looper quits, messages posted by enableInterface or disableInterface are not
		// handled, and failures are no longer reported to a server controller.
		synchronized (this)
		{
			mServerController = null;
			mHandler.getLooper().quit();
		}
	}

	@Override
	public boolean enableInterface()
	{
		// isHardwareEnabled here always returns true, so this early return is never taken.
		if (!isHardwareEnabled() && !(canEnableHardware()))
		{
			return false;
		}
		// The target is written before the message is posted so the handler sees the new request;
		// mIsEnabled is set only after posting.
		mTargetState = STATE_UP;
		Log.d( LOG_TAG, "Trigger MSG_UPDATE_STATE at current state (" + getCurrentStateName() + ") to enable interface." );
		mHandler.sendEmptyMessage( MSG_UPDATE_STATE );
		mIsEnabled = true;
		return true;
	}

	@Override
	public void disableInterface()
	{
		mIsEnabled = false;
		mTargetState = STATE_DOWN;
		Log.d( LOG_TAG, "Trigger MSG_UPDATE_STATE at current state (" + getCurrentStateName() + ") to disable interface." );
		mHandler.sendEmptyMessage( MSG_UPDATE_STATE );
	}

	@Override
	public boolean isEnabled()
	{
		return mIsEnabled;
	}

	@Override
	public boolean isHardwareAvailable()
	{
		// mNeroConnPoint is final and assigned with new in the constructor, so this check, and
		// canEnableHardware which uses it too, return true.
		if (!isSupported())
		{
			return false;
		}

		return true;
	}

	@Override
	public boolean isHardwareEnabled()
	{
		return true;
	}

	@Override
	public boolean isSupported()
	{
		return mNeroConnPoint != null;
	}

	@Override
	public void getHardwareLock()
	{
	}

	@Override
	public void releaseHardwareLock()
	{
	}

	@Override
	public boolean enableHardware()
	{
		if (!canEnableHardware())
		{
			return isHardwareEnabled();
		}
		return true;
	}

	@Override
	public void disableHardware()
	{
		/* Not supported */
		if (!canEnableHardware())
		{
		}
	}

	@Override
	public void triggerScan()
	{
		/* Do nothing */
	}

	@Override
	public boolean canEnableHardware()
	{
		if (!isSupported())
		{
			return false;
		}

		return true;
	}

	@Override
	public InterfaceStatus getStatus()
	{
		return mStatus;
	}

	@Override
	public void notifyWiFiChanged(boolean connected)
	{
	}

	@Override
	public void notifyUsbChanged(boolean connected)
	{
	}

	@Override
	public boolean requiresSsdp()
	{
		return false;
	}

	@Override
	public String getName()
	{
		return "NC";
	}
	
	/**
	 * Tries the Wi-Fi DHCP address first, then the local host address, then 127.0.0.1. Any
	 * exception from the Wi-Fi lookup is ignored and falls through, so null is returned only if
	 * both fallbacks fail.
	 */
	InetAddress getNeroConnAddress()
	{
		// Determine IP address to use
		InetAddress ip = null;
		if (mWifiManager != null)
		{
			try
			{
				final DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
				ip = WifiController.getInetAddress(dhcpInfo.ipAddress, mWifiManager);
				if (ip != null)
				{
					return ip;
				}
			} catch (Exception ex)
			{
			}
		}

		try
		{
			ip = InetAddress.getLocalHost();
		} catch (UnknownHostException e1)
		{
			try
			{
				ip = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			} catch (UnknownHostException e)
			{
				/* It should never happen. */
			}
		}

		return ip;
	}

	@Override
	public void run()
	{
		// Looper.prepare binds this thread to a looper, and the no-argument Handler attaches to
		// it, so all state updates run one at a time on this thread.
		Looper.prepare();
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == MSG_UPDATE_STATE)
				{
					if (mTargetState == STATE_UP)
					{
						// With target UP, only DOWN or STOPPING starts the point; in STARTING or
						// UP the message does nothing.
						if (mCurrentState == STATE_DOWN || mCurrentState == STATE_STOPPING)
						{
							if( mCurrentState == STATE_STOPPING )
							{
								Log.w( LOG_TAG, "Called starting while in state stopping." );
							}
							Log.d( LOG_TAG, "Starting(" + getCurrentStateName() + ")." );
							mCurrentState = STATE_STARTING;
							// If no address was found, mAddress is null, and getHostAddress below
							// throws inside the try, so the start is handled as a failure.
							mAddress = getNeroConnAddress();
							mStatus.mAddress = null;
							final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( mBgService );
							String proxyAddr = settings.getString( mBgService.getString( R.string.libneroconnect_pref_httpProxyAddr_key ), mBgService.getString( R.string.libneroconnect_pref_httpProxyAddr_default ) );
							String proxyPort = settings.getString( mBgService.getString( R.string.libneroconnect_pref_httpProxyPort_key ), mBgService.getString( R.string.libneroconnect_pref_httpProxyPort_default ) );
							// Falls back to 3128 when the stored proxy port is not a number; for
							// example, "abc" gives 3128.
							int httpProxyPort = 3128;
							try{ httpProxyPort = Integer.parseInt( proxyPort ); } catch( NumberFormatException ne ){ /* Nothing todo */ }
							boolean useSsl = settings.getBoolean( mBgService.getString( R.string.libneroconnect_pref_neroConnectSsl_key ), false );
							String regAddr = settings.getString( mBgService.getString( R.string.libneroconnect_pref_registrarHost_key ), mBgService.getString( R.string.libneroconnect_pref_registrarHost_default ) );
							String regPort = settings.getString( mBgService.getString( R.string.libneroconnect_pref_registrarPort_key ), mBgService.getString( R.string.libneroconnect_pref_registrarPort_default ) );
							// The SSL flag only picks the fallback: with regPort "x", SSL gives
							// 443 and plain gives 80, while regPort "8443" gives 8443 either way.
							int port = useSsl ? 443 : 80;
							try{ port = Integer.parseInt( regPort ); } catch( NumberFormatException ne ){ /* Nothing todo */ }
							String deviceName = settings.getString( mBgService.getString( R.string.libneroconnect_pref_deviceName_key ), mBgService.getString( R.string.libneroconnect_pref_devicename_default ) );
							String username = settings.getString( mBgService.getString( R.string.libneroconnect_pref_registrarUsername_key ), "" );
							String password = settings.getString( mBgService.getString( R.string.libneroconnect_pref_registrarPassword_key ), "" );
							String authrealm = settings.getString( mBgService.getString( R.string.libneroconnect_pref_authrealm_key ), mBgService.getString( R.string.libneroconnect_pref_authrealm_default ) );
							if( mNeroConnPoint != null )
							{
								try
								{
									HttpHost proxy = null; 
									// establish the HTTP proxy
									if( !TextUtils.isEmpty( proxyAddr ) )
									{
										proxy = new HttpHost(proxyAddr, httpProxyPort, "http");
									}
									// the server controller has no client yet when it creates this
									// controller, so the point gets its own, through the proxy
									if (mHttpClient == null)
									{
										mHttpClient = NCUtils.createHttpClient(proxy, NCUtils.getDeviceId(mBgService));
									}
									// mCurrentState stays STARTING after this call; only the
									// started or terminated callback moves it on.
									mNeroConnPoint.start(mAddress.getHostAddress(), //deviceIP,
																mHttpClient, 
																mHttpContext, 
																deviceName,
																regAddr,
																port,
																useSsl,
																username,
																password,
																authrealm,
																0 );
								}
								catch( Exception e )
								{
									e.printStackTrace();
									Log.e( LOG_TAG, e.getClass().getSimpleName() + ": " + e.getMessage() );
									// The target stays UP, so a later MSG_UPDATE_STATE finds DOWN
									// and tries to start again.
									mCurrentState = STATE_DOWN;
									synchronized (this)
									{
										if (mServerController != null)
										{
											try
											{
												mServerController.NotifyEnableInterfaceFailed(NeroConnPointController.TYPE);
											} catch (ServerController.ServerStateControlerException ex)
											{
												Log.e( LOG_TAG, ex.getMessage() );
												ex.printStackTrace();
											}
										}
									}
								}
							}
							else
							{
								mCurrentState = STATE_DOWN;
							}
						}
					}
					if( mTargetState == STATE_DOWN )
					{
						// STOPPING is included, so a repeated disable sends stop again.
						if( mCurrentState == STATE_STARTING || 
								mCurrentState == STATE_UP || 
								mCurrentState == STATE_STOPPING )
						{
							Log.d( LOG_TAG, "Stopping(" + getCurrentStateName() + ")." );
							mCurrentState = STATE_STOPPING;
							if( mNeroConnPoint != null )
							{
								try
								{
									mNeroConnPoint.stop();
								}
								catch( Exception e )
								{
									Log.e( LOG_TAG, e.getMessage() );
									mCurrentState = STATE_DOWN;
									if( mServerController != null )
									{
										mServerController.stopServiceFailed( NeroConnPointController.TYPE );
									}
								}
								// Runs after stop whether or not stop threw; until it returns,
								// this thread handles no other message.
								mNeroConnPoint.waitForStopping();
							}
							else
							{
								mCurrentState = STATE_DOWN;
							}
							// disableHardware has no effect in this class.
							disableHardware();							
						}
					}
				}
			}
		};
		// Wakes the constructor waiting for mHandler; this must come before Looper.loop, which
		// returns only after onCleanup quits the looper.
		synchronized (this)
		{
			notifyAll();
		}
		Looper.loop();
	}

	@Override
	public void setListener(OnStateChangeListener listener)
	{
		mOnStateChangeListener = listener;
	}
	
	private String getCurrentStateName()
	{
		return getStateName(mCurrentState);
	}

	private String getTargetStateName()
	{
		return getStateName(mTargetState);
	}
	
	/**
	 * Unknown values are shown as their number; for example, 7 gives "7".
	 */
	private static String getStateName(int state)
	{
		switch (state) 
		{
			case STATE_DOWN:
			{
				return "DOWN";
			}
			case STATE_UP:
			{
				return "UP";
			}
			case STATE_STARTING:
			{
				return "STARTING";
			}
			case STATE_STOPPING:
			{
				return "STOPPING";
			}
		}
		return new Integer( state ).toString();
	}
}
