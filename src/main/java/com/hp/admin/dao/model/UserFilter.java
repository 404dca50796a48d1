package com.hp.admin.dao.model;

import com.hp.util.filter.StringCondition;

/**
 * Conditions for finding stored users. Unset conditions match any row.
 */
public class UserFilter {

    private StringCondition userNameCondition;

    public StringCondition getUserNameCondition() {
        return userNameCondition;
    }

    public void setUserNameCondition(StringCondition condition) {
        this.userNameCondition = condition;
    }
}
