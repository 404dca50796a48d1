// Stand-in for the controller SDK's MacAddress value type (the SDK is not available here).
package com.hp.util.ip;

import java.util.regex.Pattern;

/**
 * A 48-bit MAC address. Prints lower-case with colons ("00:1a:2b:3c:4d:5e"); parses that form in
 * any case.
 */
public final class MacAddress implements Comparable<MacAddress> {

    private static final Pattern FORM = Pattern.compile("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}");

    public static final MacAddress BROADCAST = valueOf("ff:ff:ff:ff:ff:ff");

    private final long value;

    private MacAddress(long value) {
        this.value = value;
    }

    /**
     * @throws IllegalArgumentException if the text is not six hex pairs split by ':'
     */
    public static MacAddress valueOf(String text) {
        if (text == null || !FORM.matcher(text.trim()).matches()) {
            throw new IllegalArgumentException("not a MAC address: " + text);
        }
        return new MacAddress(Long.parseLong(text.trim().replace(":", ""), 16));
    }

    /** The address from its low 48 bits. */
    public static MacAddress valueOf(long value) {
        return new MacAddress(value & 0xFFFFFFFFFFFFL);
    }

    public long toLong() {
        return value;
    }

    @Override
    public int compareTo(MacAddress o) {
        return Long.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && value == ((MacAddress) o).value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(17);
        for (int shift = 40; shift >= 0; shift -= 8) {
            if (shift < 40) {
                sb.append(':');
            }
            sb.append(String.format("%02x", (value >> shift) & 0xFF));
        }
        return sb.toString();
    }
}
