package com.obtazo.android.neroconnect.services.fileservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtazo.android.neroconnect.R;
import com.obtazo.android.webservice.exception.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Vector;

public class FileBrowser {
  private final Context mContext;

  /**
   * Zero string, needed to check for 0-valued trailing file name bytes
   */
  private static final String ZERO_STRING = new String(new byte[] { 0 });

  FileBrowser(Context context) {
    mContext = context;
  }

  static boolean showHiddenFilesPref(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    return prefs.getBoolean(context.getString(R.string.libneroconnect_pref_showHiddenFiles_key), false);
  }

  /**
   * Get meta-information for the file at <code>path</code>.
   * 
   * @param path
   *          Path to file, file must exist
   * @return A <code>File</code> object describing the file meta information
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   * @see File
   * @see FileService#getFileInfo(String)
   */
  public File getFileInfo(String path) throws ServiceException {
    java.io.File file = null;
    File result = null;

    if (path == null || path.equals("")) {
      result = createRootsFileInfo();
    } else {
      file = new java.io.File(path);
      result = createFileInfo(file);
      result.mAttributes = createFileAttributes(result, file);
    }

    return result;
  }

  /**
   * Get file atributes.
   * Get the file attributes for the file at <code>path</code>.
   * 
   * @param path
   *          Path to file, file must exist
   * @return An object for the file attributes.
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   * @see FileAttributes#createRootListAttributes()
   * 
   */
  public FileAttributes getFileAttributes(String path) throws ServiceException {
    java.io.File file = null;
    FileAttributes result = null;

    if (path == null || path.equals("")) {
      result = FileAttributes.createRootListAttributes();
    } else {
      file = new java.io.File(path);
      result = createFileAttributes(null, file);
    }
    return result;
  }

  /**
   * Get file path information of a file.
   * 
   * @param path
   *          Path to file, file must exist
   * @return FilePathInfo file path information
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  public FilePathInfo getFilePathInfo(String path) throws ServiceException {
    java.io.File file;
    FilePathInfo result = new FilePathInfo();

    if (path == null || path.equals("")) {
      // parameter path missing or empty, create empty path info
      result.mAbsolutePath = null;
      result.mCanonicalPath = null;
    } else {
      // read file paths for existing file
      file = new java.io.File(path);
      // get absolute path (even if it is relative)
      result.mAbsolutePath = file.getAbsolutePath();
      // remove trailing zero bytes
      result.mAbsolutePath = cutTrailingZeros(result.mAbsolutePath);

      // read canonical path, this may throw an IOException
      try {
        // get canonical path (no . and .. left, all relative to absolute)
        result.mCanonicalPath = file.getCanonicalPath();
      } catch (IOException e) {
        // failed to read path
        // -> print stack trace & create log entry (severe), return null as canonical path but no error message
        e.printStackTrace();
        FileService.log.severe("Error reading canonical file path for \"" + result.mAbsolutePath + "\": "
            + e.getLocalizedMessage());

        result.mCanonicalPath = null;
      } catch (NoSuchElementException e) {
        // failed to read path
        // -> print stack trace & create log entry (severe), return null as canonical path but no error message
        e.printStackTrace();
        FileService.log.severe("Error reading canonical file path for \"" + result.mAbsolutePath + "\": "
            + e.getLocalizedMessage());

        result.mCanonicalPath = null;
      }
      if (result.mAbsolutePath.length() == 0) {
        // absolute path empty, use canonical path as replacement
        result.mAbsolutePath = result.mCanonicalPath;
      }
    }

    return result;
  }

  /**
   * Get the URI and URL for a file.
   * 
   * @param path
   *          Path to file, file must exist
   * @return FileUriInfo URL/URI information of a file
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  public FileUriInfo getFileUriInfo(String path) throws ServiceException {
    java.io.File file;
    FileUriInfo result = new FileUriInfo();

    if (path == null || path.equals("")) {
      // parameter path missing or empty, create empty path info
      result.mURI = null;
      result.mURL = null;
    } else {
      // read file paths for existing file
      file = new java.io.File(path);
      // get uri (file uri format)
      URI uri = file.toURI();
      URL url;
      try {
        url = file.toURL();
      } catch (MalformedURLException e) {
        url = null;
      }

      result.mURI = uri == null ? null : uri.toString();

      result.mURL = url == null ? null : url.toString();

    }

    return result;

  }

  /**
   * List a directory.
   * This function lists only filenames, omitting file information and attributes,
   * if <code>path</code> specifies a directory. Returns a result without file list otherwise.
   * To get file information and attributes use the <code>browseByPath</code> function.
   * If path is empty, list the file system roots of the file system(s) on the device.
   * 
   * @param path
   *          Path of a directory to list, may ommit for root list
   * @return Directory listing as file names with directory flags
   */
  public DirectoryList listDirectory(String path) {
    java.io.File file = null;
    java.io.File children[] = null;
    boolean showHiddenFiles = showHiddenFilesPref(mContext);
    DirectoryList result = new DirectoryList();

    if (path != null && !path.equals("")) {
      // browse directory
      file = new java.io.File(path);
      if (file.isDirectory()) {
        children = file.listFiles();
      }
    } else {
      // list root directory
      children = java.io.File.listRoots();
    }

    if (children != null) {
      // found files, add files in list to result
      result.mFiles = new Vector<DirectoryList.Entry>();
      for (int i = 0, l = children.length; i < l; ++i) {
        java.io.File child = children[i];
        String name = child.getName();
        if (showHiddenFiles || !name.startsWith(".")) {
          name = cutTrailingZeros(name);
          if (name.length() == 0) {
            name = child.getPath();
            name = cutTrailingZeros(name);
          }
          result.addEntry(name, child.isDirectory());
        }
      }
    }

    return result;
  }

