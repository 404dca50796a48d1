/*
 * Tests SessionCache's static session store directly, using a bare MonitorManager bound to a new
 * MvDataStore and to a controller that knows one switch, instead of a full plug-in. bind() runs
 * before each test and points SessionCache at this test's manager through its static setter, so
 * entries and lookups go to the current store. Sessions are added with SessionCache.addEntry and
 * read back through MonitorManager's captureSession and captureSessionFilters, which rebuild users
 * and raw configs from the stored rows. The advanced() builder supplies one fixed match (source
 * MAC, destination IP and port, tcp) on whichever switches a test names.
 */
package com.hp.mvisor.adm.monitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.CaptureLevel;
import com.hp.mvisor.common.config.MonitorConfig.SessionType;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.common.config.MonitorOperationException;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.common.config.Scope;
import com.hp.mvisor.dao.impl.MvDataStore;
import com.hp.mvisor.misc.admin.RawConfigDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.DefaultMonitorTrigger;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.standin.ControllerStandIn;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionCacheTest {

    /**
     * SW1 is known to the controller with DPID1; SW2 is not, so its filter rows get no datapath
     * id.
     */
    private static final IpAddress SW1 = IpAddress.valueOf("192.168.1.1");
    private static final IpAddress SW2 = IpAddress.valueOf("192.168.1.2");
    private static final DataPathId DPID1 = DataPathId.valueOf("00:00:00:00:00:00:00:01");

    /**
     * Instance fields, so with JUnit's default per-method lifecycle each test gets a new store and
     * manager.
     */
    private final MvDataStore store = new MvDataStore();
    private final MonitorManager mm = new MonitorManager();

    @BeforeEach
    void bind() {
        // The same store serves as both the data store and the query service.
        mm.bindMvDataStoreService(store);
        mm.bindMvQueryService(store);
        ControllerStandIn controller = new ControllerStandIn();
        controller.addDataPath(new DataPathInfo(DPID1, SW1));
        mm.bindControllerService(controller);
        // A static setter, so it is called again for each test's new manager, after the bindings
        // above.
        SessionCache.setTapManager(mm);
    }

    private static DefaultMonitorConfig advanced(MonitorMode mode, boolean reverse, IpAddress... switches) {
        RawConfigDTO raw = new RawConfigDTO();
        raw.setSwitchIp(List.of(switches));
        raw.srcMac("00:00:00:00:00:0a");
        raw.dstIp(IpAddress.valueOf("10.0.0.9"));
        raw.dstPort(PortNumber.valueOf(80));
        raw.protocol("tcp");
        DefaultMonitorConfig tc = new DefaultMonitorConfig();
        tc.setCaptureLevel(CaptureLevel.ADVANCED.name());
        tc.setMode(mode);
        tc.setReverseFlow(reverse);
        tc.setRawConfigToTap(raw);
        return tc;
    }

    @Test
    void unknownSessionIsRefusedOrHasNoTrigger() throws Exception {
        SessionId unknown = new SessionId(UUID.randomUUID());
        // An unknown id is an error for config lookup and for update, but a missing trigger is
        // simply null.
        assertThrows(MonitorOperationException.class, () -> SessionCache.lookupTapConfig(unknown));
        assertNull(SessionCache.lookupTriggerConfig(unknown));
        assertThrows(MonitorOperationException.class, () -> SessionCache.updateEntry(unknown, 5L));
    }

    @Test
    void abstractSessionStoresOneUserRowPerUserOrChosenEndpoint() {
        // alice and bob exist as stored users; the config below uses separate UserDTO objects with
        // their own scope.
        store.execute(store.createAddUserQuery(new UserDTO("alice")));
        UserDTO bob = store.execute(store.createAddUserQuery(new UserDTO("bob")));
        UserDTO alice = new UserDTO("alice");
        // alice covers all her devices, and bob covers only the two chosen MACs.
        alice.deviceScope(Scope.ALL);
        UserDTO bobChosen = new UserDTO("bob");
        bobChosen.deviceScope(Scope.EMPTY);
        Set<MacAddress> macs = Set.of(MacAddress.valueOf("00:00:00:00:00:01"), MacAddress.valueOf("00:00:00:00:00:02"));
        bobChosen.setMacAddress(macs);
        DefaultMonitorConfig tc = new DefaultMonitorConfig();
        tc.setCaptureLevel(CaptureLevel.ABSTRACT.name());
        tc.setUserToTap(List.of(alice, bobChosen));

        SessionId sid = SessionCache.addEntry(tc);

        // read back as MonitorManager rebuilds the session's users from the stored rows
        DefaultMonitorConfig read = mm.captureSession(sid.name());
        // One user row each: alice's ALL scope is read back with no endpoints, and bob's EMPTY
        // scope with exactly his two MACs.
        assertEquals(2, read.userToTap().size());
        for (User u : read.userToTap()) {
            UserDTO user = (UserDTO) u;
            assertEquals(user.name().equals("alice") ? Scope.ALL : Scope.EMPTY, user.deviceScope());
            assertEquals(user.name().equals("alice") ? Set.of() : macs, user.end_points());
        }
        // the stored user keeps its own scope and endpoints
        assertNull(bob.deviceScope());
        assertTrue(bob.end_points().isEmpty());
    }

    @Test
    void advancedSessionStoresForwardAndReverseRowsOnEachSwitch() throws Exception {
        // Two switches, each with a forward and a reverse row, give four rows.
        SessionId sid = SessionCache.addEntry(advanced(MonitorMode.LIVE, true, SW1, SW2));

        List<FiltersDTO> rows = mm.captureSessionFilters(sid.name());
        assertEquals(4, rows.size());
        FiltersDTO forward = rows.get(0);
        FiltersDTO reverse = rows.get(1);
        // Rows come switch by switch, forward before reverse, with priorities 30500 and 30501 for
        // the two directions.
        assertEquals(List.of(30500, 30501, 30500, 30501), rows.stream().map(FiltersDTO::getPriority).toList());
        assertEquals(List.of(SW1, SW1, SW2, SW2), rows.stream().map(FiltersDTO::getTargetSwitch).toList());
        assertEquals(DPID1.toString(), forward.getDpid());
        // SW2's row has no dpid because the controller knows only SW1.
        assertNull(rows.get(2).getDpid());
        assertEquals(MacAddress.valueOf("00:00:00:00:00:0a"), forward.getSrcMac());
        // The reverse row swaps source and destination for MAC, IP and port.
        assertEquals(forward.getSrcMac(), reverse.getDstMac());
        assertEquals(forward.getDstIp(), reverse.getSrcIp());
        assertEquals(forward.getDstPort(), reverse.getSrcPort());
        assertEquals("-", forward.getStatus());
        // Each row refers to the very config object the cache holds.
        assertSame(SessionCache.lookupTapConfig(sid), forward.getTapConfig());

        // MonitorManager rebuilds the raw config from the forward row and every switch
        RawConfigDTO raw = mm.captureSession(sid.name()).rawConfigToTap();
        assertEquals(List.of(SW1, SW2), raw.switchIp());
        assertEquals("00:00:00:00:00:0a", raw.srcMac());

        // NO_SELECTION mode stores a single row with no target switch even though SW1 was given.
        SessionId noSwitch = SessionCache.addEntry(advanced(MonitorMode.NO_SELECTION, false, SW1));
        List<FiltersDTO> one = mm.captureSessionFilters(noSwitch.name());
        assertEquals(1, one.size());
        assertNull(one.get(0).getTargetSwitch());
    }

    @Test
    void sessionsByHostNameAndFiltersByDpidAndTunnelIndex() {
        DefaultMonitorConfig web = advanced(MonitorMode.LIVE, true, SW1);
        // Sessions tied to host names; the lookup below uses different letter case.
        web.setDestination("www.example.com");
        SessionId webId = SessionCache.addEntry(web);
        DefaultMonitorConfig other = advanced(MonitorMode.LIVE, false, SW1);
        other.setDestination("mail.example.com");
        SessionId otherId = SessionCache.addEntry(other);

        // Host names match regardless of case, and the result is the cached config object itself.
        assertEquals(List.of(web), SessionCache.getSessionsByHostName("WWW.example.com"));
        assertTrue(SessionCache.getSessionsByHostName("nowhere.example.com").isEmpty());

        // deployed through tunnel 7 as DeviceMediator records it; the other session's row uses 8
        for (FiltersDTO row : mm.captureSessionFilters(webId.name())) {
            row.setTunnelIndex(7);
            // updateFilter writes the changed row back, so later lookups see tunnel 7.
            SessionCache.updateFilter(row);
        }
        FiltersDTO otherRow = mm.captureSessionFilters(otherId.name()).get(0);
        otherRow.setTunnelIndex(8);
        SessionCache.updateFilter(otherRow);

        // Returns only rows on DPID1 with tunnel 7: the web session's rows, not the other
        // session's row on tunnel 8.
        List<FiltersDTO> onTunnel = SessionCache.getFilterList(DPID1, 7);
        assertEquals(mm.captureSessionFilters(webId.name()), onTunnel);
        // A datapath that no row uses gives an empty list.
        assertTrue(SessionCache.getFilterList(DataPathId.valueOf("00:00:00:00:00:00:00:02"), 7).isEmpty());
    }

    @Test
    void scheduledSessionKeepsTriggerStateAndNextRunUntilRemoved() throws Exception {
        DefaultMonitorConfig tc = advanced(MonitorMode.SCHEDULE, false, SW1);
        tc.setState(MonitorState.SCHEDULED);
        SessionId sid = SessionCache.addEntry(tc);
        DefaultMonitorTrigger trigger = new DefaultMonitorTrigger();
        // Attaches the trigger to the session registered just above, under the same id.
        SessionCache.addEntry(tc, trigger);
        // Records a next run of 1234 ms on the stored config.
        SessionCache.updateEntry(sid, 1234L);

        DefaultMonitorConfig stored = SessionCache.lookupTapConfig(sid);
        assertEquals(SessionType.SCHEDULED, stored.getSessionType());
        assertEquals(1234L, stored.getNextRun());
        assertSame(trigger, SessionCache.lookupTriggerConfig(sid));
        assertTrue(SessionCache.getScheduledTriggers().contains(trigger));

        // Disabling shows in the trigger's own config and takes the trigger out of the scheduled
        // set.
        SessionCache.updateEntry(sid, MonitorState.DISABLED);
        assertEquals(MonitorState.DISABLED, SessionCache.lookupTriggerConfig(sid).monitorConfig().getState());
        assertFalse(SessionCache.getScheduledTriggers().contains(trigger));

        // Removing the session clears its config, trigger and filter rows together.
        SessionCache.removeEntry(sid, mm);
        assertThrows(MonitorOperationException.class, () -> SessionCache.lookupTapConfig(sid));
        assertNull(SessionCache.lookupTriggerConfig(sid));
        assertTrue(mm.captureSessionFilters(sid.name()).isEmpty());
    }
}
