// Stand-in for the controller SDK's NodeListener interface (the SDK is not available here).
package com.hp.sdn.node;

/**
 * Receives node events.
 */
public interface NodeListener {

    void event(NodeEvent event);
}