  /**
   * List a directory.
   * This function lists only filenames, omitting file information and attributes,
   * if <code>path</code> specifies a directory. Returns a result without file list otherwise.
   * To get file information and attributes use the <code>browseByPath</code> function.
   * If path is empty, list the file system roots of the file system(s) on the device.
   * 
   * @param path
   *          Path of a directory to list, may ommit for root list
   * @return Directory listing as file names only
   */
  public FileNames listFiles(String path) {
    java.io.File file = null;
    java.io.File children[] = null;
    boolean showHiddenFiles = showHiddenFilesPref(mContext);
    FileNames result = new FileNames();

    if (path != null && !path.equals("")) {
      // browse directory
      file = new java.io.File(path);
      if (file.isDirectory()) {
        children = file.listFiles();
      }
    } else {
      // list root directory
      children = java.io.File.listRoots();
    }

    if (children != null) {
      // found files, add files in list to result
      result.mFiles = new Vector<String>();
      for (int i = 0, l = children.length; i < l; ++i) {
        java.io.File child = children[i];
        String name = child.getName();
        if (showHiddenFiles || !name.startsWith(".")) {
          name = cutTrailingZeros(name);
          if (name.length() == 0) {
            name = child.getPath();
            name = cutTrailingZeros(name);
          }
          result.mFiles.add(name);
        }
      }
    }

    return result;
  }

  /**
   * Browse via URI.
   * Browse the file system according to a file URI.
   * 
   * @param uri
   *          FIle uri path must point to an existing file
   * @return A <code>File</code> object describing the file information
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   * @see File
   * @see FileService#browseByUri(String)
   */
  public File browseByURI(String uri) throws ServiceException {
    java.io.File file;

    try {
      file = new java.io.File(new URI(uri));
    } catch (URISyntaxException e) {
      // print stack trace
      e.printStackTrace();

      throw new ServiceException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      // print stack trace
      e.printStackTrace();

      throw new ServiceException(e.getMessage(), e);
    }

    return browseFile(mContext, file);
  }

  /**
   * Return file info for file/directory <code>path</code>.
   * If <code>path</code> specifies a directory also file information for all
   * direct child file elements are browsed.
   * 
   * @param path
   *          Path to file or directory
   * @return A <code>File</code> object describing the file information, children and all attributes. If path is a file the children list of the
   *         returned object is empty
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   * @see File
   * @see FileService#browseByPath(String)
   */
  public File browse(String path) throws ServiceException {
    java.io.File file = new java.io.File(path);
    return browseFile(mContext, file);
  }

  /**
   * Return file system roots along with file info for all roots.
   * 
   * @return A list of file system roots with all attributes of each dir.
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   * @see File
   * @see FileService#browseRoots()
   */
  public File browseRoots() throws ServiceException {
    File result = createRootsFileInfo();
    return browseRoots(mContext, result);
  }

