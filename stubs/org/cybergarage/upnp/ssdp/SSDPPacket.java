package org.cybergarage.upnp.ssdp;

import java.net.DatagramPacket;

/**
 * Stand-in (CyberLink replacement, see org.cybergarage.upnp.UPnP): a datagram received on an SSDP
 * socket, with the local address it came in on and its arrival time.
 */
public class SSDPPacket {

    private final DatagramPacket mPacket;
    private String mLocalAddress = "";
    private long mTimeStamp;

    public SSDPPacket(byte[] buffer, int length) {
        mPacket = new DatagramPacket(buffer, length);
    }

    public DatagramPacket getDatagramPacket() {
        return mPacket;
    }

    public void setLocalAddress(String address) {
        mLocalAddress = address;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }
}
