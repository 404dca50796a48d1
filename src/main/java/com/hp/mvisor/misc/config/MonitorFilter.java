/*
 * Describes one capture flow to install: match fields (MACs, IPs with optional text masks,
 * protocol, ports, in-port), priority and datapath, all fixed at construction. status is the only
 * field that changes afterwards, through setStatus from the Filter interface. The accessors expose
 * the id, status, MACs and IPs; toString prints every field, including the rest.
 */
package com.hp.mvisor.misc.config;

import com.hp.mvisor.common.config.Filter;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;

/**
 * A capture flow built from a stored filter row, to be installed on a switch. Its status starts
 * as "-" and is set by the device layer. Null fields match anything.
 */
public class MonitorFilter implements Filter {

    private final Long id;
    private final MacAddress srcMac;
    private final MacAddress dstMac;
    private final IpAddress srcIp;
    private final IpAddress dstIp;
    private final String srcIpMask;
    private final String dstIpMask;
    private final IpProtocol ipProtocol;
    private final PortNumber srcPort;
    private final PortNumber dstPort;
    private final BigPortNumber inPort;
    private final int priority;
    private final DataPathId dpid;
    private String status = "-";

    public MonitorFilter(Long id, MacAddress srcMac, MacAddress dstMac, IpAddress srcIp, IpAddress dstIp,
            IpProtocol ipProtocol, PortNumber srcPort, PortNumber dstPort, BigPortNumber inPort,
            int priority, DataPathId dpid) {
        // Shorter form for flows without masks; it delegates with both masks null.
        this(id, srcMac, dstMac, srcIp, dstIp, null, null, ipProtocol, srcPort, dstPort, inPort,
                priority, dpid);
    }

    /**
     * Stores every argument as given, with no null checks and no copies. srcPort and dstPort are
     * PortNumber while inPort is BigPortNumber. The masks are plain text and are not parsed here.
     */
    public MonitorFilter(Long id, MacAddress srcMac, MacAddress dstMac, IpAddress srcIp, IpAddress dstIp,
            String srcIpMask, String dstIpMask, IpProtocol ipProtocol, PortNumber srcPort,
            PortNumber dstPort, BigPortNumber inPort, int priority, DataPathId dpid) {
        this.id = id;
        this.srcMac = srcMac;
        this.dstMac = dstMac;
        this.srcIp = srcIp;
        this.dstIp = dstIp;
        this.srcIpMask = srcIpMask;
        this.dstIpMask = dstIpMask;
        this.ipProtocol = ipProtocol;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
        this.inPort = inPort;
        this.priority = priority;
        this.dpid = dpid;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String status() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public MacAddress srcMac() {
        return srcMac;
    }

    @Override
    public MacAddress dstMac() {
        return dstMac;
    }

    @Override
    public IpAddress srcIp() {
        return srcIp;
    }

    /**
     * The Filter interface calls this destIp; it returns the dstIp field.
     */
    @Override
    public IpAddress destIp() {
        return dstIp;
    }

    @Override
    public String toString() {
        return "MonitorFilter[id=" + id + ", srcMac=" + srcMac + ", dstMac=" + dstMac + ", srcIp=" + srcIp
                + "/" + srcIpMask + ", dstIp=" + dstIp + "/" + dstIpMask + ", proto=" + ipProtocol
                + ", srcPort=" + srcPort + ", dstPort=" + dstPort + ", inPort=" + inPort
                + ", priority=" + priority + ", dpid=" + dpid + ", status=" + status + "]";
    }
}
