/*
 * Bundles what is needed to deploy capture flows on one switch: the switch address, the sink, the
 * set of filters and whether an active flow already exists. All of these are fixed at
 * construction. A deployment state, CREATED at first, is updated by callers through
 * setDeploymentState. The filter set is kept by reference, so filterRule() returns the caller's
 * own set as a Collection.
 */
package com.hp.mvisor.misc.config;

import java.util.Collection;
import java.util.Set;

import com.hp.mvisor.common.config.DeviceMonitorConfig;
import com.hp.mvisor.common.config.Filter;
import com.hp.mvisor.common.config.MonitorSink;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.util.ip.IpAddress;

/**
 * The capture flows of one session on one switch, with the outcome of deploying them. The
 * deployment state starts as CREATED.
 */
public class RawDeviceMonitorConfig implements DeviceMonitorConfig {

    private final IpAddress tappedDevice;
    private final MonitorSink monitorSink;
    private final Set<Filter> filterRule;
    private final boolean activeFlowExists;
    private MonitorState deploymentState = MonitorState.CREATED;

    public RawDeviceMonitorConfig(IpAddress tappedDevice, MonitorSink monitorSink, Set<Filter> filterRule) {
        // The three-argument form records that no active flow exists.
        this(tappedDevice, monitorSink, filterRule, false);
    }

    public RawDeviceMonitorConfig(IpAddress tappedDevice, MonitorSink monitorSink, Set<Filter> filterRule,
            boolean isActiveFlowExists) {
        this.tappedDevice = tappedDevice;
        this.monitorSink = monitorSink;
        this.filterRule = filterRule;
        this.activeFlowExists = isActiveFlowExists;
    }

    @Override
    public IpAddress tappedDevice() {
        return tappedDevice;
    }

    @Override
    public MonitorSink monitorSink() {
        return monitorSink;
    }

    @Override
    public Collection<Filter> filterRule() {
        return filterRule;
    }

    @Override
    public boolean isActiveFlowExists() {
        return activeFlowExists;
    }

    /**
     * Returns the current MonitorState, which stays CREATED until setDeploymentState is called.
     */
    public MonitorState isDeploymentState() {
        return deploymentState;
    }

    public void setDeploymentState(MonitorState deploymentState) {
        this.deploymentState = deploymentState;
    }

    @Override
    public String toString() {
        // A null filter set prints as 0 filters instead of throwing.
        return "RawDeviceMonitorConfig[device=" + tappedDevice + ", filters="
                + (filterRule == null ? 0 : filterRule.size()) + ", activeFlowExists=" + activeFlowExists
                + ", state=" + deploymentState + "]";
    }
}
