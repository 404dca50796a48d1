// Stand-in for the controller SDK's ProtocolId enum (the SDK is not available here).
package com.hp.util.pkt;

/**
 * The protocol layers a decoded packet can hold.
 */
public enum ProtocolId {
    ETHERNET, DHCP
}
