package com.hp.mvisor.common.net;

/**
 * A value reported by the net service, tagged with its kind.
 *
 * @param <T> the value type
 * @param <E> the kind type
 */
public class AbstractResult<T, E> {

    private final E type;
    private final T value;

    public AbstractResult(E type, T value) {
        this.type = type;
        this.value = value;
    }

    public E getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Result[" + type + ", " + value + "]";
    }
}
