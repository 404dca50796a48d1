// Stand-in for the controller SDK's SegmentId value type (the SDK is not available here).
package com.hp.sdn.model;

import com.hp.util.ip.VlanId;

/**
 * A network segment, here a VLAN number.
 */
public final class SegmentId {

    private final int value;

    private SegmentId(int value) {
        this.value = value;
    }

    /**
     * Returns the segment of the VLAN, or null when the VLAN is null.
     */
    public static SegmentId valueOf(VlanId vlan) {
        return vlan == null ? null : new SegmentId(vlan.toInt());
    }

    public static SegmentId valueOf(int value) {
        return new SegmentId(value);
    }

    public int value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SegmentId && ((SegmentId) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
