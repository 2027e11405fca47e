// Stand-in for play-services' Result: what a PendingResult delivers, with its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
