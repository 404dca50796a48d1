package com.hp.mvisor.common.exception.dm;

/**
 * Thrown by the device layer when a switch cannot carry a capture session.
 */
public class DeviceNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeviceNotSupportedException(String message) {
        super(message);
    }
}
