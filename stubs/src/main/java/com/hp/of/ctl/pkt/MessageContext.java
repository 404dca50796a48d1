// Stand-in for the controller SDK's MessageContext type (the SDK is not available here).
package com.hp.of.ctl.pkt;

import com.hp.of.ctl.MessageEvent;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.util.pkt.Packet;

/**
 * A packet-in handed to the packet listeners, with the event it came in and its decoded packet.
 */
public class MessageContext {

    private final OfmPacketIn packetIn;
    private final MessageEvent srcEvent;
    private final Packet decodedPacket;

    public MessageContext(OfmPacketIn packetIn, MessageEvent srcEvent, Packet decodedPacket) {
        this.packetIn = packetIn;
        this.srcEvent = srcEvent;
        this.decodedPacket = decodedPacket;
    }

    public OfmPacketIn getPacketIn() {
        return packetIn;
    }

    public MessageEvent srcEvent() {
        return srcEvent;
    }

    public Packet decodedPacket() {
        return decodedPacket;
    }

    @Override
    public String toString() {
        return "{MessageContext: " + srcEvent + ", packetIn=" + packetIn + "}";
    }
}
