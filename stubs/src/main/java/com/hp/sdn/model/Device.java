// Stand-in for the controller SDK's Device model type (the SDK is not available here).
package com.hp.sdn.model;

import com.hp.of.lib.dt.DataPathId;

/**
 * A network device and the datapath it runs.
 */
public class Device {

    private final DeviceId id;
    private final DataPathId dpid;

    public Device(DeviceId id, DataPathId dpid) {
        this.id = id;
        this.dpid = dpid;
    }

    public DeviceId id() {
        return id;
    }

    public DataPathId dpid() {
        return dpid;
    }

    @Override
    public String toString() {
        return "{Device: " + id + ", dpid=" + dpid + "}";
    }
}
