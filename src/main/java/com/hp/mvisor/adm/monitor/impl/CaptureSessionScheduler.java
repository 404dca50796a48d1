/*
 * Runs timed capture sessions on a Quartz scheduler held in static fields. initialize must be
 * called first, because it stores the MonitorManager and starts the scheduler that every other
 * method uses. scheduleStart registers one job per session, keyed by the session id string and
 * carrying the whole DefaultMonitorTrigger, together with a START trigger that is either one-shot
 * or recurring. When a trigger fires, CaptureSession.execute asks the manager to start or stop the
 * tap, and after each START it adds a one-shot STOP trigger shifted by the configured start-to-end
 * duration. restoreSchedule re-registers saved sessions, and deleteJob and getNextFireTime find a
 * job by rebuilding the same key.
 */
package com.hp.mvisor.adm.monitor.impl;

import com.hp.mvisor.common.config.MonitorOperationException;
import com.hp.mvisor.common.config.SessionSchedulerException;
import com.hp.mvisor.common.config.SyntaxTranslationException;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.config.DefaultMonitorTrigger;
import com.hp.mvisor.misc.config.MonitorAction;
import com.hp.mvisor.misc.config.SessionId;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.slf4j.Logger;

public class CaptureSessionScheduler {

    private static final Logger log = MvisorLog.MONITOR.getLogger();
    private static SchedulerFactory schedFact;
    /**
     * Set by initialize. If the factory throws there, it is never assigned, and later calls that
     * use it fail with NullPointerException.
     */
    private static Scheduler scheduler;
    /**
     * Read by CaptureSession.execute and restoreSchedule to act on sessions; it must be set
     * through initialize before any trigger fires.
     */
    static MonitorManager tapManager;

    /**
     * Key in each trigger's data map that tells execute which action to run, so one job can serve
     * both START and STOP triggers.
     */
    private static final String TAP_ACTION = "TAP_ACTION";
    /**
     * These markers sit between the session id and the current time in millis to name recurring
     * triggers. Names stay distinct unless two triggers for one session are built in the same
     * millisecond.
     */
    private static final String TRIGGER_DAILY_END_BY_WEEKDAYS = "_TRIGGER_DAILY_END_BY_WEEKDAYS_";
    private static final String TRIGGER_DAILY_END_BY_WEEKENDS = "_TRIGGER_DAILY_END_BY_WEEKENDS_";
    private static final String TRIGGER_DAILY_END_BY_RECUR_EVERY = "_TRIGGER_DAILY_END_BY_RECUR_EVERY_";
    private static final String TRIGGER_WEEKLY_END_BY_DAYS_OF_WEEK = "_TRIGGER_WEEKLY_END_BY_DAYS_OF_WEEK_";

    /**
     * Scheduler failures are only logged, not thrown, so callers cannot tell whether scheduling is
     * usable.
     */
    static void initialize(MonitorManager tapManager,
            final Properties props) {
        try {
            CaptureSessionScheduler.tapManager = tapManager;
            schedFact = new StdSchedulerFactory(props);
            scheduler = schedFact.getScheduler();
            scheduler.start();
        } catch (SchedulerException ex) {
            log.error("CaptureSessionScheduler initialize failed {}",
                    ex.getMessage());
        }
    }

    /**
     * scheduleJob(job, trigger) stores the job and its first trigger together; a job already
     * stored under the same session key makes Quartz throw, which surfaces as
     * SessionSchedulerException. createTriggerWithSchedule can return null for recurrence settings
     * it does not handle.
     */
    static void scheduleStart(DefaultMonitorTrigger config)
            throws SessionSchedulerException {
        try {
            if (config.recurrence()) {
                scheduler.scheduleJob(createJob(config), createTriggerWithSchedule(config, config.startTime(), MonitorAction.START));
            } else {
                scheduler.scheduleJob(createJob(config), createTriggerWithoutSchedule(config, config.startTime(), MonitorAction.START));
            }
        } catch (SchedulerException ex) {
            log.error("could not schedule session for session id {} exception caught {}", config.monitorConfig().getId().getValue().toString(), ex);
            throw new SessionSchedulerException("could not schedule session" + ex.getMessage());
        }
    }

