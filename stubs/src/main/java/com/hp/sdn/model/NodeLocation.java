// Stand-in for the controller SDK's NodeLocation type (the SDK is not available here).
package com.hp.sdn.model;

/**
 * Where a node was seen: device, interface and time (milliseconds).
 */
public class NodeLocation {

    private final DeviceId elementId;
    private final InterfaceId interfaceId;
    private final long ts;

    public NodeLocation(DeviceId elementId, InterfaceId interfaceId, long ts) {
        this.elementId = elementId;
        this.interfaceId = interfaceId;
        this.ts = ts;
    }

    public DeviceId elementId() {
        return elementId;
    }

    public InterfaceId interfaceId() {
        return interfaceId;
    }

    public long ts() {
        return ts;
    }

    @Override
    public String toString() {
        return "{NodeLocation: " + elementId + "/" + interfaceId + " @" + ts + "}";
    }
}
