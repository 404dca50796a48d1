package com.hp.mvisor.misc.eventlog;

/**
 * Severity of an event log entry.
 */
public enum EventLogSeverity {
    INFO, WARN, ERROR
}
