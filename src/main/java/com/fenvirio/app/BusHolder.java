package com.fenvirio.app;

import d.h.a.Bus;
import d.h.a.ThreadEnforcer;

public class BusHolder {

    /**
     * One bus for the whole process, shared by every poster and subscriber.
     */
    private static final Bus BUS = new Bus(ThreadEnforcer.a);

    public static Bus bus() {
        return BUS;
    }
}
