package com.hp.mvisor.misc.endpoint;

/**
 * Classification of an endpoint device.
 */
public interface NodeType {

    NodeVendor vendor();

    NodeOS os();

    NodeClass nodeClass();
}
