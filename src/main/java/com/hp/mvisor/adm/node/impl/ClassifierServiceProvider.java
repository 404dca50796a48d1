/*
 * Classifies end nodes as an OSGi component that tracks the controller, node, data store, query,
 * admin and link services through bind and unbind methods. Binding a ControllerService registers a
 * DHCP packet observer, and binding a NodeService registers a node listener; both are handed this
 * component. Activation starts a one-shot thread that waits 30 seconds, resets every stored
 * endpoint's IP to undetermined, then re-profiles one node per distinct IP. The two updateProfile
 * overloads look up stored endpoints by exact MAC and push user and endpoint changes to
 * AdminService, falling back to the "unknown" user when no endpoint exists yet. Separately, the
 * dhcpAckListedNodes list gates assesNetworkTouchPoint.
 */
package com.hp.mvisor.adm.node.impl;

import com.hp.endpoint.dao.model.EndPointFilter;
import com.hp.mvisor.adm.admin.AdminService;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.endpoint.ClassifierService;
import com.hp.mvisor.misc.endpoint.EndPointOS;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.endpoint.EndpointNodeType;
import com.hp.mvisor.misc.endpoint.NodeType;
import com.hp.mvisor.misc.endpoint.NodeVendor;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.sdn.link.LinkService;
import com.hp.sdn.model.Node;
import com.hp.sdn.node.NodeService;
import com.hp.util.dao.ReadQuery;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.ProtocolId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.annotations.Activate;
import org.slf4j.Logger;

@Component
@Service
public class ClassifierServiceProvider implements ClassifierService {

	private static final Logger log = MvisorLog.MONITOR.getLogger();
	/**
	 * Altitude passed to the controller when the DHCP observer is registered in the OBSERVER role.
	 */
	private static final int ALTITUDE = 50;

