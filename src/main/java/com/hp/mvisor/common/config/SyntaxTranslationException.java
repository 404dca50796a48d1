package com.hp.mvisor.common.config;

import cm.hp.mvisor.common.errors.MvErrorCodes;

/**
 * Thrown when a session's abstract terms (such as an application name) cannot be translated
 * into flow match fields. The message is the error code's friendly message.
 */
public class SyntaxTranslationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final MvErrorCodes errorCode;

    public SyntaxTranslationException(MvErrorCodes errorCode) {
        super(errorCode.getFriendlyMsg());
        this.errorCode = errorCode;
    }

    public MvErrorCodes getErrorCode() {
        return errorCode;
    }
}
