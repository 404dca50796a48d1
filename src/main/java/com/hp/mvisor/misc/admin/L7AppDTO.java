/*
 * Stored form of an application mapping: it adds a storage id to the name, port and protocols set
 * through the parent's protected constructor.
 */
package com.hp.mvisor.misc.admin;

import com.hp.api.Id;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;

/**
 * Stored application: a name mapped to its port and protocols. Needs no translation.
 */
public class L7AppDTO extends DefaultL7App {

    /**
     * Null until setId is called; toString prints it before the parent's fields.
     */
    private Id<L7AppDTO, Long> id;

    public L7AppDTO(String name, PortNumber port, IpProtocol transportProtocol, String networkProtocol) {
        super(name, port, transportProtocol, networkProtocol);
    }

    public Id<L7AppDTO, Long> getId() {
        return id;
    }

    public void setId(Id<L7AppDTO, Long> id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "L7AppDTO[id=" + id + ", " + super.toString() + "]";
    }
}
