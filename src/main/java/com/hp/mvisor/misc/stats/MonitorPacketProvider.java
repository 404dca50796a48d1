package com.hp.mvisor.misc.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the packets an agent handed back for a capture session, by session id.
 */
public final class MonitorPacketProvider {

    private static final Map<String, String> PACKETS = new ConcurrentHashMap<>();

    private MonitorPacketProvider() {
    }

    /**
     * Keeps the packets (text) of the session, replacing earlier ones.
     */
    public static void putPackets(String sessionUuid, String packets) {
        PACKETS.put(sessionUuid, packets);
    }

    /**
     * Returns the packets of the session, or null when the agent handed back none.
     */
    public static String getPackets(String sessionUuid) {
        return PACKETS.get(sessionUuid);
    }
}
