/*
 * Exposes a WebDAV file server as one registered web service: each HTTP or WebDAV verb is a public
 * method whose annotations tell the web service framework which request parts (body stream, path,
 * headers, server URL) to bind and which header values to write back. Every handler first runs the
 * request path through adjustPath, which strips the /webdav prefix, percent-decodes the rest and
 * rejects paths that climb above the root. The result, plus any deserialized XML body, then goes
 * to a static handler class named after the verb. Handlers that take a Destination header check
 * that it begins with the server URL and then resolve it the same way. The background service
 * passed to the constructor is kept for connection events and for the file access used by GET and
 * HEAD, and a static list of supported verb names is built by reflection over the annotated
 * methods.
 */
package com.obtazo.android.neroconnect.services.webdav;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.filehelper.FileAccess;
import com.obtazo.android.neroconnect.services.webdav.methods.Bcopy;
import com.obtazo.android.neroconnect.services.webdav.methods.Bdelete;
import com.obtazo.android.neroconnect.services.webdav.methods.Bmove;
import com.obtazo.android.neroconnect.services.webdav.methods.Bpropfind;
import com.obtazo.android.neroconnect.services.webdav.methods.Bproppatch;
import com.obtazo.android.neroconnect.services.webdav.methods.Copy;
import com.obtazo.android.neroconnect.services.webdav.methods.Delete;
import com.obtazo.android.neroconnect.services.webdav.methods.Get;
import com.obtazo.android.neroconnect.services.webdav.methods.Lock;
import com.obtazo.android.neroconnect.services.webdav.methods.Mkcol;
import com.obtazo.android.neroconnect.services.webdav.methods.Move;
import com.obtazo.android.neroconnect.services.webdav.methods.Notify;
import com.obtazo.android.neroconnect.services.webdav.methods.Options;
import com.obtazo.android.neroconnect.services.webdav.methods.Poll;
import com.obtazo.android.neroconnect.services.webdav.methods.Propfind;
import com.obtazo.android.neroconnect.services.webdav.methods.Proppatch;
import com.obtazo.android.neroconnect.services.webdav.methods.Put;
import com.obtazo.android.neroconnect.services.webdav.methods.Search;
import com.obtazo.android.neroconnect.services.webdav.methods.Subscribe;
import com.obtazo.android.neroconnect.services.webdav.methods.Unlock;
import com.obtazo.android.neroconnect.services.webdav.methods.Unsubscribe;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.CopyXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.DeleteXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.LockinfoXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.MoveXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.MultistatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropertyupdateXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropfindXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.SearchrequestXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.TransactioninfoXmlElement;
import com.obtazo.android.webservice.RegisteredService;
import com.obtazo.android.webservice.ServiceResponseHandler;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.http.client.HttpResponseException;

/**
 * Registered under the name webdav; that same annotation value is read back at class load to build
 * mUrlPrefix, so changing the name here changes the prefix every accepted path must carry.
 */
@WebService(
    name = "webdav")
public class WebDAVService implements RegisteredService {

    public static Logger log = Logger.getLogger(WebDAVService.class.getSimpleName());

    /**
     * Built from the WebService annotation name, giving "/webdav"; every incoming path, and every
     * Destination remainder, must start with this string or adjustPath rejects it.
     */
    public static final String mUrlPrefix = "/" + WebDAVService.class.getAnnotation(WebService.class).name();

    /**
     * Relies on mUrlPrefix already being set, which holds because static fields initialize in
     * textual order; for "/webdav" the length is 7.
     */
    public static final int mUrlPrefixLen = mUrlPrefix.length();

    private final SharedPreferences mPreferences;

    /**
     * Created once per service and shared by every GET and HEAD request; no other handler in this
     * class receives it.
     */
    private final FileAccess mFileAccess;

