// Stand-in for the controller SDK's ErrorEvent type (the SDK is not available here).
package com.hp.of.ctl;

/**
 * An error the controller reports to a listener.
 */
public class ErrorEvent {

    private final String text;
    private final Throwable cause;

    public ErrorEvent(String text, Throwable cause) {
        this.text = text;
        this.cause = cause;
    }

    public String text() {
        return text;
    }

    public Throwable cause() {
        return cause;
    }

    @Override
    public String toString() {
        return "{ErrorEvent: " + text + (cause == null ? "" : ", cause=" + cause) + "}";
    }
}
