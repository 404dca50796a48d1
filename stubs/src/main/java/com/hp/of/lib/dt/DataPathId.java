// Stand-in for the controller SDK's DataPathId value type (the SDK is not available here).
package com.hp.of.lib.dt;

/**
 * A 64-bit datapath id, written as 8 lower-case hex bytes separated by colons
 * (e.g. "00:00:00:1a:2b:3c:4d:5e").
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
     * Parses 8 hex bytes separated by colons (or 16 hex digits without them).
     *
     * @throws IllegalArgumentException if the text is not a datapath id
     */
    public static DataPathId valueOf(String text) {
        if (text == null) {
            throw new IllegalArgumentException("null datapath id");
        }
        String s = text.trim();
        if (!s.matches("([0-9a-fA-F]{2}:){7}[0-9a-fA-F]{2}|[0-9a-fA-F]{16}")) {
            throw new IllegalArgumentException("bad datapath id: " + text);
        }
        String hex = s.replace(":", "");
        return new DataPathId(Long.parseUnsignedLong(hex, 16));
    }

    public long toLong() {
        return value;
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
        StringBuilder sb = new StringBuilder(23);
        for (int i = 7; i >= 0; i--) {
            sb.append(String.format("%02x", (value >>> (8 * i)) & 0xff));
            if (i > 0) {
                sb.append(':');
            }
        }
        return sb.toString();
    }
}
