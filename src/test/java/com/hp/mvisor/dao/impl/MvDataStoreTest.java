/*
 * Tests the in-memory data store through its query objects: each read or write is built by a
 * create...Query factory method and run by store.execute, which returns that query's result.
 * Helpers add sessions and filter rows the way the rest of the program does, then the tests filter
 * them. The tests check that find conditions given as text match typed ids, MAC and IP addresses,
 * and statuses. They also check that set and type conditions select whole sessions, and that add,
 * update, get and delete act by assigned id.
 */
package com.hp.mvisor.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.admin.dao.model.UserFilter;
import com.hp.api.Id;
import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.monitor.dao.model.MonitorConfigFilter;
import com.hp.monitor.dao.model.MonitoredUsersFilter;
import com.hp.mvisor.common.config.MonitorConfig.SessionType;
import com.hp.mvisor.common.config.Scope;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitoredUsersDTO;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.SetCondition;
import com.hp.util.filter.StringCondition;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MvDataStoreTest {

    /**
     * As a field initialiser this gives each test method its own empty store under JUnit's default
     * per-method lifecycle; the filter ids 1 and 2 asserted below rely on that.
     */
    private final MvDataStore store = new MvDataStore();

    /**
     * Builds an EQUAL-mode condition; the tests pass strings here for fields stored as ids, MAC or
     * IP values, so the store must compare them by their text form.
     */
    private static <T> EqualityCondition<T> eq(T value) {
        return new EqualityCondition<>(value, EqualityCondition.Mode.EQUAL);
    }

    private DefaultMonitorConfig session(SessionType type) {
        DefaultMonitorConfig tc = new DefaultMonitorConfig();
        tc.setSessionType(type);
        // Returns the config as the store added it, carrying the assigned id that filter rows and
        // conditions then refer to.
        return store.execute(store.createAddTapConfigQuery(tc));
    }

    private FiltersDTO filter(DefaultMonitorConfig tc, String mac, String ip, String sw, String status) {
        FiltersDTO row = new FiltersDTO();
        // as DeviceMediator writes rows: the session is a bare config carrying only the id
        row.setTapConfig(new DefaultMonitorConfig(tc.getId()));
        row.setSrcMac(MacAddress.valueOf(mac));
        row.setDstIp(IpAddress.valueOf(ip));
        row.setTargetSwitch(IpAddress.valueOf(sw));
        row.setStatus(status);
        return store.execute(store.createAddFiltersQuery(row));
    }

    private List<FiltersDTO> find(FiltersFilter f) {
        return store.execute(store.createFindFiltersQuery(f, null));
    }

    @Test
    void findFiltersKeepsRowsMatchingEveryConditionGivenAsText() {
        DefaultMonitorConfig s1 = session(SessionType.IMMEDIATE);
        DefaultMonitorConfig s2 = session(SessionType.IMMEDIATE);
        DefaultMonitorConfig s3 = session(SessionType.IMMEDIATE);
        FiltersDTO a = filter(s1, "00:00:00:00:00:0a", "10.0.0.1", "192.168.1.1", "ACTIVE");
        FiltersDTO b = filter(s1, "00:00:00:00:00:0b", "10.0.0.2", "192.168.1.2", "INACTIVE");
        FiltersDTO c = filter(s2, "00:00:00:00:00:0a", "10.0.0.1", "192.168.1.1", "ACTIVE");
        filter(s3, "00:00:00:00:00:0a", "10.0.0.1", "192.168.1.1", "ACTIVE");

        // With no filter, all four rows from the three sessions come back.
        assertEquals(4, find(null).size());

        FiltersFilter f = new FiltersFilter();
        // The session id is given as its text form, and only s1's two rows, a and b, match, in the
        // order they were added.
        f.setTapConfigEqualityCondition(eq(s1.getId().getValue().toString()));
        assertEquals(List.of(a, b), find(f));
        // the row's bare session is read back as the stored one
        assertSame(s1, find(f).get(0).getTapConfig());

        // Upper-case "0A" still matches the row stored as "0a"; with all five conditions only a is
        // left, since c differs only by its session.
        f.setSrcMacAddressEqualityCondition(eq("00:00:00:00:00:0A"));
        f.setDstIpEqualityCondition(eq("10.0.0.1"));
        f.setSwitchIpEqualityCondition(eq("192.168.1.1"));
        f.setStatusEqualityCondition(eq("ACTIVE"));
        assertEquals(List.of(a), find(f));
        // Changing just the status leaves no row, so every condition must hold at once, not any
        // one of them.
        f.setStatusEqualityCondition(eq("INACTIVE"));
        assertTrue(find(f).isEmpty());

        FiltersFilter inSessions = new FiltersFilter();
        // IN over the two session objects picks the rows of s1 and s2 but not the row in s3.
        inSessions.setMonitorConfigSetCondition(new SetCondition<>(Set.of(s1, s2), SetCondition.Mode.IN));
        assertEquals(List.of(a, b, c), find(inSessions));
    }

    @Test
    void findOtherTablesByUserIdNameAndSessionType() {
        UserDTO alice = store.execute(store.createAddUserQuery(new UserDTO("alice")));
        UserDTO bob = store.execute(store.createAddUserQuery(new UserDTO("bob")));
        DefaultMonitorConfig now = session(SessionType.IMMEDIATE);
        DefaultMonitorConfig later = session(SessionType.SCHEDULED);
        store.execute(store.createAddMonitoredUsersQuery(new MonitoredUsersDTO(alice, Scope.ALL, null, now)));
        MonitoredUsersDTO bobLater = store.execute(
                store.createAddMonitoredUsersQuery(new MonitoredUsersDTO(bob, Scope.ALL, null, later)));

        MonitoredUsersFilter byUser = new MonitoredUsersFilter();
        // The user condition takes the id value itself, while the session condition below takes
        // the id's text.
        byUser.setuserEqCondition(eq(bob.getId().getValue()));
        assertEquals(List.of(bobLater), store.execute(store.createFindMonitoredUsersQuery(byUser, null)));
        MonitoredUsersFilter bySession = new MonitoredUsersFilter();
        bySession.setTapConfigEqualityCondition(eq(later.getId().getValue().toString()));
        assertEquals(List.of(bobLater), store.execute(store.createFindMonitoredUsersQuery(bySession, null)));

        UserFilter byName = new UserFilter();
        // "ALICE" matches the user stored as "alice", so this EQUAL string condition ignores case.
        byName.setUserNameCondition(new StringCondition("ALICE", StringCondition.Mode.EQUAL));
        assertEquals(List.of(alice), store.execute(store.createFindUserQuery(byName, null)));

        MonitorConfigFilter byType = new MonitorConfigFilter();
        // Only the SCHEDULED session matches; the IMMEDIATE one added first is left out.
        byType.setSessionTypeEqCondition(eq(SessionType.SCHEDULED));
        assertEquals(List.of(later), store.execute(store.createFindTapConfigQuery(byType, null)));
    }

    @Test
    void addAssignsIdsAndUpdateAndDeleteActById() {
        DefaultMonitorConfig tc = session(SessionType.IMMEDIATE);
        assertNotNull(tc.getId());
        FiltersDTO first = filter(tc, "00:00:00:00:00:01", "10.0.0.1", "192.168.1.1", "-");
        FiltersDTO second = filter(tc, "00:00:00:00:00:02", "10.0.0.2", "192.168.1.1", "-");
        // Filter ids start at 1 and go up by one per row; the config added before them does not
        // use up id 1.
        assertEquals(1L, first.getId().getValue());
        assertEquals(2L, second.getId().getValue());

        FiltersDTO replacement = new FiltersDTO();
        replacement.setId(first.getId());
        replacement.setStatus("ACTIVE");
        // Update returns the very object passed in when its id exists, and a later get reads back
        // its status "ACTIVE".
        assertSame(replacement, store.execute(store.createUpdateFiltersQuery(replacement)));
        assertEquals("ACTIVE", store.execute(store.createGetFiltersQuery(first.getId())).getStatus());

        FiltersDTO unknown = new FiltersDTO();
        unknown.setId(Id.valueOf(99L));
        // For an id not in the store, update returns null and adds nothing, as the get that
        // follows shows.
        assertNull(store.execute(store.createUpdateFiltersQuery(unknown)));
        assertNull(store.execute(store.createGetFiltersQuery(unknown.getId())));

        assertTrue(store.execute(store.createDeleteFiltersQuery(first.getId())));
        // Deleting the same id again returns false, since the row is already gone.
        assertFalse(store.execute(store.createDeleteFiltersQuery(first.getId())));
        assertEquals(List.of(second), find(null));
        // Deleting the session by its id returns true, and a get for that id then returns null.
        assertTrue(store.execute(store.createDeleteTapConfigQuery(tc.getId())));
        assertNull(store.execute(store.createGetTapConfigQuery(tc.getId())));
    }
}
