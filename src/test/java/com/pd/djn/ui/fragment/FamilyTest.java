/*
 * Robolectric tests of the family tab on the home screen and the screens it opens: the member
 * grid, the message feed with its filter and paging, inviting members, posting a message with a
 * picture, and renaming, removing, handing over and leaving through the member menus. setUp gives
 * StandIns a news array of ten plain notes and four later messages, opens home, and waits until
 * the grid shows three members and the feed its first page of ten. The helpers reach private
 * fields by reflection and build rows with getView. Checks of what was stored read users back from
 * standIns.cloud.getState().
 */
package com.pd.djn.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pd.djn.R;
import com.pd.djn.ui.activity.AddDynamicActivity;
import com.pd.djn.ui.activity.AddFamilyMemberActivity;
import com.pd.djn.ui.activity.FamilyActivity;
import com.pd.djn.ui.activity.HomeActivity;
import com.pd.djn.ui.activity.SelectMemberActivity;
import com.pd.engine.AppEngine;
import com.pd.testing.Screens;
import com.pd.testing.StandIns;
import com.pd.widget.HAlertDialog;
import com.pd.widget.ModifyNameAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

    private StandIns standIns;
    private final Screens screens = new Screens();
    /**
     * Set once per test in setUp; every helper reads the family tab through it.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Fourteen messages: notes 1 to 10 on an older day, then a text, a device-added message, a
        // photo and an audio message, each later than the one before. The feed shows the newest
        // first, so message(0) is the audio one and, once both pages are in, item 13 is note 1.
        StringBuilder news = new StringBuilder(",news:[");
        for (int i = 1; i <= 10; i++) {
            news.append("{family_id:'f1',user_id:'2',nickname:'Mum',type:'6',content:'note ").append(i)
                    .append("',time:'2026-12-01 10:00:00'},");
        }
        news.append("{family_id:'f1',user_id:'2',nickname:'Mum',type:'6',content:'Dinner at seven!',time:'2026-12-14 18:00:00'},")
                .append("{family_id:'f1',user_id:'1',nickname:'Dad',type:'2',opcode:2,content:'Lamp',time:'2026-12-14 19:00:00'},")
                .append("{family_id:'f1',user_id:'3',nickname:'Lily',type:'3',content:'2',image:'file:///none.png',time:'2026-12-14 20:00:00'},")
                .append("{family_id:'f1',user_id:'2',nickname:'Mum',type:'6',content:'',audio:'http://127.0.0.1/rec_12.amr',time:'2026-12-14 21:00:00'}]");
        standIns = new StandIns(news.toString());
        home = screens.home();
        // A first page of ten holds the four newest messages plus six notes; setUp waits for it so
        // that no test reads the feed half filled.
        StandIns.await(() -> members().getAdapter().getCount() == 3 && messages().getCount() == 10);
    }

    @After
    public void tearDown() {
        screens.closeAll();
        standIns.close();
    }

    private FamilyFragment fragment() {
        // The family fragment is entry 0 of HomeActivity's private mFragmentList.
        return (FamilyFragment) ReflectionHelpers.<java.util.List<?>>getField(home, "mFragmentList").get(0);
    }

    private View family() {
        return fragment().getView();
    }

    /** Opens the feed's filter and picks a row. */
    private void filter(int row) {
        // ivSX has to be clicked first, so the popup kept in the fragment's sx field is showing
        // before a row inside it is clicked.
        family().findViewById(R.id.ivSX).performClick();
        ReflectionHelpers.<android.widget.PopupWindow>getField(fragment(), "sx").getContentView().findViewById(row).performClick();
    }

    private AdapterView<?> members() {
        // The member grid is taken as an AdapterView, so performItemClick and its adapter can be
        // used without the concrete grid type.
        return (AdapterView<?>) family().findViewById(R.id.gridView);
    }

    private ListView feed() {
        return (ListView) family().findViewById(R.id.load_more_small_image_list_view);
    }

    /** The feed's messages, without the load-more footer. */
    private android.widget.ListAdapter messages() {
        // The footer makes the ListView's adapter a HeaderViewListAdapter; counts and items come
        // from the wrapped adapter, so the footer is never counted.
        return ((android.widget.HeaderViewListAdapter) feed().getAdapter()).getWrappedAdapter();
    }

    private View message(int position) {
        return messages().getView(position, null, feed());
    }

    /**
     * Reads a TextView's text in a row as a String, so it can be compared with assertEquals.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Formats a resource string with its arguments, the same way the screens format the rows being
     * checked.
     */
    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private View member(int position) {
        return members().getAdapter().getView(position, null, members());
    }

    private void tapMember(int position) {
        // Passes the built row as the view and the position as both position and id, firing the
        // grid's item click listener the way a tap does.
        members().performItemClick(member(position), position, position);
    }

    /**
     * Linear search of the cloud state's users by user_id. It returns null when none matches, so
     * chaining .get on it would throw.
     */
    private JsonObject user(String id) {
        for (com.google.gson.JsonElement e : standIns.cloud.getState().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("user_id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void thePageListsTheFamilyAndItsFeed() throws Exception {
        // The first tile reads home_me, followed by Mum and Lily.
        assertEquals(string(R.string.home_me), text(member(0), R.id.tvName));
        assertEquals("Mum", text(member(1), R.id.tvName));
        assertEquals("Lily", text(member(2), R.id.tvName));

        // The audio row's length of 12 matches the number in the audio file name given in setUp;
        // its content is empty.
        View audio = message(0);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.llAudio).getVisibility());
        assertEquals("12\"", text(audio, R.id.tvLen));
        View photo = message(1);
        // The photo's content "2" is formatted into upload_image, and the device message's content
        // Lamp into add_xx_device_succ.
        assertEquals(string(R.string.upload_image, "2"), text(photo, R.id.tvContent));
        assertEquals(View.VISIBLE, photo.findViewById(R.id.ivImg).getVisibility());
        assertEquals(string(R.string.add_xx_device_succ, "Lamp"), text(message(2), R.id.tvContent));
        assertEquals("Dinner at seven!", text(message(3), R.id.tvContent));

        // only photos
        filter(R.id.llXSPhoto);
        // Only the photo has type 3, so the photo filter leaves exactly one message.
        StandIns.await(() -> messages().getCount() == 1);
        assertEquals("3", ((com.pd.djn.entity.FamilyMessage) messages().getItem(0)).getType());

        // all again, then the next page
        filter(R.id.llXSAll);
        // Choosing all loads the first page of ten again.
        StandIns.await(() -> messages().getCount() == 10);
        LoadMoreListViewContainer more = (LoadMoreListViewContainer) family().findViewById(R.id.load_more_list_view_container);
        // the list scrolled to its end
        ReflectionHelpers.callInstanceMethod(more, "onReachBottom");
        StandIns.await(() -> messages().getCount() == 14);
        assertEquals("note 1", ((com.pd.djn.entity.FamilyMessage) messages().getItem(13)).getContent());
        // a further page asked for comes back empty: the pages shown stay
        ReflectionHelpers.<LoadMoreHandler>getField(more, "mLoadMoreHandler").onLoadMore(more);
        // 2.5 s from now leaves 1.5 s past the one-second delay before the request goes out, so
        // the empty answer is in before the count is checked.
        long answered = System.currentTimeMillis() + 2500; // asked after 1 s
        StandIns.await(() -> System.currentTimeMillis() > answered);
        assertEquals(14, messages().getCount());
    }

    @Test
    public void handingOverWithNoMembersStoredSendsNothing() throws Exception {
        // With an empty stored member list, pressing OK must send nothing, so user 1's type stays
        // 0.
        AppEngine.getInstance().getSetting().setMember("");
        SelectMemberActivity select = screens.open(Robolectric.buildActivity(SelectMemberActivity.class)).get();
        select.findViewById(R.id.tvOK).performClick();
        assertEquals(0, user("1").get("type").getAsInt());
    }

    @Test
    public void invitingAndPosting() throws Exception {
        family().findViewById(R.id.ivPlus).performClick();
        AddFamilyMemberActivity invite = screens.next(home, AddFamilyMemberActivity.class).get();
        // An empty phone is refused with phone_error, shown at once with no wait.
        invite.findViewById(R.id.btnInvite).performClick();
        assertEquals(string(R.string.phone_error), ShadowToast.getTextOfLatestToast());
        ((EditText) invite.findViewById(R.id.etPhone)).setText("13800000002");
        invite.findViewById(R.id.btnInvite).performClick();
        // A number already in the family comes back as member_exists, and the invite screen stays
        // open.
        StandIns.await(() -> string(R.string.member_exists).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) invite.findViewById(R.id.etPhone)).setText("13800000004");
        invite.findViewById(R.id.btnInvite).performClick();
        // A new number finishes the invite screen, and home must then show a fourth tile.
        StandIns.await(() -> invite.isFinishing());
        screens.returnTo(home);
        // four members: me, two shown, and the tile to the rest
        StandIns.await(() -> members().getAdapter().getCount() == 4);
        // Item 3 is the FamilyMember whose nickname is the management string.
        assertEquals(string(R.string.management), ((com.pd.djn.entity.FamilyMember) members().getAdapter().getItem(3)).getNickname());

        family().findViewById(R.id.ivPhoto).performClick();
        AddDynamicActivity post = screens.next(home, AddDynamicActivity.class).get();
        ((EditText) post.findViewById(R.id.etContent)).setText("Look at the snow!");
        post.findViewById(R.id.btnImage).performClick();
        // btnImage starts a picker for a result; the test answers that same intent itself.
        Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
        // The file is written to the app cache, so the Uri in the result names a file that exists.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "snow.png");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        out.close();
        // Delivers RESULT_OK with the file's Uri to the screen, as a picker's answer would arrive.
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        post.findViewById(R.id.tvSend).performClick();
        StandIns.await(() -> post.isFinishing());
        screens.returnTo(home);
        // The new post must come first in the feed, with its picture view visible.
        StandIns.await(() -> "Look at the snow!".equals(((com.pd.djn.entity.FamilyMessage) messages().getItem(0)).getContent()));
        assertEquals(View.VISIBLE, message(0).findViewById(R.id.ivImg).getVisibility());
    }

    /**
     * Expects from to start the invite screen, enters the phone and waits for that screen to
     * finish; callers return to their own screen afterwards.
     */
    private void invite(Activity from, String phone) throws Exception {
        AddFamilyMemberActivity invite = screens.next(from, AddFamilyMemberActivity.class).get();
        ((EditText) invite.findViewById(R.id.etPhone)).setText(phone);
        invite.findViewById(R.id.btnInvite).performClick();
        StandIns.await(() -> invite.isFinishing());
    }

    /** The members list, from the grid's tile. */
    private FamilyActivity membersList() throws Exception {
        // Position 3 is the management tile, which appears once the family has four members, so
        // callers invite one first.
        tapMember(3);
        return screens.next(home, FamilyActivity.class).get();
    }

    private void tapRow(FamilyActivity list, int position) {
        ListView rows = (ListView) list.findViewById(R.id.listView);
        // Taps a row of FamilyActivity's list the same way tapMember taps the grid.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    @Test
    public void theMembersListChangesTheFamilyAtHome() throws Exception {
        family().findViewById(R.id.ivPlus).performClick();
        // A fourth member gives the grid the tile that opens the members list.
        invite(home, "13800000004");
        screens.returnTo(home);
        StandIns.await(() -> members().getAdapter().getCount() == 4);

        FamilyActivity list = membersList();
        // ivRight on the members list opens the invite screen, and ivLeft closes the list.
        list.findViewById(R.id.ivRight).performClick();
        invite(list, "13800000005");
        list.findViewById(R.id.ivLeft).performClick();
        screens.returnTo(home);
        // FamilyFragment.mFamilyMemberListAll is static and must reach five after the two invites.
        StandIns.await(() -> FamilyFragment.mFamilyMemberListAll.size() == 5);

        FamilyActivity removing = membersList();
        // Row 1 is removed: btnMenu2 asks, btnRight confirms, the list closes, and Lily moves into
        // the grid's second tile.
        tapRow(removing, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu2).performClick();
        ((HAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnRight).performClick();
        StandIns.await(() -> removing.isFinishing());
        screens.returnTo(home);
        StandIns.await(() -> "Lily".equals(text(member(1), R.id.tvName)));

        FamilyActivity handing = membersList();
        // Row 0 is this user; btnMenu3 starts SelectMemberActivity, and OK hands the family over.
        tapRow(handing, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu3).performClick();
        SelectMemberActivity select = screens.next(handing, SelectMemberActivity.class).get();
        select.findViewById(R.id.tvOK).performClick();
        StandIns.await(() -> select.isFinishing());
        screens.returnTo(handing);
        assertEquals(1, user("1").get("type").getAsInt());
        // HomeActivity.ACCOUNT_TYPE is static and follows the stored type; only after it becomes 1
        // does the own row's btnMenu2 read quite_familys.
        StandIns.await(() -> HomeActivity.ACCOUNT_TYPE == 1);
        tapRow(handing, 0);
        assertEquals(string(R.string.quite_familys), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu2)).getText());
    }

    @Test
    public void renamingRemovingHandingOverAndLeaving() throws Exception {
        // Member 1 is Mum, user 2; btnMenu1 opens the rename dialog, and the new nickname must
        // reach both the cloud state and the grid.
        tapMember(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu1).performClick();
        ModifyNameAlertDialog name = (ModifyNameAlertDialog) ShadowDialog.getLatestDialog();
        name.setNickName("Mother");
        name.findViewById(R.id.btnRight).performClick();
        StandIns.await(() -> "Mother".equals(user("2").get("nickname").getAsString()));
        StandIns.await(() -> "Mother".equals(text(member(1), R.id.tvName)));

        // Removing Lily, user 3, moves her out of f1 and leaves two tiles.
        tapMember(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu2).performClick();
        ((HAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnRight).performClick();
        StandIns.await(() -> !"f1".equals(user("3").get("family_id").getAsString()));
        StandIns.await(() -> members().getAdapter().getCount() == 2);

        tapMember(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu3).performClick();
        SelectMemberActivity select = screens.next(home, SelectMemberActivity.class).get();
        select.findViewById(R.id.tvOK).performClick();
        StandIns.await(() -> select.isFinishing());
        screens.returnTo(home);
        // The hand-over swaps the types: user 2 goes to 0 and user 1 to 1.
        assertEquals(0, user("2").get("type").getAsInt());
        assertEquals(1, user("1").get("type").getAsInt());

        // now a member: the own row offers to leave
        StandIns.await(() -> HomeActivity.ACCOUNT_TYPE == 1);
        // Leaving from the own tile takes user 1 out of f1 and leaves one tile.
        tapMember(0);
        assertEquals(string(R.string.quite_familys), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu2)).getText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu2).performClick();
        ((HAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnRight).performClick();
        StandIns.await(() -> !"f1".equals(user("1").get("family_id").getAsString()));
        StandIns.await(() -> members().getAdapter().getCount() == 1);
    }
}
