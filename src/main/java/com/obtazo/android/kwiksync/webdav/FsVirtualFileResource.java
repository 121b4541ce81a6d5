/*
 * Streams the bytes of one drive file for GET, either whole or the slice that a Range asks for,
 * read straight from its real file. The reported length comes from the real file on disk, and the
 * content type is guessed from the name alone. Naming, security, dates, delete and move are
 * handled by the shared base class.
 */
package com.obtazo.android.kwiksync.webdav;

import io.milton.http.Auth;
import io.milton.http.Range;
import io.milton.resource.GetableResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Map;

/**
 * A file of the drive: its content, whole or a range.
 */
public class FsVirtualFileResource extends FsVirtualResource implements GetableResource {

    FsVirtualFileResource(VirtualFileSystemResourceFactory factory, WebDavFile file) {
        super(factory, file);
    }

    @Override
    public void sendContent(OutputStream out, Range range, Map<String, String> params, String contentType)
            throws IOException {
        // Needs a non-null real file: length() and FileInputStream are both called on it.
        File real = file.getRealFile();
        long start = 0;
        long length = real.length();
        if (range != null) {
            // With no start the range is a suffix: for a 1000-byte file and "-200", start = 1000 −
            // 200 = 800; a suffix longer than the file clamps start to 0.
            start = range.getStart() == null ? Math.max(0, real.length() - range.getFinish()) : range.getStart();
            // Finish is clamped to the last byte: for "100-5000" on 1000 bytes, finish = 999 and
            // length = 900; "500-" gives finish 999 and length 500.
            long finish = range.getStart() == null || range.getFinish() == null
                    ? real.length() - 1 : Math.min(range.getFinish(), real.length() - 1);
            // A start past the end gives a negative span, which is raised to 0 bytes: start 1200
            // on 1000 bytes gives max(0, −200) = 0.
            length = Math.max(0, finish - start + 1);
        }
        try (InputStream in = new FileInputStream(real)) {
            long skipped = 0;
            // skip may move fewer bytes than asked, so it is repeated until start is reached; a
            // skip that moves nothing ends the method without writing or flushing.
            while (skipped < start) {
                long n = in.skip(start - skipped);
                if (n <= 0) {
                    return;
                }
                skipped += n;
            }
            byte[] buffer = new byte[8192];
            while (length > 0) {
                // Asks for at most the bytes still owed, so the copy stops exactly after finish;
                // the int cast cannot overflow because the minimum is at most 8192.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                // If the file ends sooner than computed, for example because it shrank, the copy
                // stops early and fewer bytes are sent.
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                length -= n;
            }
        }
        out.flush();
    }

    @Override
    public Long getMaxAgeSeconds(Auth auth) {
        return null;
    }

    @Override
    public String getContentType(String accepts) {
        // Looks only at the name's extension; an unknown one gets the generic binary type.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public Long getContentLength() {
        // Always the full file length, even while a range is being sent, and it is read from disk
        // on each call.
        return file.getRealFile().length();
    }
}
