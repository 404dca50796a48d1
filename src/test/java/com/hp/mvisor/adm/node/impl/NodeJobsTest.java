/*
 * Starts the whole plug-in fresh for each test through Start and records every endpoint added or
 * removed event in a thread-safe list. DHCP packet-ins and node events are fed into the controller
 * object. Asynchronous results are observed in two ways: polling the EndpointService with await
 * until a condition holds, or counting the recorded events. Several tests call DhcpObserver,
 * Fingerprints or the classifier directly to pin down a single rule. Helpers build REQUESTs with
 * an ordered parameter request list, ACKs carrying an offered address, and nodes with a VLAN
 * segment and a timestamped location.
 */
package com.hp.mvisor.adm.node.impl;

import static com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType.USER_DEVICE_MOVED;
import static com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType.USER_DEVICE_REMOVED;
import static com.hp.util.pkt.DhcpOption.Code.*;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mvisor.adm.node.EndpointListener;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.endpoint.EndpointEvent;
import com.hp.mvisor.misc.endpoint.NodeClass;
import com.hp.mvisor.misc.endpoint.NodeVendor;
import com.hp.of.ctl.MessageEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MfbVlanVid;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.sdn.model.DefaultConnectionPoint;
import com.hp.sdn.model.DefaultNode;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.InterfaceId;
import com.hp.sdn.model.Link;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.NodeLocation;
import com.hp.sdn.model.SegmentId;
import com.hp.sdn.model.SupplierId;
import com.hp.sdn.node.NodeEvent;
import com.hp.standin.ControllerStandIn;
import com.hp.standin.Start;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.VlanId;
import com.hp.util.pkt.Dhcp;
import com.hp.util.pkt.DhcpOption;
import com.hp.util.pkt.DhcpOption.Code;
import com.hp.util.pkt.DhcpOption.MessageType;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The node jobs (DHCP fingerprinting, ACK refresh, node events, start-up sync, EndpointService) on
 * the plug-in started by the start class, driven through the controller stand-in, and the rules
 * they rest on.
 */
class NodeJobsTest {

    private static final DataPathId SW1 = DataPathId.valueOf("00:00:00:00:00:00:00:01");
    private static final DataPathId SW2 = DataPathId.valueOf("00:00:00:00:00:00:00:02");
    /**
     * Parameter request lists fed into REQUESTs; their order matters because compareCodes matches
     * a fingerprint as an ordered prefix of the packet's list.
     */
    private static final Code[] ANDROID = {SUBNET_MASK, STATIC_ROUTE, ROUTER, DOMAIN_SERVER, DOMAIN_NAME,
        BROADCAST_ADDR, ADDR_LEASE_TIME, RENEWAL_TIME};
    private static final Code[] IPHONE = {SUBNET_MASK, CLASSLESS_STATIC_ROUTE, ROUTER, DOMAIN_SERVER,
        DOMAIN_NAME, DOMAIN_SERACH, RESERVED_252};
    private static final Code[] WINDOWS_3 = {SUBNET_MASK, DOMAIN_NAME, ROUTER, DOMAIN_SERVER,
        NETBIOS_NAME_SVR, NETBIOS_NODE_TYPE, NETBIOS_SCOPE, ROUTER_DISCO};
    /**
     * WINDOWS_1 begins with all eight codes of WINDOWS_3, so a REQUEST with it carries the
     * WINDOWS_3 list as a prefix too; the tests still expect it classed MOBILE_TABLET, while
     * WINDOWS_3 alone gives UNKNOWN.
     */
    private static final Code[] WINDOWS_1 = {SUBNET_MASK, DOMAIN_NAME, ROUTER, DOMAIN_SERVER,
        NETBIOS_NAME_SVR, NETBIOS_NODE_TYPE, NETBIOS_SCOPE, ROUTER_DISCO, STATIC_ROUTE,
        CLASSLESS_STATIC_ROUTE, RESERVED_END, RESERVED_252, VENDOR_SPECIFIC};
    private static final Code[] MAC_OS = {SUBNET_MASK, ROUTER, DOMAIN_SERVER, DOMAIN_NAME, DOMAIN_SERACH,
        RESERVED_END, RESERVED_252, NETBIOS_NAME_SVR, NETBIOS_NODE_TYPE, NETBIOS_SCOPE};

