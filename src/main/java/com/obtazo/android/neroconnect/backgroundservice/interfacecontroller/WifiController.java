/*
 * Wraps the platform Wi-Fi manager as one interface controller of the background service: it
 * reports whether Wi-Fi is usable, switches the radio only when an on-demand preference allows it,
 * and holds a full-mode Wi-Fi lock on request. enableInterface creates the lock, registers a
 * receiver for network state broadcasts and pushes the current status to the listener. Each
 * broadcast is reduced to a ready flag and an address, which updateStatus writes into the shared
 * status object before notifying the listener. disableInterface removes the receiver and releases
 * the lock, and notifyWiFiChanged stores an externally reported enabled flag.
 */
package com.obtazo.android.neroconnect.backgroundservice.interfacecontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WifiController implements InterfaceController
{
  private final static String LOG_TAG = WifiController.class.getSimpleName();

  public final static int TYPE = InterfaceController.INTERFACE_WIFI;

  /**
   * Created by enableInterface and null until then, so lockInterface and unlockInterface do
   * nothing before that call.
   */
  private WifiManager.WifiLock mWifiLock;
  private WifiManager mWifiManager;

  /**
   * Non-null only while registered with the service, which keeps registering and unregistering
   * paired.
   */
  private BroadcastReceiver mNetworkStateChangedReceiver = null;

  private InetAddress mAddress;

  private final AbstractBackgroundService mBgService;

  /**
   * A single status object that updateStatus changes in place and every listener call passes, so
   * holders of it see later updates.
   */
  private InterfaceStatus mStatus;

  private OnStateChangeListener mOnStateChangeListener;

  /**
   * Save the Wi-Fi state during the life of the controller 
   */
  private boolean mWiFiIsConnected;

  /**
   * Save the Wi-Fi state during the life of the controller 
   */
  private boolean mWiFiStateIsEnabled;

  public WifiController(AbstractBackgroundService backgroundService)
  {
    Log.d(LOG_TAG, "Setup controller " + getClass().getSimpleName());
    mBgService = backgroundService;
    mStatus = InterfaceStatus.getDefaultStatus();
    if (mWifiManager == null)
    {
      mWifiManager = (WifiManager) mBgService.getSystemService(Context.WIFI_SERVICE);
    }
  }

  synchronized public void cleanup()
  {
    // Dropping the manager makes isSupported, canEnableHardware and isHardwareAvailable return
    // false, and the receiver treats a null manager as not ready.
    if (mWifiManager != null)
    {
      mWifiManager = null;
    }
  }

  @Override
  synchronized public void onCleanup()
  {
    cleanup();
  }

  /**
   * Register a receiver, if this was not done before.
   */
  private void intializeNetworkStateChangedReceiver()
  {
    // The null check makes repeated enableInterface calls register only one receiver.
    if (null == mNetworkStateChangedReceiver)
    {
      IntentFilter networkStateChangedFilter = new IntentFilter();
      networkStateChangedFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

      mNetworkStateChangedReceiver = new NetworkStateChangedReceiver();

      mBgService.registerReceiver(mNetworkStateChangedReceiver, networkStateChangedFilter);
    }
  }

  /**
   * Cleanup the wifi settings for a connection.
   */
  private void cleanupNetworkStateChangedReceiver()
  {
    // Remove the listener
    if (mNetworkStateChangedReceiver != null)
    {
      mBgService.unregisterReceiver(mNetworkStateChangedReceiver);
      mNetworkStateChangedReceiver = null;
    }
  }

  /**
   * Locks the WiFi Manager to receive all packets.
   */
  public void lockInterface()
  {
    try
    {
      // Acquires only once enableInterface has created the lock and it is not yet held; with
      // reference counting off, a single release undoes it.
      if (mWifiLock != null && !mWifiLock.isHeld())
      {
        mWifiLock.acquire();
        Log.d(LOG_TAG, "Wi-Fi lock aquired.");
      }
    }
    catch (UnsupportedOperationException e)
    {
      Log.w(LOG_TAG, "Failed to acquire Wi-Fi Lock: " + e.getMessage());
    }
  }

  /**
   * Unlocks the WiFi Manager.
   */
  public void unlockInterface()
  {
    if (mWifiLock != null && mWifiLock.isHeld())
    {
      mWifiLock.release();
      Log.d(LOG_TAG, "Wi-Fi lock released.");
    }
  }

  private void updateStatus(boolean connected, InetAddress address)
  {
    Log.d(LOG_TAG, "Update WiFi status (connected:" + connected
            + ", address: " + (address != null ? address.toString() : null)
            + ") - enabled: " + mWiFiStateIsEnabled
    );

    // 0: disconnected, 4: connected with an address
    int state = InterfaceStatus.STATE_UNKNOWN;

    // A connection without an address stays STATE_UNKNOWN, for example connected true with a null
    // address.
    if (connected && address != null)
    {
      state = InterfaceStatus.STATE_AVAILABLE;
    }

    mWiFiIsConnected = connected;
    mAddress = address;

    // Writes into the shared status object rather than replacing it.
    mStatus.mAddress = address;
    mStatus.mState = state;

    if (mOnStateChangeListener != null)
    {
      // The third argument is false here, whereas triggerStatusUpdate passes the inverted enabled
      // flag.
      mOnStateChangeListener.onStateChange(TYPE, mStatus, false);
    }
  }

  /**
   * Returns an IPv4 address
   *
   * @return an InetAddress if WiFi is connected or <code>null</code> otherwise
   */
  public static InetAddress getInetAddress(int dhcpIpAddress, WifiManager wifiManager)
  {
    int ipAddress = 0;
    WifiInfo wifiInfo;
    wifiInfo = wifiManager.getConnectionInfo();
    int wifiIpAddr = wifiInfo.getIpAddress();
    // WifiInfo reports 0 when no address is assigned, so null is returned instead of 0.0.0.0.
    if (wifiIpAddr != 0)
    {
      ipAddress = wifiIpAddr;
    }
    else
    {
      return null;
    }
    byte[] ip = new byte[]{(byte)(ipAddress & 0xff), (byte)(ipAddress >> 8 & 0xff),
        (byte)(ipAddress >> 16 & 0xff), (byte)(ipAddress >> 24 & 0xff)};
    try
    {
      // With four bytes this builds an IPv4 address without any network lookup.
      return InetAddress.getByAddress(ip);
    }
    catch (UnknownHostException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public boolean isSupported()
  {
    return mWifiManager != null;
  }

  @Override
  public boolean enableInterface()
  {
    // Fails only when the radio is off and the preference forbids turning it on; a radio that is
    // already on is used without the preference.
    if (!isHardwareEnabled() && !canEnableHardware())
    {
      return false;
    }
    
    Log.d(LOG_TAG, " enableInterface");

    if (mWifiLock == null && mWifiManager != null)
    {
      // With reference counting off, repeated acquire calls are undone by one release.
      mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getSimpleName());
      mWifiLock.setReferenceCounted(false);
    }

    // Registered before the radio is switched on, so the broadcast for the coming connection
    // reaches this controller.
    intializeNetworkStateChangedReceiver();

    // ensure status is enabled, wifi might be already active. 
    enableHardware();
    // Reports the status held so far to the listener right away, before any broadcast updates it.
    triggerStatusUpdate();
    
    return true;
  }

  @Override
  public void disableInterface()
  {
    Log.d(LOG_TAG, " disbleInterface");
    // The listener is notified before the receiver is removed; afterwards network changes no
    // longer update the status.
    triggerStatusUpdate();

    cleanupNetworkStateChangedReceiver();
    // Released directly rather than through unlockInterface, with the same held check.
    if (mWifiLock != null && mWifiLock.isHeld())
    {
      mWifiLock.release();
    }
  }

  @Override
  public boolean requiresSsdp()
  {
    // wifi always requires the ssdp server
    return true;
  }

  @Override
  public boolean isEnabled()
  {
    // Enabled here means usable: the radio is on, or it may be switched on.
    return isHardwareAvailable();
  }

  @Override
  public boolean enableHardware()
  {
    // Without the preference the radio is left untouched and the result only reports whether it is
    // already on.
    if (!canEnableHardware())
    {
      return isHardwareEnabled();
    }
    Log.v(LOG_TAG, "enableHardware");

    if (mWifiManager != null)
    {
      if (!mWifiManager.isWifiEnabled())
      {
        // Returns true once the request is made; the actual outcome reaches this class later
        // through the network state broadcast.
        mWifiManager.setWifiEnabled(true);
      }
    }

    return true;
  }

  @Override
  public void disableHardware()
  {
    // The same preference guards switching the radio off, so without it this method never turns
    // Wi-Fi off.
    if (!canEnableHardware())
    {
      return;
    }
    Log.v(LOG_TAG, "disableHardware");
    if (mWifiManager != null)
    {
      if (mWifiManager.isWifiEnabled())
      {
        mWifiManager.setWifiEnabled(false);
      }
    }
  }

  @Override
  public boolean isHardwareEnabled()
  {
    return mWifiManager != null ? mWifiManager.isWifiEnabled() : false;
  }

  @Override
  public boolean isHardwareAvailable()
  {
    if (!isSupported())
    {
      return false;
    }
    // Radio off with the preference off gives false; radio off with the preference on gives true.
    return canEnableHardware() || isHardwareEnabled();
  }

  @Override
  public boolean canEnableHardware()
  {
    if (!isSupported())
    {
      return false;
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mBgService.getApplicationContext());
    // The preference defaults to false, so switching the radio stays disabled until the setting is
    // stored.
    return prefs.getBoolean(mBgService.getString(R.string.libneroconnect_pref_enableWiFiOnDemand_key), false);
  }

  @Override
  public InterfaceStatus getStatus()
  {
    return mStatus;
  }

  private class NetworkStateChangedReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Log.d(LOG_TAG, String.format("Received WiFi Network State Event: %s (%s)\n",
              intent.getAction(), intent.getDataString()));

      if (!intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
      {
        return;
      }

      // Any failed check below leaves isReady false and address null, so updateStatus resets the
      // state to STATE_UNKNOWN.
      boolean isReady = false;
      InetAddress address = null;
      {
        WifiManager wifiManager = mWifiManager;

        if (wifiManager != null)
        {
          if (wifiManager.isWifiEnabled())
          {
            if (WifiManager.WIFI_STATE_ENABLED == wifiManager.getWifiState())
            {
              // The connection state comes from the broadcast extras, not from a fresh query.
              NetworkInfo wifiNetwork = (NetworkInfo)intent.getExtras().get(WifiManager.EXTRA_NETWORK_INFO);

              if (wifiNetwork != null && wifiNetwork.isConnected())
              {
                Log.v(LOG_TAG, "WiFi is connected");

                address = getInetAddress(mWifiManager.getDhcpInfo().ipAddress, mWifiManager);

                if (address != null)
                {
                  Log.i(LOG_TAG, "WiFi address: " + address.toString());
                }
                else
                {
                  Log.w(LOG_TAG, "WiFi is connected but has no address.");
                }

                // Ready even without an address; updateStatus still needs the address for
                // STATE_AVAILABLE.
                isReady = true;
              }
              else
              {
                Log.v(LOG_TAG, "WiFi is not connected");
                mWiFiIsConnected = false;
              }
            }
          }
        }
        updateStatus(isReady, address);
      }
    }
  }

  /**
   * Invokes a connected event of the current state.
   */
  void triggerStatusUpdate()
  {
    if (mOnStateChangeListener != null)
    {
      // The third argument is true while the last notifyWiFiChanged reported false, and also
      // before any report, since the field starts false.
      mOnStateChangeListener.onStateChange(TYPE, mStatus, !mWiFiStateIsEnabled);
    }
  }

  @Override
  public void getHardwareLock()
  {
    lockInterface();
  }

  @Override
  public void releaseHardwareLock()
  {
    unlockInterface();
  }

  @Override
  public void notifyUsbChanged(boolean available)
  {
  }

  @Override
  public void notifyWiFiChanged(boolean enabled)
  {
    // Only stores the flag for triggerStatusUpdate; the receiver and the hardware checks query the
    // Wi-Fi manager directly.
    mWiFiStateIsEnabled = enabled;
    triggerStatusUpdate();

  }

  @Override
  public void triggerScan()
  {
    // not supported currently
  }

  @Override
  public void setListener(OnStateChangeListener listener)
  {
    mOnStateChangeListener = listener;
  }


  @Override
  public String getName()
  {
    return "WiFi";
  }
}
