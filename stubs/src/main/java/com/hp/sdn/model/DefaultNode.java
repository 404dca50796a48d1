// Stand-in for the controller SDK's default Node implementation (the SDK is not available here).
package com.hp.sdn.model;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A plain node. The location list holds the current location first.
 */
public class DefaultNode implements Node {

    private final MacAddress mac;
    private final IpAddress ip;
    private final SegmentId segmentId;
    private final List<NodeLocation> locations;
    private final SupplierId supplierId;

    public DefaultNode(MacAddress mac, IpAddress ip, SegmentId segmentId, List<NodeLocation> locations,
                       SupplierId supplierId) {
        this.mac = mac;
        this.ip = ip;
        this.segmentId = segmentId;
        this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
        this.supplierId = supplierId;
    }

    public DefaultNode(MacAddress mac, IpAddress ip, SegmentId segmentId, NodeLocation location,
                       SupplierId supplierId) {
        this(mac, ip, segmentId, Collections.singletonList(location), supplierId);
    }

    @Override
    public MacAddress mac() {
        return mac;
    }

    @Override
    public IpAddress ip() {
        return ip;
    }

    @Override
    public NodeLocation location() {
        return locations.isEmpty() ? null : locations.get(0);
    }

    @Override
    public List<NodeLocation> recentLocations() {
        return locations;
    }

    @Override
    public SegmentId segmentId() {
        return segmentId;
    }

    @Override
    public SupplierId supplierId() {
        return supplierId;
    }

    @Override
    public String toString() {
        return "{Node: mac=" + mac + ", ip=" + ip + ", segment=" + segmentId + ", location=" + location()
                + ", supplier=" + supplierId + "}";
    }
}
