package com.hp.mvisor.common.config;

import cm.hp.mvisor.common.errors.MvErrorCodes;

/**
 * Thrown when a session's abstract terms (such as an application name) cannot be translated
 * into flow match fields. When built from an error code, the message is the code's friendly
 * message.
 */
public class SyntaxTranslationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final MvErrorCodes errorCode;

    public SyntaxTranslationException(String message) {
        super(message);
        this.errorCode = null;
    }

    public SyntaxTranslationException(MvErrorCodes errorCode) {
        super(errorCode == null ? null : errorCode.getFriendlyMsg());
        this.errorCode = errorCode;
    }

    public MvErrorCodes getErrorCode() {
        return errorCode;
    }
}
