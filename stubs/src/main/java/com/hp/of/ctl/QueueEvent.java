// Stand-in for the controller SDK's QueueEvent type (the SDK is not available here).
package com.hp.of.ctl;

import com.hp.of.lib.dt.DataPathId;

/**
 * An event about a datapath's message queue.
 */
public class QueueEvent {

    private final DataPathId dpid;

    public QueueEvent(DataPathId dpid) {
        this.dpid = dpid;
    }

    public DataPathId dpid() {
        return dpid;
    }

    @Override
    public String toString() {
        return "{QueueEvent: dpid=" + dpid + "}";
    }
}
