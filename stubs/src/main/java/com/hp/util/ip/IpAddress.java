// Stand-in for the controller SDK's IpAddress value type (the SDK is not available here).
package com.hp.util.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * An IPv4 or IPv6 address. Equal by address bytes; prints as the bare literal ("10.0.0.1",
 * "fe80:0:0:0:0:0:0:1"), which {@link #valueOf(String)} parses back.
 */
public final class IpAddress implements Comparable<IpAddress> {

    public static enum Family { IPv4, IPv6 }

    private static final Pattern V4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");
    private static final Pattern V6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    /** 0.0.0.0 */
    public static final IpAddress UNDETERMINED_IPv4 = valueOf("0.0.0.0");
    /** 255.255.255.255 */
    public static final IpAddress BROADCAST_IPv4 = valueOf("255.255.255.255");

    private final InetAddress addr;

    private IpAddress(InetAddress addr) {
        this.addr = addr;
    }

    /**
     * Parses an IPv4 or IPv6 literal (never a host name).
     *
     * @throws IllegalArgumentException if the text is not an address literal
     */
    public static IpAddress valueOf(String text) {
        String t = text == null ? "" : text.trim();
        // Only literals reach InetAddress, so no name lookup happens; it rejects bad IPv6 text.
        if (!V4.matcher(t).matches() && !V6.matcher(t).matches()) {
            throw new IllegalArgumentException("not an IP address: " + text);
        }
        try {
            return valueOf(InetAddress.getByName(t));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("not an IP address: " + text, e);
        }
    }

    /** The address of a java.net address (an IPv6 scope is dropped). */
    public static IpAddress valueOf(InetAddress a) {
        try {
            return new IpAddress(InetAddress.getByAddress(a.getAddress()));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Same as {@link #valueOf(InetAddress)}. */
    public static IpAddress ip(InetAddress a) {
        return valueOf(a);
    }

    public Family getFamily() {
        return addr.getAddress().length == 4 ? Family.IPv4 : Family.IPv6;
    }

    /** True for the all-zero address (0.0.0.0 or ::). */
    public boolean isUndetermined() {
        return addr.isAnyLocalAddress();
    }

    public boolean isLoopback() {
        return addr.isLoopbackAddress();
    }

    @Override
    public int compareTo(IpAddress o) {
        return Arrays.compareUnsigned(addr.getAddress(), o.addr.getAddress());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && addr.equals(((IpAddress) o).addr);
    }

    @Override
    public int hashCode() {
        return addr.hashCode();
    }

    @Override
    public String toString() {
        return addr.getHostAddress();
    }
}
