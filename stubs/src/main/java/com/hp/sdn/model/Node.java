// Stand-in for the controller SDK's Node interface (the SDK is not available here).
package com.hp.sdn.model;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.List;

/**
 * An end node the controller learned: its addresses, segment and where it was seen.
 */
public interface Node {

    /** The node's MAC address; may be null. */
    MacAddress mac();

    IpAddress ip();

    /** The current location (the first of the recent locations). */
    NodeLocation location();

    /** Recent locations, the current one first and the previous one second. */
    List<NodeLocation> recentLocations();

    SegmentId segmentId();

    /** What learned the node. */
    SupplierId supplierId();
}
