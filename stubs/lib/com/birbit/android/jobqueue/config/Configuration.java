// Stand-in for android-priority-jobqueue's config.Configuration and its Builder: the context and
// the consumer thread limits of a JobManager (defaults as in the library).
package com.birbit.android.jobqueue.config;

import android.content.Context;

public class Configuration {
    private final Context appContext;
    private final int minConsumerCount;
    private final int maxConsumerCount;
    private final int loadFactor;
    private final int consumerKeepAlive;

    private Configuration(Builder builder) {
        appContext = builder.appContext;
        minConsumerCount = builder.minConsumerCount;
        maxConsumerCount = builder.maxConsumerCount;
        loadFactor = builder.loadFactor;
        consumerKeepAlive = builder.consumerKeepAlive;
    }

    public Context getAppContext() {
        return appContext;
    }

    public int getMinConsumerCount() {
        return minConsumerCount;
    }

    public int getMaxConsumerCount() {
        return maxConsumerCount;
    }

    /** Jobs per consumer before another consumer thread is started. */
    public int getLoadFactor() {
        return loadFactor;
    }

    /** Seconds an idle consumer above the minimum waits before it ends. */
    public int getConsumerKeepAlive() {
        return consumerKeepAlive;
    }

    public static final class Builder {
        private final Context appContext;
        private int minConsumerCount = 0;
        private int maxConsumerCount = 5;
        private int loadFactor = 3;
        private int consumerKeepAlive = 15;

        public Builder(Context context) {
            appContext = context.getApplicationContext();
        }

        public Builder minConsumerCount(int count) {
            minConsumerCount = count;
            return this;
        }

        public Builder maxConsumerCount(int count) {
            maxConsumerCount = count;
            return this;
        }

        public Builder loadFactor(int loadFactor) {
            this.loadFactor = loadFactor;
            return this;
        }

        public Builder consumerKeepAlive(int keepAlive) {
            consumerKeepAlive = keepAlive;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
