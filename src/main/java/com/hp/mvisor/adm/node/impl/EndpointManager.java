/*
 * Publishes an OSGi EndpointService that stores, deletes and looks up endpoint devices, with
 * queries built by MvQueryService and run by MvDataStoreService. Both of those are mandatory
 * dynamic references, while AdminService is optional; when it is bound, add goes through it as a
 * user update instead of a direct insert. The bind and unbind methods set volatile fields that the
 * service methods read on each call, and the read and delete paths log failures and rethrow them.
 */
package com.hp.mvisor.adm.node.impl;

import com.hp.endpoint.dao.model.EndPointFilter;
import com.hp.mvisor.adm.admin.AdminService;
import com.hp.mvisor.adm.node.EndpointService;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.endpoint.ClassifierService;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.ip.MacAddress;

import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

@Component(immediate = true)
@Service
public class EndpointManager implements EndpointService {

    private static final Logger log = MvisorLog.ADMIN.getLogger();
    
    /**
     * Volatile because the dynamic policy lets the container swap the service while calls are in
     * progress.
     */
    @Reference(name="MvDataStoreService",policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvDataStoreService dataStoreService;  
    
    @Reference(name="MvQueryService",policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvQueryService queryService;
    
    @Reference(name="AdminService",policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
    private volatile AdminService adminSrvc;
    
   
    
    protected void bindAdminService(AdminService service) {
        log.info("EndpointService: bind to AdminService..");
        this.adminSrvc = service;
    }

    /**
     * The identity check means a replacement bound before the old service is unbound is not
     * cleared by the late unbind.
     */
    protected void unbindAdminService(AdminService service) {
        if (this.adminSrvc == service) {
            this.adminSrvc = null;
        }
    }
    
    protected void bindMvDataStoreService(MvDataStoreService service) {
        log.info("EndpointService: bind to DataStoreService..");
        this.dataStoreService = service;
    }

    protected void unbindMvDataStoreService(MvDataStoreService service) {
        if (this.dataStoreService == service) {
            this.dataStoreService = null;
        }
    }
    
    protected void bindMvQueryService(MvQueryService service) {
        log.info("EndpointService: bind to QueryService..");
        this.queryService = service;
    }

    protected void unbindMvQueryService(MvQueryService service) {
        if (this.queryService == service) {
            this.queryService = null;
        }
    }

    /**
     * No setup is needed; the configuration properties are not read.
     */
    @Activate
    void activate(Map<String, Object> properties) {
        log.info("EndpointService provider acivated...");
    }

    @Deactivate
    void deactivate() {
        log.info("EndpointService provider deactivated....");
    }
    
    
    /**
     * With an AdminService bound, a user built from the device owner's name and the device MAC is
     * passed to addorUpdateUser together with the device, so getDeviceOwner must be non-null on
     * that path.
     */
    @Override
    public void add(EndpointDevice epDevice) {
        log.info("Persisting endpoint device {}[mac={}]",epDevice.ip(),epDevice.mac());
        if (this.adminSrvc == null) {
            // no AdminService bound: the device is stored on its own, without its owner's user
            this.dataStoreService.execute(this.queryService.createAddEndpointQuery(epDevice));
            return;
        }
        User  user = new UserDTO();
        user.name(epDevice.getDeviceOwner().name());
        user.mac(epDevice.mac());        
        this.adminSrvc.addorUpdateUser(user,
        		ClassifierService.TrackUserEventType.USER_REQUEST_FINGERPRINT_REST,
        		epDevice);           
        
    }

    @Override
    public void remove(EndpointDevice epDevice) {
        log.info("Un-persisting endpoint device {}[mac={}]",epDevice.ip(),epDevice.mac());
        // Failures are logged and rethrown, so the caller knows the delete did not happen.
        try
        {
            // Deletes by the device's id, not by its MAC or address.
            this.dataStoreService.execute(
                    this.queryService.createDeleteEndpointQuery(epDevice.getId()));            
        }
        catch(Exception ex)
        {
            log.error("Error while Un-persisting endpoint device {}", epDevice, ex);
            throw ex;
        }
        
    }
    

    @Override
    public List<EndpointDevice> get() {
        try {
            // Unlike getEndpointDevice, no filter is given (null), so the query is not narrowed by
            // MAC.
            return this.dataStoreService.execute(
                    this.queryService.createFindEndpointQuery(null, null));
        } catch (Exception ex) {
            log.error("Error while getting all endpoints", ex);
            throw ex;
        }
    }
    
    /**
     * A null MAC returns null without querying; otherwise the query filters on the MAC string and
     * the results are checked again with equals, returning the first exact match or null when the
     * list is null or holds none.
     */
    @Override
    public EndpointDevice getEndpointDevice(MacAddress mac) {
        List<EndpointDevice> endPointDevs = null;
        if (mac == null)
        {
            return null;
        }
        EndPointFilter filter = new EndPointFilter();
        filter.setMacAddressEqualityCondition(new EqualityCondition(mac.toString(), EqualityCondition.Mode.EQUAL));
        try {
            endPointDevs = this.dataStoreService.execute(
                    this.queryService.createFindEndpointQuery(filter, null));
        } catch (Exception e) {
            log.error("Error while reading endpoint table for mac:{}" ,  mac.toString(), e); 
            throw e;
        }
        if (endPointDevs != null)
        {
            for (EndpointDevice device : endPointDevs) 
            {
                if (device.mac().equals(mac))
                    return device;
            }
        }
        return null;
    }
}
