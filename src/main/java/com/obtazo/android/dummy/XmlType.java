/*
 * Declares an annotation with a required name and an optional property order.
 */
package com.obtazo.android.dummy;

public @interface XmlType {
	String name();
	String []	propOrder() default "";
}
