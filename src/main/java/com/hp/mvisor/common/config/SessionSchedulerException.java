package com.hp.mvisor.common.config;

/**
 * Thrown when a capture session cannot be scheduled, unscheduled or queried in the scheduler.
 */
public class SessionSchedulerException extends Exception {

    private static final long serialVersionUID = 1L;

    public SessionSchedulerException(String message) {
        super(message);
    }
}
