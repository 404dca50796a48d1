/*
 * Watches packet-in events for DHCP traffic that enters on ports with no links and turns it into
 * endpoint profiles. A DHCP REQUEST records the client's VLAN in macLanMap and is handed to a
 * worker pool, which classifies the client by the option codes in its Parameter Request List. A
 * later ACK for the same client hardware address removes that VLAN and uses it as a segment to
 * find the node at the offered address, whose profile is then updated. So an ACK reaches the node
 * lookup only after a REQUEST with a VLAN was seen from that client.
 */
package com.hp.mvisor.adm.node.impl;

import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.endpoint.EndPointOS;
import com.hp.mvisor.misc.endpoint.EndpointNodeType;
import com.hp.mvisor.misc.endpoint.NodeClass;
import com.hp.mvisor.misc.endpoint.NodeOS;
import com.hp.mvisor.misc.endpoint.NodeType;
import com.hp.mvisor.misc.endpoint.NodeVendor;
import com.hp.of.ctl.ErrorEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchField;
import com.hp.of.lib.match.MfbVlanVid;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.DefaultConnectionPoint;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.InterfaceId;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.SegmentId;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.VlanId;
import com.hp.util.pkt.Dhcp;
import com.hp.util.pkt.Dhcp.OpCode;
import com.hp.util.pkt.DhcpOption;
import com.hp.util.pkt.DhcpOption.Code;
import com.hp.util.pkt.DhcpOption.MessageType;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;

class DhcpObserver implements SequencedPacketListener {
    private static final Logger log = MvisorLog.MONITOR.getLogger();
    private ClassifierServiceProvider classifierService;
    private ExecutorService executor;
    /**
     * Size of the fixed pool built in the one-argument constructor; it is static but not final, so
     * a change only affects pools created afterwards.
     */
    private static int MAX_WORKERS = 15;
    
    /**
     * Maps client hardware address to the VLAN seen on its DHCP REQUEST; entries are put only when
     * a VLAN was found and removed by the matching ACK, so a client whose ACK never arrives keeps
     * its entry.
     */
    private ConcurrentMap<MacAddress, VlanId> macLanMap = new ConcurrentHashMap<>();

    /**
     * Leaves classifierService and executor null; only the one-argument constructor gives an
     * instance that event and the profiling pool can use.
     */
    public DhcpObserver()
    {
        
    }

    
    /**
     * shutdownNow interrupts running profilers and discards queued ones; any exception, including
     * one from a null executor, is swallowed.
     */
    public void shutdown() {
        try {
            executor.shutdownNow();
        } catch (Exception e) {}
    }

    public DhcpObserver(ClassifierServiceProvider csp) {
        this.classifierService = csp;
        executor = Executors.newFixedThreadPool(MAX_WORKERS, NamedThreadFactory.namedThreads(WORKER_THREAD_NAME));
    }

    /**
     * Instance field initializers run before the constructor body, so this name is already set
     * when the constructor reads it.
     */
    String WORKER_THREAD_NAME = "NetMonitor-EndpointProfiler";

