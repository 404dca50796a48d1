// Stand-in for the controller SDK's OpenFlow MessageType enum (the SDK is not available here).
package com.hp.of.lib.msg;

/**
 * OpenFlow message types.
 */
public enum MessageType {
    PACKET_IN, PORT_STATUS
}
