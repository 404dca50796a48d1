// Stand-in for the controller SDK's IpProtocol type (the SDK is not available here).
package com.hp.util.ip;

/**
 * An IP protocol (a class with constants, not an enum, so valueOf can ignore case).
 */
public final class IpProtocol {

    public static final IpProtocol ICMP = new IpProtocol(1, "icmp");
    public static final IpProtocol TCP = new IpProtocol(6, "tcp");
    public static final IpProtocol UDP = new IpProtocol(17, "udp");

    private static final IpProtocol[] ALL = { ICMP, TCP, UDP };

    private final int number;
    private final String shortName;

    private IpProtocol(int number, String shortName) {
        this.number = number;
        this.shortName = shortName;
    }

    /**
     * The constant with this name, any case ("tcp", "TCP").
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static IpProtocol valueOf(String name) {
        for (IpProtocol p : ALL) {
            if (p.shortName.equalsIgnoreCase(name == null ? "" : name.trim())) {
                return p;
            }
        }
        throw new IllegalArgumentException("unknown IP protocol: " + name);
    }

    /** Lower-case name: "tcp", "udp", "icmp". */
    public String getShortName() {
        return shortName;
    }

    /** The protocol number of the IP header. */
    public int getNumber() {
        return number;
    }

    /** Upper-case name: "TCP", "UDP", "ICMP". */
    @Override
    public String toString() {
        return shortName.toUpperCase();
    }
}
