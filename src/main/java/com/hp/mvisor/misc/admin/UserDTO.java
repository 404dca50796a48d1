/*
 * Mutable user record whose equals and hashCode use only the name. Two instances with different
 * ids, groups, MACs or scopes are still equal if their names match. It keeps a single mac and a
 * separate set of endpoint MACs, and these are set and read independently.
 */
package com.hp.mvisor.misc.admin;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import com.hp.api.Id;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.Scope;
import com.hp.util.ip.MacAddress;

/**
 * Stored user, with the group it belongs to and the MACs of its endpoint devices. Two users are
 * equal when they have the same name.
 */
public class UserDTO implements User {

    private Id<UserDTO, Long> id;
    private String name;
    private String groupName;
    private MacAddress mac;
    /**
     * Starts empty. end_points returns this set itself, so a caller's changes show here;
     * setMacAddress replaces it without copying.
     */
    private Set<MacAddress> macAddress = new HashSet<>();
    private Scope deviceScope;

    public UserDTO() {
    }

    public UserDTO(String name) {
        this.name = name;
    }

    public Id<UserDTO, Long> getId() {
        return id;
    }

    public void setId(Id<UserDTO, Long> id) {
        this.id = id;
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * Renaming changes hashCode. Remove a UserDTO from a hashed set or map before renaming it and
     * add it back afterwards, or lookups will miss it.
     */
    @Override
    public void name(String name) {
        this.name = name;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public MacAddress mac() {
        return mac;
    }

    @Override
    public void mac(MacAddress mac) {
        this.mac = mac;
    }

    /**
     * MACs of the user's endpoint devices.
     */
    public Set<MacAddress> end_points() {
        return macAddress;
    }

    public void setMacAddress(Set<MacAddress> macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public Scope deviceScope() {
        return deviceScope;
    }

    @Override
    public void deviceScope(Scope scope) {
        this.deviceScope = scope;
    }

    @Override
    public boolean equals(Object o) {
        // Two users with null names are equal. Because the check uses instanceof, a subclass
        // instance can equal a UserDTO with the same name.
        return o instanceof UserDTO && Objects.equals(name, ((UserDTO) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Leaves out the single mac and the device scope.
        return "UserDTO[id=" + id + ", name=" + name + ", group=" + groupName + ", endpoints=" + macAddress + "]";
    }
}
