// Stand-in for the controller SDK's SetCondition query filter (the SDK is not available here).
package com.hp.util.filter;

import java.util.Set;

/**
 * Condition "field is one of the values".
 */
public class SetCondition<T> {

    public static enum Mode { IN }

    private final Set<T> values;
    private final Mode mode;

    public SetCondition(Set<T> values, Mode mode) {
        this.values = values;
        this.mode = mode;
    }

    /**
     * True when any member matches as an {@link EqualityCondition} value would.
     */
    public boolean matches(Object rowValue) {
        if (values == null) {
            return false;
        }
        for (T v : values) {
            if (EqualityCondition.same(v, rowValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return mode + " " + values;
    }
}
