// Stand-in for the switches' device layer behind MvDeviceService (the switches are not available here).
package com.hp.standin;

import com.hp.mvisor.adm.dm.DeviceEvent;
import com.hp.mvisor.adm.dm.DeviceEventListener;
import com.hp.mvisor.adm.dm.MvDeviceService;
import com.hp.mvisor.common.config.DeviceMonitorConfig;
import com.hp.mvisor.common.config.Filter;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.common.dm.Device;
import com.hp.mvisor.common.exception.dm.AuthenticationFailureException;
import com.hp.mvisor.common.exception.dm.DeviceNotSupportedException;
import com.hp.mvisor.common.exception.dm.InsufficientResourceException;
import com.hp.mvisor.misc.config.RawDeviceMonitorConfig;
import com.hp.util.ip.IpAddress;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The switches: devices by management IP, the capture filters installed on each (by filter id) with
 * their packet counts, one tunnel index per sink per device, and device events to the listeners.
 * A device can be set to refuse the login or to fail its next tap call with a given exception.
 */
public class DeviceLayerStandIn implements MvDeviceService {

    /** A filter installed on a switch, the sink it copies to and the packets it matched. */
    private static final class Installed {
        final Filter filter;
        final IpAddress sink;
        long count;

        Installed(Filter filter, IpAddress sink) {
            this.filter = filter;
            this.sink = sink;
        }
    }

    /** What one switch holds. */
    private static final class Switch {
        final Device device;
        final Map<Long, Installed> filters = new HashMap<>();
        final Map<IpAddress, Long> tunnels = new HashMap<>();
        long lastTunnel;
        boolean refusing;
        Exception failure;

        Switch(Device device) {
            this.device = device;
        }
    }

    private final Map<IpAddress, Switch> switches = new ConcurrentHashMap<>();
    private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();

    public void addDevice(Device device) {
        switches.put(device.ip(), new Switch(device));
    }

    /** Makes the device refuse the login (wrong credentials) or accept it again. */
    public void setRefusing(IpAddress ip, boolean refusing) {
        sw(ip).refusing = refusing;
    }

    /**
     * Makes the device's next tap call fail with the exception, as an unsupported, timing-out or
     * broken switch does (an InsufficientResourceException waits for the next createTap).
     */
    public void failNext(IpAddress ip, Exception failure) {
        sw(ip).failure = failure;
    }

    /** Tells the listeners about a device event. */
    public void fireEvent(DeviceEvent event, IpAddress ip) {
        for (DeviceEventListener l : listeners) {
            l.event(event, ip);
        }
    }

    /**
     * A packet from src to dst passes the switch: each installed filter whose source and destination
     * IP match (a filter without one matches any) counts it.
     */
    public synchronized void sendPacket(IpAddress switchIp, IpAddress src, IpAddress dst) {
        Switch s = switches.get(switchIp);
        if (s == null) {
            return;
        }
        for (Installed i : s.filters.values()) {
            if ((i.filter.srcIp() == null || i.filter.srcIp().equals(src))
                    && (i.filter.destIp() == null || i.filter.destIp().equals(dst))) {
                i.count++;
            }
        }
    }

    /** The ids of the filters installed on the device (empty for an unknown device). */
    public synchronized Set<Long> installedFilters(IpAddress ip) {
        Switch s = switches.get(ip);
        return s == null ? Set.of() : new HashSet<>(s.filters.keySet());
    }

    /** The registered device event listeners. */
    public List<DeviceEventListener> listeners() {
        return List.copyOf(listeners);
    }

    @Override
    public void addDeviceEventListener(DeviceEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDeviceEventListener(DeviceEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Device getDevice(IpAddress ip) {
        Switch s = ip == null ? null : switches.get(ip);
        return s == null ? null : s.device;
    }

    @Override
    public synchronized long createTap(DeviceMonitorConfig config) throws DeviceNotSupportedException,
            AuthenticationFailureException, InsufficientResourceException {
        Switch s = login(config.tappedDevice());
        if (s.failure instanceof InsufficientResourceException) {
            InsufficientResourceException e = (InsufficientResourceException) s.failure;
            s.failure = null;
            throw e;
        }
        IpAddress sink = config.monitorSink() == null ? null : config.monitorSink().sinkIp();
        for (Filter f : config.filterRule()) {
            s.filters.put(f.getId(), new Installed(f, sink));
            f.setStatus(MonitorState.ACTIVE.name());
        }
        if (config instanceof RawDeviceMonitorConfig) {
            ((RawDeviceMonitorConfig) config).setDeploymentState(MonitorState.ACTIVE);
        }
        Long tunnel = s.tunnels.get(sink);
        if (tunnel == null) {
            tunnel = ++s.lastTunnel;
            s.tunnels.put(sink, tunnel);
        }
        return tunnel;
    }

    /**
     * Removes the config's filters; the sink's tunnel goes too when no other flow of the session
     * stays and no filter for that sink is left.
     */
    @Override
    public synchronized void deleteTap(DeviceMonitorConfig config) throws DeviceNotSupportedException,
            AuthenticationFailureException {
        Switch s = login(config.tappedDevice());
        IpAddress sink = config.monitorSink() == null ? null : config.monitorSink().sinkIp();
        for (Filter f : config.filterRule()) {
            s.filters.remove(f.getId());
            f.setStatus(MonitorState.INACTIVE.name());
        }
        if (config instanceof RawDeviceMonitorConfig) {
            ((RawDeviceMonitorConfig) config).setDeploymentState(MonitorState.INACTIVE);
        }
        if (!config.isActiveFlowExists() && s.filters.values().stream().noneMatch(i -> Objects.equals(i.sink, sink))) {
            s.tunnels.remove(sink);
        }
    }

    @Override
    public synchronized Map<Long, Long> getPacketCounts(DeviceMonitorConfig config) {
        Map<Long, Long> counts = new HashMap<>();
        Switch s = switches.get(config.tappedDevice());
        if (s != null && config.filterRule() != null) {
            for (Filter f : config.filterRule()) {
                Installed i = s.filters.get(f.getId());
                if (i != null) {
                    counts.put(f.getId(), i.count);
                }
            }
        }
        return counts;
    }

    private Switch login(IpAddress ip) throws DeviceNotSupportedException, AuthenticationFailureException {
        Switch s = ip == null ? null : switches.get(ip);
        if (s == null) {
            throw new DeviceNotSupportedException("Unknown device " + ip);
        }
        if (s.refusing) {
            throw new AuthenticationFailureException("Login to " + ip + " refused");
        }
        Exception e = s.failure;
        if (e instanceof InsufficientResourceException) {
            return s;
        }
        s.failure = null;
        if (e instanceof DeviceNotSupportedException) {
            throw (DeviceNotSupportedException) e;
        }
        if (e instanceof AuthenticationFailureException) {
            throw (AuthenticationFailureException) e;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        return s;
    }

    private Switch sw(IpAddress ip) {
        Switch s = switches.get(ip);
        if (s == null) {
            throw new IllegalArgumentException("Unknown device " + ip);
        }
        return s;
    }
}