    static void scheduleStop(DefaultMonitorTrigger config, Date fireTime) {
        try {
            // The stop offset is taken from the configured window, not from the real start. For
            // example, a 10:00 start and 10:30 end give 1,800,000 ms, so a firing at 14:00
            // schedules the stop at 14:30.
            long duration = (config.endTime().getTime() - config.startTime().getTime());
            Date stop = new Date(fireTime.getTime() + duration);
            log.debug("stop scheduled at :{} ", stop.toString());
            // This one-argument form adds only a trigger. It finds the job through the job key set
            // in createTriggerWithoutSchedule, so the session's job must still be stored. Failures
            // here are only logged.
            scheduler.scheduleJob(createTriggerWithoutSchedule(config, stop, MonitorAction.STOP));
        } catch (SchedulerException ex) {
            log.error("could not schedule session stopn for session exception caught {}", ex);
        }
    }

    /**
     * A failure for one config is logged and the loop moves on to the rest. A session whose
     * restored trigger has no run after now gets its cached state set to STOP.
     */
    static void restoreSchedule(List<DefaultMonitorTrigger> configList) {
        for (DefaultMonitorTrigger config : configList) {
            try {
                SessionId sessionId = SessionId.valueOf(config.monitorConfig().getId().getValue().toString());
                scheduleStart(config);
                // A return of 0 means no future firing, for example a one-shot start whose time
                // has passed is still fired under FIRE_NOW but has no later run.
                long nextRun = getNextFireTime(sessionId);
                if (nextRun == 0) {
                    log.info("restored,updating state for schedule session for session id {}, since no next run", config.monitorConfig().getId().getValue().toString());
                    tapManager.updateSessionCache(sessionId, MonitorAction.STOP);
                }
            } catch (SessionSchedulerException ex) {
                log.error("could not restore schedule session for session id {} exception caught {}", config.monitorConfig().getId().getValue().toString(), ex);
            }
        }
    }

    //create job detail: called only from schedule start
    private static JobDetail createJob(DefaultMonitorTrigger config) {
        // The whole trigger config is stored under SESSION_ID, not just the id, because execute
        // needs the start and end times to compute the stop. The job key is the session id string
        // that deleteJob and getNextFireTime rebuild from the SessionId.
        JobDataMap map = new JobDataMap();
        map.put("SESSION_ID", config);
        return JobBuilder
                .newJob(CaptureSession.class)
                .withIdentity(JobKey.jobKey(config.monitorConfig().getId().getValue().toString()))
                .storeDurably(false)
                .usingJobData(map)
                .build();

    }
    
    static void deleteJob(SessionId sessionId)
            throws  SessionSchedulerException {
        try {
            // Checking first makes deleting a session with no stored job a quiet no-op. Deleting a
            // job in Quartz also drops its triggers.
            if (scheduler.checkExists(JobKey.jobKey(sessionId.uid().getValue().toString()))) {
                scheduler.deleteJob(JobKey.jobKey(sessionId.uid().getValue().toString()));
                log.debug("deleted job from memory for session id {}", sessionId);
            }
        } catch (SchedulerException ex) {
            log.error("could not delete job from memory for session id {}", sessionId);
            throw new SessionSchedulerException("could not delete job from memory" + ex.getMessage());
        }

    }
    
    static long getNextFireTime(SessionId sessionId)
            throws SessionSchedulerException {
        // Stays 0 when the job has no triggers or its first trigger has no fire time after now.
        // Only the first trigger Quartz returns is examined.
        long nextRun = 0;
        try {
            JobKey key = JobKey.jobKey(sessionId.uid().getValue().toString());
            List<? extends Trigger> triggers
                    = scheduler.getTriggersOfJob(key);
            if (!triggers.isEmpty()) {
                Date nextFireTime
                        = triggers.get(0).getFireTimeAfter(new Date());
                if (nextFireTime != null) {
                    nextRun = nextFireTime.getTime();
                }
            }
        } catch (SchedulerException ex) {
            log.error("could not get next fire time for session id {}", sessionId);
            throw new SessionSchedulerException("could not get next fire time" + ex.getMessage());
        }
        return nextRun;
    }

