package com.hp.mvisor.adm.service.impl;

import com.hp.mvisor.adm.service.EventService;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * Declarative Services component keeping the event log: each entry is written to the event log
 * logger at its severity and kept in memory, oldest first, so it can be read back.
 */
@Component(immediate = true)
@Service
public class EventManager implements EventService {

    private static final Logger log = MvisorLog.EVENTLOG.getLogger();

    private final List<String> entries = new ArrayList<>();

    @Activate
    void activate() {
        log.info("EventService provider activated...");
    }

    @Deactivate
    void deactivate() {
        log.info("EventService provider deactivated....");
    }

    @Override
    public void postEventLog(String message, EventLogSeverity severity, EventLogArea area) {
        post(severity, area + ": " + message);
    }

    @Override
    public void postEventLog(String message, EventLogSeverity severity, EventLogArea area,
            String captureName, MonitorState state, int failCount, int successCount) {
        post(severity, area + ": " + message + " [capture=" + captureName + ", state=" + state
                + ", failed=" + failCount + ", succeeded=" + successCount + "]");
    }

    /**
     * The entries posted so far, each as "SEVERITY AREA: message", oldest first.
     */
    public List<String> getEventLog() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }

    private void post(EventLogSeverity severity, String entry) {
        switch (severity) {
        case ERROR:
            log.error(entry);
            break;
        case WARN:
            log.warn(entry);
            break;
        default:
            log.info(entry);
            break;
        }
        synchronized (entries) {
            entries.add(severity + " " + entry);
        }
    }
}
