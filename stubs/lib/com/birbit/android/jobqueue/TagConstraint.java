// Stand-in for android-priority-jobqueue's TagConstraint: whether a job must carry all of the given
// tags or any one of them to match.
package com.birbit.android.jobqueue;

public enum TagConstraint {
    ALL,
    ANY
}
