/*
 * Mutable stored description of one capture session: what to match (raw fields, users,
 * application), where copies go (sink), when it runs (trigger, session type, run counters), and
 * its lifecycle state. A new instance starts in LIVE mode, CREATED state and IMMEDIATE type, with
 * empty user and node lists and every counter at zero. setTapTrigger links the trigger back to
 * this config, so the two can refer to each other. Identity rests on id alone, so set the id
 * before putting the config into hashed collections.
 */
package com.hp.mvisor.misc.config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.hp.api.Id;
import com.hp.mvisor.common.admin.L7App;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.MonitorConfig;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.common.config.MonitorSink;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.common.config.Scope;
import com.hp.mvisor.misc.admin.RawConfigDTO;
import com.hp.util.ip.MacAddress;

/**
 * Stored capture session configuration. Two configs are equal when they have the same id; a
 * config without an id equals only itself.
 */
public class DefaultMonitorConfig implements MonitorConfig {

    private Id<DefaultMonitorConfig, UUID> id;
    private String name;
    private MonitorSink tapSink;
    private RawConfigDTO rawConfigToTap;
    private String mvUser;
    /**
     * Defaults apply to both constructors; only id differs between them.
     */
    private MonitorMode mode = MonitorMode.LIVE;
    /**
     * userToTap returns this list itself, and setUserToTap replaces it without copying, so changes
     * on either side are shared.
     */
    private List<User> userToTap = new ArrayList<>();
    private String captureLevel;
    private L7App appToTap;
    private DefaultMonitorTrigger tapTrigger;
    private MonitorState state = MonitorState.CREATED;
    private SessionType sessionType = SessionType.IMMEDIATE;
    private int failedOnDeviceCount;
    /**
     * Set and read only through its own accessors, with no link to failedOnDeviceCount in this
     * class.
     */
    private int scuuessOnDevice;
    private long nextRun;
    /**
     * Has a setter but no getter here, so it is only written by this class's users.
     */
    private long lastRun;
    private int totalRun;
    private long sessionCreated;
    /**
     * Starts at 0 and only grows through incrementRetryAttempt. Nothing here sets or resets it, so
     * it counts for the whole life of the object.
     */
    private int retryAttempt;
    private String destination;
    private Scope groupScope;
    private String groupName;
    private boolean reverseFlow;
    /**
     * Final, so the same list for the object's lifetime. getNetworkNode returns it directly,
     * addNoNetworkNode appends without checking for duplicates, and resetNoNetworkNode empties it.
     */
    private final List<MacAddress> noNetworkNode = new ArrayList<>();

    public DefaultMonitorConfig() {
    }

    public DefaultMonitorConfig(Id<DefaultMonitorConfig, UUID> id) {
        this.id = id;
    }

    @Override
    public Id<DefaultMonitorConfig, UUID> getId() {
        return id;
    }

    public void setId(Id<DefaultMonitorConfig, UUID> id) {
        this.id = id;
    }

    @Override
    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public MonitorSink tapSink() {
        return tapSink;
    }

    public void setTapSink(MonitorSink tapSink) {
        this.tapSink = tapSink;
    }

    /**
     * Writes the same field as setTapSink, but only accepts the concrete sink class.
     */
    public void setDefaultTapSink(DefaultMonitorSink tapSink) {
        this.tapSink = tapSink;
    }

    @Override
    public RawConfigDTO rawConfigToTap() {
        return rawConfigToTap;
    }

    public void setRawConfigToTap(RawConfigDTO rawConfigToTap) {
        this.rawConfigToTap = rawConfigToTap;
    }

    @Override
    public String mvUser() {
        return mvUser;
    }

    public void setMvUser(String mvUser) {
        this.mvUser = mvUser;
    }

    @Override
    public MonitorMode mode() {
        return mode;
    }

    public void setMode(MonitorMode mode) {
        this.mode = mode;
    }

    @Override
    public List<User> userToTap() {
        return userToTap;
    }

    public void setUserToTap(List<User> userToTap) {
        this.userToTap = userToTap;
    }

    @Override
    public String captureLevel() {
        return captureLevel;
    }

    public void setCaptureLevel(String captureLevel) {
        this.captureLevel = captureLevel;
    }

    @Override
    public L7App appToTap() {
        return appToTap;
    }

    public void setAppToTap(L7App appToTap) {
        this.appToTap = appToTap;
    }

    @Override
    public DefaultMonitorTrigger tapTrigger() {
        return tapTrigger;
    }

    /**
     * Also points a trigger that has no config yet back at this one.
     */
    public void setTapTrigger(DefaultMonitorTrigger tapTrigger) {
        // Stored first, then the back-link is made. Passing null clears the trigger and links
        // nothing.
        this.tapTrigger = tapTrigger;
        // A trigger already tied to another config keeps that link, so this config's trigger may
        // then point to a different config.
        if (tapTrigger != null && tapTrigger.monitorConfig() == null) {
            tapTrigger.setMonitorConfig(this);
        }
    }

    @Override
    public MonitorState getState() {
        return state;
    }

    public void setState(MonitorState state) {
        this.state = state;
    }

    @Override
    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    @Override
    public int getFailedOnDeviceCount() {
        return failedOnDeviceCount;
    }

    public void setFailedOnDeviceCount(int failedOnDeviceCount) {
        this.failedOnDeviceCount = failedOnDeviceCount;
    }

    @Override
    public int getScuuessOnDevice() {
        return scuuessOnDevice;
    }

    public void setScuuessOnDevice(int scuuessOnDevice) {
        this.scuuessOnDevice = scuuessOnDevice;
    }

    @Override
    public long getNextRun() {
        return nextRun;
    }

    public void setNextRun(long nextRun) {
        this.nextRun = nextRun;
    }

    public void setLastRun(long lastRun) {
        this.lastRun = lastRun;
    }

    @Override
    public int getTotalRun() {
        return totalRun;
    }

    public void setTotalRun(int totalRun) {
        this.totalRun = totalRun;
    }

    public long getSessionCreated() {
        return sessionCreated;
    }

    public void setSessionCreated(long sessionCreated) {
        this.sessionCreated = sessionCreated;
    }

    public int getRetryAttempt() {
        return retryAttempt;
    }

    /**
     * Unbounded int increment with no reset.
     */
    public void incrementRetryAttempt() {
        retryAttempt++;
    }

    @Override
    public String destination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    @Override
    public Scope groupScope() {
        return groupScope;
    }

    public void setGroupScope(Scope groupScope) {
        this.groupScope = groupScope;
    }

    @Override
    public String groupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public boolean isReverseFlow() {
        return reverseFlow;
    }

    public void setReverseFlow(boolean reverseFlow) {
        this.reverseFlow = reverseFlow;
    }

    @Override
    public List<MacAddress> getNetworkNode() {
        return noNetworkNode;
    }

    public void addNoNetworkNode(MacAddress mac) {
        noNetworkNode.add(mac);
    }

    public void resetNoNetworkNode() {
        noNetworkNode.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A config with null id is never equal to another instance, even one whose id is also
        // null. Only the identity check above makes it equal to itself.
        if (!(o instanceof DefaultMonitorConfig) || id == null) {
            return false;
        }
        return id.equals(((DefaultMonitorConfig) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: an id-less config hashes by identity. Setting the id later changes the
        // hash, so a config already in a HashSet or HashMap is then not found.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        // Leaves out the sink, match fields, users and counters.
        return "DefaultMonitorConfig[id=" + id + ", name=" + name + ", state=" + state
                + ", level=" + captureLevel + ", type=" + sessionType + "]";
    }
}
