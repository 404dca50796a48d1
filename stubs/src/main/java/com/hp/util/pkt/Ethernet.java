// Stand-in for the controller SDK's Ethernet packet layer (the SDK is not available here).
package com.hp.util.pkt;

import com.hp.util.ip.MacAddress;

/**
 * An Ethernet header: source and destination MAC and the 802.1Q VLAN id (0 when untagged).
 */
public class Ethernet implements Protocol {

    private final MacAddress srcAddr;
    private final MacAddress dstAddr;
    private final int vlanId;

    public Ethernet(MacAddress srcAddr, MacAddress dstAddr, int vlanId) {
        this.srcAddr = srcAddr;
        this.dstAddr = dstAddr;
        this.vlanId = vlanId;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.ETHERNET;
    }

    /** The VLAN tag; 0 when the frame is untagged. */
    public int vlanId() {
        return vlanId;
    }

    @Override
    public String toString() {
        return "Ethernet[" + srcAddr + " > " + dstAddr + ", vlan " + vlanId + "]";
    }
}
