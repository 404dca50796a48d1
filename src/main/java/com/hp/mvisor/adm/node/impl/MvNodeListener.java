/*
 * Reacts to node add, remove and update events by keeping endpoint profiles and stored endpoint
 * records in step with where each node is seen. event filters and classifies each event, then
 * hands most of the work to a NodeStateTracker on a worker thread, which calls
 * updateNodeProperties and through it updateEndpointTable. The one exception is an update with a
 * single recent location, which is profiled on the caller's thread. The service provider passed to
 * the constructor supplies profile updates, endpoint lookups, user resolution and datastore
 * writes, and both threads use it.
 */
package com.hp.mvisor.adm.node.impl;

import com.hp.endpoint.dao.model.EndPointFilter;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndPointOS;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.endpoint.EndpointNodeType;
import com.hp.mvisor.misc.endpoint.NodeType;
import com.hp.mvisor.misc.endpoint.NodeVendor;
import com.hp.sdn.model.Node;
import com.hp.sdn.node.NodeEvent;
import com.hp.sdn.node.NodeListener;
import com.hp.util.NamedThreadFactory;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.EqualityCondition.Mode;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;

public class MvNodeListener implements NodeListener{
		
	
	private final static Logger log =
            MvisorLog.MONITOR.getLogger();
	
	
	private ClassifierServiceProvider cfSrvc;
	private ExecutorService executor;
	/**
	 * One worker means tracker tasks run one at a time in the order event submitted them, so an
	 * add, a move and a removal for the same node are applied in sequence.
	 */
	private static int MAX_WORKERS = 1;
	String WORKER_THREAD_NAME = "NetMonitor-EndpointProfiler";
	/**
	 * Compared case-insensitively against the string form of a node's supplier id to recognise
	 * nodes reported by the DHCP discoverer.
	 */
	private static final String DHCP_IDENTIFIER="class com.hp.sdn.disco.of.node.impl.ofDhcpDiscoverer";
	
	public MvNodeListener(){
		
	}
	
	public MvNodeListener(ClassifierServiceProvider csp ) {
		this.cfSrvc = csp;
		
		this.executor = Executors.newFixedThreadPool(MAX_WORKERS, NamedThreadFactory.namedThreads(this.WORKER_THREAD_NAME));
		
	}
	public void shutdown(){
		try{
			// shutdownNow interrupts a running tracker and discards queued ones, so events
			// received but not yet processed are lost. Later calls to event that submit a task are
			// rejected by the executor.
			executor.shutdownNow();
		}catch(Exception ignore){
			// shutdown failures are ignored
		}
	}
	
	@Override
	public void event(NodeEvent ne) {
		if(ne == null){
			log.warn("no nodeevent provided by NodeService, no-op");
			return;
		}
		
		if(ne.type() == null){
			log.warn("no nodeevent type provided by NodeService, no-op");
			return;
		}
		
		else if(ne.type().equals(NodeEvent.Type.NODE_ADDED)){
			Node addedNode = ne.subject();
			if(addedNode == null){
				log.warn("no node found in nodeEvent, no-op");
				return;
			}
			log.debug("supplier id {} ", addedNode.supplierId().toString());
			//nodes learned through DHCP are skipped here
			if(addedNode.supplierId().toString().equalsIgnoreCase(DHCP_IDENTIFIER))
			{
				log.debug("DHCP learned node  , could be fake {} it will be learned later ", addedNode);
				return;
			}
			log.debug("added nodes {}", addedNode);
			MacAddress addedNodeMac = addedNode.mac();
			// The future is polled once for a debug message and never awaited, so event returns
			// without waiting for the endpoint update.
			Future<Boolean> profiler=null;
			if(addedNodeMac!=null){
				profiler=executor.submit(new NodeStateTracker(addedNodeMac, addedNode, TrackUserEventType.USER_DEVICE_ADDED));	
			}
			
			
			if(profiler!=null){
			if(!(profiler.isDone())){
					log.debug("ip update in progress");
				}
			}
			
			
		}//addednode
		
		else if(ne.type().equals(NodeEvent.Type.NODE_REMOVED)){
			Node removedNode = ne.subject();
			if(removedNode == null){
				log.warn("no node found in nodeEvent, no-op");
				return;
			}
			MacAddress NodeMac=removedNode.mac();
			log.debug("removed nodes {}",  NodeMac);
			Future<Boolean> profiler= null;
			if(NodeMac!=null){
				profiler=executor.submit(new NodeStateTracker(NodeMac, removedNode, TrackUserEventType.USER_DEVICE_REMOVED));	
			}
			
			if(profiler!=null){
				if(!(profiler.isDone())){
					log.debug("removed nodes {}", removedNode);
				}	
			}
				
		}
		
		else if(ne.type().equals(NodeEvent.Type.NODE_UPDATED)){
			Node updatedNode = ne.subject();
			if(updatedNode == null){
				log.warn("no node found in nodeEvent, no-op");
				return;
			}
			MacAddress NodeMac=updatedNode.mac();
			Future<Boolean> profiler=null;
			// A missing location list ends handling. An empty list falls through both size checks
			// below and also does nothing.
			if(updatedNode.recentLocations()==null){
				return;
			}
			
			//single known location: only refresh the profile
			if(updatedNode.recentLocations().size()==1){
				log.debug("no update in location for node {}", updatedNode);
				NodeType nodeType = new EndpointNodeType(NodeVendor.UNKNOWN,new EndPointOS("Unknown","Unknown"));
				this.cfSrvc.updateProfile(updatedNode, nodeType);
				return;
			}
			
			//more than one recent location: the node moved
			if (updatedNode.recentLocations().size() > 1) {
				if (NodeMac != null) {

					// A node whose MAC yields no network touch point from the service is not
					// tracked as moved.
					if(cfSrvc.assesNetworkTouchPoint(NodeMac) == null){
						return;
					}
					profiler = executor.submit(new NodeStateTracker(NodeMac, updatedNode, TrackUserEventType.USER_DEVICE_MOVED));
					log.debug("node updated {} ", updatedNode.toString());
				}
				if (profiler != null) {
					if (!(profiler.isDone())) {

						log.debug("node moved : moved {}", updatedNode);
					}
				}
			}
			
		
			
		}//end updated
		
	}
	class NodeStateTracker implements Callable<Boolean>{
		private final MacAddress epMac;
		private final Node node;
		private final TrackUserEventType state;
	
