package com.hp.mvisor.common.admin;

import com.hp.mvisor.common.config.Scope;
import com.hp.util.ip.MacAddress;

/**
 * A user whose endpoint devices can be captured.
 */
public interface User {

    String name();

    void name(String name);

    /**
     * MAC of the endpoint device the user is being updated with.
     */
    MacAddress mac();

    void mac(MacAddress mac);

    /**
     * Whether a capture watches all of the user's devices (ALL) or only listed ones (EMPTY).
     */
    Scope deviceScope();

    void deviceScope(Scope scope);
}
