/*
 * Opens the outlet control screen through Robolectric with a simulated outlet and checks
 * switching, locking, offline display and firmware upgrade. open sets the phone's Wi-Fi before the
 * screen is built, because the control intent and the phone's BSSID together lead the screen
 * either to the outlet on the local network or through the relay. Results are read both from the
 * outlet's state and from the screen: drawables, tip texts, toasts, dialogs and the result intent
 * left on back.
 */
package com.pd.cow_outletplugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pd.R;
import com.pd.daos.PluginDBManager;
import com.pd.engine.AppEngine;
import com.pd.model.PluginModel;
import com.pd.standin.OutletSimulator;
import com.pd.testing.StandIns;
import com.pd.widget.UpdateRomDialog;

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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {

    private StandIns standIns;
    private OutletSimulator.Outlet lamp;
    private ActivityController<DeviceControlActivity> controller;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns(StandIns.LAMP_DEVICE);
        standIns.relayKnown();
        lamp = standIns.outlets.add(StandIns.LAMP, true);
    }

    @After
    public void tearDown() {
        // Null when a test failed before open ran.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        standIns.close();
    }

    /**
     * Which path is used follows from the phone's BSSID and the intent: a matching BSSID with an
     * IP is used for the local-network test, a different BSSID with no IP for the relay test.
     */
    private DeviceControlActivity open(String phoneBssid, Intent intent) throws Exception {
        StandIns.wifi("\"HomeWifi\"", phoneBssid);
        controller = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        return controller.get();
    }

    private static int imageOf(DeviceControlActivity screen, int id) {
        // Compares drawables by the resource id they were created from, since the image views
        // carry no other marker.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void switchesOnTheLan() throws Exception {
        DeviceControlActivity screen = open(StandIns.BSSID, standIns.control(StandIns.BSSID, "127.0.0.1"));
        screen.findViewById(R.id.ivOnOff).performClick();
        StandIns.await(() -> imageOf(screen, R.id.ivOnOff) == R.drawable.outlet_on);
        assertTrue(lamp.ac);
        // The sound pool is private, so it is read by reflection to check the click sound played.
        SoundPool duang = ReflectionHelpers.getField(screen, "duang");
        assertTrue(shadowOf(duang).wasResourcePlayed(R.raw.duang));

        screen.findViewById(R.id.ivUSBOnOff).performClick();
        StandIns.await(() -> imageOf(screen, R.id.ivUSBOnOff) == R.drawable.usb_on);
        assertTrue(lamp.usb);
        // Once USB is on, its tip offers to turn it off.
        assertEquals(text(R.string.device_click_off), ((TextView) screen.findViewById(R.id.tvUSBTipOpen)).getText());
        // each switch is reported to the family's feed
        StandIns.await(() -> standIns.count("news") == 2);

        // Back leaves RESULT_OK with the current switch, online and nickname state for the screen
        // that opened it.
        screen.onBackPressed();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(result.getBooleanExtra("deviceAC", false));
        assertTrue(result.getBooleanExtra("deviceUSB", false));
        assertTrue(result.getBooleanExtra("deviceIsonline", false));
        assertEquals("Lamp", result.getStringExtra("deviceNickname"));
    }

    @Test
    public void switchesThroughTheRelay() throws Exception {
        // The outlet starts on, so the screen must first read and show that state before the click
        // turns it off.
        lamp.ac = true;
        DeviceControlActivity screen = open("66:55:44:33:22:11", standIns.control(StandIns.BSSID, null));
        StandIns.await(() -> imageOf(screen, R.id.ivOnOff) == R.drawable.outlet_on);
        screen.findViewById(R.id.ivOnOff).performClick();
        StandIns.await(() -> imageOf(screen, R.id.ivOnOff) == R.drawable.outlet_off);
        assertFalse(lamp.ac);
    }

    @Test
    public void anOutletLockedByAnotherPhoneRefuses() throws Exception {
        // An owner that is not this phone locks the outlet: the screen names that phone, and a
        // click only gives the no_do toast.
        lamp.owner = "8613800000099";
        DeviceControlActivity screen = open(StandIns.BSSID, standIns.control(StandIns.BSSID, "127.0.0.1"));
        StandIns.await(() -> ((TextView) screen.findViewById(R.id.tvBind)).getText().toString()
                .startsWith("Locked by phone 8613800000099:"));
        screen.findViewById(R.id.ivOnOff).performClick();
        assertEquals(text(R.string.no_do), ShadowToast.getTextOfLatestToast());
        assertFalse(lamp.ac);
    }

    @Test
    public void anOfflineOutletShowsOffline() throws Exception {
        lamp.online = false;
        Intent intent = standIns.control(StandIns.BSSID, "127.0.0.1");
        // The intent already marks the outlet offline, so the switch stays disabled and the tip
        // shows error_offline.
        intent.putExtra("deviceIsonline", false);
        DeviceControlActivity screen = open(StandIns.BSSID, intent);
        StandIns.await(() -> text(R.string.error_offline).equals(((TextView) screen.findViewById(R.id.tvTipOpen)).getText().toString()));
        assertFalse(screen.findViewById(R.id.ivOnOff).isEnabled());
    }

    @Test
    public void newerFirmwareIsOfferedAndInstalled() throws Exception {
        // A plugin record offering firmware 3.2, with its download on the cloud server, is stored
        // before the screen opens, so the screen offers the upgrade.
        PluginDBManager.getInstance(RuntimeEnvironment.getApplication()).insertEntity(new Gson().fromJson(
                "{plugin_entrance:'com.pd.cowoutletplugin',nns_firmware_info:[{firmware_ver:'3.2',firmware_url:'"
                        + standIns.cloud.getBaseUrl() + "/firmware/3.2'}]}", PluginModel.class));
        DeviceControlActivity screen = open(StandIns.BSSID, standIns.control(StandIns.BSSID, "127.0.0.1"));
        StandIns.await(() -> ShadowDialog.getLatestDialog() instanceof UpdateRomDialog);
        UpdateRomDialog dialog = (UpdateRomDialog) ShadowDialog.getLatestDialog();
        // The right button starts the upgrade; the message then changes to
        // device_updating_success.
        dialog.findViewById(R.id.btnRight).performClick();
        StandIns.await(() -> text(R.string.device_updating_success)
                .equals(((TextView) dialog.findViewById(R.id.tvContent)).getText().toString()));
        assertTrue(lamp.version.startsWith("3.2 "));
        // The first command the outlet received carries the phone number as its source MAC.
        assertEquals(AppEngine.getInstance().getPhoneNum(), lamp.received.get(0).getSrcMac());
    }
}
