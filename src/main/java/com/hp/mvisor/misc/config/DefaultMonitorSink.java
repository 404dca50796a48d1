/*
 * Immutable capture destination: the sink IP, file, name and type, plus the UDP port returned by
 * tapSrcUdpPort. All are fixed at construction and returned exactly as given.
 */
package com.hp.mvisor.misc.config;

import com.hp.mvisor.common.config.MonitorSink;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.PortNumber;

/**
 * Destination of a capture session. The 4-argument constructor leaves the sink type null.
 */
public class DefaultMonitorSink implements MonitorSink {

    private final PortNumber tapSrcUdpPort;
    private final IpAddress sinkIp;
    private final String sinkFile;
    private final String sinkName;
    private final String sinkType;

    /**
     * Passes null as the type, so sinkType() returns null for sinks built this way and readers
     * must handle that.
     */
    public DefaultMonitorSink(PortNumber udpPort, IpAddress sinkIp, String sinkFile, String sinkName) {
        this(udpPort, sinkIp, sinkFile, sinkName, null);
    }

    /**
     * No argument is checked, so any field may be null.
     */
    public DefaultMonitorSink(PortNumber udpPort, IpAddress sinkIp, String sinkFile, String sinkName,
            String sinkType) {
        this.tapSrcUdpPort = udpPort;
        this.sinkIp = sinkIp;
        this.sinkFile = sinkFile;
        this.sinkName = sinkName;
        this.sinkType = sinkType;
    }

    @Override
    public IpAddress sinkIp() {
        return sinkIp;
    }

    @Override
    public String sinkFile() {
        return sinkFile;
    }

    @Override
    public String sinkName() {
        return sinkName;
    }

    @Override
    public String sinkType() {
        return sinkType;
    }

    @Override
    public PortNumber tapSrcUdpPort() {
        return tapSrcUdpPort;
    }

    @Override
    public String toString() {
        return "DefaultMonitorSink[ip=" + sinkIp + ", file=" + sinkFile + ", name=" + sinkName
                + ", type=" + sinkType + ", udpPort=" + tapSrcUdpPort + "]";
    }
}
