/*
 * Plain data holder for eleven public string fields describing a device: its uuid and serial
 * number, maker and model details, friendly name, icon URL, brand, product and display.
 * Annotations map it to an XML element named RootDeviceInfo in the urn:android.obtazo.com:xsd
 * namespace, with each field marked non-nillable; it has no logic, and callers set the fields
 * directly.
 */
package com.obtazo.android.neroconnect.services;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

@XmlRootElement(name = "RootDeviceInfo", namespace = "urn:android.obtazo.com:xsd")
public class RootDeviceInfo {

    @XmlElement(nillable = false)
    public String uuid;

    @XmlElement(nillable = false)
    public String serialNumber;

    @XmlElement(nillable = false)
    public String manufacturer;

    @XmlElement(nillable = false)
    public String modelName;

    @XmlElement(nillable = false)
    public String modelNumber;

    @XmlElement(nillable = false)
    public String modelDescription;

    @XmlElement(nillable = false)
    public String friendlyName;

    @XmlElement(nillable = false)
    public String iconUrl;

    @XmlElement(nillable = false)
    public String brand;

    @XmlElement(nillable = false)
    public String product;

    @XmlElement(nillable = false)
    public String display;

}
