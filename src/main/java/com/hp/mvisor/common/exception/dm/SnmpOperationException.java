package com.hp.mvisor.common.exception.dm;

/**
 * Thrown when an SNMP request to a switch fails.
 */
public class SnmpOperationException extends DeviceNotSupportedException {

    private static final long serialVersionUID = 1L;

    public SnmpOperationException(String message) {
        super(message);
    }
}
