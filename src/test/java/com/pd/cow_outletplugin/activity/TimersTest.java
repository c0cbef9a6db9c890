/*
 * Runs the timer list and the timer editor through Robolectric against a simulated outlet and
 * checks each timer both in the outlet's stored commands and in the list rows. setUp opens the
 * list as if from the control screen's rlClock1 entry and waits until the add button is enabled.
 * addTimer and openSet build the editor from the intent the list started, pick sets a time with
 * the editor's own TimePicker, and save waits for the editor to finish. reread then pauses and
 * resumes the list and waits again, so the rows match the outlet. The main test adds, lists,
 * switches, edits and deletes timers in order, and each step depends on the ones before.
 */
package com.pd.cow_outletplugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pd.R;
import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.protocol.CmdSetTimer;
import com.pd.standin.OutletSimulator;
import com.pd.testing.StandIns;
import com.pd.widget.HAlertDialog;

import java.util.Calendar;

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

/** DeviceClockListActivity and DeviceClockSetActivity against a stand-in outlet. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    private StandIns standIns;
    private OutletSimulator.Outlet lamp;
    private ActivityController<DeviceClockListActivity> list;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns(StandIns.LAMP_DEVICE);
        standIns.relayKnown();
        lamp = standIns.outlets.add(StandIns.LAMP, true);
        list = Robolectric.buildActivity(DeviceClockListActivity.class, standIns.startedFromControl(R.id.rlClock1)).setup();
        // The add button is only enabled once the list has loaded the timers, so later steps start
        // from a loaded list.
        StandIns.await(() -> list.get().findViewById(R.id.ivAddClock).isEnabled());
    }

    @After
    public void tearDown() {
        list.pause().stop().destroy();
        standIns.close();
    }

    private ActivityController<DeviceClockSetActivity> openSet(Intent intent) {
        return Robolectric.buildActivity(DeviceClockSetActivity.class, intent).setup();
    }

    private ActivityController<DeviceClockSetActivity> addTimer() {
        list.get().findViewById(R.id.ivAddClock).performClick();
        // Robolectric only records the intent, so the editor is built from it here.
        return openSet(shadowOf(list.get()).getNextStartedActivity());
    }

    /**
     * The row click opens the picker on the editor itself; btn_ok copies the picked time to that
     * row.
     */
    private static void pick(DeviceClockSetActivity set, int row, int hour, int minute) {
        set.findViewById(row).performClick();
        TimePicker picker = (TimePicker) set.findViewById(R.id.timepicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        // Without this click the picked time is not applied.
        set.findViewById(R.id.btn_ok).performClick();
    }

    private void save(ActivityController<DeviceClockSetActivity> set) throws Exception {
        set.get().findViewById(R.id.tv_save).performClick();
        // Saving waits for the outlet's reply before the editor finishes.
        StandIns.await(() -> set.get().isFinishing());
        set.pause().stop().destroy();
    }

    private ListView rows() {
        return (ListView) list.get().findViewById(R.id.load_more_small_image_list_view);
    }

    private View row(int position) {
        return rows().getAdapter().getView(position, null, rows());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void reread() throws Exception {
        list.pause().resume();
        // Resuming leads the list to read again; the wait ends once the add button is enabled.
        StandIns.await(() -> list.get().findViewById(R.id.ivAddClock).isEnabled());
    }

    @Test
    public void timersAreAddedListedSwitchedEditedAndDeleted() throws Exception {
        // With no timers the rlNodata view is shown.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.rlNodata).getVisibility());

        // AC, on at 07:30 on Mondays and Fridays
        ActivityController<DeviceClockSetActivity> set = addTimer();
        pick(set.get(), R.id.rl_open, 7, 30);
        // Turning the close side off leaves only the switch-on time.
        set.get().findViewById(R.id.ivClose).performClick();
        ((CheckBox) set.get().findViewById(R.id.week_2)).setChecked(true);
        ((CheckBox) set.get().findViewById(R.id.week_6)).setChecked(true);
        // week_2 and week_6 are Monday and Friday, as the row text "Mon Fri " shows below.
        save(set);

        // USB, off once at the hour gone by (so tomorrow), set with the picker's "-"
        set = addTimer();
        // The open side is turned off, and ivClock is clicked before the close time is picked.
        set.get().findViewById(R.id.ivOpen).performClick();
        set.get().findViewById(R.id.ivClock).performClick();
        set.get().findViewById(R.id.rl_close).performClick();
        TimePicker picker = (TimePicker) set.get().findViewById(R.id.timepicker);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(0);
        // The hour spinner's decrement button is found by the platform's internal ids, so the
        // picker's own "-" is pressed.
        Resources system = Resources.getSystem();
        picker.findViewById(system.getIdentifier("hour", "id", "android"))
                .findViewById(system.getIdentifier("decrement", "id", "android")).performClick();
        set.get().findViewById(R.id.btn_ok).performClick();
        save(set);
        // Pressing "-" from the current hour wraps below zero: from 14 it gives 13:00, and from 0
        // it gives 23:00, hence (hour + 23) % 24.
        String once = String.format("%02d:00", (hour + 23) % 24);

        assertEquals(2, lamp.timers.size());
        CmdSetTimer weekly = lamp.timers.get(0);
        // onoff 1 is the AC timer and 2 the USB timer, matching the row labels checked after
        // reread.
        assertEquals(1, weekly.getOnoff());
        // Monday and Friday give the week mask 0x11, bits 0 and 4: 1 + 16 = 17.
        assertEquals(0x11, weekly.getWeek());
        // The close side was turned off, so no close time is stored.
        assertEquals(0, weekly.getClose());
        Calendar open = Calendar.getInstance();
        open.setTimeInMillis(weekly.getOpen());
        assertEquals(7, open.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, open.get(Calendar.MINUTE));
        assertEquals(2, lamp.timers.get(1).getOnoff());

        reread();
        assertEquals(View.GONE, list.get().findViewById(R.id.rlNodata).getVisibility());
        View first = row(0);
        assertEquals(string(R.string.device_open), text(first, R.id.tvClockStartStatus));
        assertEquals("07:30", text(first, R.id.tvClockStart));
        assertEquals("Mon Fri ", text(first, R.id.tvClockCycle));
        assertEquals(string(R.string.device_typename_socket), text(first, R.id.tvAc));
        View second = row(1);
        assertEquals(string(R.string.device_close), text(second, R.id.tvClockStartStatus));
        assertEquals(once, text(second, R.id.tvClockStart));
        assertEquals("USB", text(second, R.id.tvAc));
        // the day on which it fires (today only when the hour gone by is yesterday's 23:00)
        assertEquals(string(hour == 0 ? R.string.today : R.string.tomorrow), text(second, R.id.tvClockCycle));

        // the one-shot one moved to 23:59, later today (but at 23:59 itself)
        rows().performItemClick(second, 1, 1);
        // The row click starts the editor for the one-shot timer, which is built from that intent.
        set = openSet(shadowOf(list.get()).getNextStartedActivity());
        pick(set.get(), R.id.rl_close, 23, 59);
        save(set);
        Calendar close = Calendar.getInstance();
        close.setTimeInMillis(lamp.timers.get(1).getClose());
        // Whether 23:59 is still today is read from the stored close time, since the test can run
        // at 23:59 itself.
        boolean today = close.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        reread();
        second = row(1);
        assertEquals("23:59", text(second, R.id.tvClockStart));
        assertEquals(string(today ? R.string.today : R.string.tomorrow), text(second, R.id.tvClockCycle));

        // switch the weekly one off
        first.findViewById(R.id.ivClose).performClick();
        // The row's switch sets the weekly timer's use flag to 0 on the outlet.
        StandIns.await(() -> lamp.timers.get(0).getUse() == 0);

        // delete the one-shot one
        rows().getOnItemLongClickListener().onItemLongClick(rows(), second, 1, 1);
        ((HAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnRight).performClick();
        // Confirming the dialog deletes the one-shot timer, so only the AC timer stays.
        StandIns.await(() -> lamp.timers.size() == 1);
        assertEquals(1, lamp.timers.get(0).getOnoff());

        // edit the weekly one: it keeps its index
        StandIns.await(() -> rows().getAdapter().getCount() == 1);
        // Saved before the edit, to prove that editing changes the timer in place instead of
        // adding one.
        byte index = lamp.timers.get(0).getIndex();
        rows().performItemClick(row(0), 0, 0);
        set = openSet(shadowOf(list.get()).getNextStartedActivity());
        // The editor opens with the stored weekdays already checked.
        assertTrue(((CheckBox) set.get().findViewById(R.id.week_2)).isChecked());
        pick(set.get(), R.id.rl_open, 8, 15);
        save(set);
        assertEquals(1, lamp.timers.size());
        // After the edit there is still one timer, with the same index and the new hour.
        assertEquals(index, lamp.timers.get(0).getIndex());
        open.setTimeInMillis(lamp.timers.get(0).getOpen());
        assertEquals(8, open.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void aRefusalWithoutCodeIsNoSuccess() throws Exception {
        ActivityController<DeviceClockSetActivity> set = addTimer();
        // A timeout for another outlet followed by a refusal without a code must give the generic
        // error toast and no success, and the editor must stay open.
        StandIns.otherTimeoutThenRefusal(Cmd.timer);
        assertTrue(ShadowToast.showedToast(string(R.string.http_error_unknow)));
        assertFalse(ShadowToast.showedToast(string(R.string.action_succ)));
        assertFalse(set.get().isFinishing());
        set.pause().stop().destroy();
    }

    @Test
    public void aTimerWithBothSidesOffIsRefused() throws Exception {
        ActivityController<DeviceClockSetActivity> set = addTimer();
        // With both the open and the close side turned off there is nothing to switch, so saving
        // must be refused locally.
        set.get().findViewById(R.id.ivOpen).performClick();
        set.get().findViewById(R.id.ivClose).performClick();
        int before = lamp.received.size();
        set.get().findViewById(R.id.tv_save).performClick();
        assertEquals(string(R.string.clock_error), ShadowToast.getTextOfLatestToast());
        // The pause gives any send time to reach the outlet, since a wait cannot show that nothing
        // arrived.
        Thread.sleep(500);
        assertEquals(before, lamp.received.size());
        set.pause().stop().destroy();
    }
}
