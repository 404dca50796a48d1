// Stand-in for the controller SDK's EqualityCondition query filter (the SDK is not available here).
package com.hp.util.filter;

import java.util.Objects;

/**
 * Condition "field equals value".
 */
public class EqualityCondition<T> {

    public static enum Mode { EQUAL }

    private final T value;
    private final Mode mode;

    public EqualityCondition(T value, Mode mode) {
        this.value = value;
        this.mode = mode;
    }

    /**
     * True when the row value equals the condition value or, for a String condition value, when
     * the row value's text equals it ignoring case.
     */
    public boolean matches(Object rowValue) {
        return same(value, rowValue);
    }

    static boolean same(Object value, Object rowValue) {
        if (Objects.equals(value, rowValue)) {
            return true;
        }
        return value instanceof String && rowValue != null
                && ((String) value).equalsIgnoreCase(rowValue.toString());
    }

    @Override
    public String toString() {
        return mode + " " + value;
    }
}
