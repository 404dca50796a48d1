// Stand-in for the controller SDK's PortReason enum (the SDK is not available here).
package com.hp.of.lib.msg;

/**
 * Why a port-status message was sent.
 */
public enum PortReason {
    DELETE, MODIFY
}
