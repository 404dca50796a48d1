// Stand-in for the controller SDK's NodeService interface (the SDK is not available here).
package com.hp.sdn.node;

import com.hp.sdn.model.Node;
import com.hp.sdn.model.SegmentId;
import com.hp.util.ip.IpAddress;

import java.util.Iterator;
import java.util.Set;

/**
 * The end nodes the controller knows, and listeners for their changes.
 */
public interface NodeService {

    void addListener(NodeListener listener);

    void removeListener(NodeListener listener);

    Iterator<Node> getNodes();

    /** Returns the nodes with the given IP address. */
    Set<Node> getNodes(IpAddress ip);

    /** Returns the node with the given IP address in the segment, or null. */
    Node getNode(IpAddress ip, SegmentId segmentId);
}