    static void shutdown() {
        try {
            scheduler.shutdown();
        } catch (SchedulerException ex) {
            // Errors are logged without the exception, and nothing is rethrown.
            log.error("scheduler shutdown error");
        }
    }

    /**
     * Builds a trigger that fires once, at date. The name is the session id, the action's string
     * form and the current millis, so repeated STOP triggers for one session do not collide. Under
     * MISFIRE_INSTRUCTION_FIRE_NOW, a start time already past fires as soon as the scheduler gets
     * to it.
     */
    protected static Trigger createTriggerWithoutSchedule(
            DefaultMonitorTrigger config, Date date, MonitorAction action) {

        JobDataMap map = new JobDataMap();
        map.put(TAP_ACTION, action);

        SimpleTriggerImpl trigger = new SimpleTriggerImpl();
        trigger.setKey(TriggerKey.triggerKey(config.monitorConfig().getId().getValue().toString() + action + System.currentTimeMillis()));
        trigger.setStartTime(date);
        trigger.setMisfireInstruction(SimpleTriggerImpl.MISFIRE_INSTRUCTION_FIRE_NOW);
        trigger.setRepeatCount(0);
        trigger.setJobDataMap(map);
        trigger.setJobKey(JobKey.jobKey(config.monitorConfig().getId().getValue().toString()));
        return trigger;

    }

    /**
     * Returns a trigger only when endBy is set. DAILY has no break, so a DAILY config with endBy
     * set but no matching option falls into the WEEKLY branch and uses daysOfWeek. Any other case,
     * including endBy null, returns null. Hour and minute come from date in the JVM's default time
     * zone.
     */
    protected static Trigger createTriggerWithSchedule(
            DefaultMonitorTrigger config, Date date, MonitorAction action) {
        JobDataMap map = new JobDataMap();
        map.put(TAP_ACTION, action);
        switch (config.recurrencePolicy()) {
            case DAILY:
                if (config.endBy() != null) {
                    if (config.everyWeekday()) {
                        log.debug("case: daily-every weekday && end by date {}", config.endBy());
                        // Quartz numbers days from Sunday as 1, so {2,3,4,5,6} means Monday to
                        // Friday, and {7, 1} below means Saturday and Sunday. DoNothing misfire
                        // handling skips missed runs and waits for the next one, and endAt stops
                        // firing after endBy.
                        return TriggerBuilder.newTrigger()
                                .withIdentity(TriggerKey.triggerKey(config.monitorConfig().getId().getValue().toString() + TRIGGER_DAILY_END_BY_WEEKDAYS + System.currentTimeMillis()))
                                .startAt(date)
                                .withSchedule(CronScheduleBuilder.atHourAndMinuteOnGivenDaysOfWeek(date.getHours(), date.getMinutes(), new Integer[]{2, 3, 4, 5, 6})
                                        .withMisfireHandlingInstructionDoNothing())
                                .endAt(config.endBy())
                                .forJob(JobKey.jobKey(config.monitorConfig().getId().getValue().toString())).usingJobData(map)
                                .build();
                    } else if (config.everyWeekend()) {
                        log.debug("case: daily-every weekend && end by date {}", config.endBy());
                        return TriggerBuilder.newTrigger()
                                .withIdentity(TriggerKey.triggerKey(config.monitorConfig().getId().getValue().toString() + TRIGGER_DAILY_END_BY_WEEKENDS + System.currentTimeMillis()))
                                .startAt(date)
                                .withSchedule(CronScheduleBuilder.atHourAndMinuteOnGivenDaysOfWeek(date.getHours(), date.getMinutes(), new Integer[]{7, 1})
                                        .withMisfireHandlingInstructionDoNothing())
                                .endAt(config.endBy())
                                .forJob(JobKey.jobKey(config.monitorConfig().getId().getValue().toString())).usingJobData(map)
                                .build();
                    } else if (config.recurEvery() > 0) {
                        log.debug("case: daily-recurEvery {} && end by date {}", config.recurEvery(), config.endBy());
                        // The interval counts calendar days from startAt; for example, recurEvery
                        // 3 from a Monday 09:00 fires Monday, Thursday, Sunday and so on at 09:00.
                        return TriggerBuilder.newTrigger()
                                .withIdentity(TriggerKey.triggerKey(config.monitorConfig().getId().getValue().toString() + TRIGGER_DAILY_END_BY_RECUR_EVERY + System.currentTimeMillis()))
                                .startAt(date)
                                .withSchedule(CalendarIntervalScheduleBuilder.calendarIntervalSchedule()
                                        .withIntervalInDays(config.recurEvery())
                                        .withMisfireHandlingInstructionDoNothing())
                                .endAt(config.endBy())
                                .forJob(JobKey.jobKey(config.monitorConfig().getId().getValue().toString())).usingJobData(map)
                                .build();
                    }
                }
            case WEEKLY:
                if (config.endBy() != null) {
                    log.debug("case: weekly-days of week {} && end by date {}", config.daysOfWeek(), config.endBy());
                    // config.daysOfWeek must use the same Sunday-as-1 numbering. Both forJob calls
                    // name the same job key in the default group.
                    return TriggerBuilder.newTrigger()
                            .withIdentity(TriggerKey.triggerKey(config.monitorConfig().getId().getValue().toString() + TRIGGER_WEEKLY_END_BY_DAYS_OF_WEEK + System.currentTimeMillis()))
                            .startAt(date)
                            .withSchedule(CronScheduleBuilder.atHourAndMinuteOnGivenDaysOfWeek(date.getHours(), date.getMinutes(), config.daysOfWeek())
                                    .withMisfireHandlingInstructionDoNothing())
                            .endAt(config.endBy())
                            .forJob(JobKey.jobKey(config.monitorConfig().getId().getValue().toString())).usingJobData(map)
                            .forJob(config.monitorConfig().getId().getValue().toString())
                            .build();
                }
            default:
                break;
        }
        return null;
    }

