// Stand-in for the SDN controller itself: its OpenFlow controller, node, link, device, application and
// system-information services (the controller is not available here).
package com.hp.standin;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.MessageEvent;
import com.hp.of.ctl.MessageListener;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.MessageType;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.Application;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.link.LinkService;
import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.Link;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.SegmentId;
import com.hp.sdn.node.NodeEvent;
import com.hp.sdn.node.NodeListener;
import com.hp.sdn.node.NodeService;
import com.hp.sdn.system.SystemInformation;
import com.hp.util.ip.IpAddress;
import com.hp.util.pkt.ProtocolId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The controller as the plug-in sees it: holds the datapaths, devices, links, nodes and systems it
 * is given, and hands packet-ins, node events and OpenFlow messages to the listeners the plug-in
 * registered.
 */
public class ControllerStandIn implements ControllerService, NodeService, LinkService, DeviceService,
        AppService, SystemInformationService {

    private final Map<DataPathId, DataPathInfo> datapaths = new ConcurrentHashMap<>();
    private final Map<DeviceId, Device> devices = new ConcurrentHashMap<>();
    private final Set<Link> links = ConcurrentHashMap.newKeySet();
    private final List<Node> nodes = new CopyOnWriteArrayList<>();
    private final List<SystemInformation> systems = new CopyOnWriteArrayList<>();
    private final Map<SequencedPacketListener, Set<ProtocolId>> packetListeners = new ConcurrentHashMap<>();
    private final Map<MessageListener, Set<MessageType>> messageListeners = new ConcurrentHashMap<>();
    private final List<NodeListener> nodeListeners = new CopyOnWriteArrayList<>();

    public void addDataPath(DataPathInfo info) {
        datapaths.put(info.dpid(), info);
    }

    public void addDevice(Device device) {
        devices.put(device.id(), device);
    }

    public void addLink(Link link) {
        links.add(link);
    }

    public void addNode(Node node) {
        nodes.add(node);
    }

    public void addSystem(SystemInformation system) {
        systems.add(system);
    }

    /** Hands a packet-in to the packet listeners interested in one of its protocols. */
    public void deliverPacketIn(MessageContext context) {
        packetListeners.forEach((l, interest) -> {
            if (interest.stream().anyMatch(context.decodedPacket()::has)) {
                l.event(context);
            }
        });
    }

    /** Hands a node event to every node listener. */
    public void postNodeEvent(NodeEvent event) {
        for (NodeListener l : nodeListeners) {
            l.event(event);
        }
    }

    /** Hands an OpenFlow message to the message listeners registered for its type. */
    public void deliverMessage(MessageEvent event) {
        MessageType type = event.msg() == null ? null : event.msg().getType();
        messageListeners.forEach((l, types) -> {
            if (types.contains(type)) {
                l.event(event);
            }
        });
    }

    /** The registered packet listeners. */
    public List<SequencedPacketListener> packetListeners() {
        return List.copyOf(packetListeners.keySet());
    }

    /** The registered message listeners and their message types. */
    public Map<MessageListener, Set<MessageType>> messageListeners() {
        return Map.copyOf(messageListeners);
    }

    /** The registered node listeners. */
    public List<NodeListener> nodeListeners() {
        return List.copyOf(nodeListeners);
    }

    // ControllerService

    /** Always false: the stand-in controller runs pure OpenFlow. */
    @Override
    public boolean isHybridMode() {
        return false;
    }

    /** Role and altitude do not matter: the plug-in registers one packet listener. */
    @Override
    public void addPacketListener(SequencedPacketListener listener, PacketListenerRole role, int altitude,
                                  Set<ProtocolId> interest) {
        packetListeners.put(listener, Set.copyOf(interest));
    }

    @Override
    public void removePacketListener(SequencedPacketListener listener) {
        packetListeners.remove(listener);
    }

    @Override
    public void addMessageListener(MessageListener listener, Set<MessageType> types) {
        messageListeners.put(listener, types == null ? Set.of() : Set.copyOf(types));
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        messageListeners.remove(listener);
    }

    @Override
    public Set<DataPathInfo> getAllDataPathInfo() {
        return new LinkedHashSet<>(datapaths.values());
    }

    @Override
    public DataPathInfo getDataPathInfo(DataPathId dpid) {
        return dpid == null ? null : datapaths.get(dpid);
    }

    // NodeService

    @Override
    public void addListener(NodeListener listener) {
        nodeListeners.add(listener);
    }

    @Override
    public void removeListener(NodeListener listener) {
        nodeListeners.remove(listener);
    }

    @Override
    public Iterator<Node> getNodes() {
        return new ArrayList<>(nodes).iterator();
    }

    @Override
    public Set<Node> getNodes(IpAddress ip) {
        Set<Node> found = new LinkedHashSet<>();
        for (Node n : nodes) {
            if (Objects.equals(n.ip(), ip)) {
                found.add(n);
            }
        }
        return found;
    }

    @Override
    public Node getNode(IpAddress ip, SegmentId segmentId) {
        for (Node n : nodes) {
            if (Objects.equals(n.ip(), ip) && Objects.equals(n.segmentId(), segmentId)) {
                return n;
            }
        }
        return null;
    }

    // LinkService

    @Override
    public Set<Link> getLinks(ConnectionPoint cp) {
        Set<Link> found = new HashSet<>();
        for (Link l : links) {
            if (Objects.equals(l.src(), cp) || Objects.equals(l.dst(), cp)) {
                found.add(l);
            }
        }
        return found;
    }

    // DeviceService

    @Override
    public Device getDevice(DeviceId id) {
        return id == null ? null : devices.get(id);
    }

    // AppService

    /** Always ACTIVE: no application is being uninstalled. */
    @Override
    public Application.State state(String appId) {
        return Application.State.ACTIVE;
    }

    // SystemInformationService

    @Override
    public Collection<SystemInformation> getSystems() {
        return new ArrayList<>(systems);
    }
}
