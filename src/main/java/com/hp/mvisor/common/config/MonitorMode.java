package com.hp.mvisor.common.config;

/**
 * How a capture session runs: live, on a schedule, or (advanced sessions) with no switch selected.
 */
public enum MonitorMode {
    LIVE, SCHEDULE, NO_SELECTION
}
