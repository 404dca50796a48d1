/*
 * Listens for OpenFlow port-status messages on tunnel ports and mirrors the port's state onto the
 * filters that use it. For a MODIFY or DELETE reason, the port number is taken as the tunnel
 * index, and SessionCache supplies the filters bound to that datapath and index. A port that is
 * enabled, link-up and unblocked moves TUNNELDOWN filters back to ACTIVE. Any other modify state,
 * or a delete, moves ACTIVE filters of ACTIVE or PARTIAL configs to TUNNELDOWN. Each change is
 * written back through SessionCache.updateFilter.
 */
package com.hp.mvisor.adm.monitor.impl;

import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.of.ctl.MessageEvent;
import com.hp.of.ctl.MessageListener;
import com.hp.of.ctl.QueueEvent;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmPortStatus;
import com.hp.of.lib.msg.Port;
import com.hp.of.lib.msg.PortReason;

import java.util.List;

/**
 * Handles tunnel port status messages and updates the affected filters.
 */
public class TunnelPortHandler implements MessageListener {

    /**
     * Used here only for its logger.
     */
    MonitorManager mgr;

    public TunnelPortHandler(MonitorManager mgr) {
        this.mgr = mgr;
    }

    /**
     * Queue events are ignored.
     */
    public void queueEvent(QueueEvent event) {

    }

    @Override
    public void event(MessageEvent event) {
        mgr.logger().info("Received Tunnel Port Modify Event {}", event);

        try {
            // The cast requires each delivered message to be a port status; a message of another
            // type, or any failure while handling it, is only logged.
            handlePortStatus(event.dpid(), (OfmPortStatus) event.msg());
        } catch (Exception e) {
            mgr.logger().error("Tunnel port status handler error {}", e.getMessage());
        }

    }

    void handlePortStatus(DataPathId dpId, OfmPortStatus portStatusMsg) throws Exception {
        // Any reason other than MODIFY or DELETE is ignored.
        PortReason reason_type = portStatusMsg.getReason();
        switch (reason_type) {

        case MODIFY:
            mgr.logger().info("Tunnel Port Modify Event {}", portStatusMsg);
            handlePortModifyEvt(dpId, portStatusMsg);
            break;
        case DELETE:
            mgr.logger().info("Tunnel Port Delete Event {}", portStatusMsg);
            handlePortDeleteEvt(dpId, portStatusMsg);
            break;
        default:
            break;
        }

    }

    private void handlePortDeleteEvt(DataPathId dpId, OfmPortStatus portStatusMsg) throws Exception {
        Port port = portStatusMsg.getPort();
        // The port number serves as the tunnel index that SessionCache uses, together with the
        // dpid, to find filters.
        long tunnelIndex = port.getPortNumber().toLong();

        List<FiltersDTO> filterList = SessionCache.getFilterList(dpId, tunnelIndex);

        mgr.logger().info("Filter Size : {}", filterList.size());

        // A delete always counts as the tunnel going down, whatever the port's flags say.
        if (!filterList.isEmpty()) {
            mgr.logger().info("Tunnel Port {} went down on switch dpId {}  ", port.getName(), dpId);
            doPerform(filterList, MonitorState.TUNNELDOWN);
        }
    }

    private void handlePortModifyEvt(DataPathId dpId, OfmPortStatus portStatusMsg) throws Exception {
        Port port = portStatusMsg.getPort();
        long tunnelIndex = port.getPortNumber().toLong();

        List<FiltersDTO> filterList = SessionCache.getFilterList(dpId, tunnelIndex);

        mgr.logger().info("Filter Size : {}", filterList.size());

        if (!filterList.isEmpty()) {
            // TUNNEL UP PROCEDURE
            if (port.isEnabled() && port.isLinkUp() && !port.isBlocked()) {
                mgr.logger().info("Tunnel Port {} came up on switch dpId {}  ", port.getName(), dpId);
                doPerform(filterList, MonitorState.TUNNELUP);
            }

            // TUNNEL DOWN PROCEDURE
            if (!port.isEnabled() || !port.isLinkUp() || port.isBlocked()) {
                mgr.logger().info("Tunnel Port {} went down on switch dpId {}  ", port.getName(), dpId);
                doPerform(filterList, MonitorState.TUNNELDOWN);
            }
        }
    }

    /**
     * Act on Tunnel port status
     * 
     * @param filterList
     */
    private void doPerform(List<FiltersDTO> filterList, MonitorState state) throws Exception {

        switch (state) {
        case TUNNELUP:
            for (FiltersDTO filterDto : filterList) {
                // Only filters currently marked TUNNELDOWN are restored to ACTIVE; filters in
                // other statuses keep them.
                if (filterDto.getStatus().equals(MonitorState.TUNNELDOWN.name())) {
                    // Update the Filter DTO
                    filterDto.setStatus(MonitorState.ACTIVE.name());
                    SessionCache.updateFilter(filterDto);
                }
            }
            break;
        case TUNNELDOWN:
            for (FiltersDTO filterDto : filterList) {
                // The filter status is compared as an enum name string and the config state as an
                // enum. Example: an ACTIVE filter under a PARTIAL config becomes TUNNELDOWN, while
                // the same filter under a config in another state, or a filter with any other
                // status, is left alone.
                if ((filterDto.getTapConfig().getState().equals(MonitorState.ACTIVE)
                        || filterDto.getTapConfig().getState().equals(MonitorState.PARTIAL))
                        && filterDto.getStatus().equals(MonitorState.ACTIVE.name())) {
                    // Update the Filter DTO
                    filterDto.setStatus(MonitorState.TUNNELDOWN.name());
                    SessionCache.updateFilter(filterDto);
                }
            }
            break;
        default:
            break;
        }

    }
}
