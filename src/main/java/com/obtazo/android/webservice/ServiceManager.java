package com.obtazo.android.webservice;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * Helper class for the services.
 *
 */
public class ServiceManager {
	/**
	 * Default Namespace for XML element types.
	 */
	public static final String XML_DEFAULT_NAMESPACE = "urn:android.obtazo.com:xsd";
	/**
	 * Default Namespace Schema value for XML element types.
	 */
	public static final String XML_DEFAULT_NAMESPACE_SCHEMA = "urn:android.obtazo.com:xsd";

	static Logger log;
	static String LOG_TAG = ServiceManager.class.getSimpleName();
	
	protected HashMap<String, RegisteredService> mServices = new HashMap<String, RegisteredService>();
	
	static {
		log = Logger.getLogger(LOG_TAG);
	}

	public ServiceManager(Context context) {}
	
	/**
	 * Registers a service in this manager.
	 */
	public void registerService(RegisteredService service) {
		if(service == null) {
			log.warning("Trying to register service with null value.");
			return;
		}
		// Services are keyed by name, so registering another service with the same name replaces
		// the map entry. The replaced service does not receive onUnregister.
		mServices.put(getServiceName(service), service);
		service.onRegister();
	}
	
	/**
	 * Cancels a service from the manager.
	 */
	public void unregisterService(RegisteredService service) {
		String serviceName = getServiceName(service);
		RegisteredService currentService = mServices.get(serviceName);
		currentService.onUnregister();
		mServices.remove(serviceName);
	}

	/**
	 * Returns name of the service.
	 */
	public static String getServiceName(RegisteredService service) {
		// The name is the @WebService name when non-empty, otherwise the simple class name.
		return ServiceRPCHelper.getRPCServiceName(service.getClass());
	}

	/**
	 * Returns all available services.
	 */
	public List<Object> getServices() {
		return new ArrayList<Object>(mServices.values());
	}

	/**
	 * Returns a service for the provides class.
	 */
	public Object getService(Class<?> serviceClass) {
		// This is a linear scan that matches the exact runtime class only, not subclasses. The
		// first match in HashMap order is returned.
		for(String key : mServices.keySet()) {
			RegisteredService service = mServices.get(key);
			if(serviceClass.equals(service.getClass())) {
				return service;
			}
		}
		return null;
	}
	
	/**
	 * Shuts down the manager.
	 */
	public void shutdown() {
		Log.v(LOG_TAG, "Shutdown ServiceManager.");
		// Each pass removes one entry through unregisterService, so every remaining service
		// receives onUnregister before the loop ends.
		while(!mServices.isEmpty()) {
			RegisteredService service = mServices.values().iterator().next();
			unregisterService(service);
		}
		mServices.clear();
	}

	/**
	 * Finds a service by its name.
	 */
	public RegisteredService findServiceByName(String serviceName) {
		return mServices.get(serviceName);
	}

}
