package com.hp.mvisor.common.config;

/**
 * A capture session as listed to clients: its configuration and state.
 */
public interface MonitorSession {

    MonitorConfig monitorConfig();

    MonitorState state();
}
