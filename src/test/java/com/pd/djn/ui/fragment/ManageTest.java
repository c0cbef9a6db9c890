/*
 * Robolectric tests of the manage tab and the screens it opens: setting a password and the
 * callback switch, switching language, paging through system messages, a server that cannot be
 * reached, and sending feedback. setUp gives StandIns 25 system messages and one feedback entry
 * for user 1, opens home and clicks the manage tab. openFromManage clicks a row of the manage
 * fragment and expects the named screen to start, and the helpers then work that screen by calling
 * onItemClick directly.
 */
package com.pd.djn.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pd.djn.R;
import com.pd.djn.ui.activity.FeedbackActivity;
import com.pd.djn.ui.activity.HomeActivity;
import com.pd.djn.ui.activity.SetLanguageActivity;
import com.pd.djn.ui.activity.SetPassActivity;
import com.pd.djn.ui.activity.SysMessageActivity;
import com.pd.djn.ui.activity.SysSetActivity;
import com.pd.engine.AppEngine;
import com.pd.testing.Screens;
import com.pd.testing.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrHandler;

/** The Manage tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {

    private StandIns standIns;
    private final Screens screens = new Screens();
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        StringBuilder state = new StringBuilder(",sys_messages:[");
        // Message i gets type 1 + i % 4, so types cycle through 1 to 4 (i = 1 gives 2, i = 4 gives
        // 1). %02d pads the day to two digits, so 5 becomes 05, and the 25th entry gets no comma
        // before the closing bracket.
        for (int i = 1; i <= 25; i++) {
            state.append("{family_id:'f1',type:'").append(1 + i % 4).append("',nickname:'Mum',time:'2026-12-")
                    .append(String.format("%02d", i)).append(" 09:00:00'}").append(i < 25 ? "," : "");
        }
        // One feedback entry exists at the start, so the feedback list opens with one row.
        state.append("],feedback:[{to:'1',user:'Support',content:'How can we help?',time:'12-10 10:00'}]");
        standIns = new StandIns(state.toString());
        home = screens.home();
        home.findViewById(R.id.llManage).performClick();
    }

    @After
    public void tearDown() {
        screens.closeAll();
        standIns.close();
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * Index 2 of mFragmentList is the manage fragment; the started screen is returned so the test
     * can drive it.
     */
    private <T extends android.app.Activity> T openFromManage(int row, Class<T> screen) throws Exception {
        android.support.v4.app.Fragment manage = ReflectionHelpers.<java.util.List<android.support.v4.app.Fragment>>getField(
                home, "mFragmentList").get(2);
        manage.getView().findViewById(row).performClick();
        return screens.next(home, screen).get();
    }

    private void passwords(SetPassActivity screen, String first, String second) {
        ((EditText) screen.findViewById(R.id.etPass1)).setText(first);
        ((EditText) screen.findViewById(R.id.etPass2)).setText(second);
        // Calls the screen's onItemClick with the button instead of clicking it, then leaves the
        // outcome in a toast or in the screen finishing.
        screen.onItemClick(screen.findViewById(R.id.btnSetPass));
    }

    @Test
    public void thePasswordIsCheckedThenStored() throws Exception {
        SysSetActivity settings = openFromManage(R.id.rlSysSet, SysSetActivity.class);
        settings.onItemClick(settings.findViewById(R.id.rlSetPwd));
        SetPassActivity pass = screens.next(settings, SetPassActivity.class).get();
        // Three characters are refused with set_pass_6_tip.
        passwords(pass, "abc", "abc");
        assertEquals(string(R.string.set_pass_6_tip), ShadowToast.getTextOfLatestToast());
        // Six characters that differ between the two fields are refused with set_pass_2_tip.
        passwords(pass, "abc123", "abc124");
        assertEquals(string(R.string.set_pass_2_tip), ShadowToast.getTextOfLatestToast());
        // Matching six-character passwords are accepted and close the screen.
        passwords(pass, "abc123", "abc123");
        StandIns.await(() -> pass.isFinishing());
        screens.returnTo(settings);
        // The new password must be stored on user 1 in the cloud state.
        for (JsonElement user : standIns.cloud.getState().getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("user_id").getAsString().equals("1")) {
                assertEquals("abc123", user.getAsJsonObject().get("password").getAsString());
            }
        }

        // the callback switch
        settings.onItemClick(settings.findViewById(R.id.ivCallBtn));
        // The tap must store callback "1" and show the button_on image.
        StandIns.await(() -> "1".equals(AppEngine.getInstance().getSetting().getCallback()));
        assertEquals(R.drawable.button_on, shadowOf(((ImageView) settings.findViewById(R.id.ivCallBtn)).getDrawable()).getCreatedFromResId());
    }

    private HomeActivity chooseLanguage(SysSetActivity settings, int row) throws Exception {
        // Picks the row and confirms with btnRight; the choice must start HomeActivity again,
        // which is returned so its labels can be read.
        settings.onItemClick(settings.findViewById(R.id.rlSetLag));
        SetLanguageActivity language = screens.next(settings, SetLanguageActivity.class).get();
        language.onItemClick(language.findViewById(row));
        language.onItemClick(language.findViewById(R.id.btnRight));
        return screens.next(language, HomeActivity.class).get();
    }

    @Test
    public void theChosenLanguageShows() throws Exception {
        SysSetActivity settings = openFromManage(R.id.rlSysSet, SysSetActivity.class);
        // rlLan2 stores language 2 with English labels, and rlLan1 below stores language 1; the
        // same settings screen is used for both choices.
        HomeActivity english = chooseLanguage(settings, R.id.rlLan2);
        assertEquals("Family", ((TextView) english.findViewById(R.id.tvMenu1)).getText().toString());
        assertEquals(2, AppEngine.getInstance().getSetting().getLanguage());
        HomeActivity chinese = chooseLanguage(settings, R.id.rlLan1);
        assertEquals("家庭", ((TextView) chinese.findViewById(R.id.tvMenu1)).getText().toString());
        assertEquals(1, AppEngine.getInstance().getSetting().getLanguage());
    }

    @Test
    public void systemMessagesLoadPageByPage() throws Exception {
        SysMessageActivity messages = openFromManage(R.id.rlSysMessage, SysMessageActivity.class);
        ListView list = (ListView) messages.findViewById(R.id.load_more_small_image_list_view);
        // Rows are counted on the wrapped adapter, leaving out the load-more footer.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        StandIns.await(() -> rows.getCount() == 10);
        TextView first = (TextView) rows.getView(0, null, list).findViewById(R.id.tvContent);
        assertEquals(string(R.string.sys_location, "Mum"), first.getText().toString());
        LoadMoreListViewContainer more = (LoadMoreListViewContainer) messages.findViewById(R.id.load_more_list_view_container);
        LoadMoreHandler scrolled = ReflectionHelpers.getField(more, "mLoadMoreHandler");
        // Each call asks for the next page: 10 becomes 20, then the last 5 make 25, after which
        // mHasMore is false.
        scrolled.onLoadMore(more);
        StandIns.await(() -> rows.getCount() == 20);
        scrolled.onLoadMore(more);
        StandIns.await(() -> rows.getCount() == 25);
        assertFalse((Boolean) ReflectionHelpers.getField(more, "mHasMore"));
        // pulling down reads the first page again, and the later pages can follow it again
        PtrHandler pulled = ReflectionHelpers.getField(messages.findViewById(R.id.load_more_list_view_ptr_frame), "mPtrHandler");
        // The refresh goes back to ten rows and sets mHasMore true again, so paging can start
        // over.
        pulled.onRefreshBegin(null);
        StandIns.await(() -> rows.getCount() == 10);
        assertTrue((Boolean) ReflectionHelpers.getField(more, "mHasMore"));
    }

    @Test
    public void systemMessagesThatCannotLoadLeaveTheScreenUsable() throws Exception {
        // With djn.server set before the screen opens, the load fails and the latest dialog must
        // end up hidden instead of left showing.
        System.setProperty("djn.server", "http://127.0.0.1:1"); // nothing answers there
        openFromManage(R.id.rlSysMessage, SysMessageActivity.class);
        StandIns.await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void feedbackIsSentAndListed() throws Exception {
        FeedbackActivity feedback = openFromManage(R.id.rlFeedback, FeedbackActivity.class);
        ListView list = (ListView) feedback.findViewById(R.id.listView);
        StandIns.await(() -> list.getAdapter().getCount() == 1);
        feedback.findViewById(R.id.tvSend).performClick();
        // Empty input is refused with input_null and nothing is sent.
        assertEquals(string(R.string.input_null), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.etInput)).setText("The lamp is great");
        feedback.findViewById(R.id.tvSend).performClick();
        // Sending leaves three rows, with the user's text in row 1. The same text is stored as the
        // second feedback entry, under user_id 1.
        StandIns.await(() -> list.getAdapter().getCount() == 3);
        TextView mine = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvContent);
        assertEquals("The lamp is great", mine.getText().toString());
        JsonObject kept = standIns.cloud.getState().getAsJsonArray("feedback").get(1).getAsJsonObject();
        assertEquals("The lamp is great", kept.get("content").getAsString());
        assertTrue(kept.get("user_id").getAsString().equals("1"));
    }
}
