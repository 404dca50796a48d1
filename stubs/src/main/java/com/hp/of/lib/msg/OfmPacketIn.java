// Stand-in for the controller SDK's OfmPacketIn message (the SDK is not available here).
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.match.Match;
import com.hp.util.ip.BigPortNumber;

/**
 * A packet-in message: the port the packet came in on and the match fields of the packet.
 */
public class OfmPacketIn extends OpenflowMessage {

    private final BigPortNumber inPort;
    private final Match match;

    public OfmPacketIn(BigPortNumber inPort, ProtocolVersion version, Match match) {
        super(version, MessageType.PACKET_IN);
        this.inPort = inPort;
        this.match = match;
    }

    public BigPortNumber getInPort() {
        return inPort;
    }

    public Match getMatch() {
        return match;
    }

    @Override
    public String toString() {
        return "{OfmPacketIn: " + getVersion() + ", inPort=" + inPort + ", match=" + match + "}";
    }
}
