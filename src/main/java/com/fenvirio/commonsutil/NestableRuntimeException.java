/*
 * Unchecked exception that wraps another throwable, with or without a message, so checked failures
 * can propagate without throws clauses.
 */
package com.fenvirio.commonsutil;

public class NestableRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1832101364842773720L;

    public NestableRuntimeException(Throwable throwable)
    {
        super(throwable);
    }

    public NestableRuntimeException(String s, Throwable throwable)
    {
        super(s, throwable);
    }
}