    private Start s;
    private ControllerStandIn ctl;
    /**
     * Appended to from the listener callbacks while tests stream over it; CopyOnWriteArrayList
     * lets both happen without a ConcurrentModificationException.
     */
    private final List<EndpointEvent> events = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() {
        // A new plug-in per test keeps stored endpoints, users and nodes from leaking between
        // tests; stop in teardown ends it.
        s = Start.start();
        ctl = s.controller();
        // Adds and removals land in the same list, so tests tell them apart by event type, as
        // count does.
        s.admin().addListener(new EndpointListener() {
            @Override
            public void endpointAdded(EndpointEvent e) {
                events.add(e);
            }

            @Override
            public void endpointRemoved(EndpointEvent e) {
                events.add(e);
            }
        });
    }

    @AfterEach
    void stop() {
        s.stop();
    }

    @Test
    void dhcpRequestOnEdgePortIsClassifiedAndStoredUnderItsOwner() throws Exception {
        MacAddress android = mac(0xa1), iphone = mac(0xa2), infra = mac(0xa3), reserved = mac(0xa4);
        MacAddress untagged = mac(0xa5);
        EndpointDevice owned = new EndpointDevice();
        owned.setMac(android);
        // Stores the Android MAC under alice before any packet, so the later classification must
        // keep her as owner rather than unknown.
        s.admin().addorUpdateUser(new UserDTO("alice"), TrackUserEventType.USER_REQUEST_FINGERPRINT_REST, owned);
        // Linking SW1 port 1 to SW2 makes that port part of a link, and the REQUEST from infra
        // arriving there must create no endpoint.
        ctl.addLink(new Link(cp(SW1, 1), cp(SW2, 1)));

        // VLAN 10 in the Ethernet tag and no match field.
        packetIn(SW1, 3, 10, null, request(android, ANDROID));
        // Untagged frame with VLAN 20 only in the match, exercising the fallback from tag to
        // match.
        packetIn(SW1, 4, 0, VlanId.valueOf(20), request(iphone, IPHONE));
        // Neither the tag nor the match carries a VLAN; an endpoint is still expected.
        packetIn(SW1, 5, 0, null, request(untagged, WINDOWS_3));
        packetIn(SW1, 1, 10, null, request(infra, ANDROID));
        // Port 0xfffffffd is expected to create no endpoint.
        packetIn(SW1, 0xfffffffdL, 10, null, request(reserved, ANDROID));

        // Waits until all three edge-port devices are stored and the Android one has a type; only
        // after that does the absence of the two ignored ones prove anything.
        await(() -> ep(iphone) != null && ep(untagged) != null && ep(android).nodeType() != null);
        assertEquals("unknown", ep(untagged).getDeviceOwner().name(), "no VLAN at all is still classified");
        assertEquals("alice", ep(android).getDeviceOwner().name());
        assertEquals("Android", ep(android).nodeType().os().name());
        assertEquals(NodeClass.MOBILE_TABLET, ep(android).nodeType().nodeClass());
        assertEquals("unknown", ep(iphone).getDeviceOwner().name());
        assertEquals(NodeVendor.APPLE, ep(iphone).nodeType().vendor());
        assertEquals("IOS", ep(iphone).nodeType().os().name());
        assertNull(ep(infra), "infrastructure port ignored");
        assertNull(ep(reserved), "non-standard port ignored");
    }

    @Test
    void dhcpAckRefreshesTheNodeFoundByOfferedAddressAndRequestVlan() throws Exception {
        MacAddress phone = mac(0xb1), other = mac(0xb2);
        IpAddress ip = IpAddress.valueOf("10.0.0.21");
        ctl.addNode(node(other, ip, 31, loc(SW1, 9, 100)));
        ctl.addNode(node(phone, ip, 30, loc(SW2, 5, 100)));

        // The REQUEST has to be recorded before the ACK, hence the await; an ACK with no recorded
        // REQUEST leaves the profile alone, as the last test shows.
        packetIn(SW2, 5, 30, null, request(phone, WINDOWS_1));
        await(() -> ep(phone) != null);
        // The ACK offers ip, and the node is looked up by that address together with the VLAN 30
        // of the request.
        packetIn(SW2, 5, 30, null, ack(phone, ip));

        EndpointDevice e = ep(phone);
        assertEquals(ip, e.ip());
        assertEquals(30, e.getVlan());
        assertEquals(DeviceId.valueOf(SW2), e.getSeenOnSwitchId(0));
        assertEquals("Windows", e.nodeType().os().name(), "type kept");
        assertTrue(events.stream().anyMatch(v -> v.type() == TrackUserEventType.USER_DEVICE_ADDED
                && v.endpoint().mac().equals(phone)));
        assertNull(ep(other), "node of the other VLAN untouched");
    }

