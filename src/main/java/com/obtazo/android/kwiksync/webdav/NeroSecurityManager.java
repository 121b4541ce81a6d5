/*
 * Answers milton's security checks for the WebDAV server: any user name passes authentication and
 * becomes the principal, and a request is authorised only when its remote address matches,
 * ignoring case, a host name held in the helper's white list. Digest authentication is reported as
 * allowed, with one fixed realm for every host.
 */
package com.obtazo.android.kwiksync.webdav;

import io.milton.http.Auth;
import io.milton.http.Request;
import io.milton.http.http11.auth.DigestGenerator;
import io.milton.http.http11.auth.DigestResponse;
import io.milton.resource.Resource;

public class NeroSecurityManager implements io.milton.http.SecurityManager {
    private String realm = "media-sync.example";
    private DigestGenerator digestGenerator;

    public NeroSecurityManager() {
        digestGenerator = new DigestGenerator();
    }

    @Override
    public Object authenticate(DigestResponse digestRequest) {
        return digestRequest.getUser();
    }

    @Override
    public boolean authorise(Request request, Request.Method method, Auth auth, Resource resource) {
        return NeroAuthorizationHelper.getInstance().isInWhiteList(request.getRemoteAddr());
    }

    @Override
    public String getRealm(String host) {
        return realm;
    }

    @Override
    public boolean isDigestAllowed() {
        // True here, since the constructor sets the generator.
        return digestGenerator != null ;
    }

    @Override
    public Object authenticate(String user, String password) {
        return user;
    }
}
