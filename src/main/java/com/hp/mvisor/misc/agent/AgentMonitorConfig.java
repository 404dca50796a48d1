/*
 * Mutable message that tells an agent about a session. The three-argument constructor fills only
 * the session id, switch and sink. The start fields (file, user, UDP port, mode) are filled
 * through setters, usually after the no-argument constructor. Only the session id and file name
 * can be read back; the other fields appear only in toString.
 */
package com.hp.mvisor.misc.agent;

import java.util.UUID;

import com.hp.api.Id;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.PortNumber;

/**
 * What an agent is told about a session: to start it (file, user, UDP source port, mode) or
 * which switch the session's copies come from (switch and sink IP).
 */
public class AgentMonitorConfig {

    private Id<SessionId, UUID> sessionId;
    private IpAddress switchIp;
    private IpAddress sinkIp;
    private String fileName;
    private String mvUser;
    private PortNumber udpSourcePort;
    private MonitorMode mode;

    public AgentMonitorConfig() {
    }

    /**
     * Leaves file name, user, UDP port and mode null.
     */
    public AgentMonitorConfig(Id<SessionId, UUID> sessionId, IpAddress switchIp, IpAddress sinkIp) {
        this.sessionId = sessionId;
        this.switchIp = switchIp;
        this.sinkIp = sinkIp;
    }

    public Id<SessionId, UUID> getSessionId() {
        return sessionId;
    }

    public void setSessionId(Id<SessionId, UUID> sessionId) {
        this.sessionId = sessionId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Like the UDP port and mode setters, this has no getter, so the value is seen only through
     * toString.
     */
    public void setMvUser(String mvUser) {
        this.mvUser = mvUser;
    }

    public void setUdpSourcePort(PortNumber udpSourcePort) {
        this.udpSourcePort = udpSourcePort;
    }

    public void setMode(MonitorMode mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "AgentMonitorConfig[session=" + sessionId + ", switch=" + switchIp + ", sink=" + sinkIp
                + ", file=" + fileName + ", user=" + mvUser + ", udpPort=" + udpSourcePort + ", mode=" + mode + "]";
    }
}
