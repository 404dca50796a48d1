/*
 * Turns capture sessions into per-switch flow configurations, pushes them to devices, and keeps
 * the filter table, the stored session row and dashboard events in step. act sends START,
 * STOP/DELETE, REDEPLOY and REVOKE to the deploy, undeploy, redeploy and revoke paths. Each path
 * builds one RawDeviceMonitorConfig per target switch, from located endpoints or from stored
 * filter rows, calls the device service, then writes each filter's outcome back. All methods share
 * the static tapManager, which act sets on every call. A background thread redeploys sessions that
 * were queued after device-creation or authentication failures.
 */
package com.hp.mvisor.adm.monitor.impl;

import cm.hp.mvisor.common.errors.MvErrorCodes;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.hp.api.Id;
import com.hp.endpoint.dao.model.EndPointFilter;
import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.monitor.dao.model.MonitoredUsersFilter;
import com.hp.mvisor.common.admin.L7App;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.CaptureLevel;
import com.hp.mvisor.common.config.DeviceMonitorConfig;
import com.hp.mvisor.common.config.Filter;
import com.hp.mvisor.common.config.MonitorConfig;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.common.config.MonitorOperationException;
import com.hp.mvisor.common.config.MonitorSink;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.common.config.Scope;
import com.hp.mvisor.common.config.SyntaxTranslationException;
import com.hp.mvisor.common.dm.CopyMechanism;
import com.hp.mvisor.common.dm.Device;
import com.hp.mvisor.common.exception.dm.AuthenticationFailureException;
import com.hp.mvisor.common.exception.dm.DeviceNotSupportedException;
import com.hp.mvisor.common.exception.dm.InsufficientResourceException;
import com.hp.mvisor.common.exception.dm.OFVersionNotSupportedException;
import com.hp.mvisor.common.exception.dm.RuleExistsException;
import com.hp.mvisor.common.exception.dm.SnmpOperationException;
import com.hp.mvisor.common.exception.dm.SnmpTimeOutException;
import com.hp.mvisor.common.net.AbstractResult;
import com.hp.mvisor.common.net.Result;
import com.hp.mvisor.common.net.ResultType;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.admin.DefaultL7App;
import com.hp.mvisor.misc.admin.RawConfigDTO;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitorAction;
import com.hp.mvisor.misc.config.MonitorFilter;
import com.hp.mvisor.misc.config.MonitoredUsersDTO;
import com.hp.mvisor.misc.config.RawDeviceMonitorConfig;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.mvisor.misc.net.DNSError;
import com.hp.mvisor.misc.net.DNSRecordDTO;
import com.hp.mvisor.misc.net.DNSResult;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.SegmentId;
import com.hp.util.dao.ReadQuery;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.util.InetAddressUtils;
import org.slf4j.Logger;

class DeviceMediator {

    private static final Logger log = MvisorLog.MONITOR.getLogger();
    /**
     * Shared service hub used by every static method here, the retry thread included. act replaces
     * it on each call, so it must be set before any other entry point or the retry loop reaches a
     * lookup.
     */
    private static MonitorManager tapManager ;   
    /**
     * Unbounded queue of sessions whose redeploy failed with DEVICE_FAILED_CREATE or
     * AUTHENTICATION_FAILURE. redeployConfig adds to it and the retry thread is the only taker. A
     * session that fails on several switches, or fails again, can appear more than once.
     */
    private  static BlockingQueue<MonitorConfig> deviceNotReadyFailureQueue = new LinkedBlockingQueue<>() ;
    /**
     * Written by shutDown on one thread and read by the retry loop on another. volatile makes the
     * cleared flag visible to the loop without any locking.
     */
    private static volatile boolean isActive = true;
    private static Thread failureHandlerThread;
    
    /**
     * Runs once at class load, so the retry thread starts the first time DeviceMediator is
     * touched. That can be before any caller has set tapManager.
     */
    static
    {
        failureHandlerThread = new FailureRetryHandler();
        failureHandlerThread.start();
    }
    
    /**
     * Stops the retry thread in two steps. Clearing the flag ends the loop at its next check. The
     * interrupt wakes the thread from sleep or poll, and the handler then restores the interrupt
     * status and exits. Nothing here restarts the thread once it has stopped.
     */
    static void shutDown()
    {
        isActive = false;
        failureHandlerThread.interrupt();
    }
    
    /**
     * Background loop that takes one failed session at a time from deviceNotReadyFailureQueue. It
     * refreshes the endpoint's MAC, IP and VLAN from the endpoint table and then redeploys the
     * session. redeployConfig queues the session again on the same failure codes, so the retry
     * counter on the config is what ends the cycle.
     */
    static class FailureRetryHandler extends Thread
    {
        @Override
        public void run() {
            while(isActive && !Thread.currentThread().isInterrupted())
            {
                MonitorConfig tc = null;
                try 
                {
                    // The fixed one-minute sleep comes before every poll. Queued entries are
                    // therefore retried at most one per minute, plus however long the poll waits
                    // for an entry to arrive.
                    Thread.sleep(60000);
                    tc = deviceNotReadyFailureQueue.poll(5, TimeUnit.MINUTES);
                    log.info("Re attempt after failure {}", tc.name());
                    ((DefaultMonitorConfig)tc).incrementRetryAttempt();
                    // The counter lives on the config object and survives re-queuing, so it counts
                    // retries across cycles. Once the incremented value reaches 6, the entry is
                    // dropped: this loop neither redeploys it nor queues it again. Example: with a
                    // counter starting at zero, a session that keeps failing is redeployed while
                    // the counter reads 1 through 5 and is discarded when it reads 6.
                    if (((DefaultMonitorConfig)tc).getRetryAttempt() < 6)
                    {
                        EndpointDevice ep = getEndpointDeviceByMac(tc.rawConfigToTap().srcMac()); // get endpoint corresponding to macaddr
                        if (ep == null) // no endpoint for the mac, fall back to the source ip
                        {
                            ep = getEndpointDeviceByIp(tc.rawConfigToTap().srcIp().toString()); // get endpoint table rec for src ip
                        }
                        // The endpoint's current MAC, IP and VLAN overwrite the stored raw config.
                        // checkNodeManagerRedploy then finds the node with the endpoint's present
                        // VLAN and source IP rather than the values from the failed attempt.
                        RawConfigDTO rawConfig = tc.rawConfigToTap();
                        rawConfig.srcMac(ep.mac().toString());
                        rawConfig.srcIp(ep.ip());
                        rawConfig.setVlan(VlanId.valueOf(ep.getVlan()));
                        ((DefaultMonitorConfig)tc).setRawConfigToTap(rawConfig);
                        // Goes through act rather than calling redeployConfig directly. This way
                        // the dashboard switch counts are recomputed and posted after the retry,
                        // just as for a redeploy requested by a caller.
                        act(MonitorAction.REDEPLOY, tc, tapManager);
                    }
                } 
                catch (InterruptedException e) 
                {
                    // Restores the interrupt flag that sleep or poll cleared when they threw, so
                    // the loop condition sees it and the thread exits.
                    Thread.currentThread().interrupt();
                }
                catch (Exception ex)
                {
                    // Any other failure is only logged. The entry already taken from the queue is
                    // not put back by this handler.
                    log.error("Failed while re attempting. Failed queue entry {}", (tc != null ? tc.name(): "No Session"));
                }
            }
        }
        
    }
    
