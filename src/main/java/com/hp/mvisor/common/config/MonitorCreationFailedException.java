package com.hp.mvisor.common.config;

/**
 * Thrown when a valid capture session cannot be created.
 */
public class MonitorCreationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public MonitorCreationFailedException(String message) {
        super(message);
    }
}