    @Test
    void nodeEventsAddUpdateMoveAndRemoveTheEndpoint() throws Exception {
        MacAddress m = mac(0xc1), dhcpLearned = mac(0xc2);
        IpAddress ip1 = IpAddress.valueOf("10.0.0.31"), ip2 = IpAddress.valueOf("10.0.0.32");
        // Starts at SW1 port 6 with timestamp 100; the update moves it to 150 and the move to SW2
        // carries 200.
        Node added = node(m, ip1, 40, loc(SW1, 6, 100));
        ctl.addNode(added);
        // An event with a null node must be tolerated; the later events still have to be handled
        // for the test to pass.
        ctl.postNodeEvent(new NodeEvent(NodeEvent.Type.NODE_ADDED, null));
        // Supplier id naming the DHCP discoverer; this node must be skipped, so its MAC never gets
        // an endpoint.
        ctl.postNodeEvent(new NodeEvent(NodeEvent.Type.NODE_ADDED, new DefaultNode(dhcpLearned, ip1,
                SegmentId.valueOf(40), loc(SW1, 8, 100),
                new SupplierId("class com.hp.sdn.disco.of.node.impl.ofDhcpDiscoverer"))));
        ctl.postNodeEvent(new NodeEvent(NodeEvent.Type.NODE_ADDED, added));
        // Waiting on ip1 as well ensures the endpoint's address came from the node event.
        await(() -> ep(m) != null && ip1.equals(ep(m).ip()));
        assertEquals("unknown", ep(m).getDeviceOwner().name());
        assertNull(ep(dhcpLearned), "node from the DHCP discoverer skipped");

        // Checked right after posting with no await, so the update is expected to be applied
        // before postNodeEvent returns.
        ctl.postNodeEvent(new NodeEvent(NodeEvent.Type.NODE_UPDATED, node(m, ip2, 40, loc(SW1, 6, 150))));
        assertEquals(ip2, ep(m).ip());

        // Gives the endpoint a Mac type first, so the end of the test can show that moving and
        // removing keep it.
        packetIn(SW1, 6, 40, null, request(m, MAC_OS));
        await(() -> ep(m).nodeType() != null && "Mac".equals(ep(m).nodeType().os().name()));
        // Newest location first: SW2 port 7 at 200, then the old SW1 port 6 at 150; the stored
        // switch order follows this list.
        Node moved = new DefaultNode(m, ip2, SegmentId.valueOf(40), List.of(loc(SW2, 7, 200), loc(SW1, 6, 150)),
                new SupplierId("flare"));
        ctl.addNode(moved);
        ctl.postNodeEvent(new NodeEvent(NodeEvent.Type.NODE_UPDATED, moved));
        await(() -> count(USER_DEVICE_MOVED) == 1);
        assertEquals(DeviceId.valueOf(SW2), ep(m).getSeenOnSwitchId(0));
        assertEquals(DeviceId.valueOf(SW1), ep(m).getSeenOnSwitchId(1));

        // This removal names VLAN 41 while the endpoint is stored on 40, so it must not act; the
        // removal of moved on VLAN 40 is the one that counts.
        ctl.postNodeEvent(new NodeEvent(NodeEvent.Type.NODE_REMOVED, node(m, ip2, 41, loc(SW2, 7, 300))));
        ctl.postNodeEvent(new NodeEvent(NodeEvent.Type.NODE_REMOVED, moved));
        // Removal clears the IP rather than dropping the endpoint, so ep(m) stays non-null and
        // keeps its type.
        await(() -> ep(m).ip().isUndetermined());
        assertEquals(1, count(USER_DEVICE_REMOVED));
        assertEquals(40, events.stream().filter(e -> e.type() == USER_DEVICE_REMOVED).findFirst().get()
                .endpoint().getVlan(), "only the removal on the stored VLAN acted");
        assertEquals("Mac", ep(m).nodeType().os().name());
    }

