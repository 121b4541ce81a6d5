/*
 * Finds AirBorne servers over UPnP through one ControlPoint, checks each with its GetConfiguration
 * action, and reports accepted and removed servers and rule-matched foreign devices to a weakly
 * held IDiscoveryCallback. Start, Stop, Refresh and RefreshDevice queue AsyncTasks on
 * AsyncTask.SERIAL_EXECUTOR, so they run one at a time in call order, and m_state decides which of
 * them do work. Start registers this object as the control point's DeviceChangeListener, so
 * deviceAdded and deviceRemoved are driven by the library as well as by RefreshDevice. The same
 * control point carries the two-step authentication exchange, with payloads serialized into Base64
 * action arguments.
 */
package com.obtazo.airborne.client.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.obtazo.airborne.client.network.AuthRequest;
import com.obtazo.airborne.client.network.AuthResponse;
import com.obtazo.airborne.client.network.AuthVerify;
import com.obtazo.airborne.client.network.AuthVerifyResponse;
import com.obtazo.airborne.client.network.ServerConfig;
import com.obtazo.airborne.client.util.ABInCapabilityServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.device.DeviceChangeListener;

final class UPnPDiscoveryClient implements IDiscoveryClient, IAuthenticator, DeviceChangeListener
{
    /**
     * Device type used for searches and for type checks in deviceAdded and deviceRemoved; other
     * device types are only checked against the in-capability rules.
     */
    private final static String AirBorneDevice = "urn:schemas-upnp-org:device:AirBorne:1";
    /**
     * Service id on AirBorne devices that holds the configuration action and both authentication
     * actions.
     */
    private final static String AirBorneControlService = "urn:upnp-org:serviceId:ABControl";
    private final static String AirBorneGetConfiguration = "GetConfiguration";
    private final static String AirBorneAuthStart = "AuthStart";
    private final static String AirBorneAuthFinish = "AuthFinish";
    
    /**
     * STOPPED until a StartAsync manages to start the control point; StopAsync sets it back to
     * STOPPED.
     */
    private enum State
    {
        STOPPED,
        STARTED
    }
    
    private State m_state;
    /**
     * Compared with the appId each device reports from GetConfiguration; only equal values are
     * accepted.
     */
    private int m_appId;
    
    /**
     * Held weakly so this client does not keep the receiver alive; once it is collected,
     * notifications are skipped silently.
     */
    private WeakReference<IDiscoveryCallback> m_callbacks = null;
    private ControlPoint m_controlPoint;
    /**
     * Stays null when the Wi-Fi service is unavailable; acquired in StartAsync and released on
     * stop or on a failed start.
     */
    private WifiManager.MulticastLock m_multicastLock;
    /**
     * Matching rules for non-AirBorne devices; changed under its own monitor and scanned under it
     * in deviceAdded.
     */
    private ArrayList<ABInCapabilityServer> mInCapabilityServers = new ArrayList<ABInCapabilityServer>();
    
    public UPnPDiscoveryClient(int appId, IDiscoveryCallback cb, Context c)
    {
        UPnP.setEnable(9);
        m_state = State.STOPPED;
        
        m_appId = appId;
        
        m_callbacks = new WeakReference<IDiscoveryCallback>(cb);
        
        m_controlPoint = new ControlPoint();
        WifiManager mgr = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
        if (mgr != null)
        {
            m_multicastLock = mgr.createMulticastLock("uPnP");
        }
    }
    
