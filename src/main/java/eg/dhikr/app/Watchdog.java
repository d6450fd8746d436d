/*
 * Periodic JobScheduler job that backs up the alarm scheduling: every run calls Reminder.selfHeal,
 * which re-arms only if the recorded next time is missing or overdue. ensure(true) schedules the
 * persisted 15-minute job unless it is already pending; ensure(false) cancels it.
 */
package eg.dhikr.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Periodic safety net — re-arms reminders if they were lost. */
public class Watchdog extends JobService {
    static final int JOB = 7311;

    static void ensure(Context c, boolean running) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            if (!running) { js.cancel(JOB); return; }
            try {
                // Returning early when the job is pending keeps repeated start calls from
                // resetting its period.
                for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB) return;
            } catch (Throwable ignore) {}
            JobInfo.Builder b = new JobInfo.Builder(JOB, new ComponentName(c, Watchdog.class))
                    .setPeriodic(15 * 60_000L) // ~15 min, inexact is fine — reminders use alarms
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            js.schedule(b.build());
        } catch (Throwable ignore) {}
    }

    @Override public boolean onStartJob(JobParameters params) {
        try { Reminder.selfHeal(this); } catch (Throwable ignore) {}
        jobFinished(params, false);
        // All work is already done, so the job is reported finished at once.
        return false; // synchronous work, no async needed
    }

    /**
     * Returning true asks the system to retry the job if it is stopped early.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; } // reschedule
}
