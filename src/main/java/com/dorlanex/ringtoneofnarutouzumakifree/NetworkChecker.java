package com.dorlanex.ringtoneofnarutouzumakifree;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network checks that need no Context: they look at the device's network interfaces.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when an interface other than loopback is up and has an address beyond its own link
     * (not loopback, wildcard or link-local), i.e. the device is on a network.
     */
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (null == interfaces) {
                return false;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && !address.isAnyLocalAddress() && !address.isLinkLocalAddress()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }

    /**
     * Same check as isNetworkAvailable; used where a download may be started right away.
     */
    public static boolean isOnline() {
        return isNetworkAvailable();
    }
}
