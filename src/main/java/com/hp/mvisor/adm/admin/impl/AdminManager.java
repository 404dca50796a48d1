package com.hp.mvisor.adm.admin.impl;

import cm.hp.mvisor.common.errors.MvErrorCodes;
import com.hp.admin.dao.model.AppFilter;
import com.hp.admin.dao.model.UserFilter;
import com.hp.endpoint.dao.model.EndPointFilter;
import com.hp.mvisor.adm.admin.AdminService;
import com.hp.mvisor.adm.node.EndpointListener;
import com.hp.mvisor.common.admin.L7App;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.SyntaxTranslationException;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.admin.L7AppDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.endpoint.EndpointEvent;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.StringCondition;
import com.hp.util.ip.MacAddress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * Declarative Services component for users, groups, L7 applications and the endpoints users own,
 * kept in the data store. Endpoints are keyed by MAC; every endpoint stored or resolved is told
 * to the registered endpoint listeners. The user "unknown", under which unclassified endpoints
 * are filed, is created at activation when it is missing.
 */
@Component(immediate = true)
@Service
public class AdminManager implements AdminService {

    private static final Logger log = MvisorLog.ADMIN.getLogger();

    static final String UNKNOWN_USER = "unknown";

    @Reference(name="MvDataStoreService",policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvDataStoreService dataStoreService;

    @Reference(name="MvQueryService",policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvQueryService queryService;

    private final List<EndpointListener> listeners = new CopyOnWriteArrayList<>();

    protected void bindMvDataStoreService(MvDataStoreService service) {
        log.info("AdminService: bind to DataStoreService..");
        this.dataStoreService = service;
    }

    /**
     * Clears the field only if it still holds this instance, so a late unbind does not wipe a
     * newer binding.
     */
    protected void unbindMvDataStoreService(MvDataStoreService service) {
        if (this.dataStoreService == service) {
            this.dataStoreService = null;
        }
    }

    protected void bindMvQueryService(MvQueryService service) {
        log.info("AdminService: bind to QueryService..");
        this.queryService = service;
    }

    protected void unbindMvQueryService(MvQueryService service) {
        if (this.queryService == service) {
            this.queryService = null;
        }
    }

    @Activate
    void activate(Map<String, Object> properties) {
        if (getUser(UNKNOWN_USER) == null) {
            dataStoreService.execute(queryService.createAddUserQuery(new UserDTO(UNKNOWN_USER)));
        }
        log.info("AdminService provider activated...");
    }

    @Deactivate
    void deactivate() {
        log.info("AdminService provider deactivated....");
    }

    @Override
    public User getUser(String name) {
        UserFilter filter = new UserFilter();
        filter.setUserNameCondition(new StringCondition(name, StringCondition.Mode.EQUAL));
        List<UserDTO> users = dataStoreService.execute(queryService.createFindUserQuery(filter, null));
        return users == null || users.isEmpty() ? null : users.get(0);
    }

    @Override
    public Set<User> getUserByGroups(String groupName) {
        Set<User> users = new HashSet<>();
        for (UserDTO user : dataStoreService.execute(queryService.createFindUserQuery(null, null))) {
            if (groupName != null && groupName.equals(user.getGroupName())) {
                users.add(user);
            }
        }
        return users;
    }

    @Override
    public List<EndpointDevice> getEndPointDevices(String userName) {
        List<EndpointDevice> devices = new ArrayList<>();
        for (EndpointDevice device : dataStoreService.execute(queryService.createFindEndpointQuery(null, null))) {
            if (device.getDeviceOwner() != null && device.getDeviceOwner().name().equals(userName)) {
                devices.add(device);
            }
        }
        return devices;
    }

    @Override
    public L7App getL7App(String name) throws SyntaxTranslationException {
        AppFilter filter = new AppFilter();
        filter.setNameCondition(new EqualityCondition<>(name, EqualityCondition.Mode.EQUAL));
        List<L7AppDTO> apps = dataStoreService.execute(queryService.createFindApplicationQuery(filter, null));
        if (apps == null || apps.isEmpty()) {
            throw new SyntaxTranslationException(MvErrorCodes.APP_NOT_MAPED);
        }
        return apps.get(0);
    }

    /**
     * Adds the user, or updates the stored user of that name, with the endpoint's MAC (taken from
     * the user when the endpoint has none), stores the endpoint under it and tells the listeners
     * that the endpoint was added.
     */
    @Override
    public void addorUpdateUser(User user, TrackUserEventType type, EndpointDevice device) {
        if (device.mac() == null) {
            device.setMac(user.mac());
        }
        if (device.mac() == null) {
            log.error("Endpoint of user {} has no MAC; not stored", user.name());
            return;
        }
        device.setDeviceOwner(storeUser(user, device.mac()));
        storeEndpoint(device);
        log.debug("Stored endpoint {} for {}", device, type);
        tell(new EndpointEvent(device, type));
    }

    /**
     * Stores the endpoint's IP, VLAN and switches on the stored endpoint with its MAC (the endpoint
     * is stored under its owner, or "unknown", when there is none) and tells the listeners through
     * endpointAdded; the event's type says whether the endpoint was added, moved or removed (the
     * monitor's binder acts on all three, and its endpointRemoved ignores removals).
     */
    @Override
    public void resolveUser(EndpointDevice device, TrackUserEventType type) {
        EndpointDevice stored = findEndpoint(device.mac());
        if (stored == null) {
            if (device.getDeviceOwner() == null) {
                device.setDeviceOwner(getUser(UNKNOWN_USER));
            }
            dataStoreService.execute(queryService.createAddEndpointQuery(device));
        } else {
            stored.setIpAddr(device.ip());
            stored.setVlan(device.getVlan());
            for (int i = 0; i < 2; i++) {
                if (device.getSeenOnSwitchId(i) != null) {
                    stored.setSeenOnSwitchId(device.getSeenOnSwitchId(i), i);
                }
            }
            dataStoreService.execute(queryService.createUpdateEndpointQuery(stored));
        }
        log.debug("Resolved endpoint {} for {}", device, type);
        tell(new EndpointEvent(device, type));
    }

    @Override
    public void addListener(EndpointListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EndpointListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds or updates the user by name, with the MAC among its endpoints; the group is taken from
     * the given user when it names one. Returns the stored user.
     */
    private UserDTO storeUser(User user, MacAddress mac) {
        UserDTO row = (UserDTO) getUser(user.name());
        boolean isNew = row == null;
        if (isNew) {
            row = new UserDTO(user.name());
        }
        if (user instanceof UserDTO && ((UserDTO) user).getGroupName() != null) {
            row.setGroupName(((UserDTO) user).getGroupName());
        }
        row.mac(mac);
        row.end_points().add(mac);
        return dataStoreService.execute(isNew ? queryService.createAddUserQuery(row)
                : queryService.createUpdateUserQuery(row));
    }

    /**
     * Updates the stored endpoint with the device's MAC, or adds the device when there is none.
     */
    private void storeEndpoint(EndpointDevice device) {
        EndpointDevice stored = findEndpoint(device.mac());
        if (stored == null) {
            device.setId(dataStoreService.execute(queryService.createAddEndpointQuery(device)).getId());
        } else {
            device.setId(stored.getId());
            dataStoreService.execute(queryService.createUpdateEndpointQuery(device));
        }
    }

    private void tell(EndpointEvent event) {
        for (EndpointListener listener : listeners) {
            listener.endpointAdded(event);
        }
    }

    private EndpointDevice findEndpoint(MacAddress mac) {
        EndPointFilter filter = new EndPointFilter();
        filter.setMacAddressEqualityCondition(new EqualityCondition<>(mac.toString(), EqualityCondition.Mode.EQUAL));
        List<EndpointDevice> devices = dataStoreService.execute(queryService.createFindEndpointQuery(filter, null));
        return devices == null || devices.isEmpty() ? null : devices.get(0);
    }
}
