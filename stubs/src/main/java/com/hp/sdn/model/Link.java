// Stand-in for the controller SDK's Link type (the SDK is not available here).
package com.hp.sdn.model;

import java.util.Objects;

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
    public boolean equals(Object o) {
        return o instanceof Link && Objects.equals(src, ((Link) o).src) && Objects.equals(dst, ((Link) o).dst);
    }

    @Override
    public int hashCode() {
        return Objects.hash(src, dst);
    }

    @Override
    public String toString() {
        return "{Link: " + src + " -> " + dst + "}";
    }
}
