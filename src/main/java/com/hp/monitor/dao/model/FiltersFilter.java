/*
 * Bundles nine optional match conditions for a query over stored capture filters. Eight compare a
 * single text value for equality, and one requires the filter's session to be among a given set of
 * sessions. Callers fill only the conditions they need and hand the object to the query service,
 * whose query code reads them back through the getters.
 */
package com.hp.monitor.dao.model;

import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.SetCondition;

/**
 * Conditions for finding stored capture filters (FiltersDTO rows). Unset conditions match any row.
 */
public class FiltersFilter {

    /**
     * The condition is typed on String, so a SessionId has to be turned into its UUID text before
     * it is set here.
     */
    private EqualityCondition<String> tapConfigEqualityCondition;
    private EqualityCondition<String> macKeyEqualityCondition;
    private EqualityCondition<String> srcMacAddressEqualityCondition;
    private EqualityCondition<String> dstMacAddressEqualityCondition;
    private EqualityCondition<String> srcIpEqualityCondition;
    private EqualityCondition<String> dstIpEqualityCondition;
    private EqualityCondition<String> switchIpEqualityCondition;
    /**
     * Status text of a filter row. MvErrorCodes notes that ACTIVE, INACTIVE and TUNNELDOWN are
     * written as filter status with the same spelling as the MonitorState names, so a MonitorState
     * name() matches those rows.
     */
    private EqualityCondition<String> statusEqualityCondition;
    /**
     * Unlike the other conditions, this one takes whole DefaultMonitorConfig objects instead of a
     * session id string, so the rows of several sessions can be fetched in one query. The
     * tap-config condition covers the single-session case.
     */
    private SetCondition<DefaultMonitorConfig> monitorConfigSetCondition;

    public EqualityCondition<String> getTapConfigEqualityCondition() {
        return tapConfigEqualityCondition;
    }

    /** Session id (UUID text) of the filter's capture session. */
    public void setTapConfigEqualityCondition(EqualityCondition<String> condition) {
        this.tapConfigEqualityCondition = condition;
    }

    public EqualityCondition<String> getMacKeyEqualityCondition() {
        return macKeyEqualityCondition;
    }

    public void setMacKeyEqualityCondition(EqualityCondition<String> condition) {
        this.macKeyEqualityCondition = condition;
    }

    public EqualityCondition<String> getSrcMacAddressEqualityCondition() {
        return srcMacAddressEqualityCondition;
    }

    public void setSrcMacAddressEqualityCondition(EqualityCondition<String> condition) {
        this.srcMacAddressEqualityCondition = condition;
    }

    public EqualityCondition<String> getDstMacAddressEqualityCondition() {
        return dstMacAddressEqualityCondition;
    }

    public void setDstMacAddressEqualityCondition(EqualityCondition<String> condition) {
        this.dstMacAddressEqualityCondition = condition;
    }

    public EqualityCondition<String> getSrcIpEqualityCondition() {
        return srcIpEqualityCondition;
    }

    public void setSrcIpEqualityCondition(EqualityCondition<String> condition) {
        this.srcIpEqualityCondition = condition;
    }

    public EqualityCondition<String> getDstIpEqualityCondition() {
        return dstIpEqualityCondition;
    }

    public void setDstIpEqualityCondition(EqualityCondition<String> condition) {
        this.dstIpEqualityCondition = condition;
    }

    public EqualityCondition<String> getSwitchIpEqualityCondition() {
        return switchIpEqualityCondition;
    }

    /** IP of the switch the filter is installed on (targetSwitch). */
    public void setSwitchIpEqualityCondition(EqualityCondition<String> condition) {
        this.switchIpEqualityCondition = condition;
    }

    public EqualityCondition<String> getStatusEqualityCondition() {
        return statusEqualityCondition;
    }

    public void setStatusEqualityCondition(EqualityCondition<String> condition) {
        this.statusEqualityCondition = condition;
    }

    public SetCondition<DefaultMonitorConfig> getMonitorConfigSetCondition() {
        return monitorConfigSetCondition;
    }

    /** Capture sessions one of which the filter must belong to. */
    public void setMonitorConfigSetCondition(SetCondition<DefaultMonitorConfig> condition) {
        this.monitorConfigSetCondition = condition;
    }
}
