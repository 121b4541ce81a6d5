/*
 * Runtime marker for fields or methods; hasJAXBAnnotation counts it, so the annotated-member
 * access flag admits them.
 */
package com.obtazo.android.serializer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XmlMixed {
}