    /**
     * Looks up the endpoint table row whose MAC equals the given string and returns the first
     * match. A null input, a failed query or no matching row all give null, and the caller then
     * falls back to the IP lookup.
     */
    static EndpointDevice getEndpointDeviceByMac(final String mac) {
    	
    	if(mac==null) return null;
    	
        EndpointDevice ep = null;
        List<EndpointDevice> endPointDevs = null;
        EndPointFilter filter = new EndPointFilter();
        filter.setMacAddressEqualityCondition(new EqualityCondition(mac, EqualityCondition.Mode.EQUAL));
        try {
        endPointDevs = tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createFindEndpointQuery(filter, null));
        } catch (Exception e) {
            log.error("Error while reading endpoint table for mac:{}", mac.toString());
            
        }
        if(endPointDevs != null && endPointDevs.size() > 0)
        {
            ep = endPointDevs.get(0);
        }
        return ep;
    }
    /**
     * Same lookup as getEndpointDeviceByMac, keyed on the IP string. A null input, a failed query
     * or no row gives null, and with several rows the first one the query returns wins.
     */
    static EndpointDevice getEndpointDeviceByIp(final String ip) {
        EndpointDevice ep = null;
        
        if(ip==null) return null;
        
        List<EndpointDevice> endPointDevs = null;
        EndPointFilter filter = new EndPointFilter();
        filter.setIpEqualityCondition(new EqualityCondition(ip, EqualityCondition.Mode.EQUAL));
        try {
        endPointDevs = tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createFindEndpointQuery(filter, null));
        } catch (Exception e) {
            log.error("Error while reading endpoint table for ip:{}", ip.toString());
        }
        if(endPointDevs != null && endPointDevs.size() > 0)
        {
            ep = endPointDevs.get(0);
        }
        return ep;
    }
    
    static void setTapManager(final MonitorManager tapManager) {
        DeviceMediator.tapManager = tapManager;
    }
    
    /**
     * Entry point for session actions. It runs the matching deploy path, then recounts the
     * session's switches with tapManager.getTotalSwitch and posts the dashboard event for every
     * handled action. Only REVOKE can return false, when no device reported success; every other
     * action, unsupported ones included, returns true. Example: REVOKE for a MAC with no ACTIVE
     * rows on the named switch returns false and still posts the dashboard update.
     */
    static boolean act(final MonitorAction tapAction, final MonitorConfig tc , final MonitorManager tapManager) {
        DefaultMonitorConfig dmc = null;
        setTapManager(tapManager); // to make sure that tapmanager gets initialized
        log.info("Session name {} ,operation attempted {} ",tc.name(),tapAction); 
        // The deploy, undeploy, redeploy and revoke methods are static synchronized, so they share
        // the class lock. Calls from callers and from the retry thread therefore run one session
        // action at a time, while the dashboard update here runs outside that lock.
        switch(tapAction) {
        case START:
            deployConfig(tc);
            dmc = tapManager.getTotalSwitch((DefaultMonitorConfig)tc);
            tapManager.updateDashBoard(dmc);
            break;
            
        case STOP:
        // STOP and DELETE take the same path. Both remove the session's ACTIVE flows from devices
        // and persist the resulting state; neither deletes filter rows here.
        case DELETE:
            
            undeployConfig(tc);
            dmc = tapManager.getTotalSwitch((DefaultMonitorConfig)tc);
            tapManager.updateDashBoard(dmc);
            break;
        case REDEPLOY:
            redeployConfig(tc);
            dmc = tapManager.getTotalSwitch((DefaultMonitorConfig)tc);
            tapManager.updateDashBoard(dmc);
            break;
        case REVOKE: {
            boolean revoked=revokeConfig(tc, false);
            dmc = tapManager.getTotalSwitch((DefaultMonitorConfig)tc);
            tapManager.updateDashBoard(dmc);
            return revoked;
        }
        default:
            log.info("DeviceMediator:act:not supported yet :{}", tapAction);
            break;
        }
        
        return true;
     }
    
    /**
     * Fully activates a session. It clears the recorded nodeless endpoints, computes per-switch
     * configs and pushes each one to its device. It then derives the session state from every
     * device's outcome and persists it, advancing lastRun and totalRun. The state is set to ACTIVE
     * first because new filter rows copy the session state when they are written; it is recomputed
     * once all devices are done.
     */
    synchronized static void deployConfig(final MonitorConfig tc) {
        ((DefaultMonitorConfig) tc).resetNoNetworkNode();
        ((DefaultMonitorConfig)tc).setState(MonitorState.ACTIVE);
        boolean active = false;
        boolean partial = false;
        boolean failed = false;
        int failedCount = 0;
        int successcount = 0;
        // An empty or null result means no switch could be targeted. Either the destination did
        // not resolve, which leaves the state DNS_ERROR, or no selected endpoint had a network
        // node, or the advanced path returned nothing.
        List<DeviceMonitorConfig> devConfigList = doTranslations(tc); // flow calculation
      
        if(devConfigList != null && devConfigList.size() != 0){
            log.info("devConfigList size:"+devConfigList.size()); // do this for each and every switch involved in flow
            for (DeviceMonitorConfig devConfig : devConfigList) {
            	// Before its flows are created, a switch whose copy mechanism is LC_CopyTunnel is
            	// reported to the agent. Other devices, and switches the device service does not
            	// know, skip this step.
            	Device device = tapManager.devSrvc().getDevice(devConfig.tappedDevice());
            	if(device != null &&  device.getCopyMechanism().equals(CopyMechanism.LC_CopyTunnel)){
            		String sidStr = ((DefaultMonitorConfig)tc).getId().getValue().toString();
            		// update the session info to the agent
            		try{
            			List<IpAddress> switchIps = new ArrayList<>();
                		// The session's raw config is replaced by one that holds only this switch
                		// IP before the agent call. Unlike in redeployConfig, the previous raw
                		// config is not restored afterwards.
                		RawConfigDTO rcd = new RawConfigDTO();
                		switchIps.add(devConfig.tappedDevice());
                		rcd.setSwitchIp(switchIps);
                		((DefaultMonitorConfig)tc).setRawConfigToTap(rcd);
                		AgentMediator.act(MonitorAction.SYNC_ADVANCE, SessionId.valueOf(sidStr), tc, tapManager.agentSrvc());
            		} catch (Exception e) {
                        // An agent failure only posts an error event; flow creation for this
                        // switch still goes ahead.
                        tapManager.postEventLog("Failed to sync information with destination for Capture session " + tc.name(), EventLogSeverity.ERROR);
                        log.error("Exception in calling agt. act() {}");// failed to sync an info with agent
                    }
                	log.debug("Sending the advance session info to agent. Session ID {}", sidStr);
            	}
            	
                // deployFlows also writes each filter's outcome to the filter table. It sets the
                // device config's deployment state, which the switch below reads.
                deployFlows(devConfig); // flow creation
                tapManager.postEventLog ("Capture session '"+tc.name()+ "'. Device  IP : " + devConfig.tappedDevice() + " flow activation status : "
                        + ((RawDeviceMonitorConfig)devConfig).isDeploymentState() , EventLogSeverity.INFO);
                // for polling the tunnel stats
                if (tc.destination() != null) {
                    
                    log.info("scheduled device flowstats request for {}", devConfig.tappedDevice());
                    // Only filters the device marked ACTIVE are registered, under the key
                    // srcIp-destIp with the filter row id, so statistics can be matched back to a
                    // row; updateDbUndeploy removes the same key. Every deployed device is
                    // scheduled here whatever its outcome, whereas redeployConfig schedules only
                    // ACTIVE ones.
                    for (Filter fl : devConfig.filterRule())
                    {
                        if (fl.status().equals(MonitorState.ACTIVE.name())) 
                        {
                            Id<FiltersDTO,Long> tableId = Id.valueOf(fl.getId());
                            tapManager.filterSrcDstMap.put(fl.srcIp().toString()+ "-" + fl.destIp().toString(), tableId);
                           
                        }
                    }
                    // polled every 60 seconds after an initial delay of 30 seconds
                    tapManager.netService().beginScheduledAsyncTask((RawDeviceMonitorConfig)devConfig, 30 , 60 , TimeUnit.SECONDS);
                }
                // ACTIVE counts as a success, PARTIAL and FAILED as failures. Any other state
                // marks the session failed without changing either count.
                switch(((RawDeviceMonitorConfig)devConfig).isDeploymentState())
                {
                    case ACTIVE:
                        active = true;
                        successcount++;
                        break;
                    case PARTIAL:
                        partial = true;
                        failedCount++;
                        break;
                    case FAILED:
                        failed = true;
                        failedCount++;
                        break;
                    default:
                        failed = true;
                        break;
                }
            }
            // Example: two switches ACTIVE give ACTIVE, and one ACTIVE plus one FAILED gives
            // PARTIAL. All switches FAILED give FAILED. Any PARTIAL switch, or an unknown device
            // state alongside an ACTIVE one, gives PARTIAL.
            if(active && !partial && !failed)
                ((DefaultMonitorConfig)tc).setState(MonitorState.ACTIVE);
            else if(!active && !partial && failed)
                ((DefaultMonitorConfig)tc).setState(MonitorState.FAILED);
            else
                ((DefaultMonitorConfig)tc).setState(MonitorState.PARTIAL);
            // endpoints without a network node make the session partial
            if(tc.getState().equals(MonitorState.ACTIVE) && (((DefaultMonitorConfig)tc).getNetworkNode().size() != 0))
                ((DefaultMonitorConfig)tc).setState(MonitorState.PARTIAL);
            ((DefaultMonitorConfig)tc).setFailedOnDeviceCount(failedCount);
            ((DefaultMonitorConfig)tc).setScuuessOnDevice(successcount);
            log.info("Calculated state : "+((DefaultMonitorConfig)tc).getState());
            // Passing true stamps lastRun and increments totalRun on the stored session, along
            // with saving the state.
            updateCaptureConfigStatus(true, tc); //update the capsession table with latest state
            
        } else {
            // doTranslations sets DNS_ERROR when the destination did not resolve. Here it becomes
            // FAILED, so this path does not persist DNS_ERROR.
            if(tc.getState().equals(MonitorState.DNS_ERROR))
            {
                log.error("No device config object to deploy into device since dns not resolved");
                tapManager.postEventLog ("Capture session '"+tc.name()+ "'. DNS could not be resolved.",EventLogSeverity.ERROR);
                ((DefaultMonitorConfig)tc).setState(MonitorState.FAILED);
            }
            else
            {
                // Any other empty result leaves the session PARTIAL rather than FAILED. One
                // example is when every endpoint lacked a network node and was only recorded as a
                // NO_NETWORK_NODE row.
                log.error("No device config object to deploy into device");
                tapManager.postEventLog ("Capture session '"+tc.name()+ "'. No flows calcuated to activate.",EventLogSeverity.INFO);
                ((DefaultMonitorConfig)tc).setState(MonitorState.PARTIAL);   
            }
            log.info("Calculated state : "+((DefaultMonitorConfig)tc).getState());
            updateCaptureConfigStatus(true, tc);
        }
    }
	
	/**
	 * Redeploys one endpoint of a session, driven by the raw config set by the caller or the retry
	 * thread rather than by the session's user list. Unlike deployConfig, it never sets FAILED
	 * itself and persists without advancing lastRun or totalRun. It also posts a dashboard event
	 * per device. When a device fails with DEVICE_FAILED_CREATE or AUTHENTICATION_FAILURE, it
	 * queues the session for retry.
	 */
	synchronized static void redeployConfig(final MonitorConfig tc) {
        ((DefaultMonitorConfig)tc).setState(MonitorState.ACTIVE);
        boolean active = false;
        boolean partial = false;
        boolean failed = false;
        int failedCount = 0;
        int successcount = 0;
        List<DeviceMonitorConfig> devConfigList = doTranslationsForRedeploy(tc);
        if(devConfigList != null && devConfigList.size() != 0){
            log.info("devConfigList size:"+devConfigList.size());
            for (DeviceMonitorConfig devConfig : devConfigList) {
            	Device device = tapManager.devSrvc().getDevice(devConfig.tappedDevice());
            	if(device != null &&  device.getCopyMechanism().equals(CopyMechanism.LC_CopyTunnel)){
            		String sidStr = ((DefaultMonitorConfig)tc).getId().getValue().toString();
            		// tell the agent about this switch only, then put the session's raw config (the
            		// endpoint this redeploy targets) back, so a queued retry still names it
            		RawConfigDTO endpointConfig = tc.rawConfigToTap();
            		try{
            			List<IpAddress> switchIps = new ArrayList<>();
                		RawConfigDTO rcd = new RawConfigDTO();
                		switchIps.add(devConfig.tappedDevice());
                		rcd.setSwitchIp(switchIps);
                		((DefaultMonitorConfig)tc).setRawConfigToTap(rcd);
                		AgentMediator.act(MonitorAction.SYNC_ADVANCE, SessionId.valueOf(sidStr), tc, tapManager.agentSrvc());
            		} catch (Exception e) {
                        tapManager.postEventLog("Failed to sync information with destination for Capture session " + tc.name(), EventLogSeverity.ERROR);
                        log.error("Exception in calling agt. act() {}");
                    }
                    ((DefaultMonitorConfig)tc).setRawConfigToTap(endpointConfig);
                	log.debug("Sending the advance session info to agent. Session ID {}", sidStr);
            	}
				// The returned code matters only for FAILED devices, where it decides whether the
				// retry thread should take the session.
				MvErrorCodes code = deployFlows(devConfig);
                switch(((RawDeviceMonitorConfig)devConfig).isDeploymentState())
                {
                    case ACTIVE:
                        active = true;
                        successcount++;
                        tapManager.postEventLog ("Capture session '"+tc.name()+ "'. Device  IP : " + devConfig.tappedDevice() + " flow activation status : "
                                + ((RawDeviceMonitorConfig)devConfig).isDeploymentState() , EventLogSeverity.INFO);
                        // Flow statistics are registered and scheduled only for switches that came
                        // up fully ACTIVE.
                        if (tc.destination() != null) {
                            
                            log.info("scheduled device flowstats request for {}", devConfig.tappedDevice());
                            for (Filter fl : devConfig.filterRule())
                            {
                                if (fl.status().equals(MonitorState.ACTIVE.name())) 
                                {
                                    Id<FiltersDTO,Long> tableId = Id.valueOf(fl.getId());
                                    tapManager.filterSrcDstMap.put(fl.srcIp().toString()+ "-" + fl.destIp().toString(), tableId);
                                }
                            }
                            tapManager.netService().beginScheduledAsyncTask((RawDeviceMonitorConfig)devConfig, 30 , 60 , TimeUnit.SECONDS);
                        }
                        break;
                    case PARTIAL:
                        partial = true;
                        failedCount++;
                        tapManager.postEventLog ("Capture session '"+tc.name()+ "'. Device  IP : " + devConfig.tappedDevice() + " flow activation status : "
                                + ((RawDeviceMonitorConfig)devConfig).isDeploymentState() , EventLogSeverity.INFO);
                        break;
                    case FAILED:
                        failed = true;
                        failedCount++;
                        // Only device-creation and authentication failures are queued. The same
                        // session object is queued once per failing device, so two failing
                        // switches put it on the queue twice.
                        if(code.equals(MvErrorCodes.DEVICE_FAILED_CREATE) || code.equals(MvErrorCodes.AUTHENTICATION_FAILURE)){
                            deviceNotReadyFailureQueue.add(tc);
                            tapManager.postEventLog ("Capture session '"+tc.name()+ "'. Device  IP : " + devConfig.tappedDevice() +
                                    " Flow activation failed ," +
                                    " Reattempting in progress" , EventLogSeverity.INFO);
                            break;
                        }
                        tapManager.postEventLog ("Capture session '"+tc.name()+ "'. Device  IP : " + devConfig.tappedDevice() + " flow activation status : "
                                + ((RawDeviceMonitorConfig)devConfig).isDeploymentState() , EventLogSeverity.INFO);
                        break;
                    default:
                        failed = true;
                        break;
                }
                // Posted for every device whatever its outcome. Its success and failure counts
                // come from all of the session's stored filter rows.
                postEventLogsForDashboard(tc, devConfig);   
            }
            // Any device short of ACTIVE, including an unknown state, makes the session PARTIAL.
            // An all-FAILED redeploy therefore also ends PARTIAL.
            if(active && !partial && !failed)
                ((DefaultMonitorConfig)tc).setState(MonitorState.ACTIVE);
            else
                ((DefaultMonitorConfig)tc).setState(MonitorState.PARTIAL);
            ((DefaultMonitorConfig)tc).setFailedOnDeviceCount(failedCount);
            ((DefaultMonitorConfig)tc).setScuuessOnDevice(successcount);
            log.info("Calculated state : "+((DefaultMonitorConfig)tc).getState());
            // Passing false persists only the state; lastRun and totalRun keep their stored
            // values.
            updateCaptureConfigStatus(false, tc);
            tapManager.reCalculateSessionState(((DefaultMonitorConfig)tc).getId());
        } else {
            // Also reached when the destination did not resolve. In that case
            // doTranslationsForRedeploy has already posted the DNS event.
            log.error("No device config object to deploy into device");
            tapManager.postEventLog ("Capture session '"+tc.name()+ "'. No node found.",EventLogSeverity.INFO);
            ((DefaultMonitorConfig)tc).setState(MonitorState.PARTIAL);
            log.info("Calculated state : "+((DefaultMonitorConfig)tc).getState());
            updateCaptureConfigStatus(false, tc);
        }
    }
	
    /**
     * Removes the ACTIVE flows of one MAC or IP on one switch, both taken from the session's raw
     * config, which the caller must set beforehand. synthesizeDeviceTapConfigForRevoke yields at
     * most one device config, so the loop body runs at most once. The result is true only when the
     * device call raised nothing (error UNKNOWN); the session is then marked PARTIAL and
     * persisted. Passing suppressEvent as true, as the clean-up helpers do, silences the
     * tunnel-failure and dashboard events.
     */
    synchronized static boolean revokeConfig(final MonitorConfig tc, boolean suppressEvent) {
        boolean revokeState=false;
        List<DeviceMonitorConfig> devConfigList  = synthesizeDeviceTapConfigForRevoke(tc);           
        if(devConfigList == null || devConfigList.isEmpty()) {
            return revokeState;
        } 
            log.info("Capture session '"+tc.name()+ "'. Device flow calculation done for "+devConfigList.size()+" device(s).");
            for(final DeviceMonitorConfig devConfig : devConfigList) {
                MvErrorCodes error = undeployMonitorSession(devConfig);  
                updateDbUndeploy(devConfig, error);
                // A FAILED device state with an SNMP error gets its own tunnel-deletion event.
                // Other failures are reported only through the dashboard event below.
                if((((RawDeviceMonitorConfig)devConfig).isDeploymentState().equals(MonitorState.FAILED)) && (error.equals(MvErrorCodes.SNMP_OPERATION_FAILED) || error.equals(MvErrorCodes.SNMP_TIMEOUT))) {
                    if (!suppressEvent)
                        tapManager.postEventLog ("Capture session '"+tc.name()+ "'. Device IP : " + devConfig.tappedDevice() + 
                                " Tunnel deletion failed : "+ error.getFriendlyMsg(),EventLogSeverity.INFO);
                }
                if (!suppressEvent) {
                    postEventLogsForDashboard(tc, devConfig);   
                }
                log.debug("Undeploy state:{}",((RawDeviceMonitorConfig)devConfig).isDeploymentState());
                // UNKNOWN is the code left when no exception was caught, so it means success here
                // even if updateDbUndeploy marked some rows as other than INACTIVE.
                if (error==MvErrorCodes.UNKNOWN) {// success case
                    revokeState=true;
                    ((DefaultMonitorConfig)tc).setState(MonitorState.PARTIAL);
                    log.info("Calculated state : "+((DefaultMonitorConfig)tc).getState());
                    updateCaptureConfigStatus(false, tc);
                    return(revokeState);
                }
            }
        return(revokeState);
    }
    
    /**
     * Deactivates every ACTIVE flow of the session, switch by switch, then folds the per-device
     * outcomes into INACTIVE, FAILED or PARTIAL. That state is persisted without touching lastRun
     * or totalRun. When nothing ACTIVE remains, the session goes straight to INACTIVE and is
     * persisted with deploy set to true, which also stamps lastRun and totalRun.
     */
    synchronized static void undeployConfig(final MonitorConfig tc) {
        boolean inactive = false;
        boolean partial = false;
        boolean failed = false;
        List<DeviceMonitorConfig> devConfigList = synthesizeDeviceTapConfigUndeploy(tc);           
        if(devConfigList == null || devConfigList.isEmpty()) {
            tapManager.postEventLog ("Capture session '"+tc.name()+ "'. No flows calcuated to deactivate.",EventLogSeverity.INFO);
            log.error("No device config object to undeploy into device");
            ((DefaultMonitorConfig)tc).setState(MonitorState.INACTIVE);
            updateCaptureConfigStatus(true, tc);
        } else {
            log.info("Capture session '"+tc.name()+ "'. Device flow calculation done for "+devConfigList.size()+" device(s).");
            for(final DeviceMonitorConfig devConfig : devConfigList) {
                MvErrorCodes error = undeployMonitorSession(devConfig);  

                updateDbUndeploy(devConfig, error);
                // A FAILED device with an SNMP error gets the tunnel-deletion message. Every other
                // outcome posts the plain deactivation status.
                if((((RawDeviceMonitorConfig)devConfig).isDeploymentState().equals(MonitorState.FAILED)) && (error.equals(MvErrorCodes.SNMP_OPERATION_FAILED) || error.equals(MvErrorCodes.SNMP_TIMEOUT))) {
                    tapManager.postEventLog ("Capture session '"+tc.name()+ "'. Device IP : " + devConfig.tappedDevice() + 
                            " Tunnel deletion failed : "+ error.getFriendlyMsg(),EventLogSeverity.INFO);
                } else {
                    tapManager.postEventLog ("Capture session '"+tc.name()+ "'. Device IP : " + devConfig.tappedDevice() + " deactivation status : "
                            + ((RawDeviceMonitorConfig)devConfig).isDeploymentState() , EventLogSeverity.INFO);
                }
                log.debug("Undeploy state:{}",((RawDeviceMonitorConfig)devConfig).isDeploymentState());
                // Unlike deployConfig, only INACTIVE counts as success here, and an unknown device
                // state counts as failed.
                switch(((RawDeviceMonitorConfig)devConfig).isDeploymentState())
                {
                    case PARTIAL:
                        partial = true;
                        break;
                    case FAILED:
                        failed = true;
                        break;
                    case INACTIVE:
                        inactive = true;
                        break;
                    default:
                        failed = true;
                        break;
                }
            }
            // Example: all switches INACTIVE give INACTIVE, and all FAILED give FAILED. One
            // INACTIVE plus one FAILED, or any PARTIAL switch, gives PARTIAL.
            if(inactive && !partial && !failed)
                ((DefaultMonitorConfig)tc).setState(MonitorState.INACTIVE);
            else if(!inactive && !partial && failed)
                ((DefaultMonitorConfig)tc).setState(MonitorState.FAILED);
            else
                ((DefaultMonitorConfig)tc).setState(MonitorState.PARTIAL);
            log.info("Calculated state : "+((DefaultMonitorConfig)tc).getState());
            updateCaptureConfigStatus(false, tc);
        }
    }
    
    /**
     * Asks the device service to delete one switch's flows and maps any exception to an error
     * code; UNKNOWN means no exception. A config without filters is marked FAILED without
     * contacting the device and still returns UNKNOWN. In the first catch, the instanceof checks
     * run after the base assignment and overwrite DEVICE_NOT_SUPPORT. SNMP timeouts and operation
     * errors become AUTHENTICATION_FAILURE, and any unexpected exception becomes UNDEPLOY_FAILED.
     */
    private static MvErrorCodes undeployMonitorSession(DeviceMonitorConfig devConfig) {
    	MvErrorCodes error = MvErrorCodes.UNKNOWN;
    	try {
	        if(devConfig.filterRule() != null && devConfig.filterRule().size() > 0 ) 
	        	tapManager.devSrvc().deleteTap(devConfig);	
	      	else {
	        	((RawDeviceMonitorConfig)devConfig).setDeploymentState(MonitorState.FAILED);
	          	log.info("Filters to delete from the device");
	        }
    	} 
    	catch (DeviceNotSupportedException ex) 
    	{
        	error = MvErrorCodes.DEVICE_NOT_SUPPORT;
        	if(ex instanceof OFVersionNotSupportedException)
            	error = MvErrorCodes.OPENFLOW_PROTOCOL_VERSION_NOT_SUPPORTED;
        	if(ex instanceof SnmpTimeOutException)
            	error = MvErrorCodes.AUTHENTICATION_FAILURE;
        	if(ex instanceof SnmpOperationException)
            	error = MvErrorCodes.AUTHENTICATION_FAILURE;
        	log.error(error.toString());
    	} 
    	catch(AuthenticationFailureException ex) 
    	{
        	error = MvErrorCodes.AUTHENTICATION_FAILURE;
        	log.error(error.toString());
    	} 
    	catch (Exception e) 
    	{
        	error = MvErrorCodes.UNDEPLOY_FAILED;
        	log.error(error.toString());
    	}
    	return error;
    }
    
    /**
     * Tells the agent about the session using the target switch of the first stored filter row
     * only, because the loop breaks after one row. With no rows, the agent call still runs with
     * whatever raw config the session already carries. An agent failure and a filter-read failure
     * each post their own error event, and neither is rethrown.
     */
    static void sendAgentAdvanceSessionTLV(final MonitorConfig tc) {
        String sidStr = ((DefaultMonitorConfig)tc).getId().getValue().toString();
        List<IpAddress> switchIps = new ArrayList<>();
        try{
            List<FiltersDTO> rawDeviceList = getFilters(tc);
            log.debug("Filters content {}",rawDeviceList);
            if(rawDeviceList != null && rawDeviceList.size() != 0){
                for (FiltersDTO dto : rawDeviceList) {              
                    log.debug("Switch IP {}",dto.getTargetSwitch());
                    RawConfigDTO rcd = new RawConfigDTO();
                    switchIps.add(dto.getTargetSwitch());
                    rcd.setSwitchIp(switchIps);
                    ((DefaultMonitorConfig)tc).setRawConfigToTap(rcd);
                    break;
                }
            }           
            try {
                AgentMediator.act(MonitorAction.SYNC_ADVANCE, SessionId.valueOf(sidStr), tc, tapManager.agentSrvc());
            } catch (Exception e) {
                tapManager.postEventLog("Failed to sync information with destination for Capture session " + tc.name(), EventLogSeverity.ERROR);
                log.error("Exception in calling agt. act() {}");
            }
        } catch (Exception e) {
            tapManager.postEventLog("Error while getting information for Capture session " + tc.name(), EventLogSeverity.ERROR);
            log.error("Error reading the filter {}",e);
        }
        log.debug("Sending the advance session info to agent. Session ID {}", sidStr);
    }
    
    /**
     * Counts the session's switches for the dashboard from its stored filter rows and posts one
     * event for devConfig. A switch counts as a success only if every one of its rows is ACTIVE,
     * INACTIVE or TUNNELDOWN. A single row with any other status marks it failed, and once failed
     * it never returns to success. Rows without a target switch are ignored, and nothing is posted
     * when the rows are missing or unreadable.
     */
    private static void postEventLogsForDashboard(final MonitorConfig tc, final DeviceMonitorConfig devConfig) {
        List<FiltersDTO> rawDeviceList = new ArrayList<FiltersDTO>();
        try {
            rawDeviceList = getFilters(tc);
        } catch (Exception e) {
            log.error("Error reading the filter during start cleanup:{}",e);
        }
        Map<IpAddress,String> nepmap = new HashMap<IpAddress,String>();
        if(rawDeviceList != null && rawDeviceList.size() != 0){
            for (FiltersDTO dto : rawDeviceList) {
                if(dto.getTargetSwitch()==null)
                    continue;
                if(nepmap.containsKey(dto.getTargetSwitch()))
                {
                    // Example: rows on switch S with statuses ACTIVE then NO_NETWORK_NODE mark S
                    // as Failure. NO_NETWORK_NODE then ACTIVE also marks it Failure, because this
                    // branch can only downgrade a switch.
                    if(dto.getStatus().equals(MvErrorCodes.ACTIVE.name()) || dto.getStatus().equals(MvErrorCodes.INACTIVE.name()) || dto.getStatus().equals(MvErrorCodes.TUNNELDOWN.name())){
                        
                    }
                    else
                        nepmap.put(dto.getTargetSwitch(), "Failure");
                }
                else
                {
                    if(dto.getStatus().equals(MvErrorCodes.ACTIVE.name()) || dto.getStatus().equals(MvErrorCodes.INACTIVE.name()) || dto.getStatus().equals(MvErrorCodes.TUNNELDOWN.name()))
                        nepmap.put(dto.getTargetSwitch(), "Success");
                    else
                        nepmap.put(dto.getTargetSwitch(), "Failure");
                }
            }
            int success_count = 0;
            int failed_count = 0;
            for(Entry<IpAddress, String> entry :nepmap.entrySet())
            {
                if(entry.getValue().equals("Success"))
                {
                    success_count++;
                }
                else
                    failed_count++;
            }
            // The counts are of distinct switches, not rows. The message shows devConfig's
            // deployment state even though the counts cover the whole session.
            tapManager.postEventLogForDashboard("Capture session '"+tc.name()+ "'. Device IP : " + devConfig.tappedDevice() + " deactivation status : "
                    + ((RawDeviceMonitorConfig)devConfig).isDeploymentState() , EventLogSeverity.INFO,EventLogArea.CAPTURING,tc.name(),tc.getState() , failed_count ,success_count);
        }
    }
    
    /**
     * Copies each filter's outcome into its stored row and derives the device state. The state is
     * ACTIVE if no filter failed, PARTIAL if some succeeded and some failed, and FAILED if none
     * succeeded and at least one failed. Rules without an id or without a stored row count toward
     * neither side. A config without filters keeps the FAILED state deployFlows gave it.
     */
    private static void updateDbDeploy(final DeviceMonitorConfig devConfig, long tunnelIndex, MvErrorCodes error)
    {
        boolean active = false;
        boolean failed = false;
        try 
        {
            log.info("Updating filter status");
            if(devConfig.filterRule() != null && devConfig.filterRule().size() > 0){
                ((RawDeviceMonitorConfig)devConfig).setDeploymentState(MonitorState.ACTIVE);
                for (Filter filter : devConfig.filterRule()) {
                    log.debug("Mac of the filter src MAC "+filter.srcMac() + " dst MAC " + filter.dstMac() +
                            " status " + filter.status() + " id " + filter.getId());
                    
                    if(filter.getId() != null){
                    FiltersDTO macEntry = getFilter(filter.getId());
                        if (macEntry != null)
                        {
                            log.debug("Mac entry from filter table macEntry.getSrcMac():{} filter.status():{}", macEntry.getSrcMac(),filter.status());
                            // ACTIVE rows get the tunnel index returned by createTap, which stays
                            // 0 when createTap was not reached.
                            if(filter.status().equals(MonitorState.ACTIVE.name()))
                            {
                                macEntry.setStatus(MonitorState.ACTIVE.name());
                                macEntry.setTimeStamp(getCurrentTime());
                                macEntry.setTunnelIndex(tunnelIndex);
                                active = true;
                            }
                            else
                            {
                                // A status still "-" is the placeholder updateFilterTable writes
                                // before deployment, meaning the device gave the rule no outcome.
                                // The row then records the error's text instead, for example
                                // DEVICE_FAILED_CREATE. Any other status is copied unchanged.
                                if(!(filter.status().equals("-")))
                                    macEntry.setStatus(filter.status());
                                else
                                    macEntry.setStatus(error.toString());
                                macEntry.setTimeStamp(getCurrentTime());
                                failed = true;
                            }
                            // Each row is written back on its own. An exception on one row leaves
                            // the later rows unwritten and skips the final adjustment below, so
                            // the device state stays ACTIVE.
                            tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createUpdateFiltersQuery(macEntry));
                        }
                    }
                    
                }
                log.debug("active:"+active+" failed:"+failed);
                if(active && failed)
                    ((RawDeviceMonitorConfig)devConfig).setDeploymentState(MonitorState.PARTIAL);
                else if(!active && failed)
                    ((RawDeviceMonitorConfig)devConfig).setDeploymentState(MonitorState.FAILED);
             }
        }
        catch(Exception e)
        {
            log.error("Error while updateing the status in the RawDeviceCaptureSessionConfig:"+e); 
        }
    }
    
    /**
     * Undeploy counterpart of updateDbDeploy. The device state starts INACTIVE. Rows whose rule
     * came back INACTIVE are reset with tunnel index 0, and other rows keep their rule status. A
     * non-UNKNOWN error overrides both the row status and the device state. For every matched row
     * with both IPs, the srcIp-destIp key and the row id are dropped from tapManager's statistics
     * maps, whatever the outcome.
     */
    private static void updateDbUndeploy(final DeviceMonitorConfig devConfig, MvErrorCodes error) {
        
        try {
            log.info("Update the status after deactive capture session");
            boolean inactive = false;
            boolean failed = false;
            ((RawDeviceMonitorConfig)devConfig).setDeploymentState(MonitorState.INACTIVE);
           
            if(devConfig.filterRule() != null && devConfig.filterRule().size() > 0) { 
                for (Filter filter : devConfig.filterRule()) {
                    if(filter.getId() != null){
                        log.debug("Mac of the filter"+filter.srcIp()+filter.status());
                        FiltersDTO macEntry = getFilter(filter.getId());
                            if (macEntry != null){
                                log.debug("Mac entry from filter table"+macEntry.getSrcIp());
                                if(filter.status().equals(MonitorState.INACTIVE.name())) {
                                    macEntry.setStatus(MonitorState.INACTIVE.name());
                                    macEntry.setTunnelIndex(0L);
                                    macEntry.setTimeStamp(getCurrentTime());
                                    inactive = true;
                                } else {
                                    if(!(filter.status().equals("-"))) 
                                        macEntry.setStatus(filter.status());
                                    macEntry.setTimeStamp(getCurrentTime());
                                    failed = true;
                                }
                                // Example: with error AUTHENTICATION_FAILURE, a row whose rule
                                // reported INACTIVE is still stored with that error's text, and
                                // the device ends FAILED.
                                if(!error.equals(MvErrorCodes.UNKNOWN))
                                    macEntry.setStatus(error.toString());
                                tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createUpdateFiltersQuery(macEntry));
                                
                                if (filter.srcIp() != null && filter.destIp() != null)
                                {
                                    String key = filter.srcIp().toString()+ "-" + filter.destIp().toString();
                                    tapManager.filterSrcDstMap.remove(key);
                                    tapManager.filterIdMap.remove(macEntry.getId());
                                }
                            }
                   }
                }
                log.debug("inactive:"+inactive+" failed:"+failed);
                // Example: one row INACTIVE and one still ACTIVE give PARTIAL. No row INACTIVE and
                // one other status gives FAILED. All rows INACTIVE keep INACTIVE.
                if(inactive && failed)
                    ((RawDeviceMonitorConfig)devConfig).setDeploymentState(MonitorState.PARTIAL);
                else if(!inactive && failed)
                    ((RawDeviceMonitorConfig)devConfig).setDeploymentState(MonitorState.FAILED);
                if(!error.equals(MvErrorCodes.UNKNOWN))
                    ((RawDeviceMonitorConfig)devConfig).setDeploymentState(MonitorState.FAILED);
            }
        } catch (Exception e) {
            log.error("Error while updating the undeployment status");
            e.printStackTrace();
        }
    }
    
    /**
     * Creates a new SimpleDateFormat on each call because that class is not thread-safe. The text
     * uses the JVM's default time zone.
     */
    private static String getCurrentTime() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdfDate.format(new Date());
    }
    
    
    /**
     * Reads the stored session row fresh by id, copies the in-memory state onto it and writes it
     * back. With deploy true, it also sets lastRun to the current epoch milliseconds and adds one
     * to totalRun. Failures are only logged, so the stored state can lag behind the in-memory one.
     */
    private static void updateCaptureConfigStatus(boolean deploy, final MonitorConfig tc)
    {
        try {
            DefaultMonitorConfig tapConfig = tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createGetTapConfigQuery(((DefaultMonitorConfig)tc).getId()));
            log.debug("updateCaptureConfigStatus -deploy :{}",deploy);
            if(deploy)
            {
                tapConfig.setLastRun(System.currentTimeMillis());
                tapConfig.setTotalRun(tapConfig.getTotalRun() + 1);
            }
            tapConfig.setState(tc.getState());
            tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createUpdateTapConfigQuery(tapConfig));
            log.info("updateCaptureConfigStatus -state updated deploy:{}, state:{}",deploy,tc.getState());
           
        } 
        catch (Exception e) 
        {
            log.error("Error during updation of Session state:{}",e);
        }
    }

    /**
     * Deletes every stored filter row of the session, one query per row; a failed delete is logged
     * and the remaining deletes still run. doTranslations calls this before evaluating endpoints,
     * so the rows written afterwards for this deploy start from an empty set for the session.
     */
    private static void removeFilterForCaptureConfig(final MonitorConfig tc)
    {
        
        List<FiltersDTO> rawDeviceList = null;
        try {
            rawDeviceList = getFilters(tc);
        } catch (Exception e) {
            log.error("Error reading the filter during start cleanup:{}",e);
        }
        log.info("Size of the return list:"+((rawDeviceList != null )?rawDeviceList.size():null));
        if(rawDeviceList != null ){
            for (FiltersDTO raw : rawDeviceList) {
                log.info("Device from filter table:"+raw.getSrcMac());
                try {
                    tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createDeleteFiltersQuery(raw.getId()));
                } catch (Exception e) {
                    log.error("Error deleting the filter during start cleanup:{}",e);
                }
            }
         }   
    }
    
    /**
     * Builds the per-switch configs for a full deploy. ADVANCED sessions skip everything below and
     * work from their stored rows. For the rest, the destination is resolved and the application
     * is mapped to port and protocol. The session's old rows are then deleted and each selected
     * endpoint is located on the network; the located nodes become filters grouped by switch.
     */
    private static List<DeviceMonitorConfig> doTranslations(final MonitorConfig tc) {
        final List<Node> nodeList = new ArrayList<>();
        L7App appToTap = tc.appToTap();
        if (appToTap == null) {
            appToTap = new DefaultL7App(DefaultL7App.ALL);
        }
        log.debug("App before translation:{}",appToTap.name());
        L7App appTrans = null;
        if (tc.captureLevel()!=null && tc.captureLevel().equals(CaptureLevel.ADVANCED.name())) {//advanced session
            log.info("Advanced capture creation");
            return synthesizeDeviceTapConfigAdvanced(tc);
        }
        log.info("Abstract capture creation");
        
        DNSRecordDTO dnsDto =  null;
        
        if(tc.destination() != null)
        {
            dnsDto = translateDNS(tc.destination());
            // An unresolved destination stops the deploy here, with state DNS_ERROR and before any
            // filter row is deleted.
            if (!dnsDto.isResolved())
            {
                ((DefaultMonitorConfig) tc).setState(MonitorState.DNS_ERROR);
                return null;
            }
        }
        // Change the app to map with primitives
        if(!isNull(appToTap) && appToTap.requiresTranslation()) {
        	log.debug("App is ABSTRACT, needs translation appTrans:{}",appToTap);
            // After a failed translation, appTrans stays null and appToTap becomes ALL. A
            // successful translation leaves appToTap as it was and supplies appTrans, which the
            // later steps prefer.
            try {
                appTrans = translateToPrimitives(appToTap);
                log.debug("App translated: {}", appTrans);
            } catch (SyntaxTranslationException e) {
                // on failure capture ALL
                appToTap = new DefaultL7App(DefaultL7App.ALL);
                log.error("Failed in App translation, default to ALL");
            }
        }
        log.debug("App after translation appToTap :{} appTrans:{}",appToTap.name(),appTrans);
        removeFilterForCaptureConfig(tc);
           
        // Group scope ALL takes every endpoint of every user in the group. Otherwise the session's
        // monitored-user rows decide. A user with device scope ALL contributes all of their
        // endpoints, and any other row names a single endpoint.
        if(tc.groupScope()!=null && tc.groupScope() == Scope.ALL) {
            Set<User> allUsers = tapManager.adminSrvc().getUserByGroups(tc.groupName());
            for(User user : allUsers) {
                log.info("CaptureSessionconfig created for all the users and devices of the group:{}",tc.groupName());
                List<EndpointDevice> endPoints = tapManager.adminSrvc().getEndPointDevices(user.name());
                if(endPoints != null) {
                    for(EndpointDevice device : endPoints) {
                    	checkNodeManager(device, nodeList, tc, appToTap,appTrans,dnsDto);
                    }
                }
            }         
        }
        else{
            log.info("CaptureSessionconfig created for specific the users and devices of a selected group");
            List<MonitoredUsersDTO> sessionUsers = getMonitoredUser(((DefaultMonitorConfig)tc).getId().getValue().toString());
            if(sessionUsers != null) {
                log.info("Monitored user list Size:"+sessionUsers.size());
                List<EndpointDevice> epList =new ArrayList<>();
                for (MonitoredUsersDTO monitorUser : sessionUsers) {
                    User user = monitorUser.getUser();
                    log.debug("CaptureSessionconfig Monitered user name:"+user.name() + " scope:"+monitorUser.getDeviceScope()+ " and group:"+tc.groupName());
                    if(monitorUser.getDeviceScope()==Scope.ALL) {
                        List<EndpointDevice> endPoints = tapManager.adminSrvc().getEndPointDevices(user.name());
                        if(endPoints != null) {
                            for(EndpointDevice device : endPoints) {
                                checkNodeManager(device, nodeList, tc, appToTap,appTrans,dnsDto);
                            }
                        }            
                    } else {
                        final EndpointDevice epDevice = monitorUser.endPointDevice();
                        // check that this endpoint DEVICE has not been re-assigned to some other USER
                        if(epDevice.getDeviceOwner().name().equals(monitorUser.getUser().name())) {
                            epList.add(monitorUser.endPointDevice());
                        } else{
                            log.info("ignoring this MAC as it has been assigned from {} to {} ", monitorUser.getUser().name(), epDevice.getDeviceOwner().name());
                        }
                    }
                }
                // Single named endpoints are evaluated after all users, so their nodes come after
                // those of whole-user selections in nodeList.
                for(EndpointDevice ep : epList)
                    checkNodeManager(ep, nodeList, tc, appToTap,appTrans,dnsDto);
            }
        }
        // Uses the translated application when there is one. Otherwise it uses the original, or
        // ALL after a failed translation.
        return synthesizeDeviceTapConfigDeploy(nodeList, appTrans == null ? appToTap : appTrans, tc, dnsDto);
    }
    
    /**
     * Produces a DNS record for the session destination. An IPv4 literal is marked resolved
     * without any lookup. Anything else, an IPv6 literal included, goes to the net service. On a
     * DNSResult, a repeating re-resolve every 8 hours is scheduled and each non-IPv6 address is
     * added; the record is resolved only if at least one was added. On a DNSError, or any other
     * result, it stays unresolved. Example: a name with only IPv6 addresses comes back unresolved.
     */
    private static DNSRecordDTO translateDNS(final String destination)
    {
        DNSRecordDTO dnsRecord = null;
        if (InetAddressUtils.isIPv4Address(destination))
        {
            dnsRecord = new DNSRecordDTO();
            dnsRecord.setResolved(true);
            dnsRecord.addIp(IpAddress.valueOf(destination));
        }
        else
        {
            dnsRecord = new DNSRecordDTO();
            dnsRecord.setHostName(destination);
            dnsRecord.setResolved(false);
            AbstractResult<? extends Result, ResultType> result = tapManager.netService().beginTask(dnsRecord);
            
            if (result.getValue() instanceof DNSResult)
            {
                log.info ("scheduled dns resolve request for {}", dnsRecord.getHostName());
                tapManager.netService().beginScheduledAsyncTask(dnsRecord, 8, 8 , TimeUnit.HOURS);
                InetAddress[] addresses = ((DNSResult)result.getValue()).getInetAddress();
                for (InetAddress inetAddress : addresses)
                {
                    log.info ("dns resolved for hostname {} with {}",inetAddress.getHostName(), inetAddress.getHostAddress() );
                    if (!InetAddressUtils.isIPv6Address(inetAddress.getHostAddress())) // consider only ipv4
                    {
                        dnsRecord.addIp(IpAddress.ip(inetAddress));
                        dnsRecord.setResolved(true);
                    }
                }
            }
            
            if (result.getValue() instanceof DNSError )
            {
                DNSError dnsError = (DNSError)result.getValue();
                log.info ("dns failed to resolve {}", dnsError.getDnsError());
            }
        }
        return dnsRecord;
    }
    
        
    /**
     * Redeploy counterpart of doTranslations, with the same ADVANCED shortcut, DNS check and
     * application mapping. The stored rows are not deleted, and only the single node found from
     * the session's raw config is used. A DNS failure posts its own event and returns null without
     * setting DNS_ERROR.
     */
    private static List<DeviceMonitorConfig> doTranslationsForRedeploy(final MonitorConfig tc) {
        final List<Node> nodeList = new ArrayList<>();
        L7App appTrans = null;
        L7App appToTap = tc.appToTap();
        if (appToTap == null) {
            appToTap = new DefaultL7App(DefaultL7App.ALL);
        }
        if (tc.captureLevel()!=null && tc.captureLevel().equals(CaptureLevel.ADVANCED.name())) {//advanced session
            return synthesizeDeviceTapConfigAdvanced(tc);
        }
        
        DNSRecordDTO dnsDto =  null;
        
        if(tc.destination() != null)
        {
            dnsDto = translateDNS(tc.destination());
            if(!dnsDto.isResolved())
            {
                log.error("No device config object to redeploy into device since dns not resolved");
                tapManager.postEventLog ("Capture session '"+tc.name()+ "'. DNS could not be resolved.",EventLogSeverity.ERROR);
                return null;
            }
        }
      
        if(!isNull(appToTap) && appToTap.requiresTranslation()) {
            try {
                appTrans = translateToPrimitives(appToTap);
            } catch (SyntaxTranslationException ex) {
                appToTap = new DefaultL7App(DefaultL7App.ALL);
            }
        }
        checkNodeManagerRedploy(nodeList, tc);
        log.info("calling redploy for {}",(nodeList.size()!=0? nodeList.get(0).toString(): 0));
        return synthesizeDeviceTapConfigDeploy(nodeList, appTrans == null ? appToTap : appTrans, tc,dnsDto);
    }
    
    /**
     * Reads the monitored-user rows linked to the session id. A query failure returns null, which
     * doTranslations treats as having no users.
     */
    private static List<MonitoredUsersDTO> getMonitoredUser(final String tapConfigId)
    {
        log.debug("in the getMonitoered user method:"+tapConfigId);
        try {
            MonitoredUsersFilter muFilter = new MonitoredUsersFilter();
            EqualityCondition<String> tapConfigEntityEqualityCondition = new EqualityCondition<String> (tapConfigId, EqualityCondition.Mode.EQUAL);
            muFilter.setTapConfigEqualityCondition(tapConfigEntityEqualityCondition);
            return tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createFindMonitoredUsersQuery(muFilter, null));
        } catch (Exception e) {
            log.error("Error while reading the MonitoredUsers from the Database");
            return null;
        }
    }
    
    /**
     * Adds the endpoint's latest network node to nodeList. An endpoint without a node is
     * remembered on the session and recorded in the filter table as NO_NETWORK_NODE, once per
     * direction when reverse flow is on. Without a destination, the rows are written here with the
     * translated application. With a destination, FilterHelper writes them with the untranslated
     * appToTap and the resolved DNS record.
     */
    private static void checkNodeManager(final EndpointDevice endPoint, final List<Node> nodeList, final MonitorConfig tc, final L7App appToTap, final L7App appTrans,final DNSRecordDTO dnsDTO) {
        
        Node networkNode = assesNetworkTouchPoint(endPoint.ip());
        if(networkNode != null) {
            log.debug("Adding the network node:"+networkNode);
            nodeList.add(networkNode);
        } else {
            if(tc.destination() == null)
            {
                ((DefaultMonitorConfig)tc).addNoNetworkNode(endPoint.mac());
                updateNoNetworkFound(endPoint, (appTrans == null ? appToTap : appTrans), tc,false);
                if(tc.isReverseFlow())
                    updateNoNetworkFound(endPoint, (appTrans == null ? appToTap : appTrans), tc,true);
            }
            else
            {    
                ((DefaultMonitorConfig)tc).addNoNetworkNode(endPoint.mac());
                FilterHelper.createOrUpdateFilter(null, endPoint, appToTap, 
                        null, null, tc, false, dnsDTO,MvErrorCodes.NO_NETWORK_NODE.name(), tapManager);
                if(tc.isReverseFlow())
                    FilterHelper.createOrUpdateFilter(null, endPoint, appToTap, 
                            null, null, tc, true, dnsDTO,MvErrorCodes.NO_NETWORK_NODE.name(), tapManager);   
            }
        }
    }
    
    /**
     * Finds the node for a redeploy. A raw config VLAN other than 0 looks the node up by source IP
     * in that segment. Otherwise the first entry of the session's network-node list is located by
     * its latest attachment, so that list must then hold at least one entry. Finding nothing
     * leaves nodeList empty, which redeployConfig reports as no node found.
     */
    private static void checkNodeManagerRedploy(final List<Node> nodeList, final MonitorConfig tc) {
        Node networkNode = null;
        if(tc.rawConfigToTap().getVlan()!=null && tc.rawConfigToTap().getVlan().toInt() != 0 )
            networkNode = tapManager.nodeSrvc().getNode(tc.rawConfigToTap().srcIp(), SegmentId.valueOf(tc.rawConfigToTap().getVlan()));
        else
            networkNode = assesNetworkTouchPoint(tc.getNetworkNode().get(0));
        if(networkNode != null) {
            log.debug("Adding the network node:"+networkNode);
            nodeList.add(networkNode);
        }
    }
    
    /**
     * Maps an abstract application to its stored primitive form by name. The result carries only
     * the port, transport protocol and network protocol. An unknown name throws
     * SyntaxTranslationException with APP_NOT_MAPED, and both callers turn that into ALL.
     */
    private static L7App translateToPrimitives(final L7App appToTap) throws SyntaxTranslationException
    {
        L7App app = tapManager.adminSrvc().getL7App(appToTap.name());
        if(isNull(app)) throw new SyntaxTranslationException(MvErrorCodes.APP_NOT_MAPED);
        DefaultL7App appToTapTrans = new DefaultL7App(app.port(), app.transportProtocol(), app.networkProtocol());
        log.debug("synthesized app = {}", appToTapTrans);
        return appToTapTrans;
    }
    
    
    /**
     * Records an endpoint that has no network node by updating the existing row for its MAC and
     * direction, or adding a new one. IPs are cleared. The application port becomes the
     * destination port on forward rows and the source port on reverse rows. New rows get a
     * priority by direction, while updated rows keep theirs. Storage failures are printed and
     * swallowed.
     */
    private static void updateNoNetworkFound(final EndpointDevice networkNode, final L7App appToTap, final MonitorConfig tc, final boolean reverse)  
    {
        log.debug("mac in search:"+networkNode);
        if(networkNode == null)
            return;
        FiltersDTO fromTable = null;
        List<FiltersDTO> fromTableList = FilterHelper.getFilterByMacKey(networkNode.mac(),((DefaultMonitorConfig)tc).getId(),reverse, tapManager);
        if(fromTableList!=null && fromTableList.size() > 0)
        {
            fromTable = fromTableList.get(0);
        }
        log.debug("mac after search:"+((fromTable != null)? fromTable.getSrcMac(): null));
        if(fromTable== null){
            log.debug("new mac created");
            FiltersDTO raw = new FiltersDTO();
            DefaultMonitorConfig dconfig = new DefaultMonitorConfig(((DefaultMonitorConfig)tc).getId());
            dconfig.setState(tc.getState());
            raw.setTapConfig(dconfig);
            raw.setMacKey(networkNode.mac());
            raw.setSrcIp(null);
            raw.setDstIp(null);
            if (reverse)
            {
                raw.setDstMac(networkNode.mac());
                raw.setSrcPort(BigPortNumber.valueOf((appToTap.port().toString())));
                raw.setPriority(SessionCache.REVERSE_PRIORITY);
            }
            else
            {
                raw.setSrcMac(networkNode.mac());
                raw.setPriority(SessionCache.FORWARD_PRIORITY);
                raw.setDstPort(BigPortNumber.valueOf((appToTap.port().toString())));
            }
            raw.setIpProtocol(getApp(appToTap));
            raw.setStatus(MvErrorCodes.NO_NETWORK_NODE.name());
            raw.setTimeStamp(getCurrentTime());
            try {
                tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createAddFiltersQuery(raw));
            } catch(Exception e){
                e.printStackTrace();
            }
            
        } else {
            log.debug("updated the mac");
            fromTable.setIpProtocol(getApp(appToTap));
            fromTable.setSrcIp(null);
            fromTable.setDstIp(null);
            if (reverse)
            {
                fromTable.setDstMac(networkNode.mac());
                fromTable.setSrcPort(BigPortNumber.valueOf((appToTap.port().toString())));
            }
            else
            {
                fromTable.setSrcMac(networkNode.mac());
                fromTable.setDstPort(BigPortNumber.valueOf((appToTap.port().toString())));
            }
            fromTable.setStatus(MvErrorCodes.NO_NETWORK_NODE.name());
            fromTable.setTimeStamp(getCurrentTime());
            try {
                tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createUpdateFiltersQuery(fromTable));
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Gives the protocol text stored in a row: port 0 means the ALL application and gives "ALL",
     * and any other port gives the transport protocol's short name. Example: an application on
     * port 0 stores "ALL" whatever its transport protocol.
     */
    private static String getApp(final L7App appToTap) {
        if (appToTap.port().toInt()==0)
            return "ALL";
        return appToTap.transportProtocol().getShortName();
    }
    
    /**
     * Marks the session's rows for this endpoint NETWORK_NODE_UNAVAILABLE in each active
     * direction, then recounts switches from the stored rows and posts the dashboard event.
     * configureReconnectedDPID later picks up rows with that status to deploy them again.
     */
    static void setFilterStateOnDPRemove(EndpointDevice endPoint, final MonitorConfig tc)
    {
        log.debug("Is Flow uni/bi-directional? {}", tc.isReverseFlow());
        log.debug("Updating forward flow...");
        FilterHelper.updateFilter(endPoint, tc, false, MvErrorCodes.NETWORK_NODE_UNAVAILABLE.name(), tapManager);
        if (tc.isReverseFlow())
        {
            log.debug("Updating reverse flow....");
            FilterHelper.updateFilter(endPoint, tc, true, MvErrorCodes.NETWORK_NODE_UNAVAILABLE.name(), tapManager);
        }
        DefaultMonitorConfig dm = getTotalSwitch((DefaultMonitorConfig)tc);        
        updateDashBoard(dm);
    }
   
    /**
     * Posts the dashboard event using the failed and success switch counts last stored on the
     * config, which getTotalSwitch normally sets just before.
     */
    private static void updateDashBoard(final DefaultMonitorConfig tc)
    {
        tapManager.postEventLogForDashboard ("Capture session '"+tc.name()+ "'. Device IP : " + tc.getState(),
                EventLogSeverity.INFO,EventLogArea.CAPTURING,tc.name(),tc.getState(),tc.getFailedOnDeviceCount(),tc.getScuuessOnDevice());
    }
    
    /**
     * Recounts distinct target switches from the session's stored rows: a switch with any
     * non-ACTIVE row is failed and the rest succeed. Example: rows on A (ACTIVE), A
     * (NO_NETWORK_NODE) and B (ACTIVE) give success 2 − 1 = 1 and failed 1. On a read error, or
     * when there are no rows, the config's counts stay as they were. A row without a switch counts
     * as one more switch.
     */
    private static DefaultMonitorConfig getTotalSwitch(DefaultMonitorConfig dmc)
    {
        Set<IpAddress> successCount = new HashSet<>();
        Set<IpAddress> failedCount = new HashSet<>();
        List<FiltersDTO> filterDtos = null;
        FiltersFilter filters = new FiltersFilter();
        filters.setTapConfigEqualityCondition(new EqualityCondition(dmc.getId().getValue().toString(), EqualityCondition.Mode.EQUAL));
        try {
            filterDtos = tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createFindFiltersQuery(filters, null));
        } catch (Exception e) {
            log.error("Error in returning filter DTO's {} ", e );
            return dmc;
        }
        if(filterDtos == null || filterDtos.size() == 0){
            return dmc;
        } else {
            for (FiltersDTO filter : filterDtos) {
                successCount.add(filter.getTargetSwitch());
                if(filter.getStatus().equals(MonitorState.ACTIVE.name())){
                    
                } else {
                    failedCount.add(filter.getTargetSwitch());
                    log.info("DEVICE_AVAILABILITY_CHANGED failed {} size {}", filter.getTargetSwitch(), failedCount.size());
                }
            }
            dmc.setScuuessOnDevice(successCount.size()-failedCount.size());
            dmc.setFailedOnDeviceCount(failedCount.size());
        }  
        return dmc;
    }
    
    /**
     * Creates or refreshes the stored row for one endpoint and direction on its host switch, ready
     * for deployment. Forward rows match on the source address and take the app port as
     * destination port. Reverse rows match on the destination address and take the app port as
     * source port. It returns null, so the caller adds no filter, when the existing row is still
     * ACTIVE; otherwise it returns what the add or update query yields.
     */
    private static FiltersDTO updateFilterTable(final Node networkNode, final L7App appToTap,
    		final IpAddress hostSwitch, BigPortNumber hostPort, final MonitorConfig tc, final boolean reverse) {
        log.debug("mac in search:"+networkNode.mac());
        FiltersDTO fromTable = null;
        List<FiltersDTO> fromTableList = FilterHelper.getFilterByMacKey(networkNode.mac(),((DefaultMonitorConfig)tc).getId(),reverse, tapManager);
        if(fromTableList!=null && fromTableList.size() > 0)
        {
            fromTable = fromTableList.get(0);
        }
        
        Device dev = tapManager.devSrvc().getDevice(hostSwitch);
        boolean is2920Switch = false;
        log.debug("device {}  ", dev);
        // On a switch whose name contains "2920", the row matches the host by IP and leaves the
        // MAC empty. On every other switch it matches by MAC and leaves the IP empty.
        if (dev != null && dev.name().indexOf("2920")>-1)
        {
            is2920Switch=true;
            log.debug("detected 2920 model");
        }
        
        log.debug("mac after search:"+ ((fromTable != null)? fromTable.getSrcMac() : null));   
        if (fromTable==null) {
            log.debug("new mac created"); 
            FiltersDTO raw = new FiltersDTO();
            DefaultMonitorConfig dconfig = new DefaultMonitorConfig(((DefaultMonitorConfig)tc).getId());
            dconfig.setState(tc.getState());
            dconfig.setMode(tc.mode());
            raw.setTapConfig(dconfig);
            raw.setMacKey(networkNode.mac());
            raw.setTargetSwitch(hostSwitch);
            
            // dpid of the device the node is attached to
            raw.setDpid(networkNode.location().elementId().fingerprint()); 
            
            // Port 0 stores "ALL" as the protocol, the same rule getApp applies.
            if (appToTap.port().toInt()==0) { 
                raw.setIpProtocol("ALL");
            } else {
                raw.setIpProtocol(appToTap.transportProtocol().getShortName());
            }

            if (reverse) 
            {
                if (is2920Switch)
                {
                    raw.setDstIp(networkNode.ip());
                    raw.setDstMac(null);
                }
                else
                {
                    raw.setDstIp(null);
                    raw.setDstMac(networkNode.mac());
                }
                raw.setSrcPort(BigPortNumber.valueOf((appToTap.port().toString())));
                raw.setPriority(SessionCache.REVERSE_PRIORITY);
            }
            else
            {
                if (is2920Switch)
                {
                    raw.setSrcIp(networkNode.ip());
                    raw.setSrcMac(null);
                }
                else
                {
                    raw.setSrcIp(null);
                    raw.setSrcMac(networkNode.mac());
                }
                raw.setDstPort(BigPortNumber.valueOf((appToTap.port().toString())));
                raw.setPriority(SessionCache.FORWARD_PRIORITY);
            }
            // "-" marks the row as waiting for a device outcome; updateDbDeploy replaces it once
            // deployFlows has run.
            raw.setStatus("-");
            if(hostPort != null) {
                raw.setInPort(hostPort);
            }
            log.debug("Time the entry updated:"+new Date().toString());
            raw.setTimeStamp(getCurrentTime());
            try {
                fromTable = tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createAddFiltersQuery(raw));
            } catch(Exception e){
                e.printStackTrace();
            }
         }
         else{
             log.info("stastus {}", fromTable.getStatus());
             // An existing row that is still ACTIVE means its previous flow was not removed. This
             // node event is then ignored rather than overwriting that row.
             if (fromTable.getStatus().equals(MvErrorCodes.ACTIVE.name()))
             {
                 log.info("failed to remove previous flow , hence ignoring this event");
                 return null;
             }
             log.debug("updated the mac");
             fromTable.setTargetSwitch(hostSwitch);
             fromTable.setDpid(networkNode.location().elementId().fingerprint());
             if (appToTap.port().toInt() == 0) { 
                 fromTable.setIpProtocol("ALL");
             } else {
                 fromTable.setIpProtocol(appToTap.transportProtocol().getShortName());
             }    
             if (reverse) 
             {
                 if (is2920Switch)
                 {
                     fromTable.setDstIp(networkNode.ip());
                     fromTable.setDstMac(null);
                 }
                 else
                 {
                     fromTable.setDstIp(null);
                     fromTable.setDstMac(networkNode.mac());
                 }
                 fromTable.setSrcPort(BigPortNumber.valueOf((appToTap.port().toString())));
                 fromTable.setPriority(SessionCache.REVERSE_PRIORITY);
             }
             else
             {
                 if (is2920Switch)
                 {
                     fromTable.setSrcIp(networkNode.ip());
                     fromTable.setSrcMac(null);
                 }
                 else
                 {
                     fromTable.setSrcIp(null);
                     fromTable.setSrcMac(networkNode.mac());
                 }
                 fromTable.setDstPort(BigPortNumber.valueOf((appToTap.port().toString())));
                 fromTable.setPriority(SessionCache.FORWARD_PRIORITY);
             }
             fromTable.setStatus("-");
            if(hostPort != null) {
                fromTable.setInPort(hostPort);
            }
            log.debug("Time the entry updated:"+new Date().toString());
            fromTable.setTimeStamp(getCurrentTime());
            try {
                fromTable = tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createUpdateFiltersQuery(fromTable));
            } catch (Exception e) {
                log.error("update filter {}", e);
            }
         }
        
        return fromTable;
    }
    
    
    /**
     * Revokes flows left for this MAC by an earlier deploy. If the forward and reverse rows share
     * a switch, one revoke covers both. If they differ, the forward switch is revoked first, then
     * the reverse switch. Otherwise each direction that has a switch is revoked on its
     * own. Events are suppressed throughout.
     */
    static void cleanStaleFilter(MacAddress mac, DefaultMonitorConfig dc)
    {
        // Both start as fresh empty rows rather than null. The null checks below therefore always
        // pass, and only the target switch decides which branch runs.
        FiltersDTO forward = new FiltersDTO();
        FiltersDTO reverse = new FiltersDTO();
        List<FiltersDTO> forwardList = FilterHelper.getFilterByMacKey(mac,dc.getId(),false, tapManager);
        List<FiltersDTO> reverseList = FilterHelper.getFilterByMacKey(mac,dc.getId(),true, tapManager);
        if(forwardList!=null && forwardList.size() > 0)
        {
            forward = forwardList.get(0);
        } 
        if(reverseList!=null && reverseList.size() > 0)
        {
            reverse = reverseList.get(0);
        }
        
        if (forward != null && reverse != null)
        {
            if(forward.getTargetSwitch()!= null && reverse.getTargetSwitch()!=null)
            {
                List<IpAddress> switchIps = new ArrayList<IpAddress>();
                if (forward.getTargetSwitch().equals(reverse.getTargetSwitch()))
                {
                    RawConfigDTO rawConfig = new RawConfigDTO();
                    switchIps.add(forward.getTargetSwitch());
                    rawConfig.switchIp(switchIps);
                    rawConfig.srcMac(mac.toString());
                    dc.setRawConfigToTap(rawConfig);
                    revokeConfig(dc, true);
                    log.debug("clean forward {} target switch {}", mac,forward.getTargetSwitch());
                }
                else
                {
                    RawConfigDTO rawConfig = new RawConfigDTO();
                    switchIps.add(forward.getTargetSwitch());
                    rawConfig.switchIp(switchIps);
                    rawConfig.srcMac(mac.toString());
                    dc.setRawConfigToTap(rawConfig);
                    revokeConfig(dc, true);
                    switchIps.set(0, reverse.getTargetSwitch());
                    rawConfig.switchIp(switchIps); // then the reverse switch alone: the revoke reads only the first listed one
                    rawConfig.srcMac(mac.toString());
                    dc.setRawConfigToTap(rawConfig);
                    revokeConfig(dc, true);
                    log.debug("clean forward {} target switch {} reverse {} ", mac,forward.getTargetSwitch(),
                    		reverse.getTargetSwitch());
                }
                return;
            }
        }
        
        if (forward != null)
        {
            if (forward.getTargetSwitch() != null)
            {
                RawConfigDTO rawConfig = new RawConfigDTO();
                List<IpAddress> switchIps = new ArrayList<IpAddress>();
                switchIps.add(forward.getTargetSwitch());
                rawConfig.switchIp(switchIps);
                rawConfig.srcMac(mac.toString());
                dc.setRawConfigToTap(rawConfig);
                revokeConfig(dc, true);
                log.debug("clean forward {} target switch {}", mac,forward.getTargetSwitch());
            }
        }
        
        if (reverse != null)
        {
            if (reverse.getTargetSwitch() != null)
            {
                RawConfigDTO rawConfig = new RawConfigDTO();
                List<IpAddress> switchIps = new ArrayList<IpAddress>();
                switchIps.add(reverse.getTargetSwitch());
                rawConfig.switchIp(switchIps);
                rawConfig.srcMac(mac.toString());
                dc.setRawConfigToTap(rawConfig);
                revokeConfig(dc, true);
                log.debug("clean forward {} target switch {}", mac,reverse.getTargetSwitch());
            }
        }
    }
    
    /**
     * IP-keyed counterpart of cleanStaleFilter for ADVANCED sessions. Only the first forward and
     * first reverse rows are examined, the raw config carries srcIp instead of srcMac, and revokes
     * run silently. When both directions have a switch, a shared switch is revoked once and
     * different switches forward then reverse. Otherwise each direction that has a switch is
     * revoked alone.
     */
    static void cleanStaleIPFilterAdvanced(IpAddress ip, DefaultMonitorConfig dc) {
    	List<FiltersDTO> forward = FilterHelper.getFilterByIp(ip,dc.getId(),false,tapManager);
        if(forward != null) {
            log.debug("Forward flows size: "+forward.size());
        }
    	List<FiltersDTO> reverse = FilterHelper.getFilterByIp(ip,dc.getId(),true,tapManager);
    	if(reverse != null) {
    	    log.debug("Reverse flows size: "+reverse.size());
    	}
    	
    	if(forward != null && reverse != null && forward.size() >0 && reverse.size()>0
    	        && forward.get(0).getTargetSwitch()!= null && reverse.get(0).getTargetSwitch()!=null) {
    	        log.debug("Cleaning bi-directional flows");
                List<IpAddress> switchIps = new ArrayList<IpAddress>();
                if (forward.get(0).getTargetSwitch().equals(reverse.get(0).getTargetSwitch())) {
                    RawConfigDTO rawConfig = new RawConfigDTO();
                    switchIps.add(forward.get(0).getTargetSwitch());
                    rawConfig.switchIp(switchIps);
                    rawConfig.srcIp(ip);
                    dc.setRawConfigToTap(rawConfig);
                    revokeConfig(dc, true);
                    log.debug("clean forward {} target switch {}", ip,forward.get(0).getTargetSwitch());
                } else {
                    RawConfigDTO rawConfig = new RawConfigDTO();
                    switchIps.add(forward.get(0).getTargetSwitch());
                    rawConfig.switchIp(switchIps);
                    rawConfig.srcIp(ip);
                    dc.setRawConfigToTap(rawConfig);
                    revokeConfig(dc, true);
                    switchIps.set(0, reverse.get(0).getTargetSwitch());
                    rawConfig.switchIp(switchIps); // then the reverse switch alone: the revoke reads only the first listed one
                    rawConfig.srcIp(ip);
                    dc.setRawConfigToTap(rawConfig);
                    revokeConfig(dc, true);
                    log.debug("clean forward {} target switch {} reverse {} ", ip,forward.get(0).getTargetSwitch(),
                    		reverse.get(0).getTargetSwitch());
                }
    	} else {
    	    log.debug("Cleaning uni-directional flows");
    	    if(forward != null && forward.size()>0 && forward.get(0).getTargetSwitch() != null) {
    	        RawConfigDTO rawConfig = new RawConfigDTO();
    	        List<IpAddress> switchIps = new ArrayList<IpAddress>();
    	        switchIps.add(forward.get(0).getTargetSwitch());
    	        rawConfig.switchIp(switchIps);
    	        rawConfig.srcIp(ip);
    	        dc.setRawConfigToTap(rawConfig);
    	        revokeConfig(dc, true);
    	        log.debug("clean uni-forward {} target switch {}", ip,forward.get(0).getTargetSwitch());
    	    }
    	    
    	    if(reverse !=null && reverse.size()>0 && reverse.get(0).getTargetSwitch() != null) {
    	        RawConfigDTO rawConfig = new RawConfigDTO();
                List<IpAddress> switchIps = new ArrayList<IpAddress>();
                switchIps.add(reverse.get(0).getTargetSwitch());
                rawConfig.switchIp(switchIps);
                rawConfig.srcIp(ip);
                dc.setRawConfigToTap(rawConfig);
                revokeConfig(dc, true);
                log.debug("clean uni-reverse {} target switch {}", ip,reverse.get(0).getTargetSwitch());
    	    }
    	}
    }
    
    /**
     * Revokes old flows for a MAC in a session that has a destination. Forward rows are indexed by
     * destination IP, and each reverse row is paired with the forward row whose destination is its
     * source. Guava's uniqueIndex rejects duplicate keys, so the forward rows must have distinct
     * destination IPs. Every reverse row needs a forward partner.
     */
    static void cleanStaleFilterForDNS(MacAddress mac, DefaultMonitorConfig dc)
    {
        
        List<FiltersDTO> forward = FilterHelper.getFilterByMacKey(mac,dc.getId(),false, tapManager);
        List<FiltersDTO> reverse = FilterHelper.getFilterByMacKey(mac,dc.getId(),true, tapManager);
        ImmutableMap<IpAddress,FiltersDTO  > map = Maps.uniqueIndex(forward, new Function<FiltersDTO, IpAddress>() {
            public IpAddress apply(FiltersDTO filter) {
                if (filter!=null ) {
                    return filter.getDstIp();
                }
                return IpAddress.BROADCAST_IPv4;
           }
           });
        for(FiltersDTO rvFilter: reverse)
        {
            FiltersDTO fwFilter = map.get(rvFilter.getSrcIp()); // forward flow whose destination is the source of this reverse flow
            List<IpAddress> switchIps = new ArrayList<IpAddress>();
            // Each pair has four outcomes: a shared switch is revoked once; different switches are
            // revoked forward then reverse; only the forward switch is known; or only the reverse
            // switch is known. A pair with neither switch revokes nothing.
            if (fwFilter.getTargetSwitch() != null && rvFilter.getTargetSwitch() != null)
            {
            
                if (fwFilter.getTargetSwitch().equals(rvFilter.getTargetSwitch()))
                {
                    RawConfigDTO rawConfig = new RawConfigDTO();
                    switchIps.add(fwFilter.getTargetSwitch());
                    rawConfig.switchIp(switchIps);
                    rawConfig.srcMac(mac.toString());
                    dc.setRawConfigToTap(rawConfig);
                    revokeConfig(dc, true);
                    log.info("case 1:clean  forward {} target switch {}", mac,fwFilter.getTargetSwitch());
                }
                else
                {
                    RawConfigDTO rawConfig = new RawConfigDTO();
                    switchIps.add(fwFilter.getTargetSwitch());
                    rawConfig.switchIp(switchIps);
                    rawConfig.srcMac(mac.toString());
                    dc.setRawConfigToTap(rawConfig);
                    revokeConfig(dc, true);
                    switchIps.set(0, rvFilter.getTargetSwitch());
                    rawConfig.switchIp(switchIps); // then the reverse switch alone: the revoke reads only the first listed one
                    rawConfig.srcMac(mac.toString());
                    dc.setRawConfigToTap(rawConfig);
                    revokeConfig(dc, true);
                    log.info("case 2:clean forward {} target switch {} reverse {} ", mac,fwFilter.getTargetSwitch(),
                    		rvFilter.getTargetSwitch());
                }
            }
            else if (fwFilter.getTargetSwitch() != null)
            {
                RawConfigDTO rawConfig = new RawConfigDTO();
                switchIps.add(fwFilter.getTargetSwitch());
                rawConfig.switchIp(switchIps);
                rawConfig.srcMac(mac.toString());
                dc.setRawConfigToTap(rawConfig);
                revokeConfig(dc, true);
                log.debug("case 3:clean forward {} target switch {}", mac,fwFilter.getTargetSwitch());  
            }
            else
            {
                if (rvFilter.getTargetSwitch() != null)
                {
                    RawConfigDTO rawConfig = new RawConfigDTO();
                    switchIps.add(rvFilter.getTargetSwitch());
                    rawConfig.switchIp(switchIps);
                    rawConfig.srcMac(mac.toString());
                    dc.setRawConfigToTap(rawConfig);
                    revokeConfig(dc, true);
                    log.debug("case 4:clean forward {} target switch {}", mac,rvFilter.getTargetSwitch());
                }   
            }   
        }
        
    }
    
    /**
     * Turns located nodes into filters grouped by host switch, one RawDeviceMonitorConfig per
     * switch. Each node's old flows are revoked first. Then its forward row, and with reverse flow
     * its reverse row, are written and converted to filters. Example: three nodes, two on switch S
     * and one on T, give two configs, with S holding up to four filters when reverse flow is on.
     */
    private static List<DeviceMonitorConfig> synthesizeDeviceTapConfigDeploy(final List<Node> networkNodes, final L7App appToTap, 
    		final MonitorConfig tc, final DNSRecordDTO dnsDto) {
        final List<DeviceMonitorConfig> dtc = new ArrayList<>();
        final Map<IpAddress, Set<Filter>> filterMap = new HashMap<IpAddress, Set<Filter>>();
        
        if(networkNodes.size() != 0){
            log.info("Network node size:{}",networkNodes.size());
            for (Node networkNode : networkNodes) {
                log.debug("Network node :{}",networkNode);
            
                BigPortNumber hostPort =  networkNode.location().interfaceId().port();
                IpAddress hostSwitch;
                try 
                {
                        hostSwitch = grabHostSwitchIp(networkNode);
                }
                catch (MonitorOperationException e) 
                {
                	// A node whose switch IP cannot be derived contributes no rows and no filters,
                	// and its old flows are not revoked.
                	continue;
                }
                log.debug("user is connected to port {} of switch {}", hostPort,hostSwitch);         
                                
                DefaultMonitorConfig config = (DefaultMonitorConfig)tc;
                if (tc.destination() != null)
                {
                    List<FiltersDTO> fromTable= null;
                    List<FiltersDTO> fromTableRev =null;
                    // With a destination, FilterHelper returns a list of rows per direction built
                    // from the DNS record. Stale flows are revoked first by
                    // cleanStaleFilterForDNS, which pairs rows by destination IP.
                    cleanStaleFilterForDNS(networkNode.mac(),config);
                    fromTable = FilterHelper.createOrUpdateFilter(networkNode,null, appToTap, 
                                     hostSwitch, null, tc, false, dnsDto, "-", tapManager);
                    if(tc.isReverseFlow())
                        fromTableRev = FilterHelper.createOrUpdateFilter(networkNode,null, appToTap, 
                                        hostSwitch, null, tc, true, dnsDto, "-", tapManager);
                    // The switch's set is created even when no row came back. A switch can
                    // therefore end up with an empty set, which deployFlows marks FAILED without
                    // calling the device.
                    Set<Filter> fil = filterMap.get(hostSwitch);
                    if(fil == null)
                    {
                        fil = new HashSet<Filter>();
                        filterMap.put(hostSwitch, fil);
                    }
                    if (fromTable!= null && fromTable.size() != 0)
                    {
                        for(FiltersDTO filter : fromTable)
                        {
                            fil.add(createFilter(filter));
                        }
                    }
                    if(tc.isReverseFlow())
                    {
                        if(fromTableRev != null && fromTableRev.size() != 0)
                        {
                            for(FiltersDTO reverseFilter : fromTableRev)
                                fil.add(createFilter(reverseFilter));
                        }
                    }
                }
                else
                {
                    //create the filter table entries
                    cleanStaleFilter(networkNode.mac(),config);
                    // updateFilterTable returns null for a row that is still ACTIVE, and that
                    // direction then adds no filter.
                    FiltersDTO fromTable = updateFilterTable(networkNode, appToTap,
                            hostSwitch, null, tc, false);
                    FiltersDTO fromTableRev = null;
                    
                    if(tc.isReverseFlow())
                        fromTableRev = updateFilterTable(networkNode, appToTap,
                                hostSwitch, null, tc, true);
                    Set<Filter> fil = filterMap.get(hostSwitch);
                    if(fil == null)
                    {
                        fil = new HashSet<Filter>();
                        filterMap.put(hostSwitch, fil);
                    }
                    
                    if(fromTable != null){
                        fil.add(createFilter(fromTable));
                    }
                    if(tc.isReverseFlow()){
                        if (fromTableRev!=null)
                            fil.add(createFilter(fromTableRev));
                    }
                }             
            }
            
            for(Entry<IpAddress,Set<Filter>> entry : filterMap.entrySet())
            {
                log.debug("Switch ip:{} filterMap.get(ip):{}", entry.getKey(),filterMap.get(entry.getKey()));
                dtc.add(new RawDeviceMonitorConfig(entry.getKey(), tc.tapSink(), filterMap.get(entry.getKey())));
            }             
        } else {
            log.error("No network nodes to act on. Size is :"+networkNodes.size());
        }
        return dtc;
    }
     
    /**
     * Marks every given row NO_NETWORK_NODE with a fresh timestamp. A failed update is printed,
     * and the remaining rows are still written.
     */
    private static void UpdateStatusAsNoNodeFound(final MonitorConfig tc, final List<FiltersDTO> dtos) {
        for(FiltersDTO dto : dtos) {
            dto.setTimeStamp(getCurrentTime());
            dto.setStatus(MvErrorCodes.NO_NETWORK_NODE.name());
            try {
                tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createUpdateFiltersQuery(dto));
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Builds device configs for an ADVANCED session from its stored rows. In NO_SELECTION mode,
     * the host switch is found from a forward row's source MAC or IP and stamped on every row.
     * Each row's old flows are then revoked and the rows are written back. In other modes, rows
     * that have a target switch are grouped per switch. Any exception, or a host that cannot be
     * placed, returns null.
     */
    private static List<DeviceMonitorConfig> synthesizeDeviceTapConfigAdvanced(final MonitorConfig tc) {
        List<DeviceMonitorConfig> dtc = new ArrayList<>();
        IpAddress hostSwitch = null;
        Set<Filter> filter = new HashSet<Filter>();
        List<FiltersDTO> filterDtos = null;
        Map<IpAddress, Set<Filter>> filterMap = new HashMap<IpAddress, Set<Filter>>();
        FiltersDTO dto = null;
        boolean switchIpDetected = false;
        FiltersFilter sessionIdfilter = new FiltersFilter();
        Node networkNode = null;
        List<FiltersDTO> dtos = null;
        DefaultMonitorConfig tapConfig;
        try {
            tapConfig = tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createGetTapConfigQuery(((DefaultMonitorConfig)tc).getId()));
            // The session is read back from storage. Its stored mode decides the branch, and its
            // stored sink is used for the single-config fallback at the end.
            sessionIdfilter.setTapConfigEqualityCondition(new EqualityCondition(tapConfig.getId().getValue().toString(), EqualityCondition.Mode.EQUAL));
            filterDtos = tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createFindFiltersQuery(sessionIdfilter, null));
            // Later forward rows overwrite networkNode, so the last forward row with a MAC or IP
            // decides the host. If that lookup fails, every row is marked NO_NETWORK_NODE and
            // nothing is deployed.
            if (tapConfig.mode().equals(MonitorMode.NO_SELECTION))
            {//no switch is given by the user, discover host-switch-ip from the given host mac/ip address
                log.info("activating session with switch_ip=NO SELECTION case ");
                for (FiltersDTO dto1 : filterDtos)
                {
                    log.info("start extracting filter attributes to compute the Switch IP from host MAC address or IP address...");
                    if (dto1.getSrcMac() != null &&  dto1.getPriority() == SessionCache.FORWARD_PRIORITY)
                    {
                        log.debug("NO Switch IP & Src MAC only provided");
                        networkNode = getNetworkNodeForCustomCriteria(dto1.getSrcMac(),null);                        
                        dto1.setMacKey(dto1.getSrcMac());
                        if(networkNode == null) {
                            UpdateStatusAsNoNodeFound(tc, filterDtos);
                            return null;
                        }
                    } else if(dto1.getSrcIp() != null &&  dto1.getPriority() == SessionCache.FORWARD_PRIORITY) {
                        log.debug("NO Switch IP & Src IP only provided");
                        networkNode = getNetworkNodeForCustomCriteria(null,dto1.getSrcIp());
                        if(networkNode == null) {
                            UpdateStatusAsNoNodeFound(tc, filterDtos);
                            return null;
                        }
                    }                  
                }              
            } 
            else
            {
                for (FiltersDTO dto1 : filterDtos)
                {
                    if(dto1.getTargetSwitch() != null)
                    {
                        log.info("valid switch selection case..add to map");
                        Set<Filter> f = filterMap.get(dto1.getTargetSwitch());
                        log.debug("Filters set:{}",f);
                        if(f == null)
                        {
                            f = new HashSet<Filter>();
                            log.debug("Creating a new set:{}",f);
                            filterMap.put(dto1.getTargetSwitch(), f);
                            log.debug("Added into the table:{}",filterMap);
                        }
                        log.debug("Adding filter into the set before:{}",filterMap);
                        f.add(createFilter(dto1));
                        log.debug("Adding filter into the set after:{}",filterMap);
                    }
                }
            }
            
            if (networkNode!=null)
            {//compute the host-switch-ip.
                log.debug("network node:"+networkNode);
                log.debug("No Switch Selection -Node details are:{}", networkNode.ip()+" , "+networkNode.mac());                    
                BigPortNumber hostPort =  networkNode.location().interfaceId().port();                
                try 
                {
                    hostSwitch = grabHostSwitchIp(networkNode);
                    log.info("No Switch Selection - hostSwitch IP resolved is: " + hostSwitch.toString());
                    switchIpDetected = true;
                    // Each row's stale-flow cleanup runs before that row is written back at the
                    // end of the iteration, so it works against the row as stored before this
                    // change. Forward rows are keyed by source address and reverse rows by
                    // destination address.
                    for(int i=0;i<filterDtos.size();i++) //once we have computed host-switch-ip, update the filter table with this computed ip.
                    {                          
                        dto = filterDtos.get(i);
                        dto.setTargetSwitch(hostSwitch);
                        if(dto.getPriority() == SessionCache.FORWARD_PRIORITY)
                        { 
                            if(dto.getSrcMac() != null){
                                dto.setMacKey(networkNode.mac());
                                cleanStaleFilter(networkNode.mac(),(DefaultMonitorConfig) tc);
                            } else if (dto.getSrcIp() != null) {
                                cleanStaleIPFilterAdvanced(networkNode.ip(), (DefaultMonitorConfig) tc);
                            }
                        }
                        else
                        {
                            if(dto.getDstMac() != null){
                                dto.setMacKey(networkNode.mac());
                                cleanStaleFilter(networkNode.mac(),(DefaultMonitorConfig) tc);
                            } else if (dto.getDstIp() != null) {
                                cleanStaleIPFilterAdvanced(networkNode.ip(), (DefaultMonitorConfig) tc);
                            }
                        }
                        dto.setDpid(networkNode.location().elementId().fingerprint());
                        log.debug("No Switch Selection - updating filter table rowId: " + dto.getId() + " with new switch IP");
                        tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createUpdateFiltersQuery(dto));
                    }    
                } catch (MonitorOperationException e) {
                    log.error("No Switch Selection - Unable to determine Switch IP for the given host");
                    return null;
                }
                log.debug("user is connected to port {} of switch {}", hostPort,hostSwitch);  
            }            
        } catch(Exception e) {
            log.error("Error in computing/updating the Host Switch IP {} ", e.toString());  
            return null;         
        }
        // filterMap is filled only outside NO_SELECTION mode, and only from rows with a switch.
        // Otherwise every row goes into one config whose switch is the last row's target switch.
        // In NO_SELECTION mode, every row was just stamped with the computed host switch.
        if(filterMap.size()>0)
        {
            for(Entry<IpAddress,Set<Filter>> entry : filterMap.entrySet())
            {
                log.debug("Switch ip:{} filterMap.get(ip):{}", entry.getKey(),filterMap.get(entry.getKey()));
                dtc.add(new RawDeviceMonitorConfig(entry.getKey(), tc.tapSink(), filterMap.get(entry.getKey())));
            } 
        }
        else if (filterDtos.size() > 0)
        {
            for (FiltersDTO filterDto : filterDtos)
            {
                hostSwitch = filterDto.getTargetSwitch();
                filter.add(createFilter(filterDto));
            }  
            dtc.add(new RawDeviceMonitorConfig(hostSwitch, tapConfig.tapSink(), filter));
        }
        log.info("synthesized DeviceCaptureSessionConfig {}", dtc);
        return dtc;
    }
    
    /**
     * When both a MAC and an IP are passed, the IP lookup runs last and its result, even null,
     * replaces the MAC result.
     */
    private static Node getNetworkNodeForCustomCriteria(MacAddress mac, IpAddress ip) {
        Node networkNode = null;
        if(mac!=null) {
            networkNode = assesNetworkTouchPoint(mac);
        }
        if(ip!=null) {
            networkNode = assesNetworkTouchPoint(ip);
        }
        return networkNode;
    }
    
    /**
     * Scans every known node for the given IP and keeps the one with the largest location
     * timestamp. Ties keep the first one seen, and timestamps of 0 or less are never chosen.
     * Example: matches with timestamps 100 and 250 return the node at 250. No nodes, or no match,
     * returns null.
     */
    static Node assesNetworkTouchPoint(IpAddress ip) {
        Iterator<Node> nodes = tapManager.nodeSrvc().getNodes();
        if (isNull(nodes)) {
            return null;
        }
        Node node = null;
        long ts = 0;
        while (nodes.hasNext()) {
            Node nd = nodes.next();
            // latest node with the given ip
            if (nd.ip().equals(ip) && nd.location().ts() > ts) {
                node = nd;
                ts = nd.location().ts();
            }
        }
        if (node == null) {
            log.warn("unable to detect attachment point of user {}", ip);
            return null;
        }
        log.debug("user-ip {}'s node found from flare={}", ip, node);
        return node;
    }
    
    /**
     * Returns all stored rows of the session, whatever their status; query errors propagate to the
     * caller.
     */
    static List<FiltersDTO> getFilters(final MonitorConfig tc) throws Exception 
    {
        FiltersFilter filters = new FiltersFilter();
        log.debug("Fetching filter DTO records for CaptureSessionid:" + ((DefaultMonitorConfig)tc).getId().getValue());
        filters.setTapConfigEqualityCondition(new EqualityCondition(((DefaultMonitorConfig)tc).getId().getValue().toString() , EqualityCondition.Mode.EQUAL));
        ReadQuery<List<FiltersDTO>> rq = tapManager.querySrvc().createFindFiltersQuery(filters, null);
        return tapManager.dataStoreSrvc().execute(rq);
    }
    
    // Retrieving filter table entries for the given switch_id
    private static List<FiltersDTO> getFiltersBySwitchIp(final MonitorConfig tc, final MvErrorCodes code) throws Exception 
    {
        // Narrows the session's rows to the given status and, if the raw config lists a switch, to
        // the first listed switch. An empty switch list searches every switch. A failed query
        // returns null instead of throwing.
        FiltersFilter filters = new FiltersFilter();
        List<FiltersDTO> filterDtos = null;
        log.debug("Fetching macs for CaptureSessionid:" + ((DefaultMonitorConfig)tc).getId().getValue());
        filters.setTapConfigEqualityCondition(new EqualityCondition(((DefaultMonitorConfig)tc).getId().getValue().toString()  , EqualityCondition.Mode.EQUAL));
        if(tc.rawConfigToTap().switchIp().size() != 0){
            filters.setSwitchIpEqualityCondition(new EqualityCondition(tc.rawConfigToTap().switchIp().get(0).toString(), EqualityCondition.Mode.EQUAL));
        }
        filters.setStatusEqualityCondition(new EqualityCondition(code.name(), EqualityCondition.Mode.EQUAL));
        try 
        {
            ReadQuery<List<FiltersDTO>> rq = tapManager.querySrvc().createFindFiltersQuery(filters, null);
            filterDtos = tapManager.dataStoreSrvc().execute(rq);
            log.debug("Returning matching filter DTOs, size is {}",filterDtos.size());
            return filterDtos;           
        } 
        catch (Exception e) 
        {
            log.error("Error in returning filter DTO's {} ", e );
            return null;
        } 
    }
    
    
    /**
     * Converts a stored row into the filter handed to the device service. The datapath id is
     * resolved from the row's dpid through flareDevSrvc and stays null if that fails. The protocol
     * is set only for tcp or udp, in any letter case, so "ALL" gives none. The masked constructor
     * is used as soon as either mask is present.
     */
    private static MonitorFilter createFilter(final FiltersDTO dbDevice) {
        IpProtocol proto = null;
        PortNumber srcPort = null;
        PortNumber dstPort = null;
        DeviceId d = null;
        com.hp.sdn.model.Device device;
        DataPathId dpid =null;
        try {
             d = DeviceId.valueOf(dbDevice.getDpid());
             device = tapManager.flareDevSrvc().getDevice(d);
             dpid = device.dpid();
        }
        catch (Exception ex)
        {
            log.debug("cannot resolve device for dpid {} ",dbDevice.getDpid());
        }
        log.debug("App to be translated:"+dbDevice.getIpProtocol());
        
        if (dbDevice.getIpProtocol() != null && (dbDevice.getIpProtocol().equalsIgnoreCase("tcp") || dbDevice.getIpProtocol().equalsIgnoreCase("udp")))
            proto = IpProtocol.valueOf(dbDevice.getIpProtocol());
        if (dbDevice.getSrcPort() != null)
            srcPort = PortNumber.valueOf(dbDevice.getSrcPort().toString());
        if (dbDevice.getDstPort() != null)
            dstPort = PortNumber.valueOf(dbDevice.getDstPort().toString());
        
        log.debug("Adding filter into the set before:" + dbDevice.getIpProtocol() + " : " + dbDevice.getInPort() +
                " : " + dbDevice.getSrcMac() + " : " + dbDevice.getDstMac() + " : " + dbDevice.getSrcIp() +
                " : " + dbDevice.getDstIp() + " : " + dbDevice.getSrcPort() + " : " + dbDevice.getDstPort());
        
        if (dbDevice.getSrcIpMask() == null && dbDevice.getDstIpMask() == null) {
            return new MonitorFilter(dbDevice.getId().getValue(), dbDevice.getSrcMac(), 
                    dbDevice.getDstMac(), dbDevice.getSrcIp(), dbDevice.getDstIp(), proto, 
                    srcPort, dstPort, dbDevice.getInPort(),dbDevice.getPriority(), dpid);   
        } else {
            log.debug("Adding filter into the set before:" + dbDevice.getIpProtocol() + " : " + dbDevice.getInPort() +
                " : " + dbDevice.getSrcMac() + " : " + dbDevice.getDstMac() + " : " + dbDevice.getSrcIp() +
                " : " + dbDevice.getDstIp() + " : " + dbDevice.getSrcPort() + " : " + dbDevice.getDstPort() +
                " : " + dbDevice.getSrcIpMask() + " : " + dbDevice.getSrcIpMask() +
                " : " + dbDevice.getDstIpMask() + " : " + dbDevice.getDstIpMask());
            return new MonitorFilter(dbDevice.getId().getValue(), dbDevice.getSrcMac(), 
                    dbDevice.getDstMac(), dbDevice.getSrcIp(), dbDevice.getDstIp(), dbDevice.getSrcIpMask(), 
                    dbDevice.getDstIpMask(),proto, srcPort,
                    dstPort, dbDevice.getInPort(), dbDevice.getPriority(), dpid);
        
        }  
    }

    /**
     * Redeploys flows to a switch that has reconnected. Rows still ACTIVE or marked
     * NETWORK_NODE_UNAVAILABLE are rebuilt as filters and pushed, and deployFlows writes their new
     * status back. With no such rows, the empty config is marked FAILED without contacting the
     * device.
     */
    static void configureReconnectedDPID(IpAddress ip, List<FiltersDTO> rawDeviceList, MonitorSink destinationIp) {
        Set<Filter> f = new HashSet<Filter>();
        try {
            for (FiltersDTO dbDevice : rawDeviceList) {
                if (dbDevice.getStatus().equals(MvErrorCodes.NETWORK_NODE_UNAVAILABLE.name())
                    || dbDevice.getStatus().equals(MonitorState.ACTIVE.name())) {
                    f.add(createFilter(dbDevice));
                }
            }
            log.info("Number of flows calculated for Destionation {} count:{} ", (destinationIp!=null)?destinationIp.sinkIp():null, f.size());
            deployFlows(new RawDeviceMonitorConfig(ip, destinationIp, f));
        } catch (Exception e) {
            log.error("Error while reading from filters table for undeploy:" + e);
        }
    }
    
    /**
     * Pushes one switch's filters through createTap and records the outcome through
     * updateDbDeploy, which also sets the device state; UNKNOWN means no exception. An unexpected
     * exception gives DEVICE_FAILED_CREATE, which redeployConfig queues for retry. SNMP timeouts
     * and operation errors give AUTHENTICATION_FAILURE, and a RuleExistsException gives
     * RULE_EXISTS in place of INSUFFICIENT_RESOURCE. A null config returns UNKNOWN without doing
     * anything.
     */
    @SuppressWarnings("unchecked")
    private static MvErrorCodes deployFlows(DeviceMonitorConfig capConfig)
    {
        long tunnelIndex=0;
        MvErrorCodes error = MvErrorCodes.UNKNOWN;
        if (capConfig!=null) {
            try 
            {
                log.debug("Filters to create cap:"+((capConfig.filterRule() != null)?capConfig.filterRule().size(): null));
                if(capConfig.filterRule() != null && capConfig.filterRule().size() > 0){
                    // The tunnel index returned here is stored on every row that comes back
                    // ACTIVE; it stays 0 if createTap throws.
                    tunnelIndex = tapManager.devSrvc().createTap(capConfig);
                }
                 else{
                    ((RawDeviceMonitorConfig)capConfig).setDeploymentState(MonitorState.FAILED);
                    log.error("No filters to delete from the device");
                 }
            } 
            catch (DeviceNotSupportedException ex)
            { 
                error = MvErrorCodes.DEVICE_NOT_SUPPORT;
                if(ex instanceof OFVersionNotSupportedException)
                    error = MvErrorCodes.OPENFLOW_PROTOCOL_VERSION_NOT_SUPPORTED;
                if(ex instanceof SnmpTimeOutException)
                    error = MvErrorCodes.AUTHENTICATION_FAILURE;
                if(ex instanceof SnmpOperationException)
                    error = MvErrorCodes.AUTHENTICATION_FAILURE;
                log.info(error.toString());
            } 
            catch(AuthenticationFailureException ex) 
            {
                error = MvErrorCodes.AUTHENTICATION_FAILURE;
                log.info(error.toString());
            }
            catch (InsufficientResourceException ex)
            {
                error = MvErrorCodes.INSUFFICIENT_RESOURCE;
                if(ex instanceof RuleExistsException)
                    error = MvErrorCodes.RULE_EXISTS;
                log.info(error.toString());
            }
            catch (Exception e) 
            {
                error = MvErrorCodes.DEVICE_FAILED_CREATE;
                log.info(error.toString());
            }
            updateDbDeploy(capConfig, tunnelIndex, error);
        }
        return error;
    }
    
    /**
     * Collects the session's rows that are ACTIVE and have a target switch, grouped per switch,
     * for removal. Rows in DATAPATH_DISCONNECTED are set INACTIVE directly in storage without
     * contacting any device, and other statuses are left alone. An exception while reading or
     * updating rows leaves dtc empty, which undeployConfig treats as nothing to deactivate.
     */
    private static List<DeviceMonitorConfig> synthesizeDeviceTapConfigUndeploy(final MonitorConfig tc) {
        List<DeviceMonitorConfig> dtc = new ArrayList<>();        
        try {
            List<FiltersDTO> rawDeviceList = getFilters(tc);            
            Map<IpAddress, Set<Filter>> filterMap = new HashMap<IpAddress, Set<Filter>>();
            if(rawDeviceList != null) {
                log.info("Read the raw config from the filter table:{}, for session:{}", rawDeviceList.size(), tc.name());
                for (FiltersDTO dbDevice : rawDeviceList) 
                {
                    if(!(dbDevice.getTargetSwitch() == null) && dbDevice.getStatus().equals(MonitorState.ACTIVE.name())){
                        log.info("Creating filter for the entry:{}",dbDevice.getStatus());
                        log.debug("User device Mac:{}",dbDevice.getSrcMac());
                        Set<Filter> f = filterMap.get(dbDevice.getTargetSwitch());
                        log.debug("Filters set:{}",f);
                        if(f == null){
                            f = new HashSet<Filter>();
                            log.debug("Creating a new set:{}",f);
                            filterMap.put(dbDevice.getTargetSwitch(), f);
                            log.debug("Added into the table:{}",filterMap);
                        }
                        log.debug("Adding filter into the set before:{}",filterMap);
                        f.add(createFilter(dbDevice));
                        log.debug("Adding filter into the set after:{}",filterMap);
                    } else {
                        if (dbDevice.getStatus().equals(MvErrorCodes.DATAPATH_DISCONNECTED.name())) 
                        {
                        	dbDevice.setStatus(MonitorState.INACTIVE.name());
                        	tapManager.dataStoreSrvc().execute(tapManager.querySrvc().createUpdateFiltersQuery(dbDevice));
                        }
                    }
                }
            }            
            for(Entry<IpAddress,Set<Filter>> entry : filterMap.entrySet()) {
                log.debug("Switch ip:{} filterMap.get(ip):{}", entry.getKey(),filterMap.get(entry.getKey()));
                dtc.add(new RawDeviceMonitorConfig(entry.getKey(), tc.tapSink(), filterMap.get(entry.getKey())));
            }
        }
        catch (Exception e) {
            log.error("Error while reading from filters table for undeploy:{}", e);
            e.printStackTrace();
        }
        return dtc;
    }
    
    /**
     * Picks the ACTIVE rows on the first switch named in the session's raw config that belong to
     * the endpoint being revoked, and wraps them in a single device config. ADVANCED sessions take
     * every such row. ABSTRACT sessions take only rows whose MAC key equals the raw config's
     * srcMac, with or without a destination. No matching row gives an empty list, and an exception
     * gives null.
     */
    private static List<DeviceMonitorConfig> synthesizeDeviceTapConfigForRevoke(final MonitorConfig tc) {
        log.info("node removed, calling revoke config for node {}", tc.rawConfigToTap().switchIp());
        List<DeviceMonitorConfig> dtc = new ArrayList<>();
        Set<Filter> monitorFilterList = new HashSet<Filter>();
        List<FiltersDTO> removeFilterList = new ArrayList<>();  
        boolean isActiveFlowExists = false;
        try {
            log.info("querying filters for {}", tc.rawConfigToTap().switchIp());
            List<FiltersDTO> filterList = getFiltersBySwitchIp(tc, MvErrorCodes.ACTIVE);
            if(filterList != null){
                log.info("received filter revoke size {}", filterList.size());
                if (tc.captureLevel().equalsIgnoreCase(CaptureLevel.ADVANCED.name()))
                {
                    for (FiltersDTO filter : filterList){
                        removeFilterList.add(filter);
                        monitorFilterList.add(createFilter(filter));
                    }
                }
                if (tc.captureLevel().equalsIgnoreCase(CaptureLevel.ABSTRACT.name()))
                {
                    if(tc.destination() == null) {            
                        for (FiltersDTO filter : filterList){
                            MacAddress flowKey = filter.getMacKey();
                            if (flowKey.toString().equals(tc.rawConfigToTap().srcMac())){
                                removeFilterList.add(filter);
                                monitorFilterList.add(createFilter(filter));
                            }
                        }
                    }
                    else
                    {
                        for (FiltersDTO filter : filterList){
                            log.debug("revoking filter for srcIp:{} dstIp:{} mac:{}",filter.getSrcIp(),filter.getDstIp(),tc.rawConfigToTap().srcMac());
                            MacAddress mac = filter.getMacKey();
                            log.debug("revoking filter for macKey:{}",mac);
                            if (mac.toString().equals(tc.rawConfigToTap().srcMac())){
                                removeFilterList.add(filter);
                                monitorFilterList.add(createFilter(filter));
                            }
                        }
                    }
                }
            }
            if (removeFilterList.size()==0) return (dtc);
            // Example: four ACTIVE rows on the switch, two of them belonging to this MAC, flag the
            // config as having another active flow. Four rows out of four do not.
            log.info("received filter {} {} ", removeFilterList.size(), filterList.size());
            //if number of flows to be revoked is less than number of flows in filter-table for this session,
            //then there is an active flow towards the other end-point, thus cannot remove the SNMP tunnel.
            if (removeFilterList.size()<filterList.size()) {
                isActiveFlowExists=true;
                dtc.add(new RawDeviceMonitorConfig(removeFilterList.get(0).getTargetSwitch(), tc.tapSink(), monitorFilterList, isActiveFlowExists));
                 return(dtc);
            }
            //At this point, we know that the filters to be removed are the flows to the same end-point on switch target
            //Because, these are the only flows towards this end-point,
            //thus we are safe to assume isActiveFlowExists=false
            dtc.add(new RawDeviceMonitorConfig(removeFilterList.get(0).getTargetSwitch(), tc.tapSink(), monitorFilterList, isActiveFlowExists));
            return(dtc);
        } 
        catch (Exception e) 
        {
            log.error("while getting filters {}", e);
            return null;
        }
    }
    
    /**
     * Like synthesizeDeviceTapConfigForRevoke, but for rows in TUNNELDOWN. A row belongs to the
     * endpoint when its source MAC equals the raw config's srcMac, or, when it has no source MAC,
     * its destination MAC does. The single config is always flagged as having another active flow.
     * Returns null on a failed read or when nothing matches.
     */
    private static List<DeviceMonitorConfig> clearPendingFlows(final MonitorConfig tc) {
        List<DeviceMonitorConfig> dtc = new ArrayList<>();
        Set<Filter> monitorFilterList = new HashSet<Filter>();
        try {
            log.info("querying filters for {}", tc.rawConfigToTap().switchIp());
            List<FiltersDTO> filterList = getFiltersBySwitchIp(tc, MvErrorCodes.TUNNELDOWN);
            if(filterList == null) {
                log.info("could not retrieving records");
                return null;
            }
            log.info("received filter revoke size {}", filterList.size());
            List<FiltersDTO> removeFilterList = new ArrayList<>();
            for (FiltersDTO filter : filterList){
                MacAddress mac = null;
                if(filter.getSrcMac() != null) {
                    mac = filter.getSrcMac();
                }else{
                    mac = filter.getDstMac();
                }
                if (mac.toString().equals(tc.rawConfigToTap().srcMac())){
                    removeFilterList.add(filter);
                    monitorFilterList.add(createFilter(filter));
                }
            }
            if(removeFilterList.size() == 0) {
                return null;
            }
            dtc.add(new RawDeviceMonitorConfig(removeFilterList.get(0).getTargetSwitch(), tc.tapSink(), monitorFilterList, true));
            return dtc;
        } catch (Exception e) {
            log.error("while getting filters {}", e);
            return null;
        }
    }
    
    /**
     * MAC counterpart of the IP lookup above, with the same latest-timestamp rule and the same
     * null results.
     */
    static Node assesNetworkTouchPoint(MacAddress mac) {
        Iterator<Node> nodes = tapManager.nodeSrvc().getNodes();
        if (isNull(nodes)) {
            return null;
        }
        Node node = null;
        long ts = 0;
        while (nodes.hasNext()) 
        {
            Node nd = nodes.next();
            // latest node with the given mac
            if (nd.mac().equals(mac) && nd.location().ts() > ts) {
                node = nd;
                ts = nd.location().ts();
            }
        }
        
        if (node == null) {
            log.warn("unable to detect attachment point of user {}", mac);
            return null;
        }
        log.debug("user-mac {}'s node found from flare={}", mac, node);   
        return node;
    }
    
    /**
     * Derives a node's switch address through a chain: element id, then device, then its datapath
     * id, then the controller's DataPathInfo, whose remote address is returned. A missing link at
     * any step throws MonitorOperationException with NETWORK_NODE_NOT_ASSOCIATED.
     */
    static private IpAddress grabHostSwitchIp(final Node networkNode) throws MonitorOperationException {
        DeviceId elementId = networkNode.location().elementId();
        if (isNull(elementId)) {
            log.error("could not get DeviceId for node {}", networkNode);
            throw new MonitorOperationException(MvErrorCodes.NETWORK_NODE_NOT_ASSOCIATED);
        }
        com.hp.sdn.model.Device device = tapManager.flareDevSrvc().getDevice(elementId);
        if (isNull(device)) {
            log.error("could not get Device for node {}", networkNode);
            throw new MonitorOperationException(MvErrorCodes.NETWORK_NODE_NOT_ASSOCIATED);
        }
        DataPathInfo dpinfo = tapManager.ctrlrSrvc().getDataPathInfo(device.dpid());
        if (isNull(dpinfo)) {
            log.error("could not get DataPathInfo for node {}", networkNode);
            throw new MonitorOperationException(MvErrorCodes.NETWORK_NODE_NOT_ASSOCIATED);
        }
        return dpinfo.remoteAddress(); // of switch
    }
    
    /**
     * Same chain as grabHostSwitchIp, starting from a device id instead of a node. A null id
     * throws at once.
     */
    static IpAddress grabSwitchIp(DeviceId id) throws MonitorOperationException {
        if (isNull(id)) {
            throw new MonitorOperationException(MvErrorCodes.NETWORK_NODE_NOT_ASSOCIATED);
        }
        com.hp.sdn.model.Device device = tapManager.flareDevSrvc().getDevice(id);
        if (isNull(device)) {
            log.error("could not get Device for node {}", device);
            throw new MonitorOperationException(MvErrorCodes.NETWORK_NODE_NOT_ASSOCIATED);
        }
        DataPathInfo dpinfo = tapManager.ctrlrSrvc().getDataPathInfo(device.dpid());
        if (isNull(dpinfo)) {
            log.error("could not get DataPathInfo for node {}", id);
            throw new MonitorOperationException(MvErrorCodes.NETWORK_NODE_NOT_ASSOCIATED);
        }
        return dpinfo.remoteAddress(); // of switch
    }
    /**
     * Builds a row query for one session and MAC: reverse rows match on destination MAC and
     * forward rows on source MAC.
     */
    @SuppressWarnings("unused")
    private static FiltersFilter macFilter(MacAddress mac, Id<DefaultMonitorConfig, UUID> id, boolean reverse) {
        FiltersFilter filter = new FiltersFilter();
        if (reverse)
        {
            filter.setDstMacAddressEqualityCondition(new EqualityCondition(mac.toString(), EqualityCondition.Mode.EQUAL));
            
        }
        else
        {
            filter.setSrcMacAddressEqualityCondition(new EqualityCondition(mac.toString(), EqualityCondition.Mode.EQUAL));
        }
        
        filter.setTapConfigEqualityCondition(new EqualityCondition(id.getValue().toString() , EqualityCondition.Mode.EQUAL));
        return filter;
    }
   
    /**
     * Reads one row by id. A read failure is printed and returns null, and both update methods
     * skip such rows.
     */
    private static FiltersDTO getFilter(final Long id)
    {
        log.debug("In the getFilter searching for the id:"+id);
        Id<FiltersDTO,Long> tableId = Id.valueOf(id);
        ReadQuery<FiltersDTO> rq = tapManager.querySrvc().createGetFiltersQuery(tableId);
        FiltersDTO filter = null;
        try {
            filter = tapManager.dataStoreSrvc().execute(rq);
            log.debug("In the getFilter:"+filter);
        } catch(Exception e){
            log.error("Error while reading the entry in the fitler table:"+filter);
            e.printStackTrace();
        }
        return filter;
    }
    
    static boolean isNull(final Object obj) {
        return obj == null;
    } 
    
    /**
     * Checks whether the host of a session's forward row has moved to another switch and, if so,
     * stamps the new switch on every given row. Only the in-memory rows change; nothing is written
     * here. The forward row's source IP is preferred over its MAC. A host that cannot be found
     * marks every row NO_NETWORK_NODE and returns null. With no forward row, no host address, an
     * unchanged switch or a failed switch lookup, the list comes back as given.
     */
    static List<FiltersDTO> checkSwitchIpWithNodeMovement(List<FiltersDTO> filterDtos, final DefaultMonitorConfig tapConfig) {
        IpAddress newHostSwitch = null;
        FiltersDTO dto = null;
        boolean switchIpChanged = false;
        Node networkNode = null;
        IpAddress oldHostSwitch = null;
        IpAddress ipAddr = null;
        MacAddress macAddr = null;
        
        if(filterDtos.size()>0)
        {
            log.info("start extracting filter attributes to detect the Switch IP change from host MAC/IP address");
            for (FiltersDTO ft : filterDtos)
            {
                // the forward flow (priority 30500) identifies the host
                if(ft.getPriority() == SessionCache.FORWARD_PRIORITY) {
                   // If there are several forward rows, the last one in the list wins.
                   dto = ft;
                }
            }
            if(dto == null) {
                return filterDtos;
            }
            //compute the current host-switch-IP from the given host MAC/IP address and compare 
            oldHostSwitch = dto.getTargetSwitch();
            log.info("oldHostSwitch Ip address is: "+oldHostSwitch);
            if(dto.getSrcIp() != null) {
                ipAddr = dto.getSrcIp();
            } else if(dto.getSrcMac() != null) {
                macAddr = dto.getSrcMac();
            }
            if(ipAddr != null) {
                log.debug("Retrieving Node info from given Src IP : "+ipAddr);
                networkNode = assesNetworkTouchPoint(ipAddr);
                if(networkNode == null) {
                    UpdateStatusAsNoNodeFound(tapConfig, filterDtos);
                    return null;
                }
            } else if(macAddr != null) {
                log.debug("Retrieving Node info from given Src MAC : "+macAddr);
                networkNode = assesNetworkTouchPoint(macAddr);
                if(networkNode == null) {
                    UpdateStatusAsNoNodeFound(tapConfig, filterDtos);
                    return null;
                }
            }
            try {
                if(networkNode != null) 
                {
                    log.debug("network node:"+networkNode);
                    newHostSwitch = grabHostSwitchIp(networkNode);
                    if(newHostSwitch != null) {
                        log.info("Switch IP computed - hostSwitch IP is {} ",newHostSwitch.toString());                            
                        // A row with no switch yet counts as a change, so the first detection
                        // stamps the switch on every row as well.
                        if(oldHostSwitch == null) {
                            log.info("Switch IP detected for first time {} ",newHostSwitch.toString());
                            switchIpChanged = true;
                        } else {
                            if (oldHostSwitch.equals(newHostSwitch)) {
                                log.info("No change in End-Host Switch IP {}",newHostSwitch.toString());
                                log.debug("No need to update filter table again, so just returning the available filter table rows");
                                return filterDtos;
                            }
                            switchIpChanged = true;
                            log.info("End-Host has moved to new Switch {} ",newHostSwitch.toString());
                            log.debug("Update the filter table rows with new Switch IP detected: "+newHostSwitch);                        
                        }
                    }                    
                    if (switchIpChanged) {
                        log.info("End-Host is now on new Switch {} ",newHostSwitch.toString());
                        log.debug("Update the filter table rows with new Switch IP detected {} ",newHostSwitch.toString());
                        for(int i=0;i<filterDtos.size();i++)
                        {           
                            dto = filterDtos.get(i);
                            dto.setTargetSwitch(newHostSwitch);
                            log.debug("Switch IP re-computed hence-updating filter table rowId: " + dto.getId() + " with new switch IP");
                        }
                    }                    
                }               
            } catch (MonitorOperationException e) {                
                log.error("Switch IP re-computed - Unable to detect Switch IP for the given host");
            }            
        }
        log.info("Returning the new filter table rows, after updating new switch IP in all related rows");
        return filterDtos;
    }

}
