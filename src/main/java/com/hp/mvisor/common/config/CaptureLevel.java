package com.hp.mvisor.common.config;

/**
 * ABSTRACT sessions name users and an application; ADVANCED sessions give raw match fields.
 */
public enum CaptureLevel {
    ABSTRACT, ADVANCED
}
