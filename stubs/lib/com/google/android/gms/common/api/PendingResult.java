// Stand-in for play-services' PendingResult: a result that is handed to a callback when ready.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
