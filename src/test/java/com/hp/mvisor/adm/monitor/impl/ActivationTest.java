/*
 * Runs ordered end-to-end checks of capture-session start, stop, deletion and event handling
 * against one plug-in instance that every test shares through static fields. plugIn builds the
 * network once. Each test then makes its own user, endpoints and sessions through the helpers and
 * drives them with activate, mm.stopTap or DeviceMediator.act. It reads the outcome back from the
 * store's filter rows, the agent registry's per-session state, the device layer's installed filter
 * ids and the event log. The host counter and the location timestamp are static and never reset,
 * so each endpoint gets a fresh MAC and IP and each attach is the newest location.
 */
package com.hp.mvisor.adm.monitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.hp.mvisor.common.errors.MvErrorCodes;

import com.hp.admin.dao.model.ConfigFilter;
import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.mvisor.adm.dm.DeviceEvent;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.CaptureLevel;
import com.hp.mvisor.common.config.LicenseNonComplaintException;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.common.config.MonitorOperationException;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.common.config.Scope;
import com.hp.mvisor.common.dm.CopyMechanism;
import com.hp.mvisor.common.dm.Device;
import com.hp.mvisor.common.exception.dm.AuthenticationFailureException;
import com.hp.mvisor.common.exception.dm.DeviceNotSupportedException;
import com.hp.mvisor.common.exception.dm.InsufficientResourceException;
import com.hp.mvisor.common.exception.dm.OFVersionNotSupportedException;
import com.hp.mvisor.common.exception.dm.RuleExistsException;
import com.hp.mvisor.common.exception.dm.SnmpOperationException;
import com.hp.mvisor.common.exception.dm.SnmpTimeOutException;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.admin.DefaultL7App;
import com.hp.mvisor.misc.admin.DestinationStatusDTO;
import com.hp.mvisor.misc.admin.L7AppDTO;
import com.hp.mvisor.misc.admin.RawConfigDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.DefaultMonitorSink;
import com.hp.mvisor.misc.config.DefaultMonitorTrigger;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitorAction;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.net.DNSRecordDTO;
import com.hp.of.ctl.MessageEvent;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmPortStatus;
import com.hp.of.lib.msg.Port;
import com.hp.of.lib.msg.PortReason;
import com.hp.sdn.model.DefaultNode;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.InterfaceId;
import com.hp.sdn.model.NodeLocation;
import com.hp.sdn.model.SegmentId;
import com.hp.sdn.model.SupplierId;
import com.hp.standin.AgentStandIn;
import com.hp.standin.Start;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.json.JSON;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Activation and the network on one plug-in started by Start: switches A and B (B's
 * name holds "2920", so it matches hosts by IP; A copies through LC_CopyTunnel), a managed
 * destination, and a new user with endpoints for each test. The licence refuses, so what startTap
 * does behind it is done as startTap does it: AgentMediator.act, then DeviceMediator.act on the
 * stored session. DeviceMediator's retry thread lives once per JVM and deactivation stops it, so
 * the retry runs late (the thread first polls a minute after the class loads) and deactivation
 * last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActivationTest {

    /**
     * Management addresses of the two switches. Filter rows carry them as targetSwitch, and the
     * device-layer calls (installedFilters, sendPacket, setRefusing, failNext, fireEvent) are
     * keyed by them.
     */
    static final IpAddress A = IpAddress.valueOf("10.0.0.1");
    static final IpAddress B = IpAddress.valueOf("10.0.0.2");
    /**
     * Datapath ids that sw pairs with A and B. portStatus always reports on DPID_A.
     */
    static final DataPathId DPID_A = DataPathId.valueOf(1);
    static final DataPathId DPID_B = DataPathId.valueOf(2);
    /**
     * The capture destination that every session's sink points at. plugIn registers it, and test
     * 16 shows that an unregistered address is refused with AGENT_NOT_EXIST.
     */
    static final IpAddress AGENT = IpAddress.valueOf("10.0.9.1");
    /**
     * The address the destination name "localhost" is expected to resolve to. Tests 2 and 10
     * compare the rows' source and destination IPs against it.
     */
    static final IpAddress LOCALHOST = IpAddress.valueOf("127.0.0.1");
    /**
     * Count of endpoints made so far; host uses it for the last MAC byte and IP octet. For
     * example, the third host gets 02:00:00:00:00:03 and 10.1.0.3. The tests make 28 hosts in all,
     * so both values stay within one byte.
     */
    static int hosts;
    /**
     * Location timestamp, pre-incremented in attach. A later attach of the same endpoint therefore
     * always carries a larger value: the first attach is stamped 1001, the second 1002, and so on.
     */
    static long ts = 1000;
    /**
     * Shared by every test and helper; set once in plugIn.
     */
    static Start start;
    static MonitorManager mm;

    /**
     * Also waits out the node component's start-up endpoint sync (30 s after start), which would
     * otherwise reset the endpoints' IPs in the middle of a test, and starts DeviceMediator's retry
     * thread (its class loads) meanwhile, as the first act would.
     */
    @BeforeAll
    static void plugIn() throws InterruptedException {
        // Brings up the plug-in. All later setup and inspection goes through this object's
        // accessors.
        start = Start.start();
        mm = start.monitorManager();
        // Hands the manager to DeviceMediator's static state before any test calls
        // DeviceMediator.act directly.
        DeviceMediator.setTapManager(mm);
        // The thread set is a snapshot, so only sync threads already running are joined; if none
        // is found the loop does nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("SyncEndNodes")) {
                t.join();
            }
        }
        // The two switches differ in copy mechanism and name. The assertions in test 3 (MAC match
        // on A, IP match without MAC on B) rest on that difference.
        sw(DPID_A, A, "Aruba-3810M", CopyMechanism.LC_CopyTunnel);
        sw(DPID_B, B, "HP-2920-24G", CopyMechanism.NONE);
        // Without this registration AgentMediator.act would not find the destination, and every
        // activate would fail at its first step.
        start.agents().addAgent(AGENT);
        // Stores the "web" application (TCP port 80) that userSession captures. Test 3 checks port
        // 80 on a forward row.
        start.store().execute(start.store().createAddApplicationQuery(
                new L7AppDTO("web", PortNumber.valueOf(80), IpProtocol.TCP, "ipv4")));
    }

    @AfterAll
    static void plugOut() {
        // Test 19 has already stopped the instance once, so this second call runs on a stopped
        // plug-in.
        start.stop();
    }

    /**
     * Registers one switch in both layers: the controller knows it by datapath and the device
     * layer by name, IP and copy mechanism. Test 3 adds a switch to the controller only, to see
     * the outcome when the device layer lacks it.
     */
    static void sw(DataPathId dpid, IpAddress ip, String name, CopyMechanism copy) {
        start.controller().addDataPath(new DataPathInfo(dpid, ip));
        start.controller().addDevice(new com.hp.sdn.model.Device(DeviceId.valueOf(dpid), dpid));
        start.devices().addDevice(new Device(name, ip, copy));
    }

    /**
     * A new endpoint of the user, stored through the admin service with an event the binder leaves
     * alone (so that setting up does not race the sessions); attached when dpid is set.
     */
    static EndpointDevice host(String user, DataPathId dpid) {
        hosts++;
        EndpointDevice ep = new EndpointDevice();
        // Two hex digits from the counter, e.g. host 10 gives 02:00:00:00:00:0a with IP 10.1.0.10.
        ep.setMac(MacAddress.valueOf(String.format("02:00:00:00:00:%02x", hosts)));
        ep.setIpAddr(IpAddress.valueOf("10.1.0." + hosts));
        start.admin().addorUpdateUser(new UserDTO(user), TrackUserEventType.USER_REQUEST_FINGERPRINT, ep);
        // With a null dpid the endpoint is stored but no node exists for it. The tests expect such
        // endpoints' rows to end up NO_NETWORK_NODE.
        if (dpid != null) {
            attach(ep, dpid);
        }
        return ep;
    }

    /** The controller learns the endpoint's node at port 5 of the datapath (newest location). */
    static void attach(EndpointDevice ep, DataPathId dpid) {
        // Port 5 is fixed for every attachment, and the VLAN comes from the endpoint. The ++ts
        // stamp makes this location win over any earlier attach of the same MAC, which the move
        // tests rely on.
        start.controller().addNode(new DefaultNode(ep.mac(), ep.ip(), SegmentId.valueOf(ep.getVlan()),
                new NodeLocation(DeviceId.valueOf(dpid), InterfaceId.valueOf(BigPortNumber.valueOf(5)), ++ts),
                new SupplierId("of")));
    }

    /**
     * Settings every session shares. Reverse flow is on, which is why the tests see paired rows,
     * e.g. host to localhost and localhost to host in test 2, or two rows on A in test 4. Each
     * sink writes /tmp/<name>.pcap at AGENT.
     */
    static DefaultMonitorConfig config(String name, CaptureLevel level) {
        DefaultMonitorConfig tc = new DefaultMonitorConfig();
        tc.setName(name);
        tc.setCaptureLevel(level.name());
        tc.setReverseFlow(true);
        tc.setTapSink(new DefaultMonitorSink(null, AGENT, "/tmp/" + name + ".pcap", "agent", "Yes"));
        return tc;
    }

    /** An ABSTRACT session on all endpoints of the user, capturing the "web" application. */
    static SessionId userSession(String name, String user, String destination) throws Exception {
        // The session covers every device of the named user (Scope.ALL). Endpoints added to that
        // user later are picked up by the endpoint events in test 8.
        DefaultMonitorConfig tc = config(name, CaptureLevel.ABSTRACT);
        UserDTO u = new UserDTO(user);
        u.deviceScope(Scope.ALL);
        List<User> users = new ArrayList<>();
        users.add(u);
        tc.setUserToTap(users);
        tc.setAppToTap(new DefaultL7App("web"));
        // Tests pass null, "localhost" or an unresolvable name here. Test 3 shows the unresolvable
        // one ends FAILED with no rows stored.
        tc.setDestination(destination);
        return mm.create(tc);
    }

    /** An ADVANCED session on the host's MAC, on the given switches (none: NO_SELECTION). */
    static SessionId customSession(String name, MacAddress mac, IpAddress... switches) throws Exception {
        DefaultMonitorConfig tc = config(name, CaptureLevel.ADVANCED);
        RawConfigDTO raw = new RawConfigDTO();
        raw.srcMac(mac.toString());
        raw.setSwitchIp(List.of(switches));
        tc.setRawConfigToTap(raw);
        // No switches means NO_SELECTION. For example, customSession("dave_any", mac) stores an
        // empty switch list, and test 4 shows the host's switch being found from the MAC.
        tc.setMode(switches.length == 0 ? MonitorMode.NO_SELECTION : MonitorMode.LIVE);
        return mm.create(tc);
    }

    /** An ADVANCED session on the host's MAC on switch A, scheduled to run in an hour. */
    static SessionId scheduledSession(String name, MacAddress mac) throws Exception {
        DefaultMonitorConfig tc = config(name, CaptureLevel.ADVANCED);
        RawConfigDTO raw = new RawConfigDTO();
        raw.srcMac(mac.toString());
        raw.setSwitchIp(List.of(A));
        tc.setRawConfigToTap(raw);
        DefaultMonitorTrigger trigger = new DefaultMonitorTrigger();
        // Start one hour ahead and end two hours ahead, so the trigger has not fired during the
        // test. Test 5 shows a stop returning such a session to SCHEDULED, not INACTIVE.
        trigger.setStartTime(new Date(System.currentTimeMillis() + 3_600_000));
        trigger.setEndTime(new Date(System.currentTimeMillis() + 7_200_000));
        tc.setTapTrigger(trigger);
        return mm.create(tc);
    }

    /**
     * Re-reads the config by name on each call. The tests rely on it returning the object the
     * manager updates: test 13 reads state from the instance returned by activate after
     * reCalculateSessionState.
     */
    static DefaultMonitorConfig tc(SessionId sid) {
        return mm.getMonitorConfig(sid.name());
    }

    /**
     * What startTap does past the licence check: destination START, its status stored under the
     * session's id, then the devices.
     */
    static DefaultMonitorConfig activate(SessionId sid) throws Exception {
        // The destination must be started first. If it throws, as in test 16, no status is stored
        // and no device work begins.
        AgentMediator.act(MonitorAction.START, sid, tc(sid), start.agents());
        ConfigDTO status = new ConfigDTO();
        // The status row's type is the session name. destinationStatus looks it up by that type,
        // and deleteTap is expected to remove it (test 6).
        status.type(sid.name());
        // One entry reporting AGENT as connected, serialised as a JSON list.
        status.content(JSON.toJsonList(List.of(new DestinationStatusDTO(AGENT.toString(), "connected")),
                DestinationStatusDTO.class, true));
        start.store().execute(start.store().createAddConfigQuery(status));
        // Deploys the flows on the switches and sets the session state and switch counts on the
        // stored config, which the re-read below returns.
        DeviceMediator.act(MonitorAction.START, tc(sid), mm);
        return tc(sid);
    }

    /**
     * All filter rows whose tap-config condition equals the session name, across every switch. The
     * list is empty before the session is created or after it is deleted.
     */
    static List<FiltersDTO> rows(SessionId sid) {
        FiltersFilter f = new FiltersFilter();
        f.setTapConfigEqualityCondition(new EqualityCondition<>(sid.name(), EqualityCondition.Mode.EQUAL));
        return start.store().execute(start.store().createFindFiltersQuery(f, null));
    }

    static List<FiltersDTO> rows(SessionId sid, IpAddress sw) {
        // Comparing from sw avoids a null target on a row throwing; such rows simply drop out.
        return rows(sid).stream().filter(r -> sw.equals(r.getTargetSwitch())).collect(Collectors.toList());
    }

    /** Sets the rows' status in the store (it hands out copies). */
    static void setStatus(List<FiltersDTO> rows, String status) {
        // Each row is written back on its own because edits to the copies do not reach the store
        // until the update query runs.
        for (FiltersDTO r : rows) {
            r.setStatus(status);
            start.store().execute(start.store().createUpdateFiltersQuery(r));
        }
    }

    /** The distinct row statuses on the switch. */
    static List<String> status(SessionId sid, IpAddress sw) {
        // Distinct values, so List.of("ACTIVE") means every row on that switch is ACTIVE. An empty
        // list means the session has no rows there.
        return rows(sid, sw).stream().map(FiltersDTO::getStatus).distinct().collect(Collectors.toList());
    }

    /**
     * Rows are matched by their MAC key, which picks one endpoint's rows across all switches.
     */
    static List<String> status(SessionId sid, EndpointDevice ep) {
        return rows(sid).stream().filter(r -> ep.mac().equals(r.getMacKey())).map(FiltersDTO::getStatus)
                .distinct().collect(Collectors.toList());
    }

    static boolean installed(SessionId sid, IpAddress sw) {
        // allMatch on no rows is true, so this holds when the session has nothing on the switch.
        // Callers pair it with status checks that do require rows.
        return rows(sid, sw).stream().allMatch(r -> start.devices().installedFilters(sw).contains(r.getId().getValue()));
    }

    /**
     * Destination status entries stored under the session name; activate writes one per call.
     */
    static List<ConfigDTO> destinationStatus(SessionId sid) {
        ConfigFilter f = new ConfigFilter();
        f.setConfigTypeCondition(new EqualityCondition<>(sid.name(), EqualityCondition.Mode.EQUAL));
        return start.store().execute(start.store().createFindConfigQuery(f, null));
    }

    /**
     * Substring match over the whole log, which keeps every earlier test's entries. The searched
     * text therefore includes the session name.
     */
    static boolean logged(String text) {
        return start.events().getEventLog().stream().anyMatch(e -> e.contains(text));
    }

    /**
     * The condition is checked before the deadline, so a condition already true returns at once.
     * Otherwise it polls every 100 ms until the time runs out, then fails with the description.
     * For example, 10 s allows about 100 checks.
     */
    static void await(String what, BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /**
     * The tunnel index stored on a row is used as the port number. Test 9 shows that only the
     * session's own tunnel port changes row status.
     */
    static void portStatus(PortReason reason, long tunnel, boolean linkUp) {
        start.controller().deliverMessage(new MessageEvent(DPID_A,
                new OfmPortStatus(reason, new Port(BigPortNumber.valueOf(tunnel), "tunnel", true, linkUp, false))));
    }

    // ---- each operation from its start ----

    @Test
    @Order(1)
    void startTapIsRefusedAtTheLicenceCheck() throws Exception {
        // Alice's endpoint sits on A, so only the licence can stop this session.
        host("alice", DPID_A);
        SessionId sid = userSession("refused", "alice", null);
        // The refusal must leave nothing behind: the log entry is written, the state stays
        // CREATED, the agent has no state and no rows are stored.
        assertThrows(LicenseNonComplaintException.class, () -> mm.startTap(sid));
        assertTrue(logged(MvErrorCodes.LICENSE_ERROR.getFriendlyMsg()));
        assertEquals(MonitorState.CREATED, tc(sid).getState());
        assertNull(start.agents().state(AGENT, sid.uid()));
        assertTrue(rows(sid).isEmpty());
    }

    /** Run early: the NetService polls the counts 30 s after the deploy. */
    @Test
    @Order(2)
    void monitoredTrafficCountsPacketsPerFilter() throws Exception {
        // One endpoint on B and one with no location. B is the only switch with a host of this
        // user, so rows exist only there.
        EndpointDevice h = host("ivy", DPID_B);
        EndpointDevice off = host("ivy", null);
        SessionId sid = userSession("ivy_web", "ivy", "localhost");
        activate(sid);
        // Three packets from the host to localhost and one back, all through B.
        for (int i = 0; i < 3; i++) {
            start.devices().sendPacket(B, h.ip(), LOCALHOST);
        }
        start.devices().sendPacket(B, LOCALHOST, h.ip());
        // Traffic through A matches no row of this session, so it appears in no count.
        start.devices().sendPacket(A, h.ip(), LOCALHOST);
        Map<String, Long> counts = new LinkedHashMap<>();
        // Polls until some row reports exactly 3 packets. The 45 s limit covers the 30 s poll plus
        // slack. Each key is status plus the source-destination pair, so a later row with the same
        // key replaces an earlier one.
        await("flow stats", () -> {
            for (FiltersDTO f : mm.getMonitorTraffic(List.of(tc(sid))).get(sid)) {
                counts.put(f.getStatus() + " " + f.getSrcIp() + "-" + f.getDstIp(), f.getPacketCount());
            }
            return counts.containsValue(3L);
        }, 45);
        // Rows of the unattached endpoint are kept with status NO_NETWORK_NODE and count 0, in
        // both directions.
        assertEquals(Map.of("ACTIVE " + h.ip() + "-" + LOCALHOST, 3L, "ACTIVE " + LOCALHOST + "-" + h.ip(), 1L,
                "NO_NETWORK_NODE " + off.ip() + "-" + LOCALHOST, 0L, "NO_NETWORK_NODE " + LOCALHOST + "-" + off.ip(), 0L),
                counts);
    }

    /** ABSTRACT: users, endpoints, nodes, host switches, rows, createTap per switch. */
    @Test
    @Order(3)
    void activateUserSession() throws Exception {
        EndpointDevice onA = host("bob", DPID_A);
        EndpointDevice onB = host("bob", DPID_B);
        EndpointDevice nowhere = host("bob", null);
        // switch C is known to the controller, not to the device layer
        DataPathId dpidC = DataPathId.valueOf(3);
        start.controller().addDataPath(new DataPathInfo(dpidC, IpAddress.valueOf("10.0.0.3")));
        start.controller().addDevice(new com.hp.sdn.model.Device(DeviceId.valueOf(dpidC), dpidC));
        EndpointDevice onC = host("bob", dpidC);
        SessionId sid = userSession("bob_web", "bob", null);
        DefaultMonitorConfig tc = activate(sid);
        assertEquals(AgentStandIn.State.STARTED, start.agents().state(AGENT, sid.uid()));
        // Two switches succeed and onC's switch fails, which gives PARTIAL with a success count of
        // 2.
        assertEquals(MonitorState.PARTIAL, tc.getState());
        assertEquals(2, tc.getScuuessOnDevice());
        assertEquals(List.of("ACTIVE"), status(sid, onA));
        assertEquals(List.of("ACTIVE"), status(sid, onB));
        assertEquals(List.of("NO_NETWORK_NODE"), status(sid, nowhere));
        assertEquals(List.of(MvErrorCodes.DEVICE_NOT_SUPPORT.name()), status(sid, onC));
        // Every ACTIVE row carries a positive tunnel index. Tests 5 and 7 show it reset to 0 when
        // flows are removed.
        assertTrue(rows(sid).stream().filter(r -> r.getStatus().equals("ACTIVE")).allMatch(r -> r.getTunnelIndex() > 0));
        assertTrue(installed(sid, A) && installed(sid, B));
        // Priority 30500 marks the forward-direction row; test 15 treats 30501 as the reverse one.
        FiltersDTO fwdA = rows(sid, A).stream().filter(r -> r.getPriority() == 30500).findFirst().get();
        FiltersDTO fwdB = rows(sid, B).stream().filter(r -> r.getPriority() == 30500).findFirst().get();
        assertEquals(onA.mac(), fwdA.getSrcMac());
        assertEquals(PortNumber.valueOf(80).toString(), fwdA.getDstPort().toString());
        // On B the forward row matches the host by IP and carries no MAC, unlike A, where it
        // matches by MAC.
        assertEquals(onB.ip(), fwdB.getSrcIp());
        assertNull(fwdB.getSrcMac());
        // The first activation counts as run 1.
        assertEquals(1, tc.getTotalRun());
        // A destination that cannot be resolved fails the start before any filter row is stored.
        SessionId lost = userSession("bob_lost", "bob", "no-such-host.invalid");
        assertEquals(MonitorState.FAILED, activate(lost).getState());
        assertTrue(rows(lost).isEmpty());
    }

    /** ADVANCED: stored rows per switch; NO_SELECTION finds the host's switch by MAC. */
    @Test
    @Order(4)
    void activateCustomSession() throws Exception {
        EndpointDevice h = host("dave", DPID_A);
        SessionId both = customSession("dave_ab", h.mac(), A, B);
        // The host is on A, but with both switches named the session deploys ACTIVE on each.
        assertEquals(MonitorState.ACTIVE, activate(both).getState());
        assertEquals(List.of("ACTIVE"), status(both, A));
        assertEquals(List.of("ACTIVE"), status(both, B));
        assertTrue(installed(both, A) && installed(both, B));
        SessionId found = customSession("dave_any", h.mac());
        // Only the device step runs here, with no AgentMediator START. Even so, the agent registry
        // ends up reporting SYNCED for this session.
        DeviceMediator.act(MonitorAction.START, tc(found), mm);
        assertEquals(MonitorState.ACTIVE, tc(found).getState());
        // Two rows, forward and reverse, on the switch where the MAC was found.
        assertEquals(2, rows(found, A).size());
        assertEquals(List.of("ACTIVE"), status(found, A));
        assertEquals(AgentStandIn.State.SYNCED, start.agents().state(AGENT, found.uid()));
    }

    @Test
    @Order(5)
    void deactivateSession() throws Exception {
        EndpointDevice h = host("erin", DPID_A);
        SessionId sid = userSession("erin_web", "erin", null);
        // Stopping a session that never started is refused with INVALID_OPERATION_REQUEST.
        MonitorOperationException refused = assertThrows(MonitorOperationException.class, () -> mm.stopTap(sid));
        assertEquals(MvErrorCodes.INVALID_OPERATION_REQUEST.getFriendlyMsg(), refused.getMessage());
        activate(sid);
        mm.stopTap(sid);
        assertEquals(MonitorState.INACTIVE, tc(sid).getState());
        assertEquals(AgentStandIn.State.STOPPED, start.agents().state(AGENT, sid.uid()));
        assertEquals(List.of("INACTIVE"), status(sid, A));
        // After a stop, every row has tunnel index 0 and no longer appears among A's installed
        // filters.
        assertTrue(rows(sid).stream().allMatch(r -> r.getTunnelIndex() == 0
                && !start.devices().installedFilters(A).contains(r.getId().getValue())));

        SessionId later = scheduledSession("erin_sched", h.mac());
        assertEquals(MonitorState.ACTIVE, activate(later).getState());
        mm.stopTap(later);
        // A scheduled session returns to SCHEDULED after a stop while its rows still go INACTIVE.
        assertEquals(MonitorState.SCHEDULED, tc(later).getState());
        assertEquals(List.of("INACTIVE"), status(later, A));
    }

    @Test
    @Order(6)
    void deleteSessionThatRan() throws Exception {
        host("fay", DPID_A);
        SessionId sid = userSession("fay_web", "fay", null);
        activate(sid);
        mm.stopTap(sid);
        // The spelling "analtics" in the file name is what the check looks for, so it must stay as
        // written. Creating the file lets the test see deleteTap remove it, which needs write
        // access under /opt/sdn.
        File analytics = new File("/opt/sdn/virgo/work/nv/" + sid.name() + "_analtics_data.txt");
        Files.createDirectories(analytics.getParentFile().toPath());
        Files.writeString(analytics.toPath(), "packets=0");
        // Exactly one status row from activate, so the check after deleteTap shows that row being
        // removed.
        assertEquals(1, destinationStatus(sid).size());
        mm.deleteTap(sid);
        assertEquals(AgentStandIn.State.DELETED, start.agents().state(AGENT, sid.uid()));
        assertTrue(destinationStatus(sid).isEmpty());
        assertFalse(analytics.exists());
        // After deletion the manager no longer has a capture session under this name, and its rows
        // are gone from the store.
        assertNull(mm.captureSession(sid.name()));
        assertTrue(rows(sid).isEmpty());
    }

    /** The device layer reports switch A going, coming back and being synced. */
    @Test
    @Order(7)
    void deviceEvents() throws Exception {
        EndpointDevice h = host("gus", DPID_A);
        SessionId sid = customSession("gus_ab", h.mac(), A, B);
        activate(sid);
        // The device event runs before the next line, so the state can be asserted at once: A's
        // rows lose their tunnel and become NETWORK_NODE_UNAVAILABLE while B stays ACTIVE.
        start.devices().fireEvent(DeviceEvent.DEVICE_DISCONNECTED, A);
        assertEquals(MonitorState.PARTIAL, tc(sid).getState());
        assertEquals(List.of("NETWORK_NODE_UNAVAILABLE"), status(sid, A));
        assertTrue(rows(sid, A).stream().allMatch(r -> r.getTunnelIndex() == 0));
        assertEquals(List.of("ACTIVE"), status(sid, B));
        // The exact log line carries the counts: 1 failed switch and 1 succeeded.
        assertTrue(logged("'gus_ab'State:PARTIAL [capture=gus_ab, state=PARTIAL, failed=1, succeeded=1]"));
        // The event constant is spelled DEVCIE_CONNECTED in DeviceEvent.
        start.devices().fireEvent(DeviceEvent.DEVCIE_CONNECTED, A);
        assertEquals(MonitorState.ACTIVE, tc(sid).getState());
        assertEquals(List.of("ACTIVE"), status(sid, A));
        assertTrue(rows(sid, A).stream().allMatch(r -> r.getTunnelIndex() > 0));
        // A sync after a disconnect restores A just as a connect does.
        start.devices().fireEvent(DeviceEvent.DEVICE_DISCONNECTED, A);
        start.devices().fireEvent(DeviceEvent.DEVICE_SYNCED, A);
        assertEquals(MonitorState.ACTIVE, tc(sid).getState());
        assertEquals(List.of("ACTIVE"), status(sid, A));
    }

    /** The admin service reports endpoints added, moved and removed. */
    @Test
    @Order(8)
    void endpointEvents() throws Exception {
        EndpointDevice onA = host("hal", DPID_A);
        EndpointDevice late = host("hal", null);
        SessionId user = userSession("hal_web", "hal", null);
        SessionId custom = customSession("hal_a", onA.mac(), A);
        activate(user);
        activate(custom);
        // The late endpoint has no location yet, so its rows start as NO_NETWORK_NODE.
        assertEquals(List.of("NO_NETWORK_NODE"), status(user, late));

        // Attaching alone is not enough; the USER_DEVICE_ADDED event makes the session deploy for
        // the endpoint. The deploy is asynchronous, hence the wait.
        attach(late, DPID_B);
        start.admin().resolveUser(late, TrackUserEventType.USER_DEVICE_ADDED);
        await("added endpoint deployed", () -> status(user, late).equals(List.of("ACTIVE")), 10);
        assertTrue(installed(user, B));

        // The newer attach puts onA on B. The seen-on list then holds B at index 0 and A at index
        // 1, with B first.
        attach(onA, DPID_B);
        onA.setSeenOnSwitchId(DeviceId.valueOf(DPID_B), 0);
        onA.setSeenOnSwitchId(DeviceId.valueOf(DPID_A), 1);
        // The row ids are taken before the move so that the check afterwards can show A's filters
        // removed.
        List<Long> leftOnA = rows(user, A).stream().map(r -> r.getId().getValue()).collect(Collectors.toList());
        start.admin().resolveUser(onA, TrackUserEventType.USER_DEVICE_MOVED);
        // Four rows on B: forward and reverse for the late endpoint and for the moved one.
        await("moved endpoint on B", () -> rows(user, B).size() == 4 && status(user, B).equals(List.of("ACTIVE")), 10);
        assertTrue(start.devices().installedFilters(A).stream().noneMatch(leftOnA::contains));
        // stopTap stores INACTIVE before it undeploys, so wait for the stop to end.
        await("custom session restarted", () -> logged("Capture session 'hal_a' deactivation completed."), 10);
        // The custom session named switch A for onA's MAC. After the move it ends stopped, with
        // its agent stopped and its filters gone from A.
        assertEquals(MonitorState.INACTIVE, tc(custom).getState());
        assertEquals(AgentStandIn.State.STOPPED, start.agents().state(AGENT, custom.uid()));
        assertEquals(List.of("INACTIVE"), status(custom, A));
        assertTrue(rows(custom).stream().noneMatch(r -> start.devices().installedFilters(A).contains(r.getId().getValue())));

        // Leaves B as the endpoint's only seen-on switch before it is reported removed.
        late.setSeenOnSwitchId(DeviceId.valueOf(DPID_B), 0);
        start.admin().resolveUser(late, TrackUserEventType.USER_DEVICE_REMOVED);
        // The removed endpoint's rows become NETWORK_NODE_UNAVAILABLE and their filters leave B,
        // while onA's rows stay ACTIVE.
        await("removed endpoint", () -> status(user, late).equals(List.of("NETWORK_NODE_UNAVAILABLE")), 10);
        assertTrue(rows(user).stream().filter(r -> late.mac().equals(r.getMacKey()))
                .noneMatch(r -> start.devices().installedFilters(B).contains(r.getId().getValue())));
        assertEquals(List.of("ACTIVE"), status(user, onA));
    }

    /** The controller delivers PORT_STATUS for the tunnel port on A. */
    @Test
    @Order(9)
    void tunnelPortStatus() throws Exception {
        host("ida", DPID_A);
        SessionId sid = userSession("ida_web", "ida", null);
        activate(sid);
        // Every ACTIVE row on A is expected to share one tunnel, so the first row's index stands
        // for the session's tunnel.
        long tunnel = rows(sid, A).get(0).getTunnelIndex();
        // Link down on the tunnel port marks A's rows TUNNELDOWN; link up restores ACTIVE.
        portStatus(PortReason.MODIFY, tunnel, false);
        assertEquals(List.of("TUNNELDOWN"), status(sid, A));
        portStatus(PortReason.MODIFY, tunnel, true);
        assertEquals(List.of("ACTIVE"), status(sid, A));
        // A port number 100 above the session's tunnel belongs to no row, so nothing changes.
        portStatus(PortReason.MODIFY, tunnel + 100, false);
        assertEquals(List.of("ACTIVE"), status(sid, A));
        // A DELETE reason marks the rows TUNNELDOWN even though the port reports link up.
        portStatus(PortReason.DELETE, tunnel, true);
        assertEquals(List.of("TUNNELDOWN"), status(sid, A));
    }

    /** The NetService sees the destination's addresses change. */
    @Test
    @Order(10)
    void dnsChangeRestartsSession() throws Exception {
        EndpointDevice h = host("jay", DPID_A);
        SessionId sid = userSession("jay_web", "jay", "localhost");
        activate(sid);
        assertTrue(rows(sid, A).stream().anyMatch(r -> LOCALHOST.equals(r.getDstIp()) && h.ip().equals(r.getSrcIp())));
        // A record whose address differs from the one resolved at start counts as a change for
        // "localhost".
        DNSRecordDTO before = new DNSRecordDTO();
        before.setHostName("localhost");
        before.addIp(IpAddress.valueOf("10.9.9.9"));
        // Zero delay runs the check at once, and the one-hour period keeps it from running again
        // during the test.
        start.net().beginScheduledAsyncTask(before, 0, 1, TimeUnit.HOURS);
        // The listener logs a restart, the restart fails, and the session is left INACTIVE with
        // its agent stopped.
        await("restart", () -> logged("failed to re-start capture session 'jay_web'"), 10);
        assertTrue(logged("DNS change listener re-starting capture session 'jay_web'"));
        assertEquals(MonitorState.INACTIVE, tc(sid).getState());
        assertEquals(AgentStandIn.State.STOPPED, start.agents().state(AGENT, sid.uid()));
    }

    // ---- the rules they rest on ----

    @Test
    @Order(11)
    void sessionStateFromMixedDeviceOutcomes() throws Exception {
        EndpointDevice h = host("kai", DPID_A);
        SessionId sid = customSession("kai_ab", h.mac(), A, B);
        // With B refusing, one switch succeeds and one fails: PARTIAL, with counts 1 and 1.
        start.devices().setRefusing(B, true);
        DefaultMonitorConfig tc = activate(sid);
        assertEquals(MonitorState.PARTIAL, tc.getState());
        assertEquals(1, tc.getScuuessOnDevice());
        assertEquals(1, tc.getFailedOnDeviceCount());
        // Each act recomputes the state from this run: both refusing gives FAILED, then neither
        // refusing gives ACTIVE.
        start.devices().setRefusing(A, true);
        DeviceMediator.act(MonitorAction.START, tc, mm);
        assertEquals(MonitorState.FAILED, tc.getState());
        start.devices().setRefusing(A, false);
        start.devices().setRefusing(B, false);
        DeviceMediator.act(MonitorAction.START, tc, mm);
        assertEquals(MonitorState.ACTIVE, tc.getState());

        // A stop also counts per switch: A goes INACTIVE, B records AUTHENTICATION_FAILURE, and
        // the session is PARTIAL.
        start.devices().setRefusing(B, true);
        DeviceMediator.act(MonitorAction.STOP, tc, mm);
        assertEquals(MonitorState.PARTIAL, tc.getState());
        assertEquals(List.of("INACTIVE"), status(sid, A));
        assertEquals(List.of("AUTHENTICATION_FAILURE"), status(sid, B));
        start.devices().setRefusing(B, false);

        DeviceMediator.act(MonitorAction.START, tc, mm);
        // A raw config naming only A narrows REVOKE to that switch: A's rows go INACTIVE, B's stay
        // ACTIVE, and the call returns true.
        tc.setRawConfigToTap(new RawConfigDTO());
        tc.rawConfigToTap().setSwitchIp(List.of(A));
        assertTrue(DeviceMediator.act(MonitorAction.REVOKE, tc, mm));
        assertEquals(MonitorState.PARTIAL, tc.getState());
        assertEquals(List.of("INACTIVE"), status(sid, A));
        assertEquals(List.of("ACTIVE"), status(sid, B));
        // A second revoke on A finds nothing left to revoke and returns false.
        assertFalse(DeviceMediator.act(MonitorAction.REVOKE, tc, mm));
    }

    @Test
    @Order(12)
    void deviceExceptionsMapToErrorCodes() throws Exception {
        EndpointDevice h = host("lou", DPID_B);
        SessionId sid = customSession("lou_b", h.mac(), B);
        // Insertion order keeps the cases in a fixed sequence. The three SNMP and authentication
        // exceptions all map to AUTHENTICATION_FAILURE, and any other exception maps to
        // DEVICE_FAILED_CREATE.
        Map<Exception, MvErrorCodes> deploy = new LinkedHashMap<>();
        deploy.put(new DeviceNotSupportedException("x"), MvErrorCodes.DEVICE_NOT_SUPPORT);
        deploy.put(new OFVersionNotSupportedException("x"), MvErrorCodes.OPENFLOW_PROTOCOL_VERSION_NOT_SUPPORTED);
        deploy.put(new SnmpTimeOutException("x"), MvErrorCodes.AUTHENTICATION_FAILURE);
        deploy.put(new SnmpOperationException("x"), MvErrorCodes.AUTHENTICATION_FAILURE);
        deploy.put(new AuthenticationFailureException("x"), MvErrorCodes.AUTHENTICATION_FAILURE);
        deploy.put(new InsufficientResourceException("x"), MvErrorCodes.INSUFFICIENT_RESOURCE);
        deploy.put(new RuleExistsException("x"), MvErrorCodes.RULE_EXISTS);
        deploy.put(new IllegalStateException("x"), MvErrorCodes.DEVICE_FAILED_CREATE);
        for (Map.Entry<Exception, MvErrorCodes> e : deploy.entrySet()) {
            start.devices().failNext(B, e.getKey());
            // B is the session's only switch, so each failed deploy leaves the whole session
            // FAILED.
            DeviceMediator.act(MonitorAction.START, tc(sid), mm);
            assertEquals(List.of(e.getValue().name()), status(sid, B), e.getKey().getClass().getSimpleName());
            assertEquals(MonitorState.FAILED, tc(sid).getState());
        }
        // On undeploy an unlisted exception maps to UNDEPLOY_FAILED instead of
        // DEVICE_FAILED_CREATE.
        Map<Exception, MvErrorCodes> undeploy = new LinkedHashMap<>();
        undeploy.put(new OFVersionNotSupportedException("x"), MvErrorCodes.OPENFLOW_PROTOCOL_VERSION_NOT_SUPPORTED);
        undeploy.put(new SnmpTimeOutException("x"), MvErrorCodes.AUTHENTICATION_FAILURE);
        undeploy.put(new IllegalStateException("x"), MvErrorCodes.UNDEPLOY_FAILED);
        for (Map.Entry<Exception, MvErrorCodes> e : undeploy.entrySet()) {
            // Each case starts the session first, so the injected failure hits the stop rather
            // than the deploy.
            DeviceMediator.act(MonitorAction.START, tc(sid), mm);
            start.devices().failNext(B, e.getKey());
            DeviceMediator.act(MonitorAction.STOP, tc(sid), mm);
            assertEquals(List.of(e.getValue().name()), status(sid, B), e.getKey().getClass().getSimpleName());
            assertEquals(MonitorState.FAILED, tc(sid).getState());
        }
    }

    @Test
    @Order(13)
    void switchCountsAndRecalculatedState() throws Exception {
        EndpointDevice h = host("max", DPID_A);
        SessionId sid = customSession("max_ab", h.mac(), A, B);
        DefaultMonitorConfig tc = activate(sid);
        // subList(1, 2) is only the second row on A. One bad row is enough to count A as failed: 1
        // success, 1 failure.
        setStatus(rows(sid, A).subList(1, 2), MvErrorCodes.NO_NETWORK_NODE.name());
        mm.reCalculateSessionState(tc.getId());
        assertEquals(MonitorState.PARTIAL, tc.getState());
        assertEquals(1, tc.getScuuessOnDevice());
        assertEquals(1, tc.getFailedOnDeviceCount());
        // With B's rows INACTIVE too, getTotalSwitch counts 0 successes and 2 failures, so
        // INACTIVE counts as a failure. It returns the counts on the config passed in and leaves
        // tc's state at PARTIAL.
        setStatus(rows(sid, B), MonitorState.INACTIVE.name());
        DefaultMonitorConfig counted = mm.getTotalSwitch(new DefaultMonitorConfig(tc.getId()));
        assertEquals(0, counted.getScuuessOnDevice());
        assertEquals(2, counted.getFailedOnDeviceCount());
        assertEquals(MonitorState.PARTIAL, tc.getState());
        // All rows ACTIVE again gives ACTIVE, with counts 2 and 0 after recalculation.
        setStatus(rows(sid), MonitorState.ACTIVE.name());
        mm.reCalculateSessionState(tc.getId());
        assertEquals(MonitorState.ACTIVE, tc.getState());
        assertEquals(2, tc.getScuuessOnDevice());
        assertEquals(0, tc.getFailedOnDeviceCount());
    }

    /** synthesizeDeviceTapConfigForRevoke: the flows to the other endpoint on the switch stay. */
    @Test
    @Order(14)
    void revokeKeepsFlowsOfOtherEndpoint() throws Exception {
        // Both endpoints sit on A, so revoking one MAC on A must leave the other's flows in place.
        EndpointDevice first = host("nia", DPID_A);
        EndpointDevice second = host("nia", DPID_A);
        SessionId sid = userSession("nia_web", "nia", null);
        DefaultMonitorConfig tc = activate(sid);
        RawConfigDTO raw = new RawConfigDTO();
        raw.srcMac(first.mac().toString());
        raw.setSwitchIp(List.of(A));
        tc.setRawConfigToTap(raw);
        assertTrue(DeviceMediator.act(MonitorAction.REVOKE, tc, mm));
        assertEquals(List.of("INACTIVE"), status(sid, first));
        assertEquals(List.of("ACTIVE"), status(sid, second));
        // For every row, its filter is installed on A exactly when the row is ACTIVE.
        assertTrue(rows(sid).stream().allMatch(r -> start.devices().installedFilters(A).contains(r.getId().getValue())
                == r.getStatus().equals("ACTIVE")));
        assertEquals(MonitorState.PARTIAL, tc.getState());
    }

    @Test
    @Order(15)
    void checkSwitchIpWithNodeMovement() throws Exception {
        EndpointDevice h = host("ola", DPID_A);
        EndpointDevice ghost = host("ola", null);
        // The session is created but never activated; its rows, stored at creation, already target
        // A.
        SessionId sid = customSession("ola_a", h.mac(), A);
        List<FiltersDTO> stored = rows(sid);
        // When the host has not moved, the very same list object comes back.
        assertSame(stored, DeviceMediator.checkSwitchIpWithNodeMovement(stored, tc(sid)));
        assertTrue(stored.stream().allMatch(r -> A.equals(r.getTargetSwitch())));
        attach(h, DPID_B);
        // After the newer attach to B, the returned rows are retargeted to B. The stored rows read
        // afresh below still target A.
        List<FiltersDTO> moved = DeviceMediator.checkSwitchIpWithNodeMovement(rows(sid), tc(sid));
        assertTrue(moved.stream().allMatch(r -> B.equals(r.getTargetSwitch())));
        // Rows of priority 30501 alone (reverse direction) come back equal to the input, so they
        // are not retargeted.
        List<FiltersDTO> reverseOnly = rows(sid).stream().filter(r -> r.getPriority() == 30501).collect(Collectors.toList());
        assertEquals(reverseOnly, DeviceMediator.checkSwitchIpWithNodeMovement(reverseOnly, tc(sid)));

        SessionId none = customSession("ola_ghost", ghost.mac(), A);
        // For an endpoint with no node the method returns null and stores NO_NETWORK_NODE on the
        // rows.
        assertNull(DeviceMediator.checkSwitchIpWithNodeMovement(rows(none), tc(none)));
        assertEquals(List.of("NO_NETWORK_NODE"), status(none, A));
    }

    @Test
    @Order(16)
    void destinationFailureOnStartAndOnStop() throws Exception {
        host("pia", DPID_A);
        SessionId sid = userSession("pia_web", "pia", null);
        DefaultMonitorConfig tc = tc(sid);
        // With the destination unreachable, START throws and records no agent state.
        start.agents().setReachable(AGENT, false);
        assertThrows(MonitorOperationException.class, () -> AgentMediator.act(MonitorAction.START, sid, tc, start.agents()));
        assertNull(start.agents().state(AGENT, sid.uid()));
        tc.setTapSink(new DefaultMonitorSink(null, IpAddress.valueOf("10.0.9.99"), "/tmp/x.pcap", "none", "Yes"));
        MonitorOperationException unknown = assertThrows(MonitorOperationException.class,
                () -> AgentMediator.act(MonitorAction.START, sid, tc, start.agents()));
        // A sink at an address never registered is refused with AGENT_NOT_EXIST rather than a
        // generic failure.
        assertEquals(MvErrorCodes.AGENT_NOT_EXIST.getFriendlyMsg(), unknown.getMessage());
        // tc is the manager's own config object, so restoring the sink here is what activate below
        // uses.
        tc.setTapSink(new DefaultMonitorSink(null, AGENT, "/tmp/x.pcap", "agent", "Yes"));
        start.agents().setReachable(AGENT, true);

        activate(sid);
        start.agents().setReachable(AGENT, false);
        // A stop whose destination step fails throws FAILED and marks the session FAILED. The
        // device flows stay ACTIVE and the agent stays STARTED, so the undeploy is not reached.
        MonitorOperationException stop = assertThrows(MonitorOperationException.class, () -> mm.stopTap(sid));
        // Reachability is restored before the asserts, so that a failing assert does not leave the
        // agent unreachable for later tests.
        start.agents().setReachable(AGENT, true);
        assertEquals(MvErrorCodes.FAILED.getFriendlyMsg(), stop.getMessage());
        assertEquals(MonitorState.FAILED, tc.getState());
        // The stored destination status now carries the UNKNOWN message in its JSON content.
        assertTrue(destinationStatus(sid).get(0).content().contains(MvErrorCodes.UNKNOWN.getFriendlyMsg()));
        assertEquals(List.of("ACTIVE"), status(sid, A));
        assertEquals(AgentStandIn.State.STARTED, start.agents().state(AGENT, sid.uid()));
    }

    /** The licence server reports the licence expired. */
    @Test
    @Order(17)
    void licenceExpiryStopsSessions() throws Exception {
        host("quinn", DPID_A);
        SessionId running = userSession("quinn_web", "quinn", null);
        SessionId idle = userSession("quinn_idle", "quinn", null);
        activate(running);
        // Expiry stops only running sessions: the active one goes INACTIVE everywhere, and the
        // never-started one stays CREATED.
        start.licence().expire();
        assertEquals(MonitorState.INACTIVE, tc(running).getState());
        assertEquals(AgentStandIn.State.STOPPED, start.agents().state(AGENT, running.uid()));
        assertEquals(List.of("INACTIVE"), status(running, A));
        assertEquals(MonitorState.CREATED, tc(idle).getState());
    }

    /** A redeploy whose createTap failed once is redeployed by the retry thread. */
    @Test
    @Order(18)
    void failedRedeployIsRetried() throws Exception {
        // The first endpoint is on B, so A has no rows until the late endpoint is attached there.
        host("rex", DPID_B);
        EndpointDevice late = host("rex", null);
        SessionId sid = userSession("rex_web", "rex", null);
        activate(sid);
        // The failure is armed before the endpoint is added, so the first createTap on A for it
        // fails.
        start.devices().failNext(A, new IllegalStateException("busy"));
        attach(late, DPID_A);
        start.admin().resolveUser(late, TrackUserEventType.USER_DEVICE_ADDED);
        // 75 s leaves room for the retry thread's polling. Success is one retry attempt, the retry
        // logged, the filters installed and the session ACTIVE.
        await("retry", () -> status(sid, late).equals(List.of("ACTIVE")), 75);
        assertTrue(logged("'rex_web'. Device  IP : " + A + " Flow activation failed , Reattempting in progress"));
        assertTrue(installed(sid, A));
        assertEquals(1, tc(sid).getRetryAttempt());
        assertEquals(MonitorState.ACTIVE, tc(sid).getState());
    }

    /** The runtime deactivates the component (the app is not uninstalling). */
    @Test
    @Order(19)
    void deactivation() throws Exception {
        EndpointDevice h = host("sam", DPID_A);
        SessionId user = userSession("sam_web", "sam", null);
        SessionId custom = customSession("sam_a", h.mac(), A);
        SessionId scheduled = scheduledSession("sam_sched", h.mac());
        activate(user);
        activate(custom);
        activate(scheduled);
        // Each kind of session marks its rows differently on deactivation: the user session gets
        // DATAPATH_DISCONNECTED, the custom one NETWORK_NODE_UNAVAILABLE, and the scheduled one
        // INACTIVE.
        start.stop();
        assertEquals(List.of("DATAPATH_DISCONNECTED"), status(user, A));
        assertEquals(List.of("NETWORK_NODE_UNAVAILABLE"), status(custom, A));
        assertEquals(List.of("INACTIVE"), status(scheduled, A));
        assertTrue(rows(custom).stream().allMatch(r -> r.getTunnelIndex() == 0));
        // Deactivation also removes the licence listeners and the tunnel-port message listener.
        assertTrue(start.licence().listeners().isEmpty());
        assertTrue(start.controller().messageListeners().keySet().stream().noneMatch(l -> l instanceof TunnelPortHandler));
        // Both the retry thread and the thread named EndpointBinder must end within 5 s.
        await("threads stopped", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.isAlive() && (t instanceof DeviceMediator.FailureRetryHandler
                        || t.getName().equals("EndpointBinder"))), 5);
    }
}
