package com.hp.mvisor.adm.monitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.hp.mvisor.common.errors.MvErrorCodes;

import com.hp.api.NotFoundException;
import com.hp.mvisor.adm.monitor.MonitorService;
import com.hp.mvisor.common.config.CaptureLevel;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.common.config.MonitorOperationException;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.misc.Crypto;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.DefaultMonitorSink;
import com.hp.mvisor.misc.config.MonitorAction;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.sdn.system.Role;
import com.hp.sdn.system.SystemInformation;
import com.hp.standin.ControllerStandIn;
import com.hp.standin.Start;
import com.hp.util.ip.IpAddress;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The destination jobs of MonitorManager (statistics, packets, pcap analysis, CSV export, pcap zip
 * download, controller IPs) on the plug-in started by Start. The remote destination is an SSH
 * server on 127.0.0.2 (this machine); the controller (local destination) is 127.0.0.1.
 */
class DestinationJobsTest {

    /**
     * Agent registered with the plug-in before every test; sessions whose sink is here receive the
     * START and captured packets that ran() supplies.
     */
    private static final IpAddress AGENT = IpAddress.valueOf("10.0.0.50");
    private static final IpAddress LOCAL = IpAddress.valueOf("127.0.0.1");
    /**
     * Loopback address the SSH server binds to; because it differs from LOCAL, the leader's
     * address in the zip tests, it is handled as a remote destination.
     */
    private static final IpAddress REMOTE = IpAddress.valueOf("127.0.0.2");
    /**
     * Where destinations() installs the stub script, so the test run needs permission to create
     * directories under /opt.
     */
    private static final String SCRIPT = "/opt/sdn/networkvisualizer/agent/conf/pcapScript.sh";
    /**
     * Exact refusal message for a session whose sink type is "No".
     */
    private static final String UNMANAGED = "Session is configured with Unmanaged Agent";
    /**
     * Counts SSH sessions the server has accepted; it is never reset, so tests compare values
     * taken before and after a call rather than absolute counts.
     */
    private static final AtomicInteger sshSessions = new AtomicInteger();
    private static SshServer sshd;

    /**
     * A new temporary directory for each test that every sink file points into; since both
     * destinations are this machine, the SSH server and the local zip see the same files.
     */
    @TempDir
    Path pcapDir;
    private Start start;
    private MonitorManager mm;

    @BeforeAll
    static void destinations() throws Exception {
        // What the agent's installation provides: its script and the controller's download directory.
        Files.createDirectories(Path.of(SCRIPT).getParent());
        // REPLACE_EXISTING lets repeated runs overwrite a copy left by an earlier one; without it
        // Files.copy fails when the target exists.
        Files.copy(Path.of("stubs/agent/pcapScript.sh"), Path.of(SCRIPT), StandardCopyOption.REPLACE_EXISTING);
        // Files.copy is not asked to copy attributes here, so the execute permission is set
        // explicitly.
        new File(SCRIPT).setExecutable(true);
        // Zips downloaded by createPcapZipFile land here, which is where pcaps() and the zip tests
        // look for them.
        Files.createDirectories(Path.of(MonitorService.downloadDirectory));
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost(REMOTE.toString());
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Accepts only the user name that storeAgent writes, together with the plaintext that the
        // zip tests encrypt for their agent records.
        sshd.setPasswordAuthenticator((user, password, s) -> "agent".equals(user) && "s3cret".equals(password));
        // Exec requests run as processes on this machine, so a command sent to the remote
        // destination acts on the same file system.
        sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        // Adds the SFTP subsystem for file transfers over the same connection.
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.addSessionListener(new SessionListener() {
            @Override
            public void sessionCreated(Session session) {
                sshSessions.incrementAndGet();
            }
        });
        sshd.start();
        // Read after start() because only then does getPort() report the port chosen for port 0;
        // it is set before any @BeforeEach starts a plug-in.
        System.setProperty("mvisor.ssh.port", String.valueOf(sshd.getPort()));
    }

    @AfterAll
    static void stopDestinations() throws Exception {
        // true stops the server immediately instead of waiting for open sessions to close.
        sshd.stop(true);
    }

    @BeforeEach
    void startPlugIn() {
        // A new plug-in per test keeps each test's sessions, agents and events separate; AGENT is
        // added before any session is created.
        start = Start.start();
        mm = start.monitorManager();
        start.agents().addAgent(AGENT);
    }

