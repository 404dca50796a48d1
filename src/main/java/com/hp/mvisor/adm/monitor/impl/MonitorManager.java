/*
 * Manages packet capture sessions as a Declarative Services component. Session configs are
 * validated and stored, then started, stopped and deleted by telling the destination agent
 * (through AgentMediator) before the switches (through DeviceMediator), with state kept in
 * SessionCache and the data store. Creation draws a UDP source port from a static pool, and
 * triggered sessions are queued in CaptureSessionScheduler. Listeners registered in the bind
 * methods react to switch disconnect, connect and sync events by rewriting filter row status and
 * recounting session state, and license loss stops the sessions. activate must run before sessions
 * are used, since it builds the endpoint binder, loads scheduler properties and restores
 * schedules.
 */
package com.hp.mvisor.adm.monitor.impl;

import cm.hp.mvisor.common.errors.MvErrorCodes;

import com.hp.admin.dao.model.AppFilter;
import com.hp.admin.dao.model.ConfigFilter;
import com.hp.admin.dao.model.UserFilter;
import com.hp.agent.dao.model.AgentFilter;
import com.hp.api.Id;
import com.hp.api.NotFoundException;
import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.monitor.dao.model.MonitorConfigFilter;
import com.hp.monitor.dao.model.MonitoredUsersFilter;
import com.hp.mvisor.adm.admin.AdminService;
import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.adm.dm.DeviceEvent;
import com.hp.mvisor.adm.dm.DeviceEventListener;
import com.hp.mvisor.adm.dm.MvDeviceService;
import com.hp.mvisor.adm.license.VisualizerLicenseChangeListener;
import com.hp.mvisor.adm.license.VisualizerLicensingService;
import com.hp.mvisor.adm.monitor.MonitorService;
import com.hp.mvisor.adm.net.NetService;
import com.hp.mvisor.adm.net.NetServiceListener;
import com.hp.mvisor.adm.node.EndpointListener;
import com.hp.mvisor.adm.node.EndpointService;
import com.hp.mvisor.adm.service.EventService;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.common.config.CaptureLevel;
import com.hp.mvisor.common.config.InvalidMonitorConfigException;
import com.hp.mvisor.common.config.LicenseNonComplaintException;
import com.hp.mvisor.common.config.MonitorConfig;
import com.hp.mvisor.common.config.MonitorCreationFailedException;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.common.config.MonitorOperationException;
import com.hp.mvisor.common.config.MonitorSession;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.common.config.Scope;
import com.hp.mvisor.common.config.SessionSchedulerException;
import com.hp.mvisor.common.config.SyntaxTranslationException;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.CommandExecutor;
import com.hp.mvisor.misc.Crypto;
import com.hp.mvisor.misc.CsvBuilder;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.RemoteCommandExecutor;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.admin.DestinationStatusDTO;
import com.hp.mvisor.misc.admin.L7AppDTO;
import com.hp.mvisor.misc.admin.RawConfigDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.agent.MonitorStatistics;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.DefaultMonitorSession;
import com.hp.mvisor.misc.config.DefaultMonitorSink;
import com.hp.mvisor.misc.config.DefaultMonitorTrigger;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitorAction;
import com.hp.mvisor.misc.config.MonitoredUsersDTO;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.endpoint.EndpointEvent;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.mvisor.misc.stats.MonitorPacketProvider;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.MessageType;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.Application;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.node.NodeService;
import com.hp.sdn.system.SystemInformation;
import com.hp.util.ResourceUtils;
import com.hp.util.dao.ReadQuery;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.StringCondition;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.json.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * immediate=true makes the component activate as soon as its mandatory references are satisfied,
 * instead of waiting for a first service request.
 */
@Service
@Component(immediate=true)
public class MonitorManager implements MonitorService {
	/**
	 * FILE_PREFIX and FILE_SUFFIX name the CSV file that exportCaptureSessions creates under
	 * FILE_PATH.
	 */
	private static final String FILE_PREFIX = "capturesession";
	private static final String FILE_SUFFIX = ".csv";
	/**
	 * A sink whose sinkType equals this value has an agent managed by this controller. Only such
	 * sessions get AgentMediator calls, destination status rows, statistics, packets and
	 * analytics.
	 */
	private static final String AGENT_FLAG = "Yes";
	/**
	 * Passed to appService.state in deactivate so that the filter rows are left alone while the
	 * application is being uninstalled.
	 */
	private static final String APP_ID = "com.hp.networkvisualizer";
	
	/**
	 * Directory from which deleteTap removes the per-session analytics file, named from the
	 * session name plus ANALYTICS_FILE_SUFFIX.
	 */
	private String PATH = "/opt/sdn/virgo/work/nv/";
	
	/**
	 * Read once at class load. FILE_PATH below comes from its "file_path" key, and
	 * ResourceBundle.getString throws MissingResourceException at class initialisation if that key
	 * is absent.
	 */
	private static final ResourceBundle RES =  ResourceUtils.getBundledResource(MonitorManager.class, "monitormanager");
	
	private static final String FILE_PATH = RES.getString("file_path");
	/**
	 * Created in activate and shut down in deactivate. EndPointHandler forwards added endpoints to
	 * it, so it is null until activation has run.
	 */
	EndpointBinder binder;

	private static final Logger log = MvisorLog.MONITOR.getLogger();
	private static final String MSG_ACTIVATE = "CaptureSession Manager Activated";
	private static final String MSG_SESSION_ENABLED = "Session schedule already Enables";
	private static final String MSG_SESSION_NOT_SCHEDULED = "Session is no longer scheduled";
	private static final String MSG_SESSION_ACTION_NOT_ALLOWED = "Session scheduling cannot be enabled or disabled while it is active/partial";
	private static final String MSG_SESSION_DISABLED = "Session schedule already Disabled";
	private static final String MSG_SESSION_ACTION_INVALID = "the session action is invalid";
	
	/**
	 * Classpath resource whose properties are loaded into quartzProps and handed to
	 * CaptureSessionScheduler.initialize during activation.
	 */
	private static final String VISUALIZER_QUARTZ_PROPERTIES_FILE = "visualizerquartz.properties";
	private static final String ANALYTICS_FILE_SUFFIX = "_analtics_data.txt";
	
