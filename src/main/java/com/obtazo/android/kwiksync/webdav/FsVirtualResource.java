/*
 * Base of the drive's folder and file resources, holding the shared factory and the WebDavFile
 * each one wraps. Authentication, authorisation and realm are forwarded to the factory's
 * SecurityManager, and authorisation is passed this resource along with the request. Dates and the
 * unique id come from the real file where there is one. Delete and move go through the factory so
 * it can pick the target entry or, for a delete, ask the user, and every failure reaches milton as
 * a ConflictException.
 */
package com.obtazo.android.kwiksync.webdav;

import io.milton.http.Auth;
import io.milton.http.Request;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.CollectionResource;
import io.milton.resource.DeletableResource;
import io.milton.resource.MoveableResource;
import io.milton.resource.PropFindableResource;

import java.io.File;
import java.util.Date;

/**
 * A file or folder of the drive as a milton resource.
 */
public abstract class FsVirtualResource implements PropFindableResource, DeletableResource, MoveableResource {
    /**
     * Shared by every resource of the drive; it resolves child names, wraps listed entries and
     * holds the security settings.
     */
    protected final VirtualFileSystemResourceFactory factory;
    /**
     * Fixed for the resource's life, so after a move this object still names the old place.
     */
    public final WebDavFile file;

    FsVirtualResource(VirtualFileSystemResourceFactory factory, WebDavFile file) {
        this.factory = factory;
        this.file = file;
    }

    @Override
    public String getUniqueId() {
        File real = file.getRealFile();
        // Hash of the absolute path joined to lastModified, so rewriting the file changes the id;
        // without a real file, as at the virtual root, the path info string is used.
        return real == null ? file.getRealFilePathName() : real.getAbsolutePath().hashCode() + "-" + real.lastModified();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public Object authenticate(String user, String password) {
        return factory.getSecurityManager().authenticate(user, password);
    }

    @Override
    public boolean authorise(Request request, Request.Method method, Auth auth) {
        // Passes this resource along so the manager can decide per resource and per method.
        return factory.getSecurityManager().authorise(request, method, auth, this);
    }

    @Override
    public String getRealm() {
        return factory.getSecurityManager().getRealm(null);
    }

    @Override
    public Date getModifiedDate() {
        File real = file.getRealFile();
        // A missing or virtual file reports the current time, so its date changes on every
        // request.
        return real == null || !real.exists() ? new Date() : new Date(real.lastModified());
    }

    @Override
    public Date getCreateDate() {
        // Creation date is reported equal to the modified date.
        return getModifiedDate();
    }

    @Override
    public String checkRedirect(Request request) {
        return null;
    }

    @Override
    public void delete() throws NotAuthorizedException, ConflictException, BadRequestException {
        // The factory may wait up to one minute for the user's answer before this returns, holding
        // the request thread meanwhile.
        if (!factory.delete(file)) {
            throw new ConflictException(this, "cannot delete " + getName());
        }
    }

    @Override
    public void moveTo(CollectionResource destination, String name)
            throws ConflictException, NotAuthorizedException, BadRequestException {
        // Moves stay within this drive: a destination that is not one of its folder resources is a
        // conflict.
        if (!(destination instanceof FsVirtualDirectoryResource)) {
            throw new ConflictException(this, "cannot move there");
        }
        // child() yields the target whether or not it exists; WebDavFile.moveTo renames the real
        // file and returns false when either side has none.
        WebDavFile target = factory.child(((FsVirtualDirectoryResource) destination).file, name);
        if (target == null || !file.moveTo(target)) {
            throw new ConflictException(this, "cannot move " + getName());
        }
    }
}
