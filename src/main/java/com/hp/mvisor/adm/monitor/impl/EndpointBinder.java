package com.hp.mvisor.adm.monitor.impl;

import com.hp.mvisor.common.config.CaptureLevel;
import com.hp.mvisor.common.config.MonitorOperationException;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.admin.RawConfigDTO;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitorAction;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.endpoint.EndpointEvent;
import com.hp.sdn.model.DeviceId;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.VlanId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;

/**
 * Re-targets the running (ACTIVE or PARTIAL) capture sessions that watch an endpoint when the
 * admin service reports it, one event at a time on its own worker thread. ABSTRACT sessions of
 * the endpoint's owner get its flows redeployed (and, after a move, revoked on the switch it
 * left); ADVANCED sessions whose rows name its MAC are restarted when the host changed switch.
 * A removed endpoint has its flows revoked and its rows marked unavailable. Errors are logged.
 */
class EndpointBinder {

    private static final Logger log = MvisorLog.MONITOR.getLogger();

    private final MonitorManager manager;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EndpointBinder");
        t.setDaemon(true);
        return t;
    });

    EndpointBinder(MonitorManager manager) {
        this.manager = manager;
    }

    void bindEndpoint(EndpointEvent event) {
        try {
            worker.execute(() -> process(event));
        } catch (RejectedExecutionException e) {
            log.warn("Endpoint binder stopped, event dropped: {}", event);
        }
    }

    void shutDown() {
        worker.shutdownNow();
    }

    private void process(EndpointEvent event) {
        try {
            EndpointDevice ep = event.endpoint();
            // The mediator's helpers read the manager it was last given.
            DeviceMediator.setTapManager(manager);
            String mac = ep.mac().toString();
            Map<SessionId, DefaultMonitorConfig> sessions = new HashMap<>();
            Map<SessionId, DefaultMonitorConfig> userSessions = manager.getMonitorConfigForUserSession(mac);
            if (userSessions != null) {
                sessions.putAll(userSessions);
            }
            sessions.putAll(manager.getMonitorConfigForAdvanceSession(mac));
            for (Map.Entry<SessionId, DefaultMonitorConfig> entry : sessions.entrySet()) {
                DefaultMonitorConfig dmc = entry.getValue();
                if (dmc.getState() != MonitorState.ACTIVE && dmc.getState() != MonitorState.PARTIAL) {
                    continue;
                }
                try {
                    retarget(entry.getKey(), dmc, ep, event.type());
                } catch (Exception e) {
                    log.error("Failed to re-target session {} for endpoint {}", dmc.name(), mac, e);
                }
            }
        } catch (Exception e) {
            log.error("Failed to handle endpoint event {}", event, e);
        }
    }

    private void retarget(SessionId sid, DefaultMonitorConfig dmc, EndpointDevice ep, TrackUserEventType type)
            throws Exception {
        boolean advanced = CaptureLevel.ADVANCED.name().equals(dmc.captureLevel());
        log.info("Endpoint {} {}: re-targeting session {}", ep.mac(), type, dmc.name());
        switch (type) {
        case USER_DEVICE_ADDED:
        case USER_DEVICE_MOVED:
            if (advanced) {
                restartIfMoved(sid, dmc);
                break;
            }
            if (type == TrackUserEventType.USER_DEVICE_MOVED) {
                revoke(dmc, ep, ep.getSeenOnSwitchId(1));
            }
            redeploy(dmc, ep);
            break;
        case USER_DEVICE_REMOVED:
            // Revoked first: the revoke acts only on rows that are still ACTIVE.
            revoke(dmc, ep, ep.getSeenOnSwitchId(0));
            DeviceMediator.setFilterStateOnDPRemove(ep, dmc);
            break;
        default:
            log.debug("Endpoint event {} needs no re-targeting", type);
            break;
        }
    }

    /**
     * Restarts an ADVANCED session when its host is now on another switch than its rows name.
     */
    private void restartIfMoved(SessionId sid, DefaultMonitorConfig dmc) throws Exception {
        List<FiltersDTO> rows = DeviceMediator.getFilters(dmc);
        List<IpAddress> before = switches(rows);
        rows = DeviceMediator.checkSwitchIpWithNodeMovement(rows, dmc);
        if (rows == null) {
            log.info("No network node for the host of session {}", dmc.name());
        } else if (!before.equals(switches(rows))) {
            manager.synchronizedStopStartSession(sid);
        }
    }

    private static List<IpAddress> switches(List<FiltersDTO> rows) {
        List<IpAddress> ips = new ArrayList<>();
        for (FiltersDTO row : rows) {
            ips.add(row.getTargetSwitch());
        }
        return ips;
    }

    private void redeploy(DefaultMonitorConfig dmc, EndpointDevice ep) {
        if (ep.ip() == null || ep.ip().equals(IpAddress.UNDETERMINED_IPv4)) {
            log.debug("Endpoint {} has no IP yet, nothing to deploy", ep.mac());
            return;
        }
        dmc.setRawConfigToTap(rawConfig(ep));
        // Without a VLAN, REDEPLOY finds the node from the first MAC of the session's no-node list.
        if (ep.getVlan() == 0) {
            dmc.getNetworkNode().remove(ep.mac());
            dmc.getNetworkNode().add(0, ep.mac());
        }
        DeviceMediator.act(MonitorAction.REDEPLOY, dmc, manager);
    }

    private void revoke(DefaultMonitorConfig dmc, EndpointDevice ep, DeviceId switchId) {
        try {
            RawConfigDTO raw = rawConfig(ep);
            List<IpAddress> switchIps = new ArrayList<>();
            switchIps.add(DeviceMediator.grabSwitchIp(switchId));
            raw.setSwitchIp(switchIps);
            dmc.setRawConfigToTap(raw);
            log.info("Revoked flows of {} on {}: {}", ep.mac(), switchIps,
                    DeviceMediator.act(MonitorAction.REVOKE, dmc, manager));
        } catch (MonitorOperationException e) {
            log.warn("No switch to revoke the flows of {} on: {}", ep.mac(), e.getMessage());
        }
    }

    private static RawConfigDTO rawConfig(EndpointDevice ep) {
        RawConfigDTO raw = new RawConfigDTO();
        raw.srcMac(ep.mac().toString());
        raw.srcIp(ep.ip());
        raw.setVlan(VlanId.valueOf(ep.getVlan()));
        return raw;
    }
}
