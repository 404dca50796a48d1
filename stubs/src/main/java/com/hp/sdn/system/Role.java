// Stand-in for the controller SDK's system Role enum (the SDK is not available here).
package com.hp.sdn.system;

/**
 * The role of a controller system in its team.
 */
public enum Role {
    LEADER, MEMBER
}
