package com.hp.mvisor.common.config;

/**
 * State of a capture session, of a device configuration, or of a filter (by name).
 */
public enum MonitorState {
    ACTIVE, PARTIAL, FAILED, INACTIVE, CREATED, SCHEDULED, DISABLED,
    DNS_ERROR, SUCCEEDED, TUNNELDOWN, TUNNELUP
}
