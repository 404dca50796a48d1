package com.hp.mvisor.common.config;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * One capture flow installed on a switch. The device layer sets the status to the outcome
 * ("ACTIVE" once installed, "INACTIVE" once removed); "-" means not yet deployed.
 */
public interface Filter {

    /**
     * Id of the stored filter row this flow comes from.
     */
    Long getId();

    String status();

    void setStatus(String status);

    IpAddress srcIp();

    IpAddress destIp();

    MacAddress srcMac();

    MacAddress dstMac();
}
