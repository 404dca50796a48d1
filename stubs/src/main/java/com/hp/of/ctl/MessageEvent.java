// Stand-in for the controller SDK's MessageEvent type (the SDK is not available here).
package com.hp.of.ctl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OpenflowMessage;

/**
 * An OpenFlow message received from a datapath.
 */
public class MessageEvent {

    private final DataPathId dpid;
    private final OpenflowMessage msg;

    public MessageEvent(DataPathId dpid, OpenflowMessage msg) {
        this.dpid = dpid;
        this.msg = msg;
    }

    public DataPathId dpid() {
        return dpid;
    }

    public OpenflowMessage msg() {
        return msg;
    }

    @Override
    public String toString() {
        return "{MessageEvent: dpid=" + dpid + ", msg=" + msg + "}";
    }
}
