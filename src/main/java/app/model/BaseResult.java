/*
 * Mutable event fields that sync tasks fill and post; aborted is set when a failure happens with
 * no network.
 */
package app.model;

public abstract class BaseResult {
    public int requestCode;
    public boolean success;
    public Throwable error;
    public boolean aborted;
}
