// Stand-in for the controller SDK's ProtocolVersion enum (the SDK is not available here).
package com.hp.of.lib;

/**
 * OpenFlow protocol versions.
 */
public enum ProtocolVersion {
    V_1_0, V_1_3
}