    public void Start()
    {
        // Passes this object as the listener to register; on the serial executor a later Refresh
        // or Stop runs only after this start attempt has finished.
        new StartAsync().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, this);
    }
    
    public void Stop()
    {
        new StopAsync().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, this); 
    }
    
    public void Refresh()
    {
        new RefreshAsync().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
    
    public void RefreshDevice()
    {
    	// Unlike Refresh, also prunes expired devices and runs deviceAdded again on every device
    	// still listed.
    	new RefreshDeviceAsync().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
    
    public void UpdateServer(int serverId) 
    {
    	// Ignored while stopped, whereas ClearDeviceList and RemoveServer act in any state.
    	if (m_state != State.STOPPED)
    	{
    		m_controlPoint.updateDeviceByServerId(serverId);
    	}
    }
    
    public void ClearDeviceList() 
    {
    	m_controlPoint.clearDeviceList();
    }
    
    public void RemoveServer(int serverId) 
    {
    	// Control point failures are printed and swallowed, so the caller gets no sign that
    	// removal failed.
    	try {
			m_controlPoint.removeDevice(serverId);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public void AddInCapabilityServer(ABInCapabilityServer server) {
    	// Rules equal to a stored one are dropped before the validity check, so adding the same
    	// rule twice keeps one copy; invalid rules are not stored.
    	for(ABInCapabilityServer s:mInCapabilityServers){
    		if(s.equals(server))
    			return;
    	}
    	synchronized (mInCapabilityServers) {
	    	if(server.isValid())
	    		mInCapabilityServers.add(server);
		}
	}
    
    public void ClearInCapabilityServers() {
    	synchronized (mInCapabilityServers) {
    		mInCapabilityServers.clear();    	
    	}
    }
    	
    private class StartAsync extends AsyncTask<DeviceChangeListener, Void, Void>
    {
        @Override
        protected Void doInBackground(DeviceChangeListener... listener)
        {
            // A Start while already started does nothing, so the listener is not registered twice.
            if (m_state != State.STARTED)
            {
                m_multicastLock.acquire();
                m_controlPoint.addDeviceChangeListener(listener[0]);
                if (m_controlPoint.start())
                {
                    m_state = State.STARTED;
                    Log.d("uPnP", "Control point started.");
                }
                else
                {
                    // A failed start undoes the listener and the multicast lock, leaving the state
                    // STOPPED with nothing held so a later Start can try again.
                    m_controlPoint.stop();
                    m_controlPoint.removeDeviceChangeListener(listener[0]);
                    m_multicastLock.release();
                }
            }
            return null;
        }    
    }
    
    private class StopAsync extends AsyncTask<DeviceChangeListener, Void, Void>
    {
        @Override
        protected Void doInBackground(DeviceChangeListener... listener)
        {
            // Undoes StartAsync; a Stop while already stopped does nothing, so the lock is not
            // released twice.
            if (m_state != State.STOPPED)
            {
                m_controlPoint.stop();
                m_controlPoint.removeDeviceChangeListener(listener[0]);
                m_multicastLock.release();
                m_state = State.STOPPED;
                Log.d("uPnP", "Control point stoped.");
            }
            return null;
        }
    }
    
    private class RefreshAsync extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... args)
        {
            if (m_state != State.STOPPED)
            {
                m_controlPoint.search(AirBorneDevice);
            }
            return null;
        }
    }
    
    private class RefreshDeviceAsync  extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... args)
        {
            if (m_state != State.STOPPED)
            {
                m_controlPoint.search(AirBorneDevice);
                // Expired devices are dropped first so the loop re-reports only live ones;
                // deviceAdded also skips any that expire meanwhile.
                m_controlPoint.removeExpiredDevices();
                DeviceList list = m_controlPoint.getDeviceList();
                for (int i = 0; i < list.size(); ++i)
                {
                    // Runs on the executor thread, so each GetConfiguration retry delay blocks the
                    // discovery tasks queued behind it.
                    deviceAdded(list.getDevice(i));
                }
            }
            return null;
        }
    }
    
    @Override
    public void deviceAdded(Device device) {
    	if (device.isExpired())
    	{
    		return;
    	}
        if (device.isDeviceType(AirBorneDevice))
        {
        	// add status: 0 = in progress, 1 = accepted, -1 = failed
        	device.setAddStatus(0);
            String location = null;
            try
            {
                URL url = new URL(device.getLocation());
                // Only the host of the description URL is kept; its port and path are dropped, and
                // the server port comes from GetConfiguration.
                location = url.getHost();
            }
            catch (MalformedURLException e)
            {
                Log.e("uPnP", "Corrupted device: " + device.getLocation(), e);
                device.setAddStatus(-1);
                return;
            }
            
            Log.d("uPnP", "AirBorne Device " + device.getLocation() + "/" + device.getFriendlyName() + " found.");
            Service service = device.getService(AirBorneControlService);
            
            if (service == null)
            {
                Log.e("uPnP", "getService error!");
                device.setAddStatus(-1);
                return;
            }
            
            Action action = service.getAction(AirBorneGetConfiguration);
            
            if (action == null)
            {
                Log.e("uPnP", "getConfiguration error!");
                device.setAddStatus(-1);
                return;
            }
            
            boolean status = false;
            int tryCount = 0;
            // Up to three attempts, each after a one-second sleep: a device answering on the
            // second try is accepted after about two seconds, one that never answers costs about
            // three seconds plus the call times.
            while (status == false && tryCount < 3)
            {
                ++tryCount;
                try
                {
                    Thread.sleep(1000);
                    status = action.postControlAction();
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
            
            if (status == false)
            {
                // After three failures the status of the last attempt is logged and the device is
                // marked failed.
                UPnPStatus upnpstatus = action.getStatus();
                Log.e("uPnP", Integer.toString(upnpstatus.getCode()) + ": " + upnpstatus.getDescription());
                device.setAddStatus(-1);
                return;
            }
            
            int appId = action.getArgumentIntegerValue("appId");
            int port = action.getArgumentIntegerValue("port");
            // The version argument is read but its value is not used.
            action.getArgumentIntegerValue("version");
            
            // Example: a client built with appId 5 rejects a device reporting 7, marks it failed
            // and sends no callback.
            if (appId != m_appId)
            {
                Log.d("uPnP", "Device denied! appid = " + appId);
                device.setAddStatus(-1);
                return;
            }
            
            Log.d("uPnP", "Device accepted!");
            device.setAddStatus(1);
            IDiscoveryCallback cb = m_callbacks.get();
            if (cb != null)
            {
                cb.OnServer(new ServerConfig(device.CreateServerId(), device.getFriendlyName(), location,  port, device.getUDN()));
            }
        }    
        else {
        	// An empty rule field matches any device; a non-empty one must equal the device's
        	// value exactly, so a rule with only a model name set matches every device of that
        	// model.
        	synchronized (mInCapabilityServers) {
		    	for(ABInCapabilityServer s : mInCapabilityServers){
		    		if(!s.getMediaServerDevice().isEmpty() && !device.isDeviceType(s.getMediaServerDevice()))
		    			continue;
		    		if(!s.getMediaServerModelName().isEmpty() && !device.getModelName().equals(s.getMediaServerModelName()))
		    			continue;
		    		if(!s.getMediaServerFriendlyName().isEmpty() && !device.getFriendlyName().equals(s.getMediaServerFriendlyName()))
		    			continue;
		    		if(!s.getMediaServerModeVersion().isEmpty() && !device.getModelNumber().equals(s.getMediaServerModeVersion()))
		    			continue;
		    		
		    		// Each matching rule fires its own OnInCapabilityServer, so a device that
		    		// matches two rules is reported twice.
		    		String location;
		    		try {
						URL url = new URL(device.getLocation());
						location = url.getHost();
					} catch (MalformedURLException e) {
						Log.e("uPnP", "Corrupted device: " + device.getLocation(), e);
		                device.setAddStatus(-1);
		                // A malformed location ends deviceAdded, so later rules are not checked
		                // for this device.
		                return;
					}
		            IDiscoveryCallback cb = m_callbacks.get();
		            if (cb != null)
		            {
		                // Port is 0 because no GetConfiguration call is made for these devices.
		                cb.OnInCapabilityServer(new ServerConfig(device.CreateServerId(), device.getFriendlyName(), location, 0, device.getUDN()));
		            }
		            Log.d("uPnP", "Device " + device.getLocation() + "/" + device.getFriendlyName() + " found.");
		    	}
        	}
        }
    }

    private boolean checkIfInCapabilityABControl(Device device) {
		return false;
	}

	/**
     * Check if the device conforms to some special behaviors defined in InCapabilityServer
     */
    private boolean checkIfInCapabilityServer(Device device) {
    	return false;
	}

	@Override
    public void deviceRemoved(Device device) {
        // Only AirBorne devices produce a disappearance callback; removed in-capability devices
        // are not reported.
        if (device.isDeviceType(AirBorneDevice))
        {
            Log.d("uPnP", "Device " + device.getFriendlyName() + " removed.");
            IDiscoveryCallback cb = m_callbacks.get();
            if (cb != null)
            {
                // Only the server id is filled in, with empty name, host and UDN and port 0, so
                // receivers must find the removed server by id.
                cb.OnServerDisappeared(new ServerConfig(device.CreateServerId(), "", "",  0, ""));
            }
        }
    }

    @Override
    public AuthResponse AuthStart(ServerConfig server, AuthRequest req)
    {
        // Serializes the request, sends it Base64-encoded as argument A of AuthStart, then reads
        // result code R: non-zero R comes back as a response with no payload, zero means B holds
        // the serialized AuthResponse.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try
        {
            req.writeObject(new DataOutputStream(output));
            String reqStr = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);

            // The device is found by the ServerConfig's device name in this control point's
            // current device list.
            Action action = m_controlPoint.getDevice(server.getDeviceName()).getService(AirBorneControlService).getAction(AirBorneAuthStart);
        	action.setArgumentValue("A", reqStr);
            
        	if (action.postControlAction())
        	{
                int result = action.getArgument("R").getIntegerValue();
                if (result != 0)
                {
                    return new AuthResponse(null, null, result);
                }
        		byte[] repBuf = Base64.decode(action.getArgumentValue("B"), Base64.DEFAULT);
        		ByteArrayInputStream input = new ByteArrayInputStream(repBuf);
        		try
        		{
        			AuthResponse res = AuthResponse.readObject(new DataInputStream(input));
        			if (res != null)
        			{
        				return res;
        			}
        		}
        		finally
        		{
        			input.close();
        		}
        	}
        }
        catch (IOException e)
        {
            // I/O failures are reported as a generic authentication failure below
        }
        finally
        {
        	try {
				output.close();
			} catch (IOException e) {}
        }

        // Result code 1 covers a failed post, an I/O error, or a reply payload that reads as null.
        return new AuthResponse(null, null, 1);
    }

    @Override
    public AuthVerifyResponse AuthFinish(ServerConfig server, AuthVerify req)
    {
        // Same exchange as AuthStart through arguments C and D, but with no result code argument.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
            
        try
        {
            req.writeObject(new DataOutputStream(output));
            String reqStr = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            
            Action action = m_controlPoint.getDevice(server.getDeviceName()).getService(AirBorneControlService).getAction(AirBorneAuthFinish);
        	action.setArgumentValue("C", reqStr);

        	if (action.postControlAction())
        	{
    	        byte[] repBuf = Base64.decode(action.getArgumentValue("D"), Base64.DEFAULT);
                ByteArrayInputStream input = new ByteArrayInputStream(repBuf);
                try
                {
                    AuthVerifyResponse res = AuthVerifyResponse.readObject(new DataInputStream(input));
                    if (res != null)
                    {
                        return res;
                    }
                }
                finally
                {
                    input.close();
                }
        	}
        }
        catch (IOException e)
        {
            // I/O failures are reported as a missing response below
        }
        finally
	    {
	    	try {
				output.close();
			} catch (IOException e) {}
	    }
        
        // Callers get null for a failed post, an I/O error or a reply that reads as null.
        return null;
    }

    @Override
    public IAuthenticator getAuthenticator()
    {
        // Authentication runs on this same control point, so it depends on the device list that
        // discovery has built.
        return this;
    }
}