    @Override
    public void event(MessageContext mc) {

        log.debug("DhcpObserver: got event {}", mc);

        BigPortNumber port = mc.getPacketIn().getInPort();

        // If port is not "real", skip processing.
        if (!Port.isStandardPort(port, mc.getPacketIn().getVersion())) {
            return;
        }

        DeviceId devId = DeviceId.valueOf(mc.srcEvent().dpid());
        ConnectionPoint cp = new DefaultConnectionPoint(devId, InterfaceId.valueOf(port));

        // A connection point with any link is treated as an infrastructure port, so only packets
        // entering on ports without links are taken as coming from an endpoint.
        if (!classifierService.linkSrvc().getLinks(cp).isEmpty()) {
            log.debug("Ip change tracker ignored for infraports");
            return;
        }


        Packet pkt = mc.decodedPacket();

        // Every exception from decoding, casting or the classifier calls below is logged and the
        // event is dropped.
        try {
            if (!pkt.has(ProtocolId.DHCP)) {
                return;
            }

            Dhcp dPkt = (Dhcp)pkt.get(ProtocolId.DHCP);

            // BOOT_REQ covers every client-sent DHCP message, so the VLAN is computed for all of
            // them, but only the REQUEST message type is recorded and profiled.
            if (isRequestMsg(dPkt)) {
                VlanId id = getVlanId(mc.srcEvent().dpid() , (Ethernet) pkt.get(ProtocolId.ETHERNET) , mc.getPacketIn());
                log.debug("vlan id -----{} " ,id);
                if (isDhcpRequestType(dPkt)) {
                    log.debug("its a DHCP REQUEST msgType..");
                    if (id != null) {
                        // Without a VLAN nothing is stored, so the later ACK for an untagged
                        // client stops at the containsKey check.
                        macLanMap.put(dPkt.clientHwAddr(), id);
                    }
                    classifierService.addDhcpACkedNodes(dPkt.clientHwAddr());
                    log.debug("parsing dhcp request DHCP msgType..");
                    // submit returns at once; the future is only checked for logging, so profiling
                    // finishes on a pool thread after event has returned.
                    Future profiler = executor.submit(new EndpointProfiler(dPkt));
                    if (!profiler.isDone()) {
                        log.debug("profiling in progress");
                    }
                }
            }

            // A client REQUEST also falls through to here and returns, because it is not an ACK.
            if (!isDhcpAckType(dPkt)) {
                return;
            }

            log.debug("dhcp ack message");
            
            // Both REQUEST and ACK mark the client hardware address, so a client is recorded even
            // when only one of the two is seen.
            classifierService.addDhcpACkedNodes(dPkt.clientHwAddr());

            if (!macLanMap.containsKey(dPkt.clientHwAddr())) {
                return;
            }

            // remove both reads and clears the entry, so a repeated ACK for the same client
            // returns at the containsKey check.
            SegmentId sid = SegmentId.valueOf(macLanMap.remove(dPkt.clientHwAddr()));

            if (sid == null) {
                log.info("returning ignoring for {}", dPkt.yourAddr());
                return;
            }

            log.debug("querying vlan and ip {} , {}", dPkt.yourAddr(), sid);
            // Looks up the node by the address the server offered (yiaddr) within the segment
            // taken from the REQUEST's VLAN.
            Node n = classifierService.nodeSrvc().getNode(dPkt.yourAddr(), sid);
            if (n != null) {
                log.debug("invoked update profile for ip {} , on vlan {}", dPkt.yourAddr(), sid);
                classifierService.updateProfile(n, null);
            } else {
                log.info("node is null hence return");
                return;
            }
        } catch (Exception e) {
            log.error("error while handling DHCP packet {}", mc, e);
            return;
        }
        

    }
    
    
    /**
     * Prefers a positive VLAN from the Ethernet header, then the first positive VLAN VID field in
     * the packet-in match; for example an untagged frame (vlanId 0) whose match carries VLAN 100
     * yields 100, and null comes back when neither source is positive.
     */
    protected VlanId getVlanId(DataPathId dpid , Ethernet eth , OfmPacketIn packetIn)
    {
        if (eth.vlanId() > 0)
        {
            return VlanId.valueOf(eth.vlanId());
        }
        
        Match match = packetIn.getMatch();
        
        if (match != null) {
            for (MatchField mf : match.getMatchFields()) {
                
                if ( mf instanceof MfbVlanVid) {
                    VlanId vlan =  ((MfbVlanVid)mf).getVlanId();
                    if (vlan.toInt() > 0)
                        return vlan;
                }
            }
        }
        return null;
    }

    /**
     * Returns true, or false when profiling throws; nothing reads the future, so the exception is
     * logged here.
     */
    class EndpointProfiler implements Callable{

        private final Dhcp dPkt;

        public EndpointProfiler(Dhcp dhcpPacket){
            this.dPkt = dhcpPacket;
        }

        @Override
        public Object call() throws Exception {
            try {
                startProfiling(dPkt);
            } catch (Exception e) {
                log.error("error while profiling {}", dPkt.clientHwAddr(), e);
                return false;
            }
            return true;
        }

    }

    /**
     * Only acts when the options contain PARAM_REQ; if the key is absent nothing happens, if it
     * maps to null a warning is logged, and null codes also end processing.
     */
    protected void startProfiling(Dhcp dPkt) {

        EnumMap<Code, DhcpOption> options = dPkt.options();

        if (options.containsKey(Code.PARAM_REQ)) {
            log.trace("\t the REQUEST PARAM LIST options exists...");

            DhcpOption reqParams = options.get(Code.PARAM_REQ);
            if (reqParams != null) {
                log.debug("\t reqParams's {}", reqParams.toString());
                Code[] codes = reqParams.codes();

                if (codes != null) {
                    classifyEndpoint(codes, dPkt);
                }

            } else {
                log.warn("No Parameter Request List found, ignoring DHCP frame");
                return;

            }
        }

    }

    /**
     * Arrays.asList gives a list view backed by the array, so the codes keep the order the client
     * sent them in when compared against fingerprints.
     */
    private void classifyEndpoint(Code[] codes, Dhcp dPkt) {

        log.debug("\t\t number of param's = {}", codes.length);

        log.debug("\t\t raw code array ==");
        // The buffer is built whatever the log level, so this loop runs for every profiled packet.
        StringBuffer sb = new StringBuffer("raw code array ==");
        for (Code c : codes) {
            sb.append("\t\t ").append(c.name()).append("[").append(c.code()).append("]");
        }
        log.debug("{}", sb.toString());

        List<Code> codeList = Arrays.asList(codes);

        log.debug("\t\t code enumset after addAll ==");
        debugCodePattern(codeList);

        compareFingerprint(codeList, dPkt);
    }

    private void debugCodePattern(List<Code> pattern) {

        StringBuffer sb = new StringBuffer("");

        for (Code c : pattern) {
            sb.append("\t\t ").append(c.name()).append("[").append(c.code()).append("]");
        }

        log.trace("{}", sb.toString());
    }

