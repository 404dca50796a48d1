package com.hp.mvisor.adm.monitor.impl;

import com.hp.admin.dao.model.UserFilter;
import com.hp.api.Id;
import com.hp.endpoint.dao.model.EndPointFilter;
import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.monitor.dao.model.MonitoredUsersFilter;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.CaptureLevel;
import com.hp.mvisor.common.config.MonitorConfig;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.common.config.MonitorOperationException;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.common.config.Scope;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.MvisorUtils;
import com.hp.mvisor.misc.admin.RawConfigDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.DefaultMonitorTrigger;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitoredUsersDTO;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.StringCondition;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Keeps the capture sessions over the data store reached through the MonitorManager: the session
 * row (with its trigger) and the rows its readers read back (monitored users of an ABSTRACT
 * session, filter rows of an ADVANCED one).
 */
final class SessionCache {

    private static final Logger log = MvisorLog.MONITOR.getLogger();

    static final int FORWARD_PRIORITY = 30500;
    static final int REVERSE_PRIORITY = 30501;

    private static volatile MonitorManager tapManager;

    private SessionCache() {
    }

    static void setTapManager(MonitorManager manager) {
        tapManager = manager;
    }

    /**
     * The triggers of the sessions that are waiting for their schedule (state SCHEDULED).
     */
    static List<DefaultMonitorTrigger> getScheduledTriggers() {
        List<DefaultMonitorTrigger> scheduled = new ArrayList<>();
        for (DefaultMonitorConfig config : store().execute(query().createFindTapConfigQuery(null, null))) {
            if (config.getState() == MonitorState.SCHEDULED && config.tapTrigger() != null) {
                config.tapTrigger().setMonitorConfig(config);
                scheduled.add(config.tapTrigger());
            }
        }
        return scheduled;
    }

    /**
     * Stores the session (a DefaultMonitorConfig; it gets a UUID when it has none) and the rows
     * built from it, and returns its id.
     */
    static SessionId addEntry(MonitorConfig config) {
        DefaultMonitorConfig tc = store().execute(query().createAddTapConfigQuery((DefaultMonitorConfig) config));
        if (CaptureLevel.ABSTRACT.name().equals(tc.captureLevel())) {
            addMonitoredUsers(tc);
        } else if (CaptureLevel.ADVANCED.name().equals(tc.captureLevel()) && tc.rawConfigToTap() != null) {
            addAdvancedFilters(tc);
        }
        log.debug("session {} stored", tc.getId());
        return sessionId(tc);
    }

    /**
     * Gives the stored session its trigger; the session becomes a SCHEDULED type session.
     */
    static void addEntry(DefaultMonitorConfig config, DefaultMonitorTrigger trigger)
            throws MonitorOperationException {
        DefaultMonitorConfig tc = lookupTapConfig(sessionId(config));
        trigger.setMonitorConfig(tc);
        tc.setTapTrigger(trigger);
        tc.setSessionType(MonitorConfig.SessionType.SCHEDULED);
        store().execute(query().createUpdateTapConfigQuery(tc));
    }

    static void updateEntry(SessionId sid, long nextRun) throws MonitorOperationException {
        DefaultMonitorConfig tc = lookupTapConfig(sid);
        tc.setNextRun(nextRun);
        store().execute(query().createUpdateTapConfigQuery(tc));
    }

    /**
     * Stores the session's new state; an unknown session is only logged.
     */
    static void updateEntry(SessionId sid, MonitorState state) {
        DefaultMonitorConfig tc = find(sid);
        if (tc == null) {
            log.warn("no session {} to set to {}", sid, state);
            return;
        }
        tc.setState(state);
        store().execute(query().createUpdateTapConfigQuery(tc));
    }

