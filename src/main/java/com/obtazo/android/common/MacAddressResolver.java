/*
 * Finds the hardware address for an IP address by scanning the kernel ARP table in /proc/net/arp,
 * returning null if the address is absent, the entry is malformed or reading fails.
 */
package com.obtazo.android.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

public class MacAddressResolver {
	public static String getMacForInetAddress(InetAddress address) {
		if (address==null) return null;
		String hostAddress = address.getHostAddress();
		if (hostAddress.startsWith("/")) {
			hostAddress = hostAddress.substring(1);
		}
		return getMacFromArpCache(hostAddress);
	}

	public static String getMacFromArpCache(String ip) {
		if (ip == null) {
			return null;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			String[] splitted;
			while ((line = br.readLine()) != null) {
				// Rows split on runs of spaces; column 0 is compared with the IP and column 3
				// holds the hardware address.
				splitted = line.split(" +");
				if ((splitted != null) && (splitted.length >= 4)) {
					if (ip.equals(splitted[0])) {
						String hwAddress = splitted[3];
						if (hwAddress.matches("..:..:..:..:..:..")) {
							return hwAddress;
						} else {
							return null;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
