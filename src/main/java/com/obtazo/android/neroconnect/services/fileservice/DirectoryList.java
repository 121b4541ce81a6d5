package com.obtazo.android.neroconnect.services.fileservice;

import com.obtazo.android.serializer.annotation.XmlAttribute;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.annotation.XmlValue;

import java.util.Vector;

/**
 * DirectoryList file list object.
 * Defines the result file list object.
 * Use this as root object so the serializer can map the list of files in xml notation.
 * 
 */
@XmlRootElement(name = "DirectoryList", namespace = "urn:android.obtazo.com:xsd")
public class DirectoryList {

  /**
   * Defines a list entry with a file name value and
   * an attribute flag for directory information.
   * 
   */
  public class Entry {
    /**
     * Is directory flag attribute.
     */
    @XmlAttribute(name = "isDirectory")
    public boolean mIsDirectory;

    /**
     * File name value.
     */
    @XmlValue
    public String mName;
  }

  @XmlElements(@XmlElement(name = "file", type = Entry.class))
  @XmlElement(name = "files")
  public Vector<Entry> mFiles = null;

  /**
   * Adds a file entry to the end of the file list
   * 
   * @param name
   *          File name.
   * @param isDirectory
   *          Directory flag.
   */
  public void addEntry(String name, boolean isDirectory) {
    Entry entry = new Entry();
    entry.mName = name;
    entry.mIsDirectory = isDirectory;

    mFiles.add(entry);
  }
}
