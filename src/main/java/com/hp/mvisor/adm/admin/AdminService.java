package com.hp.mvisor.adm.admin;

import com.hp.mvisor.adm.node.EndpointListener;
import com.hp.mvisor.common.admin.L7App;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.SyntaxTranslationException;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndpointDevice;

import java.util.List;
import java.util.Set;

/**
 * Users, groups, L7 applications and the endpoints that belong to users; tells the registered
 * endpoint listeners when an endpoint is added or resolved.
 */
public interface AdminService {

    /**
     * Returns the user with the given name, or null when there is none.
     */
    User getUser(String name);

    /**
     * Stores the user and its endpoint, then tells the listeners with the given event type.
     */
    void addorUpdateUser(User user, TrackUserEventType type, EndpointDevice device);

    /**
     * Binds the endpoint to its owner (or the default user), stores it and tells the listeners.
     */
    void resolveUser(EndpointDevice device, TrackUserEventType type);

    /**
     * Returns the users of the named group; empty when the group is unknown.
     */
    Set<User> getUserByGroups(String groupName);

    /**
     * Returns the endpoints owned by the named user; empty when there are none.
     */
    List<EndpointDevice> getEndPointDevices(String userName);

    /**
     * Returns the L7 application with the given name.
     *
     * @throws SyntaxTranslationException when no application has that name
     */
    L7App getL7App(String name) throws SyntaxTranslationException;

    void addListener(EndpointListener listener);

    void removeListener(EndpointListener listener);
}
