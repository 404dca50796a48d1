package com.hp.mvisor.misc.endpoint;

/**
 * Classification of an endpoint device by vendor, operating system and class. The class is
 * UNKNOWN when not given.
 */
public class EndpointNodeType implements NodeType {

    private final NodeVendor vendor;
    private final NodeOS os;
    private final NodeClass nodeClass;

    public EndpointNodeType(NodeVendor vendor, NodeOS os) {
        this(vendor, os, NodeClass.UNKNOWN);
    }

    public EndpointNodeType(NodeVendor vendor, NodeOS os, NodeClass nodeClass) {
        this.vendor = vendor;
        this.os = os;
        this.nodeClass = nodeClass;
    }

    @Override
    public NodeVendor vendor() {
        return vendor;
    }

    @Override
    public NodeOS os() {
        return os;
    }

    @Override
    public NodeClass nodeClass() {
        return nodeClass;
    }

    @Override
    public String toString() {
        return "EndpointNodeType[vendor=" + vendor + ", os=" + os + ", class=" + nodeClass + "]";
    }
}
