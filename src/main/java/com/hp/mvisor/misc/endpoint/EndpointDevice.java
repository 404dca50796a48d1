package com.hp.mvisor.misc.endpoint;

import java.util.Objects;

import com.hp.api.Id;
import com.hp.mvisor.common.admin.User;
import com.hp.sdn.model.DeviceId;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * Stored endpoint device: its MAC, current and previous IP (undetermined until known), VLAN,
 * owner, classification and the switches it was last seen on (index 0 the current one, 1 the
 * previous one). Two devices are equal when they have the same MAC.
 */
public class EndpointDevice {

    private Id<EndpointDevice, Long> id;
    private MacAddress mac;
    private IpAddress ip = IpAddress.UNDETERMINED_IPv4;
    private IpAddress previousIp;
    private int vlan;
    private User deviceOwner;
    private NodeType nodeType;
    private final DeviceId[] seenOnSwitchId = new DeviceId[2];

    public EndpointDevice() {
    }

    public EndpointDevice(Id<EndpointDevice, Long> id) {
        this.id = id;
    }

    public Id<EndpointDevice, Long> getId() {
        return id;
    }

    public void setId(Id<EndpointDevice, Long> id) {
        this.id = id;
    }

    public MacAddress mac() {
        return mac;
    }

    public void setMac(MacAddress mac) {
        this.mac = mac;
    }

    public IpAddress ip() {
        return ip;
    }

    public void setIpAddr(IpAddress ip) {
        this.ip = ip;
    }

    public void setPreviousIpAddr(IpAddress previousIp) {
        this.previousIp = previousIp;
    }

    public int getVlan() {
        return vlan;
    }

    public void setVlan(int vlan) {
        this.vlan = vlan;
    }

    public User getDeviceOwner() {
        return deviceOwner;
    }

    public void setDeviceOwner(User deviceOwner) {
        this.deviceOwner = deviceOwner;
    }

    public NodeType nodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * Index 0 is the switch the device is on now, 1 the one it was on before.
     */
    public DeviceId getSeenOnSwitchId(long index) {
        return seenOnSwitchId[(int) index];
    }

    public void setSeenOnSwitchId(DeviceId switchId, long index) {
        seenOnSwitchId[(int) index] = switchId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EndpointDevice && Objects.equals(mac, ((EndpointDevice) o).mac);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mac);
    }

    @Override
    public String toString() {
        return "EndpointDevice[id=" + id + ", mac=" + mac + ", ip=" + ip + ", previousIp=" + previousIp
                + ", vlan=" + vlan + ", owner=" + (deviceOwner == null ? null : deviceOwner.name()) + "]";
    }
}
