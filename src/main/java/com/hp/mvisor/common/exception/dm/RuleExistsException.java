package com.hp.mvisor.common.exception.dm;

/**
 * Thrown when a switch already holds a capture rule for the same match.
 */
public class RuleExistsException extends InsufficientResourceException {

    private static final long serialVersionUID = 1L;

    public RuleExistsException(String message) {
        super(message);
    }
}
