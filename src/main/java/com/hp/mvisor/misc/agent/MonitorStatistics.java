package com.hp.mvisor.misc.agent;

/**
 * Capture statistics of a session as reported by its agent.
 */
public class MonitorStatistics {

    private long packetCount;
    private long byteCount;
    private String fileName;

    public MonitorStatistics() {
    }

    public MonitorStatistics(long packetCount, long byteCount, String fileName) {
        this.packetCount = packetCount;
        this.byteCount = byteCount;
        this.fileName = fileName;
    }

    public long getPacketCount() {
        return packetCount;
    }

    public void setPacketCount(long packetCount) {
        this.packetCount = packetCount;
    }

    public long getByteCount() {
        return byteCount;
    }

    public void setByteCount(long byteCount) {
        this.byteCount = byteCount;
    }

    /**
     * The capture file the agent writes.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return "MonitorStatistics[packets=" + packetCount + ", bytes=" + byteCount + ", file=" + fileName + "]";
    }
}
