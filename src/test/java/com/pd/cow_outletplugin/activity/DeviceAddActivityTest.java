/*
 * Walks the add-device wizard through Robolectric: from Wi-Fi detection, through sending the SSID
 * and password to simulated outlets, to the list of found outlets and their registration with the
 * cloud. setUp reports a connected Wi-Fi with a known BSSID before the screen is built, because
 * the first step checks it. searchFor advances the steps and waits for a given number of outlets
 * in the result list, and row looks one up by MAC. The tests then check what the outlets received
 * and what the cloud state holds.
 */
package com.pd.cow_outletplugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.pd.R;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.standin.OutletSimulator;
import com.pd.testing.StandIns;
import com.pd.widget.ModifyNameAlertDialog;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceAddActivityTest {

    /**
     * The phone's access point; every device registered through the wizard must carry it in the
     * cloud.
     */
    private static final String BSSID = "11:22:33:44:55:66";
    private StandIns standIns;
    private ActivityController<DeviceAddActivity> controller;
    private DeviceAddActivity screen;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns("");
        standIns.relayKnown();
        // The SSID carries quotes, as Android's WifiInfo reports it; the screen shows it without
        // them.
        StandIns.wifi("\"HomeWifi\"", BSSID);
        controller = Robolectric.buildActivity(DeviceAddActivity.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        standIns.close();
    }

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private ListView list() {
        return (ListView) screen.findViewById(R.id.listView);
    }

    /** Steps 1 to 3: the outlets get the Wi-Fi by ESP-Touch and show up in step 4. */
    private void searchFor(int outlets, String ssid) throws Exception {
        screen.findViewById(R.id.btn_start).performClick();
        // Start only advances to step two when the phone's Wi-Fi passes the check.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.step_second).getVisibility());
        assertEquals("HomeWifi", ((EditText) screen.findViewById(R.id.tvSsid)).getText().toString());
        ((EditText) screen.findViewById(R.id.tvSsid)).setText(ssid);
        ((EditText) screen.findViewById(R.id.sspwd)).setText("secret");
        screen.findViewById(R.id.btn_add_device).performClick();
        // Step four and the full outlet count appear asynchronously, so the wait needs both.
        StandIns.await(() -> screen.findViewById(R.id.step_four).getVisibility() == View.VISIBLE
                && list().getAdapter().getCount() == outlets);
    }

    /**
     * Scan results hold the MAC without colons: an outlet added as AC:CF:23:00:00:01 is listed as
     * ACCF23000001.
     */
    private View row(String mac) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (((DeviceScanResult) list().getAdapter().getItem(i)).getMac().equals(mac)) {
                return list().getAdapter().getView(i, null, list());
            }
        }
        // A missing MAC fails the test instead of returning null.
        throw new AssertionError(mac + " is not listed");
    }

    @Test
    public void twoOutletsJoinTheFamily() throws Exception {
        OutletSimulator.Outlet lamp = standIns.outlets.add("AC:CF:23:00:00:01", false);
        OutletSimulator.Outlet heater = standIns.outlets.add("AC:CF:23:00:00:02", false);
        // The typed SSID differs from the connected one, which shows the outlets get the edited
        // text.
        searchFor(2, "HomeWifi-5G");
        assertEquals("HomeWifi-5G", lamp.ssid);
        assertEquals("secret", heater.password);

        // The test button switches the outlet's AC output on, which the wait below observes.
        row("ACCF23000001").findViewById(R.id.btnTest).performClick();
        StandIns.await(() -> lamp.ac);

        row("ACCF23000001").findViewById(R.id.ibSetName).performClick();
        ModifyNameAlertDialog dialog = (ModifyNameAlertDialog) ShadowDialog.getLatestDialog();
        dialog.setNickName("Desk lamp");
        dialog.findViewById(R.id.btnRight).performClick();

        // OK registers every listed outlet; the screen finishes only after that completes.
        screen.findViewById(R.id.btn_ok).performClick();
        StandIns.await(() -> screen.isFinishing());

        assertTrue(ShadowToast.showedToast(text(R.string.add_device_success)));
        for (OutletSimulator.Outlet outlet : new OutletSimulator.Outlet[] { lamp, heater }) {
            // Registration points each outlet at the relay on the loopback address and the relay's
            // port.
            assertEquals("127.0.0.1", outlet.serverIp);
            assertEquals(standIns.outlets.getRelayPort(), outlet.serverPort);
        }
        JsonArray devices = standIns.cloud.getState().getAsJsonArray("devices");
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < devices.size(); i++) {
            names.add(devices.get(i).getAsJsonObject().get("nickname").getAsString());
            assertEquals(BSSID, devices.get(i).getAsJsonObject().get("bssid").getAsString());
        }
        assertEquals(2, devices.size());
        assertTrue(names.contains("Desk lamp"));
    }

    @Test
    public void wrongStepsShowTheirMessages() throws Exception {
        // With no Wi-Fi at all, start only shows add_device_tip2.
        StandIns.wifi(null, null);
        screen.findViewById(R.id.btn_start).performClick();
        assertEquals(text(R.string.add_device_tip2), ShadowToast.getTextOfLatestToast());

        StandIns.wifi("\"HomeWifi\"", "00:00:00:00:00:00");
        screen.findViewById(R.id.btn_start).performClick();
        // This BSSID is refused with wifi_denied, and the wizard stays on step one.
        assertEquals(text(R.string.wifi_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.step_second).getVisibility());

        StandIns.wifi("\"HomeWifi\"", BSSID);
        OutletSimulator.Outlet silent = standIns.outlets.add("AC:CF:23:00:00:03", false);
        searchFor(1, "HomeWifi");
        // The outlet drops off after it was found, so OK reports device_off1 and registers
        // nothing.
        silent.online = false;
        screen.findViewById(R.id.btn_ok).performClick();
        StandIns.await(() -> ShadowToast.showedToast(text(R.string.device_off1)));
        assertEquals(0, standIns.count("devices"));
    }
}
