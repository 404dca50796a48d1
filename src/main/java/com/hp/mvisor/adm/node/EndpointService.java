/*
 * Lets callers keep the controller's set of endpoint devices current and find one by its MAC
 * address; the contract leaves duplicates and misses undefined.
 */
package com.hp.mvisor.adm.node;

import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.util.ip.MacAddress;

import java.util.List;

/**
 * The endpoint devices known to the controller.
 */
public interface EndpointService {

    void add(EndpointDevice device);

    void remove(EndpointDevice device);

    List<EndpointDevice> get();

    EndpointDevice getEndpointDevice(MacAddress mac);
}
