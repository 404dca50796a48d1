package com.hp.mvisor.misc.endpoint;

/**
 * Vendor of an endpoint device.
 */
public enum NodeVendor {
    UNKNOWN, APPLE
}