    /**
     * Fingerprints are tried in a fixed order and the first match wins; every branch, including
     * the fallback, makes exactly one updateProfile call keyed by the client hardware address. An
     * unmatched list is profiled as Unknown OS, unknown vendor and LAPTOP_DESKTOP class.
     */
    private void compareFingerprint(List<Code> pattern, Dhcp dPkt) {

        log.trace("Endpoint Device = {}", dPkt.toDebugString());

        if (Fingerprints.compareCodes(pattern, Fingerprints.ANDROID)) {
            log.debug("ITS A ANDROID DEVICE");

            determineVendor(pattern, dPkt);

        } else if (Fingerprints.compareCodes(pattern, Fingerprints.ANDROID_NEXUS)) {
            log.debug("ITS A ANDROID NEXUS DEVICE");

            determineVendor(pattern, dPkt);

        } else if (Fingerprints.compareCodes(pattern, Fingerprints.MAC_OS)
                || Fingerprints.compareCodes(pattern, Fingerprints.APPLE_MAC_BOOK)) {
            log.debug("ITS A APPLE MAC laptop/desktop!");

            NodeOS epos = new EndPointOS("Mac", "10 X");
            NodeType nodeType = new EndpointNodeType(NodeVendor.APPLE, epos, NodeClass.LAPTOP_DESKTOP);

            classifierService.updateProfile(dPkt.clientHwAddr(), nodeType);

        } else if (Fingerprints.compareCodes(pattern, Fingerprints.APPLE_OS)
                || Fingerprints.compareCodes(pattern, Fingerprints.APPLE_IPHONE)) {
            log.debug("ITS A APPLE IOS DEVICE!!");

            NodeOS epos = new EndPointOS("IOS", "Unknown");
            NodeType nodeType = new EndpointNodeType(NodeVendor.APPLE, epos, NodeClass.MOBILE_TABLET);

            classifierService.updateProfile(dPkt.clientHwAddr(), nodeType);

        } else if (Fingerprints.compareCodes(pattern, Fingerprints.WINDOWS_PHONE_1)) {
            log.debug("ITS A WINDOWS DEVICE!!");

            NodeOS epos = new EndPointOS("Windows", "Unknown");
            NodeType nodeType = new EndpointNodeType(NodeVendor.UNKNOWN, epos, NodeClass.MOBILE_TABLET);

            classifierService.updateProfile(dPkt.clientHwAddr(), nodeType);

        } else if (Fingerprints.compareCodes(pattern, Fingerprints.WINDOWS_PHONE_2)) {
            log.debug("ITS A WINDOWS DEVICE!!");

            NodeOS epos = new EndPointOS("Windows", "Unknown");
            NodeType nodeType = new EndpointNodeType(NodeVendor.UNKNOWN, epos, NodeClass.MOBILE_TABLET);

            classifierService.updateProfile(dPkt.clientHwAddr(), nodeType);

        } else if (Fingerprints.compareCodes(pattern, Fingerprints.WINDOWS_PHONE_3)) {
            log.debug("ITS A WINDOWS DEVICE!!");

            NodeOS epos = new EndPointOS("Windows", "Unknown");
            NodeType nodeType = new EndpointNodeType(NodeVendor.UNKNOWN, epos, NodeClass.UNKNOWN);

            classifierService.updateProfile(dPkt.clientHwAddr(), nodeType);

        }
        else {
            log.debug("Unknown fingerprint. Classified as Unknown.");

            NodeOS epos = new EndPointOS("Unknown", "Unknown");
            NodeType nodeType = new EndpointNodeType(NodeVendor.UNKNOWN, epos, NodeClass.LAPTOP_DESKTOP);

            classifierService.updateProfile(dPkt.clientHwAddr(), nodeType);

        }

    }

    /**
     * The pattern is not read: both Android fingerprints end here and get the same Android,
     * unknown vendor, MOBILE_TABLET profile.
     */
    private void determineVendor(List<Code> pattern, Dhcp dPkt) {

        NodeOS epos = new EndPointOS("Android", "Unknown");
        NodeType nodeType = new EndpointNodeType(NodeVendor.UNKNOWN, epos, NodeClass.MOBILE_TABLET);

        classifierService.updateProfile(dPkt.clientHwAddr(), nodeType);

    }

    /**
     * msgType is null when the packet has no message type option, which counts as not a REQUEST.
     */
    private boolean isDhcpRequestType(Dhcp dPkt) {
        return dPkt.msgType() != null && dPkt.msgType().equals(MessageType.REQ);
    }

    private boolean isDhcpAckType(Dhcp dPkt) {
        return dPkt.msgType() != null && dPkt.msgType().equals(MessageType.ACK);
    }

    private boolean isRequestMsg(Dhcp dPkt) {
        return dPkt.opCode().equals(OpCode.BOOT_REQ);
    }

    /**
     * Error events are only logged; no state in this class changes.
     */
    @Override
    public void errorEvent(ErrorEvent ee) {
        log.debug("got Error event {}", ee);
    }

}
