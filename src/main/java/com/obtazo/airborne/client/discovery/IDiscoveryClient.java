/*
 * Lifecycle and device-list operations a discovery client offers: Start and Stop bracket
 * discovery, two Refresh calls search again, and in-capability server rules and an authenticator
 * are supplied through it.
 */
package com.obtazo.airborne.client.discovery;

import com.obtazo.airborne.client.util.ABInCapabilityServer;

public interface IDiscoveryClient {
	public void Start();
	public void Stop();
	abstract public void Refresh();
	abstract public void RefreshDevice();
	
	abstract public void UpdateServer(int serverId); 
	abstract public void ClearDeviceList();
	abstract public void RemoveServer(int serverId);
	abstract public void AddInCapabilityServer(ABInCapabilityServer capabilityServer);
	abstract public void ClearInCapabilityServers();
	abstract public IAuthenticator getAuthenticator(); 
}
