/*
 * Mutable record of a capture agent. Every field starts null and is set one at a time through its
 * setter; id stays null until setId is called.
 */
package com.hp.mvisor.misc.agent;

import com.hp.api.Id;
import com.hp.util.ip.IpAddress;

/**
 * Stored capture agent, with its login (the password is stored encrypted) and its status
 * ("connected" when reachable).
 */
public class DefaultAgent implements Agent {

    private Id<DefaultAgent, Long> id;
    private String name;
    private IpAddress ip;
    private String status;
    private String username;
    private String password;

    public DefaultAgent() {
    }

    public Id<DefaultAgent, Long> getId() {
        return id;
    }

    public void setId(Id<DefaultAgent, Long> id) {
        this.id = id;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public IpAddress ip() {
        return ip;
    }

    public void setIp(IpAddress ip) {
        this.ip = ip;
    }

    public String status() {
        return status;
    }

    /**
     * Free text. Only "connected" has a meaning given in the class description.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String username() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The encrypted password, as stored.
     */
    public String password() {
        return password;
    }

    public void setPassword(String password) {
        // Stored as given, with no encryption in this class, so callers must pass a value that is
        // already encrypted.
        this.password = password;
    }

    @Override
    public String toString() {
        // Leaves out username and password, so logging an agent does not print its login.
        return "DefaultAgent[id=" + id + ", name=" + name + ", ip=" + ip + ", status=" + status + "]";
    }
}