    @AfterEach
    void stopPlugIn() {
        start.stop();
    }

    /**
     * Creates an ADVANCED session sinking at sinkIp with capture file <pcapDir>/<name>.pcap, e.g.
     * session("stats", AGENT, "Yes", SCHEDULE) writes to <pcapDir>/stats.pcap; sinkType "Yes"
     * makes the destination managed and "No" unmanaged, which decides whether statistics, packets
     * and analysis are refused.
     */
    private SessionId session(String name, IpAddress sinkIp, String sinkType, MonitorMode mode) throws Exception {
        DefaultMonitorConfig tc = new DefaultMonitorConfig();
        tc.setName(name);
        tc.setCaptureLevel(CaptureLevel.ADVANCED.name());
        tc.setMode(mode);
        tc.setTapSink(new DefaultMonitorSink(null, sinkIp, pcapDir + "/" + name + ".pcap", "dest", sinkType));
        return mm.create(tc);
    }

    /** The session ran: the destination was told to START and the run was counted, as startTap does. */
    private SessionId ran(SessionId sid) throws Exception {
        DefaultMonitorConfig tc = SessionCache.lookupTapConfig(sid);
        // Sends START to the destination so the agent knows the session; a session created without
        // this step gets UNABLE_GET_STATS from getTapStats.
        AgentMediator.act(MonitorAction.START, sid, tc, start.agents());
        tc.setState(MonitorState.ACTIVE);
        // The ACTIVE state and run count are persisted through the store; the never-run session in
        // the refusal test lacks them.
        tc.setTotalRun(1);
        start.store().execute(start.store().createUpdateTapConfigQuery(tc));
        // Two captured packets, which give the packet count of 2 and the text "pkt-1\npkt-2" that
        // the tests expect.
        start.agents().capture(sid.uid(), "pkt-1");
        start.agents().capture(sid.uid(), "pkt-2");
        return sid;
    }

    /**
     * Persists an agent record for ip under user "agent" with the password exactly as given, so
     * tests pass either Crypto.encrypt output or a string that is not ciphertext; the status
     * "disconnected" makes the destination unusable.
     */
    private void storeAgent(IpAddress ip, String status, String password) {
        DefaultAgent a = new DefaultAgent();
        a.setName("agent-" + ip);
        a.setIp(ip);
        a.setStatus(status);
        a.setUsername("agent");
        a.setPassword(password);
        start.store().execute(start.store().createAddAgentQuery(a));
    }

