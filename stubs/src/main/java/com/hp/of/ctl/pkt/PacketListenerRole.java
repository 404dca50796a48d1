// Stand-in for the controller SDK's PacketListenerRole enum (the SDK is not available here).
package com.hp.of.ctl.pkt;

/**
 * The part a packet listener plays.
 */
public enum PacketListenerRole {
    OBSERVER
}
