// Stand-in for android-priority-jobqueue's JobManager: an in-memory priority queue served by
// consumer threads (between the configured minimum and maximum, one more per loadFactor waiting
// jobs, idle extra ones end after consumerKeepAlive seconds). A job gets onAdded, then onRun; a
// throwable from onRun goes to shouldReRunOnThrowable, which runs it again (RETRY or null) or
// cancels it (onCancel); a job that fails on its last allowed run is cancelled. Cancelling by tags
// drops the matching waiting jobs and keeps matching running ones from running again.
package com.birbit.android.jobqueue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.birbit.android.jobqueue.config.Configuration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs jobs on daemon threads from queues kept only in memory, so every waiting job, persist()
 * ones included, is gone when the process ends, unlike the library, which keeps persistent jobs in
 * a SQLite database and runs them again after a restart.
 */
public class JobManager {
    // Reasons handed to Job.onCancel (named as in the library's CancelReason).
    private static final int SINGLE_INSTANCE_ID_QUEUED = 1;
    private static final int CANCELLED_VIA_SHOULD_RE_RUN = 2;
    private static final int CANCELLED_WHILE_RUNNING = 3;
    private static final int REACHED_RETRY_LIMIT = 5;

    private final Configuration config;
    private final Context appContext;
    private final ExecutorService adder = Executors.newSingleThreadExecutor(r -> daemon(r, "JobManager"));
    private final List<Holder> waiting = new ArrayList<>();
    private final Set<String> runningGroups = new HashSet<>();
    private final List<Holder> running = new ArrayList<>();
    private int consumers;
    private long sequence;

    private static class Holder {
        final Job job;
        final long order;
        int runCount;
        boolean cancelled;

        Holder(Job job, long order) {
            this.job = job;
            this.order = order;
        }
    }

    public JobManager(Configuration configuration) {
        config = configuration;
        appContext = configuration.getAppContext();
        // Jobs that wait for the network are looked at again when connectivity changes.
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (JobManager.this) {
                    startConsumersIfNeeded();
                    JobManager.this.notifyAll();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Adds the job on the queue's own thread and returns at once. */
    public void addJobInBackground(final Job job) {
        job.applicationContext = appContext;
        adder.execute(() -> add(job));
    }

    /** Cancels the jobs whose tags match, on the queue's own thread; the callback may be null. */
    public void cancelJobsInBackground(final CancelResult.AsyncCancelCallback cancelCallback,
            final TagConstraint constraint, final String... tags) {
        adder.execute(() -> {
            List<Holder> dropped = new ArrayList<>();
            synchronized (this) {
                for (Holder h : new ArrayList<>(waiting)) {
                    if (matches(h.job.params, constraint, tags)) {
                        waiting.remove(h);
                        dropped.add(h);
                    }
                }
                for (Holder h : running) {
                    h.cancelled |= matches(h.job.params, constraint, tags);
                }
            }
            for (Holder h : dropped) {
                h.job.onCancel(CANCELLED_WHILE_RUNNING, null);
            }
            if (cancelCallback != null) {
                // The callback gets an empty CancelResult as soon as the waiting jobs are dropped,
                // without waiting for matching running jobs, unlike the library, which waits for
                // them to end and lists the cancelled jobs and the ones that failed to cancel.
                cancelCallback.onCancelled(new CancelResult());
            }
        });
    }

    private static boolean matches(Params params, TagConstraint constraint, String... tags) {
        int found = 0;
        for (String tag : tags) {
            found += params.tags.contains(tag) ? 1 : 0;
        }
        return found > 0 && (constraint == TagConstraint.ANY || found == tags.length);
    }

    private void add(Job job) {
        boolean dropped = false;
        synchronized (this) {
            if (job.params.singleId != null) {
                for (Holder h : waiting) {
                    dropped |= job.params.singleId.equals(h.job.params.singleId);
                }
            }
        }
        job.onAdded();
        if (dropped) {
            job.onCancel(SINGLE_INSTANCE_ID_QUEUED, null);
            return;
        }
        synchronized (this) {
            waiting.add(new Holder(job, sequence++));
            startConsumersIfNeeded();
            notifyAll();
        }
    }

    private void startConsumersIfNeeded() {
        int load = waiting.size() + running.size();
        while (consumers < config.getMaxConsumerCount() && !waiting.isEmpty()
                && (consumers == 0 || consumers < config.getMinConsumerCount()
                    || load > consumers * config.getLoadFactor())) {
            consumers++;
            daemon(this::consume, "JobManager consumer").start();
        }
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /** The waiting job to run next: highest priority, then oldest; its group must be free. */
    private Holder next() {
        Holder best = null;
        Boolean online = null;
        for (Holder h : waiting) {
            Params p = h.job.params;
            if (p.groupId != null && runningGroups.contains(p.groupId)) {
                continue;
            }
            if (p.requiresNetwork && !(online != null ? online : (online = isOnline()))) {
                continue;
            }
            if (best == null || p.priority > best.job.params.priority
                    || (p.priority == best.job.params.priority && h.order < best.order)) {
                best = h;
            }
        }
        if (best != null) {
            waiting.remove(best);
            running.add(best);
            if (best.job.params.groupId != null) {
                runningGroups.add(best.job.params.groupId);
            }
        }
        return best;
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void consume() {
        long keepAliveMs = config.getConsumerKeepAlive() * 1000L;
        try {
            while (true) {
                Holder holder;
                synchronized (this) {
                    long idleSince = System.currentTimeMillis();
                    while ((holder = next()) == null) {
                        long left = idleSince + keepAliveMs - System.currentTimeMillis();
                        if (left <= 0 && consumers > config.getMinConsumerCount()) {
                            return;
                        }
                        wait(left > 0 ? left : keepAliveMs);
                    }
                }
                try {
                    run(holder);
                } finally {
                    synchronized (this) {
                        running.remove(holder);
                        if (holder.job.params.groupId != null) {
                            runningGroups.remove(holder.job.params.groupId);
                        }
                        notifyAll();
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                consumers--;
                startConsumersIfNeeded();
            }
        }
    }

    private void run(Holder holder) {
        Job job = holder.job;
        holder.runCount++;
        try {
            job.onRun();
        } catch (Throwable t) {
            Log.w("JobManager", job.getClass().getSimpleName() + " failed on run " + holder.runCount, t);
            int limit = job.getRetryLimit();
            if (holder.cancelled) {
                job.onCancel(CANCELLED_WHILE_RUNNING, t);
                return;
            }
            if (holder.runCount >= limit) {
                job.onCancel(REACHED_RETRY_LIMIT, t);
                return;
            }
            RetryConstraint constraint = job.shouldReRunOnThrowable(t, holder.runCount, limit);
            if (constraint != null && !constraint.shouldRetry()) {
                job.onCancel(CANCELLED_VIA_SHOULD_RE_RUN, t);
                return;
            }
            synchronized (this) {
                waiting.add(holder);
            }
        }
    }
}
