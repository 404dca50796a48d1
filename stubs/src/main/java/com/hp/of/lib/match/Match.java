// Stand-in for the controller SDK's OpenFlow Match type (the SDK is not available here).
package com.hp.of.lib.match;

import java.util.Collections;
import java.util.List;

/**
 * The match fields of a flow or packet-in.
 */
public class Match {

    private final List<MatchField> fields;

    public Match(List<MatchField> fields) {
        this.fields = Collections.unmodifiableList(fields);
    }

    public List<MatchField> getMatchFields() {
        return fields;
    }

    @Override
    public String toString() {
        return "{Match: " + fields + "}";
    }
}