    @Test
    void startUpSyncClearsStoredAddressesAndProfilesTheNewestNodePerIp() throws Exception {
        // stale and older are stored with addresses beforehand; newer and single exist only as
        // nodes, and noIp has no address at all.
        MacAddress stale = mac(0xd1), older = mac(0xd2), newer = mac(0xd3), single = mac(0xd4), noIp = mac(0xd5);
        IpAddress shared = IpAddress.valueOf("10.0.1.9");
        storeWithIp(stale, IpAddress.valueOf("10.0.1.5"));
        storeWithIp(older, shared);
        ctl.addNode(node(older, shared, 60, loc(SW1, 2, 100)));
        ctl.addNode(node(newer, shared, 60, loc(SW2, 2, 250)));
        ctl.addNode(node(single, IpAddress.valueOf("10.0.1.7"), 60, loc(SW1, 3, 50)));
        ctl.addNode(node(noIp, IpAddress.UNDETERMINED_IPv4, 60, loc(SW1, 4, 50)));

        // The sync thread started by activate waits 30 s; nothing else triggers it.
        await(() -> ep(newer) != null && ep(single) != null && !ep(single).ip().isUndetermined(), 45_000);
        assertEquals(shared, ep(newer).ip());
        assertEquals(DeviceId.valueOf(SW2), ep(newer).getSeenOnSwitchId(0));
        assertTrue(ep(stale).ip().isUndetermined());
        assertTrue(ep(older).ip().isUndetermined(), "only the newest node of an IP is profiled");
        assertNull(ep(noIp));
    }

    @Test
    void endpointServiceAddsGetsAndRemoves() {
        EndpointDevice d = new EndpointDevice();
        d.setMac(mac(0xe1));
        d.setIpAddr(IpAddress.valueOf("10.0.3.3"));
        d.setDeviceOwner(new UserDTO("bob"));
        // With the AdminService bound, add both stores the device and lists its MAC under user
        // bob.
        s.endpointManager().add(d);

        EndpointDevice got = s.endpointManager().getEndpointDevice(mac(0xe1));
        assertEquals("bob", got.getDeviceOwner().name());
        assertTrue(((UserDTO) s.admin().getUser("bob")).end_points().contains(mac(0xe1)));
        // The service holds only this device, so get returns a one-element list equal to got.
        assertEquals(List.of(got), s.endpointManager().get());
        assertNull(s.endpointManager().getEndpointDevice(mac(0xe2)));
        // An unknown MAC and a null MAC both yield null instead of an exception.
        assertNull(s.endpointManager().getEndpointDevice(null));

        s.endpointManager().remove(got);
        assertTrue(s.endpointManager().get().isEmpty());

        // With the AdminService unbound, add must still store the device and keep its owner.
        s.endpointManager().unbindAdminService(s.admin());
        EndpointDevice unowned = new EndpointDevice();
        unowned.setMac(mac(0xe3));
        unowned.setDeviceOwner(new UserDTO("bob"));
        s.endpointManager().add(unowned);
        assertEquals("bob", ep(mac(0xe3)).getDeviceOwner().name(), "stored with no AdminService bound");
    }

    @Test
    void classifierStopsCleanlyAfterItsOptionalServicesWentAway() {
        // Both optional services are unbound before deactivate, which must cope with their
        // absence; the empty listener lists show the unbind calls removed the classifier's
        // listeners.
        ClassifierServiceProvider c = s.classifier();
        c.unbindControllerService(ctl);
        c.unbindNodeService(ctl);
        assertDoesNotThrow(c::deactivate);
        assertTrue(ctl.packetListeners().isEmpty());
        assertTrue(ctl.nodeListeners().isEmpty());
    }

