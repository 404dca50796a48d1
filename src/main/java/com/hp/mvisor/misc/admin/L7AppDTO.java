package com.hp.mvisor.misc.admin;

import com.hp.api.Id;
import com.hp.mvisor.common.admin.L7App;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;

/**
 * Stored application: a name mapped to its port and protocols. Needs no translation.
 */
public class L7AppDTO implements L7App {

    private Id<L7AppDTO, Long> id;
    private final String name;
    private final PortNumber port;
    private final IpProtocol transportProtocol;
    private final String networkProtocol;

    public L7AppDTO(String name, PortNumber port, IpProtocol transportProtocol, String networkProtocol) {
        this.name = name;
        this.port = port;
        this.transportProtocol = transportProtocol;
        this.networkProtocol = networkProtocol;
    }

    public Id<L7AppDTO, Long> getId() {
        return id;
    }

    public void setId(Id<L7AppDTO, Long> id) {
        this.id = id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public PortNumber port() {
        return port;
    }

    @Override
    public IpProtocol transportProtocol() {
        return transportProtocol;
    }

    @Override
    public String networkProtocol() {
        return networkProtocol;
    }

    @Override
    public boolean requiresTranslation() {
        return false;
    }

    @Override
    public String toString() {
        return "L7AppDTO[id=" + id + ", name=" + name + ", port=" + port + ", transport="
                + transportProtocol + ", network=" + networkProtocol + "]";
    }
}
