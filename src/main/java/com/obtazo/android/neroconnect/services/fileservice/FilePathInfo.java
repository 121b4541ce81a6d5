package com.obtazo.android.neroconnect.services.fileservice;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

/**
 * File path information: absolute and canonical path of a file.
 */
@XmlRootElement(name = "FilePathInfo", namespace = "urn:android.obtazo.com:xsd")
public class FilePathInfo {

  @XmlElement(name = "absolutePath", nillable = true)
  public String mAbsolutePath;

  @XmlElement(name = "canonicalPath", nillable = true)
  public String mCanonicalPath;
}