    /**
     * Removes the session, its filter and monitored-user rows, and its trigger.
     */
    static void removeEntry(SessionId sid, MonitorManager manager) {
        MvDataStoreService store = manager.dataStoreSrvc();
        MvQueryService query = manager.querySrvc();
        FiltersFilter ff = new FiltersFilter();
        ff.setTapConfigEqualityCondition(new EqualityCondition<>(sid.name(), EqualityCondition.Mode.EQUAL));
        for (FiltersDTO row : store.execute(query.createFindFiltersQuery(ff, null))) {
            store.execute(query.createDeleteFiltersQuery(row.getId()));
        }
        MonitoredUsersFilter mf = new MonitoredUsersFilter();
        mf.setTapConfigEqualityCondition(new EqualityCondition<>(sid.name(), EqualityCondition.Mode.EQUAL));
        for (MonitoredUsersDTO row : store.execute(query.createFindMonitoredUsersQuery(mf, null))) {
            store.execute(query.createDeleteMonitoredUsersQuery(row.getId()));
        }
        store.execute(query.createDeleteTapConfigQuery(Id.valueOf(sid.uid().getValue())));
        log.debug("session {} removed", sid);
    }

    static DefaultMonitorConfig lookupTapConfig(SessionId sid) throws MonitorOperationException {
        DefaultMonitorConfig tc = find(sid);
        if (tc == null) {
            throw new MonitorOperationException("Unknown capture session " + sid);
        }
        return tc;
    }

    /**
     * The session's trigger, pointing at the stored session; null when it has none.
     */
    static DefaultMonitorTrigger lookupTriggerConfig(SessionId sid) throws MonitorOperationException {
        DefaultMonitorConfig tc = find(sid);
        if (tc == null || tc.tapTrigger() == null) {
            return null;
        }
        tc.tapTrigger().setMonitorConfig(tc);
        return tc.tapTrigger();
    }

    /**
     * The sessions whose destination is the given host name.
     */
    static List<DefaultMonitorConfig> getSessionsByHostName(String hostName) {
        List<DefaultMonitorConfig> sessions = new ArrayList<>();
        for (DefaultMonitorConfig tc : store().execute(query().createFindTapConfigQuery(null, null))) {
            if (tc.destination() != null && tc.destination().equalsIgnoreCase(hostName)) {
                sessions.add(tc);
            }
        }
        return sessions;
    }

    /**
     * The filter rows installed on the datapath through the given tunnel.
     */
    static List<FiltersDTO> getFilterList(DataPathId dpid, long tunnelIndex) {
        List<FiltersDTO> rows = new ArrayList<>();
        for (FiltersDTO row : store().execute(query().createFindFiltersQuery(null, null))) {
            if (row.getTunnelIndex() == tunnelIndex && dpid.toString().equalsIgnoreCase(row.getDpid())) {
                rows.add(row);
            }
        }
        return rows;
    }

    static void updateFilter(FiltersDTO filter) {
        filter.setTimeStamp(MvisorUtils.getCurrentTime());
        store().execute(query().createUpdateFiltersQuery(filter));
    }

    // ---- rows of a new session ----

    /**
     * One row per user watched on all its endpoints (scope ALL), or one per chosen endpoint
     * (scope EMPTY). The rows hold a copy of the stored user, so readers that set the copy's
     * scope and endpoints leave the user table alone.
     */
    private static void addMonitoredUsers(DefaultMonitorConfig tc) {
        for (User user : tc.userToTap()) {
            UserDTO copy = userCopy(user);
            if (user.deviceScope() != Scope.EMPTY) {
                addMonitoredUser(new MonitoredUsersDTO(copy, Scope.ALL, null, tc));
            } else if (user instanceof UserDTO) {
                for (MacAddress mac : ((UserDTO) user).end_points()) {
                    addMonitoredUser(new MonitoredUsersDTO(copy, Scope.EMPTY, endpoint(mac, copy), tc));
                }
            }
        }
    }

    private static void addMonitoredUser(MonitoredUsersDTO row) {
        store().execute(query().createAddMonitoredUsersQuery(row));
    }

    private static UserDTO userCopy(User user) {
        UserFilter filter = new UserFilter();
        filter.setUserNameCondition(new StringCondition(user.name(), StringCondition.Mode.EQUAL));
        List<UserDTO> found = store().execute(query().createFindUserQuery(filter, null));
        UserDTO stored = found.isEmpty() ? null : found.get(0);
        UserDTO copy = new UserDTO(user.name());
        if (stored != null) {
            copy.setId(stored.getId());
            copy.setGroupName(stored.getGroupName());
        }
        return copy;
    }

