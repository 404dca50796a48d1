// Stand-in for the capture agents behind AgentService (the agents are not available here).
package com.hp.standin;

import cm.hp.mvisor.common.errors.MvErrorCodes;

import com.hp.api.Id;
import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.common.agent.AgentCommException;
import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.AgentMonitorConfig;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.agent.MonitorStatistics;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.mvisor.misc.stats.MonitorPacketProvider;
import com.hp.util.ip.IpAddress;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The capture agents: agents by IP, each with its sessions (known from a sync, started, stopped,
 * deleted) and the packets captured for them. Every call acts on that state; an unknown or
 * unreachable agent gives AgentCommException, an unknown session or a call the session's state does
 * not allow gives AgentOperationException.
 */
public class AgentStandIn implements AgentService {

    /** Analytics files go here, as MonitorManager.deleteTap expects them. */
    private static final String ANALYTICS_DIR = "/opt/sdn/virgo/work/nv/";

    /** Life of a session on an agent. */
    public enum State {
        SYNCED, STARTED, STOPPED, DELETED
    }

    /** One session on an agent. */
    private static final class Session {
        State state = State.SYNCED;
        String fileName;
        final List<String> packets = new ArrayList<>();
    }

    /** One agent and its sessions. */
    private static final class AgentRecord {
        final DefaultAgent agent = new DefaultAgent();
        final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
        volatile boolean reachable = true;
    }

    private final Map<IpAddress, AgentRecord> agents = new ConcurrentHashMap<>();

    public void addAgent(IpAddress ip) {
        AgentRecord r = new AgentRecord();
        r.agent.setIp(ip);
        r.agent.setName(ip.toString());
        r.agent.setStatus("connected");
        agents.put(ip, r);
    }

    /** Makes the agent reachable or not. */
    public void setReachable(IpAddress ip, boolean reachable) {
        agents.get(ip).reachable = reachable;
    }

    /**
     * The session captures a packet (its text) when it is started on some agent; returns false
     * otherwise.
     */
    public synchronized boolean capture(Id<SessionId, UUID> sessionId, String packetText) {
        for (AgentRecord r : agents.values()) {
            Session s = r.sessions.get(sessionId.getValue());
            if (s != null && s.state == State.STARTED) {
                s.packets.add(packetText);
                return true;
            }
        }
        return false;
    }

    /** The state of the session on the agent, or null when the agent does not know it. */
    public State state(IpAddress ip, Id<SessionId, UUID> sessionId) {
        AgentRecord r = agents.get(ip);
        Session s = r == null ? null : r.sessions.get(sessionId.getValue());
        return s == null ? null : s.state;
    }

    @Override
    public Agent getAgent(IpAddress ip) {
        AgentRecord r = ip == null ? null : agents.get(ip);
        return r == null ? null : r.agent;
    }

    /** The agent learns the session. */
    @Override
    public synchronized void syncAdvanceSessionInfo(Agent agent, AgentMonitorConfig config)
            throws AgentCommException, AgentOperationException {
        AgentRecord r = reach(agent);
        Session s = r.sessions.computeIfAbsent(config.getSessionId().getValue(), k -> new Session());
        if (s.state == State.DELETED) {
            throw new AgentOperationException(MvErrorCodes.INVALID_SESSION);
        }
    }

    @Override
    public synchronized void startTap(Agent agent, AgentMonitorConfig config)
            throws AgentCommException, AgentOperationException {
        AgentRecord r = reach(agent);
        Session s = r.sessions.computeIfAbsent(config.getSessionId().getValue(), k -> new Session());
        if (s.state == State.DELETED) {
            throw new AgentOperationException(MvErrorCodes.INVALID_SESSION);
        }
        if (s.state == State.STARTED) {
            throw new AgentOperationException(MvErrorCodes.INVALID_OPERATION_REQUEST);
        }
        s.fileName = config.getFileName();
        s.state = State.STARTED;
    }

    @Override
    public synchronized void stopTap(Agent agent, Id<SessionId, UUID> sessionId)
            throws AgentCommException, AgentOperationException {
        Session s = session(reach(agent), sessionId);
        if (s.state != State.STARTED) {
            throw new AgentOperationException(MvErrorCodes.INVALID_OPERATION_REQUEST);
        }
        s.state = State.STOPPED;
    }

    /** A started session must be stopped first; a hard delete also drops the captured packets. */
    @Override
    public synchronized void deleteTap(Agent agent, Id<SessionId, UUID> sessionId, boolean hard)
            throws AgentCommException, AgentOperationException {
        Session s = session(reach(agent), sessionId);
        if (s.state == State.STARTED) {
            throw new AgentOperationException(MvErrorCodes.INVALID_OPERATION_REQUEST);
        }
        s.state = State.DELETED;
        if (hard) {
            s.packets.clear();
        }
    }

    /** Hands the captured packets, one per line, to MonitorPacketProvider. */
    @Override
    public synchronized void getTapPkts(Agent agent, Id<SessionId, UUID> sessionId)
            throws AgentCommException, AgentOperationException {
        Session s = session(reach(agent), sessionId);
        MonitorPacketProvider.putPackets(sessionId.getValue().toString(), String.join("\n", s.packets));
    }

    /** Writes the session's analytics data file: its packet count and packets. */
    @Override
    public synchronized void initiatePcapAnanlyse(Agent agent, Id<SessionId, UUID> sessionId)
            throws AgentCommException, AgentOperationException {
        Session s = session(reach(agent), sessionId);
        Path file = Path.of(ANALYTICS_DIR, sessionId.getValue() + "_analtics_data.txt");
        StringBuilder text = new StringBuilder("packets=" + s.packets.size() + "\n");
        s.packets.forEach(p -> text.append(p).append('\n'));
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AgentOperationException("Cannot write " + file + ": " + e.getMessage());
        }
    }

    /** Packets and bytes (of the packet text) captured so far, and the capture file. */
    @Override
    public synchronized MonitorStatistics getSessionStats(Agent agent, Id<SessionId, UUID> sessionId)
            throws AgentOperationException {
        AgentRecord r;
        try {
            r = reach(agent);
        } catch (AgentCommException e) {
            throw new AgentOperationException(e.getErrorCode());
        }
        Session s = session(r, sessionId);
        long bytes = 0;
        for (String p : s.packets) {
            bytes += p.getBytes(StandardCharsets.UTF_8).length;
        }
        return new MonitorStatistics(s.packets.size(), bytes, s.fileName);
    }

    private AgentRecord reach(Agent agent) throws AgentCommException {
        AgentRecord r = agent == null ? null : agents.get(agent.ip());
        if (r == null) {
            throw new AgentCommException(MvErrorCodes.AGENT_NOT_EXIST);
        }
        if (!r.reachable) {
            throw new AgentCommException("Destination " + agent.ip() + " is unreachable");
        }
        return r;
    }

    private static Session session(AgentRecord r, Id<SessionId, UUID> sessionId) throws AgentOperationException {
        Session s = sessionId == null ? null : r.sessions.get(sessionId.getValue());
        if (s == null || s.state == State.DELETED) {
            throw new AgentOperationException(MvErrorCodes.INVALID_SESSION);
        }
        return s;
    }
}
