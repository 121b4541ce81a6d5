/*
 * Abstract form of UnspecifiedXmlElement that keeps the namespace and name given by the caller and
 * adds no rules.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements.basic;

public abstract class AnyXmlElement extends UnspecifiedXmlElement {

    public AnyXmlElement(String namespace, String name) {
        super(namespace, name);
    }

}
