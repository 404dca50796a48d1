package com.hp.mvisor.misc.agent;

/**
 * Capture statistics of a session as reported by its agent: packets, bytes and the capture file
 * the agent writes.
 */
public class MonitorStatistics {

    private final long packetCount;
    private final long byteCount;
    private final String fileName;

    public MonitorStatistics(long packetCount, long byteCount, String fileName) {
        this.packetCount = packetCount;
        this.byteCount = byteCount;
        this.fileName = fileName;
    }

    public long getPacketCount() {
        return packetCount;
    }

    @Override
    public String toString() {
        return "MonitorStatistics[packets=" + packetCount + ", bytes=" + byteCount + ", file=" + fileName + "]";
    }
}
