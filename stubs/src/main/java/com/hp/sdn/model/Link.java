// Stand-in for the controller SDK's Link type (the SDK is not available here).
package com.hp.sdn.model;

/**
 * A link between two connection points.
 */
public class Link {

    private final ConnectionPoint src;
    private final ConnectionPoint dst;

    public Link(ConnectionPoint src, ConnectionPoint dst) {
        this.src = src;
        this.dst = dst;
    }

    public ConnectionPoint src() {
        return src;
    }

    public ConnectionPoint dst() {
        return dst;
    }

    @Override
    public String toString() {
        return "{Link: " + src + " -> " + dst + "}";
    }
}
