/*
 * Serves one folder of the drive to milton. Lookups and listings go through the factory, which
 * turns names into WebDavFile entries and each entry into a folder or file resource. PUT copies
 * the request body into the real file the factory picks for the name, then runs createNew when the
 * target is a VirtualMediaFile. MKCOL asks the named child to make itself a folder. GET writes a
 * small UTF-8 HTML page whose list is filled only while the factory allows directory browsing.
 */
package com.obtazo.android.kwiksync.webdav;

import android.text.TextUtils;

import io.milton.http.Auth;
import io.milton.http.Range;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.CollectionResource;
import io.milton.resource.GetableResource;
import io.milton.resource.MakeCollectionableResource;
import io.milton.resource.PutableResource;
import io.milton.resource.Resource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A folder of the drive: its listing, new files (PUT) and new folders (MKCOL). A browser GET
 * shows a plain listing when directory browsing is allowed.
 */
public class FsVirtualDirectoryResource extends FsVirtualResource
        implements PutableResource, MakeCollectionableResource, GetableResource {

    /**
     * Package-private, so these resources are made inside this package, as the factory's
     * toResource and createCollection do.
     */
    FsVirtualDirectoryResource(VirtualFileSystemResourceFactory factory, WebDavFile file) {
        super(factory, file);
    }

    @Override
    public Resource child(String childName) {
        WebDavFile child = factory.child(file, childName);
        // The factory's child() also returns entries that do not exist yet, for uploads, so this
        // exists() check keeps a plain lookup from reporting names that are not there.
        return child == null || !child.exists() ? null : factory.toResource(child);
    }

    @Override
    public List<? extends Resource> getChildren() {
        List<Resource> children = new ArrayList<Resource>();
        for (WebDavFile f : file.listWebDavFiles()) {
            // wrap turns entries of a media folder into VirtualMediaFile objects of that folder;
            // entries whose exists() is false are dropped, so an unreadable folder gives an empty
            // list.
            WebDavFile child = factory.wrap(file, f);
            if (child.exists()) {
                children.add(factory.toResource(child));
            }
        }
        return children;
    }

    @Override
    public Resource createNew(String newName, InputStream inputStream, Long length, String contentType)
            throws IOException, ConflictException, NotAuthorizedException, BadRequestException {
        WebDavFile target = factory.child(file, newName);
        // Conflict when the name has no place, is a folder, or has no real file; at the virtual
        // root, any name that is not one of its listed entries gives null here.
        if (target == null || target.isDirectory() || target.getRealFile() == null) {
            throw new ConflictException(this, "cannot write " + newName);
        }
        // FileOutputStream without append truncates an existing file, so a PUT over an existing
        // name replaces its content; try-with-resources closes the file even when reading the body
        // throws.
        try (OutputStream out = new FileOutputStream(target.getRealFile())) {
            byte[] buffer = new byte[8192];
            // read blocks until at least one byte is available, so with an 8192-byte buffer the
            // loop ends only at end of stream; the length argument is not consulted.
            for (int n; (n = inputStream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Runs after the stream is closed, so the media target is handed a file whose bytes are
        // all written.
        if (target instanceof VirtualMediaFile) {
            ((VirtualMediaFile) target).createNew();
        }
        return factory.toResource(target);
    }

    @Override
    public CollectionResource createCollection(String newName)
            throws NotAuthorizedException, ConflictException, BadRequestException {
        WebDavFile target = factory.child(file, newName);
        // For plain entries File.mkdir is used, which returns false when the path already exists
        // or its parent is missing; both become a conflict.
        if (target == null || !target.mkdir()) {
            throw new ConflictException(this, "cannot create " + newName);
        }
        return new FsVirtualDirectoryResource(factory, target);
    }

    @Override
    public void sendContent(OutputStream out, Range range, Map<String, String> params, String contentType)
            throws IOException, NotAuthorizedException, BadRequestException {
        // Names go through htmlEncode for both the link and the text, so characters such as < or &
        // in a name do not break the markup.
        StringBuilder html = new StringBuilder("<html><body><h1>").append(TextUtils.htmlEncode(getName())).append("</h1><ul>");
        if (factory.isAllowDirectoryBrowsing()) {
            for (WebDavFile f : file.listWebDavFiles()) {
                // Folders get a trailing slash on the link, so relative links from that folder's
                // page resolve inside it.
                html.append("<li><a href=\"").append(TextUtils.htmlEncode(f.getName())).append(f.isDirectory() ? "/" : "")
                        .append("\">").append(TextUtils.htmlEncode(f.getName())).append("</a></li>");
            }
        }
        // The page is sent in one write; since getContentLength is null, its size is not announced
        // in advance.
        out.write(html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public Long getMaxAgeSeconds(Auth auth) {
        return null;
    }

    @Override
    public String getContentType(String accepts) {
        return "text/html";
    }

    @Override
    public Long getContentLength() {
        return null;
    }
}
