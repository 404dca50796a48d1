// Stand-in for the controller SDK's QueueEvent type (the SDK is not available here).
package com.hp.of.ctl;

/**
 * An event about a datapath's message queue.
 */
public class QueueEvent {
}
