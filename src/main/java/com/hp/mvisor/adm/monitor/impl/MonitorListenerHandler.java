/*
 * Reacts to results published by the network service on behalf of the MonitorManager. A resolved
 * DNS record restarts every ACTIVE or PARTIAL capture session tied to that host name, and each
 * attempt and any failure are posted to the event log. A flow-stats result is mapped key by key to
 * filter ids through the manager's filterSrcDstMap, and the counts are stored in its filterIdMap.
 * Other result types are ignored, and DNS errors are only logged.
 */
package com.hp.mvisor.adm.monitor.impl;

import com.hp.api.Id;
import com.hp.mvisor.adm.net.NetServiceListener;
import com.hp.mvisor.common.config.MonitorOperationException;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.common.config.SessionSchedulerException;
import com.hp.mvisor.common.config.SyntaxTranslationException;
import com.hp.mvisor.common.net.AbstractResult;
import com.hp.mvisor.common.net.Result;
import com.hp.mvisor.common.net.ResultType;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.mvisor.misc.net.DNSError;
import com.hp.mvisor.misc.net.DNSResult;
import com.hp.mvisor.misc.net.FlowStats;

import java.util.List;
import java.util.UUID;

public class MonitorListenerHandler implements NetServiceListener {

    /**
     * The manager supplies the logger, the event service, session stop/start and both filter maps.
     */
    MonitorManager monitorMgr;

    public MonitorListenerHandler(MonitorManager monitorMgr) {
        this.monitorMgr = monitorMgr;

    }

    @Override
    public void onEvent(AbstractResult<? extends Result, ResultType> event) {
        monitorMgr.logger().debug("monitor listener handler received event {}", event);
        // Null events are dropped before event.getType() is read.
        if (event == null)
            return;

        switch (event.getType()) {
        case DNS_RECORD:
            if (event.getValue() instanceof DNSResult) {
                // Sessions are looked up in SessionCache by the host name carried in the result.
                List<DefaultMonitorConfig> captureConfigList = SessionCache
                        .getSessionsByHostName(((DNSResult) event.getValue()).getHostName());
                for (DefaultMonitorConfig captureConfig : captureConfigList) {
                    // Sessions in any other state are left untouched.
                    if ((captureConfig.getState().equals(MonitorState.ACTIVE))
                            || (captureConfig.getState().equals(MonitorState.PARTIAL))) {
                        // The SessionId is built from the string form of the config's UUID.
                        SessionId sid = SessionId.valueOf(captureConfig.getId().getValue().toString());
                        try {
                            monitorMgr.eventService().postEventLog(
                                    "DNS change listener re-starting capture session '" + captureConfig.name() + "'",
                                    EventLogSeverity.INFO, EventLogArea.CAPTURING);
                            // Stopping and then starting restarts the session. If either call
                            // throws one of the caught exceptions, the failure is logged and
                            // posted, and the loop moves on to the next session.
                            monitorMgr.stopRecurrentTap(sid);
                            monitorMgr.startRecurrentTap(sid);
                        } catch (MonitorOperationException | SyntaxTranslationException
                                | SessionSchedulerException e) {
                            monitorMgr.logger().error("MonitorOperationException {}", e);
                            monitorMgr.eventService().postEventLog(
                                    "DNS change listener failed to re-start capture session '" + captureConfig.name()
                                            + "'",
                                    EventLogSeverity.ERROR, EventLogArea.CAPTURING);
                        }
                    }
                }
            } else if (event.getValue() instanceof DNSError) {
                DNSError dnsError = (DNSError) event.getValue();
                monitorMgr.logger().debug("dns failed to resolve {}", dnsError.getDnsError());
            }
            break;

        case FLOW_STATS:
            // The cast requires FLOW_STATS results to carry FlowStats keyed by String.
            FlowStats<String> result = (FlowStats<String>) event.getValue();
            for (String key : result.getAllStats().keySet()) {
                Id<FiltersDTO, Long> filterId = monitorMgr.filterSrcDstMap.get(key);
                monitorMgr.logger().trace("processing FLOW_STATS event for filterId {} and key {} and count {}", filterId,
                        key, result.getStats(key));
                // Keys with no filter in filterSrcDstMap are skipped; for a known filter, the
                // stored count is replaced with the newest value for that key.
                if (filterId == null) {
                    continue;
                } else {
                    monitorMgr.filterIdMap.put(filterId, result.getStats(key));
                }
            }
            break;

        default:
            break;

        }
    }

}
