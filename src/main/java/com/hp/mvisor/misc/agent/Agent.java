package com.hp.mvisor.misc.agent;

import com.hp.util.ip.IpAddress;

/**
 * A capture agent: the host that receives a session's copied traffic and writes it to files.
 */
public interface Agent {

    IpAddress ip();
}
