package com.hp.mvisor.misc.net;

import java.util.LinkedHashMap;
import java.util.Map;

import com.hp.mvisor.common.net.Result;

/**
 * Packet counts by flow key (for capture flows, "srcIp-dstIp").
 *
 * @param <K> the flow key type
 */
public class FlowStats<K> implements Result {

    private final Map<K, Long> stats = new LinkedHashMap<>();

    public FlowStats() {
    }

    public void put(K key, Long count) {
        stats.put(key, count);
    }

    public Map<K, Long> getAllStats() {
        return stats;
    }

    /**
     * The count for the key, or null when there is none.
     */
    public Long getStats(K key) {
        return stats.get(key);
    }

    @Override
    public String toString() {
        return "FlowStats" + stats;
    }
}
