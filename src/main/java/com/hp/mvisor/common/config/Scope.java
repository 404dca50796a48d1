package com.hp.mvisor.common.config;

/**
 * Scope of a group or user selection: all members, or only those listed.
 */
public enum Scope {
    ALL, EMPTY
}
