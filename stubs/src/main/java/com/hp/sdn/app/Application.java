// Stand-in for the controller SDK's Application type (the SDK is not available here).
package com.hp.sdn.app;

/**
 * An application installed on the controller; only its states are used.
 */
public class Application {

    /** Life-cycle states of an application. */
    public static enum State {
        ACTIVE, UNINSTALLING
    }
}
