/*
 * Runs a periodic background job that asks the native helper to "prepare" an update and, when the
 * reply has "available" set, passes its package path, sha256 and notes to UpdateInstaller.install.
 * The work runs on a worker thread stored in running, which onStopJob interrupts, and only the
 * thread that still owns that field calls jobFinished.
 */
package dev.ralnenex.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import org.json.JSONObject;

public final class UpdateJob extends JobService {
    private volatile Thread running;

    static void schedule(Context context) {
        if ("https://updates.example/elephant-walk".isEmpty()) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Job id 3042 is fixed, so scheduling again while the job is pending does nothing.
        if (scheduler.getPendingJob(3042) != null) return;
        scheduler.schedule(new JobInfo.Builder(
                3042, new ComponentName(context, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15 * 60_000L)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        synchronized (this) {
            // Returning false means the job had no work to do, for example while activation owns
            // the device.
            if (!UpdateOwnership.ordinary(this)) return false;
            running = new Thread(() -> {
                boolean reschedule = false;
                try {
                    JSONObject response = UpdateTransport.exchange(this, "prepare");
                    if (!Thread.currentThread().isInterrupted() &&
                            response.optBoolean("available")) {
                        UpdateInstaller.install(this, response.optString("package"),
                                response.optString("sha256"), response.optJSONArray("notes"));
                    }
                } catch (Exception ignored) {
                    // Any exception, including an interrupted install, asks the scheduler to retry
                    // with backoff.
                    reschedule = true;
                } finally {
                    synchronized (this) {
                        // When onStopJob has already cleared running, this thread no longer owns
                        // the job and must not report it finished.
                        if (running == Thread.currentThread()) {
                            running = null;
                            if (!Thread.currentThread().isInterrupted()) {
                                jobFinished(parameters, reschedule);
                            }
                        }
                    }
                }
            }, "public-update");
            running.start();
        }
        // true tells the scheduler the work goes on in the worker thread until jobFinished is
        // called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        synchronized (this) {
            Thread active = running;
            running = null;
            // The interrupt is seen by the flag checks in the job thread and in
            // UpdateInstaller.install.
            if (active != null) active.interrupt();
        }
        // true asks the scheduler to run the stopped job again.
        return true;
    }

}
