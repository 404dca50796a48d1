// Stand-in for the controller SDK's MfbVlanVid match field (the SDK is not available here).
package com.hp.of.lib.match;

import com.hp.util.ip.VlanId;

/**
 * The VLAN id match field.
 */
public class MfbVlanVid implements MatchField {

    private final VlanId vlanId;

    public MfbVlanVid(VlanId vlanId) {
        this.vlanId = vlanId;
    }

    public VlanId getVlanId() {
        return vlanId;
    }

    @Override
    public String toString() {
        return "VLAN_VID=" + vlanId;
    }
}
