package com.hp.mvisor.common.admin;

import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;

/**
 * An application to capture. An application known only by name needs translation into its port
 * and protocols; port 0 means all traffic.
 */
public interface L7App {

    String name();

    PortNumber port();

    IpProtocol transportProtocol();

    String networkProtocol();

    boolean requiresTranslation();
}
