/*
 * Wraps response body production so that a registrar records an activity key for exactly the span
 * of each write, while subclasses supply the bytes in doWriteTo.
 */
package com.obtazo.android.webservice;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

/**
 * Content producer that supports registering with ServiceActivityRegistrar.
 *
 * @see ServiceActivityRegistrar
 */
public abstract class ServiceContentProducer implements ContentProducer {
	private final ServiceActivityRegistrar mRegistrar;
	private final String mKey;
	
	/**
	 * Package-private, so subclasses must live in this package.
	 */
	ServiceContentProducer(ServiceActivityRegistrar registrar, String key) {
		mRegistrar = registrar;
		mKey = key;
	}

	/******************************************************************************************************************
	 * ContentProducer
	 */
	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		mRegistrar.registerActivity(mKey);
		try {
			doWriteTo(outstream);
		}
		finally {
			// Runs in finally so the activity is unregistered even when doWriteTo throws, keeping
			// each register paired with an unregister.
			mRegistrar.unregisterActivity(mKey);
		}
	}
	
	protected abstract void doWriteTo(OutputStream outstream) throws IOException;
}
