/*
 * Shows the family member list held in FamilyFragment's shared static list, lets the user act on a
 * tapped member through menu dialogs, and applies the server's replies. Each tap records the row
 * index in id. The dialogs then send requests through the protocol send utility, and the replies
 * come back through onProtocolMsg, which hands them to a Handler that switches on the action code.
 * On status 111 the handler updates or removes the entry at id and redraws the list, or closes the
 * screen. On status 1002 it clears the stored phone number, opens the login screen and closes both
 * this screen and the home screen. A new head image is chosen in the gallery and sent from
 * onActivityResult.
 */
package com.pd.djn.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pd.djn.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.communication.RestClient;
import com.pd.engine.AppEngine;
import com.pd.djn.entity.FamilyMember;
import com.pd.djn.manager.D5ActivityManager;
import com.pd.djn.ui.fragment.FamilyFragment;
import com.pd.widget.HAlertDialog;
import com.pd.djn.ui.widget.MemberMenuDialog;
import com.pd.widget.ModifyNameAlertDialog;
import com.pd.djn.util.D5FileUtil;
import com.pd.util.RecodeUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONObject;

/**
 * Reads and writes FamilyFragment.mFamilyMemberListAll directly, and the adapter and the reply
 * handler both index into it by row position; an empty list shows no rows.
 */
public class FamilyActivity extends BaseActivity {