	/**
	 * Mandatory dynamic reference. Its bind method also registers licenseListener, which stops the
	 * sessions when the license expires or is deactivated.
	 */
	@Reference(name = "VisualizerLicensingService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile VisualizerLicensingService lservice;
	
	@Reference(name = "NodeService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
	private volatile NodeService ns;
	
	/**
	 * Declares its bind and unbind methods by name. The other references rely on the default
	 * bind/unbind naming from the reference name.
	 */
	@Reference(name = "FlareDeviceService", policy = ReferencePolicy.DYNAMIC,bind="bindFlareDeviceService",unbind="unbindFlareDeviceService", cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile DeviceService flareDevSrvc;
	
	@Reference(name = "ControllerService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ControllerService cs;
	
	@Reference(name = "AgentService",  policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
	private volatile AgentService agentSrvc;
	
	@Reference(name = "AdminService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
	private volatile AdminService adminSrvc;

	@Reference(name = "DeviceService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
	private volatile MvDeviceService devSrvc;

	@Reference(name = "EventService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
	private volatile EventService eventService;
	
	@Reference(name = "MvDataStoreService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile MvDataStoreService dataStoreService;
	
	@Reference(name = "MvQueryService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile MvQueryService queryService;
	
	@Reference(name = "AppService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile AppService appService;
	
	/**
	 * Used by getMonitorConfigForUserSession to map a MAC address to its endpoint device and
	 * owner.
	 */
	@Reference(name = "EndpointService",
			referenceInterface = EndpointService.class,
			policy = ReferencePolicy.DYNAMIC,
			cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile EndpointService endPointService;
	
	@Reference(name = "NetService",
			policy = ReferencePolicy.DYNAMIC,
			cardinality = ReferenceCardinality.MANDATORY_UNARY
			)
	private volatile NetService netService;
	
	@Reference(name = "SystemInformationService",
			policy = ReferencePolicy.DYNAMIC,
			cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile SystemInformationService siService;

	/**
	 * Keeps the first service bound: a second one is ignored while one is held, so the license
	 * listener is registered only on the instance actually stored.
	 */
	void bindVisualizerLicensingService(VisualizerLicensingService service) {
		if (!isNull(lservice)) {
			return;
		}
		lservice = service;
		this.lservice.addLiceseChangeListener(licenseListener);
	}
	
	/**
	 * Clears the field only when the departing service is the one held. The license listener is
	 * taken off in deactivate, not here.
	 */
	void unbindVisualizerLicensingService(VisualizerLicensingService service) {
		if (lservice == service) {
			lservice = null;
		}
	}

	protected void bindSystemInformationService(SystemInformationService sis) {
		this.siService = sis;
	}
	
	protected void unbindSystemInformationService(SystemInformationService sis) {
		if (siService == sis) {
			siService = null;
		}
	}

	/**
	 * Same first-wins rule as the licensing bind: a second NodeService is ignored until the
	 * current one is unbound.
	 */
	void bindNodeService(NodeService nodeSrvc) {
		if (!isNull(nodeSrvc())) {
			return;
		}
		ns = nodeSrvc;
		log.info("bind to NodeService {}", nodeSrvc);
	}

	void unbindNodeService(NodeService service) {
		if (nodeSrvc() == service) {
			ns = null;
		}
	}

	/**
	 * First-wins bind. The unbind below clears the field only for the instance that is held.
	 */
	void bindFlareDeviceService(DeviceService fds) {
		if (!isNull(flareDevSrvc())) {
			return;
		}
		flareDevSrvc = fds;
		log.info("bind to flareDevSrvc {}", fds);
	}

	void unbindFlareDeviceService(DeviceService service) {
		if (flareDevSrvc() == service) {
			flareDevSrvc = null;
		}
	}

	/**
	 * Unlike the other binds, this one replaces any current controller and registers the
	 * PORT_STATUS listener on each instance bound. A null service is ignored. Unbind takes the
	 * listener off the instance unbound.
	 */
	void bindControllerService(ControllerService service) {
		if (isNull(service)) {
			return;
		}
		cs = service;
		cs.addMessageListener(tunnelPortHandler, EnumSet.of(MessageType.PORT_STATUS));
		log.info("bind to ControllerService {}", service);
	}

	void unbindControllerService(ControllerService service) {
		service.removeMessageListener(tunnelPortHandler);
		if (ctrlrSrvc() == service) {
			cs = null;
		}
	}

	/**
	 * First-wins bind. agentSrvc() is passed to AgentMediator on every agent call, so a null here
	 * reaches the mediator while the optional reference is unbound.
	 */
	void bindAgentService(AgentService as) {
		if (!isNull(agentSrvc())) {
			return;
		}
		agentSrvc = as;
		log.info("bind to agentService {}", as);
	}

	void unbindAgentService(AgentService as) {
		if (agentSrvc() == as) {
			agentSrvc = null;
		}
	}

	/**
	 * Replaces any current admin service and registers endpointListener on it, so added endpoints
	 * reach EndPointHandler and from there the binder.
	 */
	void bindAdminService(AdminService as) {
		this.adminSrvc = as;
		adminSrvc.addListener(this.endpointListener);
		log.info("bind to AdminService {}", as);
	}

	/**
	 * The listener is removed from the held service before the field is cleared, since afterwards
	 * there is no reference left to remove it from.
	 */
	void unbindAdminService(AdminService as) {
		if (adminSrvc() == as) {
			adminSrvc.removeListener(this.endpointListener);
			adminSrvc = null;
		}
	}

	/**
	 * First-wins bind that registers deviceEventObserver, the entry point for switch disconnect,
	 * connect and sync handling.
	 */
	void bindDeviceService(MvDeviceService ds) {
		if (!isNull(devSrvc())) {
			return;
		}
		devSrvc = ds;
		//to listen to any device event
		this.devSrvc.addDeviceEventListener(this.deviceEventObserver);
		log.info("bind to DeviceService {}", ds);
	}

	/**
	 * The listener is removed from whatever service is currently held, even when a different
	 * instance is being unbound, before the identity check decides whether to clear the field.
	 */
	void unbindDeviceService(MvDeviceService ds) {
		if (this.devSrvc != null) {
			this.devSrvc.removeDeviceEventListener(deviceEventObserver);
		}
		if (this.devSrvc() == ds) {
			devSrvc = null;
		}
		
	}

	/**
	 * First-wins bind. eventService carries every event log and dashboard message this class
	 * posts.
	 */
	void bindEventService(EventService service) {
		if (this.eventService != null) {
			return;
		}
		this.eventService = service;
		log.info("bind to eventService {}", service);
	}
	
	void unbindEventService(EventService service) {
		if (this.eventService == service) {
			this.eventService = null;
		}
	}
	
	/**
	 * Replaces any current service and registers dnsStatsListener. deactivate removes that
	 * listener from whichever service is then held.
	 */
	protected void bindNetService(NetService service) {
		this.netService = service;
		this.netService.addListener(dnsStatsListener);
		log.info("bind to netService");
	}

	protected void unbindNetService(NetService service) {
		if (this.netService == service) {
			this.netService = null;
		}
	}

	/**
	 * The data store and query services work as a pair: queryService builds the query objects and
	 * dataStoreService executes them.
	 */
	protected void bindMvDataStoreService(MvDataStoreService service) {
		dataStoreService = service;
		log.info("bind to MvDataStoreService {}", service);
	}

	protected void unbindMvDataStoreService(MvDataStoreService service) {
		if (dataStoreService == service) {
			dataStoreService = null;
		}
	}

	protected void bindMvQueryService(MvQueryService service) {
		this.queryService = service;
		log.info("bind to MvQueryService", service);
	}

	protected void unbindMvQueryService(MvQueryService service) {
		if (queryService == service) {
			queryService = null;
		}
	}

	protected void bindAppService(AppService service) {
		this.appService = service;
	}
	
	protected void unbindAppService(AppService service) {
		if (this.appService == service) {
			this.appService = null;
		}
	}
	
	
	/**
	 * Runs once when the component starts. Each step depends on the one before: the binder, then
	 * the port pool, then the scheduler properties, then the session cache link, then removal of
	 * ports already in use, then the restored schedules.
	 */
	@Activate
	void activate(Map<String, Object> properties) {
		log.info(MSG_ACTIVATE);
		// Initialize the endpoint binder 
		binder = new EndpointBinder(this);

		//Reload queue
		UdpPortPoolManager.reSizepool();
		try {
			try (InputStream quartzIn = this.getClass().getClassLoader()
					.getResourceAsStream(VISUALIZER_QUARTZ_PROPERTIES_FILE)) {
				// If the resource is absent, getResourceAsStream gives null and Properties.load
				// throws NullPointerException, which the generic catch below logs; the scheduler
				// is then not initialised.
				quartzProps.load(quartzIn);
			}
			// The scheduler is initialised with this manager and the loaded properties before
			// SessionCache is linked and before any schedule is restored.
			CaptureSessionScheduler.initialize(this,quartzProps);
			SessionCache.setTapManager(this);
			
			// A null filter reads every stored session. Ports held by their sinks are removed from
			// the pool so that create does not hand out a port already used; for example a stored
			// session on 5003 leaves 99 free ports.
			List<DefaultMonitorConfig> existingTapConfig = getTapConfigDTO(null);
			//clear used ports from pool
			if(existingTapConfig!=null && existingTapConfig.size()>=1){
				for (DefaultMonitorConfig config : existingTapConfig) {
					UdpPortPoolManager.removeFromPool(config.tapSink().tapSrcUdpPort());
				}
			}
			// Re-queues the triggers that SessionCache holds, so scheduled sessions resume after a
			// restart.
			CaptureSessionScheduler.restoreSchedule(SessionCache
					.getScheduledTriggers());
		} catch (IOException e) {
			// Failures are logged and activation completes anyway, leaving the component running
			// with whatever steps succeeded.
			log.error("Exception occured while instantiating scheduler", e);
	 
		}catch (Exception ex) {
			log.error("error while loading db {}", ex);
		}
		
	}

	/**
	 * Listeners are taken off first, then the device mediator, scheduler and binder are shut down,
	 * and finally filter rows on connected switches are marked as if those switches had
	 * disconnected.
	 */
	@Deactivate
	void deactivate() {
		if (netService != null) {
			netService.removeListener(this.dnsStatsListener);
		}
		if (lservice != null) {
			this.lservice.removeLiceseChangeListener(this.licenseListener);
		}
		if (cs != null) {
			cs.removeMessageListener(tunnelPortHandler);
		}
		DeviceMediator.shutDown();
		CaptureSessionScheduler.shutdown();
		binder.shutDown();
		log.info("unbind of device service invoked perform cleanup");
		log.info("App state in Monitor mnager :{}", appService.state(APP_ID));
		Application.State appState = appService.state(APP_ID);
		// While uninstalling, the filter rows are left as they are. Otherwise every connected
		// datapath with a remote address is treated as disconnected.
		if(appState != Application.State.UNINSTALLING) {
			Iterable<DataPathInfo> dpis = cs.getAllDataPathInfo();
			for(DataPathInfo d : dpis){
				IpAddress ip = d.remoteAddress();
				if(ip != null){
					// Each getSwitchFlows call re-reads the rows still marked ACTIVE, so the order
					// matters: scheduled-session rows set INACTIVE by the first call are no longer
					// returned to the advanced and abstract updates that follow.
					updateScheduleSessionFilterState(getSwitchFlows(DeviceEvent.DEVICE_DISCONNECTED, ip.toString()));
					updateFilterState(getSwitchFlows(DeviceEvent.DEVICE_DISCONNECTED, ip.toString()));
					updateFilterStateAbstractSesssion(getSwitchFlows(DeviceEvent.DEVICE_DISCONNECTED, ip.toString()));
				}
			}
		}
	}
	
	/**
	 * Posts to the capturing area of the event log; this uses eventService directly, so that
	 * optional reference has to be bound.
	 */
	void postEventLog(String msg, EventLogSeverity severity) {
		eventService.postEventLog(msg, severity, EventLogArea.CAPTURING);
	}
	
	/**
	 * Dashboard variant that also carries the session name, its state and the failed and succeeded
	 * device counts shown for that session.
	 */
	void postEventLogForDashboard(String msg, EventLogSeverity severity, EventLogArea area, String captureName,MonitorState state, int failCount, int successCount) {
		eventService.postEventLog(msg, severity, area, captureName, state, failCount, successCount);
	}

	//-------------------------------------------------------------------------------------
	/************************************************************************************
	 * 
	 * 			ACTIVATE/DEACTIVATE/ENABLE/DISABLE capture SESSIONS
	 * 
	 ***********************************************************************************/
	//-------------------------------------------------------------------------------------

	/**
	 * Validates the capture session configuration: the session name, the
	 * capture file name and, for abstract sessions, the users and the application.
	 * 
	 * @param tc capture session configuration
	 * @throws InvalidMonitorConfigException if the configuration is not valid
	 */
	private void validateCaptureConfig(MonitorConfig tc)
			throws InvalidMonitorConfigException {

		//validate capture name
		String pattern = "^([a-zA-Z0-9_\\-])+$";
		// The anchors make find() act as a full match: the name must be one or more letters,
		// digits, underscores or hyphens. "lab_run-1" passes, while "lab run" and the empty string
		// fail.
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(tc.name());
		if (!m.find()) {
			throw new InvalidMonitorConfigException("Invalid Capture name");
		}
		// A config without a sink or without a sink file is rejected by the else at the end, so
		// every accepted config has a sink file.
		if(tc.tapSink()!=null && tc.tapSink().sinkFile()!=null){
			// The sink file must be an absolute path of one or more "/segment" parts using the
			// same characters, ending in ".pcap". "/captures/day1.pcap" passes;
			// "captures/day1.pcap", "/a.b/c.pcap" and "/a/b.PCAP" fail.
			pattern = "^(\\/[a-zA-Z0-9_\\-]+)+\\.pcap$";
			r = Pattern.compile(pattern);
			m = r.matcher(tc.tapSink().sinkFile());
			if (!m.find()) {
				throw new InvalidMonitorConfigException("Invalid Capture filename");
			}
			
			List<User> userList = tc.userToTap();
			// Users and the application are checked only for ABSTRACT sessions. captureLevel is a
			// string compared with the enum name.
			if(!isNull(tc.captureLevel())    && tc.captureLevel().equals(CaptureLevel.ABSTRACT.name())){
				//validate users
				
				for (User userdf : userList) {
					// Each user must carry a name that matches a stored user exactly. A database
					// read error leaves userDto null and is then reported the same way as a user
					// that does not exist.
					if(userdf.name()!= null){
						UserFilter filter = new UserFilter ();
						filter.setUserNameCondition(new StringCondition (userdf.name(), StringCondition.Mode.EQUAL));
						List<UserDTO> userDto = null;
						try {
							userDto = dataStoreService.execute(queryService.createFindUserQuery(filter, null));
						} catch (Exception e) {
							postEventLog("Capture session '"+tc.name()+"'. Unable to read user from Database", EventLogSeverity.ERROR);
							log.error("Unable to read user to db",e);
						}
						if(userDto == null || userDto.size() == 0){
							postEventLog("Capture session '"+tc.name()+"'. Given user does not exist:"+userdf.name(), EventLogSeverity.ERROR);
							throw new InvalidMonitorConfigException("Given user does not exist:"+userdf.name());
						}
					}else{
						postEventLog("Capture session '"+tc.name()+"'. Configured user is not available", EventLogSeverity.ERROR);
						throw new InvalidMonitorConfigException("No user Information");
					}
				}
				
				//validate app
				if(tc.appToTap()!=null && tc.appToTap().name() != null){
					AppFilter filter = new AppFilter ();
					filter.setNameCondition(new EqualityCondition (tc.appToTap().name(), EqualityCondition.Mode.EQUAL));
					List<L7AppDTO> appDto = null;
					try {
						appDto = dataStoreService.execute(queryService.createFindApplicationQuery(filter, null));
					} catch (Exception e) {
						postEventLog("Capture session '"+tc.name()+"'. Unable to read the App from Database", EventLogSeverity.ERROR);
						log.error("Unable to read app to db",e);
					}
					if(appDto == null || appDto.size() == 0){
						postEventLog("Capture session '"+tc.name()+"'. Given App does not exist", EventLogSeverity.ERROR);
						throw new InvalidMonitorConfigException("Given App does not exist");
					}
				}else{
					postEventLog("Capture session '"+tc.name()+"'. Configured application is not available", EventLogSeverity.ERROR);
					throw new InvalidMonitorConfigException("No App Information");
				}
				
			}
			}else{
				throw new InvalidMonitorConfigException("Invalid Capture filename");
			}
	}

	/**
	 * tc must be a DefaultMonitorConfig. Its sink is replaced by a copy that carries a port from
	 * the pool, and the creation time is stamped, before validation runs. A config without a
	 * trigger is stored as CREATED. One with a trigger is stored as SCHEDULED and queued in the
	 * scheduler. A config that fails validation gives its port back to the pool.
	 */
	public SessionId create(MonitorConfig tc) throws InvalidMonitorConfigException, MonitorCreationFailedException, SessionSchedulerException {
		log.debug("CREATE for CaptureSessionConfig {} invoked", tc);
		SessionId sid=null;

		// A null config is rejected before a port is taken from the pool.
		if (isNull(tc)) {
			log.warn("empty CaptureSessionConfig object recvd.no-op");
			throw new InvalidMonitorConfigException("Empty config");
		}
		
			// Add udp port to sink
			DefaultMonitorSink sn = new DefaultMonitorSink(UdpPortPoolManager.getPortNumber(),tc.tapSink().sinkIp(),tc.tapSink().sinkFile(),tc.tapSink().sinkName(),tc.tapSink().sinkType());
			((DefaultMonitorConfig)tc).setDefaultTapSink(sn);
			((DefaultMonitorConfig)tc).setSessionCreated(System.currentTimeMillis());
			// The port was drawn from the pool before validation, so a validation failure has to
			// hand it back before rethrowing; otherwise the pool would lose that port.
			try {
				validateCaptureConfig(tc);
			} catch (InvalidMonitorConfigException e) {
				UdpPortPoolManager.addToPool(sn.tapSrcUdpPort());
				throw e;
			}
			// Without a trigger the session is stored as CREATED and waits for an explicit
			// startTap.
			if(tc.tapTrigger() == null){
				((DefaultMonitorConfig)tc).setState(MonitorState.CREATED);
				sid = SessionCache.addEntry(tc);
			}else{
				log.debug("current date : {},CaptureSession start date : {},CaptureSession stop date : {}", new Date().toString(), tc
						.tapTrigger().startTime().toString(), tc.tapTrigger()
						.endTime().toString());
				// The state is set to SCHEDULED before addEntry so that the stored row carries it.
				// The trigger is registered with the cache before scheduleStart, and the next fire
				// time is written back once the job exists.
				try {
					((DefaultMonitorConfig)tc).setState(MonitorState.SCHEDULED);
					sid = SessionCache.addEntry(tc);
					SessionCache.addEntry(((DefaultMonitorConfig)tc),tc.tapTrigger());
					CaptureSessionScheduler.scheduleStart(
							tc.tapTrigger());
					SessionCache.updateEntry(
							sid,
							CaptureSessionScheduler.getNextFireTime(sid));
					postEventLog("Capture session '"+tc.name()+"' scheduled successfully.", EventLogSeverity.INFO);
				} catch (SessionSchedulerException e) {
					postEventLog("Capture session '"+tc.name()+"' scheduling failed.Invalid configuration policy.", EventLogSeverity.ERROR);
					SessionCache.updateEntry(sid, MonitorState.FAILED);
				}catch (MonitorOperationException e) {
					throw new MonitorCreationFailedException(MvErrorCodes.DATABASE_ERROR.getFriendlyMsg());
				}
			}
			
		postEventLog("Capture session '"+tc.name()+"' created successfully.", EventLogSeverity.INFO);
		return sid;
	}

	/**
	 * Searches the configuration table for the entries of the given type
	 * @param sid
	 * @return
	 */
	private List<ConfigDTO> searchConfigurationTable(String sid){
		// The session uid string serves as the config type, so each session has at most one
		// destination status row found this way. A read failure returns null, which callers treat
		// the same as no row.
		ConfigFilter eventlogFilter = new ConfigFilter();
		log.info("Searching the configration table for destionation :{}",sid);
		eventlogFilter.setConfigTypeCondition(new EqualityCondition (sid,EqualityCondition.Mode.EQUAL));
		List<ConfigDTO> dtoList = null;
		try {
			 dtoList = dataStoreService.execute(queryService.createFindConfigQuery(eventlogFilter, null));
		} catch (Exception e1) {
			log.error("error while getting configuration by Type",e1);
			dtoList = null;
		}
		return dtoList;
	}
	/**
	 * Updates the destination status based on the action invoked 
	 * @param sid
	 * @param list
	 * @param action
	 */
	private void updateDestinationStatus(String sid,List<DestinationStatusDTO> list,  MonitorAction action){
		// START inserts the row when none exists and updates it otherwise, STOP updates an
		// existing row only, and DELETE removes it, so list may be null for DELETE. Only the first
		// matching row is used. Write failures are logged and not thrown, so a status write never
		// fails a start or stop.
		log.debug("Action : {}",action);
		List<ConfigDTO>dtoList = null;
		
		switch (action) {
		case START:
			dtoList = searchConfigurationTable(sid);
			log.debug("Configuraion table is searched: {}"+dtoList);
			if(dtoList == null || dtoList.isEmpty()){
				try {
					ConfigDTO configdto = new ConfigDTO();
					configdto.type(sid);
					// The status list is stored as JSON in the row content, for example one entry
					// pairing the sink IP with "connected" or with the error text.
					configdto.content(JSON.toJsonList(list, DestinationStatusDTO.class, true));
					dataStoreService.execute(queryService.createAddConfigQuery(configdto));
					log.debug("Config entry is created:{}"+dtoList);
				} catch (Exception e) {
					log.error("Error while adding eventlogConfig in configuration table");
				}
			}else{
				ConfigDTO config = dtoList.get(0);
				config.content(JSON.toJsonList(list, DestinationStatusDTO.class, true));
				try {
					dataStoreService.execute(queryService.createUpdateConfigQuery(config));
					log.debug("Config entry is updated:{}"+dtoList);
				} catch (Exception e) {
					log.error("Error while updating eventlogConfig in configuration table");
				}
			}
			break;
		case STOP:
			dtoList = searchConfigurationTable(sid);
			log.debug("Configuration search result :{}"+dtoList);
			if(dtoList!=null && ! dtoList.isEmpty()){
				ConfigDTO config = dtoList.get(0);
				config.content(JSON.toJsonList(list, DestinationStatusDTO.class, true));
				try {
					dataStoreService.execute(queryService.createUpdateConfigQuery(config));
					log.debug("Configuration updated :{}"+dtoList);
					
				} catch (Exception e) {
					log.error("Error while updating eventlogConfig in configuration table");
				}
			}
			break;
		case DELETE:
			dtoList = searchConfigurationTable(sid);
			if(dtoList!=null && ! dtoList.isEmpty()){
				ConfigDTO config = dtoList.get(0);
				try {
					dataStoreService.execute(queryService.createDeleteConfigQuery(config.getId()));
					log.info("Deleted the record {}",config);
				} catch (Exception e) {
					log.error("Error while updating eventlogConfig in configuration table");
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Activates the capture session on the destination and the devices and
	 * reports the resulting state.
	 * 
	 * @param sid
	 *            capture session id
	 * @throws MonitorOperationException
	 *             , SyntaxTranslationException
	 * 
	 */
	public void startTap(SessionId sid)
			throws MonitorOperationException, SyntaxTranslationException, SessionSchedulerException {

		// The license is checked before the session is looked up or changed, so a non-compliant
		// system leaves the session untouched.
		if(!lservice.isLicenseCompliant()){
			log.info("No license , install license");
			postEventLog(MvErrorCodes.LICENSE_ERROR.getFriendlyMsg(), EventLogSeverity.WARN);
			throw new LicenseNonComplaintException(MvErrorCodes.LICENSE_ERROR);
		} 
		
		MonitorConfig tc = SessionCache.lookupTapConfig(sid);
		postEventLog("Capture session '" + tc.name()+ "' activation started.", EventLogSeverity.INFO);
		log.info("Activation CaptureSession for sid {} and mode {}", sid,
				tc.mode());
		log.debug("linked CaptureSessionconfig = {}", tc);
		
		// The state before activation is captured here and handed to notifyAgentToCleanup in the
		// FAILED branch.
		MonitorState ts = tc.getState();
		 
		// For scheduled sessions the cache gets the scheduler's next fire time, which stopTap
		// later reads to decide whether to return to SCHEDULED.
		if(tc.getSessionType().equals(MonitorConfig.SessionType.SCHEDULED)){
			SessionCache.updateEntry(
					sid,
					CaptureSessionScheduler.getNextFireTime(sid));
		}
		
		log.debug("Destination type: {}, Name:{}", tc.tapSink().sinkType(), tc.tapSink().sinkName());
		// if agent is managed by sdn controller
		if (tc.tapSink().sinkType().equals(AGENT_FLAG)) {
		 
			List<DestinationStatusDTO> list = new ArrayList<DestinationStatusDTO>();
			try {
				AgentMediator.act(MonitorAction.START, sid, tc, agentSrvc());
				log.info("Informed destination to activation Capture Session");
			} catch (MonitorOperationException e) {
				log.error("ERROR: Exception occured with Destination");
				updateSessionCache(sid, MonitorAction.FAILED);
				if(e.getMessage() != null) {
					log.error("ERROR: Destination Errors:{}", e.getMessage());
					postEventLog("Capture session '"+tc.name()+"'. Destination Error:"+e.getMessage(), EventLogSeverity.ERROR);
					list.add(new DestinationStatusDTO(tc.tapSink().sinkIp().toString(),e.getMessage()));
				} else {
					log.error("ERROR: Destination Errors:{}", e);
					postEventLog("Capture session '"+tc.name()+"'. Destination Error:Unknown Error", EventLogSeverity.ERROR);
					list.add(new DestinationStatusDTO(tc.tapSink().sinkIp().toString(),"Unknown Error"));
				}
				updateDestinationStatus(sid.uid().getValue().toString(), list, MonitorAction.START);
				//throw exception to get message to UI.
				throw new MonitorOperationException(MvErrorCodes.FAILED.getFriendlyMsg());
			}
			// Reached only after the agent accepted the start; the destination row records
			// "connected" for the sink IP.
			list.add(new DestinationStatusDTO(tc.tapSink().sinkIp().toString(),"connected"));
			updateDestinationStatus(sid.uid().getValue().toString(),list, MonitorAction.START);
		}

		// Start device handling
		try{
			// Device errors are caught here and only logged, so the outcome is read afterwards
			// from tc.getState() in the switch below.
			DeviceMediator.act(MonitorAction.START, tc, this);
			eventService.postEventLog("Capture session '"+tc.name()+"' activated on device.", EventLogSeverity.INFO, EventLogArea.CAPTURING);
			log.info("DAL completed the Capture Session activation process.");
		}catch(Exception e){
			postEventLog("Capture session '"+tc.name()+"' error while performing activation on device.", EventLogSeverity.ERROR);
			log.error("Reported error while activating Capture Session for sid {}", sid);
		}
		
		// The event text shows "Custom" for ADVANCED sessions and "User" for the others.
		String sessionMode ="User";
		if(tc.captureLevel().equals(CaptureLevel.ADVANCED.name()))sessionMode ="Custom";
		// PARTIAL and FAILED both throw after posting, so callers learn of a partial start through
		// an exception. ACTIVE returns normally, and other states post nothing.
		switch (tc.getState()) 
		{
			case PARTIAL:
				// The file name drops the last five characters (".pcap") and appends a timestamp
				// marker: "/cap/day1.pcap" is shown as "/cap/day1-<TIMESTAMP>.pcap".
				eventService.postEventLog("Capture session '"+tc.name()+"' activation completed. State:"+ tc.getState()+". Mode:"+ sessionMode +". Type:"+ tc.getSessionType()+". File:"+tc.tapSink().sinkFile().substring(0, tc.tapSink().sinkFile().length()-5) + "-"+"<TIMESTAMP>.pcap", 
						EventLogSeverity.INFO, EventLogArea.CAPTURING, tc.name(), tc.getState(), tc.getFailedOnDeviceCount(), tc.getScuuessOnDevice());
				throw new MonitorOperationException(MvErrorCodes.MONITOR_ACTIVATE_PARTIAL.getFriendlyMsg());
			case ACTIVE:
				eventService.postEventLog("Capture session '"+tc.name()+"' activation completed. State:"+ tc.getState()+". Mode:"+ sessionMode +". Type:"+ tc.getSessionType()+". File:"+tc.tapSink().sinkFile().substring(0, tc.tapSink().sinkFile().length()-5) + "-"+"<TIMESTAMP>.pcap", 
						EventLogSeverity.INFO, EventLogArea.CAPTURING, tc.name(), tc.getState(), tc.getFailedOnDeviceCount(), tc.getScuuessOnDevice());
				break;
			case FAILED:
				eventService.postEventLog("Capture session '"+tc.name()+"' activation completed. State:"+ tc.getState(), EventLogSeverity.INFO, EventLogArea.CAPTURING, tc.name(), tc.getState(), tc.getFailedOnDeviceCount(), tc.getScuuessOnDevice());
				// On failure a managed agent that already accepted the start is sent STOP; if that
				// fails, its exception replaces the MONITOR_ACTIVATE_FAILED one thrown below.
				if (tc.tapSink().sinkType().equals(AGENT_FLAG)) {
					postEventLog("Capture session '" + tc.name()	+ "' activation failed, destination notification reverted.", EventLogSeverity.INFO);
					
					notifyAgentToCleanup(sid, tc, ts);
					log.error("DeviceMgr reported error while starting Capture Session for sid {}", sid);
				} 
				throw new MonitorOperationException(MvErrorCodes.MONITOR_ACTIVATE_FAILED.getFriendlyMsg());
			default:
				break;
		}
		
	}

	/**
	 * Stops the capture session on the destination and the devices
	 * 
	 * @param sid
	 *            capture session id
	 * @throws MonitorOperationException
	 *             ,SyntaxTranslationException
	 */
	public void stopTap(SessionId sid) throws MonitorOperationException,
			SyntaxTranslationException {
		
		MonitorConfig tc = null;
		List<DestinationStatusDTO> list = new ArrayList<DestinationStatusDTO>();
		// A null sid is rejected before the cache lookup, since sid.name() is needed for the error
		// log.
		if (sid == null) {
			log.error("Null SessionId");
			throw new MonitorOperationException();
		}

		try {
			tc = SessionCache.lookupTapConfig(sid);
		} catch (MonitorOperationException e) {
			log.error("Session {} doen not exist.", sid.name());
			throw e;
		}
		postEventLog("Capture session '" + tc.name() + "' deactivation started.", EventLogSeverity.INFO);
		log.info("Stoping the Capture Session for sid {}", sid);
		log.debug("linked CaptureSessionconfig = {}", tc);
		log.debug("Agent type: {}, Name:{}", tc.tapSink().sinkType(), tc.tapSink().sinkName());

		// Sessions that are created, failed or inactive cannot be stopped
		if (tc.getState().equals(MonitorState.CREATED) ||
				tc.getState().equals(MonitorState.FAILED) ||
				tc.getState().equals(MonitorState.INACTIVE))
		{
			log.error("State of the session {} is {}. Returning.",
					sid.name(), tc.getState());
			throw new MonitorOperationException(MvErrorCodes.INVALID_OPERATION_REQUEST.getFriendlyMsg());
		}
		
		// Only ACTIVE and PARTIAL sessions reach the agent and the devices. The cache is set to
		// INACTIVE first, and an agent failure then overwrites that with FAILED and throws before
		// the devices are stopped.
		if (tc.getState().equals(MonitorState.ACTIVE) || tc.getState().equals(MonitorState.PARTIAL)) {
			updateSessionCache(sid, MonitorAction.STOP);
			if (tc.tapSink().sinkType().equals(AGENT_FLAG)) {
				try {
					AgentMediator.act(MonitorAction.STOP, sid, tc, agentSrvc());
					log.info("Informed destination to stop the Capture Session");
					list.add(new DestinationStatusDTO(tc.tapSink().sinkIp().toString(),"connected"));
					updateDestinationStatus(sid.uid().getValue().toString(),list, MonitorAction.STOP);
					postEventLog("Capture session '" + tc.name() + "' deactivation on destination " +
							"completed successfully.", EventLogSeverity.INFO);
				} catch (MonitorOperationException e) {
					updateSessionCache(sid, MonitorAction.FAILED);
					if(e.getMessage()!= null) {
						log.error("ERROR: Destination Errors:{}", e.getMessage());
						postEventLog("Capture session '"+tc.name()+"' .Deactivation- Destination Error:"+e.getMessage(), EventLogSeverity.ERROR);
						list.add(new DestinationStatusDTO(tc.tapSink().sinkIp().toString(),e.getMessage()));
					} else {
						log.error("ERROR: Destination Errors:{}", e);
						postEventLog("Capture session '"+tc.name()+"' .Deactivation- Destination Error:Unknown Error", EventLogSeverity.ERROR);
						list.add(new DestinationStatusDTO(tc.tapSink().sinkIp().toString(),"Unknown Error"));
					}
					//Update destination status 
					updateDestinationStatus(sid.uid().getValue().toString(),list, MonitorAction.STOP);
					//rethrow exception to get message to UI.
					throw new MonitorOperationException(MvErrorCodes.FAILED.getFriendlyMsg());
				}
			}
			
			//Submit session to Device Agent Layer
			DeviceMediator.act(MonitorAction.STOP, tc, this);
			log.info("DAL completed the Capture Session undeply process");
		}else {
			// States such as SCHEDULED or DISABLED skip the agent and device steps but still go
			// through the event posting and rescheduling below.
			log.info("State of the session {} is {} (neither ACTIVE nor PARTIAL). "
					+ "Informing destination(s) and device(s) is skipped.", sid.name(), tc.getState());
		}
		
		eventService.postEventLog("Capture session '"+tc.name()+"' deactivated on device.",
				EventLogSeverity.INFO, EventLogArea.CAPTURING);
		// A scheduled session with a known next run goes back to SCHEDULED. The next run time in
		// milliseconds is formatted as "yyyy-MM-dd HH:mm:ss" for the message, while other sessions
		// report their current state.
		if(tc.getSessionType().equals(MonitorConfig.SessionType.SCHEDULED)&& tc.getNextRun()!=0){
			updateSessionCache(sid, MonitorAction.SCHEDULED);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			eventService.postEventLog("Capture session '"+tc.name()+"' deactivation completed. State:"+ MonitorState.SCHEDULED +". Next run:"+sdf.format(new Date(tc.getNextRun())),
					EventLogSeverity.INFO, EventLogArea.CAPTURING, tc.name(), MonitorState.SCHEDULED, tc.getFailedOnDeviceCount(), tc.getScuuessOnDevice());
		}else{
			eventService.postEventLog("Capture session '"+tc.name()+"' deactivation completed. State:"+ tc.getState(),
					EventLogSeverity.INFO, EventLogArea.CAPTURING, tc.name(), tc.getState(), tc.getFailedOnDeviceCount(), tc.getScuuessOnDevice());
		}
	}

	public void deleteTap(SessionId sid) throws MonitorOperationException {

		DefaultMonitorConfig tc = SessionCache.lookupTapConfig(sid);
		log.info("delete Capture Session for sid {}", sid);
		log.debug("linked CaptureSessionconfig = {}",tc);

		//If session state is not Active or Partial only then it can be deleted
		if(tc.getState().equals(MonitorState.ACTIVE)
				||	tc.getState().equals(MonitorState.PARTIAL)){
			postEventLog("Capture session '"+tc.name()+"'. Cannot be deleted session is in active/partial state.", EventLogSeverity.ERROR);
			throw new MonitorOperationException("Could not delete active/partial capture session");
		}else{
			// The agent is told to delete only for non-SCHEDULE-mode sessions that have left
			// CREATED and use a managed agent. An agent failure is posted and the delete carries
			// on.
			if(!tc.mode().equals(MonitorMode.SCHEDULE) && tc.getState() != MonitorState.CREATED){
				if (tc.tapSink().sinkType().equals(AGENT_FLAG)) {
					try{
						AgentMediator.act(MonitorAction.DELETE, sid, tc, agentSrvc());
						//remove the destination status entry
						updateDestinationStatus(sid.uid().getValue().toString(),null, MonitorAction.DELETE);
						postEventLog("Capture session '"+tc.name()+"'. Configuration on destination removed successfully.", EventLogSeverity.INFO);
						log.info("Informed destination to delete Capture Session");
					}catch(MonitorOperationException e){
						postEventLog("Capture session '"+tc.name()+"'. Destination delete error.", EventLogSeverity.ERROR);
					}
				}
			}
			// For scheduled sessions the job is removed first. A scheduler error aborts the delete
			// before the port, cache entry or analytics file are touched, so the session remains
			// intact.
			if(tc.getSessionType().equals(MonitorConfig.SessionType.SCHEDULED)){
				try {
					CaptureSessionScheduler.deleteJob(sid);
					postEventLog("Capture session '"+tc.name()+"'. Unscheduled successfully.", EventLogSeverity.INFO);
				} catch (SessionSchedulerException e) {
					postEventLog("Capture session '"+tc.name()+"'. Error while unscheduling.", EventLogSeverity.INFO);
					throw new MonitorOperationException(MvErrorCodes.SCHEDULER_EXP.getFriendlyMsg());
				}
			}
			// The session's UDP port goes back to the pool after unscheduling has succeeded and
			// before the cache entry is removed.
			UdpPortPoolManager.addToPool(tc.tapSink().tapSrcUdpPort());
			updateSessionCache(sid, MonitorAction.DELETE);
			// Removes the per-session analytics file built from PATH, the session name and the
			// suffix.
			remove(PATH+sid.name()+ANALYTICS_FILE_SUFFIX);
			eventService.postEventLog("Capture session '"+tc.name()+"' deleted successfully.",
					EventLogSeverity.INFO, EventLogArea.CAPTURING, tc.name(), MonitorState.SUCCEEDED, tc.getFailedOnDeviceCount(), tc.getScuuessOnDevice());
		}
	}
	
	/**
	 * A missing file is a no-op, and a failed delete is only logged.
	 */
	private void remove(String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			return;
		}
		if(file.delete()){
			log.info("Removed analytics json file");
		}
		else{
			log.info("Unable to remove analytics json file");
		}
	}
	
	/**
	 * These synchronized wrappers hold this manager's monitor, so two of them never run at once.
	 * The public startTap, stopTap and deleteTap are not synchronized and are not ordered against
	 * them.
	 */
	synchronized void synchronizedStopStartSession(SessionId sid) throws MonitorOperationException,
	SyntaxTranslationException, SessionSchedulerException {
		// Restarts a session by stopping then starting it. stopTap throws for CREATED, FAILED and
		// INACTIVE sessions, so startTap is not reached in those states.
		stopTap(sid);
		startTap(sid);
	}
	
	synchronized void startRecurrentTap(SessionId sid) throws MonitorOperationException,
	SyntaxTranslationException, SessionSchedulerException {
		startTap(sid);
	}

	synchronized void stopRecurrentTap(SessionId sid) throws MonitorOperationException,
	SyntaxTranslationException{
		stopTap(sid);
	}

	synchronized void deleteRecurrentTap(SessionId sid) throws MonitorOperationException {
		deleteTap(sid);		
	}

	/**
	 * Sends STOP to the managed agent and rethrows its failure, so the caller's own exception is
	 * replaced by the agent's.
	 */
	private void notifyAgentToCleanup(SessionId sid, MonitorConfig tc,
			MonitorState ts) throws MonitorOperationException {
		try {
			log.error("Initiated stop to cleanup the session {}", sid);
			AgentMediator.act(MonitorAction.STOP, sid, tc, agentSrvc());
		} catch (MonitorOperationException ex) {
			log.error("error while cleanup of session {}", sid);
			throw ex;
		}
	}

	/****************************************************************************
	 * 
	 * 					(DB Queries)
	 * 
	 ***************************************************************************/
	public Map<SessionId, MonitorSession> allTaps() {
		
		// Each stored session is filled out from the database according to its level before it is
		// wrapped. ABSTRACT gets its users and endpoints, and the other levels get the raw filter
		// fields. A failed read of the sessions gives an empty map.
		Map<SessionId, MonitorSession> returnList = new HashMap<SessionId, MonitorSession>();
		// captureSessions returns null on a read failure; the empty map is returned in that case.
		List<DefaultMonitorConfig> captureSession = captureSessions();
		if(captureSession == null) return returnList;
		for(DefaultMonitorConfig config : captureSession){
			if (config.captureLevel().equals(CaptureLevel.ABSTRACT.name())) {
				prepareAbstractSessionConfig(config);
			} else {
				prepareAdvancedSessionconfig(config);
			}
			// The map key is rebuilt from the stored config id, so it matches the SessionId used
			// by the cache.
			returnList.put(new SessionId(config.getId().getValue()), 
					new DefaultMonitorSession(config, config.getState()));
		}
		return returnList;
	}
	
	/**
	 * Rebuilds the user list from the monitored-user rows. Rows are grouped by user into a
	 * user-to-MAC set; a row whose device scope is not ALL adds its endpoint MAC and marks the
	 * user EMPTY, while an ALL row adds no MAC. Any exception leaves the config as it was read.
	 */
	private void prepareAbstractSessionConfig(DefaultMonitorConfig config) {
			try{
				log.info("Fetching filter table for CaptureSessionid:" + config.getId().getValue());
				MonitoredUsersFilter mufilters = new MonitoredUsersFilter();
				mufilters.setTapConfigEqualityCondition(new EqualityCondition(config.getId().getValue().toString(),
						EqualityCondition.Mode.EQUAL));
				
				ReadQuery<List<MonitoredUsersDTO>> rqMUser = querySrvc().createFindMonitoredUsersQuery(mufilters, null);
				List<MonitoredUsersDTO> monitoredUsers = dataStoreSrvc().execute(rqMUser);

				log.info("Size of the return monitoredUsers list:" + (monitoredUsers != null ? monitoredUsers.size() : null));
				Map<User, Set<MacAddress>> userToEndPointIdList = new HashMap<>();

				if(monitoredUsers != null) {
					for (MonitoredUsersDTO user : monitoredUsers) {
						Set<MacAddress> endPointList = userToEndPointIdList.get(user.getUser());
						if(endPointList == null) {
							endPointList = new HashSet<MacAddress>();
						}
						// Example: two rows for one user, each with a specific endpoint, give that
						// user EMPTY scope and a set of both MACs; a single ALL row gives ALL
						// scope and an empty set.
						if(user.getDeviceScope() != Scope.ALL) {
							log.info("User device scope is EMPTY");
							user.getUser().deviceScope(Scope.EMPTY);
							endPointList.add(user.endPointDevice().mac());
						} else {
							log.info("User device scope is ALL");
							user.getUser().deviceScope(Scope.ALL);
						}
						userToEndPointIdList.put(user.getUser(), endPointList);
					}
				}
				List<User>  userList = new ArrayList<>();
				for(Map.Entry<User, Set<MacAddress>> entry : userToEndPointIdList.entrySet()) {
					// The user keys are cast to UserDTO, so the rows must carry UserDTO instances
					// for the MAC set to be attached.
					UserDTO user = (UserDTO)entry.getKey();	
					user.setMacAddress(entry.getValue());
					log.debug("User : name {} , id {}, device set {} ",user.name(),user.getId(),user.end_points());
					userList.add(user);
				}
				config.setUserToTap(userList);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	
	/**
	 * Rebuilds the raw filter from the session's filter rows. The distinct target switches come
	 * from every row in order, while the match fields (MACs, protocol, ports, IPs and masks) are
	 * taken from the first row only. No rows leaves the raw config unset.
	 */
	private void prepareAdvancedSessionconfig(DefaultMonitorConfig config) {
		try {
			FiltersFilter filters = new FiltersFilter();
			List<IpAddress> switchIps = new ArrayList<>();
			log.info("Fetching filter table for CaptureSessionid:" + config.getId().getValue());
			filters.setTapConfigEqualityCondition(new EqualityCondition(config.getId().getValue().toString(), EqualityCondition.Mode.EQUAL));
			ReadQuery<List<FiltersDTO>> rq = querySrvc().createFindFiltersQuery(filters, null);
			List<FiltersDTO> macList = dataStoreSrvc().execute(rq);
			if(macList!=null && macList.size()>0){
				FiltersDTO filterDto = macList.get(0);
				RawConfigDTO rawConfig = new RawConfigDTO();
				//adding all the switches involved in the capture session.
				for (FiltersDTO filDto : macList) {
					// A switch appearing on several rows is added once, so switchIps lists each
					// target switch a single time.
					if(filDto.getTargetSwitch() != null && !switchIps.contains(filDto.getTargetSwitch())){
						switchIps.add(filDto.getTargetSwitch());
					}
				}
				rawConfig.setSwitchIp(switchIps);
				if(filterDto.getSrcMac() != null)
					rawConfig.srcMac(filterDto.getSrcMac().toString());
				if(filterDto.getDstMac() != null)
					rawConfig.dstMac(filterDto.getDstMac().toString());
				if(filterDto.getIpProtocol() != null && !filterDto.getIpProtocol().isEmpty())
					rawConfig.protocol(filterDto.getIpProtocol());
				// Stored ports are converted through their string form into PortNumber values.
				if(filterDto.getSrcPort() != null)
					rawConfig.srcPort(PortNumber.valueOf(filterDto.getSrcPort().toString()));
				if(filterDto.getDstPort() != null)
					rawConfig.dstPort(PortNumber.valueOf(filterDto.getDstPort().toString()));
				if(filterDto.getSrcIp() != null)
					rawConfig.srcIp(filterDto.getSrcIp());
				if(filterDto.getDstIp() != null)
					rawConfig.dstIp(filterDto.getDstIp());
				if(filterDto.getSrcIpMask() != null)
					rawConfig.srcIpMask(filterDto.getSrcIpMask());
				if(filterDto.getDstIpMask() != null)
					rawConfig.dstIpMask(filterDto.getDstIpMask());
				
				config.setRawConfigToTap(rawConfig);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Maps an action to the cached session state. DELETE removes the entry instead, and GETPKT and
	 * unknown actions change nothing.
	 */
	void updateSessionCache(SessionId sid, MonitorAction tapAction) {
		switch (tapAction) {
		case START:
			SessionCache.updateEntry(sid, MonitorState.ACTIVE);
			break;
		case STOP:
			SessionCache.updateEntry(sid, MonitorState.INACTIVE);
			break;
		case DELETE:
			SessionCache.removeEntry(sid, this);
			break;
		case PARTIAL:
			SessionCache.updateEntry(sid, MonitorState.PARTIAL);
			break;
		case CREATED:
			SessionCache.updateEntry(sid, MonitorState.CREATED);
			break;
		case SCHEDULED:
			SessionCache.updateEntry(sid, MonitorState.SCHEDULED);
			break;
		case FAILED:
			SessionCache.updateEntry(sid, MonitorState.FAILED);
			break;
		case SUCCEEDED:
			SessionCache.updateEntry(sid, MonitorState.SUCCEEDED);
			break;
		case GETPKT:
			log.info("CaptureSessionAction = GETPKT, no updates to storage");
			break;
		default:
			log.warn("Unknown CaptureSessionAction. Ignoring");
			break;
		}
	}

	/**
	 * Fetches all the capture sessions from DB
	 * @return
	 */
	public List<DefaultMonitorConfig> captureSessions() {
		try {
			return dataStoreSrvc().execute(queryService.createFindTapConfigQuery(null, null));
		} catch (Exception e) {
			log.error("Error while reading sessions from Database");
		}
		return null;
	}

	/**
	 * Fetches information related to monitor configuration based on the capture Session id
	 * @param String sessionId.
	 * @returns Monitor config.
	 */
	public DefaultMonitorConfig captureSession(String sessionId) {
		// A malformed id makes UUID.fromString throw, which is caught, so the result is null just
		// as for a read error. A config that is found is completed with its users or raw filter
		// according to its level.
		try {
			Id<DefaultMonitorConfig, UUID> id  = Id.valueOf(UUID.fromString(sessionId));
			DefaultMonitorConfig config = dataStoreSrvc().execute(queryService.createGetTapConfigQuery(id));
			if(config != null){
				if(config.captureLevel().equals(CaptureLevel.ABSTRACT.name())){
					prepareAbstractSessionConfig(config);
				}else{
					prepareAdvancedSessionconfig(config);
				}
			}
			return config;
		} catch (Exception e) {
			log.error("Error while reading session from Database");
		}
		return null;
	}
	
	/**
	 * Returns the filter rows stored for the session id string, or null on a read error;
	 * reCalculateSessionState relies on this list.
	 */
	public List<FiltersDTO> captureSessionFilters(String sessionId) {
		try {
			FiltersFilter filters = new FiltersFilter();
			log.info("Fetching filters for CaptureSession id:" + sessionId);
			filters.setTapConfigEqualityCondition(new EqualityCondition(sessionId, EqualityCondition.Mode.EQUAL));
			ReadQuery<List<FiltersDTO>> rq = querySrvc().createFindFiltersQuery(filters, null);
			return dataStoreSrvc().execute(rq);
		} catch (Exception e) {
			log.error("Error while reading filters from Database");
		}
		return null;
	}

	/**
	 * Utility method
	 */
	static boolean isNull(Object obj) {
		return (obj == null) ? true : false;
	}

	/**
	 * getters of services used.
	 */
	public NodeService nodeSrvc() {
		return ns;
	}

	public DeviceService flareDevSrvc() {
		return flareDevSrvc;
	}

	public ControllerService ctrlrSrvc() {
		return cs;
	}

	public AgentService agentSrvc() {
		return agentSrvc;
	}

	public AdminService adminSrvc() {
		return adminSrvc;
	}

	public MvDeviceService devSrvc() {
		return this.devSrvc;
	}

	public MvQueryService querySrvc() {
		return this.queryService;
	}

	public MvDataStoreService dataStoreSrvc() {
		return this.dataStoreService;
	}

	public Logger logger() {
		return this.log;
	}

	public EventService eventService() {
		return this.eventService;
	}
	
	public NetService netService() {
		return this.netService;
	}

	/**
	 * Get MonitorStatistics  
	 * @param sid
	 * @return
	 * @throws MonitorOperationException 
	 */
	public MonitorStatistics getTapStats(SessionId sid) throws MonitorOperationException {

		// Statistics come only from a managed agent, looked up by the sink IP and queried with the
		// session uid; an agent error becomes UNABLE_GET_STATS.
		MonitorConfig tc = SessionCache.lookupTapConfig(sid);
		final Id<SessionId, UUID> suid = sid.uid(); 
		if(!tc.tapSink().sinkType().equals(AGENT_FLAG)){
			throw new MonitorOperationException("Session is configured with Unmanaged Agent");
		}
		final Agent agt = agentSrvc.getAgent(tc.tapSink().sinkIp());
		try {
			return agentSrvc.getSessionStats(agt, suid);
		} catch (AgentOperationException e) {
			throw new MonitorOperationException(MvErrorCodes.UNABLE_GET_STATS);
		}
	}
	/**
	 * Get Captured Packets.
	 * @param MonitorConfig.
	 * @throws MonitorOperationException
	 */
	public String getTapPackets(SessionId sid)  throws MonitorOperationException {
		MonitorConfig tc = SessionCache.lookupTapConfig(sid);
		log.info ("Get packets for sid {}", sid);
		log.info ("linked CaptureSessionconfig = {}", tc);

		// LIVE sessions are refused. Packets need a managed agent and at least one completed run.
		if(MonitorMode.LIVE.equals(tc.mode())) {
			log.info("Cannot get packets for LIVE session.");
			throw new MonitorOperationException("Cannot get packets for LIVE session.");
		}
		else {
			if(!tc.tapSink().sinkType().equals(AGENT_FLAG)){
				throw new MonitorOperationException("Session is configured with Unmanaged Agent");
			}
			if(tc.getTotalRun()>0){
				//Notify Agent
				AgentMediator.act(MonitorAction.GETPKT, sid, tc, agentSrvc());
				log.info("informed agent to get packets");
				eventService.postEventLog("Successfully fetched packets for capture session " + tc.name(), EventLogSeverity.INFO, EventLogArea.CAPTURING);
				return MonitorPacketProvider.getPackets(sid.uid().getValue().toString());
			} else { 
				log.info("Capture file is not created.");
				eventService.postEventLog("Error fetching packets for capture session " + tc.name(), EventLogSeverity.ERROR, EventLogArea.CAPTURING);
				throw new MonitorOperationException("Capture file is not created.");
			}
		}
	}

	/**
	 * Fetches the user information
	 * @param filter
	 * @return
	 */
	protected List<MonitoredUsersDTO> getMoniteredUser(MonitoredUsersFilter filter) {
		// Returns the monitored-user rows matching the filter, or null on a read error.
		try {
			return dataStoreService.execute(queryService.createFindMonitoredUsersQuery(filter, null));
		} catch (Exception e) {
			log.error("Error while reading the monitered users from database:{}", e);
		}	
		return null;
	}
	
	/**
	 * A null filter reads every stored session; null is returned on a read error, which callers
	 * treat as no sessions.
	 */
	protected List<DefaultMonitorConfig> getTapConfigDTO(MonitorConfigFilter filter) {
		try {
			return dataStoreService.execute(queryService.createFindTapConfigQuery(filter, null));
		} catch (Exception e) {
			log.error("error while getting session by udpport", e);
		}
		return null;
	}
	
	/**
	 * Reads the stored config without completing its users or raw filter, unlike captureSession. A
	 * malformed id or read error gives null.
	 */
	protected DefaultMonitorConfig getMonitorConfig(String sessionId) {
		try{
			Id<DefaultMonitorConfig, UUID> id =  Id.valueOf(UUID.fromString(sessionId));
			return dataStoreSrvc().execute(queryService.createGetTapConfigQuery(id));
		}catch (Exception e) {
			log.error("Error while reading monitor config from db");
		}
		return null;
	}
	
	/**
	 * Exports all the configured capture sessions to a CSV file.
	 * 
	 * @throws IOException
	 */
	public File exportCaptureSessions() throws IOException{
		// A failed read and an empty table are both reported as NotFoundException after an error
		// event is posted.
		List<DefaultMonitorConfig> configList = getTapConfigDTO(null);
		if(configList == null || configList.isEmpty()) {
			eventService.postEventLog("No capture session configured for export",  EventLogSeverity.ERROR, EventLogArea.CAPTURING);
			throw new NotFoundException("no capture session configured");
		}
		eventService.postEventLog("Exporting the configured capture sessions",
				EventLogSeverity.INFO, EventLogArea.CAPTURING);
		// The configs are converted to CSV rows and written into a new file created under
		// FILE_PATH with the capture-session prefix and ".csv" suffix.
		return CsvBuilder.exportToCsv(CsvBuilder.CaptureSession.class,
				CsvBuilder.convert(configList),
				CsvBuilder.createFile(FILE_PREFIX, FILE_SUFFIX,FILE_PATH, true));
		
	}

	/**
	 * Fetches the exported file 
	 */
	public File getExportedCaptureSessions() {
		// Returns whatever exported file CsvBuilder finds under FILE_PATH, with no new export.
		return CsvBuilder.getCsvFile(FILE_PATH);
	}

	/**
	 * Enable/Disable schedule against a monitor sesion
	 */
	public void manageSessionSchedule(SessionId sid, MonitorAction action) 
		throws MonitorOperationException {
		// The trigger comes from the cache; a session without one cannot be scheduled or
		// unscheduled and gets INVALID_SESSION.
		DefaultMonitorTrigger trigger = SessionCache
				.lookupTriggerConfig(sid);
		 
		if (isNull(trigger)) {
			throw new MonitorOperationException(MvErrorCodes.INVALID_SESSION);
		}
		// State is read once here and decides which transitions are allowed below.
		MonitorState state = trigger.monitorConfig().getState();
		 
		switch (action) {
		case ENABLE:
			long nextRun =0;
			log.debug("Session Schedule {} for session_id {} for state {}",
					action, sid, state);
			// ENABLE is refused for SCHEDULED, INACTIVE, ACTIVE and PARTIAL sessions, so it
			// applies to states such as DISABLED, FAILED or CREATED.
			if (state.equals(MonitorState.SCHEDULED)) {
				throw new MonitorOperationException(MSG_SESSION_ENABLED);
			} else if (state.equals(MonitorState.INACTIVE)) {
				throw new MonitorOperationException(MSG_SESSION_NOT_SCHEDULED);
			}else if(state.equals(MonitorState.ACTIVE) || state.equals(MonitorState.PARTIAL)){
				throw new MonitorOperationException(MSG_SESSION_ACTION_NOT_ALLOWED);
			}else {
				try {
					// The old job is deleted before scheduling again, so the session does not end
					// up with two jobs.
					CaptureSessionScheduler.deleteJob(sid);
					CaptureSessionScheduler.scheduleStart(trigger);
					nextRun = CaptureSessionScheduler.getNextFireTime(sid);
					SessionCache.updateEntry(sid, nextRun);
					// A positive next fire time makes the session SCHEDULED; when the scheduler
					// reports none (0 or less), it becomes INACTIVE instead.
					if(nextRun > 0) {
						SessionCache.updateEntry(sid, MonitorState.SCHEDULED);
					}
					else {
						SessionCache.updateEntry(sid, MonitorState.INACTIVE);
					}
					eventService.postEventLog("The scheduled capture session '"+trigger.monitorConfig().name()+"' enabled successfully.",
							EventLogSeverity.INFO, EventLogArea.CAPTURING);
				} catch (SessionSchedulerException ex) {
					SessionCache.updateEntry(sid, MonitorState.FAILED);
					eventService.postEventLog("Could not enable the scheduled session " + trigger.monitorConfig().name(),  
							EventLogSeverity.ERROR, EventLogArea.CAPTURING);
					throw new MonitorOperationException(ex.getMessage());
				}
			}
			break;
		case DISABLE:
			log.debug("Session Schedule {} for session_id {}",
					action, sid);
			// DISABLE is refused for DISABLED and INACTIVE sessions. A running session is stopped
			// only if it has run at least once and is not FAILED, and a MonitorOperationException
			// from stopTap propagates without the state change.
			if (state.equals(MonitorState.DISABLED)) {
				throw new MonitorOperationException(MSG_SESSION_DISABLED);
			} else if (state.equals(MonitorState.INACTIVE)) {
				throw new MonitorOperationException(MSG_SESSION_NOT_SCHEDULED);
			} else {
				try {
					CaptureSessionScheduler.deleteJob(sid);
					if(trigger.monitorConfig().getTotalRun()>0 &&
							!trigger.monitorConfig().getState().equals(MonitorState.FAILED))
						stopTap(sid);
					// Set after the job is deleted and any stop has completed, so the session ends
					// DISABLED.
					SessionCache.updateEntry(sid, MonitorState.DISABLED);
					eventService.postEventLog("The scheduled capture session '"+trigger.monitorConfig().name()+
							"' disabled successfully.",
							EventLogSeverity.INFO, EventLogArea.CAPTURING);
				} catch (SessionSchedulerException ex) {
					SessionCache.updateEntry(sid, MonitorState.FAILED);
					eventService.postEventLog("Could not disable the scheduled session " + trigger.monitorConfig().name(),
							EventLogSeverity.ERROR, EventLogArea.CAPTURING);
					throw new MonitorOperationException(ex.getMessage());
				} catch (SyntaxTranslationException ex) {
					SessionCache.updateEntry(sid, MonitorState.FAILED);
					eventService.postEventLog("Could not disable the scheduled session " + trigger.monitorConfig().name(),
							EventLogSeverity.ERROR, EventLogArea.CAPTURING);
					throw new MonitorOperationException(ex.getMessage());
				}
			}
			break;
			 
		default:
			// Actions other than ENABLE and DISABLE are rejected with IllegalArgumentException.
			throw new IllegalArgumentException(MSG_SESSION_ACTION_INVALID);
		}
	}

	/*
	 * Get all the capture sessions of the given session type
	 */
	public List<DefaultMonitorConfig> getSessions(MonitorConfig.SessionType type) {
		// Returns stored sessions of the given type, or null on a read error.
		log.info("Getting Sessions for Type {} ", type);
		EqualityCondition<MonitorConfig.SessionType> sessionTypeEqCondition = 
				new EqualityCondition<>(type, EqualityCondition.Mode.EQUAL);
		MonitorConfigFilter filter = new MonitorConfigFilter();
		filter.setSessionTypeEqCondition(sessionTypeEqCondition);
		try {
			return dataStoreSrvc().execute(queryService.createFindTapConfigQuery(filter, null));
		} catch (Exception e) {
			log.error("Error while reading sessions from Database");
		}
		return null;
	}
	
	//-------------------------------------------------------------------------------------
	/************************************************************************************
	 * 
	 * 			UDP PORT POOL
	 * 
	 ***********************************************************************************/
	//-------------------------------------------------------------------------------------

	private static class UdpPortPoolManager {
		/**
		 * FIFO queue of free UDP source ports shared through static state. Ports go out from the
		 * head and returned ports join the tail. The synchronized methods lock on the class.
		 */
		private static final Queue<PortNumber>  udpPort = new ArrayDeque<PortNumber>();
		/**
		 * Next port number not yet put in the pool. It advances by INCREAMENT each time the pool
		 * is extended.
		 */
		private static int PORT_NUM_START_WITH = 5000;
		private static final int INCREAMENT = 100;
 
		/**
		 * Example: on an empty pool the first call adds 5000 to 5099 and returns 5000, leaving 99.
		 * Once fewer than 50 remain, the next call adds the following block of 100.
		 */
		private static synchronized  PortNumber getPortNumber(){
			reSizepool();
			return udpPort.remove();
		}
 
		/**
		 * The pool is topped up only when it holds fewer than 50 ports; a larger pool is left as
		 * it is.
		 */
		private static synchronized void reSizepool(){
			if(udpPort.size()<50){
				//extends by 100
				createPool(PORT_NUM_START_WITH, PORT_NUM_START_WITH+INCREAMENT);
			}
		}
		
		/**
		 * Returned ports go to the tail, after the ports already queued. Duplicates are not
		 * checked.
		 */
		private static synchronized void addToPool(PortNumber port ){
			udpPort.add(port);
		}

		/**
		 * The resize runs first, so the pool is populated before the port is looked for. A port
		 * not present is ignored.
		 */
		private static synchronized void removeFromPool(PortNumber port){
			reSizepool();
			if(udpPort.contains(port)){
				udpPort.remove(port);
			}
		}

		/**
		 * Called only from the synchronized reSizepool. Example: createPool(5000, 5100) adds 100
		 * ports and moves the start to 5100.
		 */
		private static void createPool(int startRage, int endRange){
			for(;startRage<endRange;startRage++){
				udpPort.add(PortNumber.valueOf(startRage));
			}
			PORT_NUM_START_WITH = endRange;
		}
	}
	
	/**
	 * Added endpoints are handed to the binder, and removals are ignored.
	 */
	public class EndPointHandler implements EndpointListener       {
		public void endpointAdded(EndpointEvent event) {
			binder.bindEndpoint(event);
		}

		public void endpointRemoved(EndpointEvent event) {
		}}

	/**
	 * A disconnect marks the switch's ACTIVE filter rows as unavailable and demotes their
	 * sessions; a connect or sync reinstalls the rows that were marked down on that switch.
	 */
	class DeviceEventObserver implements DeviceEventListener {

		@Override
		public void event(DeviceEvent dpEvent, IpAddress ip) {
			switch(dpEvent) {
			case	DEVICE_DISCONNECTED : 		
				log.info("DataPath Disconnected. IP:" + ip);
				List<FiltersDTO> switchFilters = getSwitchFlows(dpEvent, ip.toString());
				updateFilterState(switchFilters);
				break;

			case	DEVCIE_CONNECTED : 								
				log.info("DataPath connected.  IP:" + ip);
				reconfigureTapSession(dpEvent, ip);
				break;
				
			case DEVICE_SYNCED :
				log.info("DataPath DEVICE_SYNCED. IP:" + ip);
				reconfigureTapSession(dpEvent, ip);
				break;
				
			default:
				break;
			}
		}

	}
	
	/**
	 * Builds the filter-row query for a switch. On connect and sync it returns rows marked
	 * NETWORK_NODE_UNAVAILABLE, the ones a disconnect marked down; for other events it returns
	 * ACTIVE rows. A null IP drops the switch condition, and a read error gives null.
	 */
	private List<FiltersDTO>  getSwitchFlows(DeviceEvent dpEvent,String ip) {
		List<FiltersDTO> filterDtos = null;
		FiltersFilter filters = new FiltersFilter();
		log.info("Fetching flow from databse for device IP:{}",ip);
		if(ip!=null)
			filters.setSwitchIpEqualityCondition(new EqualityCondition<String>(ip,EqualityCondition.Mode.EQUAL));
		if( dpEvent ==  DeviceEvent.DEVCIE_CONNECTED || dpEvent ==  DeviceEvent.DEVICE_SYNCED ){
			filters.setStatusEqualityCondition(new EqualityCondition<String>(MvErrorCodes.NETWORK_NODE_UNAVAILABLE.name(),EqualityCondition.Mode.EQUAL));
		}else{
			filters.setStatusEqualityCondition(new EqualityCondition<String>(MonitorState.ACTIVE.name(),EqualityCondition.Mode.EQUAL));
		}
		ReadQuery<List<FiltersDTO>> rq = querySrvc().createFindFiltersQuery(filters, null);
		try{
			filterDtos = dataStoreSrvc().execute(rq);
			log.debug("Returning matching filters, filter Dtos size is {}", filterDtos.size());
			return filterDtos;
		}catch(Exception e){
			log.error("Error in returning filter DTO's {} ",e);
		}
		return null;
		
	}

	/**
	 * Recounts a session from its filter rows. The distinct target switches form the total, and
	 * switches with any non-ACTIVE row count as failed. The state becomes ACTIVE only when no row
	 * is non-ACTIVE, otherwise PARTIAL. No rows leaves the session unchanged.
	 */
	void reCalculateSessionState(Id<DefaultMonitorConfig, UUID> sessionId) {
		boolean active = false;
		boolean failed = false;
		Set<IpAddress> successCount  = new HashSet<>();
		Set<IpAddress> failedCount  = new HashSet<>();
	
		MonitorState captureState = MonitorState.PARTIAL;
		List<FiltersDTO> sessionFilters = captureSessionFilters(sessionId.getValue().toString());
		if(sessionFilters != null && sessionFilters.size()!=0){
			for(FiltersDTO filter : sessionFilters){
				// Example: rows A ACTIVE, A ACTIVE, B unavailable give the switch set {A, B} and
				// failed set {B}, so success 1, failed 1 and state PARTIAL. A switch with one
				// ACTIVE and one failed row counts as failed only.
				successCount.add(filter.getTargetSwitch());
				if(filter.getStatus().equals(MonitorState.ACTIVE.name())){
					active = true;
				}else{
					failed = true;
					failedCount.add(filter.getTargetSwitch());
				}
			}
			log.info("Recalulaed state :active: {} failed:{}", active, failed);
			if(active && ! failed) captureState = MonitorState.ACTIVE;
			try {
				DefaultMonitorConfig tapConfig = dataStoreSrvc().execute(queryService.createGetTapConfigQuery(sessionId));
				tapConfig.setState(captureState);
				dataStoreSrvc().execute(queryService.createUpdateTapConfigQuery(tapConfig));
				log.info("Session Recalculated state updated in the DB:{}",captureState);
				
				// The counts are set after the update query, so they reach the dashboard event
				// carried by this object.
				tapConfig.setScuuessOnDevice(successCount.size()-failedCount.size());
				tapConfig.setFailedOnDeviceCount(failedCount.size());
				updateDashBoard(tapConfig);
				
			} catch (Exception e) {
				log.error("Error while updating the session state on datapath reconnet,session id:{}, Error:{} ", sessionId.getValue(),e);
			}
		}
	}
	
	/**
	 * Rows marked down on the switch are grouped by session, then each session is read from the
	 * database and its flows are reinstalled. One try covers the whole loop, so an exception stops
	 * the remaining sessions. The rows found are returned.
	 */
	private List<FiltersDTO> reconfigureTapSession(DeviceEvent dpEvent, IpAddress ip) {
		Map<Id<DefaultMonitorConfig, UUID>, List<FiltersDTO>> sessionFilters = new HashMap<>();
		List<FiltersDTO> switchFilters = null;
		//Set Monitor manager to Device Mediator
		DeviceMediator.setTapManager(this);
		//get the filters for the connected switch
		try {
			log.info("Reconfiguring for Device IP {}:",ip);
			switchFilters = getSwitchFlows(dpEvent, ip==null?null:ip.toString());
			log.info("Reconfiguring Number of filters:{}",switchFilters!=null?switchFilters.size():null);
			if(switchFilters != null && switchFilters.size()!=0){
				for (FiltersDTO filter : switchFilters) {
					List<FiltersDTO> filtersList = sessionFilters.get(filter.getTapConfig().getId());
					if (filtersList == null) {
						filtersList = new ArrayList<>();
						sessionFilters.put(filter.getTapConfig().getId(), filtersList);
					} 
					filtersList.add(filter);
				}
			}
			//Configure all the filter under respective chaptureconfids
			for(Map.Entry<Id<DefaultMonitorConfig, UUID>, List<FiltersDTO>> entry : sessionFilters.entrySet()){
				DefaultMonitorConfig captureConfig = dataStoreService.execute(queryService.createGetTapConfigQuery(entry.getKey()));

				// On connect, only ADVANCED sessions with a switch selection are handled. The sink
				// IP TLV is sent again, and flows are reinstalled and the state recounted unless
				// the session is INACTIVE.
				if(dpEvent.equals(DeviceEvent.DEVCIE_CONNECTED)) {

					if(captureConfig.captureLevel().equals(CaptureLevel.ADVANCED.name()) && !captureConfig.mode().equals(MonitorMode.NO_SELECTION)){
						
						//Send sink IP TLV on datapath reconnected
						log.debug("Datapath re-connect for single/multi switch selected advance sessions: ");
						DeviceMediator.sendAgentAdvanceSessionTLV(captureConfig);
						
						if(!captureConfig.getState().equals(MonitorState.INACTIVE)){
							DeviceMediator.configureReconnectedDPID(ip, sessionFilters.get(captureConfig.getId()),captureConfig.tapSink());
							reCalculateSessionState(captureConfig.getId());
							postEventLog("Datapath connected for capture session:"+captureConfig.name(), EventLogSeverity.INFO);
						}
					}
				} else if(dpEvent.equals(DeviceEvent.DEVICE_SYNCED)) {
					DeviceMediator.configureReconnectedDPID(ip, sessionFilters.get(captureConfig.getId()),captureConfig.tapSink());
					reCalculateSessionState(captureConfig.getId());
					postEventLog("Datapath synced for capture session:"+captureConfig.name(), EventLogSeverity.INFO);
				}
			}
		} catch (Exception e) {
			log.error("Error while reading filters from DB on datapath connected event:{}",e);
		}
		return switchFilters;
	}

	/**
	 * ABSTRACT-session rows are marked DATAPATH_DISCONNECTED with tunnel index 0. A failure on one
	 * row is logged and the loop moves to the next.
	 */
	private void updateFilterStateAbstractSesssion(List<FiltersDTO> switchFilters){
		try {
			log.info("Number of flows on the Datapath :{}", switchFilters!=null?switchFilters.size():null);
			if(switchFilters != null && switchFilters.size() != 0){
				for (FiltersDTO filter : switchFilters) {
					try{
						if(filter.getTapConfig().captureLevel().equals(CaptureLevel.ABSTRACT.name())){
							filter.setStatus(MvErrorCodes.DATAPATH_DISCONNECTED.name());
							filter.setTunnelIndex(0L);
							dataStoreService.execute(queryService.createUpdateFiltersQuery(filter));
							log.info("Capture session:{} flow:{} :State:{} updated",filter.getTapConfig().getId(), filter.getId(),filter.getStatus());
						}
					}catch(Exception e){
						log.error("Error while updating the Datapath disconneted status on filter:" +e);
					}
				}
			}
		} catch (Exception e) {
			log.error("Error while reading filters from Database:" +e);
		}
	}
	
	
	/**
	 * ADVANCED rows are marked NETWORK_NODE_UNAVAILABLE with tunnel index 0. Sessions that were
	 * ACTIVE at read time are set PARTIAL, and every affected session is recounted and posted to
	 * the dashboard.
	 */
	private void updateFilterState(List<FiltersDTO> switchFilters){
		List<Id<DefaultMonitorConfig, UUID>> capSessionIDs = new ArrayList<Id<DefaultMonitorConfig,UUID>>();
		Set<Id<DefaultMonitorConfig,UUID>> uniqSessionID = new HashSet<>();
		try {
			log.info("Number of flows on the Datapath :{}", switchFilters!=null?switchFilters.size():null);
			if(switchFilters != null && switchFilters.size() != 0){
				for (FiltersDTO filter : switchFilters) {
					uniqSessionID.add(filter.getTapConfig().getId());
					try{
						// The session id is recorded once, using the state the row's config had
						// when the rows were read.
						if(filter.getTapConfig().getState().equals(MonitorState.ACTIVE) && ! capSessionIDs.contains(filter.getTapConfig().getId()))
							capSessionIDs.add(filter.getTapConfig().getId());
						if(filter.getTapConfig().captureLevel().equals(CaptureLevel.ADVANCED.name())){
							filter.setStatus(MvErrorCodes.NETWORK_NODE_UNAVAILABLE.name());
							filter.setTunnelIndex(0L);
							dataStoreService.execute(queryService.createUpdateFiltersQuery(filter));
							log.info("Capture session:{} flow:{} :State:{} updated",filter.getTapConfig().getId(), filter.getId(),filter.getStatus());
						}
					}catch(Exception e){
						log.error("Error while updating the Datapath disconneted status on filter:" +e);
					}
				}
			
			// Example: a session ACTIVE on switches A and B loses B. B's row becomes unavailable,
			// the session becomes PARTIAL, and the recount below posts success 1 and failed 1.
			for (Id<DefaultMonitorConfig, UUID>  sessionID : capSessionIDs) {
					DefaultMonitorConfig captureConfig = dataStoreService.execute(queryService.createGetTapConfigQuery(sessionID));
					captureConfig.setState(MonitorState.PARTIAL);
					dataStoreService.execute(queryService.createUpdateTapConfigQuery(captureConfig));
			}
			for (Id<DefaultMonitorConfig, UUID>  sessionID : uniqSessionID) {
				DefaultMonitorConfig captureConfig = dataStoreService.execute(queryService.createGetTapConfigQuery(sessionID));
				DefaultMonitorConfig dm =getTotalSwitch(captureConfig);
				updateDashBoard(dm);
				log.info("Failed: {}   Success:{}",dm.getFailedOnDeviceCount(), dm.getScuuessOnDevice());
			}
			}
		} catch (Exception e) {
			log.error("Error while reading filters from Database:" +e);
		}
	}
	
	/**
	 * Posts the session's state and its failed and succeeded device counts to the dashboard.
	 */
	void updateDashBoard(DefaultMonitorConfig captureConfig) {
		eventService.postEventLog("Capture session '"+captureConfig.name()+"'State:"+ captureConfig.getState(),
				EventLogSeverity.INFO, EventLogArea.CAPTURING, captureConfig.name(),
				captureConfig.getState(), captureConfig.getFailedOnDeviceCount(), captureConfig.getScuuessOnDevice());
	}
	
	/**
	 * Fills in dmc's succeeded and failed device counts using the same switch counting as
	 * reCalculateSessionState and returns the same object. A read error or no rows returns it
	 * unchanged.
	 */
	DefaultMonitorConfig getTotalSwitch(DefaultMonitorConfig dmc) {
		
		Set<IpAddress> successCount  = new HashSet<>();
		Set<IpAddress> failedCount  = new HashSet<>();
		List<FiltersDTO> filterDtos = null;
		FiltersFilter filters = new FiltersFilter();
		filters.setTapConfigEqualityCondition(new EqualityCondition(dmc.getId().getValue().toString(),EqualityCondition.Mode.EQUAL));
		try{
		ReadQuery<List<FiltersDTO>> rq = querySrvc().createFindFiltersQuery(filters, null);
			filterDtos = dataStoreSrvc().execute(rq);
		}catch(Exception e){
			log.error("Error in returning filter DTO's {} ",e);
			return dmc;
		}
		
		if(filterDtos != null && filterDtos.size() !=0){
			for(FiltersDTO filter : filterDtos){
				successCount.add(filter.getTargetSwitch());
				if(!filter.getStatus().equals(MonitorState.ACTIVE.name())){
					failedCount.add(filter.getTargetSwitch());
					log.info("DEVICE_AVAILABILITY_CHANGED failed {} size {}",filter.getTargetSwitch(),failedCount.size());
				}
			}	
			dmc.setScuuessOnDevice(successCount.size()-failedCount.size());
			dmc.setFailedOnDeviceCount(failedCount.size());
			return dmc;
		}
		return dmc;
	}
	
	/**
	 * Rows of SCHEDULED sessions get status INACTIVE, with the tunnel index left as it is. Row
	 * failures are logged and the loop continues.
	 */
	private void updateScheduleSessionFilterState(List<FiltersDTO> switchFilters){
		try {
			log.info("Number of flows on the Datapath :{}", switchFilters!=null?switchFilters.size():null);
			if(switchFilters != null && switchFilters.size() != 0){
				for (FiltersDTO filter : switchFilters) {
					try{
						if(filter.getTapConfig().getSessionType().equals(MonitorConfig.SessionType.SCHEDULED)){
							filter.setStatus(MonitorState.INACTIVE.name());
							dataStoreService.execute(queryService.createUpdateFiltersQuery(filter));
							log.info("Capture session:{} flow:{} :State:{} updated",filter.getTapConfig().getId(), filter.getId(),filter.getStatus());
						}
					}catch(Exception e){
						log.error("Error while updating the Datapath disconneted status on filter:" +e);
					}
				}
				
			}
		} catch (Exception e) {
			log.error("Error while reading filters from Database:" +e);
		}
	}
	/**
	 * The id string is parsed into a SessionId; a parse error or a lookup failure both return
	 * null.
	 */
	public DefaultMonitorTrigger getSessionTrigger(String sessionId) {
		try{
			return SessionCache.lookupTriggerConfig(SessionId.valueOf(sessionId));
		}catch (Exception e) {
			log.error("Error while trigger from the date base {} ", e);
		}
		return null;
	}
	
	//------------------------------------------------------------------
	/**
	 * Listeners
	 ***/
	//-----------------------------------------------------------------
	final DeviceEventListener deviceEventObserver = new DeviceEventObserver();
	EndpointListener endpointListener = new EndPointHandler();
	private final VisualizerLicenseNotifier licenseListener = new VisualizerLicenseNotifier();
	private final TunnelPortHandler tunnelPortHandler = new TunnelPortHandler(this);
	/**
	 * Filled from the classpath in activate and passed to the scheduler.
	 */
	private Properties quartzProps = new Properties();
	private NetServiceListener dnsStatsListener = new MonitorListenerHandler(this);
	
	/**
	 * License expiry and deactivation stop the stored sessions; a license being added does
	 * nothing.
	 */
	private class VisualizerLicenseNotifier implements VisualizerLicenseChangeListener {
		
		@Override
		public void licenseAdded(boolean isLicense) {
		}
		
		@Override
		public void licenseExpired() {
			stopSessions();
		}
		
		@Override
		public void licenseDeavtivated() {
			stopSessions();
		}
		
		/**
		 * Each session is stopped inside its own try, so one failure does not stop the rest.
		 * Sessions in CREATED, FAILED or INACTIVE state throw from stopTap and are only logged.
		 */
		private void stopSessions() {
			Map<SessionId, MonitorSession> taps = allTaps();
			Set<SessionId> keys = taps.keySet();
			for (SessionId sid : keys) {
				try {
					MonitorManager.this.stopTap(sid);
				} catch (MonitorOperationException e) {
					log.error("Failed to Stop session {}, error:{}", sid, e.getMessage());
				} catch (SyntaxTranslationException e) {
					log.error("Failed to Stop session {}, error:{}", sid, e.getMessage());
				} catch (Exception e) {
					log.error("Failed to Stop session {}, error:{}", sid, e.getMessage());
				}
			}
		}

	}

	/**
	 * Collects ADVANCED sessions that have a filter row with this MAC as source, then as
	 * destination. The destination pass adds only sessions not already found, and each pass has
	 * its own try, so a source read error still lets the destination pass run.
	 */
	public Map<SessionId, DefaultMonitorConfig> getMonitorConfigForAdvanceSession(String mac) {
		Map<SessionId, DefaultMonitorConfig> sessionMap = new ConcurrentHashMap<>();
		List<FiltersDTO> rawDeviceList = null;
		FiltersFilter srcMacfilter = new FiltersFilter();
		srcMacfilter.setSrcMacAddressEqualityCondition(new EqualityCondition(mac, EqualityCondition.Mode.EQUAL));
		
		ReadQuery< List<FiltersDTO>>  srcrq = queryService.createFindFiltersQuery(srcMacfilter, null);
		try {
			rawDeviceList = dataStoreService.execute(srcrq);
			for (FiltersDTO raw : rawDeviceList) {
				if(raw.getTapConfig().captureLevel().equals(CaptureLevel.ADVANCED.name())){
					sessionMap.put(SessionId.valueOf(raw.getTapConfig().getId().getValue().toString()), raw.getTapConfig());
				}
			}
		} catch (Exception e) {
			log.error("Error while reading the entry in the fitler table:" + mac.toString());
		}
		
		FiltersFilter destMacfilter = new FiltersFilter();
		destMacfilter.setDstMacAddressEqualityCondition(new EqualityCondition(mac, EqualityCondition.Mode.EQUAL));
		ReadQuery< List<FiltersDTO>>  destrq = queryService.createFindFiltersQuery(destMacfilter, null);
		List<FiltersDTO> tempRawDeviceList = null;
		
		try {
			tempRawDeviceList = dataStoreService.execute(destrq);
			for (FiltersDTO raw : tempRawDeviceList) {
				if(raw.getTapConfig().captureLevel().equals(CaptureLevel.ADVANCED.name())){
					if(!sessionMap.containsKey(SessionId.valueOf(raw.getTapConfig().getId().getValue().toString()))) {
						sessionMap.put(SessionId.valueOf(raw.getTapConfig().getId().getValue().toString()), raw.getTapConfig());
					}
				}
			}
		} catch (Exception e) {
			log.error("Error while reading the entry in the fitler table:" + mac.toString());
		}
		
		return sessionMap;
	}

	/**
	 * Three outcomes: an unknown MAC gives an empty map, an owner named "unknown" or a database
	 * error gives null, and otherwise each session monitoring the owner is read from the database
	 * by id and mapped by session id.
	 */
	public Map<SessionId, DefaultMonitorConfig> getMonitorConfigForUserSession(String mac) {
		Map<SessionId, DefaultMonitorConfig> userSessionMap = new ConcurrentHashMap<>();
		EndpointDevice epd = this.endPointService.getEndpointDevice(MacAddress.valueOf(mac));
		if(epd != null) {
			UserDTO usrdto = (UserDTO)epd.getDeviceOwner();
			if(usrdto.name().equals("unknown")) {
				return null;
			}
				try {
					List<MonitoredUsersDTO> monitoredUserList = getMonitoredUser(usrdto.getId().getValue());
					for (MonitoredUsersDTO monUsrDto : monitoredUserList) {
						log.debug("Seesion ID {}", SessionId.valueOf(monUsrDto.getCapConfig().getId().getValue().toString()));					
						Id<DefaultMonitorConfig, UUID>  id = monUsrDto.getCapConfig().getId();
						DefaultMonitorConfig dmc = dataStoreService.execute(queryService.createGetTapConfigQuery(id));
							userSessionMap.put(SessionId.valueOf(monUsrDto.getCapConfig().getId().getValue().toString()), dmc);
					}
				} catch (Exception e) {
					log.error("Error while sessioninfo from DB");
					return null;
				}
		return userSessionMap;
	}
	return userSessionMap;
	}
	
	/**
	 * Reads the monitored-user rows for a user id; errors propagate to the caller.
	 */
	private List<MonitoredUsersDTO> getMonitoredUser(Long userId) throws Exception {
		MonitoredUsersFilter muFilter = new MonitoredUsersFilter();
		EqualityCondition<Long> userEqualityCondition = new EqualityCondition<Long>(
				userId, EqualityCondition.Mode.EQUAL);
		muFilter.setuserEqCondition(userEqualityCondition);
		return dataStoreService.execute(queryService.createFindMonitoredUsersQuery(muFilter, null));
	}

	/**
	 * Maps each session with a filter row on the switch to one of its rows. When a session has
	 * several rows there, later rows replace earlier ones, so one row per session remains.
	 */
	public Map<SessionId, FiltersDTO> getMonitorConfigForAdvanceSessionBasedOnSwitchIP(String ip) {
		Map<SessionId, FiltersDTO> sessionMap = new ConcurrentHashMap<>();
		FiltersFilter filters = new FiltersFilter();
		List<FiltersDTO> filterDtos = null;

		filters.setSwitchIpEqualityCondition(new EqualityCondition(ip, EqualityCondition.Mode.EQUAL));

		try{
			ReadQuery<List<FiltersDTO>> rq = queryService.createFindFiltersQuery(filters, null);
			filterDtos = dataStoreService.execute(rq);

			for(FiltersDTO raw : filterDtos){
				sessionMap.put(SessionId.valueOf(raw.getTapConfig().getId().getValue().toString()), raw);
			}
		}catch(Exception e){
			log.error("Error in returning filter DTO's ");
		}

		return sessionMap;
	}

	/**
	 * The config is read from the database, not the cache. An older zip is removed first, then the
	 * zip is built through the connected agent. Success means the zip exists in the download
	 * directory afterwards; with no connected agent the result is false.
	 */
	public boolean createPcapZipFile(SessionId sid, boolean allfiles) throws MonitorOperationException, SyntaxTranslationException {
		boolean zipCreation = false;
		final String consolidatedPcapBaseLocation = MonitorService.downloadDirectory;
		DefaultMonitorConfig dmc = getMonitorConfig(sid.uid().getValue().toString());
		eventService.postEventLog("Started downloading "+ dmc.name() +" pcap zip file", EventLogSeverity.INFO, EventLogArea.DESTINATION);

		try {
			deleteExisitingZipFile(dmc);
		} catch (Exception e1) {
			log.info("Error while deleting the zip before creation");
		}

		log.info("The selected session id is {}",sid.uid().getValue().toString());
		DefaultAgent connectedAgent = getConfiguredAgent(dmc);

		try {
			if(connectedAgent != null){
				createAgentPcapzip(connectedAgent, dmc, allfiles);
				File consolidatedZipFile = new File(consolidatedPcapBaseLocation+dmc.name()+".zip");
				if(consolidatedZipFile.exists()){
					eventService.postEventLog(dmc.name() +" pcap zip download complete", EventLogSeverity.INFO, EventLogArea.DESTINATION);
					zipCreation = true;
				}
			}
		} catch (Exception e) {
			log.info("Error while fetching the agent log zips");
			eventService.postEventLog(dmc.name()+ " pcap zip download failed", EventLogSeverity.WARN, EventLogArea.DESTINATION);
		}
		return zipCreation;
	}

	/**
	 * Uses the first system whose role is "leader" in any letter case. A non-empty address is
	 * taken as is; otherwise the up, non-loopback IPv4 addresses of this host are used. No leader
	 * gives an empty set.
	 */
	public Set<IpAddress> getControllerIPs() {
		Set<IpAddress> ips = new HashSet<IpAddress>();
		Collection<SystemInformation> syis = siService.getSystems();
		for (SystemInformation syi : syis) {
			if (!syi.role().toString().equalsIgnoreCase("leader")) {
				continue;
			}
			if (syi.address() != null && !syi.address().toString().equals("")) {
				ips.add(syi.address());
				log.info("getControllerIPs {}", syi.address().toString());
			} else {
				for (IpAddress ip : getSystemIpAddresses()) {
					log.info("getControllerIP {}", ip.toString());
					ips.add(ip);
				}
			}
			break;
		}
		return ips;
	}

	public DefaultAgent getConfiguredAgent(DefaultMonitorConfig dmc) {
		List<DefaultAgent> agents = null;
		AgentFilter filter = new AgentFilter();
		log.info("The capture session sink ip is {}",dmc.tapSink().sinkIp().toString());

		// The agent is matched by the sink IP in string form.
		filter.setAgentIpCondition(new EqualityCondition<>(dmc.tapSink().sinkIp().toString(), EqualityCondition.Mode.EQUAL));

		try{
			ReadQuery<List<DefaultAgent>> query = queryService.createFindAgentQuery(filter, null);
			agents = dataStoreService.execute(query);
		}catch (Exception e) {
			log.error("error while fetching agents");
			return null;
		}
		log.info("Number of Agents present in DB {}",agents.size());
		log.info("Agent present in DB {}",agents.isEmpty() ? null : agents.get(0).name());

		// Only the first agent stored for the sink IP is checked, and its status must be exactly
		// "connected". Otherwise, or with no agent stored, a warning is posted and null is returned.
		if(!agents.isEmpty() && agents.get(0).status().equals("connected")){
			log.info("The agent ip address {}",agents.get(0).ip());
			return agents.get(0);
		}
		eventService.postEventLog(dmc.name()+" pcap zip download failed", EventLogSeverity.WARN, EventLogArea.DESTINATION);
		return null;
	}

	private List<IpAddress> getSystemIpAddresses() {
		List<IpAddress> ipAddresses = new ArrayList<IpAddress>();
		try {
			// Interfaces that are down and loopback or IPv6 addresses are skipped. A
			// SocketException returns what was gathered so far.
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				if(networkInterface.isUp()){
					Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
					while (addresses.hasMoreElements()) {
						IpAddress ipAddress = IpAddress.valueOf(addresses.nextElement());
						if (ipAddress.getFamily().equals(IpAddress.Family.IPv4)
								&& !ipAddress.isLoopback()) {
							ipAddresses.add(ipAddress);
						}
					}
				}
			}
		} catch (SocketException e1) {
			log.error("error while removing {}", e1);
		}
		return ipAddresses;
	}

	protected void executeLocal(String command, String sessionName) {
		BufferedReader errReader = null;

		log.info("The execution command is  {}", command);
		try {
			// The command is split on whitespace, so every argument must be free of spaces.
			// Session names pass the name check, which allows no spaces. Standard output is
			// discarded, so a command that writes much of it cannot block on a full pipe.
			Process proc = new ProcessBuilder(command.split("\\s+")).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			InputStream stderr = proc.getErrorStream();
			errReader = new BufferedReader(new InputStreamReader(stderr, StandardCharsets.UTF_8));
			String line = null;
			// Any output on stderr counts as a failure, even when the process exit code is zero.
			// Only the first line is logged; the rest is read to its end before the wait.
			if ((line = errReader.readLine()) != null) {
				log.error("Command execution failed", line);
				eventService.postEventLog(sessionName +" pcap zip creation failed", EventLogSeverity.WARN, EventLogArea.DESTINATION);
			}
			errReader.transferTo(Writer.nullWriter());
			proc.waitFor();
		} catch (Exception e) {
			log.error("Command execution failed", e.getMessage());
			eventService.postEventLog(sessionName +" pcap zip creation failed", EventLogSeverity.WARN, EventLogArea.DESTINATION);
		} finally {
			// The reader is closed in finally so the process's stderr stream is released on both
			// paths.
			if(errReader != null) {
				try {
					errReader.close();
				} catch (IOException e) {
					log.info("file close failed");
				}
			}
		}
	}

	/**
	 * Deletes "<session name>.zip" from a fixed directory before a new one is built. A failed
	 * delete is only logged.
	 */
	protected void deleteExisitingZipFile(DefaultMonitorConfig dmc) {
		final String consolidatedLogBaseLocation = "/opt/sdn/virgo/work/nv/";
		File zipFile = new File(consolidatedLogBaseLocation+dmc.name()+".zip");

		if(zipFile.exists()){
			boolean consolidatedLogDelete = false;
			try {
				consolidatedLogDelete = zipFile.delete();
				if(consolidatedLogDelete) {
					log.info("Deleted the last zip file from Virgo before creating the new one");
				} else {
					log.info("Failed to delete the last zip file from Virgo before creating the new one");
				}
			} catch (Exception e) {
				log.info("Error while deleting the zip before creation");
			}
		}
	}

	/**
	 * Builds the session's pcap zip with the agent's script. An agent on a controller address runs
	 * it locally; otherwise the script is run remotely, the zip is downloaded into the sink file's
	 * directory, and the remote copy is removed.
	 */
	protected void createAgentPcapzip(DefaultAgent connectedAgent, DefaultMonitorConfig dmc, boolean allfiles) {

		String filePath = null;
		File file = new File(downloadDirectory);
		
		long totalCapacity = file.getFreeSpace();
		log.info("The total available space in the directory {} is {}",downloadDirectory,totalCapacity);
		// at least 1 GB of free space is required
		if(totalCapacity/(1024*1024*1024)<1){
			return;
		}
		final String agentBaseLocation = "/opt/sdn/networkvisualizer/agent";
		Set<IpAddress> controllerIPs = getControllerIPs();
		String cmd = "sudo chmod +x "+agentBaseLocation+"/conf/pcapScript.sh";
		String fileName = null;
		// Example: a sink file "/cap/day1.pcap" gives fileName "day1" and filePath "/cap/". A name
		// whose only dot is at position 0 keeps its whole name.
		if(dmc.tapSink().sinkFile()!= null) {
			File f  = new File(dmc.tapSink().sinkFile());
			fileName = f.getName();
			int lastIndex = fileName.lastIndexOf(".");
			if ( lastIndex > 0 ) {
				fileName = fileName.substring( 0, lastIndex );
			}
			String absolutePath = dmc.tapSink().sinkFile();
			log.info("Pcap file path {}",absolutePath);
			filePath = absolutePath.substring(0,absolutePath.lastIndexOf(File.separator));
			filePath = filePath + "/";
		}

		// The session creation time is formatted with a space between date and time, so the script
		// receives them as two separate words.
		Date d = new Date(dmc.getSessionCreated());
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String ip = connectedAgent.ip().toString();

		if(controllerIPs.contains(connectedAgent.ip())) {
			log.info("local agent");
			executeLocal(cmd,dmc.name());
			log.info("File permission changed successfully and creating zip file");
			log.info("The pcap file path is {}",filePath);
			// Script arguments: session name, agent kind, directory, "create", the all-files flag,
			// creation date and time, and the base file name. The permission change runs first so
			// the script can execute.
			executeLocal(agentBaseLocation+"/conf/pcapScript.sh "+ dmc.name()+" "+"localAgent"+" "+filePath+" "+"create"+" "+allfiles+" "+df.format(d)+" "+fileName,dmc.name());
			log.info("zip file created successfully");
		} else {
			log.info("remote agent");
			log.info("The pcap file path is {}",filePath);
			String userName = connectedAgent.username();
			String password=  "";
			log.info("Agent IP {}",ip);
			try {
				log.info("Connecting to remote agent system");
				// The stored agent password is decrypted before connecting; a decrypt failure
				// posts a warning and stops.
				password = Crypto.decrypt(connectedAgent.password());
			} catch (Exception e) {
				eventService.postEventLog("Due to authentication error, unable to craete zip file from destination "+ip, EventLogSeverity.WARN, EventLogArea.DESTINATION);
				log.debug("Error while decrypting agent password");
				return;
			}
			CommandExecutor cexe = new RemoteCommandExecutor(userName, password, ip);
			log.info("Successfully connected to remote agent system");

			try {
				log.info("Changing file permission");
				// Each remote step posts a warning and returns on failure, so the zip is not
				// downloaded when the permission change or creation fails.
				cexe.executeCommand(cmd);
				log.info("Changed file permission");
			} catch (Exception e1) {
				eventService.postEventLog("Due to authentication error, unable to craete zip file  from destination "+ip,	EventLogSeverity.WARN, EventLogArea.DESTINATION);
				log.info("Unable to execute command for changing permission");
				return;
			}
			try {
				log.info("creating zip file");
				String zipcmd = agentBaseLocation+"/conf/pcapScript.sh "+ dmc.name()+" "+"remoteAgent"+" "+filePath+" "+"create"+" "+allfiles+" "+df.format(d)+" "+fileName;
				log.info("Commnad to execute on remote machine {}",zipcmd);
				cexe.executeCommand(zipcmd);
				log.info("created zip file");
			} catch (Exception e1) {
				log.info("Unable to execute command for zip creation");
				eventService.postEventLog(dmc.name() +" pcap zip creation failed", EventLogSeverity.WARN, EventLogArea.DESTINATION);
				return;
			}

			try{
				String zipFilename = dmc.name()+".zip";
				boolean state  = cexe.downLoadFile(zipFilename, filePath);
				log.info("File downloaded : {}", state );
			}catch(Exception e){
				log.error("Error while downloading file");
				eventService.postEventLog(dmc.name() + " pcap zip download failed", EventLogSeverity.WARN, EventLogArea.DESTINATION);
				return;
			}
			try{
				// The delete call omits the base file name. A failure here is only logged, since
				// the zip has already been downloaded.
				String removeCommand = agentBaseLocation+"/conf/pcapScript.sh "+ dmc.name()+" "+"remoteAgent"+" "+filePath+" "+"delete"+" "+allfiles+" "+df.format(d);
				log.info("Commnad to execute on remote machine {}",removeCommand);
				cexe.executeCommand(removeCommand);
			}catch (Exception e2) {
				log.info("Unable to execute zip remove command");
			}
		}
	}
	/**
	 * Groups the filter rows of the given sessions by session id and sets each row's packet count
	 * from filterIdMap. No sessions or no rows gives null.
	 */
	public Map<SessionId, List<FiltersDTO>> getMonitorTraffic(List<DefaultMonitorConfig> sessions) {
		if(sessions == null || sessions.isEmpty()){
			return null;
		}else {
			List<FiltersDTO>  filterDtos = FilterHelper.getFilterBySessionList(sessions,this);
			if(filterDtos ==null || filterDtos.isEmpty()){
				return null;
			}

			Map<SessionId , List<FiltersDTO>> map = new HashMap<>();
				for(FiltersDTO f : filterDtos){
					// A filter id missing from filterIdMap reads as 0 packets.
					f.setPacketCount(filterIdMap.get(f.getId())==null?0:filterIdMap.get(f.getId()));
					if(map.containsKey(SessionId.valueOf(f.getTapConfig().getId().getValue().toString()))){
						List<FiltersDTO> existingList = map.get(SessionId.valueOf(f.getTapConfig().getId().getValue().toString()));
						existingList.add(f);
						map.put(SessionId.valueOf(f.getTapConfig().getId().getValue().toString()), existingList);
					}else {
						List<FiltersDTO> filterList = new ArrayList<FiltersDTO>();
						filterList.add(f);
						map.put(SessionId.valueOf(f.getTapConfig().getId().getValue().toString()), filterList);
					}
				}
			return map;
		}

	}

	Map<String, Id<FiltersDTO, Long>> filterSrcDstMap = new ConcurrentHashMap<>();
	/**
	 * Packet counts keyed by filter id, read by getMonitorTraffic.
	 */
	Map<Id<FiltersDTO, Long>, Long> filterIdMap = new ConcurrentHashMap<Id<FiltersDTO, Long>, Long>();

	/**
	 * Same gates as getTapPackets: LIVE sessions are refused, and a managed agent and at least one
	 * completed run are required before the agent is told to analyse the capture.
	 */
	public void initatePcapAnalyse(SessionId sid) throws MonitorOperationException, SyntaxTranslationException {
		MonitorConfig tc = SessionCache.lookupTapConfig(sid);
		log.info ("Do Analytics for sid {}", sid);
		log.info ("linked CaptureSessionconfig = {}", tc);

		if(MonitorMode.LIVE.equals(tc.mode())) {
			log.info("Cannot initate analytics for LIVE session.");
			throw new MonitorOperationException("Cannot initate analytics for LIVE session.");
		}
		else {
			if(!tc.tapSink().sinkType().equals(AGENT_FLAG)){
				throw new MonitorOperationException("Session is configured with Unmanaged Agent");
			}
			if(tc.getTotalRun()>0){
				//Notify Agent
				AgentMediator.act(MonitorAction.INITIATE_ANALYSE, sid, tc, agentSrvc());
				log.info("informed agent to initate analytics");
				eventService.postEventLog("Successfully initate analytics for capture session " + tc.name(), EventLogSeverity.INFO, EventLogArea.CAPTURING);
				return;
			} else { 
				log.info("Capture file is not created.");
				eventService.postEventLog("Error initate analytics for capture session " + tc.name(), EventLogSeverity.ERROR, EventLogArea.CAPTURING);
				throw new MonitorOperationException("Capture file is not created.");
			}
		}
	}
	
	/**
	 * Replaces any current service; the unbind below clears it only for the same instance.
	 */
	protected void bindEndpointService(EndpointService endPointService) {
		this.endPointService = endPointService;
	}

	protected void unbindEndpointService(EndpointService service) {
		if (this.endPointService == service) {
			this.endPointService = null;
		}
	}

}
