/*
 * Turns a monitor action for one capture session into a call on the agent service, aimed at the
 * agent registered under the session's tap-sink IP. act picks a handler by action. Each handler
 * looks that agent up and throws MonitorOperationException if it is absent, then makes one
 * AgentService call. Any AgentCommException or AgentOperationException from that call is rethrown
 * as MonitorOperationException carrying only the agent error code. The class keeps no state apart
 * from its logger, and START is the only action that first builds an agent-side config, through
 * synthesizeAgentTapConfig.
 */
package com.hp.mvisor.adm.monitor.impl;

import cm.hp.mvisor.common.errors.MvErrorCodes;

import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.common.agent.AgentCommException;
import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.common.config.MonitorConfig;
import com.hp.mvisor.common.config.MonitorOperationException;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.AgentMonitorConfig;
import com.hp.mvisor.misc.config.MonitorAction;
import com.hp.mvisor.misc.config.SessionId;

import org.slf4j.Logger;

class AgentMediator {

    private static final Logger log = MvisorLog.MONITOR.getLogger();

    static void act(final MonitorAction tapAction, final SessionId sid,
            final MonitorConfig tc, final AgentService agentSrvc)
            throws MonitorOperationException {
        log.debug("Inside agentMed. act() call");
        // Actions not listed here reach default, which logs at info and returns normally without
        // throwing. To the caller, an unsupported action therefore looks the same as one that was
        // carried out.
        switch (tapAction) {
        case START:
            startTapOnAgent(sid, tc, agentSrvc);
            break;
        case STOP:
            stopTapOnAgent(sid, tc, agentSrvc);
            break;
        case DELETE:
            deleteTapOnAgent(sid, tc, agentSrvc, false);
            break;
        // DELETE and HARD_DELETE share one handler and differ only in the isHard flag passed to
        // it.
        case HARD_DELETE:
            deleteTapOnAgent(sid, tc, agentSrvc, true);
            break;
        case SYNC_ADVANCE:
            syncAdvanceSessionInfo(sid, tc, agentSrvc);
            break;
        case GETPKT:
            getTapPktOnAgent(sid, tc, agentSrvc);
            break;
        case INITIATE_ANALYSE:
            initiatePcapAnalyseOnAgent(sid, tc, agentSrvc);
            break;
        default:
            log.info("AgentMediator:act:not supported yet {}", tapAction);
            // nothing for now
        }
    }

    /**
     * Sends the agent the session uid, the sink IP and the first switch IP from the raw tap
     * config, so that list needs at least one entry. The agent is looked up before the config is
     * built, so a missing agent is reported before the switch list is read.
     */
    static void syncAdvanceSessionInfo(final SessionId sid,
            final MonitorConfig tc, final AgentService as)
            throws MonitorOperationException {
        log.debug("AgentMediator starting to syntesize");
        final Agent agt = as.getAgent(tc.tapSink().sinkIp());

        if (isNull(agt)) {
            log.error("Specified Agent {} does not exist", tc.tapSink()
                    .sinkIp());
            // The missing-agent case is reported with the AGENT_NOT_EXIST code, so callers can
            // tell it apart from agent-side error codes.
            throw new MonitorOperationException(
                    MvErrorCodes.AGENT_NOT_EXIST);
        }
        // Only the first switch IP is sent.
        final AgentMonitorConfig agtCfg = new AgentMonitorConfig(sid.uid(),
                tc.rawConfigToTap().switchIp().get(0), tc
                        .tapSink().sinkIp());

        log.info("Sending session sync info to Destination {}", agt.ip());
        try {
            // Both catch branches keep the agent's error code and drop the original exception
            // type, so upstream code sees a single exception type for transport and operation
            // failures alike.
            as.syncAdvanceSessionInfo(agt, agtCfg);
        } catch (AgentCommException ex) {
            log.error("AgentCommException {}", ex);
            throw new MonitorOperationException(ex.getErrorCode());
        } catch (AgentOperationException ex) {
            log.error("AgentOperationException {}", ex.getErrorCode());
            throw new MonitorOperationException(ex.getErrorCode());
        }
    }

    /*
     * Starts a tap session on the destination Agent based on the tap session
     * request @param sid of the session @param tc MonitorConfig of the session
     * @param as Agent service @throw MonitorOperationException
     */
    static void startTapOnAgent(final SessionId sid, final MonitorConfig tc,
            final AgentService as) throws MonitorOperationException {
        // The agent config is built before the agent lookup, so it is built even when the lookup
        // fails a moment later. Building it only reads from tc and sid.
        final AgentMonitorConfig agentConfig = synthesizeAgentTapConfig(sid,
                tc);
        // first get the Agent from the destination IP
        final Agent agt = as.getAgent(tc.tapSink().sinkIp());

        if (isNull(agt)) {
            log.error("Specified Agent {} does not exist", tc.tapSink()
                    .sinkIp());
            throw new MonitorOperationException(
                    MvErrorCodes.AGENT_NOT_EXIST);
        }
        log.info("starting Capture Session on Agent {}", agt.ip());

        try {
            // Only the synthesized config goes to the agent for START; stop, delete, packet and
            // analyse requests send just the session uid.
            as.startTap(agt, agentConfig);
        } catch (AgentCommException ex) {
            log.error("AgentCommException {}", ex);
            throw new MonitorOperationException(ex.getErrorCode());
        } catch (AgentOperationException ex) {
            log.error("AgentOperationException {}", ex.getErrorCode());
            throw new MonitorOperationException(ex.getErrorCode());
        }

    }

