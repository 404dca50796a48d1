// Stand-in for the controller SDK's Packet, a decoded packet (the SDK is not available here).
package com.hp.util.pkt;

import java.util.EnumMap;
import java.util.Map;

/**
 * A decoded packet: its layers, by protocol id.
 */
public class Packet {

    private final Map<ProtocolId, Protocol> layers = new EnumMap<>(ProtocolId.class);

    /** A packet of these layers (outermost first, e.g. Ethernet then DHCP). */
    public Packet(Protocol... layers) {
        for (Protocol p : layers) {
            this.layers.put(p.id(), p);
        }
    }

    public boolean has(ProtocolId id) {
        return layers.containsKey(id);
    }

    /** The layer, or null when the packet has none of that protocol. */
    public Protocol get(ProtocolId id) {
        return layers.get(id);
    }

    @Override
    public String toString() {
        return "Packet" + layers.keySet();
    }
}
