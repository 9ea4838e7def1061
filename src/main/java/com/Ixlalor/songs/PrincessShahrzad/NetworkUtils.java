package com.Ixlalor.songs.PrincessShahrzad;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state checks.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True while some network interface other than loopback is up.
     */
    public static boolean isOnline() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException e) {
            // no interfaces to read
        }
        return false;
    }
}
