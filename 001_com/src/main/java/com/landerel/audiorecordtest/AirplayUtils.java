/*
 * Two static helpers: one appends bytes to a file, and one walks the network interfaces and
 * returns an IPv4 address. Neither helper throws. Write failures are printed, and lookup failures
 * give null.
 */
package com.landerel.audiorecordtest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class AirplayUtils {

	public static void writeToFile(String file, byte[] conent) {
		FileOutputStream out = null;
		try {
			// The true flag opens the file in append mode, so each call adds to the end instead of
			// replacing its contents.
			out = new FileOutputStream(file, true);
			out.write(conent);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static InetAddress getWifiInetAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			// Interfaces and their addresses are walked in enumeration order, so the first match
			// found is returned.
			while (interfaces.hasMoreElements()) {
				NetworkInterface intf = interfaces.nextElement();
				Enumeration<InetAddress> adds = intf.getInetAddresses();
				while (adds.hasMoreElements()) {
					InetAddress address = adds.nextElement();
					// only non-loopback IPv4 addresses are returned
					if (!address.isLoopbackAddress()) {
						if (address instanceof Inet4Address)
							return address;
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
}
