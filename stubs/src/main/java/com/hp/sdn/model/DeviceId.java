// Stand-in for the controller SDK's DeviceId value type (the SDK is not available here).
package com.hp.sdn.model;

import com.hp.of.lib.dt.DataPathId;

/**
 * A device id, identified by its fingerprint. For an OpenFlow device the fingerprint is the
 * datapath id text, so valueOf(dpid) and valueOf(dpid.toString()) give equal ids.
 */
public final class DeviceId {

    private final String fingerprint;

    private DeviceId(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public static DeviceId valueOf(DataPathId dpid) {
        if (dpid == null) {
            throw new IllegalArgumentException("null datapath id");
        }
        return new DeviceId(dpid.toString());
    }

    /**
     * Makes the id with the given fingerprint. Text that is a datapath id is put in its
     * canonical form.
     *
     * @throws IllegalArgumentException if the fingerprint is null or empty
     */
    public static DeviceId valueOf(String fingerprint) {
        if (fingerprint == null || fingerprint.trim().isEmpty()) {
            throw new IllegalArgumentException("empty device fingerprint");
        }
        String fp = fingerprint.trim();
        try {
            return valueOf(DataPathId.valueOf(fp));
        } catch (IllegalArgumentException e) {
            return new DeviceId(fp);
        }
    }

    public String fingerprint() {
        return fingerprint;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceId && ((DeviceId) o).fingerprint.equals(fingerprint);
    }

    @Override
    public int hashCode() {
        return fingerprint.hashCode();
    }

    @Override
    public String toString() {
        return fingerprint;
    }
}
