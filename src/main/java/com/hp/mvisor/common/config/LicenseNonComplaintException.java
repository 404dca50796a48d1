package com.hp.mvisor.common.config;

import cm.hp.mvisor.common.errors.MvErrorCodes;

/**
 * Thrown when a capture session is started without a compliant license.
 */
public class LicenseNonComplaintException extends MonitorOperationException {

    private static final long serialVersionUID = 1L;

    public LicenseNonComplaintException(MvErrorCodes errorCode) {
        super(errorCode);
    }
}
