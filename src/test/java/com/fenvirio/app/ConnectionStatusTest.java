/*
 * Checks ConnectionStatus's static connected flag against a shadowed ConnectivityManager. An
 * anonymous Otto subscriber records the active value of each StatusFlag posted on the shared bus.
 * The steps run in order: a check while already connected posts nothing, going offline posts false
 * once, a null network posts nothing more, and a connectivity broadcast back online posts true.
 */
package com.fenvirio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import app.model.StatusFlag;

/** The online flag follows the network, and the bus hears of each change once. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Boolean> posted = new ArrayList<>();
    private final Object listener = new Object() {
        @Subscribe
        public void onStatus(StatusFlag flag) {
            posted.add(flag.getActive());
        }
    };

    @Test
    public void theFlagFollowsTheNetworkAndEachChangeIsPostedOnce() {
        setNetwork(NetworkInfo.State.CONNECTED);
        // The state is refreshed before the listener registers, so the starting connected state is
        // recorded without a post being counted.
        ConnectionStatus.refresh(app);
        BusHolder.bus().register(listener);
        try {
            ConnectionStatus.check(app);
            assertTrue(ConnectionStatus.connected);
            assertEquals(List.of(), posted);

            // Two calls run while offline, yet only one false is posted, since only a change is
            // announced.
            setNetwork(NetworkInfo.State.DISCONNECTED);
            ConnectionStatus.checkConnection(app);
            ConnectionStatus.refresh(app);
            assertFalse(ConnectionStatus.connected);
            assertEquals(List.of(false), posted);

            // A null active network reads as offline. The flag is already false, so nothing is
            // posted.
            Shadows.shadowOf(connectivity()).setActiveNetworkInfo(null);
            ConnectionStatus.refresh(app);
            assertEquals(List.of(false), posted);

            setNetwork(NetworkInfo.State.CONNECTED);
            // The receiver is built directly and given the connectivity broadcast, as the system
            // would deliver it.
            new ConnectionStatus().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(ConnectionStatus.connected);
            assertEquals(List.of(false, true), posted);
        } finally {
            // The bus is shared through BusHolder, so the listener is removed even when an assert
            // fails.
            BusHolder.bus().unregister(listener);
        }
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setNetwork(NetworkInfo.State state) {
        // The detailed state is chosen to match the coarse state, so both report the same
        // connectivity.
        Shadows.shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
    }
}
