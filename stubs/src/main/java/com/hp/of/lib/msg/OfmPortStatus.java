// Stand-in for the controller SDK's OfmPortStatus message (the SDK is not available here).
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

/**
 * A port-status message: what happened to which port. Sent as OpenFlow 1.3.
 */
public class OfmPortStatus extends OpenflowMessage {

    private final PortReason reason;
    private final Port port;

    public OfmPortStatus(PortReason reason, Port port) {
        super(ProtocolVersion.V_1_3, MessageType.PORT_STATUS);
        this.reason = reason;
        this.port = port;
    }

    public PortReason getReason() {
        return reason;
    }

    public Port getPort() {
        return port;
    }

    @Override
    public String toString() {
        return "{OfmPortStatus: " + reason + ", port=" + port + "}";
    }
}
