// Stand-in for the controller SDK's Dhcp packet layer (the SDK is not available here).
package com.hp.util.pkt;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.EnumMap;

/**
 * A decoded DHCP message: op code, client hardware address, "your" address and options.
 */
public class Dhcp implements Protocol {

    /** BOOTP op codes (RFC 2131). */
    public static enum OpCode {
        BOOT_REQ, BOOT_REPLY
    }

    private final OpCode opCode;
    private final MacAddress clientHwAddr;
    private final IpAddress yourAddr;
    private final EnumMap<DhcpOption.Code, DhcpOption> options = new EnumMap<>(DhcpOption.Code.class);

    /**
     * A DHCP message; a null yourAddr means 0.0.0.0. The message type is given as a
     * {@code new DhcpOption(MessageType)} option.
     */
    public Dhcp(OpCode opCode, MacAddress clientHwAddr, IpAddress yourAddr, DhcpOption... options) {
        this.opCode = opCode;
        this.clientHwAddr = clientHwAddr;
        this.yourAddr = yourAddr == null ? IpAddress.UNDETERMINED_IPv4 : yourAddr;
        for (DhcpOption o : options) {
            this.options.put(o.code(), o);
        }
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.DHCP;
    }

    public OpCode opCode() {
        return opCode;
    }

    /** The type from the MSG_TYPE option; null when the message has none. */
    public DhcpOption.MessageType msgType() {
        DhcpOption o = options.get(DhcpOption.Code.MSG_TYPE);
        return o == null ? null : o.msgType();
    }

    public MacAddress clientHwAddr() {
        return clientHwAddr;
    }

    public IpAddress yourAddr() {
        return yourAddr;
    }

    /** A copy of the options, by code. */
    public EnumMap<DhcpOption.Code, DhcpOption> options() {
        return new EnumMap<>(options);
    }

    public String toDebugString() {
        return "DHCP op=" + opCode + " type=" + msgType() + " chaddr=" + clientHwAddr
                + " yiaddr=" + yourAddr + " options=" + options.values();
    }

    @Override
    public String toString() {
        return "Dhcp[" + opCode + ", " + msgType() + ", " + clientHwAddr + "]";
    }
}