  /**
   * Browse a file and, if it is a directory, its direct children.
   * Also sets the parent file information of the result.
   * 
   * @param context
   *          Application context object
   * @param file
   *          Java file object to browse
   * @return A <code>File</code> object describing the file information
   * 
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  private static File browseFile(Context context, java.io.File file) throws ServiceException {
    File result = createFileInfo(file);
    result.mAttributes = createFileAttributes(result, file);
    // Is it a directory to be browsed?
    if (result.mAttributes.mIsDirectory) {
      java.io.File children[] = file.listFiles();
      browseDirectory(context, result, children);
    }

    setParent(result, file);

    return result;
  }

  /**
   * Creates a data object for the given file.
   * 
   * @param file
   *          Java file object, must not be null
   * @return A <code>File</code> object representing the file information for <code>file</code>
   * 
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  private static File createFileInfo(java.io.File file) throws ServiceException {
    File result;

    if (file == null) {
      throw new ServiceException("Must have uri or path to browse for file.");
    }

    result = new File();

    // set file name
    result.mName = file.getName();
    result.mName = cutTrailingZeros(result.mName);

    // deal with strange roots on some devices
    if (result.mName.length() == 0) {
      result.mName = file.getPath();
      result.mName = cutTrailingZeros(result.mName);
    }

    // initialize child and parent files to null
    result.mParent = null;
    result.mFiles = null;

    return result;
  }

  /**
   * Cut all zero bytes at the end of the given string.
   * If the strnig is null or already empty, the given value will be returned.
   * 
   * @param string
   *          String to manipulate, may be null or empty
   * @return A string without trailing zeros in its byte representation, same as string if it was empty or null before.
   */
  private static String cutTrailingZeros(String string) {
    if (string != null) {
      // check if the string is ending with the zero-string
      // always use zero-string in case of coding
      while (string.endsWith(ZERO_STRING)) {
        // cut last zero byte
        // -> substring from index 0 to index length - 1
        string = string.substring(0, string.length() - 1);
      }

    }

    return string;
  }

  /**
   * Creates a data object root list.
   * 
   * @return A <code>File</code> object representing the root list
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  private static File createRootsFileInfo() throws ServiceException {
    File result = new File();

    result.mName = "";

    result.mAttributes = FileAttributes.createRootListAttributes();
    result.mParent = null;
    result.mFiles = null;

    return result;
  }

  private static File browseRoots(Context context, File result) throws ServiceException {
    if (result == null) {
      return null;
    }
    java.io.File children[] = java.io.File.listRoots();
    browseDirectory(context, result, children);
    return result;
  }

  /**
   * Sets the parent file of a <code>File</code>
   * 
   * @param object
   *          <code>File</code> object where to add parent file object
   * @param file
   *          Java <code>File</code> object to read information from
   * 
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  private static void setParent(File object, java.io.File file) throws ServiceException {
    // add parent file
    java.io.File parent = file.getParentFile();
    if (parent != null) {
      try {
        object.mParent = createFileInfo(parent);
      } catch (ServiceException e) {
        throw new ServiceException(String.format("Failed to read parent file info for \"%s\":\n%s",
            file.getParent(), e.getMessage()), e);
      }
    } else {
      // no parent file, -> file system root
      // create roots pseudo file
      object.mParent = createRootsFileInfo();
    }

  }

  /**
   * Browse a directory for a list of files.
   * Adds child files to the child file list of <code>result</code>
   * 
   * @param context
   *          Application context object
   * @param result
   *          File object to which children should be added
   * @param children
   *          Children to browse of the directory
   * 
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  private static void browseDirectory(Context context, File result, java.io.File children[]) throws ServiceException {
    boolean showHiddenFiles = showHiddenFilesPref(context);

    if (result == null) {
      throw new ServiceException("Missing file object");
    }
    // add mFiles list (also empty, if no directory)
    result.mFiles = new Vector<File>();

    if (children == null) {
      return;
    }

    // browse all children
    for (java.io.File child : children) {
      try {
        if (showHiddenFiles || !child.getName().startsWith(".")) {
          File childData = createFileInfo(child);
          childData.mAttributes = createFileAttributes(childData, child);

          result.mFiles.add(childData);
        }
      } catch (ServiceException e) {
        throw new ServiceException(String.format("Failed to read file info root file \"%s\":\n%s",
            child.getName(), e.getMessage()), e);
      }
    }
  }

  /**
   * Creates an attribute object for the given file.
   * 
   * @param fileInfo
   *          File data object the attributes belong to, may be null
   * @param file
   *          Java file object
   * @return A <code>FileAttributes</code> object representing the file attributes for <code>file</code>
   * 
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  private static FileAttributes createFileAttributes(File fileInfo, java.io.File file) throws ServiceException {
    FileAttributes result;

    if (file == null) {
      throw new ServiceException("Must have uri or path to browse for file.");
    }

    result = new FileAttributes();

    // fill file attributes
    // -> exists
    result.mIsDirectory = file.isDirectory();
    result.mExists = file.exists();

    // -> type
    result.mIsFile = file.isFile();
    result.mIsHidden = file.isHidden();

    // -> attributes
    result.mCanRead = file.canRead();
    result.mCanWrite = file.canWrite();

    // -> length
    result.mLength = file.length();

    // -> last modified
    result.mLastModified = file.lastModified();

    return result;
  }

}
