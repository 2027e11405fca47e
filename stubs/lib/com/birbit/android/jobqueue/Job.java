// Stand-in for android-priority-jobqueue's Job (com.birbit.android.jobqueue): a unit of work that
// JobManager runs on one of its consumer threads. onRun does the work; a throwable from it is put to
// shouldReRunOnThrowable, which decides between running again and onCancel.
package com.birbit.android.jobqueue;

import android.content.Context;

public abstract class Job {
    public static final int DEFAULT_RETRY_LIMIT = 20;

    final Params params;
    Context applicationContext;

    protected Job(Params params) {
        this.params = params;
    }

    /** The application context of the JobManager this job was added to. */
    public final Context getApplicationContext() {
        return applicationContext;
    }

    /** Runs at most this many times; a failure on the last run cancels the job. */
    protected int getRetryLimit() {
        return DEFAULT_RETRY_LIMIT;
    }

    /** Called once on a background thread when the job has entered the queue. */
    public abstract void onAdded();

    public abstract void onRun() throws Throwable;

    /** Called when the job is given up; cancelReason tells why, throwable is the last failure. */
    protected abstract void onCancel(int cancelReason, Throwable throwable);

    protected abstract RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
            int maxRunCount);
}
