package com.hp.mvisor.misc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The named loggers of the plug-in, one per area.
 */
public enum MvisorLog {
    MONITOR("mvisor.monitor"),
    ADMIN("mvisor.admin"),
    EVENTLOG("mvisor.eventlog");

    private final Logger logger;

    MvisorLog(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    public Logger getLogger() {
        return logger;
    }
}
