/*
 * Result with only BaseResult's fields, posted by ContactSyncTask.
 */
package app.model;

public class SimpleResult extends BaseResult {}
