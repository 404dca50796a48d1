package com.hp.mvisor.common.config;

import java.util.Collection;

import com.hp.util.ip.IpAddress;

/**
 * The capture flows of one session on one switch, as handed to the device layer.
 */
public interface DeviceMonitorConfig {

    /**
     * IP of the switch the flows go on.
     */
    IpAddress tappedDevice();

    MonitorSink monitorSink();

    Collection<Filter> filterRule();

    /**
     * True when other flows of the session stay on the switch, so its tunnel must be kept.
     */
    boolean isActiveFlowExists();
}
