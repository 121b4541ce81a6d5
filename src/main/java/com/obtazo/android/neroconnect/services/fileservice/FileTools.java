package com.obtazo.android.neroconnect.services.fileservice;

import com.obtazo.android.webservice.exception.ServiceException;

import java.io.IOException;

public class FileTools {
  /**
   * Create a new file with the given name.
   * 
   * @param path
   *          creation path.
   * @throws ServiceException
   */
  public static void create(String path) throws ServiceException {
    java.io.File file;

    try {
      file = new java.io.File(path);
      if (!file.createNewFile()) {
        throw new ServiceException(String.format("Could not create file \"%s\".", path), null);
      }
    } catch (IOException e) {
      // print exception stack trace
      e.printStackTrace();

      // return with error
      throw new ServiceException(String.format("Could not create file \"%s\":\n%s", path, e.getMessage()), e);
    }
  }

  /**
   * Create a new directory with the given path.
   * 
   * @param path
   * @throws ServiceException
   */
  public static void mkdir(String path) throws ServiceException {
    java.io.File file;

    file = new java.io.File(path);
    if (!file.mkdir()) {
      throw new ServiceException(String.format("Could not create directory \"%s\".", path), null);
    }
  }

  /**
   * Create a new directory with the given path including any subfolders.
   * 
   * @param path
   * @throws ServiceException
   */
  public static void mkdirs(String path) throws ServiceException {
    java.io.File file;

    file = new java.io.File(path);
    if (!file.mkdirs()) {
      throw new ServiceException(String.format("Could not create directory and path \"%s\".", path), null);
    }
  }

  /**
   * Renames a file/directory.
   * 
   * @param path
   *          Path to file or directory
   * @param dest
   *          fullqualified path of the new name
   * 
   * @throws ServiceException
   *           occurs when renaming a file or dir fails
   */
  public static void rename(String path, String dest) throws ServiceException {
    java.io.File srcFile;
    java.io.File destFile;

    // try to stat path file
    srcFile = new java.io.File(path);
    destFile = new java.io.File(dest);
    if (srcFile.exists()) {
      // file could be stat'ed
      // -> src file exists
      if (destFile.exists()) {
        // -> target exists, do not overwrite
        throw new ServiceException(String.format(
            "Could not rename \"%s\" to \"%s\". Target file already exists.", path, dest), null);
      }
      // target does not exist, perform rename
      if (!srcFile.renameTo(destFile)) {
        // -> rename failed without error code
        throw new ServiceException(String.format("Could not rename \"%s\" to \"%s\".", path, dest),
            null);
      }
    } else {
      // -> src file does not exist
      throw new ServiceException(String.format(
          "Could not rename \"%s\" to \"%s\". File does not exist.", path, dest), null);
    }
  }

  /**
   * Deletes a file.
   * 
   * @param path
   *          path to file to be deleted
   * @throws ServiceException
   *           occurs when a file or dir in the path could not be deleted
   */
  public static void delete(String path) throws ServiceException {
    java.io.File file;

    // try to stat path file
    file = new java.io.File(path);
    if (file.exists()) {
      // file exists, try to delete it
      if (!file.delete()) {
        // -> failed to delete but got no error code
        throw new ServiceException(String.format("Could not delete file \"%s\".", path), null);
      }
    } else {
      throw new ServiceException(String.format(
          "Could not delete \"%s\". File does not exist.", path), null);
    }
  }

  public static void setLastModified(String path, long time) throws ServiceException {
    java.io.File file;

    file = new java.io.File(path);
    if (file.exists()) {
      // check if last modified could be set
      if (!file.setLastModified(time)) {
        // failed to set last modified, no error code
        throw new ServiceException(String.format("Could set last modified of \"%s\" to %d.", path, time),
            null);
      }
    } else {
      // -> src file does not exist
      throw new ServiceException(String.format(
          "Could set last modified of \"%s\". File does not exist.", path), null);
    }
  }

  public static void setReadOnly(String path) throws ServiceException {
    java.io.File file;

    file = new java.io.File(path);
    if (file.exists()) {
      // check if read-only could be set
      if (!file.setReadOnly()) {
        // failed to set read-only, no error code
        throw new ServiceException(String.format("Could set \"%s\" read-only.", path),
            null);
      }
    } else {
      // -> file object does not exist
      throw new ServiceException(String.format(
          "Could set \"%s\" read-only. File does not exist.", path), null);
    }
  }
}
