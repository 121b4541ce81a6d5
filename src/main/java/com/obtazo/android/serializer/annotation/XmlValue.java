/*
 * Runtime marker for fields only; hasJAXBAnnotation counts it, but it gives no name, so
 * getFieldName uses the field's own.
 */
package com.obtazo.android.serializer.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface XmlValue {
}
