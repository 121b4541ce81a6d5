/*
 * Type-level runtime marker that gives a service class an optional name, service name and comment;
 * each defaults to the empty string.
 */
package com.obtazo.android.webservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebService {
	String comment() default "";

	String name() default "";

	String serviceName() default "";
}
