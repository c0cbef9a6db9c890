/*
 * Robolectric tests of the app's start. They cover a first launch through the update tip and the
 * SMS code login to home, a stored login reaching home with the device grid driven by the outlets
 * in standIns.outlets, the device page's state filter, and a stale author code sending the phone
 * back to login. setUp builds StandIns from the lamp device list with a second device added, and
 * clears the stored login fields. screens.home() is how the later tests reach HomeActivity, and
 * tearDown closes every screen opened through screens before closing standIns.
 */
package com.pd.djn.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.pd.djn.R;
import com.pd.engine.AppEngine;
import com.pd.standin.OutletSimulator;
import com.pd.testing.Screens;
import com.pd.testing.StandIns;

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
public class StartTest {

    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        // The replace puts a second device record before the "}]" of StandIns.LAMP_DEVICE, so
        // family f1 gets the lamp plus one named Heater on the same BSSID; that is why the grid
        // later holds two items. Without a "}]" in that string, nothing would be added.
        standIns = new StandIns(StandIns.LAMP_DEVICE.replace("}]", "},{device_id:'d2',family_id:'f1',"
                + "mac:'AC:CF:23:00:00:02',nickname:'Heater',bssid:'" + StandIns.BSSID + "',product_id:3}]"));
        // Emptying user id, author code and phone number keeps a login from an earlier test from
        // carrying over, so the first launch really goes through login.
        AppEngine.getInstance().getSetting().setUserId("");
        AppEngine.getInstance().getSetting().setAuthorCode("");
        AppEngine.getInstance().getSetting().setPhoneNum("");
    }

    /**
     * Initialised when the instance is built, before setUp runs, so every test's screens can be
     * closed in tearDown.
     */
    private final Screens screens = new Screens();

    @After
    public void tearDown() {
        screens.closeAll();
        standIns.close();
    }

    @Test
    public void firstLaunchGoesThroughTheTipAndTheLoginToHome() throws Exception {
        // The first LoadingActivity must hand over to UpdateTipActivity. Pressing OK there starts
        // a second LoadingActivity, which goes on to login because setUp cleared the stored login.
        LoadingActivity first = screens.open(Robolectric.buildActivity(LoadingActivity.class)).get();
        UpdateTipActivity tip = screens.next(first, UpdateTipActivity.class).get();
        tip.findViewById(R.id.btnOk).performClick();
        LoadingActivity loading = screens.next(tip, LoadingActivity.class).get();
        LoginByCodeActivity login = screens.next(loading, LoginByCodeActivity.class).get();

        ((EditText) login.findViewById(R.id.etPhone)).setText("13800000001");
        // Asking for a code makes a code available from SMSSDK.sentCode for country code 86 and
        // this number; assertNotNull checks that one was sent.
        login.findViewById(R.id.btnGetCode).performClick();
        String code = SMSSDK.sentCode("86", "13800000001");
        assertNotNull(code);
        ((EditText) login.findViewById(R.id.etCode)).setText(code.equals("1234") ? "4321" : "1234");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong code must end in the sms_code_error toast while the login screen stays open for
        // the retry below.
        StandIns.await(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.sms_code_error)));

        ((EditText) login.findViewById(R.id.etCode)).setText(code);
        login.findViewById(R.id.btnLogin).performClick();
        // The right code hands over to another LoadingActivity and then HomeActivity, after which
        // the setting holds user id "1" and StandIns.PHONE.
        LoadingActivity again = screens.next(login, LoadingActivity.class).get();
        HomeActivity home = screens.next(again, HomeActivity.class).get();
        assertEquals("1", AppEngine.getInstance().getSetting().getUserId());
        assertEquals(StandIns.PHONE, AppEngine.getInstance().getSetting().getPhoneNum());
        home.finish();
    }

    /** The device page's grid. */
    private static GridView grid(HomeActivity home) {
        Fragment devices = ReflectionHelpers.getField(home, "mDeviceFragment");
        return devices.getView() == null ? null : (GridView) devices.getView().findViewById(R.id.gridView);
    }

    /**
     * Gives the resource id the ImageView's drawable was created from, so assertions compare
     * against R.drawable constants.
     */
    private static int image(View item, int id) {
        return shadowOf(((ImageView) item.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aStoredLoginGoesHomeWithTheFamilysOutletsLive() throws Exception {
        // The lamp's ac flag set to true is what the grid later shows as device_state_on, while
        // the heater shows device_state_off.
        OutletSimulator.Outlet lamp = standIns.outlets.add(StandIns.LAMP, true);
        lamp.ac = true;
        standIns.outlets.add("AC:CF:23:00:00:02", true);
        HomeActivity home = screens.home();
        // The first visit to the device tab opens a help dialog, checked before the grid is read.
        home.findViewById(R.id.llDevice).performClick();
        // the first visit of the device page shows its help
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_help_device),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvHelp)).getText().toString());
        // The grid fills later than the click, so the wait covers the fragment view, its adapter
        // and both devices before any item is read.
        StandIns.await(() -> grid(home) != null && grid(home).getAdapter() != null && grid(home).getAdapter().getCount() == 2);
        // the outlets' states come in through the relay
        StandIns.await(() -> image(grid(home).getAdapter().getView(0, null, grid(home)), R.id.ivImg) == R.drawable.socket_online
                && image(grid(home).getAdapter().getView(1, null, grid(home)), R.id.ivImg) == R.drawable.socket_online);
        // getView with a null convertView builds a fresh row, so each read reflects the adapter's
        // current data.
        View first = grid(home).getAdapter().getView(0, null, grid(home));
        assertEquals("Lamp", ((TextView) first.findViewById(R.id.tvName)).getText().toString());
        assertEquals(R.drawable.device_state_on, image(first, R.id.ivOnOffImg));
        assertEquals(R.drawable.device_state_off, image(grid(home).getAdapter().getView(1, null, grid(home)), R.id.ivOnOffImg));

        // Turning the lamp's ac off must reach the first item's switch image with no user action.
        lamp.ac = false;
        StandIns.await(() -> image(grid(home).getAdapter().getView(0, null, grid(home)), R.id.ivOnOffImg) == R.drawable.device_state_off);

        home.finish();
    }

    /**
     * Joins the tvName of every grid item with single spaces; trim drops the last space, so two
     * items give "Lamp Heater" and an empty grid gives "".
     */
    private static String names(HomeActivity home) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid(home).getAdapter().getCount(); i++) {
            names.append(((TextView) grid(home).getAdapter().getView(i, null, grid(home)).findViewById(R.id.tvName)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void theDevicePageShowsTheOutletsInTheStateChosen() throws Exception {
        OutletSimulator.Outlet lamp = standIns.outlets.add(StandIns.LAMP, true);
        OutletSimulator.Outlet heater = standIns.outlets.add("AC:CF:23:00:00:02", true);
        // The heater starts offline and the lamp online, so the online and offline filters give
        // different lists.
        heater.online = false;
        HomeActivity home = screens.home();
        home.findViewById(R.id.llDevice).performClick();
        // Waits for the lamp to show online, so the online filter has an item to keep.
        StandIns.await(() -> grid(home) != null && image(grid(home).getAdapter().getView(0, null, grid(home)), R.id.ivImg) == R.drawable.socket_online);
        Fragment devices = ReflectionHelpers.getField(home, "mDeviceFragment");
        TextView title = (TextView) devices.getView().findViewById(R.id.tvTitle);
        View hint = devices.getView().findViewById(R.id.tvNoDevice);

        // the page's title opens the state filter
        title.performClick();
        // The filter is the PopupWindow in the fragment's mHandleDeviceTypePopupWindow field, read
        // after the title click.
        PopupWindow filter = ReflectionHelpers.getField(devices, "mHandleDeviceTypePopupWindow");
        // Choosing the online row sets the title to my_zx and leaves only the lamp.
        filter.getContentView().findViewById(R.id.llOnLineDevice).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.my_zx), title.getText().toString());
        StandIns.await(() -> "Lamp".equals(names(home)));
        // Tapping the lamp's row starts a screen carrying its MAC in the deviceMac extra.
        grid(home).getAdapter().getView(0, null, grid(home)).findViewById(R.id.rlItem).performClick();
        assertEquals(StandIns.LAMP, shadowOf(home).getNextStartedActivity().getStringExtra("deviceMac"));
        // the lamp loses power
        lamp.online = false;
        // With the online filter still chosen, the lamp going offline empties the grid and shows
        // the tvNoDevice hint.
        StandIns.await(() -> grid(home).getAdapter().getCount() == 0 && hint.getVisibility() == View.VISIBLE);

        // Now both outlets are offline, so the offline filter lists both in adapter order and the
        // all filter shows both as well.
        filter.getContentView().findViewById(R.id.llOffLineDevice).performClick();
        assertEquals("Lamp Heater", names(home));
        filter.getContentView().findViewById(R.id.llAllDevice).performClick();
        assertEquals(2, grid(home).getAdapter().getCount());

        // Both outlets coming online while the offline filter is chosen must empty the grid, so
        // the filter is applied again as states change, not only when a row is picked.
        filter.getContentView().findViewById(R.id.llOffLineDevice).performClick();
        lamp.online = true;
        heater.online = true;
        StandIns.await(() -> grid(home).getAdapter().getCount() == 0 && hint.getVisibility() == View.VISIBLE);
        home.finish();
    }

    @Test
    public void aLoginOnAnotherPhoneSendsThisOneBackToLogin() throws Exception {
        HomeActivity home = screens.home();
        standIns.cloud.getState();
        // the same account logs in elsewhere: this phone's author code is stale
        AppEngine.getInstance().getSetting().setAuthorCode("stale");
        // A request sent with the stale code, here getNews, must make home start
        // LoginByCodeActivity and leave the stored phone number empty.
        AppEngine.getInstance().getProtocolSendUtil().getNews(0, 8);
        screens.next(home, LoginByCodeActivity.class);
        assertEquals("", AppEngine.getInstance().getSetting().getPhoneNum());
    }
}
