package org.cybergarage.upnp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (CyberLink replacement, see UPnP): a service of a device. Its actions come from the
 * service description (SCPD), fetched on first use.
 */
public class Service {

    private final String mServiceType;
    private final String mServiceId;
    private final URL mScpdUrl;
    private final URL mControlUrl;
    private Element mActionList;

    Service(String serviceType, String serviceId, URL scpdUrl, URL controlUrl) {
        mServiceType = serviceType;
        mServiceId = serviceId;
        mScpdUrl = scpdUrl;
        mControlUrl = controlUrl;
    }

    boolean isService(String name) {
        return mServiceId.equals(name) || mServiceType.equals(name);
    }

    String getServiceType() {
        return mServiceType;
    }

    URL getControlUrl() {
        return mControlUrl;
    }

    /**
     * @return a new action object of that name, or null if the service has none or its
     *         description cannot be read
     */
    public Action getAction(String name) {
        Element list;
        synchronized (this) {
            if (mActionList == null) {
                try {
                    mActionList = Device.child(Device.parse(Device.fetch(mScpdUrl, null, null)).getDocumentElement(),
                            "actionList");
                } catch (IOException e) {
                    return null;
                }
            }
            list = mActionList;
        }
        if (list == null) {
            return null;
        }
        for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "action".equals(n.getLocalName())
                    && name.equals(Device.text((Element) n, "name"))) {
                List<Argument> args = new ArrayList<Argument>();
                Element argList = Device.child((Element) n, "argumentList");
                for (Node a = argList == null ? null : argList.getFirstChild(); a != null; a = a.getNextSibling()) {
                    if (a instanceof Element && "argument".equals(a.getLocalName())) {
                        args.add(new Argument(Device.text((Element) a, "name"),
                                "in".equalsIgnoreCase(Device.text((Element) a, "direction"))));
                    }
                }
                return new Action(this, name, args);
            }
        }
        return null;
    }
}
