/*
 * Groups several XmlElement annotations on one field, method or parameter, kept at runtime so
 * reflection can read them.
 */
package com.obtazo.android.serializer.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike XmlElement, this also targets parameters.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface XmlElements {
    /**
     * A List of multiple {@link XmlElement} annotations.
     */
    XmlElement[] value();
}
