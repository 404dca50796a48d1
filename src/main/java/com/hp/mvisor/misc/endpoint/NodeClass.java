package com.hp.mvisor.misc.endpoint;

/**
 * Class of an endpoint device.
 */
public enum NodeClass {
    LAPTOP_DESKTOP, MOBILE_TABLET, UNKNOWN
}
