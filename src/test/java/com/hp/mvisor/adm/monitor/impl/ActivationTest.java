package com.hp.mvisor.adm.monitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.hp.mvisor.common.errors.MvErrorCodes;

import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.CaptureLevel;
import com.hp.mvisor.common.config.LicenseNonComplaintException;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.common.config.Scope;
import com.hp.mvisor.common.dm.CopyMechanism;
import com.hp.mvisor.common.dm.Device;
import com.hp.mvisor.misc.admin.DefaultL7App;
import com.hp.mvisor.misc.admin.L7AppDTO;
import com.hp.mvisor.misc.admin.RawConfigDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.DefaultMonitorSink;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitorAction;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.model.DefaultNode;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.InterfaceId;
import com.hp.sdn.model.NodeLocation;
import com.hp.sdn.model.SegmentId;
import com.hp.sdn.model.SupplierId;
import com.hp.standin.AgentStandIn;
import com.hp.standin.Start;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Activation and the network (issue 6) on one plug-in started by Start, with switches A and B
 * (B's name holds "2920"), a managed destination and user alice's endpoints. The licence refuses,
 * so what startTap does behind it is done here as startTap does it: AgentMediator.act, then
 * DeviceMediator.act on the stored session. The retry thread lives once per JVM, so deactivation
 * runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActivationTest {

    static final IpAddress A = IpAddress.valueOf("10.0.0.1");
    static final IpAddress B = IpAddress.valueOf("10.0.0.2");
    static final DataPathId DPID_A = DataPathId.valueOf(1);
    static final DataPathId DPID_B = DataPathId.valueOf(2);
    static final IpAddress AGENT = IpAddress.valueOf("10.0.9.1");
    static int hosts;
    static Start start;
    static MonitorManager mm;

    @BeforeAll
    static void plugIn() {
        start = Start.start();
        mm = start.monitorManager();
        sw(DPID_A, A, "Aruba-3810M", CopyMechanism.LC_CopyTunnel);
        sw(DPID_B, B, "HP-2920-24G", CopyMechanism.NONE);
        start.agents().addAgent(AGENT);
        start.store().execute(start.store().createAddApplicationQuery(
                new L7AppDTO("web", PortNumber.valueOf(80), IpProtocol.TCP, "ipv4")));
    }

    @AfterAll
    static void plugOut() {
        start.stop();
    }

    static void sw(DataPathId dpid, IpAddress ip, String name, CopyMechanism copy) {
        start.controller().addDataPath(new DataPathInfo(dpid, ip));
        start.controller().addDevice(new com.hp.sdn.model.Device(DeviceId.valueOf(dpid), dpid));
        start.devices().addDevice(new Device(name, ip, copy));
    }

    /** A new endpoint of the user, attached to the switch's port 5 unless dpid is null. */
    static EndpointDevice host(String user, DataPathId dpid) {
        hosts++;
        EndpointDevice ep = new EndpointDevice();
        ep.setMac(MacAddress.valueOf(String.format("02:00:00:00:00:%02x", hosts)));
        ep.setIpAddr(IpAddress.valueOf("10.1.0." + hosts));
        UserDTO u = new UserDTO(user);
        u.setGroupName("eng");
        start.admin().addorUpdateUser(u, TrackUserEventType.USER_DEVICE_ADDED, ep);
        if (dpid != null) {
            attach(ep, dpid, 1000 + hosts);
        }
        return ep;
    }

    static void attach(EndpointDevice ep, DataPathId dpid, long ts) {
        start.controller().addNode(new DefaultNode(ep.mac(), ep.ip(), SegmentId.valueOf(ep.getVlan()),
                new NodeLocation(DeviceId.valueOf(dpid), InterfaceId.valueOf(BigPortNumber.valueOf(5)), ts),
                new SupplierId("of")));
    }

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
        DefaultMonitorConfig tc = config(name, CaptureLevel.ABSTRACT);
        UserDTO u = new UserDTO(user);
        u.deviceScope(Scope.ALL);
        List<User> users = new ArrayList<>();
        users.add(u);
        tc.setUserToTap(users);
        tc.setAppToTap(new DefaultL7App("web"));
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
        tc.setMode(switches.length == 0 ? MonitorMode.NO_SELECTION : MonitorMode.LIVE);
        return mm.create(tc);
    }

    static DefaultMonitorConfig tc(SessionId sid) throws Exception {
        return SessionCache.lookupTapConfig(sid);
    }

    /** What startTap does past the licence check: destination START, then the devices. */
    static DefaultMonitorConfig activate(SessionId sid) throws Exception {
        AgentMediator.act(MonitorAction.START, sid, tc(sid), start.agents());
        DeviceMediator.act(MonitorAction.START, tc(sid), mm);
        return tc(sid);
    }

    static List<FiltersDTO> rows(SessionId sid) {
        return mm.captureSessionFilters(sid.name());
    }

    /** Each row as "status@switch/tunnel". */
    static List<String> states(SessionId sid) {
        return rows(sid).stream().map(r -> r.getStatus() + "@" + r.getTargetSwitch() + "/" + r.getTunnelIndex())
                .sorted().collect(Collectors.toList());
    }

    static boolean logged(String text) {
        return start.events().getEventLog().stream().anyMatch(e -> e.contains(text));
    }

    @Test
    @Order(1)
    void startTapIsRefusedAtTheLicenceCheck() throws Exception {
        host("alice", null);
        SessionId sid = userSession("refused", "alice", null);
        assertThrows(LicenseNonComplaintException.class, () -> mm.startTap(sid));
        assertTrue(logged(MvErrorCodes.LICENSE_ERROR.getFriendlyMsg()));
        assertEquals(MonitorState.CREATED, tc(sid).getState());
        assertNull(start.agents().state(AGENT, sid.uid()));
    }

    @Test
    @Order(2)
    void activateAbstractSession() throws Exception {
        EndpointDevice onA = host("bob", DPID_A);
        EndpointDevice onB = host("bob", DPID_B);
        EndpointDevice nowhere = host("bob", null);
        SessionId sid = userSession("bob_web", "bob", null);
        DefaultMonitorConfig tc = activate(sid);
        System.out.println(states(sid));
        rows(sid).forEach(System.out::println);
        assertEquals(AgentStandIn.State.STARTED, start.agents().state(AGENT, sid.uid()));
        assertEquals(MonitorState.PARTIAL, tc.getState());
        assertEquals(2, tc.getScuuessOnDevice());
    }
}
