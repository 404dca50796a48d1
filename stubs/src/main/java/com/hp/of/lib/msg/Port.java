// Stand-in for the controller SDK's OpenFlow Port description (the SDK is not available here).
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.util.ip.BigPortNumber;

/**
 * A switch port: number, name and state.
 */
public class Port {

    /** Highest standard port number in OpenFlow 1.0; the numbers above are reserved. */
    private static final long MAX_V10 = 0xff00L;
    /** Highest standard port number in OpenFlow 1.3; the numbers above are reserved. */
    private static final long MAX_V13 = 0xffffff00L;

    private final BigPortNumber number;
    private final String name;
    private final boolean enabled;
    private final boolean linkUp;
    private final boolean blocked;

    public Port(BigPortNumber number, String name, boolean enabled, boolean linkUp, boolean blocked) {
        this.number = number;
        this.name = name;
        this.enabled = enabled;
        this.linkUp = linkUp;
        this.blocked = blocked;
    }

    /**
     * Returns true for a physical port number: from 1 up to the highest standard number of the
     * version (0xff00 for 1.0, 0xffffff00 otherwise); reserved and logical ports give false.
     */
    public static boolean isStandardPort(BigPortNumber port, ProtocolVersion version) {
        if (port == null) {
            return false;
        }
        long max = version == ProtocolVersion.V_1_0 ? MAX_V10 : MAX_V13;
        long p = port.toLong();
        return p >= 1 && p <= max;
    }

    public BigPortNumber getPortNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLinkUp() {
        return linkUp;
    }

    public boolean isBlocked() {
        return blocked;
    }

    @Override
    public String toString() {
        return "{Port: " + number + " " + name + ", enabled=" + enabled + ", linkUp=" + linkUp
                + ", blocked=" + blocked + "}";
    }
}
