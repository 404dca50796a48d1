/*
 * Declares the capture-session operations. create returns the SessionId that the lifecycle,
 * schedule, pcap and statistics methods then take, while the lookup methods find sessions by
 * string id, type, endpoint MAC or switch IP. EndpointBinder uses the two MAC lookups to find the
 * sessions to re-target when an endpoint changes.
 */
package com.hp.mvisor.adm.monitor;

import com.hp.mvisor.common.config.InvalidMonitorConfigException;
import com.hp.mvisor.common.config.MonitorConfig;
import com.hp.mvisor.common.config.MonitorCreationFailedException;
import com.hp.mvisor.common.config.MonitorOperationException;
import com.hp.mvisor.common.config.MonitorSession;
import com.hp.mvisor.common.config.SessionSchedulerException;
import com.hp.mvisor.common.config.SyntaxTranslationException;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.agent.MonitorStatistics;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.DefaultMonitorTrigger;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitorAction;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.util.ip.IpAddress;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Capture sessions: create, activate, deactivate and delete them, read their state, filters,
 * triggers, statistics and packets, export them and fetch their pcap files.
 */
public interface MonitorService {

    /**
     * Local directory that receives the pcap zip files of the destinations: the controller's work
     * directory, where MonitorManager also removes the previous zip before making a new one.
     */
    String downloadDirectory = "/opt/sdn/virgo/work/nv/";

    /**
     * The returned SessionId is the key that every SessionId-taking method here expects.
     */
    SessionId create(MonitorConfig config) throws InvalidMonitorConfigException,
            MonitorCreationFailedException, SessionSchedulerException;

    void startTap(SessionId sid) throws MonitorOperationException,
            SyntaxTranslationException, SessionSchedulerException;

    void stopTap(SessionId sid) throws MonitorOperationException, SyntaxTranslationException;

    void deleteTap(SessionId sid) throws MonitorOperationException;

    void manageSessionSchedule(SessionId sid, MonitorAction action) throws MonitorOperationException;

    void initatePcapAnalyse(SessionId sid) throws MonitorOperationException, SyntaxTranslationException;

    boolean createPcapZipFile(SessionId sid, boolean allfiles)
            throws MonitorOperationException, SyntaxTranslationException;

    MonitorStatistics getTapStats(SessionId sid) throws MonitorOperationException;

    String getTapPackets(SessionId sid) throws MonitorOperationException;

    File exportCaptureSessions() throws IOException;

    File getExportedCaptureSessions();

    Map<SessionId, MonitorSession> allTaps();

    List<DefaultMonitorConfig> captureSessions();

    DefaultMonitorConfig captureSession(String sessionId);

    List<FiltersDTO> captureSessionFilters(String sessionId);

    List<DefaultMonitorConfig> getSessions(MonitorConfig.SessionType type);

    DefaultMonitorTrigger getSessionTrigger(String sessionId);

    /**
     * EndpointBinder passes this result straight to putAll, so it must be a map, empty when
     * nothing matches, and never null. The MAC is the MacAddress.toString() text.
     */
    Map<SessionId, DefaultMonitorConfig> getMonitorConfigForAdvanceSession(String mac);

    /**
     * EndpointBinder accepts null here. When a session appears in both this map and the advanced
     * one, the advanced entry wins because it is added last.
     */
    Map<SessionId, DefaultMonitorConfig> getMonitorConfigForUserSession(String mac);

    /**
     * A map holds one row per session, so a session with several rows on this switch is
     * represented by only one of them.
     */
    Map<SessionId, FiltersDTO> getMonitorConfigForAdvanceSessionBasedOnSwitchIP(String ip);

    Set<IpAddress> getControllerIPs();

    DefaultAgent getConfiguredAgent(DefaultMonitorConfig config);

    Map<SessionId, List<FiltersDTO>> getMonitorTraffic(List<DefaultMonitorConfig> sessions);
}
