/*
 * Declares a method marker that is kept at runtime so it can be read by reflection. It carries an
 * HTTP-style verb, a name, a comment and a read-only flag.
 */
package com.obtazo.android.webservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebMethod {
	/**
	 * Besides the common HTTP verbs, this lists extension verbs such as PROPFIND, MKCOL and LOCK.
	 */
	public enum Method {
		HEAD, GET, POST, PUT, DELETE, OPTIONS, COPY, BCOPY, BDELETE, BMOVE, BPROPFIND, BPROPPATCH, LOCK, MKCOL, MOVE,
		NOTIFY, POLL, PROPFIND, PROPPATCH, SEARCH, SUBSCRIBE, UNLOCK, UNSUBSCRIBE
	}

	String comment() default "";

	Method method() default Method.GET;

	String name() default "";

	boolean readOnly() default false;
}
