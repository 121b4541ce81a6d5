/*
 * Annotated binding for the repl element of the repl namespace, whose children may be changetype,
 * collblob or resourcetaglist elements.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements.microsoft;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.annotation.XmlValue;

import java.util.Vector;

@XmlRootElement(name = "repl", namespace = "http://schemas.microsoft.com/repl/")
public class Repl {

    /**
     * Names the accepted child elements and the class each one maps to; mChilds is typed Object so
     * it can hold any of the three classes.
     */
    @XmlElements({
            @XmlElement(name = "changetype", type = Changetype.class),
            @XmlElement(name = "collblob", type = Collblob.class),
            @XmlElement(name = "resourcetaglist", type = Resourcetaglist.class)
    })
    @XmlValue
    public Vector<Object> mChilds;

}
