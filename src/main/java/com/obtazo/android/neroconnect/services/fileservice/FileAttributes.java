package com.obtazo.android.neroconnect.services.fileservice;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

/**
 * File attributes object.
 * Type, access rights, length and last modification time of a file.
 */
@XmlRootElement(name = "FileAttributes", namespace = "urn:android.obtazo.com:xsd")
public class FileAttributes {

  @XmlElement(name = "isDirectory")
  public boolean mIsDirectory;

  @XmlElement(name = "exists")
  public boolean mExists;

  @XmlElement(name = "isFile")
  public boolean mIsFile;

  @XmlElement(name = "isHidden")
  public boolean mIsHidden;

  @XmlElement(name = "canRead")
  public boolean mCanRead;

  @XmlElement(name = "canWrite")
  public boolean mCanWrite;

  @XmlElement(name = "length")
  public long mLength;

  @XmlElement(name = "lastModified")
  public long mLastModified;

  /**
   * Attributes of the pseudo directory that holds the file system roots:
   * an existing, readable directory that cannot be written.
   * 
   * @return The root list attributes
   */
  public static FileAttributes createRootListAttributes() {
    FileAttributes result = new FileAttributes();

    result.mIsDirectory = true;
    result.mExists = true;
    result.mIsFile = false;
    result.mIsHidden = false;
    result.mCanRead = true;
    result.mCanWrite = false;
    result.mLength = 0;
    result.mLastModified = 0;

    return result;
  }
}