    private ListView mListView;
    private FamilyItemAdapter mFamilyMemberAdapter;
    /**
     * Request code for the gallery pick; onActivityResult acts only on results that carry this
     * code.
     */
    private int RESULT_LOAD_IMAGE = 1002;
    private String mFileName;
    /**
     * Last name entered in a rename dialog, kept so that a successful action 15 reply can write it
     * into the entry at id.
     */
    private String nickName;
    /**
     * Display options for the head pictures; each init call rebuilds them, and getView reads them.
     */
    private DisplayImageOptions options;
    /**
     * Index in the shared list of the last tapped row; handler cases 7, 15 and 20 act on the entry
     * at this index, so it must still point at the same member when the reply arrives.
     */
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_family);
        super.onCreate(savedInstanceState);
        setTitleBarText(this.getString(R.string.familys));
        // The plus button opens the add-member screen; any exception from starting it is
        // swallowed, so a failure shows nothing.
        setRightButton(R.drawable.bg_plus, new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(FamilyActivity.this,AddFamilyMemberActivity.class));
                } catch (Exception e) {}
            }
        });
        // Runs after the layout is set, because init looks up R.id.listView in it.
        init();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                int action = msg.what;
                // A missing key, a null obj, or a non-numeric status given to parseInt throws into
                // the catch at the end, which only logs it, so no toast is shown.
                JSONObject json = (JSONObject) msg.obj;
                switch (action) {
                case 7:
                    if(json.getString("status").equals("111")){
                        // remove gets an int, so it removes by index: the member at the tapped
                        // position goes, not an object equal to id.
                        FamilyFragment.mFamilyMemberListAll.remove(id);
                        mFamilyMemberAdapter.notifyDataSetChanged();
                        Utils.showToast(FamilyActivity.this,RecodeUtil.getStringByCode(FamilyActivity.this, Integer.parseInt(json.getString("status")), ""));
                        finish();
                    }else if(json.getString("status").equals("1002")){
                        Utils.showToast(FamilyActivity.this,RecodeUtil.getStringByCode(FamilyActivity.this, Integer.parseInt(json.getString("status")), json.getString("phone_model")));
                        AppEngine.getInstance().getSetting().setPhoneNum("");
                        startActivity(new Intent(FamilyActivity.this, LoginByCodeActivity.class));
                        finish();
                        HomeActivity home = (HomeActivity) D5ActivityManager.getInstance().getActivity(HomeActivity.class.getName());
                        if (home != null) {
                            home.finish();
                        }
                    }else{
                        // Other statuses need no "phone_model" key.
                        Utils.showToast(FamilyActivity.this,RecodeUtil.getStringByCode(FamilyActivity.this, Integer.parseInt(json.getString("status")), json.optString("phone_model")));
                        // Unlike the other cases, any status here that is not a success also
                        // closes the screen.
                        finish();
                    }
                    break;
                case 47:
                    if(json.getString("status").equals("111")){
                        Utils.showToast(FamilyActivity.this,R.string.action_succ);
                        finish();
                    }else if(json.getString("status").equals("1002")){
                        Utils.showToast(FamilyActivity.this,RecodeUtil.getStringByCode(FamilyActivity.this, Integer.parseInt(json.getString("status")), json.getString("phone_model")));
                        AppEngine.getInstance().getSetting().setPhoneNum("");
                        startActivity(new Intent(FamilyActivity.this, LoginByCodeActivity.class));
                        finish();
                        HomeActivity home = (HomeActivity) D5ActivityManager.getInstance().getActivity(HomeActivity.class.getName());
                        if (home != null) {
                            home.finish();
                        }
                    }else{
                        // Other statuses only show the message for their code, and the screen
                        // stays open.
                        Utils.showToast(FamilyActivity.this,RecodeUtil.getStringByCode(FamilyActivity.this, Integer.parseInt(json.getString("status")), ""));
                    }
                    break;
                case 15:
                    if(json.getString("status").equals("111")){
                      //操作成功
                        Utils.showToast(getApplicationContext(), R.string.fm_nickname_succ);
                        // Applies the entered name locally at index id instead of reloading the
                        // list; init then sets a new adapter so the row redraws.
                        FamilyFragment.mFamilyMemberListAll.get(id).setNickname(nickName);
                        init();
                    }else if(json.getString("status").equals("1002")){
                        Utils.showToast(FamilyActivity.this,RecodeUtil.getStringByCode(FamilyActivity.this, Integer.parseInt(json.getString("status")), json.getString("phone_model")));
                        AppEngine.getInstance().getSetting().setPhoneNum("");
                        startActivity(new Intent(FamilyActivity.this, LoginByCodeActivity.class));
                        finish();
                        HomeActivity home = (HomeActivity) D5ActivityManager.getInstance().getActivity(HomeActivity.class.getName());
                        if (home != null) {
                            home.finish();
                        }
                    }else{
                        Utils.showToast(FamilyActivity.this,RecodeUtil.getStringByCode(FamilyActivity.this, Integer.parseInt(json.getString("status")), ""));
                    }
                    break;
                case 48:
                    if(json.getString("status").equals("111")){
                        Utils.showToast(FamilyActivity.this,R.string.action_succ);
                        finish();
                    }else if(json.getString("status").equals("1002")){
                        Utils.showToast(FamilyActivity.this,RecodeUtil.getStringByCode(FamilyActivity.this, Integer.parseInt(json.getString("status")), json.getString("phone_model")));
                        AppEngine.getInstance().getSetting().setPhoneNum("");
                        startActivity(new Intent(FamilyActivity.this, LoginByCodeActivity.class));
                        finish();
                        HomeActivity home = (HomeActivity) D5ActivityManager.getInstance().getActivity(HomeActivity.class.getName());
                        if (home != null) {
                            home.finish();
                        }
                    }else{
                        Utils.showToast(FamilyActivity.this,RecodeUtil.getStringByCode(FamilyActivity.this, Integer.parseInt(json.getString("status")), ""));
                    }
                    break;
                case 20://修改用户头像
                    if(json.getString("status").equals("111")){
                        Utils.showToast(FamilyActivity.this,R.string.my_center_head_succ);
                        // The server returns the stored file name. It becomes the global head path
                        // and is forwarded to HomeActivity as the same action 20 reply, so that
                        // screen updates too.
                        String filename = json.getString("filename");
                        HomeActivity.USER_HEAD = filename;
                        HomeActivity ha = (HomeActivity) D5ActivityManager.getInstance().getActivity(HomeActivity.class.getName());
                        if (ha != null) {
                            ha.onProtocolMsg(20, json);
                        }
                        // The tapped entry gets the same file name and init redraws it; getView
                        // builds the image URL from the server file prefix plus this name.
                        FamilyFragment.mFamilyMemberListAll.get(id).setUser_head(filename);
                        init();
                    }else if(json.getString("status").equals("1002")){
                        Utils.showToast(FamilyActivity.this,RecodeUtil.getStringByCode(FamilyActivity.this, Integer.parseInt(json.getString("status")), json.getString("phone_model")));
                        AppEngine.getInstance().getSetting().setPhoneNum("");
                        startActivity(new Intent(FamilyActivity.this, LoginByCodeActivity.class));
                        finish();
                        HomeActivity home = (HomeActivity) D5ActivityManager.getInstance().getActivity(HomeActivity.class.getName());
                        if (home != null) {
                            home.finish();
                        }
                    }else{
                        Utils.showToast(FamilyActivity.this,RecodeUtil.getStringByCode(FamilyActivity.this, Integer.parseInt(json.getString("status")), ""));
                    }
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                Utils.debug(e.getMessage());
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onProtocolMsg(int action, JSONObject json) {
        // Queues the reply to mHandler, with the action as what and the JSON as obj, so that all
        // handling runs on the handler's thread whichever thread calls this.
        mHandler.sendMessage(mHandler.obtainMessage(action, json));
    }

    private void init(){
		// RGB_565 uses two bytes per pixel instead of four, and RoundedBitmapDisplayer with a
		// radius of 90*2 = 180 px rounds the heads; memory and disk caching let the redraws after
		// init reuse images that are already loaded.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defult_head)
				.delayBeforeLoading(0)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(90*2))
				.build();
        mListView = (ListView) findViewById(R.id.listView);
        // Each call sets a new adapter, and this is how the reply handler forces the list to
        // redraw after it changes an entry.
        mFamilyMemberAdapter = new FamilyItemAdapter();
        mListView.setAdapter(mFamilyMemberAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long rowId) {
                // The position maps straight to the shared list index, because the adapter reads
                // the same list and getItemId returns the position.
                FamilyMember fm = FamilyFragment.mFamilyMemberListAll.get(position);
                id = position;
                // Account type 0 gets head, disband and admin selection on its own row and rename
                // or delete on others; any other type gets head and exit on its own row and only
                // rename on others.
                if(HomeActivity.ACCOUNT_TYPE == 0){//家庭管理员
                    // A row whose user_id is the marker is_show_me is the current user's own
                    // entry; its menu shows the stored login phone rather than the entry's phone.
                    if(fm.getUser_id().equals("is_show_me")){
                        showMainAccountDialog(AppEngine.getInstance().getSetting().getPhoneNum());
                    }else{
                        showDeleteMemberDialog(fm.getUser_id(),fm.getPhone());
                    }
                }else{
                    if(fm.getUser_id().equals("is_show_me")){
                        showMemberExitDialog(AppEngine.getInstance().getSetting().getPhoneNum());
                    }else{
                        showModifyNameDialog(fm.getUser_id(), fm.getPhone());
                    }
                }
            }
        });
    }

    /**
     * Keeps no copy of its own and reads the static FamilyFragment list at draw time, so changes
     * to that list show only after notifyDataSetChanged or a new adapter.
     */
    private class FamilyItemAdapter extends BaseAdapter{

        public FamilyItemAdapter() {
        }

        @Override
        public int getCount() {
            return FamilyFragment.mFamilyMemberListAll.size();
        }

        @Override
        public Object getItem(int position) {
            return FamilyFragment.mFamilyMemberListAll.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FamilyMember item = FamilyFragment.mFamilyMemberListAll.get(position);
            // A fresh row is inflated on every call, and convertView is not reused.
            View view = LayoutInflater.from(AppEngine.getInstance().getContext()).inflate(R.layout.family_list_more, parent,false);
            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            ImageView ivNamePic = (ImageView) view.findViewById(R.id.ivNamePic);
            // Type 0 entries show the name in orange through an HTML font tag and make ivNamePic
            // visible.
            if(item.getType() == 0){
                tvName.setText(Html.fromHtml("<font color=\"#ef6c00\">"+item.getNickname()+"</font>"));
                ivNamePic.setVisibility(View.VISIBLE);
            }else{
                String nickName = item.getNickname();
                // When the name equals the phone, everything up to the first dash is dropped, so
                // 86-1234567 becomes 1234567; with no dash, indexOf gives -1, substring(0) runs,
                // and the whole string is kept.
                if(nickName.equals(item.getPhone())){
                    nickName = nickName.substring(nickName.indexOf("-")+1);
                }
                tvName.setText(nickName);
            }
            ImageView ivHead = (ImageView) view.findViewById(R.id.ivHead);
            // A null or empty head path shows the default drawable; otherwise the stored relative
            // path is appended to the server file URL and loaded with the rounded options.
            if(!TextUtils.isEmpty(item.getUser_head())){
            	String imgUrl = RestClient.getServerFileUrl() + item.getUser_head();
            	ImageLoader.getInstance().displayImage(imgUrl,ivHead,options);
            }else{
                ivHead.setImageResource(R.drawable.defult_head);
            }
            return view;
        }
        
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking, paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 显示主账户对话框
     *
     */
    private void showMainAccountDialog(String phone) {
        // Menu for the admin's own row. The header shows the phone passed in, item 1 picks a new
        // head picture, item 2 asks to disband the family, and item 3 opens member selection.
        final MemberMenuDialog dialog = new MemberMenuDialog(this);
        dialog.setMenu0(phone);
        dialog.setMenu1(R.string.modify_head);
        dialog.setMenu2(R.string.disband_familys);
        // the admin hands the role to another member
        dialog.setMenu3(R.string.select_admin, new OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(FamilyActivity.this, SelectMemberActivity.class));
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        dialog.setMenu1Onclick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The chosen image returns through onActivityResult with RESULT_LOAD_IMAGE; if
                    // no app can take the pick, the exception is printed and the menu still
                    // closes.
                    startActivityForResult(i,
                            RESULT_LOAD_IMAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.setMenu2Onclick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disbanding is sent only after the confirm dialog, and this menu closes at once.
                sureDisbandDialog();
                dialog.dismiss();
            }
        });
        dialog.setCanclOnclick(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /** 
     * 功能： 确定解散家庭对话框
     */
    private void sureDisbandDialog() {
        final HAlertDialog dialog = new HAlertDialog(this);
        dialog.setMessage(R.string.home_disbind_tips);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setLeftButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setRightButton(R.string.home_disbind, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the right button sends the request; cancel or a touch outside just closes
                // the dialog, and the reply comes through onProtocolMsg.
                AppEngine.getInstance().getProtocolSendUtil().disbandFamily();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 显示对话框
     *
     */
    private void showDeleteMemberDialog(final String memberId,final String phone) {
        // Admin menu for another member: item 1 renames the member and item 2 deletes the member
        // after a confirmation.
        final MemberMenuDialog dialog = new MemberMenuDialog(this);
        dialog.setMenu0(phone);
        dialog.setMenu1(R.string.fm_modify_name);
        dialog.setMenu2(R.string.delete_members);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setMenu1Onclick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ModifyNameAlertDialog emDialog = new ModifyNameAlertDialog(FamilyActivity.this);
                emDialog.setMessage(R.string.fm_modify_name);
                emDialog.setRightButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        emDialog.dismiss();
                        // The name is stored in the field before sending so that the action 15
                        // reply can apply it; an empty name sends nothing.
                        nickName = emDialog.getNickName();
                        if (!nickName.isEmpty()) {
                            AppEngine.getInstance().getProtocolSendUtil()
                                    .modifyNickname(nickName, memberId);
                        }
                    }
                });
                emDialog.show();
                dialog.dismiss();
            }
        });
        dialog.setMenu2Onclick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // memberId is the member's user_id, and it is passed on as the id for deletion.
                sureDeleteDialog(memberId);
                dialog.dismiss();
            }
        });
        dialog.setCanclOnclick(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 功能： 确定删除成员对话框
     */
    private void sureDeleteDialog(final String relationId) {
        final HAlertDialog dialog = new HAlertDialog(this);
        dialog.setMessage(R.string.home_del_tips);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setLeftButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setRightButton(R.string.ok, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent only on confirm; cancel or a touch outside closes the dialog without a
                // request.
                AppEngine.getInstance().getProtocolSendUtil().delFamilyMember(relationId);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    /**
     * 显示退出家庭对话框
     *
     */
    private void showMemberExitDialog(String phone) {
        // Menu for a non-admin's own row: item 1 picks a new head picture and item 2 leaves the
        // family after a confirmation.
        final MemberMenuDialog dialog = new MemberMenuDialog(this);
        dialog.setMenu0(phone);
        dialog.setMenu1(R.string.modify_head);
        dialog.setMenu2(R.string.quite_familys);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setMenu1Onclick(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                try {
                    Intent i = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i,
                            RESULT_LOAD_IMAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.setMenu2Onclick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sureMemberExitDialog();
                dialog.dismiss();
            }
        });
        dialog.setCanclOnclick(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * 功能： 确退出成员对话框
     */
    private void sureMemberExitDialog() {
        final HAlertDialog dialog = new HAlertDialog(this);
        dialog.setMessage(R.string.home_quit_tips);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setLeftButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setRightButton(R.string.ok, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the user_id of the type 0 entry; if there are several, the last one in the
                // list wins, and if there are none, an empty string is sent.
                String primaryId = "";
                for(FamilyMember fm:FamilyFragment.mFamilyMemberListAll){
                    if(fm.getType() == 0){
                        primaryId = fm.getUser_id();
                    }
                }
                AppEngine.getInstance().getProtocolSendUtil().quitFamily(primaryId);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 修改头像对话框
     *
     */
    @SuppressWarnings("unused")
    private void modifyHeadDialog(String phone) {
        final MemberMenuDialog dialog = new MemberMenuDialog(this);
        dialog.setMenu0(phone);
        dialog.setMenu1(R.string.modify_head);
        dialog.setCanceledOnTouchOutside(true);
        dialog.hideMenu2(true);

        dialog.setMenu1Onclick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i,
                            RESULT_LOAD_IMAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.setMenu2Onclick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanclOnclick(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    /**
     * 修改备注对话框
     *
     */
    private void showModifyNameDialog(final String relationId,final String phone) {
        // Non-admin menu for another member: only renaming is offered, item 2 is hidden, and the
        // name flow is the same as the admin rename.
        final MemberMenuDialog dialog = new MemberMenuDialog(this);
        dialog.setMenu0(phone);
        dialog.setMenu1(R.string.fm_modify_name);
        dialog.setCanceledOnTouchOutside(true);
        dialog.hideMenu2(true);

        dialog.setMenu1Onclick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ModifyNameAlertDialog emDialog = new ModifyNameAlertDialog(FamilyActivity.this);
                emDialog.setMessage(R.string.fm_modify_name);
                emDialog.setRightButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        emDialog.dismiss();
                        nickName = emDialog.getNickName();
                        if (!nickName.isEmpty()) {
                            AppEngine.getInstance().getProtocolSendUtil()
                                    .modifyNickname(nickName, relationId);
                        }
                    }
                });
                emDialog.show();
                dialog.dismiss();
            }
        });
        dialog.setCanclOnclick(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful pick for this screen's request code with a non-null result
        // Intent; any other result is ignored.
        if (requestCode == RESULT_LOAD_IMAGE
                && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {
                    MediaStore.Images.Media.DATA
            };
            // Resolves the picked content URI to a file path through the MediaStore DATA column.
            Cursor cursor = this.getContentResolver().query(
                    selectedImage, filePathColumn, null, null, null);
            // A pick that the provider cannot find changes nothing.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null)
                    cursor.close();
                return;
            }

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            // An empty path stops here. Otherwise the path sent is the external storage root plus
            // /D5Home/ plus the picked file name, with the app version number, and it is sent only
            // when copyFileAndRename reports success.
            if (!TextUtils.isEmpty(picturePath)) {
                String fileName = Utils.getNameByPath(picturePath);
                boolean copied = D5FileUtil.copyFileAndRename(picturePath, Utils.getNameByPath(picturePath));
                if(copied){
                    File sdCard = Environment.getExternalStorageDirectory();
                    mFileName = fileName;
                    int ver = Utils.getVersionNum(this);
                    AppEngine.getInstance().getProtocolSendUtil().modifyHead(sdCard.getPath()+"/D5Home/"+fileName,ver);
                }
            }
        }
    }
}
