package com.bridarix.maha;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * The network check made before a download or a delete.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when the machine has a network interface that is up. Loopback counts: the servers the
	 * app talks to may run on this machine (localhost), where loopback may be the only interface.
	 */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				if (interfaces.nextElement().isUp()) {
					return true;
				}
			}
		}
		catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
