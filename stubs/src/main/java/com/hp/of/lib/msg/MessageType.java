// Stand-in for the controller SDK's OpenFlow MessageType enum (the SDK is not available here).
package com.hp.of.lib.msg;

/**
 * OpenFlow message types.
 */
public enum MessageType {
    HELLO, ERROR, ECHO_REQUEST, ECHO_REPLY, FEATURES_REPLY, PACKET_IN, FLOW_REMOVED, PORT_STATUS,
    PACKET_OUT, FLOW_MOD
}
