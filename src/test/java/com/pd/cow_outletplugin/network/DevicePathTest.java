/*
 * Sends an on/off frame through ProtocolManager to a simulated outlet and checks the frame that
 * comes back on the Otto bus. Each test builds StandIns with one outlet and registers itself on
 * the bus, so onFrame collects every on/off frame into onBus. It then calls autoMessage, either
 * directly or through the simulator's relay port, and waits until a frame arrives. acOf decodes a
 * reply body into the AC switch state. tearDown unregisters before closing StandIns, so frames
 * stop reaching this instance before the simulator shuts down.
 */
package com.pd.cow_outletplugin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.protocol.CmdStatusEntity;
import com.pd.cow_outletplugin.protocol.OnOffState;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.cow_outletplugin.protocol.ProtocolUtils;
import com.pd.engine.AppEngine;
import com.pd.standin.OutletSimulator;
import com.pd.testing.StandIns;
import com.pd.util.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicePathTest {

    /**
     * Slot 0 (AC) asks for a reverse and slot 1 (USB) for a hold. These are passed as the ordinals
     * getEntityByOnOff takes.
     */
    private static final int[] REVERSE_AC = { OnOffState.REVERSE.ordinal(), OnOffState.HOLD.ordinal() };

    /**
     * onFrame appends to this list while the test thread polls it through StandIns.await, so it
     * uses a copy-on-write list that is read without locks.
     */
    private final List<ProtocolEntity> onBus = new CopyOnWriteArrayList<ProtocolEntity>();
    private StandIns standIns;
    private OutletSimulator.Outlet outlet;

    @Subscribe
    public void onFrame(ProtocolEntity entity) {
        // Frames with other commands are dropped, so onBus.get(0) is the answer to, or the
        // time-out echo of, the frame the test sent.
        if (entity.getCmd() == Cmd.onoff.num()) {
            onBus.add(entity);
        }
    }

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns("");
        outlet = standIns.outlets.add("AC:CF:23:00:00:01", false);
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(this);
        standIns.close();
    }

    private ProtocolEntity onOff(String mac) {
        // The MAC is given with colons, but replies report it without them, e.g. "ACCF23000001".
        return ProtocolUtils.getEntityByOnOff("127.0.0.1", AppEngine.getInstance().getPhoneNum(), mac, REVERSE_AC);
    }

    private static boolean acOf(ProtocolEntity reply) {
        CmdStatusEntity status = new CmdStatusEntity();
        status.setBytes(reply.getBody(), 0);
        // Index 0 of the decoded states is the AC switch.
        return status.getOnoffStates()[0] == OnOffState.ON;
    }

    @Test
    public void onOffOverUdpSwitchesTheOutlet() throws Exception {
        // A default TcpKeyObject with true takes the direct path, which is UDP as the test name
        // says.
        ProtocolManager.getInstance().autoMessage(onOff("AC:CF:23:00:00:01"), new TcpKeyObject(), true);
        StandIns.await(() -> !onBus.isEmpty());

        ProtocolEntity reply = onBus.get(0);
        // A reverse flips the simulated outlet's AC, so it is on afterwards.
        assertTrue(outlet.ac);
        assertEquals(Cmd.onoff.num(), reply.getCmd());
        assertEquals("ACCF23000001", reply.getSrcMac());
        // The sent frame asks for an answer, but the reply must not.
        assertFalse(reply.getFlagIsNeedAnswer());
        assertTrue(acOf(reply));
    }

    @Test
    public void onOffThroughTheRelaySwitchesTheOutlet() throws Exception {
        // The outlet starts on, so only a reverse done over the relay can turn it off.
        outlet.ac = true;
        TcpKeyObject relay = new TcpKeyObject();
        // serverIp and port point at the simulator's relay listener, and false selects this path
        // over the direct one.
        relay.productId = 11;
        relay.serverIp = "127.0.0.1";
        relay.port = standIns.outlets.getRelayPort();
        ProtocolManager.getInstance().autoMessage(onOff("AC:CF:23:00:00:01"), relay, false);
        StandIns.await(() -> !onBus.isEmpty());

        assertFalse(outlet.ac);
        assertFalse(acOf(onBus.get(0)));
        assertEquals(Cmd.onoff.num(), onBus.get(0).getCmd());
    }

    @Test
    public void anAbsentOutletTimesOut() throws Exception {
        // No outlet has this MAC, so nothing answers. The manager posts the sent frame back marked
        // timed out, which is why destMac, not srcMac, is checked.
        ProtocolManager.getInstance().autoMessage(onOff("AC:CF:23:00:00:99"), new TcpKeyObject(), true);
        StandIns.await(() -> !onBus.isEmpty());

        ProtocolEntity echoed = onBus.get(0);
        assertTrue(echoed.isOutTime());
        assertEquals("ACCF23000099", echoed.getDestMac());
        assertEquals(Cmd.onoff.num(), echoed.getCmd());
    }
}
