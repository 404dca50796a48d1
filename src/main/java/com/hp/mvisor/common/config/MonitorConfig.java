package com.hp.mvisor.common.config;

import java.util.List;
import java.util.UUID;

import com.hp.api.Id;
import com.hp.mvisor.common.admin.L7App;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.misc.admin.RawConfigDTO;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.DefaultMonitorTrigger;
import com.hp.util.ip.MacAddress;

/**
 * Configuration of a capture session: what to capture, where to send it and when.
 */
public interface MonitorConfig {

    /**
     * Whether a session runs once when started, or on a schedule.
     */
    enum SessionType {
        IMMEDIATE, SCHEDULED
    }

    Id<DefaultMonitorConfig, UUID> getId();

    String name();

    MonitorSink tapSink();

    /**
     * Raw match fields (advanced sessions), or the switch and endpoint an operation targets.
     */
    RawConfigDTO rawConfigToTap();

    String mvUser();

    MonitorMode mode();

    List<User> userToTap();

    /**
     * The name of a {@link CaptureLevel}.
     */
    String captureLevel();

    L7App appToTap();

    /**
     * The schedule, or null for a session that is started by hand.
     */
    DefaultMonitorTrigger tapTrigger();

    MonitorState getState();

    SessionType getSessionType();

    int getFailedOnDeviceCount();

    int getScuuessOnDevice();

    /**
     * Next scheduled run in epoch milliseconds, 0 when none.
     */
    long getNextRun();

    int getTotalRun();

    /**
     * Host name or IPv4 address the captured traffic goes to, or null for any destination.
     */
    String destination();

    Scope groupScope();

    String groupName();

    boolean isReverseFlow();

    /**
     * MACs of the session's endpoints for which no network node was found.
     */
    List<MacAddress> getNetworkNode();
}
