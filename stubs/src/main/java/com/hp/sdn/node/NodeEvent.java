// Stand-in for the controller SDK's NodeEvent type (the SDK is not available here).
package com.hp.sdn.node;

import com.hp.sdn.model.Node;

/**
 * A node was added, removed or updated.
 */
public class NodeEvent {

    /** What happened to the node. */
    public static enum Type {
        NODE_ADDED, NODE_REMOVED, NODE_UPDATED
    }

    private final Type type;
    private final Node subject;

    public NodeEvent(Type type, Node subject) {
        this.type = type;
        this.subject = subject;
    }

    public Type type() {
        return type;
    }

    public Node subject() {
        return subject;
    }

    @Override
    public String toString() {
        return "{NodeEvent: " + type + " " + subject + "}";
    }
}
