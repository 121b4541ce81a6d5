/*
 * Annotated binding for the resourcetaglist element, whose only declared child type is
 * resourcetag.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements.microsoft;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.annotation.XmlValue;

import java.util.Vector;

@XmlRootElement(name = "resourcetaglist", namespace = "http://schemas.microsoft.com/repl/")
public class Resourcetaglist {

    /**
     * mChilds is typed Object even though only Resourcetag is declared, so readers must cast each
     * entry.
     */
    @XmlElements({
            @XmlElement(name = "resourcetag", type = Resourcetag.class)
    })
    @XmlValue
    public Vector<Object> mChilds;

}
