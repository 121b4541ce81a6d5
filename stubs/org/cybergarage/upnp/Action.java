package org.cybergarage.upnp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in (CyberLink replacement, see UPnP): a control action. postControlAction sends the in
 * arguments as a SOAP request to the service's control URL and stores the out arguments of the
 * answer, or the error in the status.
 */
public class Action {

    private final Service mService;
    private final String mName;
    private final List<Argument> mArguments;
    private volatile UPnPStatus mStatus = new UPnPStatus(0, "");

    Action(Service service, String name, List<Argument> arguments) {
        mService = service;
        mName = name;
        mArguments = arguments;
    }

    public Argument getArgument(String name) {
        for (Argument a : mArguments) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    public void setArgumentValue(String name, String value) {
        Argument a = getArgument(name);
        if (a != null) {
            a.setValue(value);
        }
    }

    public String getArgumentValue(String name) {
        Argument a = getArgument(name);
        return a == null ? "" : a.getValue();
    }

    public int getArgumentIntegerValue(String name) {
        Argument a = getArgument(name);
        return a == null ? 0 : a.getIntegerValue();
    }

    public UPnPStatus getStatus() {
        return mStatus;
    }

    public boolean postControlAction() {
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"")
                .append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(mName).append(" xmlns:u=\"").append(escape(mService.getServiceType())).append("\">");
        for (Argument a : mArguments) {
            if (a.isInDirection()) {
                body.append('<').append(a.getName()).append('>').append(escape(a.getValue()))
                        .append("</").append(a.getName()).append('>');
            }
        }
        body.append("</u:").append(mName).append("></s:Body></s:Envelope>");
        try {
            byte[] answer = Device.fetch(mService.getControlUrl(), body.toString(),
                    mService.getServiceType() + "#" + mName);
            Element result = find(Device.parse(answer).getDocumentElement(), mName + "Response");
            if (result == null) {
                mStatus = new UPnPStatus(501, "No " + mName + "Response");
                return false;
            }
            for (Argument a : mArguments) {
                if (!a.isInDirection()) {
                    a.setValue(Device.text(result, a.getName()));
                }
            }
            mStatus = new UPnPStatus(200, "OK");
            return true;
        } catch (Device.HttpError e) {
            Element error = null;
            try {
                error = find(Device.parse(e.body).getDocumentElement(), "UPnPError");
            } catch (IOException ignored) {
            }
            if (error != null) {
                int code;
                try {
                    code = Integer.parseInt(Device.text(error, "errorCode"));
                } catch (NumberFormatException x) {
                    code = e.code;
                }
                mStatus = new UPnPStatus(code, Device.text(error, "errorDescription"));
            } else {
                mStatus = new UPnPStatus(e.code, e.getMessage());
            }
            return false;
        } catch (IOException e) {
            mStatus = new UPnPStatus(-1, String.valueOf(e.getMessage()));
            return false;
        }
    }

    private static Element find(Element e, String localName) {
        if (localName.equals(e.getLocalName())) {
            return e;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element found = find((Element) n, localName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
