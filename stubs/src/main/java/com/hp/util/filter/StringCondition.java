// Stand-in for the controller SDK's StringCondition query filter (the SDK is not available here).
package com.hp.util.filter;

/**
 * Condition "text field equals value" (ignoring case).
 */
public class StringCondition {

    public static enum Mode { EQUAL }

    private final String value;
    private final Mode mode;

    public StringCondition(String value, Mode mode) {
        this.value = value;
        this.mode = mode;
    }

    /**
     * True when the row value's text equals the value ignoring case.
     */
    public boolean matches(Object rowValue) {
        return EqualityCondition.same(value, rowValue);
    }

    @Override
    public String toString() {
        return mode + " " + value;
    }
}
