// Stand-in for the controller SDK's InterfaceId value type (the SDK is not available here).
package com.hp.sdn.model;

import com.hp.util.ip.BigPortNumber;

/**
 * An interface of a device, identified by its port number.
 */
public final class InterfaceId {

    private final BigPortNumber port;

    private InterfaceId(BigPortNumber port) {
        this.port = port;
    }

    public static InterfaceId valueOf(BigPortNumber port) {
        if (port == null) {
            throw new IllegalArgumentException("null port");
        }
        return new InterfaceId(port);
    }

    public BigPortNumber port() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InterfaceId && ((InterfaceId) o).port.equals(port);
    }

    @Override
    public int hashCode() {
        return port.hashCode();
    }

    @Override
    public String toString() {
        return port.toString();
    }
}
