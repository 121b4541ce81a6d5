package com.obtazo.android.webservice;

/**
 * Interface to be supported by a service to be recognized by ServiceManager.
 */
public interface RegisteredService {
	/**
	 * Called when service is registered.
	 */
	public void onRegister();
	
	/**
	 * Called when service is unregistered.
	 */
	public void onUnregister();
}
