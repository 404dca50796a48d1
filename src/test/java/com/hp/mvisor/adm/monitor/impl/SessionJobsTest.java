/*
 * Drives the capture-session lifecycle through MonitorManager on a fresh plug-in per test, seeded
 * with the http application and the users alice and bob, each owning one device. The builders
 * config, abstractSession, advancedSession, scheduled, trigger and recurring compose the inputs.
 * Scheduled sessions pass through CaptureSessionScheduler, whose Quartz fire times are compared
 * with January 2031 dates built in the JVM's default time zone. MonitorManager's private UDP port
 * pool is reached by reflection through pool, poolField and poolCall. Tests whose outcome happens
 * on the scheduler's threads poll the event log for about ten seconds instead of asserting at
 * once.
 */
package com.hp.mvisor.adm.monitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.hp.mvisor.common.errors.MvErrorCodes;

import com.hp.api.Id;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.CaptureLevel;
import com.hp.mvisor.common.config.InvalidMonitorConfigException;
import com.hp.mvisor.common.config.MonitorConfig.SessionType;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.common.config.MonitorOperationException;
import com.hp.mvisor.common.config.MonitorSession;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.common.config.Scope;
import com.hp.mvisor.misc.admin.DefaultL7App;
import com.hp.mvisor.misc.admin.L7AppDTO;
import com.hp.mvisor.misc.admin.RawConfigDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.DefaultMonitorSink;
import com.hp.mvisor.misc.config.DefaultMonitorTrigger;
import com.hp.mvisor.misc.config.DefaultMonitorTrigger.RecurrencePolicy;
import com.hp.mvisor.misc.config.MonitorAction;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.standin.Start;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.Trigger;
import org.quartz.spi.OperableTrigger;

/**
 * The capture-session jobs of MonitorManager (create, list and look up, schedules, scheduled runs,
 * restore at activation, lookups by MAC and switch, delete) on the plug-in started by Start, then
 * the rules they rest on: validation, the UDP port pool, first fire times, schedule refusals.
 */
class SessionJobsTest {

    /** Saturday 4 January 2031, 09:30 local time: the start of the recurring schedules. */
    private static final Date SAT = at(4, 9, 30);
    /**
     * Source and destination MACs of every advanced session; MAC_ALICE is alice's device from
     * startPlugIn and also her chosen endpoint, so it appears in abstract sessions but not in
     * advanced ones.
     */
    private static final String MAC_A = "00:00:00:00:0a:01";
    private static final String MAC_B = "00:00:00:00:0b:01";
    private static final String MAC_ALICE = "00:00:00:00:a1:01";

    private Start start;
    private MonitorManager mm;

    @BeforeEach
    void startPlugIn() {
        start = Start.start();
        mm = start.monitorManager();
        // The http application (TCP 80, ipv4) is stored so that abstract sessions naming "http"
        // validate; an unstored name such as ftp is refused.
        start.store().execute(start.store().createAddApplicationQuery(
                new L7AppDTO("http", PortNumber.valueOf(80), IpProtocol.TCP, "ipv4")));
        // Both users exist with one device each before any session names them.
        user("alice", MAC_ALICE);
        user("bob", "00:00:00:00:b0:01");
    }

    @AfterEach
    void stopPlugIn() {
        start.stop();
    }

    // ---- inputs ----

    private void user(String name, String mac) {
        EndpointDevice device = new EndpointDevice();
        device.setMac(MacAddress.valueOf(mac));
        // Registers the user by reporting a device-added event for mac, which creates or updates
        // that user with the device.
        start.admin().addorUpdateUser(new UserDTO(name), TrackUserEventType.USER_DEVICE_ADDED, device);
    }

    private static DefaultMonitorConfig config(String name, String level) {
        DefaultMonitorConfig tc = new DefaultMonitorConfig();
        tc.setName(name);
        tc.setCaptureLevel(level);
        tc.setTapSink(new DefaultMonitorSink(null, IpAddress.valueOf("10.1.1.9"), "/captures/" + name + ".pcap",
                "agent-1", "Yes"));
        return tc;
    }

