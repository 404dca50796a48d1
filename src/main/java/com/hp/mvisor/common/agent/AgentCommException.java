package com.hp.mvisor.common.agent;

import cm.hp.mvisor.common.errors.MvErrorCodes;

/**
 * Thrown when a capture agent cannot be reached. A message-only exception reports the code UNKNOWN.
 */
public class AgentCommException extends Exception {

    private static final long serialVersionUID = 1L;

    private final MvErrorCodes errorCode;

    public AgentCommException(MvErrorCodes errorCode) {
        super(errorCode.getFriendlyMsg());
        this.errorCode = errorCode;
    }

    public AgentCommException(String message) {
        super(message);
        this.errorCode = MvErrorCodes.UNKNOWN;
    }

    public MvErrorCodes getErrorCode() {
        return errorCode;
    }
}
