// Stand-in for the controller SDK's DataPathId value type (the SDK is not available here).
package com.hp.of.lib.dt;

import com.hp.util.ip.MacAddress;

/**
 * A 64-bit datapath id: a 2-byte prefix and a MAC address, written as 8 lower-case hex bytes
 * separated by colons (e.g. "00:00:00:1a:2b:3c:4d:5e").
 */
public final class DataPathId {

    private final long value;

    private DataPathId(long value) {
        this.value = value;
    }

    public static DataPathId valueOf(long value) {
        return new DataPathId(value);
    }

    /**
     * Parses 8 hex bytes separated by colons.
     *
     * @throws IllegalArgumentException if the text is not a datapath id
     */
    public static DataPathId valueOf(String text) {
        String s = text == null ? "" : text.trim();
        if (!s.matches("[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:.*")) {
            throw new IllegalArgumentException("bad datapath id: " + text);
        }
        long prefix = Long.parseLong(s.substring(0, 2) + s.substring(3, 5), 16);
        return new DataPathId(prefix << 48 | MacAddress.valueOf(s.substring(6)).toLong());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataPathId && ((DataPathId) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return String.format("%02x:%02x:", value >>> 56, (value >>> 48) & 0xff) + MacAddress.valueOf(value);
    }
}
