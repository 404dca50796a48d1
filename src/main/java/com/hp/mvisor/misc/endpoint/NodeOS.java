package com.hp.mvisor.misc.endpoint;

/**
 * Operating system of an endpoint device.
 */
public interface NodeOS {

    String name();
}
