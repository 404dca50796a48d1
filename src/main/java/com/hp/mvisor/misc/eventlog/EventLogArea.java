package com.hp.mvisor.misc.eventlog;

/**
 * Area an event log entry belongs to.
 */
public enum EventLogArea {
    CAPTURING, DESTINATION
}
