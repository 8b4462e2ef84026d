package com.brabevia.songsofedsheeran;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the device has a network interface that is up and not loopback.
     */
    public static boolean isAvailable() {
        // An interface that is up and not loopback proves nothing about reaching the internet. A
        // SocketException is read as no network.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none, which gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // no interface can be read
        }
        return false;
    }
}