    @Test
    void compareCodesMatchesAPrefixInOrder() {
        // fp must be a prefix of the packet list in the same order: an equal or longer list
        // matches, a shorter one or a reordered one does not.
        List<Code> fp = List.of(SUBNET_MASK, ROUTER, DOMAIN_SERVER);
        assertTrue(Fingerprints.compareCodes(List.of(SUBNET_MASK, ROUTER, DOMAIN_SERVER), fp));
        assertTrue(Fingerprints.compareCodes(List.of(SUBNET_MASK, ROUTER, DOMAIN_SERVER, DOMAIN_NAME), fp));
        assertFalse(Fingerprints.compareCodes(List.of(SUBNET_MASK, ROUTER), fp), "shorter packet list");
        assertFalse(Fingerprints.compareCodes(List.of(ROUTER, SUBNET_MASK, DOMAIN_SERVER), fp), "other order");
    }

    @Test
    void fingerprintsAreTriedInOrder() {
        // startProfiling is called on the registered observer from the test thread, and the
        // results are read straight after with no await.
        DhcpObserver observer = observer();
        observer.startProfiling(request(mac(0xf1), MAC_OS));
        observer.startProfiling(request(mac(0xf2), WINDOWS_1));
        observer.startProfiling(request(mac(0xf3), WINDOWS_3));
        // A list of just DOMAIN_NAME and ROUTER is expected to land on the Unknown OS, yet with
        // class LAPTOP_DESKTOP.
        observer.startProfiling(request(mac(0xf4), DOMAIN_NAME, ROUTER));

        assertEquals("Mac", ep(mac(0xf1)).nodeType().os().name(), "MAC_OS and APPLE_MAC_BOOK: one branch");
        assertEquals(NodeClass.LAPTOP_DESKTOP, ep(mac(0xf1)).nodeType().nodeClass());
        assertEquals(NodeClass.MOBILE_TABLET, ep(mac(0xf2)).nodeType().nodeClass(), "phone 1 before phone 3");
        assertEquals("Windows", ep(mac(0xf3)).nodeType().os().name());
        assertEquals(NodeClass.UNKNOWN, ep(mac(0xf3)).nodeType().nodeClass());
        assertEquals("Unknown", ep(mac(0xf4)).nodeType().os().name());
        assertEquals(NodeClass.LAPTOP_DESKTOP, ep(mac(0xf4)).nodeType().nodeClass());
    }

    @Test
    void vlanComesFromTheTagBeforeTheMatch() {
        DhcpObserver observer = observer();
        // The Ethernet tag wins: tag 10 with match 30 gives 10. The match is used only when the
        // tag is 0, and a match of VLAN 0 or no match at all gives null.
        Match match30 = new Match(List.of(new MfbVlanVid(VlanId.valueOf(30))));
        assertEquals(VlanId.valueOf(10), observer.getVlanId(SW1, eth(10), packetInMsg(3, match30)));
        assertEquals(VlanId.valueOf(30), observer.getVlanId(SW1, eth(0), packetInMsg(3, match30)));
        Match match0 = new Match(List.of(new MfbVlanVid(VlanId.valueOf(0))));
        assertNull(observer.getVlanId(SW1, eth(0), packetInMsg(3, match0)));
        assertNull(observer.getVlanId(SW1, eth(0), packetInMsg(3, null)));
    }

    @Test
    void newestNodeOfAnIpIsTheOneWithTheLatestTimestamp() {
        IpAddress ip = IpAddress.valueOf("10.0.4.4");
        // Three nodes on one IP with timestamps 100, 250 and 175; the newest, 250, belongs to
        // mac(0x42) even though it was not added last.
        ctl.addNode(node(mac(0x41), ip, 1, loc(SW1, 1, 100)));
        ctl.addNode(node(mac(0x42), ip, 1, loc(SW1, 2, 250)));
        ctl.addNode(node(mac(0x43), ip, 1, loc(SW1, 3, 175)));

        assertEquals(mac(0x42), s.classifier().getNodeFromNodeManager(ip).mac());
        assertNull(s.classifier().getNodeFromNodeManager(IpAddress.valueOf("10.0.4.5")));
    }

