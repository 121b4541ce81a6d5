package org.cybergarage.upnp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in (CyberLink replacement, see UPnP): a root device read from its description XML at
 * LOCATION, with its services. It expires max-age seconds after it was last seen. The server id
 * and the add status are this project's additions to the stack.
 */
public class Device {

    private final String mLocation;
    private final String mDeviceType;
    private final String mFriendlyName;
    private final String mModelName;
    private final String mModelNumber;
    private final String mUDN;
    private final List<Service> mServices = new ArrayList<Service>();
    private final int mServerId;
    private final long mMaxAgeMillis;
    private volatile long mExpiresAt;
    private volatile int mAddStatus;

    private Device(String location, Element device, int serverId, long maxAgeMillis) throws IOException {
        mLocation = location;
        mDeviceType = text(device, "deviceType");
        mFriendlyName = text(device, "friendlyName");
        mModelName = text(device, "modelName");
        mModelNumber = text(device, "modelNumber");
        mUDN = text(device, "UDN");
        // The deviceList of embedded devices is not read, so their services are missing here;
        // CyberLink's Device keeps embedded devices, and its getService searches them as well.
        Element list = child(device, "serviceList");
        if (list != null) {
            URL base = new URL(location);
            for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "service".equals(n.getLocalName())) {
                    Element s = (Element) n;
                    mServices.add(new Service(text(s, "serviceType"), text(s, "serviceId"),
                            new URL(base, text(s, "SCPDURL")), new URL(base, text(s, "controlURL"))));
                }
            }
        }
        mServerId = serverId;
        mMaxAgeMillis = maxAgeMillis;
        renew();
    }

    /**
     * Fetches and reads the description at the location.
     */
    static Device load(String location, int serverId, long maxAgeMillis) throws IOException {
        Element root = parse(fetch(new URL(location), null, null)).getDocumentElement();
        Element device = child(root, "device");
        if (device == null) {
            throw new IOException("No device in " + location);
        }
        return new Device(location, device, serverId, maxAgeMillis);
    }

    public String getLocation() {
        return mLocation;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public String getUDN() {
        return mUDN;
    }

    public boolean isDeviceType(String type) {
        return mDeviceType.equals(type);
    }

    boolean isDevice(String name) {
        return mUDN.equals(name) || mFriendlyName.equals(name) || mDeviceType.equals(name);
    }

    /**
     * @param name service id or service type
     */
    public Service getService(String name) {
        for (Service s : mServices) {
            if (s.isService(name)) {
                return s;
            }
        }
        return null;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > mExpiresAt;
    }

    void renew() {
        mExpiresAt = System.currentTimeMillis() + mMaxAgeMillis;
    }

    /**
     * Records how far the app got with the device: 0 in progress, 1 accepted, -1 failed.
     */
    public void setAddStatus(int status) {
        mAddStatus = status;
    }

    /**
     * @return the server id of this device; it stays the same for the same UDN
     */
    public int CreateServerId() {
        return mServerId;
    }

    // ---- helpers shared by the stack's classes ----

    static byte[] fetch(URL url, String body, String soapAction) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        try {
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                c.setRequestProperty("SOAPACTION", "\"" + soapAction + "\"");
                c.getOutputStream().write(body.getBytes("UTF-8"));
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            byte[] data = in == null ? new byte[0] : readAll(in);
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpError(code, c.getResponseMessage(), data);
            }
            return data;
        } finally {
            c.disconnect();
        }
    }

    static final class HttpError extends IOException {
        final int code;
        final byte[] body;

        HttpError(int code, String message, byte[] body) {
            super(code + " " + message);
            this.code = code;
            this.body = body;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static Document parse(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IOException("Bad XML: " + e.getMessage());
        }
    }

    static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? "" : e.getTextContent().trim();
    }
}
