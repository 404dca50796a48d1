package com.hp.admin.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Conditions for finding stored configuration records. Unset conditions match any row.
 */
public class ConfigFilter {

    private EqualityCondition<String> configTypeCondition;

    public EqualityCondition<String> getConfigTypeCondition() {
        return configTypeCondition;
    }

    public void setConfigTypeCondition(EqualityCondition<String> condition) {
        this.configTypeCondition = condition;
    }
}
