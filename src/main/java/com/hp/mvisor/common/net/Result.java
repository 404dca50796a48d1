package com.hp.mvisor.common.net;

/**
 * Marker for the values the net service reports.
 */
public interface Result {
}
