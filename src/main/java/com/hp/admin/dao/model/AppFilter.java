package com.hp.admin.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Conditions for finding stored L7 applications. Unset conditions match any row.
 */
public class AppFilter {

    private EqualityCondition<String> nameCondition;

    public EqualityCondition<String> getNameCondition() {
        return nameCondition;
    }

    public void setNameCondition(EqualityCondition<String> condition) {
        this.nameCondition = condition;
    }
}
