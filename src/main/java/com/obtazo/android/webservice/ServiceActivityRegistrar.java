package com.obtazo.android.webservice;

/**
 * Represents an entity where active services could be registered or unregistered.
 * This is used to keep info about what types of services are active for a server.
 */
public interface ServiceActivityRegistrar {
	/**
	 * Registers that type of activity is performed.
	 * Note: This method should be called from the same thread as doWriteTo is executed.
	 *
	 * @param type A type of activity performed by a server.
	 */
	public void registerActivity(String type);
	
	/**
	 * Unregisters that type of activity was completed.
	 * Note: This method should be called from the same thread as doWriteTo is executed.
	 *
	 * @param type A type of activity performed by a server.
	 */
	public void unregisterActivity(String type);
}
