// Stand-in for the controller SDK's DataPathInfo type (the SDK is not available here).
package com.hp.of.lib.dt;

import com.hp.util.ip.IpAddress;

/**
 * A connected datapath and the address it connected from.
 */
public class DataPathInfo {

    private final DataPathId dpid;
    private final IpAddress remoteAddress;

    public DataPathInfo(DataPathId dpid, IpAddress remoteAddress) {
        this.dpid = dpid;
        this.remoteAddress = remoteAddress;
    }

    public DataPathId dpid() {
        return dpid;
    }

    public IpAddress remoteAddress() {
        return remoteAddress;
    }

    @Override
    public String toString() {
        return "{DataPathInfo: dpid=" + dpid + ", remote=" + remoteAddress + "}";
    }
}
