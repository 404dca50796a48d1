/*
 * Holds a capture session's schedule as plain mutable state. It keeps the owning session config
 * and the one-off window from startTime to endTime. When recurrence is set, it also keeps the
 * repeat rules (policy, recurEvery, weekday and weekend flags, days of week), bounded by endBy.
 * The accessors only store and return values; nothing checks that the fields agree, so a reader
 * must test recurrence() before relying on the recurrence fields. toString names the session by
 * its id rather than printing the whole config.
 */
package com.hp.mvisor.misc.config;

import java.util.Date;

/**
 * Schedule of a capture session. A non-recurring trigger runs once from startTime to endTime; a
 * recurring one repeats that window by its policy until endBy. Days of the week use Quartz
 * numbering (1 is Sunday, 7 is Saturday).
 */
public class DefaultMonitorTrigger {

    /**
     * How a recurring schedule repeats.
     */
    public enum RecurrencePolicy {
        DAILY, WEEKLY
    }

    /**
     * Back-reference to the session config this schedule belongs to; it may be null, which
     * toString prints as session=null.
     */
    private DefaultMonitorConfig monitorConfig;
    private boolean recurrence;
    private Date startTime;
    private Date endTime;
    private Date endBy;
    private RecurrencePolicy recurrencePolicy;
    private boolean everyWeekday;
    private boolean everyWeekend;
    /**
     * Repeat interval for the recurrence policy, stored with no range check; as a primitive it
     * reads 0 until setRecurEvery is called.
     */
    private int recurEvery;
    /**
     * Stored and returned by reference, so changing the array after setDaysOfWeek also changes
     * this trigger's schedule.
     */
    private Integer[] daysOfWeek;

    public DefaultMonitorConfig monitorConfig() {
        return monitorConfig;
    }

    public void setMonitorConfig(DefaultMonitorConfig monitorConfig) {
        this.monitorConfig = monitorConfig;
    }

    public boolean recurrence() {
        return recurrence;
    }

    public void setRecurrence(boolean recurrence) {
        this.recurrence = recurrence;
    }

    public Date startTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date endTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date endBy() {
        return endBy;
    }

    public void setEndBy(Date endBy) {
        this.endBy = endBy;
    }

    public RecurrencePolicy recurrencePolicy() {
        return recurrencePolicy;
    }

    public void setRecurrencePolicy(RecurrencePolicy recurrencePolicy) {
        this.recurrencePolicy = recurrencePolicy;
    }

    public boolean everyWeekday() {
        return everyWeekday;
    }

    public void setEveryWeekday(boolean everyWeekday) {
        this.everyWeekday = everyWeekday;
    }

    public boolean everyWeekend() {
        return everyWeekend;
    }

    public void setEveryWeekend(boolean everyWeekend) {
        this.everyWeekend = everyWeekend;
    }

    public int recurEvery() {
        return recurEvery;
    }

    public void setRecurEvery(int recurEvery) {
        this.recurEvery = recurEvery;
    }

    public Integer[] daysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(Integer[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    @Override
    public String toString() {
        return "DefaultMonitorTrigger[session=" + (monitorConfig == null ? null : monitorConfig.getId())
                + ", start=" + startTime + ", end=" + endTime + ", recurrence=" + recurrence
                + ", policy=" + recurrencePolicy + ", endBy=" + endBy + "]";
    }
}
