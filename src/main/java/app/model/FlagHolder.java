/*
 * Immutable holder for one boolean, read back through getEnabled.
 */
package app.model;

public class FlagHolder {
    private boolean checkEnabled;

    public FlagHolder(boolean value) {
        checkEnabled = value;
    }

    public boolean getEnabled() {
        return checkEnabled;
    }
}
