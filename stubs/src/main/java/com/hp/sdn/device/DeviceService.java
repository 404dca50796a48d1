// Stand-in for the controller SDK's DeviceService interface (the SDK is not available here).
package com.hp.sdn.device;

import com.hp.sdn.model.Device;
import com.hp.sdn.model.DeviceId;

/**
 * The devices the controller knows.
 */
public interface DeviceService {

    /** Returns the device with the id, or null when unknown. */
    Device getDevice(DeviceId id);
}
