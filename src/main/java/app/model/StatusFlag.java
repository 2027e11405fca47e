/*
 * Immutable holder for one boolean status, read through getActive.
 */
package app.model;

public class StatusFlag {
    private boolean overallStatus;

    public StatusFlag(boolean status) {
        overallStatus = status;
    }

    public boolean getActive() {
        return overallStatus;
    }
}