    /** ABSTRACT: alice on her chosen endpoint, bob on all of his, application http. */
    private static DefaultMonitorConfig abstractSession(String name) {
        DefaultMonitorConfig tc = config(name, CaptureLevel.ABSTRACT.name());
        UserDTO alice = new UserDTO("alice");
        // EMPTY scope plus one endpoint limits alice to that device; bob's ALL scope is read back
        // with no endpoints.
        alice.deviceScope(Scope.EMPTY);
        alice.end_points().add(MacAddress.valueOf(MAC_ALICE));
        UserDTO bob = new UserDTO("bob");
        bob.deviceScope(Scope.ALL);
        tc.setUserToTap(new ArrayList<>(Arrays.asList(alice, bob)));
        tc.setAppToTap(new DefaultL7App("http"));
        return tc;
    }

    /** ADVANCED: MAC_A to MAC_B, tcp to 10.2.0.7:443, on the given switches. */
    private static DefaultMonitorConfig advancedSession(String name, String... switches) {
        DefaultMonitorConfig tc = config(name, CaptureLevel.ADVANCED.name());
        RawConfigDTO raw = new RawConfigDTO();
        for (String sw : switches) {
            // Adds each switch to the list that switchIp() returns; the order given is the order
            // read back.
            raw.switchIp().add(IpAddress.valueOf(sw));
        }
        raw.srcMac(MAC_A);
        raw.dstMac(MAC_B);
        raw.dstIp(IpAddress.valueOf("10.2.0.7"));
        raw.protocol("tcp");
        raw.dstPort(PortNumber.valueOf(443));
        tc.setRawConfigToTap(raw);
        return tc;
    }

    private static DefaultMonitorConfig scheduled(DefaultMonitorConfig tc, DefaultMonitorTrigger trigger) {
        // Turns any built session into a scheduled one: SCHEDULE mode with the given trigger
        // attached.
        tc.setMode(MonitorMode.SCHEDULE);
        tc.setTapTrigger(trigger);
        return tc;
    }

    private static DefaultMonitorTrigger trigger(Date start, long millis) {
        DefaultMonitorTrigger t = new DefaultMonitorTrigger();
        t.setStartTime(start);
        // The end is start plus millis; for example, trigger(SAT, 3600_000) runs from 09:30 to
        // 10:30 on 4 January.
        t.setEndTime(new Date(start.getTime() + millis));
        return t;
    }

    /** From SAT for an hour, until 1 March 2031, with the policy the consumer sets. */
    private static DefaultMonitorTrigger recurring(RecurrencePolicy policy, Consumer<DefaultMonitorTrigger> kind) {
        DefaultMonitorTrigger t = trigger(SAT, 3600_000);
        t.setRecurrence(true);
        t.setRecurrencePolicy(policy);
        // GregorianCalendar months count from 0, so 2 is March, and the schedules end by 1 March
        // 2031, 00:00.
        t.setEndBy(new GregorianCalendar(2031, 2, 1).getTime());
        // The consumer picks the recurrence kind after the shared fields are set, so it can also
        // override them.
        kind.accept(t);
        return t;
    }

    /** Weekly on Wednesdays (Quartz day 4): first run Wednesday 8 January 2031, 09:30. */
    private static DefaultMonitorTrigger wednesdays() {
        return recurring(RecurrencePolicy.WEEKLY, t -> t.setDaysOfWeek(new Integer[] {4}));
    }

    private static Date at(int januaryDay, int hour, int minute) {
        // Month 0 is January, in the default time zone; for example, at(8, 9, 30) is Wednesday 8
        // January 2031, 09:30.
        return new GregorianCalendar(2031, 0, januaryDay, hour, minute).getTime();
    }

    private DefaultMonitorConfig stored(SessionId sid) throws MonitorOperationException {
        // Reads the cached config directly, without MonitorManager's rebuild from stored rows.
        return SessionCache.lookupTapConfig(sid);
    }

