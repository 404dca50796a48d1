package com.hp.mvisor.adm.net;

import com.hp.mvisor.common.net.AbstractResult;
import com.hp.mvisor.common.net.Result;
import com.hp.mvisor.common.net.ResultType;
import com.hp.mvisor.misc.config.RawDeviceMonitorConfig;
import com.hp.mvisor.misc.net.DNSRecordDTO;

import java.util.concurrent.TimeUnit;

/**
 * Name resolution and flow-statistics polling. Scheduled tasks report to the listeners.
 */
public interface NetService {

    void addListener(NetServiceListener listener);

    void removeListener(NetServiceListener listener);

    /**
     * Resolves the record's host name now; the value is a DNSResult or a DNSError.
     */
    AbstractResult<? extends Result, ResultType> beginTask(DNSRecordDTO record);

    /**
     * Re-resolves the record's host name periodically; results go to the listeners as DNS_RECORD.
     */
    void beginScheduledAsyncTask(DNSRecordDTO record, int initialDelay, int period, TimeUnit unit);

    /**
     * Polls the packet counts of the config's filters periodically; results go to the listeners
     * as FLOW_STATS.
     */
    void beginScheduledAsyncTask(RawDeviceMonitorConfig config, int initialDelay, int period, TimeUnit unit);
}
