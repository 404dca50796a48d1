// Stand-in for the controller SDK's DhcpOption (the SDK is not available here).
package com.hp.util.pkt;

import java.util.Arrays;

/**
 * One DHCP option. A parameter request list (PARAM_REQ) carries the requested codes; a
 * message-type option (MSG_TYPE) carries the message type.
 */
public class DhcpOption {

    /** DHCP message types (RFC 2132, option 53). */
    public static enum MessageType {
        REQ, ACK
    }

    /** Option codes (RFC 2132 numbers). */
    public static enum Code {
        SUBNET_MASK(1), ROUTER(3), DOMAIN_SERVER(6), DOMAIN_NAME(15), MTU_INTERFACE(26),
        BROADCAST_ADDR(28), ROUTER_DISCO(31), STATIC_ROUTE(33), VENDOR_SPECIFIC(43),
        NETBIOS_NAME_SVR(44), NETBIOS_NODE_TYPE(46), NETBIOS_SCOPE(47), ADDR_LEASE_TIME(51),
        MSG_TYPE(53), PARAM_REQ(55), RENEWAL_TIME(58), REBINDING_TIME(59), VENDOR_CLASS_ID(60),
        DOMAIN_SERACH(119), CLASSLESS_STATIC_ROUTE(121), RESERVED_252(252), RESERVED_END(255);

        private final int code;

        Code(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    private final Code code;
    private final Code[] requested;
    private final MessageType msgType;

    /**
     * An option with this code; for PARAM_REQ, the requested codes in the client's order
     * (duplicates kept).
     */
    public DhcpOption(Code code, Code... requested) {
        this.code = code;
        this.requested = code == Code.PARAM_REQ ? requested.clone() : null;
        this.msgType = null;
    }

    /** A MSG_TYPE option. */
    public DhcpOption(MessageType msgType) {
        this.code = Code.MSG_TYPE;
        this.requested = null;
        this.msgType = msgType;
    }

    public Code code() {
        return code;
    }

    /** The requested codes of a PARAM_REQ option; null for other options. */
    public Code[] codes() {
        return requested == null ? null : requested.clone();
    }

    /** The message type of a MSG_TYPE option; null for other options. */
    public MessageType msgType() {
        return msgType;
    }

    @Override
    public String toString() {
        String v = requested != null ? Arrays.toString(requested) : msgType != null ? msgType.name() : "";
        return code + "(" + code.code() + ")" + (v.isEmpty() ? "" : "=" + v);
    }
}
