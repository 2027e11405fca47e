// Stand-in for android-priority-jobqueue's Params: how JobManager schedules a job. Higher
// priorities run first; jobs of one group run one after another; a job that requires the network
// waits until there is one; a single-instance id drops a new job while one with the same id is still
// waiting; tags let JobManager cancel jobs. persist() is kept as a flag only: this queue lives in
// memory.
package com.birbit.android.jobqueue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Params {
    final int priority;
    String groupId;
    String singleId;
    boolean requiresNetwork;
    boolean persistent;
    final Set<String> tags = new HashSet<>();

    public Params(int priority) {
        this.priority = priority;
    }

    public Params groupBy(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public Params requireNetwork() {
        requiresNetwork = true;
        return this;
    }

    public Params persist() {
        persistent = true;
        return this;
    }

    public Params addTags(String... newTags) {
        tags.addAll(Arrays.asList(newTags));
        return this;
    }

    public Params singleInstanceBy(String singleId) {
        this.singleId = singleId;
        return this;
    }
}
