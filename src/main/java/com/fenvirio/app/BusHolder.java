/*
 * Holds one shared Otto bus that accepts posts and registrations from any thread.
 */
package com.fenvirio.app;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class BusHolder {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus bus() {
        return BUS;
    }
}
