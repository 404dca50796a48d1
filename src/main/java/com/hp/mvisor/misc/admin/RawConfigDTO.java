/*
 * Mutable holder of capture match fields, read and written through accessor pairs named after each
 * field. Every field except the switch list starts null, and toString prints each IP joined to its
 * mask with a slash. The switch list starts empty and can be replaced through either of two
 * setters that behave the same.
 */
package com.hp.mvisor.misc.admin;

import java.util.ArrayList;
import java.util.List;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;

/**
 * Raw match fields of a capture: the switches it is on, MACs (as text), IPs, masks, protocol
 * and ports, and the VLAN. Also used to name the switch and endpoint an operation targets.
 */
public class RawConfigDTO {

    /**
     * The getter returns this list itself, so a caller that adds to it changes this object. Either
     * setter can replace it, including with null.
     */
    private List<IpAddress> switchIp = new ArrayList<>();
    private String srcMac;
    private String dstMac;
    private String protocol;
    private PortNumber srcPort;
    private PortNumber dstPort;
    private IpAddress srcIp;
    private IpAddress dstIp;
    /**
     * The masks are kept as text, separate from the IpAddress values. A null mask prints as
     * "/null" after the IP in toString.
     */
    private String srcIpMask;
    private String dstIpMask;
    /**
     * The only field whose accessors use the get/set prefix.
     */
    private VlanId vlan;

    public RawConfigDTO() {
    }

    public List<IpAddress> switchIp() {
        return switchIp;
    }

    /**
     * Same effect as setSwitchIp: both store the given list without copying it.
     */
    public void switchIp(List<IpAddress> switchIp) {
        this.switchIp = switchIp;
    }

    /**
     * Same effect as switchIp(List).
     */
    public void setSwitchIp(List<IpAddress> switchIp) {
        this.switchIp = switchIp;
    }

    public String srcMac() {
        return srcMac;
    }

    public void srcMac(String srcMac) {
        this.srcMac = srcMac;
    }

    public String dstMac() {
        return dstMac;
    }

    public void dstMac(String dstMac) {
        this.dstMac = dstMac;
    }

    /**
     * "tcp", "udp" or "ALL".
     */
    public String protocol() {
        return protocol;
    }

    public void protocol(String protocol) {
        this.protocol = protocol;
    }

    public PortNumber srcPort() {
        return srcPort;
    }

    public void srcPort(PortNumber srcPort) {
        this.srcPort = srcPort;
    }

    public PortNumber dstPort() {
        return dstPort;
    }

    public void dstPort(PortNumber dstPort) {
        this.dstPort = dstPort;
    }

    public IpAddress srcIp() {
        return srcIp;
    }

    public void srcIp(IpAddress srcIp) {
        this.srcIp = srcIp;
    }

    public IpAddress dstIp() {
        return dstIp;
    }

    public void dstIp(IpAddress dstIp) {
        this.dstIp = dstIp;
    }

    public String srcIpMask() {
        return srcIpMask;
    }

    public void srcIpMask(String srcIpMask) {
        this.srcIpMask = srcIpMask;
    }

    public String dstIpMask() {
        return dstIpMask;
    }

    public void dstIpMask(String dstIpMask) {
        this.dstIpMask = dstIpMask;
    }

    public VlanId getVlan() {
        return vlan;
    }

    public void setVlan(VlanId vlan) {
        this.vlan = vlan;
    }

    @Override
    public String toString() {
        // Prints every field, including null ones, as their text values.
        return "RawConfigDTO[switches=" + switchIp + ", srcMac=" + srcMac + ", dstMac=" + dstMac
                + ", srcIp=" + srcIp + "/" + srcIpMask + ", dstIp=" + dstIp + "/" + dstIpMask
                + ", proto=" + protocol + ", srcPort=" + srcPort + ", dstPort=" + dstPort + ", vlan=" + vlan + "]";
    }
}
