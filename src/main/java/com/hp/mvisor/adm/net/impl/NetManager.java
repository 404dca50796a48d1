/*
 * Serves one-off name lookups on the caller's thread and runs periodic tasks on the pool that push
 * results to listeners through tell. The periodic DNS task reuses beginTask for every lookup and
 * keeps its own last-seen address set. The flow task asks the bound device service for counts on
 * each run. The pool exists only between activate and deactivate, so tasks can be scheduled only
 * in that window.
 */
package com.hp.mvisor.adm.net.impl;

import com.hp.mvisor.adm.dm.MvDeviceService;
import com.hp.mvisor.adm.net.NetService;
import com.hp.mvisor.adm.net.NetServiceListener;
import com.hp.mvisor.common.config.Filter;
import com.hp.mvisor.common.net.AbstractResult;
import com.hp.mvisor.common.net.Result;
import com.hp.mvisor.common.net.ResultType;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.config.RawDeviceMonitorConfig;
import com.hp.mvisor.misc.net.DNSError;
import com.hp.mvisor.misc.net.DNSRecordDTO;
import com.hp.mvisor.misc.net.DNSResult;
import com.hp.mvisor.misc.net.FlowStats;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ip.IpAddress;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * Declarative Services component for name resolution and flow-statistics polling. Scheduled tasks
 * run on a scheduled executor, started at activation and shut down at deactivation, and report
 * to the listeners: a DNS record when its IPv4 addresses change, and the packet counts of a
 * device config's filters keyed "srcIp-dstIp".
 */
@Component(immediate = true)
@Service
public class NetManager implements NetService {

    private static final Logger log = MvisorLog.MONITOR.getLogger();

    /**
     * Pool size: every periodic task, however many are scheduled, shares these two threads.
     */
    private static final int WORKERS = 2;

    @Reference(name="MvDeviceService",policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvDeviceService deviceService;

    /**
     * Copy-on-write, so tell can iterate a snapshot on pool threads while other threads add or
     * remove listeners.
     */
    private final List<NetServiceListener> listeners = new CopyOnWriteArrayList<>();

    private ScheduledExecutorService executor;

    protected void bindMvDeviceService(MvDeviceService service) {
        log.info("NetService: bind to MvDeviceService..");
        this.deviceService = service;
    }

    /**
     * Clears the field only if it still holds this instance, so a late unbind does not wipe a
     * newer binding.
     */
    protected void unbindMvDeviceService(MvDeviceService service) {
        if (this.deviceService == service) {
            this.deviceService = null;
        }
    }

    @Activate
    void activate(Map<String, Object> properties) {
        executor = Executors.newScheduledThreadPool(WORKERS, NamedThreadFactory.namedThreads("mvisor-net"));
        log.info("NetService provider activated...");
    }

    @Deactivate
    void deactivate() {
        // Interrupts running tasks and cancels all pending periodic runs; the scheduling methods
        // keep no futures, so this is the only point where their tasks stop.
        executor.shutdownNow();
        log.info("NetService provider deactivated....");
    }

    @Override
    public void addListener(NetServiceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(NetServiceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Blocks the calling thread for the lookup. An unknown host comes back as a DNSError under the
     * same DNS_RECORD type instead of being thrown, so callers must test the value's class.
     */
    @Override
    public AbstractResult<? extends Result, ResultType> beginTask(DNSRecordDTO record) {
        String host = record.getHostName();
        try {
            return new AbstractResult<Result, ResultType>(ResultType.DNS_RECORD,
                    new DNSResult(host, InetAddress.getAllByName(host)));
        } catch (UnknownHostException e) {
            return new AbstractResult<Result, ResultType>(ResultType.DNS_RECORD,
                    new DNSError(host, e.getMessage()));
        }
    }

    @Override
    public void beginScheduledAsyncTask(DNSRecordDTO record, int initialDelay, int period, TimeUnit unit) {
        executor.scheduleAtFixedRate(new Runnable() {
            // The last IPv4 set reported or seeded. Only pool threads touch it, and runs of one
            // fixed-rate task never overlap.
            private Set<IpAddress> known;

            @Override
            public void run() {
                AbstractResult<? extends Result, ResultType> result = beginTask(record);
                if (!(result.getValue() instanceof DNSResult)) {
                    log.debug("dns re-resolve failed {}", result.getValue());
                    return;
                }
                // Seeded from the record's stored addresses on the first successful run, so a
                // first lookup that matches them reports nothing.
                if (known == null) {
                    known = new HashSet<>(record.getAdresses());
                }
                Set<IpAddress> now = new HashSet<>();
                for (InetAddress address : ((DNSResult) result.getValue()).getInetAddress()) {
                    // Only IPv4 answers count toward a change: an IPv6 address that appears or
                    // vanishes alone triggers no event, though the reported DNSResult still holds
                    // every address.
                    if (address instanceof Inet4Address) {
                        now.add(IpAddress.valueOf(address));
                    }
                }
                if (!now.equals(known)) {
                    log.info("dns addresses of {} changed from {} to {}", record.getHostName(), known, now);
                    known = now;
                    tell(result);
                }
            }
        }, initialDelay, period, unit);
    }

    @Override
    public void beginScheduledAsyncTask(RawDeviceMonitorConfig config, int initialDelay, int period, TimeUnit unit) {
        executor.scheduleAtFixedRate(() -> pollFlowStats(config), initialDelay, period, unit);
    }

    /**
     * Runs on pool threads for scheduled tasks. A listener that throws skips the remaining
     * listeners, and under scheduleAtFixedRate it cancels later runs of that task.
     */
    private void tell(AbstractResult<? extends Result, ResultType> result) {
        for (NetServiceListener listener : listeners) {
            listener.onEvent(result);
        }
    }

    /** Reads the packet counts of the config's filters and tells them to the listeners as FLOW_STATS. */
    private void pollFlowStats(RawDeviceMonitorConfig config) {
        Map<Long, Long> counts = deviceService.getPacketCounts(config);
        FlowStats<String> stats = new FlowStats<>();
        for (Filter filter : config.filterRule()) {
            Long count = counts.get(filter.getId());
            if (count != null) {
                stats.put(filter.srcIp() + "-" + filter.destIp(), count);
            }
        }
        // Sent on every run, even when no filter had a count.
        tell(new AbstractResult<Result, ResultType>(ResultType.FLOW_STATS, stats));
    }
}
