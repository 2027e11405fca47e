/*
 * Type whose constructor takes an int but keeps no state.
 */
package app.model;

public class IntHolder {
    public IntHolder(int value) {}
}
