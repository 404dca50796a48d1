package com.hp.mvisor.common.exception.dm;

/**
 * Thrown when a switch does not answer an SNMP request in time.
 */
public class SnmpTimeOutException extends DeviceNotSupportedException {

    private static final long serialVersionUID = 1L;

    public SnmpTimeOutException(String message) {
        super(message);
    }
}
