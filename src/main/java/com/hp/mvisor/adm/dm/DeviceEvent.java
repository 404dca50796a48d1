package com.hp.mvisor.adm.dm;

/**
 * Switch events raised by the device layer.
 */
public enum DeviceEvent {
    DEVICE_DISCONNECTED, DEVCIE_CONNECTED, DEVICE_SYNCED
}
