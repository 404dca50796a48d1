// Stand-in for the controller SDK's Id value type (the SDK is not available here).
package com.hp.api;

import java.util.Objects;

/**
 * Typed identifier wrapping a value (Long, UUID, ...). Equal when the values are equal; the type
 * parameter T only documents what the id names.
 */
public final class Id<T, I> {

    private final I value;

    private Id(I value) {
        this.value = Objects.requireNonNull(value, "id value");
    }

    public static <T, I> Id<T, I> valueOf(I value) {
        return new Id<>(value);
    }

    public I getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && value.equals(((Id<?, ?>) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
