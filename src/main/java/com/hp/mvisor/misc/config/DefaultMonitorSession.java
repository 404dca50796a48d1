/*
 * Pairs a session configuration with a state given at construction. Both fields are final, so this
 * state does not follow later changes to the config's own state.
 */
package com.hp.mvisor.misc.config;

import com.hp.mvisor.common.config.MonitorSession;
import com.hp.mvisor.common.config.MonitorState;

/**
 * A capture session and the state it was listed with.
 */
public class DefaultMonitorSession implements MonitorSession {

    private final DefaultMonitorConfig monitorConfig;
    private final MonitorState state;

    public DefaultMonitorSession(DefaultMonitorConfig monitorConfig, MonitorState state) {
        this.monitorConfig = monitorConfig;
        this.state = state;
    }

    @Override
    public String toString() {
        return "DefaultMonitorSession[" + monitorConfig + ", state=" + state + "]";
    }
}
