package com.hp.mvisor.common.exception.dm;

/**
 * Thrown when a switch speaks an OpenFlow version the capture flows do not support.
 */
public class OFVersionNotSupportedException extends DeviceNotSupportedException {

    private static final long serialVersionUID = 1L;

    public OFVersionNotSupportedException(String message) {
        super(message);
    }
}
