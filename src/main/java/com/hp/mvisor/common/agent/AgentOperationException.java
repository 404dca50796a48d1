package com.hp.mvisor.common.agent;

import cm.hp.mvisor.common.errors.MvErrorCodes;

/**
 * Thrown when a capture agent refuses or fails an operation. A message-only exception reports the code UNKNOWN.
 */
public class AgentOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final MvErrorCodes errorCode;

    public AgentOperationException(MvErrorCodes errorCode) {
        super(errorCode.getFriendlyMsg());
        this.errorCode = errorCode;
    }

    public AgentOperationException(String message) {
        super(message);
        this.errorCode = MvErrorCodes.UNKNOWN;
    }

    public MvErrorCodes getErrorCode() {
        return errorCode;
    }
}
