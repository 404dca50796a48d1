package com.hp.mvisor.common.net;

/**
 * Kinds of result the net service reports.
 */
public enum ResultType {
    DNS_RECORD, FLOW_STATS
}
