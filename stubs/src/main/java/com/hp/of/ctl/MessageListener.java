// Stand-in for the controller SDK's MessageListener interface (the SDK is not available here).
package com.hp.of.ctl;

/**
 * Receives the OpenFlow messages it registered for.
 */
public interface MessageListener {

    void event(MessageEvent event);
}
