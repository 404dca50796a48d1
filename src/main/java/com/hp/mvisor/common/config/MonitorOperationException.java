package com.hp.mvisor.common.config;

import cm.hp.mvisor.common.errors.MvErrorCodes;

/**
 * Thrown when an operation on a capture session fails. When built from an error code, the
 * message is the code's friendly message.
 */
public class MonitorOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final MvErrorCodes errorCode;

    public MonitorOperationException() {
        super();
        this.errorCode = null;
    }

    public MonitorOperationException(String message) {
        super(message);
        this.errorCode = null;
    }

    public MonitorOperationException(MvErrorCodes errorCode) {
        super(errorCode.getFriendlyMsg());
        this.errorCode = errorCode;
    }

    /**
     * The code this exception was built from, or null when it was built from a message.
     */
    public MvErrorCodes getErrorCode() {
        return errorCode;
    }
}
