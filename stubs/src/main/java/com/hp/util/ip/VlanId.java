// Stand-in for the controller SDK's VlanId value type (the SDK is not available here).
package com.hp.util.ip;

/**
 * A VLAN id, 0 to 4095 (0 = untagged). Prints as decimal.
 */
public final class VlanId implements Comparable<VlanId> {

    private final int vid;

    private VlanId(int vid) {
        this.vid = vid;
    }

    /**
     * @throws IllegalArgumentException outside 0..4095
     */
    public static VlanId valueOf(int vid) {
        if (vid < 0 || vid > 4095) {
            throw new IllegalArgumentException("bad VLAN id: " + vid);
        }
        return new VlanId(vid);
    }

    public int toInt() {
        return vid;
    }

    @Override
    public int compareTo(VlanId o) {
        return Integer.compare(vid, o.vid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VlanId && vid == ((VlanId) o).vid;
    }

    @Override
    public int hashCode() {
        return vid;
    }

    @Override
    public String toString() {
        return Integer.toString(vid);
    }
}
