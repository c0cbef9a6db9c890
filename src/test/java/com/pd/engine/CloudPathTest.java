/*
 * Checks which way the app's replies travel when AppEngine's protocol sender talks to the
 * CloudServer that StandIns starts. Some replies arrive on the Otto bus and are collected by
 * onJson; others reach the resumed activity's onProtocolMsg and are kept in Screen.replies. setUp
 * builds StandIns first, because it initialises AppEngine and its settings, then registers on the
 * bus and opens the screen. tearDown undoes these steps in reverse. Each test fires its requests,
 * polls with StandIns.await until the matching list grows, then checks the status and, where it
 * applies, the cloud's stored state.
 */
package com.pd.engine;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.pd.djn.ui.activity.BaseActivity;
import com.pd.standin.CloudServer;
import com.pd.testing.StandIns;
import com.pd.util.BusProvider;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CloudPathTest {

    /** An app screen in front, recording what it is told. */
    public static class Screen extends BaseActivity {
        /**
         * Each entry pairs the action code, boxed as an Integer, with its JSON. A copy-on-write
         * list lets the test thread read it while await polls, whichever thread adds to it.
         */
        final List<Object[]> replies = new CopyOnWriteArrayList<Object[]>();

        @Override
        public void onProtocolMsg(int action, JSONObject json) {
            replies.add(new Object[] { action, json });
        }
    }

    /**
     * Filled by onJson, and copy-on-write for the same reason as Screen.replies.
     */
    private final List<JSONObject> onBus = new CopyOnWriteArrayList<JSONObject>();
    private StandIns standIns;
    private ActivityController<Screen> screen;

    /**
     * Otto calls this for every JSONObject posted on the bus between the register in setUp and the
     * unregister in tearDown.
     */
    @Subscribe
    public void onJson(JSONObject json) {
        onBus.add(json);
    }

    @Before
    public void setUp() throws Exception {
        // The string is appended inside StandIns' state JSON after latency_ms:0, hence its leading
        // comma. It adds outlet d1 of family f1, here without the bssid that StandIns.LAMP_DEVICE
        // carries.
        standIns = new StandIns(",devices:[{device_id:'d1',family_id:'f1',mac:'AC:CF:23:00:00:01',nickname:'Lamp',product_id:3}]");
        BusProvider.getInstance().register(this);
        // setup() takes the activity through create, start and resume, so it is the screen in
        // front when the app's replies come back.
        screen = Robolectric.buildActivity(Screen.class).setup();
    }

    @After
    public void tearDown() {
        // The screen is destroyed and the subscription dropped before the servers stop, so bus
        // posts after this test no longer reach this instance.
        screen.pause().stop().destroy();
        BusProvider.getInstance().unregister(this);
        standIns.close();
    }

    @Test
    public void pluginReplyReachesTheBus() throws Exception {
        AppEngine.getInstance().getProtocolSendUtil().renameDevice("d1", "Desk lamp");
        // This reply is posted on the bus rather than given to the screen; await drives the main
        // looper until onJson has run.
        StandIns.await(() -> !onBus.isEmpty());
        assertEquals("rename_device", onBus.get(0).getString("cmd"));
        assertEquals("111", onBus.get(0).getString("status"));
        // The rename must also be stored by the cloud. Its first device is d1, the only one setUp
        // adds.
        JsonObject device = standIns.cloud.getState().getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals("Desk lamp", CloudServerAccess.str(device, "nickname"));
    }

    @Test
    public void appReplyReachesTheScreenInFront() throws Exception {
        AppEngine.getInstance().getProtocolSendUtil().sendFeedback("The lamp is great");
        // Feedback is answered to the screen with action 38, and the cloud then holds exactly one
        // feedback entry.
        StandIns.await(() -> !screen.get().replies.isEmpty());
        assertEquals(38, screen.get().replies.get(0)[0]);
        assertEquals("111", ((JSONObject) screen.get().replies.get(0)[1]).getString("status"));
        assertEquals(1, standIns.count("feedback"));
    }

    @Test
    public void aLoginElsewhereAnswers1002WithThatPhone() throws Exception {
        // Replaces Dad's code1 with a code the cloud does not hold for him. The reply must carry
        // 1002 and the phone_model Pixel from Dad's entry in StandIns' state.
        AppEngine.getInstance().getSetting().setAuthorCode("stale");
        AppEngine.getInstance().getProtocolSendUtil().getSysMsg(0);
        StandIns.await(() -> !screen.get().replies.isEmpty());
        JSONObject json = (JSONObject) screen.get().replies.get(0)[1];
        assertEquals("1002", json.getString("status"));
        assertEquals("Pixel", json.getString("phone_model"));
    }

    @Test
    public void aFailingOrAbsentServerStillAnswersTheCaller() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] statuses = { 500, 403 };
        failing.createContext("/", exchange -> {
            // A POST is answered 403 and any other method 500, both with no body (length -1), so
            // each of the next two requests meets an error status.
            exchange.sendResponseHeaders(statuses["POST".equals(exchange.getRequestMethod()) ? 1 : 0], -1);
            exchange.close();
        });
        failing.start();
        // Moves the app's server base from the CloudServer's URL, which StandIns set, to this
        // failing server.
        System.setProperty("djn.server", "http://127.0.0.1:" + failing.getAddress().getPort());
        AppEngine.getInstance().getProtocolSendUtil().getFeedback();
        // Each request adds exactly one reply, so waiting for 1, then 2, then 3 keeps the replies
        // apart and in order.
        StandIns.await(() -> screen.get().replies.size() == 1);
        AppEngine.getInstance().getProtocolSendUtil().addDynamic("Hello", "", null, 0, 0);
        StandIns.await(() -> screen.get().replies.size() == 2);
        // Stops with no grace delay, so the port is already closed for the third request.
        failing.stop(0);
        // the port is closed now: nothing answers
        AppEngine.getInstance().getProtocolSendUtil().getSysMsg(0);
        StandIns.await(() -> screen.get().replies.size() == 3);

        // getFeedback, addDynamic and getSysMsg each still get status 9999 under their own action
        // (39, 25, 54), whether the server sent an error or could not be reached.
        assertEquals(39, screen.get().replies.get(0)[0]);
        assertEquals("9999", ((JSONObject) screen.get().replies.get(0)[1]).getString("status"));
        assertEquals(25, screen.get().replies.get(1)[0]);
        assertEquals("9999", ((JSONObject) screen.get().replies.get(1)[1]).getString("status"));
        assertEquals(54, screen.get().replies.get(2)[0]);
        assertEquals("9999", ((JSONObject) screen.get().replies.get(2)[1]).getString("status"));
    }

    /** CloudServer.str is package-private. */
    static class CloudServerAccess {
        /**
         * A missing key makes get return null, and getAsString then throws NullPointerException.
         */
        static String str(JsonObject o, String key) {
            return o.get(key).getAsString();
        }
    }
}
