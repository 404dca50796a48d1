/*
 * Mutable record of a destination host: its name, a resolved flag that the caller sets separately
 * from the addresses, and a list of distinct addresses kept in the order they were added.
 */
package com.hp.mvisor.misc.net;

import java.util.ArrayList;
import java.util.List;

import com.hp.util.ip.IpAddress;

/**
 * A capture destination and the IPv4 addresses it resolved to. Each address is kept once.
 */
public class DNSRecordDTO {

    private String hostName;
    private boolean resolved;
    private final List<IpAddress> addresses = new ArrayList<>();

    public DNSRecordDTO() {
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public void addIp(IpAddress ip) {
        // A linear contains check uses IpAddress.equals, so adding the same address twice leaves
        // one entry. getAdresses returns this live list, and anything added through it skips the
        // check.
        if (!addresses.contains(ip)) {
            addresses.add(ip);
        }
    }

    public List<IpAddress> getAdresses() {
        return addresses;
    }

    @Override
    public String toString() {
        return "DNSRecordDTO[host=" + hostName + ", resolved=" + resolved + ", addresses=" + addresses + "]";
    }
}