    @Test
    void ackWithoutRecordedRequestOnlyRecordsTheMac() {
        MacAddress m = mac(0x51);
        IpAddress ip = IpAddress.valueOf("10.0.5.5");
        Node n = node(m, ip, 50, loc(SW1, 5, 100));
        ctl.addNode(n);

        // An ACK with no earlier REQUEST for this MAC.
        packetIn(SW1, 5, 50, null, ack(m, ip));

        assertNull(ep(m), "no profile update without the REQUEST");
        // The first lookup returns the very node added above, found through the MAC the ACK
        // recorded.
        assertSame(n, s.classifier().assesNetworkTouchPoint(m), "the ACK still records the MAC");
        assertNull(s.classifier().assesNetworkTouchPoint(m), "one lookup per recorded ACK");
    }

    // ---- helpers ----

    private DhcpObserver observer() {
        // Relies on the classifier's DhcpObserver being the first packet listener registered;
        // otherwise the cast fails.
        return (DhcpObserver) ctl.packetListeners().get(0);
    }

    /**
     * tag goes into the Ethernet header and matchVlan, when not null, into the OpenFlow match, so
     * getVlanId can see both sources.
     */
    private void packetIn(DataPathId dp, long port, int tag, VlanId matchVlan, Dhcp d) {
        Match m = matchVlan == null ? null : new Match(List.of(new MfbVlanVid(matchVlan)));
        OfmPacketIn pi = packetInMsg(port, m);
        ctl.deliverPacketIn(new MessageContext(pi, new MessageEvent(dp, pi), new Packet(eth(tag), d)));
    }

    private static OfmPacketIn packetInMsg(long port, Match m) {
        return new OfmPacketIn(BigPortNumber.valueOf(port), ProtocolVersion.V_1_3, m);
    }

    private static Ethernet eth(int tag) {
        // Fixed frame addresses; the device under test is identified by the MAC inside the DHCP
        // payload.
        return new Ethernet(mac(0x99), MacAddress.BROADCAST, tag);
    }

    private static Dhcp request(MacAddress m, Code... params) {
        // A boot request of DHCP type REQ whose parameter request list carries params in the given
        // order, the list fingerprints are matched against.
        return new Dhcp(Dhcp.OpCode.BOOT_REQ, m, null, new DhcpOption(MessageType.REQ),
                new DhcpOption(PARAM_REQ, params));
    }

    private static Dhcp ack(MacAddress m, IpAddress ip) {
        // A boot reply of type ACK offering ip, with no parameter list.
        return new Dhcp(Dhcp.OpCode.BOOT_REPLY, m, ip, new DhcpOption(MessageType.ACK));
    }

    private static Node node(MacAddress m, IpAddress ip, int vlan, NodeLocation at) {
        // Every node gets supplier flare, not the DHCP discoverer, so node events carrying it are
        // acted on.
        return new DefaultNode(m, ip, SegmentId.valueOf(vlan), at, new SupplierId("flare"));
    }

    private static NodeLocation loc(DataPathId dp, long port, long ts) {
        return new NodeLocation(DeviceId.valueOf(dp), InterfaceId.valueOf(BigPortNumber.valueOf(port)), ts);
    }

    private static DefaultConnectionPoint cp(DataPathId dp, long port) {
        return new DefaultConnectionPoint(DeviceId.valueOf(dp), InterfaceId.valueOf(BigPortNumber.valueOf(port)));
    }

    private static MacAddress mac(long last) {
        // Adds last to the base 0x020000000000, so mac(0xa1) is 02:00:00:00:00:a1 and each device
        // differs only in its last byte.
        return MacAddress.valueOf(0x020000000000L + last);
    }

    private void storeWithIp(MacAddress m, IpAddress ip) {
        EndpointDevice d = new EndpointDevice();
        d.setMac(m);
        d.setIpAddr(ip);
        // Stores the device under carol with an address already set, for the start-up sync to
        // clear.
        s.admin().addorUpdateUser(new UserDTO("carol"), TrackUserEventType.USER_REQUEST_FINGERPRINT_REST, d);
    }

    private EndpointDevice ep(MacAddress m) {
        return s.endpointManager().getEndpointDevice(m);
    }

    private long count(TrackUserEventType t) {
        return events.stream().filter(e -> e.type() == t).count();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Five seconds for work the test triggers directly.
        await(done, 5_000);
    }

    private static void await(BooleanSupplier done, long ms) throws InterruptedException {
        // Polls every 20 ms until done holds; once the deadline passes, assertTrue fails the test
        // with timed out instead of letting it hang.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