    /** Pcap files the destination wrote for the session since it was created; no zip downloaded yet. */
    private File pcaps(String name, int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            // Writes name-1.pcap up to name-count.pcap beside the session's capture file; for
            // example, a count of 2 for "remote" gives remote-1.pcap and remote-2.pcap.
            Files.writeString(pcapDir.resolve(name + "-" + i + ".pcap"), "pcap " + i);
            // Spaces the writes 20 ms apart so the files' modification times follow their order.
            Thread.sleep(20);
        }
        File zip = new File(MonitorService.downloadDirectory, name + ".zip");
        // deleteOnExit cleans the real download directory when the JVM ends, and delete drops any
        // zip left by an earlier run, so entry counts come only from this test's download.
        zip.deleteOnExit();
        zip.delete();
        return zip;
    }

    private static String refusal(org.junit.jupiter.api.function.Executable call) {
        // Fails unless the call throws MonitorOperationException, and returns its message for
        // exact comparison.
        return assertThrows(MonitorOperationException.class, call).getMessage();
    }

    private static int entries(File zip) throws Exception {
        // try-with-resources closes the zip so the file is not left open after counting.
        try (ZipFile z = new ZipFile(zip)) {
            return z.size();
        }
    }

    @Test
    void statisticsComeFromTheManagedDestination() throws Exception {
        SessionId sid = ran(session("stats", AGENT, "Yes", MonitorMode.SCHEDULE));
        // Equals the two packets that ran() captured.
        assertEquals(2, mm.getTapStats(sid).getPacketCount());
    }

    @Test
    void statisticsRefuseAnUnmanagedDestinationAndMapAgentErrors() throws Exception {
        SessionId unmanaged = ran(session("unmanaged", AGENT, "No", MonitorMode.SCHEDULE));
        assertEquals(UNMANAGED, refusal(() -> mm.getTapStats(unmanaged)));
        // Created but never sent START, so the agent does not know the session, and the failure
        // carries UNABLE_GET_STATS as its error code rather than a fixed message.
        SessionId unknownToAgent = session("fresh", AGENT, "Yes", MonitorMode.SCHEDULE);
        assertEquals(MvErrorCodes.UNABLE_GET_STATS,
                assertThrows(MonitorOperationException.class, () -> mm.getTapStats(unknownToAgent)).getErrorCode());
    }

    @Test
    void packetsAreWhatTheAgentHandedBack() throws Exception {
        SessionId sid = ran(session("packets", AGENT, "Yes", MonitorMode.SCHEDULE));
        assertEquals("pkt-1\npkt-2", mm.getTapPackets(sid));
    }

    @Test
    void packetsAndAnalysisRefuseLiveUnmanagedAndNeverRunSessions() throws Exception {
        SessionId live = ran(session("live", AGENT, "Yes", MonitorMode.LIVE));
        SessionId unmanaged = ran(session("unmanaged", AGENT, "No", MonitorMode.SCHEDULE));
        SessionId neverRan = session("neverRan", AGENT, "Yes", MonitorMode.SCHEDULE);
        // LIVE mode is refused on its own: this session is managed and has run.
        assertEquals("Cannot get packets for LIVE session.", refusal(() -> mm.getTapPackets(live)));
        assertEquals("Cannot initate analytics for LIVE session.", refusal(() -> mm.initatePcapAnalyse(live)));
        for (SessionId sid : List.of(unmanaged, neverRan)) {
            // Identity comparison on the loop variable picks the expected message: the unmanaged
            // refusal, or the missing-capture one for the session that never ran.
            String expected = sid == unmanaged ? UNMANAGED : "Capture file is not created.";
            assertEquals(expected, refusal(() -> mm.getTapPackets(sid)));
            assertEquals(expected, refusal(() -> mm.initatePcapAnalyse(sid)));
        }
    }

    @Test
    void pcapAnalysisHasTheDestinationWriteTheSessionsAnalyticsFile() throws Exception {
        SessionId sid = ran(session("analyse", AGENT, "Yes", MonitorMode.SCHEDULE));
        mm.initatePcapAnalyse(sid);
        // The analysis file is named from the session's uid under a fixed work directory outside
        // pcapDir, so the test deletes it afterwards; "packets=2" reflects the two packets from
        // ran().
        Path data = Path.of("/opt/sdn/virgo/work/nv/" + sid.uid().getValue() + "_analtics_data.txt");
        assertTrue(Files.readString(data).startsWith("packets=2"));
        Files.delete(data);
    }

    @Test
    void exportWritesEveryStoredSessionToCsv() throws Exception {
        // With no stored session there is nothing to export, and NotFoundException is thrown.
        assertThrows(NotFoundException.class, () -> mm.exportCaptureSessions());
        session("first", AGENT, "Yes", MonitorMode.SCHEDULE);
        session("second", REMOTE, "No", MonitorMode.LIVE);
        File csv = mm.exportCaptureSessions();
        assertTrue(csv.getName().startsWith("capturesession") && csv.getName().endsWith(".csv"));
        List<String> rows = Files.readAllLines(csv.toPath());
        // A header row plus one row per session, in creation order.
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).startsWith("first,") && rows.get(2).startsWith("second,"), rows.toString());
        // The exported file is kept and returned again by getExportedCaptureSessions.
        assertEquals(csv, mm.getExportedCaptureSessions());
    }

    @Test
    void pcapZipIsFetchedFromARemoteDestinationOverSsh() throws Exception {
        start.controller().addSystem(new SystemInformation(Role.LEADER, LOCAL));
        storeAgent(REMOTE, "connected", Crypto.encrypt("s3cret"));
        SessionId sid = session("remote", REMOTE, "Yes", MonitorMode.SCHEDULE);
        File zip = pcaps("remote", 2);
        assertTrue(mm.createPcapZipFile(sid, true), "the destination runs the script through sudo (.ci/run installs it)");
        // Both seeded pcap files end up in the downloaded zip.
        assertEquals(2, entries(zip));
        assertFalse(pcapDir.resolve("remote.zip").toFile().exists(), "zip left on the destination");
    }

    @Test
    void aDestinationAtAControllerIpIsZippedLocallyWithoutSsh() throws Exception {
        // The destination equals the leader's address, so the zip is built on this machine.
        start.controller().addSystem(new SystemInformation(Role.LEADER, LOCAL));
        storeAgent(LOCAL, "connected", Crypto.encrypt("s3cret"));
        SessionId sid = session("local", LOCAL, "Yes", MonitorMode.SCHEDULE);
        File zip = pcaps("local", 2);
        int before = sshSessions.get();
        assertTrue(mm.createPcapZipFile(sid, false));
        assertEquals(1, entries(zip));
        // The counter is unchanged, so no SSH session was opened for a local destination.
        assertEquals(before, sshSessions.get());
    }

    @Test
    void aLocalCommandIsWaitedForWhateverItWritesAndFailsOnErrorOutput() {
        // seq prints 200000 lines; the preemptive 20-second limit fails the test if executeLocal
        // stalls on that much output.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> mm.executeLocal("seq 1 200000", "chatty"));
        // ls on a missing path writes to standard error, which executeLocal reports in the event
        // log under the label it was given.
        mm.executeLocal("ls /no/such/dir", "missing");
        List<String> log = start.events().getEventLog();
        assertTrue(log.stream().noneMatch(e -> e.contains("chatty pcap zip creation failed")), log.toString());
        assertTrue(log.stream().anyMatch(e -> e.contains("missing pcap zip creation failed")), log.toString());
    }

    @Test
    void aDisconnectedOrUndecryptableDestinationGivesNoZipAndNoConnection() throws Exception {
        // LOCAL's agent is disconnected and REMOTE's password is not a ciphertext, giving one
        // failure of each kind.
        storeAgent(LOCAL, "disconnected", Crypto.encrypt("s3cret"));
        storeAgent(REMOTE, "connected", "not-a-ciphertext");
        SessionId down = session("down", LOCAL, "Yes", MonitorMode.SCHEDULE);
        SessionId badPassword = session("badPassword", REMOTE, "Yes", MonitorMode.SCHEDULE);
        // A disconnected agent yields no configured agent for its session.
        assertNull(mm.getConfiguredAgent(mm.captureSession(down.name())));
        pcaps("down", 1);
        pcaps("badPassword", 1);
        // Seeds a zip under the session's name in the download directory, to check what happens to
        // an earlier download.
        Path stale = Files.writeString(Path.of(MonitorService.downloadDirectory, "down.zip"), "an earlier download");
        int before = sshSessions.get();
        assertFalse(mm.createPcapZipFile(down, true));
        assertFalse(Files.exists(stale), "the previous zip is removed first");
        assertFalse(mm.createPcapZipFile(badPassword, true));
        // Neither failure opened an SSH session; the bad password was caught before any
        // connection.
        assertEquals(before, sshSessions.get());
        assertTrue(start.events().getEventLog().stream()
                .anyMatch(e -> e.contains("Due to authentication error, unable to craete zip file from destination 127.0.0.2")));
    }

    @Test
    void controllerIpsAreTheLeadersAddressOrThisHostsOrNone() throws Exception {
        ControllerStandIn team = start.controller();
        // With no systems known, the set is empty.
        assertEquals(Set.of(), mm.getControllerIPs());
        team.addSystem(new SystemInformation(Role.MEMBER, IpAddress.valueOf("10.9.9.9")));
        // A MEMBER alone contributes nothing; only a leader's address counts.
        assertEquals(Set.of(), mm.getControllerIPs());
        // A leader without an address makes getControllerIPs fall back to this host's own
        // addresses.
        team.addSystem(new SystemInformation(Role.LEADER, null));
        // Builds the expected set the same way: interfaces that are up (isUp can throw, which
        // counts as down), IPv4 addresses only (4 bytes), loopback excluded.
        Set<IpAddress> host = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .filter(n -> { try { return n.isUp(); } catch (Exception e) { return false; } })
                .flatMap(n -> Collections.list(n.getInetAddresses()).stream())
                .filter(a -> a.getAddress().length == 4 && !a.isLoopbackAddress())
                .map(IpAddress::valueOf).collect(Collectors.toSet());
        assertEquals(host, mm.getControllerIPs());
        ControllerStandIn other = new ControllerStandIn();
        other.addSystem(new SystemInformation(Role.LEADER, IpAddress.valueOf("10.1.2.3")));
        mm.bindSystemInformationService(other);
        assertEquals(Set.of(IpAddress.valueOf("10.1.2.3")), mm.getControllerIPs());
    }
}
