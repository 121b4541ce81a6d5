package com.obtazo.android.serializer.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * name has no default, so every use must state one. An empty name falls back to the class name in
 * getClassName and getXmlRootElementName.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER})
public @interface XmlRootElement {

    /**
     * Namespace property will be serialized as the namespace of the
     * root XML element that represents the Java
     * bean annotated with <code>XmlRootElement</code>.
     *
     * @return java.lang.String
     */
    String namespace() default "";

    /**
     * Name property will be serialized as the local name of the
     * root XML element that represents the Java
     * bean annotated with <code>XmlRootElement</code>.
     * An empty name falls back to the class name.
     *
     * @return java.lang.String
     */
    String name();
}
