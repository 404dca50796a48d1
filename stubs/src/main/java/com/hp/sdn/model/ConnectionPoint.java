// Stand-in for the controller SDK's ConnectionPoint interface (the SDK is not available here).
package com.hp.sdn.model;

/**
 * A point of the network: an interface of a device.
 */
public interface ConnectionPoint {

    DeviceId elementId();

    InterfaceId interfaceId();
}