	/**
	 * Optional reference, so the component can run with no controller; in that case no DHCP
	 * observer exists.
	 */
	@Reference(name = "ControllerService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
	private volatile ControllerService cs;

	/**
	 * Optional reference; nodeEventListener is registered only while one is bound.
	 */
	@Reference(name = "NodeService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
	private volatile NodeService ns;

	@Reference(name = "MvDataStoreService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile MvDataStoreService dataStoreService;

	@Reference(name = "MvQueryService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile MvQueryService queryService;

	@Reference(name = "AdminService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile AdminService adminService = null;

	@Reference(name = "LinkService", referenceInterface = LinkService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LinkService linkService;

	private DhcpObserver pktObserver;
	private MvNodeListener nodeEventListener;
	private SyncEndNodes endNodeSyncer;

	/**
	 * MACs queued by addDhcpACkedNodes and consumed by assesNetworkTouchPoint. It is a plain
	 * ArrayList, so duplicates are kept and each successful lookup removes only one occurrence.
	 */
	private List<MacAddress> dhcpAckListedNodes = new ArrayList<MacAddress>();

	public ClassifierServiceProvider() {

	}

	@Deactivate
	void deactivate() {
		// Started in activate, so it is expected to exist here; if it is still in its 30-second
		// sleep, the interrupt makes run log and exit without syncing.
		endNodeSyncer.interrupt();
		if (ns != null) {
			// The listener is detached before it is shut down, so no further node events reach a
			// listener that is stopping.
			ns.removeListener(nodeEventListener);
			nodeEventListener.shutdown();
		}

		// pktObserver is set only while a ControllerService is bound, so this check covers a
		// component that never had one or whose service was unbound.
		if (pktObserver != null) {
			cs.removePacketListener(pktObserver);
			pktObserver.shutdown();
		}



	}

	void addDhcpACkedNodes(MacAddress mac) {
		dhcpAckListedNodes.add(mac);
	}


	/**
	 * Keeps the first LinkService bound; later ones are ignored until unbindLinkService clears the
	 * field.
	 */
	protected  void bindLinkService(LinkService service) {
		if (linkService == null) {
			linkService = service;
		}
	}

	protected  void unbindLinkService(LinkService service) {
		// Clears only when the departing instance is the one held, so unbinding an ignored extra
		// service changes nothing.
		if (linkService == service) {
			linkService = null;
		}
	}

	/**
	 * Returns a node only for a MAC that was DHCP-acked, scanning all nodes linearly for a MAC
	 * match. A hit removes one queued entry, so a MAC added twice yields two successful lookups
	 * and a third call returns null.
	 */
	Node assesNetworkTouchPoint(final MacAddress mac) {

		if (!dhcpAckListedNodes.contains(mac)) {
			return null;
		}

		Iterator<Node> nodes = this.ns.getNodes();
		if (isNull(nodes)) {
			return null;
		}

		while (nodes.hasNext()) {
			Node nd = nodes.next();
			if (nd.mac().equals(mac)) {
				log.debug("user-mac {}'s node found from flare={}", mac, nd);
				dhcpAckListedNodes.remove(mac);
				return nd;
			}
		}
		log.warn("unable to detect attachment point of user {}", mac);
		return null;
	}

	protected  void bindAdminService(final AdminService service) {
		// Unlike the LinkService bind, this replaces any held instance unconditionally.
		adminService = service;

	}

	protected  void unbindAdminService(final AdminService service) {
		if (adminService == service) {
			adminService = null;
		}
	}

	void bindControllerService(ControllerService service) {
		// A second ControllerService is ignored while one is held.
		if (!isNull(ctrlrSrvc())) {
			return; // must be unbind first
		}
		cs = service;
		log.info("bind to ControllerService {}", cs);
		// Runs only after cs is assigned, because registerWithCs calls methods on cs.
		registerWithCs();
	}

	private void registerWithCs() {
		// A fresh observer is created on each bind; unbindControllerService shuts down the
		// previous one.
		pktObserver = new DhcpObserver(this);

		if (cs.isHybridMode()) {
			log.info("NOTE: CONTROLLER in HYBRID MODE");
		}

		// Only DHCP packets are requested from the controller.
		EnumSet<ProtocolId> pktInterest = EnumSet.of(ProtocolId.DHCP);
		cs.addPacketListener(pktObserver, PacketListenerRole.OBSERVER, ALTITUDE,
				pktInterest);

		log.info("Registered DHCP packet observer with Controller");
	}

	void unbindControllerService(ControllerService service) {
		if (ctrlrSrvc() == service) {
			// Detaches and shuts down the observer, then nulls both fields so that deactivate
			// skips the packet listener cleanup.
			cs.removePacketListener(pktObserver);
			pktObserver.shutdown();
			pktObserver = null;
			cs = null;
		}
	}

	void bindNodeService(NodeService nsrvc) {

		// Ignores a null service or a second one, so the listener is added at most once per bound
		// NodeService.
		if (!isNull(nodeSrvc()) || nsrvc == null) {
			return; // must be unbind first
		}

		ns = nsrvc;

		nodeEventListener = new MvNodeListener(this);

		ns.addListener(nodeEventListener);

		log.info("bind to NodeService {}", nsrvc);
	}

	void unbindNodeService(NodeService service) {
		if (nodeSrvc() == service) {
			// Mirrors bindNodeService: the listener is detached and shut down only for the
			// instance that is currently held.
			ns.removeListener(nodeEventListener);
			nodeEventListener.shutdown();
			ns = null;
		}
	}


	protected  void bindMvDataStoreService(final MvDataStoreService service) {
		dataStoreService = service;
		log.info("bind to MvDataStoreService {}", service);
	}

	protected  void unbindMvDataStoreService(final MvDataStoreService service) {
		if (dataStoreService() == service) {
			dataStoreService = null;
		}
	}

	protected  void bindMvQueryService(final MvQueryService service) {
		queryService = service;
		log.info("bind to MvQueryService {}", service);
	}
	protected  void unbindMvQueryService(final MvQueryService service) {
		if (queryService() == service) {
			queryService = null;
		}
	}

	public ControllerService ctrlrSrvc() {
		return cs;
	}

	public NodeService nodeSrvc() {
		return ns;
	}

	public LinkService linkSrvc() {
		return linkService;
	}

	public AdminService adminSrvc() {
		return this.adminService;
	}

	public MvDataStoreService dataStoreService() {
		return dataStoreService;
	}

	public MvQueryService queryService() {
		return queryService;
	}

	static boolean isNull(final Object obj) {
		return obj == null;
	}

	@Activate
	void activate() {
		// once mvisor activated resync all the nodes

		log.info("syncing nodes");
		// Each activation creates and starts a new sync thread.
		endNodeSyncer =  new SyncEndNodes();

		endNodeSyncer.start();

	}

    /**
     * One-shot resync thread. Its outer try turns an interrupt during the initial sleep into an
     * info log rather than an error.
     */
    class SyncEndNodes extends Thread {

    	@Override
    	public void run() {
    		try {
				// delay 30 sec to wait until the system settle down
				Thread.sleep(30000);

				// query all endpoints and set ip to unknown
    	    	List<EndpointDevice> endPointDevs = null;
    			try {
    				// Null filter and null second argument fetch all endpoints. On failure
    				// endPointDevs stays null, the clearing step is skipped and the node sync
    				// still runs.
    				endPointDevs = dataStoreService.execute(queryService.createFindEndpointQuery(null, null));
    	    	} catch (Exception ex) {
    	    		 log.error("Error while getting all endpoints");
    	    	}

    	    	if (endPointDevs != null && endPointDevs.size() > 0) {
    	    		for (EndpointDevice ep : endPointDevs) {
    	    			// set ip undetermined  update endpoints
    	    			ep.setIpAddr(IpAddress.UNDETERMINED_IPv4);
    	    			try {
    	    			// Each endpoint is saved separately, so one failed update is logged and
    	    			// the rest are still cleared.
    	    			dataStoreService.execute(queryService.createUpdateEndpointQuery(ep));
    	    			} catch (Exception ex) {
    	    				log.error("Error while clearing the ip of endpoint {}", ep, ex);
    	    			}
    	    		}
    	    	}

    	    	// get list of nodes
				Iterator<Node> nodes = ns.getNodes();

				if (isNull(nodes)) {
					return;
				}

			  	Set<IpAddress> ipSet = new HashSet<IpAddress>();
			  	// The same unknown-vendor, unknown-OS type is applied to every synced node.
			  	NodeType nodeType = new EndpointNodeType(NodeVendor.UNKNOWN, new EndPointOS("Unknown", "Unknown"));
	    		while (nodes.hasNext()) {
	    			// The try is per node, so an exception on one node does not stop the sync of
	    			// the others.
	    			try {
		    			Node n = nodes.next();
			    	    	if (ipSet.contains(n.ip())) {
			    	    		continue;
			    	    	}

	    					Node update = getNodeFromNodeManager(n.ip());
	    					if (update != null) {
	    						// call for each node
	    						updateProfile(update, nodeType );
	    						ipSet.add(update.ip());
	    					}
	    			} catch (Exception ex) {
	    				log.error("Sync node execption {}", ex);
	    			}

		    	}

    		} catch (InterruptedException ex) {
    			log.info("node sync stopped before it ran");
    		} catch (Exception ex) {
    			log.error("execption {}", ex);
    		}

    	}

    }

	/**
	 * Asks NodeService for nodes by IP, keeps only exact IP matches, and returns the single match,
	 * or the newest match by location timestamp, or null when none match.
	 */
	Node getNodeFromNodeManager(IpAddress ip) {
		Set<Node> nodes = ns.getNodes(ip);

		Iterator<Node> nodeIter = nodes.iterator();
		List<Node> nodeList = new ArrayList<Node>();
		while (nodeIter.hasNext()) {
			Node nd = nodeIter.next();
			if (nd.ip().equals(ip)) {
				log.debug("user-ip {}'s node found from flare={}", ip, nd);
				nodeList.add(nd);
			}
		}

		if (nodeList.size() == 1) {
			return nodeList.get(0);
		} else if (nodeList.size() > 1) {
			// Example: matches with timestamps 250 and 100 sort to [100, 250], so the last
			// element, timestamp 250, is returned.
			Collections.sort(nodeList, getLatestNodeByTimestamp());
			return nodeList.get(nodeList.size() -1);
		} else {
			log.warn("unable to detect attachment point of user {}", ip);
			return null;
		}
	}

	static Comparator<Node> getLatestNodeByTimestamp()
	{

		    return new Comparator<Node>() {

			            @Override
			            public int compare(Node n1, Node n2) {

			            	    // ascending by location timestamp, so the newest node sorts last
			            		log.debug("multiple node found from flare location1: {} ts1: {} location2: {} ts2:{}",
			            				n1.location(), n1.location().ts(),  n2.location(), n2.location().ts());
			            		// Ascending order, so the newest node ends up last in the sorted
			            		// list.
			            		return Long.compare(n1.location().ts(), n2.location().ts());


			            }
			        };


	}

	/**
	 * Called with a MAC, for example from the DHCP path. Synchronized on this together with the
	 * Node overload, so profile updates never interleave. Every endpoint with that MAC gets the
	 * node type (when it is non-null) and has its owner re-sent with a fingerprint event; with no
	 * endpoint, an unknown one is added instead.
	 */
	synchronized void updateProfile(MacAddress endpointMac,NodeType nodeType) {

		EndPointFilter epFilter = new EndPointFilter();
		epFilter.setMacAddressEqualityCondition(new EqualityCondition(endpointMac.toString(), EqualityCondition.Mode.EQUAL));
		List<EndpointDevice> endPointDevices = getEndPointDevice(epFilter);
		if (endPointDevices != null && !endPointDevices.isEmpty()) {
			log.debug("DHCP Request . Endpoint is already mapped with mac {} ",endpointMac);
			for (EndpointDevice ep : endPointDevices) {
				log.debug("Updated nodeType for endpointMac{} is {}",ep,nodeType);
				if (nodeType!=null)
				ep.setNodeType(nodeType);
				try {
					//notify for device added based on other param
					UserDTO user = (UserDTO)ep.getDeviceOwner();
					user.mac(endpointMac);
					adminService.addorUpdateUser(user, TrackUserEventType.USER_REQUEST_FINGERPRINT, ep);
				}
				catch (Exception ex){
					log.error("error while updating nodeType..",ex);
				}
			}
		} else {
			log.debug("DHCP Request . No endpoint mapped with mac {} node not yet added",endpointMac);
			addUnknownEndpoint(endpointMac, nodeType);
		}

	}

	synchronized void updateProfile(Node endpoint, NodeType nodeType) {

		// Until the node's IP is resolved, nothing is looked up or stored.
		if (endpoint.ip().isUndetermined()) {

			log.debug("Node Manager Request. Ip Address not yet resolved for endpoint {},hence not calling resolveuser",endpoint);
			return;
		}

		EndPointFilter epFilter = new EndPointFilter();
		epFilter.setMacAddressEqualityCondition(new EqualityCondition(endpoint.mac().toString(), EqualityCondition.Mode.EQUAL));
		List<EndpointDevice> endPointDevices = getEndPointDevice(epFilter);
		// After adding the unknown endpoint, execution continues; the query at 422 is re-run so
		// that the new record is processed in the loop below.
		if (endPointDevices == null || endPointDevices.isEmpty()) {
			log.debug("Node Manager Request. No endpoint mapped with mac {} node not yet added",endpoint);
			addUnknownEndpoint(endpoint, nodeType);
		}

		log.debug("Node Manager Request. Endpoint is already mapped with mac {} ",endpoint);

		List<EndpointDevice> newEndPointDevices = getEndPointDevice(epFilter);

		for (EndpointDevice ep : newEndPointDevices) {
			log.debug("Updated nodeType for through update nodes endpoint{} ",ep);

			// A stored endpoint with a known IP is reported as a fresh copy carrying the old IP as
			// its previous address. An endpoint with an undetermined IP is itself updated and
			// reported.
			if (!ep.ip().isUndetermined()) {
				EndpointDevice epDeviceAdded = new EndpointDevice();
				// The IP is unchanged, so this returns from the whole method, skipping any
				// remaining endpoints and the addorUpdateUser step below.
				if (ep.ip().equals(endpoint.ip())) {
					log.debug("no change in IP detected old {} new {}", ep.ip(), endpoint.ip());
					return;
				}

				log.debug("node ip is changed from {} to {}", ep.ip(), endpoint.ip());
				epDeviceAdded.setMac(ep.mac());
				epDeviceAdded.setNodeType(ep.nodeType());
				epDeviceAdded.setDeviceOwner(ep.getDeviceOwner());
				epDeviceAdded.setPreviousIpAddr(ep.ip());

				epDeviceAdded.setIpAddr(endpoint.ip());

				epDeviceAdded.setVlan(endpoint.segmentId().value());

				epDeviceAdded.setSeenOnSwitchId(endpoint.location().elementId(), 0);

				adminService.resolveUser(epDeviceAdded, TrackUserEventType.USER_DEVICE_ADDED);
			} else {
				log.debug("End Point IP is undetermined..hence notifying node added action taken for this ! {} , new ip {}", ep.ip(), endpoint.ip());
				// Takes the first recent location; the previous IP is set to the new IP because no
				// earlier IP is known.
				ep.setSeenOnSwitchId(endpoint.recentLocations().get(0).elementId(), 0);
				ep.setPreviousIpAddr(endpoint.ip());
				ep.setIpAddr(endpoint.ip());
				ep.setVlan(endpoint.segmentId().value());
				adminService.resolveUser(ep, TrackUserEventType.USER_DEVICE_ADDED);

			}

			try {
				//notify for device added based on other param
				ep.setIpAddr(endpoint.ip());
				ep.setVlan(endpoint.segmentId().value());
				ep.setMac(endpoint.mac());
				ep.setDeviceOwner(ep.getDeviceOwner());
				UserDTO user = (UserDTO)ep.getDeviceOwner();
				user.mac(endpoint.mac());
				adminService.addorUpdateUser(user, TrackUserEventType.USER_REQUEST_CONTROLLER, ep);
			}
			catch (Exception ex){
				log.error("error while updating nodeType..",ex);
			}

		}



	}
	/**
	 * Runs a MAC-filtered find query; any exception is logged and rethrown to the caller rather
	 * than returned as an empty list.
	 */
	List<EndpointDevice> getEndPointDevice(EndPointFilter epFilter) {
        try {
            final ReadQuery<List<EndpointDevice>> rq = queryService().createFindEndpointQuery(epFilter, null);
            return dataStoreService().execute(rq);
        } catch (final Exception e) {
            log.error("error while getting devices by owner", e);
            throw e;
        }
	}

	void addUnknownEndpoint(MacAddress endpointMac,NodeType nodeType) {
		// Sets this MAC on the user object returned for "unknown" and sends it with a bare
		// endpoint carrying only the node type, as a fingerprint event.
		UserDTO user = (UserDTO)adminService.getUser("unknown");
		user.mac(endpointMac);
		EndpointDevice ep = new EndpointDevice();
		ep.setNodeType(nodeType);
		adminService.addorUpdateUser(user, TrackUserEventType.USER_REQUEST_FINGERPRINT, ep);
	}

	/**
	 * Node variant: the new endpoint gets an undetermined IP and the node's VLAN and is sent as a
	 * controller-request event. updateProfile(Node) then fills in the real IP from its re-query.
	 */
	private void addUnknownEndpoint(Node endpoint, NodeType nodeType) {
		UserDTO user = (UserDTO)adminService.getUser("unknown");
		user.mac(endpoint.mac());
		EndpointDevice ep = new EndpointDevice();
		ep.setNodeType(nodeType);
		ep.setIpAddr(IpAddress.UNDETERMINED_IPv4);
		ep.setVlan(endpoint.segmentId().value());
		adminService.addorUpdateUser(user, TrackUserEventType.USER_REQUEST_CONTROLLER, ep);
	}




}
