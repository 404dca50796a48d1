package com.hp.mvisor.common.config;

/**
 * A capture session as listed to clients.
 */
public interface MonitorSession {
}
