// Stand-in for the controller SDK's PortNumber value type (the SDK is not available here).
package com.hp.util.ip;

/**
 * A TCP/UDP port number, 0 to 65535. Prints as decimal.
 */
public final class PortNumber implements Comparable<PortNumber> {

    private final int port;

    private PortNumber(int port) {
        this.port = port;
    }

    /**
     * @throws IllegalArgumentException outside 0..65535
     */
    public static PortNumber valueOf(int port) {
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("bad port number: " + port);
        }
        return new PortNumber(port);
    }

    public static PortNumber valueOf(String text) {
        return new PortNumber((int) BigPortNumber.parse(text, 65535));
    }

    public int toInt() {
        return port;
    }

    @Override
    public int compareTo(PortNumber o) {
        return Integer.compare(port, o.port);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortNumber && port == ((PortNumber) o).port;
    }

    @Override
    public int hashCode() {
        return port;
    }

    @Override
    public String toString() {
        return Integer.toString(port);
    }
}
