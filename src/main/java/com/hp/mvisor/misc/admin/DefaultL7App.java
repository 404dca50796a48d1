/*
 * Holds one application to capture, with every field fixed at construction. The name constructor
 * gives port 0 and no protocols, and sets the translation flag for any name except ALL. The port
 * constructors always clear that flag. Subclasses use the protected four-argument constructor to
 * carry a name together with a known port and protocols.
 */
package com.hp.mvisor.misc.admin;

import com.hp.mvisor.common.admin.L7App;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;

/**
 * An application either by name, to be translated through the admin service, or by port and
 * protocols. The name "ALL" stands for all traffic (port 0) and needs no translation.
 */
public class DefaultL7App implements L7App {

    /**
     * Compared with equalsIgnoreCase, so "all" and "All" also skip translation.
     */
    public static final String ALL = "ALL";

    private final String name;
    private final PortNumber port;
    private final IpProtocol transportProtocol;
    private final String networkProtocol;
    private final boolean requiresTranslation;

    /**
     * Example: new DefaultL7App("http") gives port 0, null protocols and requiresTranslation true,
     * while "all" gives false. A null name also gives true, since ALL.equalsIgnoreCase(null) is
     * false.
     */
    public DefaultL7App(String name) {
        this.name = name;
        this.port = PortNumber.valueOf(0);
        this.transportProtocol = null;
        this.networkProtocol = null;
        this.requiresTranslation = !ALL.equalsIgnoreCase(name);
    }

    /**
     * Leaves the name null and needs no translation, because port and protocols are given
     * directly.
     */
    public DefaultL7App(PortNumber port, IpProtocol transportProtocol, String networkProtocol) {
        this(null, port, transportProtocol, networkProtocol);
    }

    protected DefaultL7App(String name, PortNumber port, IpProtocol transportProtocol, String networkProtocol) {
        this.name = name;
        this.port = port;
        this.transportProtocol = transportProtocol;
        this.networkProtocol = networkProtocol;
        // Set to false whatever name is passed, so a subclass that carries a name is never
        // translated again.
        this.requiresTranslation = false;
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
        return requiresTranslation;
    }

    @Override
    public String toString() {
        return "DefaultL7App[name=" + name + ", port=" + port + ", transport=" + transportProtocol
                + ", network=" + networkProtocol + "]";
    }
}