    /*
     * Stops a tap session on the destination Agent based on the tap session
     * request @param sid of the session @param tc MonitorConfig of the session
     * @param as Agent service @throw MonitorOperationException
     */
    static void stopTapOnAgent(final SessionId sid, final MonitorConfig tc,
            final AgentService as) throws MonitorOperationException {
        // first get the Agent from the destination IP
        final Agent agt = as.getAgent(tc.tapSink().sinkIp());
        if (isNull(agt)) {
            log.error("Specified Agent {} does not exist", tc.tapSink()
                    .sinkIp());
            throw new MonitorOperationException(
                    MvErrorCodes.AGENT_NOT_EXIST);
        }
        log.info("stop Capture Session on Agent {}", agt.ip());

        try {
            as.stopTap(agt, sid.uid());
        } catch (AgentCommException ex) {
            log.error("AgentCommException {}", ex);
            throw new MonitorOperationException(ex.getErrorCode());
        } catch (AgentOperationException ex) {
            log.error("AgentOperationException {}", ex);
            throw new MonitorOperationException(ex.getErrorCode());
        }

    }

    /*
     * Delete a tap session on the destination Agent. @param sid of the session
     * @param tc MonitorConfig of the session @param as Agent service
     * @param isHard whether to hard delete @throw MonitorOperationException
     */
    static void deleteTapOnAgent(final SessionId sid, final MonitorConfig tc,
            final AgentService as, final Boolean isHard)
                    throws MonitorOperationException {
        // first get the Agent from the destination IP
        final Agent agt = as.getAgent(tc.tapSink().sinkIp());
        if (isNull(agt)) {
            log.error("Specified Agent {} does not exist", tc.tapSink()
                    .sinkIp());
            throw new MonitorOperationException(
                    MvErrorCodes.AGENT_NOT_EXIST);
        }
        log.info("delete Capture Session on Agent {}", agt.ip());

        try {
            // Both branches pass the same value that isHard holds. act always passes a literal
            // true or false, so the Boolean is never null on that path; a null passed in directly
            // would fail when unboxed here.
            if (!isHard) {
                as.deleteTap(agt, sid.uid(), false);
            } else {
                as.deleteTap(agt, sid.uid(), true);
            }

        } catch (AgentCommException ex) {
            // Unlike the other handlers, a communication failure during delete is rethrown without
            // being logged first.
            throw new MonitorOperationException(ex.getErrorCode());
        } catch (AgentOperationException ex) {
            log.error("AgentOperationException {}", ex.getErrorCode());
            throw new MonitorOperationException(ex.getErrorCode());
        }

    }

    static void getTapPktOnAgent(final SessionId sid, final MonitorConfig tc,
            final AgentService as) throws MonitorOperationException {
        // first get the Agent from the destination IP
        final Agent agt = as.getAgent(tc.tapSink().sinkIp());
        if (isNull(agt)) {
            log.error("Specified Agent {} does not exist", tc.tapSink()
                    .sinkIp());
            // Here the missing agent is reported with a text message rather than the
            // AGENT_NOT_EXIST code used by start, stop, delete and sync.
            throw new MonitorOperationException("Agent does not exist");
        }
        log.info("get packets for session {} on Agent {}", sid, agt.ip());

        try {
            // Any result of getTapPkts is not kept here; the method only surfaces failures as
            // MonitorOperationException.
            as.getTapPkts(agt, sid.uid());

        } catch (AgentCommException ex) {
            log.error("AgentCommException {}", ex);
            throw new MonitorOperationException(ex.getErrorCode());
        } catch (AgentOperationException ex) {
            log.error("AgentOperationException {}", ex);
            throw new MonitorOperationException(ex.getErrorCode());
        }

    }

    /*
     * Synthesize an agent specific tap config based on the server specific
     * config @param sid of the session @param tc MonitorConfig of the session
     * @return AgentMonitorConfig
     */
    static AgentMonitorConfig synthesizeAgentTapConfig(final SessionId sid,
            final MonitorConfig tc) {
        // Copies five values into a fresh AgentMonitorConfig: the sink file name, the user, the
        // sink's UDP source port, the mode and the session uid. It contacts no agent and throws
        // nothing of its own.
        final AgentMonitorConfig atc = new AgentMonitorConfig();
        atc.setFileName(tc.tapSink().sinkFile());
        atc.setMvUser(tc.mvUser());
        atc.setUdpSourcePort(tc.tapSink().tapSrcUdpPort());
        atc.setMode(tc.mode());
        atc.setSessionId(sid.uid());
        log.info("synthesized Agent config : {}", atc);
        return atc;
    }

    static void initiatePcapAnalyseOnAgent(final SessionId sid,
            final MonitorConfig tc, final AgentService as)
            throws MonitorOperationException {
        final Agent agt = as.getAgent(tc.tapSink().sinkIp());
        if (isNull(agt)) {
            log.error("Specified Agent {} does not exist", tc.tapSink()
                    .sinkIp());
            // As in getTapPktOnAgent, the missing-agent error here carries a message, not an error
            // code.
            throw new MonitorOperationException("Agent does not exist");
        }
        log.info("Initiate analyse for session {} on Agent {}", sid, agt.ip());

        try {
            as.initiatePcapAnanlyse(agt, sid.uid());

        } catch (AgentCommException ex) {
            log.error("AgentCommException {}", ex);
            throw new MonitorOperationException(ex.getErrorCode());
        } catch (AgentOperationException ex) {
            log.error("AgentOperationException {}", ex);
            throw new MonitorOperationException(ex.getErrorCode());
        }

    }

    /**
     * A plain reference check; it is used only for the result of AgentService.getAgent.
     */
    static boolean isNull(final Object obj) {
        return (obj == null);
    }
}
