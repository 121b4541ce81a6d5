package org.cybergarage.upnp;

/**
 * Stand-in for the CyberLink UPnP stack's settings class (CyberLink is served by no package
 * registry); this project's replacement of the parts the airborne client calls. It also holds the
 * SSDP search address, a setting: 127.0.0.1:1900 unless the system properties upnp.ssdp.host /
 * upnp.ssdp.port or setSearchAddress say otherwise (a device build would use the SSDP group
 * 239.255.255.250:1900).
 */
public final class UPnP {

    private static volatile int sEnabled;
    private static volatile String sSearchHost = System.getProperty("upnp.ssdp.host", "127.0.0.1");
    private static volatile int sSearchPort = Integer.getInteger("upnp.ssdp.port", 1900);

    private UPnP() {
    }

    /**
     * Turns on an option of the stack (9: IPv4 only). This replacement works on IPv4 only anyway.
     */
    public static void setEnable(int value) {
        sEnabled |= 1 << value;
    }

    public static void setSearchAddress(String host, int port) {
        sSearchHost = host;
        sSearchPort = port;
    }

    static String getSearchHost() {
        return sSearchHost;
    }

    static int getSearchPort() {
        return sSearchPort;
    }
}
