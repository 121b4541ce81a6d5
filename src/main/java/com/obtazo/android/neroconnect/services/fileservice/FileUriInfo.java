package com.obtazo.android.neroconnect.services.fileservice;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

/**
 * File URI information: file URI and URL of a file.
 */
@XmlRootElement(name = "FileUriInfo", namespace = "urn:android.obtazo.com:xsd")
public class FileUriInfo {

  @XmlElement(name = "uri", nillable = true)
  public String mURI;

  @XmlElement(name = "url", nillable = true)
  public String mURL;
}
