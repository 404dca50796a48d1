/*
 * Exercises NetManager bound to a device layer object and activated with an empty config map. Each
 * test registers a listener that puts every reported result into a queue. Synchronous DNS lookups
 * are checked through the value beginTask returns. Scheduled tasks run on another thread, so they
 * are checked by polling that queue for the first result, with a ten-second bound. Setup binds the
 * devices, activates the manager and only then adds the listener; teardown deactivates the
 * manager.
 */
package com.hp.mvisor.adm.net.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mvisor.common.config.Filter;
import com.hp.mvisor.common.dm.CopyMechanism;
import com.hp.mvisor.common.dm.Device;
import com.hp.mvisor.common.net.AbstractResult;
import com.hp.mvisor.common.net.Result;
import com.hp.mvisor.common.net.ResultType;
import com.hp.mvisor.misc.config.DefaultMonitorSink;
import com.hp.mvisor.misc.config.MonitorFilter;
import com.hp.mvisor.misc.config.RawDeviceMonitorConfig;
import com.hp.mvisor.misc.net.DNSError;
import com.hp.mvisor.misc.net.DNSRecordDTO;
import com.hp.mvisor.misc.net.DNSResult;
import com.hp.mvisor.misc.net.FlowStats;
import com.hp.standin.DeviceLayerStandIn;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.PortNumber;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NetManagerTest {

    /**
     * The one switch address used in the flow-stats test; it keys the registered device, the
     * monitor config and both sent packets alike.
     */
    private static final IpAddress SWITCH = IpAddress.valueOf("10.1.1.1");

    private final DeviceLayerStandIn devices = new DeviceLayerStandIn();
    private final NetManager net = new NetManager();
    /**
     * Receives every result pushed to the listener; a blocking queue lets a test wait for results
     * that scheduled tasks produce on another thread.
     */
    private final BlockingQueue<AbstractResult<? extends Result, ResultType>> told = new LinkedBlockingQueue<>();

    @BeforeEach
    void start() {
        net.bindMvDeviceService(devices);
        net.activate(Map.of());
        net.addListener(told::add);
    }

    @AfterEach
    void stop() {
        net.deactivate();
    }

    @Test
    void beginTaskResolvesAHostNameOrAnswersADnsError() {
        DNSRecordDTO record = new DNSRecordDTO();
        record.setHostName("localhost");
        AbstractResult<? extends Result, ResultType> result = net.beginTask(record);
        assertEquals(ResultType.DNS_RECORD, result.getType());
        assertTrue(((DNSResult) result.getValue()).getInetAddress()[0].isLoopbackAddress());

        // Names under the reserved .invalid domain do not resolve, so the same call returns a
        // DNSError carrying the queried host name instead of throwing.
        record.setHostName("no-such-host.invalid");
        result = net.beginTask(record);
        assertEquals(ResultType.DNS_RECORD, result.getType());
        assertEquals("no-such-host.invalid", ((DNSError) result.getValue()).getHostName());
    }

    @Test
    void reResolutionTellsTheListenersWhenTheAddressesChanged() throws InterruptedException {
        DNSRecordDTO record = new DNSRecordDTO();
        record.setHostName("localhost");
        record.addIp(IpAddress.valueOf("192.0.2.1"));
        // Zero initial delay runs the task at once, and the one-hour period keeps a second run
        // outside the ten-second poll.
        net.beginScheduledAsyncTask(record, 0, 1, TimeUnit.HOURS);
        AbstractResult<? extends Result, ResultType> result = told.poll(10, TimeUnit.SECONDS);
        assertEquals("localhost", assertInstanceOf(DNSResult.class, result.getValue()).getHostName());
    }

    @Test
    void flowStatsPollTellsTheListenersTheCountsOfInstalledFilters() throws Exception {
        devices.addDevice(new Device("2920", SWITCH, CopyMechanism.NONE));
        Filter filter = new MonitorFilter(7L, null, null, IpAddress.valueOf("10.0.0.1"),
                IpAddress.valueOf("10.0.0.2"), null, null, null, null, 30500, null);
        RawDeviceMonitorConfig config = new RawDeviceMonitorConfig(SWITCH, new DefaultMonitorSink(
                PortNumber.valueOf(4789), IpAddress.valueOf("10.9.9.9"), "cap", "agent"), Set.of(filter));
        // Installs the filter on the switch before any traffic, so both packets sent next can be
        // counted against it.
        devices.createTap(config);
        devices.sendPacket(SWITCH, IpAddress.valueOf("10.0.0.1"), IpAddress.valueOf("10.0.0.2"));
        devices.sendPacket(SWITCH, IpAddress.valueOf("10.0.0.1"), IpAddress.valueOf("10.0.0.2"));

        net.beginScheduledAsyncTask(config, 0, 1, TimeUnit.HOURS);
        AbstractResult<? extends Result, ResultType> result = told.poll(10, TimeUnit.SECONDS);
        assertEquals(ResultType.FLOW_STATS, result.getType());
        // Both packets hit the one filter, so the stats map holds a single entry keyed
        // source-destination with the count 2.
        assertEquals(Map.of("10.0.0.1-10.0.0.2", 2L), ((FlowStats<?>) result.getValue()).getAllStats());
    }
}
