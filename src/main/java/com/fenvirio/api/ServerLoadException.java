/*
 * Unchecked exception marking an overloaded server, carrying an optional retry delay;
 * HarvestCommandService re-queues the command and sleeps that many seconds, or 60 s when the value
 * is null.
 */
package com.fenvirio.api;

public class ServerLoadException extends RuntimeException
{
    /**
     * In seconds; null when no delay was given.
     */
    private Integer retrySeconds;

    public ServerLoadException(Integer retrySeconds)
    {
        this.retrySeconds = retrySeconds;
    }

    public ServerLoadException(String detailMessage, Integer retrySeconds)
    {
        super(detailMessage);
        this.retrySeconds = retrySeconds;
    }

    public ServerLoadException(String detailMessage, Throwable throwable, Integer retrySeconds)
    {
        super(detailMessage, throwable);
        this.retrySeconds = retrySeconds;
    }

    public ServerLoadException(Throwable throwable, Integer retrySeconds)
    {
        super(throwable);
        this.retrySeconds = retrySeconds;
    }

    public Integer getRetrySeconds()
    {
        return retrySeconds;
    }
}
