// Stand-in for the controller SDK's SystemInformation type (the SDK is not available here).
package com.hp.sdn.system;

import com.hp.util.ip.IpAddress;

/**
 * A controller system: its role in the team and its address.
 */
public class SystemInformation {

    private final Role role;
    private final IpAddress address;

    public SystemInformation(Role role, IpAddress address) {
        this.role = role;
        this.address = address;
    }

    public Role role() {
        return role;
    }

    /** The system's address; may be null. */
    public IpAddress address() {
        return address;
    }

    @Override
    public String toString() {
        return "{SystemInformation: " + role + " " + address + "}";
    }
}
