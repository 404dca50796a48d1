package com.hp.mvisor.adm.dm;

import com.hp.util.ip.IpAddress;

/**
 * Told when a switch known to the device layer disconnects, connects or is synchronised.
 */
public interface DeviceEventListener {

    void event(DeviceEvent event, IpAddress ip);
}
