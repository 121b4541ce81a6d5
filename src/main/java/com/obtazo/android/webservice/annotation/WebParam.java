/*
 * Marks method parameters at runtime with a required name, where the value travels (the query by
 * default), its direction, a default value and whether it may be omitted.
 */
package com.obtazo.android.webservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebParam {
	public enum Mode {
		IN, INOUT, OUT
	}

	public enum Type {
		QUERY, FORM, BODY, HEADER, PATH, SERVERURL, COOKIE
	}

	String comment() default "";

	String defaultValue() default "";

	Mode mode() default Mode.IN;

	/**
	 * Has no default, so every use of the annotation must set a name.
	 */
	String name();

	boolean optional() default false;

	Type type() default Type.QUERY;
}
