package com.obtazo.airborne.client.discovery;

import com.obtazo.airborne.client.network.ServerConfig;

/**
This interface is NeroMediaClient internal used only.
A Receiver instance is notified using this interface when an AirBorne server is discovered.
**/

public interface IDiscoveryCallback {
    /**
     * Called if a server has been added
     * server
     * - A pointer to a discovered server information.
     * A Receiver concrete class implements this interface and be called for each discovered server.
     */
	abstract public void OnServer(ServerConfig server) ;
	
	/**
     * Called if a server has been deleted
     * server
     * - A pointer to a discovered server information.
     * A Receiver concrete class implements this interface and be called for each discovered server.
     */
	abstract public void OnServerDisappeared(ServerConfig server) ;
	
	/**
     * Called if a in-capability server has been added
     * server
     * - A pointer to a discovered server information.
     * A Receiver concrete class implements this interface and be called for each discovered server.
     */
	abstract public void OnInCapabilityServer(ServerConfig server);

}
