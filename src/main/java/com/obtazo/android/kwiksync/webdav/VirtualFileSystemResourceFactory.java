/*
 * Turns request URLs into drive resources. The URL loses its query and context prefix, is walked
 * name by name from the virtual root through child(), and the result becomes a folder or file
 * resource. child() and wrap() also serve the resources for lookups, uploads, new folders and
 * moves, so entries in media folders consistently come back as VirtualMediaFile. A delete that
 * fails can be put to the user: an event goes to the observer, and the request thread waits on the
 * event's monitor for up to one minute until the event is answered.
 */
package com.obtazo.android.kwiksync.webdav;

import android.content.Context;
import android.os.Build;

import com.obtazo.android.kwiksync.webdav.event.DeletePermissionRequestEvent;
import com.obtazo.android.kwiksync.webdav.event.IRequestEvent;

import io.milton.http.ResourceFactory;
import io.milton.http.SecurityManager;
import io.milton.resource.Resource;

import java.io.File;

/**
 * Maps the drive's URLs to the files of the virtual root: "/", "/photo/a.jpg", "/storage/Download/b"
 * (a leading "/virtualRoot" is dropped).
 */
public class VirtualFileSystemResourceFactory implements ResourceFactory {
    /**
     * How long ask() waits: 60 × 1000 = 60000 ms, one minute.
     */
    private static final long EVENT_TIMEOUT_MILLIS = 60 * 1000;

    private final VirtualRootFile mRoot;
    private final SecurityManager mSecurityManager;
    private final String mContextPath;
    /**
     * May be null; then no event is raised, and a delete that fails stays failed.
     */
    private final IRequestObserver mObserver;
    /**
     * Neither volatile nor synchronized, so a change made while request threads run is not
     * guaranteed to be seen by them.
     */
    private boolean mAllowDirectoryBrowsing;

    public VirtualFileSystemResourceFactory(VirtualRootFile root, SecurityManager securityManager, String contextPath) {
        this(root, securityManager, contextPath, null);
    }

    public VirtualFileSystemResourceFactory(VirtualRootFile root, SecurityManager securityManager, String contextPath,
            IRequestObserver observer) {
        mRoot = root;
        mSecurityManager = securityManager;
        mContextPath = contextPath;
        mObserver = observer;
    }

    public void setAllowDirectoryBrowsing(boolean allow) {
        mAllowDirectoryBrowsing = allow;
    }

    public boolean isAllowDirectoryBrowsing() {
        return mAllowDirectoryBrowsing;
    }

    public SecurityManager getSecurityManager() {
        return mSecurityManager;
    }

    @Override
    public Resource getResource(String host, String url) {
        // With context path "virtualRoot", "/virtualRoot/photo/a.jpg?x=1" becomes "/photo/a.jpg"
        // and resolves root → photo → a.jpg.
        WebDavFile file = resolve(stripContext(url));
        // Null for paths that resolve to nothing, and also for names that child() would accept for
        // creation but that do not exist yet.
        if (file == null || !file.exists()) {
            return null;
        }
        return toResource(file);
    }

    Resource toResource(WebDavFile file) {
        // Anything whose isDirectory is false becomes a file resource, including an entry with no
        // real file.
        return file.isDirectory() ? new FsVirtualDirectoryResource(this, file) : new FsVirtualFileResource(this, file);
    }

    private String stripContext(String url) {
        String path = url;
        // The query is cut off before the prefix test, so "/virtualRoot?x=1" still matches the
        // prefix.
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String prefix = "/" + mContextPath;
        if (mContextPath != null && !mContextPath.isEmpty()
                && (path.equals(prefix) || path.startsWith(prefix + "/"))) {
            path = path.substring(prefix.length());
        }
        return path;
    }

    private WebDavFile resolve(String path) {
        WebDavFile file = mRoot;
        // split yields empty strings for leading and doubled slashes; those and "." are skipped,
        // so "//photo/./a.jpg" resolves like "/photo/a.jpg".
        for (String name : path.split("/")) {
            if (name.isEmpty() || name.equals(".")) {
                continue;
            }
            // ".." is refused rather than followed, so a path never climbs above the root;
            // stepping through a null or a non-folder also gives null.
            if (name.equals("..") || file == null || !file.isDirectory()) {
                return null;
            }
            file = child(file, name);
        }
        return file;
    }

    /** The named file in the folder, existing or not (a PUT or MKCOL target). */
    WebDavFile child(WebDavFile dir, String name) {
        // A listed entry wins, so the root's photo, video, audio and storage come back as their
        // own types; the name match is case-sensitive.
        for (WebDavFile f : dir.listWebDavFiles()) {
            if (f.getName().equals(name)) {
                return wrap(dir, f);
            }
        }
        if (dir instanceof VirtualMediaFile) {
            // Inside a media folder, an unlisted name becomes a VirtualMediaFile made with null
            // path info.
            return new VirtualMediaFile.Factory().create(dir, name, null);
        }
        // A folder without a real file, such as the virtual root, has nowhere to put a new name,
        // so unlisted names there give null.
        if (dir.getRealFile() == null) {
            return null;
        }
        // Otherwise a plain entry at the folder's real path plus the name, for example the storage
        // folder and "b" give "<storage dir>/b", whether or not it exists.
        return new WebDavFile(dir, name, new File(dir.getRealFile(), name).getAbsolutePath());
    }

    /** A listed file as its folder's kind: the media folders' files keep to their folder. */
    WebDavFile wrap(WebDavFile dir, WebDavFile listed) {
        // In a media folder the listed entry is rebuilt from its name and path info; in any other
        // folder it is returned as it is.
        return dir instanceof VirtualMediaFile
                ? new VirtualMediaFile.Factory().create(dir, listed.getName(), listed.getRealFilePathName()) : listed;
    }

    /**
     * Deletes the file. A media file the app may not delete (Android 11 and later) is put to the
     * user through the observer; true when it is gone.
     */
    boolean delete(WebDavFile file) {
        // Tried first for every entry; for a folder, WebDavFile removes the whole tree.
        if (file.delete()) {
            return true;
        }
        File real = file.getRealFile();
        // Only a regular real file on Android 11 (API level R) or later, with an observer set, is
        // put to the user; folders, virtual entries and earlier versions just fail.
        if (mObserver == null || real == null || !real.isFile() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        DeletePermissionRequestEvent event = new DeletePermissionRequestEvent(real);
        // The result is the user's answer itself: ask must report an answer in time, and that
        // answer must allow the delete.
        return ask(event) && event.isAllowed();
    }

    /** Hands the event to the observer and waits for its answer; false when none came. */
    boolean ask(IRequestEvent event) {
        if (mObserver == null) {
            return false;
        }
        // The lock is taken before the observer is called, so an observer on another thread cannot
        // notify before this thread waits; one answering on this same thread reenters the lock and
        // sets the answer before the loop checks it.
        synchronized (event) {
            mObserver.onRequestEvent(event);
            // The deadline is fixed once, so wakeups without an answer do not stretch the total
            // wait past one minute.
            long end = System.currentTimeMillis() + EVENT_TIMEOUT_MILLIS;
            // Checked in a loop because wait can return without an answer, on timeout or a
            // spurious wakeup.
            while (!event.isAnswered()) {
                long left = end - System.currentTimeMillis();
                // Time is up without an answer, and the event is left unanswered.
                if (left <= 0) {
                    return false;
                }
                try {
                    event.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait and counts as no answer.
                    return false;
                }
            }
        }
        // Reached only once isAnswered is true; whether the answer allows the request is left to
        // the caller.
        return true;
    }
}
