// Stand-in for the controller SDK's DefaultConnectionPoint class (the SDK is not available here).
package com.hp.sdn.model;

import java.util.Objects;

/**
 * A connection point; equal when device and interface are equal.
 */
public class DefaultConnectionPoint implements ConnectionPoint {

    private final DeviceId elementId;
    private final InterfaceId interfaceId;

    public DefaultConnectionPoint(DeviceId elementId, InterfaceId interfaceId) {
        this.elementId = elementId;
        this.interfaceId = interfaceId;
    }

    @Override
    public DeviceId elementId() {
        return elementId;
    }

    @Override
    public InterfaceId interfaceId() {
        return interfaceId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConnectionPoint)) {
            return false;
        }
        ConnectionPoint cp = (ConnectionPoint) o;
        return Objects.equals(elementId, cp.elementId()) && Objects.equals(interfaceId, cp.interfaceId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(elementId, interfaceId);
    }

    @Override
    public String toString() {
        return elementId + "/" + interfaceId;
    }
}
