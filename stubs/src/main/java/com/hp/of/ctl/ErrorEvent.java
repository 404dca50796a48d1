// Stand-in for the controller SDK's ErrorEvent type (the SDK is not available here).
package com.hp.of.ctl;

/**
 * An error the controller reports to a listener.
 */
public class ErrorEvent {
}
