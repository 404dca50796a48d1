package com.hp.mvisor.common.dm;

import com.hp.util.ip.IpAddress;

/**
 * A switch as the device layer knows it: name (model), management IP and how it copies
 * captured traffic.
 */
public class Device {

    private final String name;
    private final IpAddress ip;
    private final CopyMechanism copyMechanism;

    public Device(String name, IpAddress ip, CopyMechanism copyMechanism) {
        this.name = name;
        this.ip = ip;
        this.copyMechanism = copyMechanism;
    }

    public String name() {
        return name;
    }

    public IpAddress ip() {
        return ip;
    }

    public CopyMechanism getCopyMechanism() {
        return copyMechanism;
    }

    @Override
    public String toString() {
        return "Device[name=" + name + ", ip=" + ip + ", copy=" + copyMechanism + "]";
    }
}
