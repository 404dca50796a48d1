package com.hp.mvisor.common.config;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.PortNumber;

/**
 * Destination of captured traffic: the agent host, its capture file and the UDP source port the
 * session's copies use.
 */
public interface MonitorSink {

    IpAddress sinkIp();

    String sinkFile();

    String sinkName();

    /**
     * "Yes" when the destination is an agent managed by the controller.
     */
    String sinkType();

    PortNumber tapSrcUdpPort();
}
