package com.hp.mvisor.adm.agent;

import com.hp.api.Id;
import com.hp.mvisor.common.agent.AgentCommException;
import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.AgentMonitorConfig;
import com.hp.mvisor.misc.agent.MonitorStatistics;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.util.ip.IpAddress;

import java.util.UUID;

/**
 * The capture agents (destinations) that receive the mirrored traffic of a capture session.
 * AgentCommException means the agent could not be reached; AgentOperationException means the
 * agent refused the request (unknown session, wrong state).
 */
public interface AgentService {

    /**
     * Returns the agent at the given address, or null when there is none.
     */
    Agent getAgent(IpAddress ip);

    void syncAdvanceSessionInfo(Agent agent, AgentMonitorConfig config)
            throws AgentCommException, AgentOperationException;

    void startTap(Agent agent, AgentMonitorConfig config)
            throws AgentCommException, AgentOperationException;

    void stopTap(Agent agent, Id<SessionId, UUID> sessionId)
            throws AgentCommException, AgentOperationException;

    void deleteTap(Agent agent, Id<SessionId, UUID> sessionId, boolean hard)
            throws AgentCommException, AgentOperationException;

    void getTapPkts(Agent agent, Id<SessionId, UUID> sessionId)
            throws AgentCommException, AgentOperationException;

    void initiatePcapAnanlyse(Agent agent, Id<SessionId, UUID> sessionId)
            throws AgentCommException, AgentOperationException;

    MonitorStatistics getSessionStats(Agent agent, Id<SessionId, UUID> sessionId)
            throws AgentOperationException;
}