    private boolean logged(String text) {
        // Any entry containing the text counts, so messages are matched by substring, not exactly.
        return start.events().getEventLog().stream().anyMatch(e -> e.contains(text));
    }

    private static void refused(String message, SessionId sid, MonitorAction action, MonitorManager mm) {
        // Asserts the exact message of the refusal for that action.
        assertEquals(message, assertThrows(MonitorOperationException.class,
                () -> mm.manageSessionSchedule(sid, action)).getMessage());
    }

    // ---- the UDP port pool (a private class of MonitorManager) ----

    @SuppressWarnings("unchecked")
    private static Deque<PortNumber> pool() throws Exception {
        // The static udpPort field of the nested pool class; the deque returned is the pool's own
        // object, so later pool calls show through it.
        return (Deque<PortNumber>) poolField("udpPort").get(null);
    }

    private static Field poolField(String name) throws Exception {
        // Nested classes are loaded by their binary name with $, and setAccessible is needed
        // because the members are private.
        Field f = Class.forName(MonitorManager.class.getName() + "$UdpPortPoolManager").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object poolCall(String name, Object... args) throws Exception {
        Class<?> c = Class.forName(MonitorManager.class.getName() + "$UdpPortPoolManager");
        // Takes the first declared method with that name, whatever its parameters, and invokes it
        // statically with a null receiver.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // ---- the operations ----

    @Test
    void createStoresAnImmediateSessionAsCreatedAndRefusesHarmlessMistakes() throws Exception {
        // Time taken before create, used as a lower bound for the stored creation time.
        long before = System.currentTimeMillis();
        SessionId sid = mm.create(abstractSession("abs_1"));

        DefaultMonitorConfig tc = stored(sid);
        // An immediate session starts out CREATED with a UDP source port from the pool, and its
        // sink type is kept.
        assertEquals(MonitorState.CREATED, tc.getState());
        assertNotNull(tc.tapSink().tapSrcUdpPort());
        assertEquals("Yes", tc.tapSink().sinkType());
        assertTrue(tc.getSessionCreated() >= before);
        assertTrue(logged("Capture session 'abs_1' created successfully."));

        // An empty name and a relative file path are each refused before anything is stored, so
        // only abs_1 is counted below.
        DefaultMonitorConfig noName = advancedSession("", "10.0.0.1");
        assertEquals("Invalid Capture name",
                assertThrows(InvalidMonitorConfigException.class, () -> mm.create(noName)).getMessage());
        DefaultMonitorConfig relative = advancedSession("adv_rel", "10.0.0.1");
        relative.setTapSink(new DefaultMonitorSink(null, IpAddress.valueOf("10.1.1.9"), "captures/adv.pcap", "a", "No"));
        assertEquals("Invalid Capture filename",
                assertThrows(InvalidMonitorConfigException.class, () -> mm.create(relative)).getMessage());
        assertEquals(1, mm.captureSessions().size());
    }

    @Test
    void createSchedulesATriggeredSessionOrMarksItFailed() throws Exception {
        SessionId sid = mm.create(scheduled(advancedSession("weekly", "10.0.0.1"), wednesdays()));

        DefaultMonitorConfig tc = stored(sid);
        // A session with a trigger is stored as SCHEDULED in both state and type.
        assertEquals(MonitorState.SCHEDULED, tc.getState());
        assertEquals(SessionType.SCHEDULED, tc.getSessionType());
        // The weekly trigger from Saturday 4 January first fires on Wednesday 8 January at 09:30,
        // and the stored next run agrees with the scheduler.
        assertEquals(at(8, 9, 30).getTime(), tc.getNextRun());
        assertEquals(tc.getNextRun(), CaptureSessionScheduler.getNextFireTime(sid));
        assertTrue(logged("Capture session 'weekly' scheduled successfully."));

        // a DAILY schedule that names no days and no end date builds no trigger, so Quartz refuses it
        DefaultMonitorTrigger noEnd = recurring(RecurrencePolicy.DAILY, t -> t.setEveryWeekday(true));
        noEnd.setEndBy(null);
        SessionId refused = mm.create(scheduled(advancedSession("no_end", "10.0.0.1"), noEnd));
        // The session is still stored, only marked FAILED, and the reason is logged.
        assertEquals(MonitorState.FAILED, stored(refused).getState());
        assertTrue(logged("Capture session 'no_end' scheduling failed.Invalid configuration policy."));
    }

    @Test
    void sessionsAreListedAndLookedUpWithTheirUsersFiltersAndTriggers() throws Exception {
        SessionId abs = mm.create(abstractSession("abs"));
        SessionId adv = mm.create(advancedSession("adv", "10.0.0.1", "10.0.0.2"));
        DefaultMonitorTrigger trigger = wednesdays();
        SessionId sch = mm.create(scheduled(advancedSession("sch", "10.0.0.3"), trigger));

        Map<SessionId, MonitorSession> all = mm.allTaps();
        assertEquals(Set.of(abs, adv, sch), all.keySet());
        Map<String, Set<MacAddress>> endpoints = new HashMap<>();
        for (User u : mm.captureSession(abs.name()).userToTap()) {
            endpoints.put(u.name(), ((UserDTO) u).end_points());
        }
        // alice keeps her chosen MAC, and bob's ALL scope has no endpoints.
        assertEquals(Map.of("alice", Set.of(MacAddress.valueOf(MAC_ALICE)), "bob", Set.of()), endpoints);
        RawConfigDTO raw = mm.captureSession(adv.name()).rawConfigToTap();
        assertEquals(List.of(IpAddress.valueOf("10.0.0.1"), IpAddress.valueOf("10.0.0.2")), raw.switchIp());
        assertEquals(MAC_A, raw.srcMac());
        assertEquals(MAC_B, raw.dstMac());
        assertEquals(PortNumber.valueOf(443), raw.dstPort());
        assertEquals("tcp", raw.protocol());

        assertEquals(3, mm.captureSessions().size());
        assertEquals("adv", mm.captureSession(adv.name()).name());
        // An unknown session name gives null rather than an exception.
        assertNull(mm.captureSession("not-a-session-id"));
        // Two switches without reverse flow give one filter row per switch.
        assertEquals(2, mm.captureSessionFilters(adv.name()).size());
        // Sessions are split by type: only sch is scheduled, while abs and adv are immediate.
        assertEquals(List.of("sch"), mm.getSessions(SessionType.SCHEDULED).stream().map(c -> c.name()).toList());
        assertEquals(2, mm.getSessions(SessionType.IMMEDIATE).size());
        // The same trigger object given at creation; an immediate session has none.
        assertSame(trigger, mm.getSessionTrigger(sch.name()));
        assertNull(mm.getSessionTrigger(adv.name()));
    }

    @Test
    void aScheduleIsDisabledAndEnabledAgain() throws Exception {
        SessionId sid = mm.create(scheduled(abstractSession("toggle"), wednesdays()));

        mm.manageSessionSchedule(sid, MonitorAction.DISABLE);
        assertEquals(MonitorState.DISABLED, stored(sid).getState());
        // Disabling removes the job from the scheduler, so the next fire time reads 0.
        assertEquals(0, CaptureSessionScheduler.getNextFireTime(sid));
        assertTrue(logged("The scheduled capture session 'toggle' disabled successfully."));

        mm.manageSessionSchedule(sid, MonitorAction.ENABLE);
        assertEquals(MonitorState.SCHEDULED, stored(sid).getState());
        // Enabling schedules the session again and recomputes its next run, still Wednesday 8
        // January at 09:30.
        assertEquals(at(8, 9, 30).getTime(), stored(sid).getNextRun());
        assertTrue(logged("The scheduled capture session 'toggle' enabled successfully."));
    }

    @Test
    void aScheduledRunIsRefusedAtTheLicenceAndItsStopPutsTheSessionBackToScheduled() throws Exception {
        // A one-shot schedule that starts 1.5 s from now and lasts 1 s, so both its start and its
        // stop fire during the test.
        DefaultMonitorTrigger soon = trigger(new Date(System.currentTimeMillis() + 1500), 1000);
        SessionId sid = mm.create(scheduled(advancedSession("soon", "10.0.0.1"), soon));
        assertEquals(MonitorState.SCHEDULED, stored(sid).getState());

        String done = "Capture session 'soon' deactivation completed. State:SCHEDULED";
        // Polls up to 100 times at 100 ms, about ten seconds, until the stop's completion is
        // logged.
        for (int i = 0; i < 100 && !logged(done); i++) {
            Thread.sleep(100);
        }
        List<String> log = start.events().getEventLog();
        int refusal = indexOf(log, MvErrorCodes.LICENSE_ERROR.getFriendlyMsg());
        int stop = indexOf(log, "Capture session 'soon' deactivation started.");
        // The start was refused with the licence error, and the stop came after that refusal.
        assertTrue(refusal >= 0 && stop > refusal, log.toString());
        assertTrue(logged(done));
        // After the stop the session is SCHEDULED again, and the one-shot trigger has nothing left
        // to fire.
        assertEquals(MonitorState.SCHEDULED, stored(sid).getState());
        assertEquals(0, CaptureSessionScheduler.getNextFireTime(sid));
    }

    private static int indexOf(List<String> log, String text) {
        for (int i = 0; i < log.size(); i++) {
            if (log.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void aOneShotStartOrStopThatMissedItsTimeStillFires() throws Exception {
        long now = System.currentTimeMillis();
        // both are due longer ago than Quartz's misfire threshold (a minute)
        mm.create(scheduled(advancedSession("late", "10.0.0.1"), trigger(new Date(now - 120_000), 60_000)));
        DefaultMonitorTrigger weekly = wednesdays();
        SessionId running = mm.create(scheduled(advancedSession("running", "10.0.0.1"), weekly));
        // Marked ACTIVE so that the stop scheduled two hours in the past has a running session to
        // deactivate.
        SessionCache.updateEntry(running, MonitorState.ACTIVE);
        CaptureSessionScheduler.scheduleStop(weekly, new Date(now - 7_200_000));

        String stop = "Capture session 'running' deactivation started.";
        String refusal = MvErrorCodes.LICENSE_ERROR.getFriendlyMsg();
        // Waits about ten seconds at most for both the START's refusal and the STOP's start to be
        // logged.
        for (int i = 0; i < 100 && !(logged(stop) && logged(refusal)); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged(refusal), "the missed START ran");
        assertTrue(logged(stop), "the missed STOP ran");
    }

    @Test
    void activationWithdrawsStoredPortsAndRestoresTheSchedules() throws Exception {
        // Three kinds of stored session: a future weekly schedule, a one-shot that ended
        // yesterday, and an immediate one.
        SessionId weekly = mm.create(scheduled(abstractSession("weekly"), wednesdays()));
        DefaultMonitorTrigger yesterday = trigger(new Date(System.currentTimeMillis() - 86_400_000), 60_000);
        SessionId past = mm.create(scheduled(advancedSession("past", "10.0.0.1"), yesterday));
        SessionId now = mm.create(advancedSession("now", "10.0.0.1"));
        PortNumber weeklyPort = stored(weekly).tapSink().tapSrcUdpPort();
        PortNumber nowPort = stored(now).tapSink().tapSrcUdpPort();

        // Stops the manager before the ports are returned and it is activated again.
        mm.deactivate();
        // as in a fresh pool after a restart, the stored sessions' ports are free again
        poolCall("addToPool", weeklyPort);
        poolCall("addToPool", nowPort);
        mm.activate(new HashMap<>());

        // Activation takes the stored sessions' ports out of the pool again, so the pool no longer
        // offers them.
        assertFalse(pool().contains(weeklyPort));
        assertFalse(pool().contains(nowPort));
        // The weekly schedule is restored with its next fire time, the past one-shot becomes
        // INACTIVE, and the immediate session stays CREATED.
        assertEquals(at(8, 9, 30).getTime(), CaptureSessionScheduler.getNextFireTime(weekly));
        assertEquals(MonitorState.SCHEDULED, stored(weekly).getState());
        assertEquals(MonitorState.INACTIVE, stored(past).getState());
        assertEquals(MonitorState.CREATED, stored(now).getState());
    }

    @Test
    void sessionsAreFoundByMacByUsersMacAndBySwitchIp() throws Exception {
        SessionId abs = mm.create(abstractSession("abs"));
        SessionId adv = mm.create(advancedSession("adv", "10.0.0.1"));
        mm.create(advancedSession("other", "10.0.0.2"));
        EndpointDevice stranger = new EndpointDevice();
        stranger.setMac(MacAddress.valueOf("00:00:00:00:ee:01"));
        // Makes 00:00:00:00:ee:01 known to admin as a device without putting it in any session.
        start.admin().resolveUser(stranger, TrackUserEventType.USER_DEVICE_ADDED);

        // Both advanced sessions use MAC_A as source, so two are found regardless of switch.
        assertEquals(2, mm.getMonitorConfigForAdvanceSession(MAC_A).size());
        // Upper-case MAC_B still matches the stored destination MAC.
        assertTrue(mm.getMonitorConfigForAdvanceSession(MAC_B.toUpperCase()).containsKey(adv));
        // Abstract sessions' endpoints are not searched by the advanced lookup.
        assertTrue(mm.getMonitorConfigForAdvanceSession(MAC_ALICE).isEmpty());
        assertEquals(Set.of(abs), mm.getMonitorConfigForUserSession(MAC_ALICE).keySet());
        assertEquals("abs", mm.getMonitorConfigForUserSession(MAC_ALICE).get(abs).name());
        // The resolved but unused device gives null, while a MAC never registered gives an empty
        // map.
        assertNull(mm.getMonitorConfigForUserSession("00:00:00:00:ee:01"));
        assertTrue(mm.getMonitorConfigForUserSession("00:00:00:00:ff:01").isEmpty());
        assertEquals(Set.of(adv), mm.getMonitorConfigForAdvanceSessionBasedOnSwitchIP("10.0.0.1").keySet());
        assertTrue(mm.getMonitorConfigForAdvanceSessionBasedOnSwitchIP("10.0.0.9").isEmpty());
    }

    @Test
    void aSessionThatNeverRanIsDeletedAndARunningOneIsNot() throws Exception {
        SessionId created = mm.create(advancedSession("created", "10.0.0.1"));
        SessionId sched = mm.create(scheduled(abstractSession("sched"), wednesdays()));
        SessionId disabled = mm.create(scheduled(abstractSession("disabled"), wednesdays()));
        mm.manageSessionSchedule(disabled, MonitorAction.DISABLE);
        PortNumber port = stored(created).tapSink().tapSrcUdpPort();

        mm.deleteTap(created);
        // Deleting a CREATED session hands its port back to the tail of the pool and removes its
        // filter rows.
        assertEquals(port, pool().peekLast());
        assertNull(mm.captureSession(created.name()));
        assertTrue(mm.captureSessionFilters(created.name()).isEmpty());
        assertTrue(logged("Capture session 'created' deleted successfully."));
        mm.deleteTap(sched);
        // Deleting a scheduled session also unschedules it and drops its trigger.
        assertEquals(0, CaptureSessionScheduler.getNextFireTime(sched));
        assertNull(mm.getSessionTrigger(sched.name()));
        // A DISABLED schedule can be deleted too, which leaves no sessions.
        mm.deleteTap(disabled);
        assertTrue(mm.captureSessions().isEmpty());

        // For ACTIVE and PARTIAL the delete is refused and the session kept; the second pass
        // creates another session named running while the first remains, so create accepts a
        // repeated name.
        for (MonitorState running : List.of(MonitorState.ACTIVE, MonitorState.PARTIAL)) {
            SessionId sid = mm.create(advancedSession("running", "10.0.0.1"));
            SessionCache.updateEntry(sid, running);
            assertThrows(MonitorOperationException.class, () -> mm.deleteTap(sid));
            assertNotNull(mm.captureSession(sid.name()));
        }
    }

    // ---- the rules ----

    @Test
    void validationChecksNameFileUsersAndApplication() throws Exception {
        // Each key is the expected message; the filename cases append the file name so the keys
        // stay distinct, and the check needs only that the key starts with the message.
        Map<String, DefaultMonitorConfig> bad = new HashMap<>();
        bad.put("Invalid Capture name", advancedSession("cap 1", "10.0.0.1"));
        // A dot in a directory name, a non-.pcap extension and a missing file name are each
        // refused.
        for (String file : new String[] {"/data/v1.2/cap.pcap", "/data/cap.txt", null}) {
            DefaultMonitorConfig tc = advancedSession("file", "10.0.0.1");
            tc.setTapSink(new DefaultMonitorSink(null, IpAddress.valueOf("10.1.1.9"), file, "a", "No"));
            bad.put("Invalid Capture filename " + file, tc);
        }
        DefaultMonitorConfig nobody = abstractSession("nobody");
        // A user name that no stored user has.
        nobody.setUserToTap(List.of(new UserDTO("nobody")));
        bad.put("Given user does not exist:nobody", nobody);
        DefaultMonitorConfig nameless = abstractSession("nameless");
        // A user with no name.
        nameless.setUserToTap(List.of(new UserDTO()));
        bad.put("No user Information", nameless);
        DefaultMonitorConfig ftp = abstractSession("ftp");
        // An application that was never stored; http is the only one.
        ftp.setAppToTap(new DefaultL7App("ftp"));
        bad.put("Given App does not exist", ftp);
        DefaultMonitorConfig noApp = abstractSession("no_app");
        noApp.setAppToTap(null);
        bad.put("No App Information", noApp);

        for (Map.Entry<String, DefaultMonitorConfig> e : bad.entrySet()) {
            String message = assertThrows(InvalidMonitorConfigException.class, () -> mm.create(e.getValue()),
                    e.getKey()).getMessage();
            assertTrue(e.getKey().startsWith(message), e.getKey() + " <> " + message);
        }
        // None of the refused configs was stored.
        assertTrue(mm.captureSessions().isEmpty());
        // Hyphen, digit and underscore are allowed in names, and an ADVANCED config without a raw
        // filter still validates.
        assertNotNull(mm.create(config("run-1_ok", CaptureLevel.ADVANCED.name())));
    }

    @Test
    void portPoolRefillsBelowFiftyAndReturnedPortsGoToTheTail() throws Exception {
        Deque<PortNumber> pool = pool();
        // Resets the pool first, then drains it to exactly 50 entries.
        poolCall("reSizepool");
        while (pool.size() > 50) {
            poolCall("getPortNumber");
        }
        int next = poolField("PORT_NUM_START_WITH").getInt(null);
        // Taking a port at 50 entries leaves 49 without a refill, and the start counter does not
        // move.
        PortNumber first = (PortNumber) poolCall("getPortNumber");
        assertEquals(49, pool.size());
        assertEquals(next, poolField("PORT_NUM_START_WITH").getInt(null));

        PortNumber head = pool.peekFirst();
        // At 49, below 50, the head is still returned and 100 new ports are appended: 49 - 1 + 100
        // = 148 entries; for a start counter N, the new tail is N + 99 and the counter becomes N +
        // 100.
        assertEquals(head, poolCall("getPortNumber"));
        assertEquals(49 + 100 - 1, pool.size());
        assertEquals(PortNumber.valueOf(next + 99), pool.peekLast());
        assertEquals(next + 100, poolField("PORT_NUM_START_WITH").getInt(null));

        // A returned port joins the tail, not the head, so it is handed out after the ports
        // already queued.
        poolCall("addToPool", first);
        assertEquals(first, pool.peekLast());
        assertNotEquals(first, pool.peekFirst());
    }

    @Test
    void eachTriggerKindFirstFiresAtItsOwnTime() throws Exception {
        // Every weekday from Saturday 4 January first fires on Monday 6 January, while every
        // weekend fires on the start day itself.
        assertEquals(at(6, 9, 30), first(recurring(RecurrencePolicy.DAILY, t -> t.setEveryWeekday(true))));
        assertEquals(SAT, first(recurring(RecurrencePolicy.DAILY, t -> t.setEveryWeekend(true))));
        DefaultMonitorTrigger every3 = recurring(RecurrencePolicy.DAILY, t -> t.setRecurEvery(3));
        // Every 3 days fires on SAT first, then three days later on 7 January.
        assertEquals(SAT, first(every3));
        assertEquals(at(7, 9, 30), build(every3).getFireTimeAfter(SAT));
        assertEquals(at(8, 9, 30), first(wednesdays()));
        // a DAILY schedule with none of its three choices goes on to the weekly days
        assertEquals(at(8, 9, 30), first(recurring(RecurrencePolicy.DAILY, t -> t.setDaysOfWeek(new Integer[] {4}))));
        DefaultMonitorTrigger once = trigger(SAT, 60_000);
        once.setMonitorConfig(new DefaultMonitorConfig(Id.valueOf(UUID.randomUUID())));
        // A one-shot trigger fires exactly at the date passed, here SAT.
        assertEquals(SAT, ((OperableTrigger) CaptureSessionScheduler.createTriggerWithoutSchedule(once, SAT,
                MonitorAction.START)).computeFirstFireTime(null));
        DefaultMonitorTrigger noEnd = wednesdays();
        noEnd.setEndBy(null);
        // As with the DAILY case in the creation test, leaving out the end-by date builds no
        // trigger.
        assertNull(build(noEnd));
    }

    private static Trigger build(DefaultMonitorTrigger t) {
        // The config is not kept, so this line matters only for what setTapTrigger does to the
        // trigger.
        new DefaultMonitorConfig(Id.valueOf(UUID.randomUUID())).setTapTrigger(t);
        // Starts the schedule at the trigger's own start time.
        return CaptureSessionScheduler.createTriggerWithSchedule(t, t.startTime(), MonitorAction.START);
    }

    private static Date first(DefaultMonitorTrigger t) {
        // computeFirstFireTime with no calendar gives the first time the Quartz trigger would
        // fire.
        return ((OperableTrigger) build(t)).computeFirstFireTime(null);
    }

    @Test
    void manageSessionScheduleRefusesWhatItCannotDo() throws Exception {
        SessionId sid = mm.create(scheduled(abstractSession("sched"), wednesdays()));
        // A new schedule is already enabled, so ENABLE is refused.
        refused("Session schedule already Enables", sid, MonitorAction.ENABLE, mm);
        // Once the session is INACTIVE, neither action applies.
        SessionCache.updateEntry(sid, MonitorState.INACTIVE);
        refused("Session is no longer scheduled", sid, MonitorAction.ENABLE, mm);
        refused("Session is no longer scheduled", sid, MonitorAction.DISABLE, mm);
        // A running session refuses schedule changes in both ACTIVE and PARTIAL.
        for (MonitorState running : List.of(MonitorState.ACTIVE, MonitorState.PARTIAL)) {
            SessionCache.updateEntry(sid, running);
            refused("Session scheduling cannot be enabled or disabled while it is active/partial", sid,
                    MonitorAction.ENABLE, mm);
        }
        SessionCache.updateEntry(sid, MonitorState.DISABLED);
        refused("Session schedule already Disabled", sid, MonitorAction.DISABLE, mm);
        // START is not a schedule action and is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mm.manageSessionSchedule(sid, MonitorAction.START));

        SessionId immediate = mm.create(abstractSession("immediate"));
        // An immediate session has no schedule, which is reported with INVALID_SESSION.
        assertEquals(MvErrorCodes.INVALID_SESSION, assertThrows(MonitorOperationException.class,
                () -> mm.manageSessionSchedule(immediate, MonitorAction.ENABLE)).getErrorCode());
        // None of the refused actions changed the last state that was set.
        assertEquals(MonitorState.DISABLED, stored(sid).getState());
    }
}
