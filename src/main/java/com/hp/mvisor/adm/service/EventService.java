/*
 * Offers two ways to post one entry to the event log: a plain message, or one that also carries a
 * capture's name, state, and failed and succeeded counts.
 */
package com.hp.mvisor.adm.service;

import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;

/**
 * The event log shown to the operator.
 */
public interface EventService {

    void postEventLog(String message, EventLogSeverity severity, EventLogArea area);

    void postEventLog(String message, EventLogSeverity severity, EventLogArea area,
            String captureName, MonitorState state, int failCount, int successCount);
}
