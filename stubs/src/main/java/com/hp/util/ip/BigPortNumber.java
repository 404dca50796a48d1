// Stand-in for the controller SDK's BigPortNumber value type (the SDK is not available here).
package com.hp.util.ip;

/**
 * A 32-bit unsigned (OpenFlow) port number. Prints as decimal.
 */
public final class BigPortNumber implements Comparable<BigPortNumber> {

    private static final long MAX = 0xFFFFFFFFL;

    private final long port;

    private BigPortNumber(long port) {
        this.port = port;
    }

    /**
     * @throws IllegalArgumentException outside 0..2^32-1
     */
    public static BigPortNumber valueOf(long port) {
        if (port < 0 || port > MAX) {
            throw new IllegalArgumentException("bad port number: " + port);
        }
        return new BigPortNumber(port);
    }

    public static BigPortNumber valueOf(String text) {
        return new BigPortNumber(parse(text, MAX));
    }

    public long toLong() {
        return port;
    }

    /** Decimal text to a number in 0..max, else IllegalArgumentException. */
    static long parse(String text, long max) {
        try {
            long v = Long.parseLong(text == null ? "" : text.trim());
            if (v >= 0 && v <= max) {
                return v;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("bad number: " + text + " (0.." + max + ")");
    }

    @Override
    public int compareTo(BigPortNumber o) {
        return Long.compare(port, o.port);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BigPortNumber && port == ((BigPortNumber) o).port;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(port);
    }

    @Override
    public String toString() {
        return Long.toString(port);
    }
}
