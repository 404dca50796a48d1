// Stand-in for the controller SDK's Application type (the SDK is not available here).
package com.hp.sdn.app;

/**
 * An application installed on the controller and its state.
 */
public class Application {

    /** Life-cycle states of an application. */
    public static enum State {
        INSTALLED, ACTIVE, UNINSTALLING
    }

    private final String id;
    private final State state;

    public Application(String id, State state) {
        this.id = id;
        this.state = state;
    }

    public String id() {
        return id;
    }

    public State state() {
        return state;
    }

    @Override
    public String toString() {
        return "{Application: " + id + " " + state + "}";
    }
}
