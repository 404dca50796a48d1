/*
 * Stored link between a capture session and a watched user. The user, device scope and endpoint
 * are fixed at construction. The id and the session config can be set later, the id once the row
 * is stored. toString shows the user by name and the session by id.
 */
package com.hp.mvisor.misc.config;

import com.hp.api.Id;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.Scope;
import com.hp.mvisor.misc.endpoint.EndpointDevice;

/**
 * Stored row linking a capture session to a user it watches. With device scope ALL every
 * endpoint of the user is watched; otherwise only the row's endpoint.
 */
public class MonitoredUsersDTO {

    private Id<MonitoredUsersDTO, Long> id;
    private final User user;
    /**
     * The constructor accepts any scope and endpoint, including null, and does not check that they
     * fit together. For example, an ALL scope may still come with an endpoint.
     */
    private final Scope deviceScope;
    private final EndpointDevice endPointDevice;
    /**
     * Not final, unlike the user, scope and endpoint, so setCapConfig can point the row at another
     * session config object.
     */
    private DefaultMonitorConfig capConfig;

    public MonitoredUsersDTO(User user, Scope deviceScope, EndpointDevice endPointDevice,
            DefaultMonitorConfig capConfig) {
        this.user = user;
        this.deviceScope = deviceScope;
        this.endPointDevice = endPointDevice;
        this.capConfig = capConfig;
    }

    public Id<MonitoredUsersDTO, Long> getId() {
        return id;
    }

    public void setId(Id<MonitoredUsersDTO, Long> id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public Scope getDeviceScope() {
        return deviceScope;
    }

    public EndpointDevice endPointDevice() {
        return endPointDevice;
    }

    public DefaultMonitorConfig getCapConfig() {
        return capConfig;
    }

    public void setCapConfig(DefaultMonitorConfig capConfig) {
        this.capConfig = capConfig;
    }

    @Override
    public String toString() {
        return "MonitoredUsersDTO[id=" + id + ", user=" + (user == null ? null : user.name())
                + ", scope=" + deviceScope + ", session=" + (capConfig == null ? null : capConfig.getId()) + "]";
    }
}
