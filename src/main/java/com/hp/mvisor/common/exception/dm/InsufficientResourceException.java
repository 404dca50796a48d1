package com.hp.mvisor.common.exception.dm;

/**
 * Thrown by the device layer when a switch has no room for more capture flows.
 */
public class InsufficientResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public InsufficientResourceException(String message) {
        super(message);
    }
}