    /**
     * Quartz creates a new instance for each firing, so the job keeps no fields and reads
     * everything from the context.
     */
    public static class CaptureSession implements Job {

        @Override
        public void execute(final JobExecutionContext context)
                throws JobExecutionException {
            JobDataMap jobData = context.getJobDetail().getJobDataMap();
            DefaultMonitorTrigger config = (DefaultMonitorTrigger) jobData.get("SESSION_ID");
            // The action is read from the firing trigger's map, not the job's, which is how a
            // shared job tells START from STOP.
            MonitorAction tapAction = (MonitorAction) context.getTrigger().getJobDataMap().get(TAP_ACTION);
            SessionId sid = SessionId.valueOf(config.monitorConfig().getId().getValue().toString());
            // Manager failures are logged, not rethrown as JobExecutionException, so Quartz treats
            // every firing as completed.
            try {
                switch (tapAction) {
                    case START:
                        tapManager.startRecurrentTap(sid);
                        break;
                    case STOP:
                        tapManager.stopRecurrentTap(sid);
                        break;
                    default:
                        log.debug("tap action undefined{}", tapAction);
                        break;

                }
            } catch (MonitorOperationException ex) {
                log.error("MonitorOperationException {}", ex);
            } catch (SyntaxTranslationException ex) {
                log.error("SyntaxTranslationException {}", ex);
            } catch (SessionSchedulerException ex) {
                log.error("SessionSchedulerException {}", ex);
            } finally {
                // Runs even when starting failed, so each START firing always gets a matching
                // STOP. It uses the actual fire time, so a late start moves its stop by the same
                // amount.
                if (tapAction.equals(MonitorAction.START)) {
                    scheduleStop(config, context.getFireTime());
                }
            }

        }
    }

}
