package com.hp.mvisor.common.dm;

/**
 * How a switch copies captured traffic: LC_CopyTunnel sends it through a tunnel to the agent,
 * NONE has no remote copy.
 */
public enum CopyMechanism {
    LC_CopyTunnel, NONE
}