    /** The stored endpoint with that MAC, or a new one owned by the user. */
    private static EndpointDevice endpoint(MacAddress mac, User owner) {
        EndPointFilter filter = new EndPointFilter();
        filter.setMacAddressEqualityCondition(new EqualityCondition<>(mac.toString(), EqualityCondition.Mode.EQUAL));
        List<EndpointDevice> found = store().execute(query().createFindEndpointQuery(filter, null));
        if (!found.isEmpty()) {
            return found.get(0);
        }
        EndpointDevice device = new EndpointDevice();
        device.setMac(mac);
        device.setDeviceOwner(owner);
        return device;
    }

    /**
     * A forward row (and a reverse row for a reverse-flow session) on each chosen switch, or
     * with no switch in NO_SELECTION mode, where deployment finds the host's switch.
     */
    private static void addAdvancedFilters(DefaultMonitorConfig tc) {
        RawConfigDTO raw = tc.rawConfigToTap();
        List<IpAddress> switches = tc.mode() == MonitorMode.NO_SELECTION || raw.switchIp() == null
                ? Collections.singletonList((IpAddress) null) : raw.switchIp();
        for (IpAddress sw : switches) {
            addFilter(tc, raw, sw, false);
            if (tc.isReverseFlow()) {
                addFilter(tc, raw, sw, true);
            }
        }
    }

    private static void addFilter(DefaultMonitorConfig tc, RawConfigDTO raw, IpAddress sw, boolean reverse) {
        MacAddress srcMac = raw.srcMac() == null ? null : MacAddress.valueOf(raw.srcMac());
        MacAddress dstMac = raw.dstMac() == null ? null : MacAddress.valueOf(raw.dstMac());
        FiltersDTO row = new FiltersDTO();
        row.setTapConfig(tc);
        row.setTargetSwitch(sw);
        row.setDpid(sw == null ? null : dpidOf(sw));
        row.setMacKey(srcMac);
        row.setSrcMac(reverse ? dstMac : srcMac);
        row.setDstMac(reverse ? srcMac : dstMac);
        row.setSrcIp(reverse ? raw.dstIp() : raw.srcIp());
        row.setDstIp(reverse ? raw.srcIp() : raw.dstIp());
        row.setSrcIpMask(reverse ? raw.dstIpMask() : raw.srcIpMask());
        row.setDstIpMask(reverse ? raw.srcIpMask() : raw.dstIpMask());
        row.setSrcPort(port(reverse ? raw.dstPort() : raw.srcPort()));
        row.setDstPort(port(reverse ? raw.srcPort() : raw.dstPort()));
        row.setIpProtocol(raw.protocol());
        row.setPriority(reverse ? REVERSE_PRIORITY : FORWARD_PRIORITY);
        row.setStatus("-");
        row.setTimeStamp(MvisorUtils.getCurrentTime());
        store().execute(query().createAddFiltersQuery(row));
    }

    /** Fingerprint (dpid text) of the datapath connected from that address, or null. */
    private static String dpidOf(IpAddress switchIp) {
        if (tapManager.ctrlrSrvc() == null) {
            return null;
        }
        for (DataPathInfo info : tapManager.ctrlrSrvc().getAllDataPathInfo()) {
            if (switchIp.equals(info.remoteAddress())) {
                return info.dpid().toString();
            }
        }
        return null;
    }

    private static BigPortNumber port(PortNumber port) {
        return port == null ? null : BigPortNumber.valueOf(port.toString());
    }

    // ---- helpers ----

    private static DefaultMonitorConfig find(SessionId sid) {
        Id<DefaultMonitorConfig, UUID> id = Id.valueOf(sid.uid().getValue());
        return store().execute(query().createGetTapConfigQuery(id));
    }

    private static SessionId sessionId(DefaultMonitorConfig tc) {
        return new SessionId(tc.getId().getValue());
    }

    private static MvDataStoreService store() {
        return tapManager.dataStoreSrvc();
    }

    private static MvQueryService query() {
        return tapManager.querySrvc();
    }
}
