package com.hp.mvisor.misc.endpoint;

/**
 * Operating system of an endpoint device, by name and version.
 */
public class EndPointOS implements NodeOS {

    private final String name;
    private final String version;

    public EndPointOS(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
