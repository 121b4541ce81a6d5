/*
 * Annotated binding for the changetype element of the repl namespace, with its text content held
 * in value.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements.microsoft;

import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.annotation.XmlValue;

@XmlRootElement(name = "changetype", namespace = "http://schemas.microsoft.com/repl/")
public class Changetype {

    @XmlValue
    String value;

}
