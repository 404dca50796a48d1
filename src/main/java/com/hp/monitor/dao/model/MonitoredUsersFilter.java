package com.hp.monitor.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Conditions for finding the users a capture session monitors. Unset conditions match any row.
 */
public class MonitoredUsersFilter {

    private EqualityCondition<String> tapConfigEqualityCondition;
    private EqualityCondition<Long> userEqCondition;

    public EqualityCondition<String> getTapConfigEqualityCondition() {
        return tapConfigEqualityCondition;
    }

    /** Session id (UUID text) of the capture session. */
    public void setTapConfigEqualityCondition(EqualityCondition<String> condition) {
        this.tapConfigEqualityCondition = condition;
    }

    public EqualityCondition<Long> getUserEqCondition() {
        return userEqCondition;
    }

    /** Id of the monitored user. */
    public void setuserEqCondition(EqualityCondition<Long> condition) {
        this.userEqCondition = condition;
    }
}
