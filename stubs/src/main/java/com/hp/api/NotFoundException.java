// Stand-in for the controller SDK's NotFoundException (the SDK is not available here).
package com.hp.api;

/**
 * Unchecked: something asked for is not there.
 */
public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String msg) {
        super(msg);
    }
}
