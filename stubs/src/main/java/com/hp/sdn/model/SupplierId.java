// Stand-in for the controller SDK's SupplierId type (the SDK is not available here).
package com.hp.sdn.model;

/**
 * Names what supplied a piece of the model; toString() gives the id.
 */
public final class SupplierId {

    private final String id;

    public SupplierId(String id) {
        if (id == null) {
            throw new IllegalArgumentException("null supplier id");
        }
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
