/*
 * Minimal contract for a queued record: local key, creation time, loose equality and sync error
 * text.
 */
package com.fenvirio.data;

import java.util.Date;

public interface Commandable {
    public Integer getLocalId();

    public Date getCreatedAt();

    public boolean sameish(Commandable other);

    public String getSyncErrorString();
}
