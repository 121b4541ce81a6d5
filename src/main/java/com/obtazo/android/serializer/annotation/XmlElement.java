package com.obtazo.android.serializer.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because the helpers find this annotation by reflection. An empty
 * name makes fields and methods fall back to their Java name, and iterable components fall back to
 * the class annotation or "item".
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface XmlElement {

    /**
     * Name property of the XML element that will be
     * generated for the annotated property.
     * Defaults to the property name.
     *
     * @return java.lang.String
     */
   String name() default "";

    /**
     * Defines whether this XML element is nillable(nil=true) or not.
     * Unlike required, nillable is applicable to only element
     * representation of a property.
     *
     * @return boolean
     */
    boolean nillable() default false;

    /**
     * Defines whether this XML element(either in element or wrapper element
     * form) is required or not.
     *
     * @return boolean
     */
    boolean required() default false;

    /**
     * Java class type that will be mapped to XML element type.
     *
     * @return java.lang.Class
     */
    Class<?> type() default Class.class;
}
