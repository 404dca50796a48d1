// Stand-in for the controller SDK's OpenflowMessage base type (the SDK is not available here).
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

/**
 * An OpenFlow message: its protocol version and type.
 */
public abstract class OpenflowMessage {

    private final ProtocolVersion version;
    private final MessageType type;

    protected OpenflowMessage(ProtocolVersion version, MessageType type) {
        this.version = version;
        this.type = type;
    }

    public ProtocolVersion getVersion() {
        return version;
    }

    public MessageType getType() {
        return type;
    }
}
