// Stand-in for the controller SDK's Protocol type, a decoded packet layer (the SDK is not available here).
package com.hp.util.pkt;

/**
 * One decoded layer of a packet.
 */
public interface Protocol {

    /** Which layer this is. */
    ProtocolId id();
}
