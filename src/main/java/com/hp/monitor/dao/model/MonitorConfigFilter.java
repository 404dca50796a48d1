/*
 * Carries one optional condition for a capture-session query, typed on the
 * MonitorConfig.SessionType enum itself rather than on its text, so one session type can be
 * selected without string conversion.
 */
package com.hp.monitor.dao.model;

import com.hp.mvisor.common.config.MonitorConfig;
import com.hp.util.filter.EqualityCondition;

/**
 * Conditions for finding stored capture sessions. Unset conditions match any row.
 */
public class MonitorConfigFilter {

    private EqualityCondition<MonitorConfig.SessionType> sessionTypeEqCondition;

    public EqualityCondition<MonitorConfig.SessionType> getSessionTypeEqCondition() {
        return sessionTypeEqCondition;
    }

    public void setSessionTypeEqCondition(EqualityCondition<MonitorConfig.SessionType> condition) {
        this.sessionTypeEqCondition = condition;
    }
}
