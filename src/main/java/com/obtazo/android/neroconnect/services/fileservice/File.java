package com.obtazo.android.neroconnect.services.fileservice;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;

import java.util.Vector;

/**
 * File information object.
 * Name and attributes of a file, its parent and, for a browsed directory, its children.
 * Callers that need the platform file write <code>java.io.File</code> in full.
 */
@XmlRootElement(name = "File", namespace = "urn:android.obtazo.com:xsd")
public class File {

  /**
   * File name, or the path for a file system root.
   */
  @XmlElement(name = "name", nillable = true)
  public String mName;

  /**
   * File attributes.
   */
  @XmlElement(name = "attributes", nillable = true)
  public FileAttributes mAttributes;

  /**
   * Parent file, the roots pseudo file for a root, null when not browsed.
   */
  @XmlElement(name = "parent", nillable = true)
  public File mParent;

  /**
   * Children of a browsed directory, null otherwise.
   */
  @XmlElements(@XmlElement(name = "file", type = File.class))
  @XmlElement(name = "files", nillable = true)
  public Vector<File> mFiles;
}
