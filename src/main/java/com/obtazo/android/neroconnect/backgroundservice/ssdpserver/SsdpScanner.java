/*
 * Makes the SSDP server announce every 20 seconds while holding a Wi-Fi multicast lock. start
 * obtains the lock by looking up createMulticastLock and acquire through reflection, continuing
 * without a lock if any step fails, then posts a runnable that reschedules itself on the handler.
 * cancel sets the stop flag, removes pending posts and releases the lock. The Handler binds to the
 * looper of the thread that constructs the scanner, so announcements run on that thread.
 */
package com.obtazo.android.neroconnect.backgroundservice.ssdpserver;

import android.net.wifi.WifiManager;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.logging.Logger;

public class SsdpScanner
{
  private final static Logger log = Logger.getLogger(SsdpScanner.class.getSimpleName());

  /**
   * Delay between announcements in milliseconds, used with postDelayed.
   */
  private static final int INTERVAL = 20000;

  final private Handler mHandler;

  private Runnable mScanNetworkRunnable;

  private SsdpServer mSsdpServer;

  private Object mMulticastLock = null;

  /**
   * Starts true and is cleared just before the first post, so a run after cancel stops without
   * rescheduling.
   */
  private boolean mScanIsStopped = true;

  WifiManager mWifiManager;

  SsdpScanner(SsdpServer ssdpServer, WifiManager wifi)
  {
    mSsdpServer = ssdpServer;
    mHandler = new Handler();
    mWifiManager = wifi;
  }

  /**
   * Start continuous scanning.
   *
   */
  public void start()
  {
    synchronized (this)
    {
      try
      {
        Method createMulticastLock = WifiManager.class.getMethod("createMulticastLock", String.class);

        mMulticastLock = createMulticastLock.invoke(mWifiManager, SsdpScanner.class.getName());

        Method acquireMethod = mMulticastLock.getClass().getMethod("acquire");
        acquireMethod.invoke(mMulticastLock);
      }
      catch (Exception e)
      {
        log.severe("Error aquiring multicast lock: " + e.getMessage());
        mMulticastLock = null;
      }

      mScanNetworkRunnable = new Runnable()
      {
        public void run()
        {
          try
          {
            if (!mScanIsStopped)
            {
              // only announce while the WiFi is on
              if (mWifiManager.isWifiEnabled())
              {
                mSsdpServer.triggerAnnounce();
              }
              mHandler.postDelayed(this, INTERVAL);
            }

          }
          catch (Exception e)
          {
            log.severe(e.toString());
            // Any exception stops scanning entirely and releases the lock.
            cancel();
          }
        }
      };

      mScanIsStopped = false;
      mHandler.post(mScanNetworkRunnable);
    }
  }

  /**
   * Stops the timer for re-scanning the network and release any locks for the wifi events.
   */
  public void cancel()
  {
    synchronized (this)
    {
      mScanIsStopped = true;

      // Removes a pending run; a run already executing sees the stop flag and does not repost.
      mHandler.removeCallbacks(mScanNetworkRunnable);

      if (mMulticastLock != null)
      {
        try
        {
          Method releaseMethod = mMulticastLock.getClass().getMethod("release");

          releaseMethod.invoke(mMulticastLock);
        }
        catch (Exception e)
        {
          // release errors are ignored
        }
        // Cleared even when release fails, so a later cancel does not try again.
        mMulticastLock = null;
      }
    }
  }

}
