package com.hp.mvisor.misc.config;

/**
 * Actions taken on a capture session, and the session outcomes recorded for them.
 */
public enum MonitorAction {
    START, STOP, DELETE, HARD_DELETE, SYNC_ADVANCE, GETPKT, INITIATE_ANALYSE, REDEPLOY, REVOKE, PARTIAL,
    CREATED, SCHEDULED, FAILED, SUCCEEDED, ENABLE, DISABLE
}
