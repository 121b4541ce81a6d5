package com.obtazo.android.neroconnect.services.fileservice;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;

import java.util.Vector;

/**
 * File name list object.
 * Names of the files in a directory, without attributes.
 */
@XmlRootElement(name = "FileNames", namespace = "urn:android.obtazo.com:xsd")
public class FileNames {

  @XmlElements(@XmlElement(name = "file", type = String.class))
  @XmlElement(name = "files")
  public Vector<String> mFiles = null;
}
