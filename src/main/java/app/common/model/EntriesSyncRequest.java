package app.common.model;

/**
 * Posted when unsynced entries are waiting and a sync of them is wanted.
 */
public class EntriesSyncRequest {
}