    /**
     * Runs before any request is dispatched; the background service supplies the Android context
     * for the preferences and FileAccess, and is kept in mBackgroundService for connected() and
     * the GET and HEAD handlers.
     */
    public WebDAVService(AbstractBackgroundService backgroundService) {
        super();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(backgroundService);

        mBackgroundService = backgroundService;

        mFileAccess = new FileAccess(backgroundService);

    }

    /**
     * Both registration hooks are empty; everything this service needs is set up in the
     * constructor and in the static initializers.
     */
    @Override
    public void onRegister() {
    }

    @Override
    public void onUnregister() {
    }

    /**
     * Prints the stack trace and rethrows the same exception, so it never returns normally;
     * callers still end with return null only because the compiler cannot tell that this method
     * always throws.
     */
    private static void handleServiceException(WebDAVSerializerException e) throws WebDAVSerializerException {
        e.printStackTrace();

        throw e;
    }

    /**
     * Returns a decoded path that starts with "/", or throws WebDAVSerializerException for a
     * foreign prefix, a malformed escape or a path that leaves the root; request paths and
     * Destination remainders both pass through here before any file work.
     */
    private static String adjustPath(String urlpath) throws WebDAVSerializerException {
        // Strip the service prefix and decode the rest: ("/webdav/the%20path" ->
        // "/the path")
        if (!urlpath.startsWith(mUrlPrefix)) {
            // A path not under the prefix, such as "/other/x", stops here before any decoding is
            // attempted.
            throw new WebDAVSerializerException("Invalid path");
        }

        // Removes exactly the prefix length; for "/webdav/docs" this leaves "/docs".
        urlpath = urlpath.substring(mUrlPrefixLen, urlpath.length());

        // A request for the bare prefix "/webdav" maps to the root "/" rather than to an empty
        // path.
        if (urlpath.length() == 0) {
            urlpath = "/";
        }

        try {
            // URLDecoder also turns "+" into a space, so a literal plus sign is escaped first to
            // keep it in the name.
            urlpath = URLDecoder.decode(urlpath.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException e) {
            // URLDecoder throws IllegalArgumentException on bad escapes, such as a lone "%" or a
            // "%" followed by non-hex characters; this becomes a serializer error that names the
            // still-encoded path.
            throw new WebDAVSerializerException("Unable to decode path \"" + urlpath + "\".");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so this branch is not expected to
            // run; it is mapped to the same error as a bad escape.
            e.printStackTrace();

            throw new WebDAVSerializerException("Unable to decode path \"" + urlpath + "\".");
        }

        // Runs after decoding, so an encoded segment like "%2E%2E" is already seen as "..".
        // Example: "/a/../b" passes (depth 1, 0, 1), while "/a/../../b" fails because the second
        // ".." takes the depth to -1.
        if (!staysInsideRoot(urlpath)) {
            throw new WebDAVSerializerException("Invalid path");
        }

        return urlpath;
    }

    /**
     * Walks the segments from left to right, counting each named segment as one level down and
     * each ".." as one level up. Empty segments from leading or doubled slashes and "." segments
     * leave the depth unchanged, so "//./x" ends at depth 1 and passes.
     */
    private static boolean staysInsideRoot(String path) {
        int depth = 0;
        for (String segment : path.split("/")) {
            if (segment.length() == 0 || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                // The depth is checked at every step, not only at the end: "/../a" reaches -1
                // before returning to 0 and is still rejected.
                if (--depth < 0) {
                    return false;
                }
            } else {
                depth++;
            }
        }
        return true;
    }

    /*
     * Notifies the background service that a client has contacted the server.
     */
    private void connected() {
        // Only OPTIONS, PROPFIND and BPROPFIND call this, and each does so before checking the
        // path, so the event fires even for a request whose path is later rejected.
        mBackgroundService.onServerConnectedEvent();
    }

    /**
     * PROPPATCH (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.PROPPATCH,
        name = "*")
    public MultistatusXmlElement httpMethodPROPPATCH(@WebParam(
        name = "body",
        optional = true,
        type = WebParam.Type.BODY, // body
        mode = WebParam.Mode.IN) InputStream inputStream,
            @WebParam(
                name = "*",
                type = WebParam.Type.PATH) String urlpath) throws WebDAVSerializerException, ServiceStatusResponseException {
        try {
            urlpath = adjustPath(urlpath);
            // The path is checked before the body is read, so a request with a bad path fails
            // without the body being parsed; a valid body is read as a propertyupdate element.
            PropertyupdateXmlElement request = WebDAVRootXmlElement.deserialize(inputStream, PropertyupdateXmlElement.class);

            return Proppatch.httpMethod(request, urlpath);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }

        return null;
    }

    /**
     * PUT (http)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.PUT,
        name = "*")
    public void httpMethodPUT(@WebParam(
        name = "path",
        type = WebParam.Type.PATH) String path,
            @WebParam(
                name = "body",
                type = WebParam.Type.BODY) InputStream body,
            @WebParam(
                mode = WebParam.Mode.IN,
                name = "Content-*",
                optional = true,
                type = WebParam.Type.HEADER) ServiceResponseHandler.HeaderValue[] headerValues) throws ServiceException {

        // Unlike the handlers that parse an XML body, this one lets path errors propagate straight
        // out, without the stack trace printed by handleServiceException.
        path = adjustPath(path);

        // Any Content-* request headers are bound into headerValues and passed on with the raw
        // body stream; this method returns no response body.
        Put.httpMethod(path, body, headerValues);
    }

    /**
     * POST (http)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.POST,
        name = "*")
    public String httpMethodPOST(@WebParam(
        name = "path",
        type = WebParam.Type.PATH) String path) throws ServiceException {
        // Every POST gets a 501 status and the path is not examined. Its annotations still put
        // POST into the list returned by getHttpMethodNames.
        throw new ServiceStatusResponseException(501, "Not implemented", "");
    }

    /**
     * HEAD (http)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.HEAD,
        name = "*")
    public InputStream httpMethodHEAD(@WebParam(
        name = "path",
        type = WebParam.Type.PATH) String urlpath,
            @WebParam(
                defaultValue = "",
                name = "Range",
                optional = true,
                type = WebParam.Type.HEADER) String range,
            @WebParam(
                mode = WebParam.Mode.OUT,
                name = "Content-range",
                type = WebParam.Type.HEADER) StringBuffer contentRange) throws ServiceException {

        urlpath = adjustPath(urlpath);

        // Calls the same Get handler with the same arguments as GET: Range, which is empty when
        // the header is absent, and the contentRange buffer that the framework sends back as the
        // Content-range header.
        return Get.httpMethod(urlpath, range, contentRange, mBackgroundService, mFileAccess);
    }

    /**
     * DELETE (http)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.DELETE,
        name = "*")
    public void httpMethodDELETE(@WebParam(
        name = "path",
        type = WebParam.Type.PATH) String path,
            @WebParam(
                defaultValue = "infinity",
                name = "Depth",
                optional = true,
                type = WebParam.Type.HEADER) String depth) throws ServiceException {

        path = adjustPath(path);

        // Depth defaults to "infinity" when the header is missing, so a DELETE without it is
        // passed on as a full-depth request.
        Delete.httpMethod(path, depth);
    }

    /**
     * GET (http)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.GET,
        name = "*")
    public InputStream httpMethodGET(@WebParam(
        name = "path",
        type = WebParam.Type.PATH) String urlpath,
            @WebParam(
                defaultValue = "",
                name = "Range",
                optional = true,
                type = WebParam.Type.HEADER) String range,
            @WebParam(
                mode = WebParam.Mode.OUT,
                name = "Content-range",
                type = WebParam.Type.HEADER) StringBuffer contentRange) throws ServiceException {

        // Range defaults to an empty string, which Get receives as-is; the stream it returns is
        // handed back to the framework.
        urlpath = adjustPath(urlpath);

        return Get.httpMethod(urlpath, range, contentRange, mBackgroundService, mFileAccess);
    }

    /**
     * COPY (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.COPY,
        name = "*")
    public void httpMethodCOPY(@WebParam(
        name = "path",
        type = WebParam.Type.PATH) String path,
            @WebParam(
                name = "Destination",
                type = WebParam.Type.HEADER) String destination,
            @WebParam(
                defaultValue = "T",
                name = "Overwrite",
                optional = true,
                type = WebParam.Type.HEADER) String overwrite,
            @WebParam(
                name = "Allow-rename",
                optional = true,
                type = WebParam.Type.HEADER) String allowRename,
            @WebParam(
                name = "Depth",
                optional = true,
                type = WebParam.Type.HEADER) String depth,
            @WebParam(
                name = "serverUrl",
                type = WebParam.Type.SERVERURL) String serverUrl) throws WebDAVSerializerException, ServiceStatusResponseException {
        path = adjustPath(path);

        // Destination is an absolute URL, and only one that begins with serverUrl can be mapped to
        // a local path; any other value gets a 404 before Copy is called.
        if (!destination.startsWith(serverUrl)) {
            // This is not a file on our webdav server so we cannot handle it
            throw new ServiceStatusResponseException(404, "Not found", "File not found");
        }
        // Dropping the server URL leaves a path like "/webdav/b%20c", which adjustPath turns into
        // "/b c", so the destination gets the same prefix, decoding and root checks as the source.
        String destinationSubstr = destination.substring(serverUrl.length());
        String destinationPath = adjustPath(destinationSubstr);

        // Overwrite defaults to "T"; Allow-rename and Depth are optional and have no default, and
        // Copy receives whatever the framework bound for them.
        Copy.httpMethod(path, destinationPath, overwrite, allowRename, depth);
    }

    /**
     * LOCK (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.LOCK,
        name = "*")
    public void httpMethodLOCK(@WebParam(
        name = "body",
        optional = true,
        type = WebParam.Type.BODY, // body
        mode = WebParam.Mode.IN) InputStream inputStream,
            @WebParam(
                name = "*",
                type = WebParam.Type.PATH) String urlpath) throws WebDAVSerializerException, ServiceStatusResponseException {

        try {
            urlpath = adjustPath(urlpath);

            // A LOCK body is parsed as lockinfo. The path is checked first, so a bad path fails
            // before the body is read, and nothing is returned to the framework from this method.
            LockinfoXmlElement request = WebDAVRootXmlElement.deserialize(inputStream, LockinfoXmlElement.class);
            Lock.httpMethod(request, urlpath);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }
    }

    /**
     * MOVE (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.MOVE,
        name = "*")
    public void httpMethodMOVE(@WebParam(
        name = "*",
        type = WebParam.Type.PATH) String urlpath,
            @WebParam(
                name = "Destination",
                type = WebParam.Type.HEADER) String destination,
            @WebParam(
                defaultValue = "T",
                name = "Overwrite",
                optional = true,
                type = WebParam.Type.HEADER) String overwrite,
            @WebParam(
                name = "Allow-rename",
                optional = true,
                type = WebParam.Type.HEADER) String allowRename,
            @WebParam(
                name = "Depth",
                optional = true,
                type = WebParam.Type.HEADER) String depth,
            @WebParam(
                name = "serverUrl",
                type = WebParam.Type.SERVERURL) String serverUrl) throws WebDAVSerializerException, ServiceStatusResponseException {
        // Source and Destination are resolved exactly as in httpMethodCOPY, with Move doing the
        // work. Errors here propagate without the stack trace print.
        urlpath = adjustPath(urlpath);

        if (!destination.startsWith(serverUrl)) {
            // This is not a file on our webdav server so we cannot handle it
            throw new ServiceStatusResponseException(404, "Not found", "File not found");
        }
        String destinationSubstr = destination.substring(serverUrl.length());
        String destinationPath = adjustPath(destinationSubstr);

        Move.httpMethod(urlpath, destinationPath, overwrite, allowRename, depth);
    }

    /**
     * MKCOL (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.MKCOL,
        name = "*")
    public void httpMethodMKCOL(@WebParam(
        name = "*",
        type = WebParam.Type.PATH) String urlpath) throws WebDAVSerializerException, ServiceStatusResponseException {
        // Only the path is bound, and Mkcol receives nothing but the decoded path.
        urlpath = adjustPath(urlpath);

        Mkcol.httpMethod(urlpath);
    }

    /**
     * Lets Options fill four response headers (Server, Allow, Public and Date) through the
     * StringBuilder OUT parameters, and signals a client contact through connected().
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.OPTIONS,
        name = "*")
    public void httpMethodOPTIONS(@WebParam(
        name = "*",
        type = WebParam.Type.PATH) String urlpath,
            @WebParam(
                mode = WebParam.Mode.OUT,
                name = "Server",
                type = WebParam.Type.HEADER) StringBuilder serverName,
            @WebParam(
                mode = WebParam.Mode.OUT,
                name = "Allow",
                type = WebParam.Type.HEADER) StringBuilder allowedMethods,
            @WebParam(
                mode = WebParam.Mode.OUT,
                name = "Public",
                type = WebParam.Type.HEADER) StringBuilder publicName,
            @WebParam(
                mode = WebParam.Mode.OUT,
                name = "Date",
                type = WebParam.Type.HEADER) StringBuilder date) throws HttpResponseException, WebDAVSerializerException {
        connected();
        urlpath = adjustPath(urlpath);

        Options.httpMethod(urlpath, serverName, allowedMethods, publicName, date);
    }

    /**
     * PROPFIND (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.PROPFIND,
        name = "*")
    public MultistatusXmlElement httpMethodPROPFIND(@WebParam(
        name = "body",
        optional = true,
        type = WebParam.Type.BODY,
        mode = WebParam.Mode.IN) InputStream inputStream,
            @WebParam(
                name = "serverUrl",
                type = WebParam.Type.SERVERURL) String serverUrl,
            @WebParam(
                name = "*",
                type = WebParam.Type.PATH) String urlpath,
            @WebParam(
                name = "Depth",
                optional = true,
                type = WebParam.Type.HEADER) String depth,
            @WebParam(
                name = "Translate",
                optional = true,
                type = WebParam.Type.HEADER) String translate) throws ServiceException {
        connected();
        try {

            urlpath = adjustPath(urlpath);

            PropfindXmlElement request = WebDAVRootXmlElement.deserialize(inputStream, PropfindXmlElement.class);
            // Unlike most handlers, this one also hands serverUrl to Propfind, together with the
            // decoded path and the Depth and Translate header values.
            return Propfind.httpMethod(request, serverUrl, urlpath, depth, translate);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }

        return null;
    }

    /**
     * BPROPFIND (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.BPROPFIND,
        name = "*")
    public MultistatusXmlElement httpMethodBPROPFIND(@WebParam(
        name = "body",
        optional = true,
        type = WebParam.Type.BODY,
        mode = WebParam.Mode.IN) InputStream inputStream,
            @WebParam(
                name = "serverUrl",
                type = WebParam.Type.SERVERURL) String serverUrl,
            @WebParam(
                name = "*",
                type = WebParam.Type.PATH) String urlpath,
            @WebParam(
                name = "Depth",
                type = WebParam.Type.HEADER) String depth,
            @WebParam(
                name = "Translate",
                type = WebParam.Type.HEADER) String translate) throws ServiceException {
        connected();
        try {
            urlpath = adjustPath(urlpath);

            // Reuses the PROPFIND body type, and Bpropfind gets the same arguments as Propfind.
            // Here Depth and Translate are not marked optional, unlike in httpMethodPROPFIND.
            PropfindXmlElement request = WebDAVRootXmlElement.deserialize(inputStream, PropfindXmlElement.class);
            return Bpropfind.httpMethod(request, serverUrl, urlpath, depth, translate);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }

        return null;
    }

    /**
     * BPROPPATCH (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.BPROPPATCH,
        name = "*")
    public MultistatusXmlElement httpMethod(@WebParam(
        name = "body",
        optional = true,
        type = WebParam.Type.BODY,
        mode = WebParam.Mode.IN) InputStream inputStream,
            @WebParam(
                name = "*",
                type = WebParam.Type.PATH) String urlpath) throws WebDAVSerializerException, ServiceStatusResponseException {
        try {
            urlpath = adjustPath(urlpath);

            // Parsed as a propertyupdate body, like PROPPATCH, but handled by Bproppatch. The Java
            // method name differs from the other handlers, but setupHttpMethodNames reads only
            // annotations, so BPROPPATCH is still listed.
            PropertyupdateXmlElement request = WebDAVRootXmlElement.deserialize(inputStream, PropertyupdateXmlElement.class);
            return Bproppatch.httpMethod(request, urlpath);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }

        return null;
    }

    /**
     * SEARCH (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.SEARCH,
        name = "*")
    public MultistatusXmlElement httpMethodSEARCH(@WebParam(
        name = "body",
        optional = true,
        type = WebParam.Type.BODY,
        mode = WebParam.Mode.IN) InputStream inputStream,
            @WebParam(
                name = "*",
                type = WebParam.Type.PATH) String urlpath) throws WebDAVSerializerException, ServiceStatusResponseException {
        try {

            urlpath = adjustPath(urlpath);

            // The body is parsed as a searchrequest element only after the path check succeeds,
            // and Search's multistatus result is returned.
            SearchrequestXmlElement request = WebDAVRootXmlElement.deserialize(inputStream, SearchrequestXmlElement.class);
            return Search.httpMethod(request, urlpath);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }

        return null;
    }

    /**
     * UNLOCK (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.UNLOCK,
        name = "*")
    public void httpMethodUNLOCK(@WebParam(
        name = "body",
        optional = true,
        type = WebParam.Type.BODY,
        mode = WebParam.Mode.IN) InputStream inputStream,
            @WebParam(
                name = "*",
                type = WebParam.Type.PATH) String urlpath) throws WebDAVSerializerException, ServiceStatusResponseException {
        try {
            urlpath = adjustPath(urlpath);

            // The body is parsed as transactioninfo; no headers are bound and nothing is returned
            // to the framework.
            TransactioninfoXmlElement request = WebDAVRootXmlElement.deserialize(inputStream, TransactioninfoXmlElement.class);
            Unlock.httpMethod(request, urlpath);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }
    }

    /**
     * SUBSCRIBE (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.SUBSCRIBE,
        name = "*")
    public MultistatusXmlElement httpMethodSUBSCRIBE(@WebParam(
        name = "*",
        type = WebParam.Type.PATH) String urlpath) throws WebDAVSerializerException, ServiceStatusResponseException {

        try {
            urlpath = adjustPath(urlpath);

            // Takes no body: the decoded path alone drives Subscribe, whose multistatus result is
            // returned.
            return Subscribe.httpMethod(urlpath);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }

        return null;
    }

    /**
     * UNSUBSCRIBE (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.UNSUBSCRIBE,
        name = "*")
    public MultistatusXmlElement httpMethodUNSUBSCRIBE(@WebParam(
        name = "*",
        type = WebParam.Type.PATH) String urlpath) throws WebDAVSerializerException, ServiceStatusResponseException {
        try {
            urlpath = adjustPath(urlpath);

            // Mirrors SUBSCRIBE: there is no body, and the decoded path alone goes to Unsubscribe.
            return Unsubscribe.httpMethod(urlpath);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }

        return null;
    }

    /**
     * NOTIFY (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.NOTIFY,
        name = "*")
    public void httpMethodNOTIFY(@WebParam(
        name = "*",
        type = WebParam.Type.PATH) String urlpath,
            @WebParam(
                name = "Subscription-ID",
                type = WebParam.Type.HEADER) String subscriptionId) throws WebDAVSerializerException, ServiceStatusResponseException {
        urlpath = adjustPath(urlpath);

        // Subscription-ID is a required header, and Notify receives it with the decoded path. Path
        // errors propagate without the stack trace print.
        Notify.httpMethod(urlpath, subscriptionId);
    }

    /**
     * BCOPY (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.BCOPY,
        name = "*")
    public MultistatusXmlElement httpMethodBCOPY(@WebParam(
        name = "body",
        optional = true,
        type = WebParam.Type.BODY,
        mode = WebParam.Mode.IN) InputStream inputStream,
            @WebParam(
                name = "*",
                type = WebParam.Type.PATH) String path,
            @WebParam(
                name = "Destination",
                type = WebParam.Type.HEADER) String destination,
            @WebParam(
                defaultValue = "T",
                name = "Overwrite",
                optional = true,
                type = WebParam.Type.HEADER) String overwrite,
            @WebParam(
                name = "Allow-rename",
                optional = true,
                type = WebParam.Type.HEADER) String allowRename,
            @WebParam(
                name = "Depth",
                optional = true,
                type = WebParam.Type.HEADER) String depth,
            @WebParam(
                name = "serverUrl",
                type = WebParam.Type.SERVERURL) String serverUrl) throws WebDAVSerializerException, ServiceStatusResponseException {
        path = adjustPath(path);

        // The source path has already been resolved here, so a bad source path is reported before
        // a foreign Destination.
        if (!destination.startsWith(serverUrl)) {
            // This is not a file on our webdav server so we cannot handle it
            throw new ServiceStatusResponseException(404, "Not found", "File not found");
        }

        // Destination is reduced and resolved as in httpMethodCOPY, outside the try, so its errors
        // skip handleServiceException.
        String substring = destination.substring(serverUrl.length());
        String destinationPath = adjustPath(substring);

        // The body is read last, after both paths pass adjustPath; only a
        // WebDAVSerializerException raised while parsing the copy body or inside Bcopy goes
        // through handleServiceException.
        try {
            CopyXmlElement request = WebDAVRootXmlElement.deserialize(inputStream, CopyXmlElement.class);
            return Bcopy.httpMethod(request, path, destinationPath, overwrite, allowRename, depth);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }

        return null;
    }

    /**
     * BMOVE (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.BMOVE,
        name = "*")
    public MultistatusXmlElement handleBMOVE(@WebParam(
        name = "body",
        optional = true,
        type = WebParam.Type.BODY,
        mode = WebParam.Mode.IN) InputStream inputStream,
            @WebParam(
                name = "*",
                type = WebParam.Type.PATH) String path,
            @WebParam(
                name = "Destination",
                type = WebParam.Type.HEADER) String destination,
            @WebParam(
                defaultValue = "T",
                name = "Overwrite",
                optional = true,
                type = WebParam.Type.HEADER) String overwrite,
            @WebParam(
                name = "Allow-rename",
                optional = true,
                type = WebParam.Type.HEADER) String allowRename,
            @WebParam(
                name = "Depth",
                optional = true,
                type = WebParam.Type.HEADER) String depth,
            @WebParam(
                name = "serverUrl",
                type = WebParam.Type.SERVERURL) String serverUrl) throws WebDAVSerializerException, ServiceStatusResponseException {
        // Unlike BCOPY, this handler checks and resolves Destination before the source path, so
        // when both are invalid the destination error is the one reported.
        if (!destination.startsWith(serverUrl)) {
            // This is not a file on our webdav server so we cannot handle it
            throw new ServiceStatusResponseException(404, "Not found", "File not found");
        }

        String substring = destination.substring(serverUrl.length());
        String destinationPath = adjustPath(substring);

        try {
            // The source path is resolved inside the try, so its errors get the stack trace print
            // that destination errors here do not.
            path = adjustPath(path);

            MoveXmlElement request = WebDAVRootXmlElement.deserialize(inputStream, MoveXmlElement.class);
            return Bmove.httpMethod(request, path, destinationPath, overwrite, allowRename, depth);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }

        return null;
    }

    /**
     * BDELETE (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.BDELETE,
        name = "*")
    public MultistatusXmlElement httpMethodBDELETE(@WebParam(
        name = "body",
        optional = true,
        type = WebParam.Type.BODY,
        mode = WebParam.Mode.IN) InputStream inputStream,
            @WebParam(
                name = "*",
                type = WebParam.Type.PATH) String urlpath,
            @WebParam(
                defaultValue = "infinity",
                name = "Depth",
                optional = true,
                type = WebParam.Type.HEADER) String depth) throws ServiceException {
        try {
            urlpath = adjustPath(urlpath);

            DeleteXmlElement request = WebDAVRootXmlElement.deserialize(inputStream, DeleteXmlElement.class);
            // Depth defaults to "infinity", as in DELETE; the parsed delete body, the path and the
            // depth go together to Bdelete.
            return Bdelete.httpMethod(request, urlpath, depth);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }

        return null;
    }

    /**
     * POLL (webdav)
     */
    @WebDAVMethod
    @WebMethod(
        method = WebMethod.Method.POLL,
        name = "*")
    public MultistatusXmlElement httpMethodPOLL(@WebParam(
        name = "*",
        type = WebParam.Type.PATH) String urlpath) throws WebDAVSerializerException, ServiceStatusResponseException {
        try {
            urlpath = adjustPath(urlpath);
            // Like SUBSCRIBE, POLL binds only the path, and Poll's multistatus result is returned.
            return Poll.httpMethod(urlpath);
        } catch (WebDAVSerializerException e) {
            handleServiceException(e);
        }

        return null;
    }

    /**
     * Filled once at class initialization by reflection, so the list follows the annotated
     * handlers without being kept up by hand.
     */
    private static final String[] mHttpMethodNames = setupHttpMethodNames();

    /**
     * Returns the shared array itself, so every call yields the same instance.
     */
    public static String[] getHttpMethodNames() {
        return mHttpMethodNames;
    }

    // This method will collect the HTTP method names of all methods that are
    // annotated with both @WebDAVMethod and @WebMethod
    private static String[] setupHttpMethodNames() {
        Vector<String> httpMethodNames = new Vector<String>();
        // getMethods returns only public methods, in no guaranteed order; a handler that is not
        // public would not be listed, and callers should not rely on the order of the names.
        for (Method method : WebDAVService.class.getMethods()) {
            if (method.isAnnotationPresent(WebMethod.class) && method.isAnnotationPresent(WebDAVMethod.class)) {
                httpMethodNames.add(method.getAnnotation(WebMethod.class).method().toString());
            }
        }

        return httpMethodNames.toArray(new String[httpMethodNames.size()]);
    }

    /**
     * Set in the constructor and used by connected() and the GET and HEAD handlers; nothing in
     * this class reassigns it.
     */
    private AbstractBackgroundService mBackgroundService;

    /**
     * Marker selecting which WebMethod handlers count as WebDAV verbs for getHttpMethodNames;
     * RUNTIME retention is what lets isAnnotationPresent see it through reflection.
     */
    @Documented
    @java.lang.annotation.Target(
        value = ElementType.METHOD)
    @Retention(
        value = RetentionPolicy.RUNTIME)
    private @interface WebDAVMethod {
        // Intentionally left blank
    }

}
