/*
 * Reaches the settings screen the way a user does, by opening the control screen and tapping its
 * settings button, then checks renaming, locking, the click-sound setting and deletion. Results
 * travel back by hand: Robolectric records the settings result but does not deliver it, so the
 * tests pass it to the control screen through receiveResult. The order matters: the control screen
 * is paused while settings run and resumed before it is used again.
 */
package com.pd.cow_outletplugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.TextView;

import com.pd.R;
import com.pd.engine.AppEngine;
import com.pd.standin.OutletSimulator;
import com.pd.testing.StandIns;
import com.pd.widget.HAlertDialog;
import com.pd.widget.ModifyNameAlertDialog;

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
public class DeviceSetActivityTest {

    private StandIns standIns;
    private OutletSimulator.Outlet lamp;
    private ActivityController<DeviceControlActivity> control;
    private ActivityController<DeviceSetActivity> settings;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns(StandIns.LAMP_DEVICE);
        standIns.relayKnown();
        lamp = standIns.outlets.add(StandIns.LAMP, true);
        StandIns.wifi("\"HomeWifi\"", StandIns.BSSID);
        control = Robolectric.buildActivity(DeviceControlActivity.class, standIns.control(StandIns.BSSID, "127.0.0.1")).setup();
        // settings open once the outlet's version is known
        StandIns.await(() -> ReflectionHelpers.getField(control.get(), "version") != null);
        control.get().findViewById(R.id.ivRight).performClick();
        // Settings are started for a result, so their result intent can be handed back to the
        // control screen.
        Intent started = shadowOf(control.get()).getNextStartedActivityForResult().intent;
        assertEquals(DeviceSetActivity.class.getName(), started.getComponent().getClassName());
        // The control screen is paused while settings are in front, as it would be on a device.
        control.pause();
        settings = Robolectric.buildActivity(DeviceSetActivity.class, started).setup();
    }

    @After
    public void tearDown() {
        settings.pause().stop().destroy();
        // Control was paused in setUp, so only stop and destroy remain.
        control.stop().destroy();
        standIns.close();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void rename(String name) {
        settings.get().findViewById(R.id.rlRenameDevice).performClick();
        ModifyNameAlertDialog dialog = (ModifyNameAlertDialog) ShadowDialog.getLatestDialog();
        dialog.setNickName(name);
        dialog.findViewById(R.id.btnRight).performClick();
    }

    private String cloudName() {
        // Reads the nickname of the first device in the cloud state; these tests register only
        // one.
        return standIns.cloud.getState().getAsJsonArray("devices").get(0).getAsJsonObject().get("nickname").getAsString();
    }

    @Test
    public void renameLockAndSound() throws Exception {
        DeviceSetActivity screen = settings.get();
        assertEquals(text(R.string.device_mac) + StandIns.LAMP, ((TextView) screen.findViewById(R.id.tvMac)).getText());
        assertEquals(text(R.string.device_firmware_ver) + "3.1", ((TextView) screen.findViewById(R.id.tvVersion)).getText());

        // An empty name is not sent, so the cloud keeps "Lamp".
        rename("");
        assertEquals("Lamp", cloudName());
        rename("Desk lamp");
        StandIns.await(() -> "Desk lamp".equals(cloudName()));

        screen.findViewById(R.id.rlLockDeviceBtn).performClick();
        // Locking sets the outlet's owner to this phone's number; the second click unlocks it and
        // clears the owner.
        StandIns.await(() -> AppEngine.getInstance().getPhoneNum().equals(lamp.owner));
        StandIns.await(() -> ShadowToast.showedToast(text(R.string.device_bind_succ)));
        screen.findViewById(R.id.rlLockDeviceBtn).performClick();
        StandIns.await(() -> ShadowToast.showedToast(text(R.string.device_unbind_succ)));
        assertNull(lamp.owner);

        screen.findViewById(R.id.rlDuang).performClick();
        // The click flips the sound setting, which starts on.
        assertFalse(AppEngine.getInstance().getSetting().getIsDuang());

        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
        // Delivers the settings result to the control screen, whose title then shows the new name.
        shadowOf(control.get()).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("Desk lamp", ((TextView) control.get().findViewById(R.id.tvTitle)).getText());

        // back on the control screen, switching is silent now
        control.resume();
        // Read after resume, so the check sees the sound pool the resumed screen uses.
        SoundPool duang = ReflectionHelpers.getField(control.get(), "duang");
        control.get().findViewById(R.id.ivOnOff).performClick();
        StandIns.await(() -> lamp.ac);
        assertFalse(shadowOf(duang).wasResourcePlayed(R.raw.duang));
    }

    @Test
    public void deletingAnOnlineOutletResetsIt() throws Exception {
        // An outlet owned by this phone and pointed at a server counts as online, so the dialog
        // shows the online deletion warning.
        lamp.owner = AppEngine.getInstance().getPhoneNum();
        lamp.serverIp = "127.0.0.1";
        settings.get().findViewById(R.id.rlDeviceDel).performClick();
        HAlertDialog dialog = (HAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.device_online_del_tip), ((TextView) dialog.findViewById(R.id.tvContent)).getText());
        dialog.findViewById(R.id.btnRight).performClick();
        StandIns.await(() -> settings.get().isFinishing());

        // Confirming resets the outlet's owner and server, removes it from the cloud and returns
        // isDelete.
        assertNull(lamp.owner);
        assertNull(lamp.serverIp);
        assertEquals(0, standIns.count("devices"));
        Intent result = shadowOf(settings.get()).getResultIntent();
        assertTrue(result.getBooleanExtra("isDelete", false));
        shadowOf(control.get()).receiveResult(settings.getIntent(), Activity.RESULT_OK, result);
        // With isDelete set, the control screen closes too.
        assertTrue(control.get().isFinishing());
    }
}
