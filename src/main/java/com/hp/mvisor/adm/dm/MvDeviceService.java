package com.hp.mvisor.adm.dm;

import com.hp.mvisor.common.config.DeviceMonitorConfig;
import com.hp.mvisor.common.dm.Device;
import com.hp.mvisor.common.exception.dm.AuthenticationFailureException;
import com.hp.mvisor.common.exception.dm.DeviceNotSupportedException;
import com.hp.mvisor.common.exception.dm.InsufficientResourceException;
import com.hp.util.ip.IpAddress;

import java.util.Map;

/**
 * The switches' device layer: installs and removes the mirroring filters of a capture session on
 * one switch and reports device events.
 */
public interface MvDeviceService {

    void addDeviceEventListener(DeviceEventListener listener);

    void removeDeviceEventListener(DeviceEventListener listener);

    /**
     * Returns the device with the given management address, or null when there is none.
     */
    Device getDevice(IpAddress ip);

    /**
     * Installs the config's filters on its device and returns the tunnel index used.
     */
    long createTap(DeviceMonitorConfig config) throws DeviceNotSupportedException,
            AuthenticationFailureException, InsufficientResourceException;

    /**
     * Removes the config's filters from its device.
     */
    void deleteTap(DeviceMonitorConfig config) throws DeviceNotSupportedException,
            AuthenticationFailureException;

    /**
     * Returns the packet count of each of the config's installed filters, keyed by filter id.
     */
    Map<Long, Long> getPacketCounts(DeviceMonitorConfig config);
}
