/*
 * Immutable Result carrying a host name that failed to resolve and the error text. Both are stored
 * as given, and toString joins them as "DNSError[host: error]".
 */
package com.hp.mvisor.misc.net;

import com.hp.mvisor.common.net.Result;

/**
 * A host name that could not be resolved, and why.
 */
public class DNSError implements Result {

    private final String hostName;
    private final String dnsError;

    public DNSError(String hostName, String dnsError) {
        this.hostName = hostName;
        this.dnsError = dnsError;
    }

    public String getHostName() {
        return hostName;
    }

    public String getDnsError() {
        return dnsError;
    }

    @Override
    public String toString() {
        return "DNSError[" + hostName + ": " + dnsError + "]";
    }
}
