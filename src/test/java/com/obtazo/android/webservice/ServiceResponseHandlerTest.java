/*
 * Exercises ServiceResponseHandler. It maps a request path of the form /Service/method to a
 * @WebMethod of a registered RPCService and writes the method's result as the HTTP response. Each
 * test gets a new ServiceManager with one EchoService registered. Requests go through call, which
 * adds a Host header and requires the handler to claim the request. The cases cover query, XML,
 * JSON and multipart form parameters, XML or JSON answers, error statuses, verb checks including
 * the method override header, OPTIONS answers, and the generated index, WADL and schema documents.
 * mActivities records, in order, every activity the handler registers and unregisters through the
 * registrar.
 */
package com.obtazo.android.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtazo.AppTestRunner;
import com.obtazo.android.serializer.SerializerTest.Man;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ServiceResponseHandlerTest {

    /** A registered RPC service, the way the background service registers its own. */
    @WebService
    public static class EchoService extends RPCService {
        /**
         * No setup or teardown is needed on registration, so both hooks are empty.
         */
        public void onRegister() {
        }

        public void onUnregister() {
        }

        @WebMethod(readOnly = true)
        public int testInt() {
            return 4711;
        }

        @WebMethod(readOnly = true)
        public String add(@WebParam(name = "a") int a, @WebParam(name = "b", optional = true, defaultValue = "1") int b) {
            return Integer.toString(a + b);
        }

        /**
         * The root element name and namespace decide the XML element the result is written as and
         * the one the body must match. A PSTSPerson body is refused, while the JSON form is keyed
         * by "PSTSMan".
         */
        @XmlRootElement(name = "PSTSMan", namespace = ServiceManager.XML_DEFAULT_NAMESPACE)
        @WebMethod(method = WebMethod.Method.POST)
        public Man rename(@WebParam(name = "man", type = WebParam.Type.BODY) Man man,
                @WebParam(name = "name") String name) {
            man.name = name;
            return man;
        }

        @WebMethod(method = WebMethod.Method.POST)
        public String echo(@WebParam(name = "body", type = WebParam.Type.BODY) String body) {
            // The raw body text is trimmed before it is prefixed, so surrounding whitespace does
            // not reach the answer.
            return "got " + body.trim();
        }

        @WebMethod(method = WebMethod.Method.PUT)
        public String upload(@WebParam(name = "title", type = WebParam.Type.FORM) String title,
                @WebParam(name = "data", type = WebParam.Type.FORM) byte[] data) {
            return title.trim() + ":" + data.length;
        }

        @WebMethod
        public String fail(@WebParam(name = "status", optional = true, defaultValue = "0") int status) throws Exception {
            if (status != 0) {
                throw new ServiceStatusResponseException(status, "Locked", "locked");
            }
            throw new IllegalStateException("broken");
        }
    }

    /**
     * Entries are "+type" on register and "-type" on unregister, in call order, so the string form
     * shows pairing and sequence at once.
     */
    private final List<String> mActivities = new ArrayList<String>();
    private final ServiceActivityRegistrar mRegistrar = new ServiceActivityRegistrar() {
        public void registerActivity(String type) {
            mActivities.add("+" + type);
        }

        public void unregisterActivity(String type) {
            mActivities.add("-" + type);
        }
    };
    private ServiceResponseHandler mHandler;

    @Before
    public void setUp() {
        // A new manager for every test, so registrations do not leak between tests.
        ServiceManager manager = new ServiceManager(RuntimeEnvironment.getApplication());
        manager.registerService(new EchoService());
        mHandler = new ServiceResponseHandler(manager, mRegistrar);
    }

    private HttpResponse call(org.apache.http.HttpRequest request) throws Exception {
        request.addHeader("Host", "127.0.0.1:8044");
        // The response starts as 200 OK, and the handler overwrites status, reason and entity as
        // needed.
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // true means the handler took the request; an unknown service returns false instead, which
        // this helper would reject.
        assertTrue(mHandler.response(request, response, new BasicHttpContext()));
        return response;
    }

    private HttpResponse get(String uri) throws Exception {
        return call(new BasicHttpRequest("GET", uri, HttpVersion.HTTP_1_1));
    }

    /**
     * The verb is a parameter so the same helper can send POST and PUT bodies with a chosen
     * Content-Type.
     */
    private HttpResponse post(String method, String uri, String contentType, byte[] body) throws Exception {
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(method, uri, HttpVersion.HTTP_1_1);
        request.addHeader("Content-Type", contentType);
        request.setEntity(new ByteArrayEntity(body));
        return call(request);
    }

    private static String body(HttpResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getEntity().writeTo(out);
        return out.toString("UTF-8");
    }

    private static String type(HttpResponse response) {
        HttpEntity entity = response.getEntity();
        // Throws if the handler set no entity, so only responses with a body are passed here.
        return entity.getContentType().getValue();
    }

    @Test
    public void callsAMethodByPathWithQueryParameters() throws Exception {
        HttpResponse response = get("/EchoService/testInt");
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("text/plain", type(response));
        assertEquals("4711", body(response));
        // By the time the body has been written out, the call's activity type "RPCService" has
        // been registered once and unregistered once.
        assertEquals("[+RPCService, -RPCService]", mActivities.toString());

        assertEquals("5", body(get("/EchoService/add?a=2&b=3")));
        // Without b, its default "1" is used: 2 + 1 = 3.
        assertEquals("3", body(get("/EchoService/add?a=2")));
    }

    @Test
    public void unregistersTheActivityWhenWritingFails() throws Exception {
        // A producer whose write always fails, registered under the key "key".
        ServiceContentProducer producer = new ServiceContentProducer(mRegistrar, "key") {
            @Override
            protected void doWriteTo(java.io.OutputStream out) throws java.io.IOException {
                throw new java.io.IOException("peer gone");
            }
        };
        try {
            producer.writeTo(new ByteArrayOutputStream());
            fail();
        } catch (java.io.IOException expected) {
        }
        // The activity is unregistered even though writing threw, so a broken connection does not
        // leave it registered.
        assertEquals("[+key, -key]", mActivities.toString());
    }

    @Test
    public void readsAnXmlBodyAndAnswersXmlOrJson() throws Exception {
        String xml = "<?xml version='1.0'?><PSTSMan xmlns=\"urn:android.obtazo.com:xsd\" id=\"3\">"
                + "<name>Bob</name><nicks><nick>B</nick></nicks></PSTSMan>";
        // %C3%A9 is the UTF-8 percent-encoding of é (U+00E9). The XML answer is expected to carry
        // it as the character reference &#233;.
        HttpResponse response = post("POST", "/EchoService/rename?name=Rob%C3%A9", "text/xml", xml.getBytes("UTF-8"));
        assertEquals("text/xml; charset=UTF-8", type(response));
        String answer = body(response);
        assertTrue(answer, answer.contains("<PSTSMan"));
        assertTrue(answer, answer.contains("id=\"3\""));
        // The new name set by rename comes back in the answer, while id and nicks from the posted
        // body are kept.
        assertTrue(answer, answer.contains("Rob&#233;"));
        assertTrue(answer, answer.contains("<nick>B</nick>"));

        // json=true switches the same call to a JSON answer whose top-level key is the XML root
        // name, with id as the number 3.
        response = post("POST", "/EchoService/rename?name=Rob&json=true", "text/xml", xml.getBytes("UTF-8"));
        assertEquals("application/json", type(response));
        JSONObject man = new JSONObject(body(response)).getJSONObject("PSTSMan");
        assertEquals("Rob", man.getString("name"));
        assertEquals(3, man.getInt("id"));
    }

    @Test
    public void takesAJsonBodyAsText() throws Exception {
        // A JSON body bound to a String parameter arrives as its raw text and is not parsed.
        HttpResponse response = post("POST", "/EchoService/echo", "application/json", "{\"a\":1}".getBytes("UTF-8"));
        assertEquals("got {\"a\":1}", body(response));
    }

    @Test
    public void readsMultipartFormParts() throws Exception {
        // Two form parts separated by the boundary XyZ: a text field and a file part whose content
        // is the five bytes "12345".
        String multipart = "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
                + "holiday\r\n"
                + "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"data\"; filename=\"a.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n"
                + "12345\r\n"
                + "--XyZ--\r\n";
        HttpResponse response = post("PUT", "/EchoService/upload", "multipart/form-data; boundary=XyZ",
                multipart.getBytes("UTF-8"));
        // "holiday" plus ":" plus the data part's length of 5.
        assertEquals("holiday:5", body(response));

        // A plain-text body cannot supply FORM parameters, so the call is refused with 400.
        response = post("PUT", "/EchoService/upload", "text/plain", "x".getBytes("UTF-8"));
        assertEquals(400, response.getStatusLine().getStatusCode());
    }

    @Test
    public void answersErrorsWithTheirStatus() throws Exception {
        // a missing parameter, and a body that does not fit the parameter's type
        assertEquals(406, get("/EchoService/add").getStatusLine().getStatusCode());
        assertEquals(406, post("POST", "/EchoService/rename?name=x", "text/xml",
                "<PSTSPerson xmlns=\"urn:android.obtazo.com:xsd\"/>".getBytes("UTF-8")).getStatusLine().getStatusCode());
        // an exception of the service, and a status it chose
        HttpResponse response = get("/EchoService/fail");
        // An unexpected exception becomes 500, with its message as the reason phrase.
        assertEquals(500, response.getStatusLine().getStatusCode());
        assertEquals("broken", response.getStatusLine().getReasonPhrase());
        assertEquals(423, get("/EchoService/fail?status=423").getStatusLine().getStatusCode());
        // Checks the earlier /fail response: an error answer carries no entity.
        assertNull(response.getEntity());
    }

    @Test
    public void refusesUnknownMethodsAndVerbs() throws Exception {
        // Unknown methods and wrong verbs are thrown as HttpResponseException, not written into
        // the response. The 404 and 405 are read from the exception.
        try {
            get("/EchoService/nothing");
            fail();
        } catch (HttpResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
        try {
            get("/EchoService/echo");
            fail();
        } catch (HttpResponseException e) {
            assertEquals(405, e.getStatusCode());
        }
        // the verb named by X-HTTP-Method-Override counts, not the request's own
        BasicHttpRequest request = new BasicHttpRequest("POST", "/EchoService/testInt", HttpVersion.HTTP_1_1);
        // The lowercase "get" in the header is accepted, and the POST request is treated as a GET
        // on the read-only testInt.
        request.addHeader("X-HTTP-Method-Override", "get");
        assertEquals("4711", body(call(request)));
    }

    @Test
    public void leavesUnknownServicesToTheNextHandler() throws Exception {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // The first path segment names no registered service. The handler returns false and leaves
        // the response untouched so another handler can answer.
        assertFalse(mHandler.response(new BasicHttpRequest("GET", "/info.svc/Ping"), response, new BasicHttpContext()));
        assertNull(response.getEntity());
    }

    @Test
    public void answersOptionsWithTheAllowedVerbs() throws Exception {
        BasicHttpRequest request = new BasicHttpRequest("OPTIONS", "/EchoService/upload", HttpVersion.HTTP_1_1);
        // The allowed verbs come from the method's declaration, so upload answers with PUT only,
        // in both Allow and the CORS header.
        request.addHeader("Access-Control-Request-Method", "PUT");
        HttpResponse response = call(request);
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("PUT", response.getFirstHeader("Allow").getValue());
        assertEquals("PUT", response.getFirstHeader("Access-Control-Allow-Methods").getValue());

        response = call(new BasicHttpRequest("OPTIONS", "/", HttpVersion.HTTP_1_1));
        // The root path, which is not a service method, allows GET and HEAD.
        assertEquals("GET, HEAD", response.getFirstHeader("Allow").getValue());
    }

    @Test
    public void describesTheServices() throws Exception {
        String index = body(get("/"));
        // The index links to each service's WADL with a relative path.
        assertTrue(index, index.contains("<a href=\"EchoService/service.wadl\">EchoService</a>"));

        String services = body(get("/services_xsd.xml"));
        // services_xsd.xml lists each WADL as an absolute URL built from the request's Host
        // header.
        assertTrue(services, services.contains("href=\"http://127.0.0.1:8044/EchoService/service.wadl\""));

        HttpResponse response = get("/EchoService/service.wadl");
        assertEquals("text/xml; charset=UTF-8", type(response));
        String wadl = body(response);
        assertTrue(wadl, wadl.contains("base=\"http://127.0.0.1:8044\""));
        assertTrue(wadl, wadl.contains("<resource path=\"EchoService\">"));
        // Each service is a resource named after its class, and each web method is a nested
        // resource named after the method.
        assertTrue(wadl, wadl.contains("<resource path=\"rename\">"));

        String types = body(get("/types.xsd"));
        // The schema includes PSTSMan, the element declared on rename's result.
        assertTrue(types, types.contains("PSTSMan"));
    }
}
