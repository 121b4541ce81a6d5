/*
 * Annotated binding for the resourcetag element of the repl namespace, with its text content held
 * in mData.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements.microsoft;

import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.annotation.XmlValue;

@XmlRootElement(name = "resourcetag", namespace = "http://schemas.microsoft.com/repl/")
public class Resourcetag {

    @XmlValue
    String mData;

}