		private NodeStateTracker(MacAddress mac, Node node,TrackUserEventType t){
			this.epMac = mac;
			this.node=node;
			this.state = t;
		}
		@Override
		public Boolean call() throws Exception {
			try {
				updateNodeProperties(this.epMac, this.node, this.state);
			} catch (Exception ex) {
				// nobody reads the future, so the failure is logged here
				log.error("error while tracking node {} for {}", this.node, this.state, ex);
				return false;
			}
				return true;
		}

		
	}
	
	
	/**
	 * The endpoint lookups below take the MAC from node.mac(); only the node and the event type
	 * are passed on.
	 */
	private void updateNodeProperties(MacAddress mac, Node node, TrackUserEventType s) {
		updateEndpointTable(node,s);
	}
	
	private EndPointFilter createLookupFilter(MacAddress mac){
		EndPointFilter epFilter = new EndPointFilter();
		// Matches stored endpoints whose MAC equals the string form of mac exactly, so mac must
		// not be null.
		epFilter.setMacAddressEqualityCondition(new EqualityCondition(mac.toString(),Mode.EQUAL));
		return epFilter;
	}

	private void updateEndpointTable(Node node, TrackUserEventType t) {
		// The three checks are independent, but an event carries one type, so at most one branch
		// runs and any other type does nothing.
		if (t.equals(TrackUserEventType.USER_DEVICE_ADDED)) {
			NodeType nodeType = new EndpointNodeType(NodeVendor.UNKNOWN,new EndPointOS("Unknown","Unknown"));
			this.cfSrvc.updateProfile(node, nodeType);
		}
		
		if (t.equals(TrackUserEventType.USER_DEVICE_REMOVED)) {
			EndPointFilter epFilter = createLookupFilter(node.mac());
			
			List<EndpointDevice> epDevs = this.cfSrvc.getEndPointDevice(epFilter);
			for (EndpointDevice ep : epDevs) {
				// The update query at the end is built from this fresh copy, which keeps the id,
				// MAC, node type, owner and VLAN but carries an undetermined IPv4 address.
				EndpointDevice epDeviceRemoved = new EndpointDevice(ep.getId());
				try {
					epDeviceRemoved.setIpAddr(IpAddress.UNDETERMINED_IPv4);
					epDeviceRemoved.setMac(ep.mac());
					epDeviceRemoved.setNodeType(ep.nodeType());
					epDeviceRemoved.setDeviceOwner(ep.getDeviceOwner());
					epDeviceRemoved.setVlan(ep.getVlan());
					// Only an endpoint whose stored IP and VLAN both equal the removed node's is
					// processed. For example, a record with the same MAC but another VLAN is only
					// logged. The original ep, not the copy, receives the last switch, previous IP
					// and VLAN and is passed to resolveUser.
					if (ep.ip().equals(node.ip())&&(node.segmentId().value()==ep.getVlan())) {
						ep.setSeenOnSwitchId(node.location().elementId(), 0);
						ep.setPreviousIpAddr(node.ip());
						ep.setVlan(node.segmentId().value());
						this.cfSrvc.adminSrvc().resolveUser(ep, t);
						this.cfSrvc.dataStoreService().execute(this.cfSrvc.queryService().createUpdateEndpointQuery(epDeviceRemoved));
					} else {
						log.debug("ignoring db ip {} vs add{}", ep.ip(), node.ip());
					}
				} catch (Exception ex) {
					log.error("error while updating ip..", ex);
				}
			}// loop end
			
			
		}
		
		if(t.equals(TrackUserEventType.USER_DEVICE_MOVED)){
			EndPointFilter epFilter = createLookupFilter(node.mac());
			
			List<EndpointDevice> epDevs = this.cfSrvc.getEndPointDevice(epFilter);
			for (EndpointDevice ep : epDevs) {
				try {
					if(node.ip().equals(ep.ip())){
						// Slots 0 and 1 take the first two recent locations; event submits a move
						// only when more than one location is known.
						ep.setSeenOnSwitchId(node.recentLocations().get(0).elementId(),0);
						ep.setSeenOnSwitchId(node.recentLocations().get(1).elementId(),1);
						ep.setVlan(node.segmentId().value());	
						// In this branch the endpoint's current IP equals the node's, so the
						// previous address becomes that same value.
						ep.setPreviousIpAddr(ep.ip());
						
						this.cfSrvc.adminSrvc().resolveUser(ep, TrackUserEventType.USER_DEVICE_MOVED);
					}else{
						// A changed IP leads to no field updates here; the node is re-profiled
						// with unknown vendor and OS, as for an added device.
						log.debug("case:USER_DEVICE_MOVED,ip changed from {} to {}", ep.ip(), node.ip());
						NodeType nodeType = new EndpointNodeType(NodeVendor.UNKNOWN,new EndPointOS("Unknown","Unknown"));
						this.cfSrvc.updateProfile(node, nodeType);
					}
				}catch(Exception ex){
					log.error("error while updating ip..", ex);
				}
			}
		}
	}
	
}
