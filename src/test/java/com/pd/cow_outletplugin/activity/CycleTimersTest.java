/*
 * Drives the cycle-timer list and its editor through Robolectric against a simulated outlet, and
 * checks both what the outlet stores and what the list rows show. setUp starts the list as if it
 * were opened from the control screen's rlClock2 entry and waits until both rows are loaded. The
 * helpers chain in a fixed order: edit opens the editor for a row, duration sets a time in
 * HourAndMinuteDialog, and save waits for the editor to finish and then pauses and resumes the
 * list so it can show the saved values.
 */
package com.pd.cow_outletplugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pd.R;
import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.protocol.CmdCycleTimerEntity;
import com.pd.standin.OutletSimulator;
import com.pd.testing.StandIns;
import com.pd.widget.HourAndMinuteDialog;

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

/** DeviceCycleClockListActivity, CycleClockActivity and HourAndMinuteDialog against a stand-in outlet. */
@RunWith(RobolectricTestRunner.class)
public class CycleTimersTest {

    private StandIns standIns;
    /**
     * The outlet's cycles array is indexed like the list rows: 0 is the AC cycle and 1 the USB
     * cycle, as the row labels checked later show.
     */
    private OutletSimulator.Outlet lamp;
    private ActivityController<DeviceCycleClockListActivity> list;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns(StandIns.LAMP_DEVICE);
        standIns.relayKnown();
        lamp = standIns.outlets.add(StandIns.LAMP, true);
        list = Robolectric.buildActivity(DeviceCycleClockListActivity.class, standIns.startedFromControl(R.id.rlClock2)).setup();
        // The tests index rows 0 and 1 directly, so setup blocks until the adapter holds both.
        StandIns.await(() -> rows().getAdapter().getCount() == 2);
    }

    @After
    public void tearDown() {
        // The list is torn down before StandIns is closed, so it stops while its connections are
        // still open.
        list.pause().stop().destroy();
        standIns.close();
    }

    private ListView rows() {
        return (ListView) list.get().findViewById(R.id.load_more_small_image_list_view);
    }

    private View row(int position) {
        // Each call builds a new view with a null convertView, so a row taken earlier keeps its
        // old values; callers fetch the row again after every change.
        return rows().getAdapter().getView(position, null, rows());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private ActivityController<CycleClockActivity> edit(int position) {
        // Robolectric records the started intent but does not launch it, so the editor is built
        // from getNextStartedActivity.
        rows().performItemClick(row(position), position, position);
        return Robolectric.buildActivity(CycleClockActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
    }

    private static HourAndMinuteDialog duration(CycleClockActivity screen, int row, int hour, int minute) {
        screen.findViewById(row).performClick();
        // Relies on the row click opening the dialog synchronously, so the latest dialog is the
        // new one.
        HourAndMinuteDialog dialog = (HourAndMinuteDialog) ShadowDialog.getLatestDialog();
        dialog.setHour(hour);
        dialog.setMinute(minute);
        return dialog;
    }

    private void save(ActivityController<CycleClockActivity> editor) throws Exception {
        editor.get().findViewById(R.id.tvSave).performClick();
        // Saving waits for the outlet's reply, so the editor finishes later; after that the list
        // is paused and resumed to pass through onResume again.
        StandIns.await(() -> editor.get().isFinishing());
        editor.pause().stop().destroy();
        list.pause().resume();
    }

    private void switchRow(int position, int use) throws Exception {
        row(position).findViewById(R.id.tvSwitch).performClick();
        // Two waits: the outlet updates first, and the list row only matches once the list has
        // read the new state back.
        StandIns.await(() -> lamp.cycles[position].getUse() == use);
        StandIns.await(() -> rows().getAdapter().getCount() == 2
                && ((CmdCycleTimerEntity) rows().getAdapter().getItem(position)).getUse() == use);
    }

    @Test
    public void cyclesAreSetReadBackAndSwitched() throws Exception {
        ActivityController<CycleClockActivity> editor = edit(0);
        // An editor opened from row 0 is labelled as the AC cycle.
        assertEquals(string(R.string.device_ac), text(editor.get().getWindow().getDecorView(), R.id.tvSwitch));
        HourAndMinuteDialog on = duration(editor.get(), R.id.llOpen, 1, 30);
        // on for 1 h 30 min: then it switches off
        assertEquals(string(R.string.cycle_countdown_offss, 1, 30), ((TextView) on.findViewById(R.id.tvTime)).getText().toString());
        on.findViewById(R.id.btnOk).performClick();
        HourAndMinuteDialog off = duration(editor.get(), R.id.llClose, 0, 45);
        assertEquals(string(R.string.cycle_countdown_on, 45), ((TextView) off.findViewById(R.id.tvTime)).getText().toString());
        off.findViewById(R.id.btnOk).performClick();
        Editable count = ((EditText) editor.get().findViewById(R.id.etCycleNum)).getText();
        count.replace(0, count.length(), "3");
        save(editor);
        // Durations reach the outlet in seconds: 1 h 30 min is 90 × 60 = 5400 and 45 min is 45 ×
        // 60 = 2700.
        assertEquals(5400, lamp.cycles[0].getOpenToCloseTime());
        assertEquals(2700, lamp.cycles[0].getCloseToOpenTime());
        assertEquals(3, lamp.cycles[0].getCount());

        editor = edit(1);
        duration(editor.get(), R.id.llOpen, 0, 10).findViewById(R.id.btnOk).performClick();
        duration(editor.get(), R.id.llClose, 0, 5).findViewById(R.id.btnOk).performClick();
        editor.get().findViewById(R.id.tvCycleInfinite).performClick();
        save(editor);
        // Masking with 0xFF reads the count as unsigned, so a byte holding -1 compares as 255.
        assertEquals(255, lamp.cycles[1].getCount() & 0xFF);

        switchRow(0, 1);
        // Switching the cycle on turns on the side it belongs to: row 0 the AC output, row 1 the
        // USB output.
        assertTrue(lamp.ac);
        switchRow(1, 1);
        assertTrue(lamp.usb);

        View ac = row(0);
        assertEquals(string(R.string.device_typename_socket), text(ac, R.id.tvClockType));
        assertEquals(string(R.string.cycle_time_onoffss, 1, 30), text(ac, R.id.tvOnOffTime));
        assertEquals(string(R.string.cycle_time_onoff, 45), text(ac, R.id.tvOffOnTime));
        assertEquals("3", text(ac, R.id.tvCycleNum));
        // The countdown may tick below 1 h 30 min before the row is built, so 1:29 is also
        // accepted.
        assertTrue(text(ac, R.id.tvCountdown).equals(string(R.string.cycle_countdown_offss, 1, 30))
                || text(ac, R.id.tvCountdown).equals(string(R.string.cycle_countdown_offss, 1, 29)));
        View usb = row(1);
        assertEquals(string(R.string.device_typename_usb), text(usb, R.id.tvClockType));
        assertEquals(string(R.string.cycle_infinite), text(usb, R.id.tvCycleNum));

        switchRow(1, 0);
        assertEquals(string(R.string.cycle_cycle_disabled), text(row(1), R.id.tvCountdown));
    }

    @Test
    public void aRefusalWithoutCodeOrAnotherOutletsTimeoutIsNoAnswer() throws Exception {
        ActivityController<CycleClockActivity> editor = edit(0);
        // A timeout for another outlet followed by a refusal without a code must end in the
        // generic error toast; neither the communication error nor success is shown, and the
        // editor stays open.
        StandIns.otherTimeoutThenRefusal(Cmd.set_round_timer);
        assertTrue(ShadowToast.showedToast(string(R.string.http_error_unknow)));
        assertFalse(ShadowToast.showedToast(string(R.string.device_comm_err)));
        assertFalse(ShadowToast.showedToast(string(R.string.action_succ)));
        assertFalse(editor.get().isFinishing());
        editor.pause().stop().destroy();
    }

    @Test
    public void aZeroDurationOrCountIsRefused() throws Exception {
        ActivityController<CycleClockActivity> editor = edit(0);
        HourAndMinuteDialog dialog = duration(editor.get(), R.id.llOpen, 0, 0);
        // A 0 h 0 min duration shows the error text and disables OK, so it cannot be accepted.
        assertEquals(string(R.string.error_clock), ((TextView) dialog.findViewById(R.id.tvTime)).getText());
        assertFalse(dialog.findViewById(R.id.btnOk).isEnabled());
        dialog.dismiss();

        ((EditText) editor.get().findViewById(R.id.etCycleNum)).getText().clear();
        // The count taken before saving proves the refused save sent the outlet nothing.
        int before = lamp.received.size();
        editor.get().findViewById(R.id.tvSave).performClick();
        // An empty cycle count is refused locally with cycle_error_time.
        assertEquals(string(R.string.cycle_error_time), ShadowToast.getTextOfLatestToast());
        assertEquals(before, lamp.received.size());
        editor.pause().stop().destroy();
    }
}
