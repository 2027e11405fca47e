package app.core.model;

/**
 * Posted when local entries may have changed their synced state; the unsynced badge recounts.
 */
public class UnsyncedCountEvent {
}
