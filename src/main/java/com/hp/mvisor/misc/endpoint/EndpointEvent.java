/*
 * Immutable pair of an endpoint device and the TrackUserEventType behind its update, delivered to
 * EndpointListener callbacks. toString prints the type followed by the device's own toString.
 */
package com.hp.mvisor.misc.endpoint;

import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;

/**
 * An endpoint device was stored or resolved, and why.
 */
public class EndpointEvent {

    private final EndpointDevice endpoint;
    private final TrackUserEventType type;

    public EndpointEvent(EndpointDevice endpoint, TrackUserEventType type) {
        this.endpoint = endpoint;
        this.type = type;
    }

    public EndpointDevice endpoint() {
        return endpoint;
    }

    public TrackUserEventType type() {
        return type;
    }

    @Override
    public String toString() {
        return "EndpointEvent[" + type + ", " + endpoint + "]";
    }
}
