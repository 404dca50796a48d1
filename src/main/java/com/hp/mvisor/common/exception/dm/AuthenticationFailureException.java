package com.hp.mvisor.common.exception.dm;

/**
 * Thrown by the device layer when a switch refuses the controller's credentials.
 */
public class AuthenticationFailureException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailureException(String message) {
        super(message);
    }
}
