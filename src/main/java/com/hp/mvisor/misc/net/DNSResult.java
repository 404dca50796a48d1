/*
 * Result pairing a host name with the InetAddress array it resolved to. The array is stored and
 * returned by reference, not copied. toString prints its elements through Arrays.toString.
 */
package com.hp.mvisor.misc.net;

import java.net.InetAddress;
import java.util.Arrays;

import com.hp.mvisor.common.net.Result;

/**
 * The addresses a host name resolved to.
 */
public class DNSResult implements Result {

    private final String hostName;
    private final InetAddress[] inetAddress;

    public DNSResult(String hostName, InetAddress[] inetAddress) {
        this.hostName = hostName;
        this.inetAddress = inetAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public InetAddress[] getInetAddress() {
        return inetAddress;
    }

    @Override
    public String toString() {
        return "DNSResult[" + hostName + " -> " + Arrays.toString(inetAddress) + "]";
    }
}
