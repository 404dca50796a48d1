package com.hp.mvisor.adm.node;

import com.hp.mvisor.misc.endpoint.EndpointEvent;

/**
 * Told when an endpoint is added to or removed from a user.
 */
public interface EndpointListener {

    void endpointAdded(EndpointEvent event);

    void endpointRemoved(EndpointEvent event);
}
