/*
 * Mutable stored row of one capture flow. It holds the owning session config, the target switch,
 * the match fields (MACs, IPs with masks, protocol, ports, in-port), the priority, the tunnel
 * port, the packet count and a status text. Identity follows the stored id: equals and hashCode
 * both key on it, and both fall back to object identity while the id is null. copy() hands out an
 * independent row object whose field reassignments do not reach the original.
 */
package com.hp.mvisor.misc.config;

import com.hp.api.Id;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * Stored row of the filter table: one capture flow of a session on a switch, with its status.
 * Priority 30500 marks a forward flow and 30501 a reverse one. Two rows are equal when they
 * have the same id; a row without an id equals only itself.
 */
public class FiltersDTO implements Cloneable {

    /**
     * Null until set; while null, hashCode is the identity hash, and it switches to id.hashCode()
     * once setId runs. So set the id before putting the row in a hash-based set or map key, or it
     * will no longer be found.
     */
    private Id<FiltersDTO, Long> id;
    private DefaultMonitorConfig tapConfig;
    private String status;
    private IpAddress targetSwitch;
    private String dpid;
    private MacAddress macKey;
    private MacAddress srcMac;
    private MacAddress dstMac;
    private IpAddress srcIp;
    private IpAddress dstIp;
    private String srcIpMask;
    private String dstIpMask;
    private String ipProtocol;
    private BigPortNumber srcPort;
    private BigPortNumber dstPort;
    private BigPortNumber inPort;
    private int priority;
    private String timeStamp;
    private long tunnelIndex;
    /**
     * Primitive, so a row whose count was never filled in reads 0 packets.
     */
    private long packetCount;

    public FiltersDTO() {
    }

    public Id<FiltersDTO, Long> getId() {
        return id;
    }

    public void setId(Id<FiltersDTO, Long> id) {
        this.id = id;
    }

    public DefaultMonitorConfig getTapConfig() {
        return tapConfig;
    }

    public void setTapConfig(DefaultMonitorConfig tapConfig) {
        this.tapConfig = tapConfig;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public IpAddress getTargetSwitch() {
        return targetSwitch;
    }

    public void setTargetSwitch(IpAddress targetSwitch) {
        this.targetSwitch = targetSwitch;
    }

    /**
     * Fingerprint of the device the flow's endpoint is attached to.
     */
    public String getDpid() {
        return dpid;
    }

    public void setDpid(String dpid) {
        this.dpid = dpid;
    }

    /**
     * MAC of the endpoint the row belongs to.
     */
    public MacAddress getMacKey() {
        return macKey;
    }

    public void setMacKey(MacAddress macKey) {
        this.macKey = macKey;
    }

    public MacAddress getSrcMac() {
        return srcMac;
    }

    public void setSrcMac(MacAddress srcMac) {
        this.srcMac = srcMac;
    }

    public MacAddress getDstMac() {
        return dstMac;
    }

    public void setDstMac(MacAddress dstMac) {
        this.dstMac = dstMac;
    }

    public IpAddress getSrcIp() {
        return srcIp;
    }

    public void setSrcIp(IpAddress srcIp) {
        this.srcIp = srcIp;
    }

    public IpAddress getDstIp() {
        return dstIp;
    }

    public void setDstIp(IpAddress dstIp) {
        this.dstIp = dstIp;
    }

    public String getSrcIpMask() {
        return srcIpMask;
    }

    public void setSrcIpMask(String srcIpMask) {
        this.srcIpMask = srcIpMask;
    }

    public String getDstIpMask() {
        return dstIpMask;
    }

    public void setDstIpMask(String dstIpMask) {
        this.dstIpMask = dstIpMask;
    }

    /**
     * "tcp", "udp" or "ALL".
     */
    public String getIpProtocol() {
        return ipProtocol;
    }

    public void setIpProtocol(String ipProtocol) {
        this.ipProtocol = ipProtocol;
    }

    public BigPortNumber getSrcPort() {
        return srcPort;
    }

    public void setSrcPort(BigPortNumber srcPort) {
        this.srcPort = srcPort;
    }

    public BigPortNumber getDstPort() {
        return dstPort;
    }

    public void setDstPort(BigPortNumber dstPort) {
        this.dstPort = dstPort;
    }

    public BigPortNumber getInPort() {
        return inPort;
    }

    public void setInPort(BigPortNumber inPort) {
        this.inPort = inPort;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Switch port of the tunnel carrying the flow's copies; 0 when not deployed.
     */
    public long getTunnelIndex() {
        return tunnelIndex;
    }

    public void setTunnelIndex(long tunnelIndex) {
        this.tunnelIndex = tunnelIndex;
    }

    public long getPacketCount() {
        return packetCount;
    }

    public void setPacketCount(long packetCount) {
        this.packetCount = packetCount;
    }

    /** A copy of this row, as a store hands out rows: changes to it stay off the stored row. */
    public FiltersDTO copy() {
        // Object.clone is shallow. Reassigning a field on the copy leaves the original alone, but
        // the referenced objects (config, addresses, ports, id) are shared by both rows.
        try {
            return (FiltersDTO) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen in practice because the class implements Cloneable; it is wrapped
            // unchecked so callers of copy() need no try block.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A row without an id never equals another object, not even another id-less row, which
        // matches the identity fallback in hashCode. The instanceof test also rejects null.
        if (!(o instanceof FiltersDTO) || id == null) {
            return false;
        }
        // Only ids are compared. Example: two rows with id 7, one with status "up" and one with
        // status "down", are equal, so a copy() stays equal to the stored row after edits.
        return id.equals(((FiltersDTO) o).id);
    }

    @Override
    public int hashCode() {
        // Keeps the equals contract: equal ids give equal hashes, and an id-less row uses its
        // identity hash.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        // Prints the session by id and leaves out masks, in-port, dpid, packet count and
        // timestamp.
        return "FiltersDTO[id=" + id + ", session=" + (tapConfig == null ? null : tapConfig.getId())
                + ", switch=" + targetSwitch + ", status=" + status + ", macKey=" + macKey
                + ", srcMac=" + srcMac + ", dstMac=" + dstMac + ", srcIp=" + srcIp + ", dstIp=" + dstIp
                + ", proto=" + ipProtocol + ", srcPort=" + srcPort + ", dstPort=" + dstPort
                + ", priority=" + priority + ", tunnel=" + tunnelIndex + "]";
    }
}
