// Stand-in for android-priority-jobqueue's CancelResult: what JobManager.cancelJobsInBackground
// hands its callback when done.
package com.birbit.android.jobqueue;

public class CancelResult {

    public interface AsyncCancelCallback {
        void onCancelled(CancelResult cancelResult);
    }
}
