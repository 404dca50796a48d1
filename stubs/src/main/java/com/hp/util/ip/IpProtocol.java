// Stand-in for the controller SDK's IpProtocol type (the SDK is not available here).
package com.hp.util.ip;

/**
 * An IP protocol (a class with constants, not an enum, so valueOf can ignore case).
 */
public final class IpProtocol {

    public static final IpProtocol TCP = new IpProtocol("tcp");
    public static final IpProtocol UDP = new IpProtocol("udp");

    private static final IpProtocol[] ALL = { TCP, UDP };

    private final String shortName;

    private IpProtocol(String shortName) {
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

    /** Lower-case name: "tcp", "udp". */
    public String getShortName() {
        return shortName;
    }

    /** Upper-case name: "TCP", "UDP". */
    @Override
    public String toString() {
        return shortName.toUpperCase();
    }
}
