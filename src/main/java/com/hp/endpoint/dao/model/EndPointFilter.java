/*
 * Holds the optional conditions, one on an endpoint's MAC text and one on its IP text, that a
 * find-endpoint query applies. AdminManager looks an endpoint up by setting only the MAC
 * condition, built from MacAddress.toString() in EQUAL mode.
 */
package com.hp.endpoint.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Conditions for finding stored endpoint devices. Unset conditions match any row.
 */
public class EndPointFilter {

    private EqualityCondition<String> macAddressEqualityCondition;
    private EqualityCondition<String> ipEqualityCondition;

    public EqualityCondition<String> getMacAddressEqualityCondition() {
        return macAddressEqualityCondition;
    }

    public void setMacAddressEqualityCondition(EqualityCondition<String> condition) {
        this.macAddressEqualityCondition = condition;
    }

    public EqualityCondition<String> getIpEqualityCondition() {
        return ipEqualityCondition;
    }

    public void setIpEqualityCondition(EqualityCondition<String> condition) {
        this.ipEqualityCondition = condition;
    }
}
