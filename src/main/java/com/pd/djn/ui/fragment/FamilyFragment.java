/*
 * Shows a family screen as a fragment: a grid of at most four member tiles and a paged,
 * pull-to-refresh message feed that can be filtered by message type. Requests go out through
 * AppEngine's protocol sender (news pages, member rename or delete, quit, disband, head upload),
 * and the replies are fed back through the public setters setFamilyMemberData,
 * setFamilyMessageData and updateHead. onCreateView runs init before loadCache, so the cached
 * member list reaches an adapter that already exists. The grid shows only the first three members
 * plus a management tile, while the static mFamilyMemberListAll keeps the full list. msgType and
 * mPage carry the feed's filter and position between refresh, load-more and reply handling.
 */
package com.pd.djn.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pd.djn.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.communication.RestClient;
import com.pd.engine.AppEngine;
import com.pd.djn.entity.FamilyMember;
import com.pd.djn.entity.FamilyMessage;
import com.pd.djn.ui.activity.AddDynamicActivity;
import com.pd.djn.ui.activity.AddFamilyMemberActivity;
import com.pd.djn.ui.activity.FamilyActivity;
import com.pd.djn.ui.activity.HomeActivity;
import com.pd.djn.ui.activity.ImageViewActivity;
import com.pd.djn.ui.activity.PhotoActivity;
import com.pd.djn.ui.activity.SelectMemberActivity;
import com.pd.widget.HAlertDialog;
import com.pd.djn.ui.widget.MemberMenuDialog;
import com.pd.widget.ModifyNameAlertDialog;
import com.pd.djn.ui.widget.NewHelpWindow;
import com.pd.djn.ui.widget.SXPopupWindow;
import com.pd.djn.util.D5FileUtil;
import com.pd.util.RecodeUtil;
import com.pd.util.StringUtils;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles its own button clicks through onClick. Its two inner adapters read the fragment's lists
 * directly, so every list change must be followed by a notifyDataSetChanged on the matching
 * adapter.
 */
public class FamilyFragment extends Fragment implements OnClickListener {
    /**
     * View references are looked up once in initView and used later by the listeners, setters and
     * popups.
     */
    private PtrClassicFrameLayout mPtrFrame;
    private ListView mListView;
    private LoadMoreListViewContainer mLoadMoreListViewContainer;
    private GridView mGridView;
    private ImageView ivSX;
    private TextView tvDynamic;
    private RelativeLayout rlSxMessage;
  
    /**
     * Both adapters are recreated in initData on each onCreateView and bound to the grid and the
     * list.
     */
    private FamilyItemAdapter mFamilyMemberAdapter;
    private MessageItemAdapter mFamilyMessageAdapter;
    /**
     * options draws round head images and options1 draws plain message pictures. Both are built at
     * the end of onCreateView, before any getView call, because adapters bind rows only at layout
     * time.
     */
    private DisplayImageOptions options, options1;

    /**
     * The zero-based page index of the last non-empty reply and the page count that came with it.
     * Load-more asks for mPage + 1, and the feed ends once mPage >= mTotalPage - 1.
     */
    private int mTotalPage;
    private int mPage;
    /**
     * Request code passed to the activity's startActivityForResult by all three head-change menus.
     */
    private int RESULT_LOAD_IMAGE = 1002;
    /**
     * Set by toModifyHead to the picked file's name, and only after the copy succeeds.
     */
    private String mFileName;
    /**
     * Holds the raw text of the last rename dialog, written just before the rename request is
     * sent.
     */
    private String nickName;
    /**
     * The filter popup that is currently open. Each tap on the filter controls replaces it, and
     * onSXItemClick dismisses it.
     */
    private SXPopupWindow sx;
    /**
     * Replaced by a new player on every audio tap and released in its own completion callback.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Backing lists for the feed and the grid. The grid list holds at most four entries: up to
     * three members plus the management tile.
     */
    private List<FamilyMessage> mFamilyMessageList = new ArrayList<FamilyMessage>();
    private List<FamilyMember> mFamilyMemberList = new ArrayList<FamilyMember>();

    /**
     * The full member list with the local "me" entry at index 0. sureMemberExitDialog scans it to
     * find the primary account's id.
     */
    public static List<FamilyMember> mFamilyMemberListAll = new ArrayList<FamilyMember>();
    /**
     * The current feed filter, passed as the type to getNews: 8 for all, 6, 3 or 2 for the
     * narrower filters. It also chooses the empty-feed placeholder in setFamilyMessageData.
     */
    private int msgType = 8;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Writes null over the bundle's entry under the support library's fragment-state key. The
        // framework's saved child-fragment state is then not taken from this bundle.
        if (savedInstanceState != null)
            savedInstanceState.putParcelable("android:support:fragments", null);
        // The retained instance keeps its lists across configuration changes. onCreateView still
        // runs again, and initData then resets msgType to 8 and mPage to 0.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.fragment_family, container,
                false);
        // init must come before loadCache because loadCache notifies mFamilyMemberAdapter, which
        // init creates.
        init(view);
        loadCache();
        // 检查首次展开新手引导
        if (AppEngine.getInstance().getSetting().getIsFirstFlag4NewHelp()) {
            // The help window opens with the argument 1, and the first-run flag is cleared
            // straight after, so it shows only on the first run.
            NewHelpWindow.show(getActivity(), 1);
            AppEngine.getInstance().getSetting().setNotFirstFlag4NewHelp();
        }

        // A rounding radius of 180 with a default head placeholder while loading; used for member
        // and message heads.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.defult_head)
                .delayBeforeLoading(0)
                .bitmapConfig(Config.RGB_565)
                .cacheInMemory(true).cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(180))
                .build();
        
        // Message pictures show a default picture while loading and are not rounded.
        options1 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_pic)
                .delayBeforeLoading(0)
                .bitmapConfig(Config.RGB_565)
                .cacheInMemory(true).cacheOnDisc(true)
                .build();

        return view;
    }

    // 加载缓存
    private void loadCache() {
        // The member cache is a JSON array in settings, parsed into a LinkedList so that add(0,
        // ...) can prepend. The local user is then inserted as a synthetic entry whose user id
        // "is_show_me" marks it for the grid click handler. Example: a cache of 5 members becomes
        // a list of 6; the grid gets entries 0 to 2 plus a management tile, four in all, and
        // mFamilyMemberListAll gets all 6.
        String familyData = AppEngine.getInstance().getSetting().getMember();
        if (!TextUtils.isEmpty(familyData)) {
            Gson gFamily = new Gson();
            List<FamilyMember> list = gFamily.fromJson(
                    familyData, new TypeToken<LinkedList<FamilyMember>>() {
                    }.getType());
            FamilyMember me = new FamilyMember();
            me.setNickname(AppEngine.getInstance().getContext()
                    .getResources().getString(R.string.home_me));
            me.setType(HomeActivity.ACCOUNT_TYPE);
            me.setUser_head(HomeActivity.USER_HEAD);
            me.setUser_id("is_show_me");
            // "me" always goes to index 0; updateHead and the "only me" check in the grid click
            // depend on that.
            list.add(0, me);
            mFamilyMemberList.clear();
            mFamilyMemberListAll.clear();
            // Takes at most three entries: a list of 2 gives 2, a list of 6 gives 3.
            mFamilyMemberList.addAll(list.subList(0,
                    list.size() <= 3 ? list.size() : 3));
            mFamilyMemberListAll.addAll(list);
            // The tile is added only when members are left over, and it lands at position 3. That
            // position is where the adapter inflates the "more" layout and where the click handler
            // opens FamilyActivity.
            if (list.size() >= 4){
                FamilyMember ft = new FamilyMember();
                ft.setType(1);
                ft.setNickname(AppEngine.getInstance().getContext()
                        .getResources().getString(R.string.management));
                mFamilyMemberList.add(ft);
            }
            // init created the adapter before this runs from onCreateView; the check guards any
            // other call order.
            if(mFamilyMemberAdapter !=null){
                mFamilyMemberAdapter.notifyDataSetChanged();
            }
        } else {
            // With no cache the grid holds only "me", and mFamilyMemberListAll keeps whatever it
            // held before, because it is not cleared on this path.
            FamilyMember me = new FamilyMember();
            me.setNickname(AppEngine.getInstance().getContext()
                    .getResources().getString(R.string.home_me));
            me.setType(HomeActivity.ACCOUNT_TYPE);
            me.setUser_head(HomeActivity.USER_HEAD);
            me.setUser_id("is_show_me");
            mFamilyMemberList.clear();
            mFamilyMemberList.add(me);
            if(mFamilyMemberAdapter !=null){
                mFamilyMemberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Views must be found before initData binds adapters and handlers to them, and before
     * initListener attaches clicks.
     */
    private void init(View view) {
        initView(view);
        initData();
        initListener(view);
    }

    private void initView(View view) {
        ivSX = (ImageView) view.findViewById(R.id.ivSX);
        rlSxMessage = (RelativeLayout) view.findViewById(R.id.rlSxMessage);
        tvDynamic = (TextView) view.findViewById(R.id.tvDynamic);
        mGridView = (GridView) view.findViewById(R.id.gridView);
        mPtrFrame = (PtrClassicFrameLayout) view
                .findViewById(R.id.load_more_list_view_ptr_frame);
        mListView = (ListView) view
                .findViewById(R.id.load_more_small_image_list_view);
        mLoadMoreListViewContainer = (LoadMoreListViewContainer) view
                .findViewById(R.id.load_more_list_view_container);
    }

    /**
     * Runs on each onCreateView, so a recreated view starts from the "all" filter and page 0 with
     * new adapters.
     */
    private void initData() {
        msgType = 8;
        mPage = 0;
        mFamilyMemberAdapter = new FamilyItemAdapter();
        mFamilyMessageAdapter = new MessageItemAdapter();
        mGridView.setAdapter(mFamilyMemberAdapter);
        mListView.setAdapter(mFamilyMessageAdapter);

        // 刷新控件
        mPtrFrame.setLoadingMinTime(1000);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                    View content, View header) {
                // Lets a pull start only when mListView is scrolled to its top, so pulling inside
                // the list scrolls it instead of refreshing.
                return PtrDefaultHandler.checkContentCanBePulledDown(
                        frame, mListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Closes the header after 15 seconds in case no reply arrives. Normally
                // setFamilyMessageData closes it sooner by calling refreshComplete.
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPtrFrame.refreshComplete();
                    }
                }, 15000);
                // A refresh always asks for page 0 of the current filter. The reply for page 0
                // clears the list before appending.
                AppEngine
                        .getInstance()
                        .getProtocolSendUtil()
                        .getNews(0,
                                msgType);
            }
        });

        // 加载更多
        mLoadMoreListViewContainer.useDefaultHeader();
        // Each load-more waits one second and then asks for the page after mPage. mPage is read
        // when the delayed runnable runs, not when the scroll happened.
        mLoadMoreListViewContainer
                .setLoadMoreHandler(new LoadMoreHandler() {
                    @Override
                    public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                        mPtrFrame.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppEngine
                                        .getInstance()
                                        .getProtocolSendUtil()
                                        .getNews(mPage + 1,
                                                msgType);
                            }
                        }, 1000);
                    }
                });
    }

    private void initListener(View view) {
        // Each icon and its text label share one action: ivPhoto and tvPhoto behave alike, as do
        // ivSX and tvDynamic.
        view.findViewById(R.id.ivPlus).setOnClickListener(this);
        view.findViewById(R.id.ivPhoto).setOnClickListener(this);
        view.findViewById(R.id.tvPhoto).setOnClickListener(this);
        ivSX.setOnClickListener(this);
        tvDynamic.setOnClickListener(this);

        // a photo message opens the family's photo wall
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Message types are compared as strings, and only type "3" responds to a row tap.
                if ("3".equals(mFamilyMessageList.get(position).getType())) {
                    startActivity(new Intent(getActivity(), PhotoActivity.class));
                }
            }
        });
        mGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                // The tests below run in order. Position 3 can only be the management tile, since
                // at most three members are shown. A grid of size 1 holds only "me", so only the
                // head menu is offered. Otherwise HomeActivity.ACCOUNT_TYPE 0 means this user is
                // the primary account and may rename or delete others, while any other value lets
                // the user only quit, or rename others.
                FamilyMember fm = mFamilyMemberList.get(position);
                // The tile is handled before its user id is read; the tile never gets a user id,
                // so reaching the string comparison below would fail.
                if (position == 3) {
                    getActivity().startActivity(
                            new Intent(getActivity(), FamilyActivity.class));
                } else if (mFamilyMemberList.size() == 1) {
                    modifyHeadDialog(AppEngine.getInstance().getSetting()
                            .getPhoneNum());
                } else if (HomeActivity.ACCOUNT_TYPE == 0) {
                    // 主账号
                    if (fm.getUser_id().equals("is_show_me")) {
                        showMainAccountDialog(AppEngine.getInstance().getSetting()
                                .getPhoneNum());
                    } else {
                        showDeleteMemberDialog(fm.getUser_id(), fm.getPhone());
                    }
                } else {
                    // 被管理的用户
                    if (fm.getUser_id().equals("is_show_me")) {
                        showMemberExitDialog(AppEngine.getInstance().getSetting()
                                .getPhoneNum());
                    } else {
                        showModifyNameDialog(fm.getUser_id(), fm.getPhone());
                    }
                }
            }
        });
    }

    public void setFamilyMemberData(List<FamilyMember> list) {
        // When the grid currently holds only "me", it is first marked as a managed account: type 1
        // and HomeActivity.ACCOUNT_TYPE 1.
        if(mFamilyMemberList.size() == 1){
            mFamilyMemberList.get(0).setType(1);
            HomeActivity.ACCOUNT_TYPE = 1;
        }
        if (list != null) {
            int type = 0;
            // The local user is type 1 (managed) if any received member is type 0 (primary), and
            // type 0 otherwise. Example: [A:0, B:1] gives 1, [B:1] gives 0. The result is written
            // both to the "me" entry and to HomeActivity.ACCOUNT_TYPE.
            for (FamilyMember fm : list) {
                if (fm.getType() == 0) {
                    type = 1;
                }
            }
            FamilyMember me = new FamilyMember();
            me.setNickname(AppEngine.getInstance().getContext()
                    .getResources().getString(R.string.home_me));
            me.setType(type);
            HomeActivity.ACCOUNT_TYPE = type;
            me.setUser_head(HomeActivity.USER_HEAD);
            me.setUser_id("is_show_me");
            // The caller's list is modified in place: "me" is inserted at index 0.
            list.add(0, me);
            // An empty reply leaves only "me", which is then forced to type 1 even though the loop
            // above chose 0.
            if(list.size() == 1){
                list.get(0).setType(1);
                HomeActivity.ACCOUNT_TYPE = 1;
            }
            mFamilyMemberList.clear();
            mFamilyMemberListAll.clear();
            // Splits the list exactly as loadCache does: the first three go to the grid, a
            // management tile is added once there are four or more, and the full list goes to
            // mFamilyMemberListAll.
            mFamilyMemberList.addAll(list.subList(0,
                    list.size() <= 3 ? list.size() : 3));
            mFamilyMemberListAll.addAll(list);
            if (list.size() >= 4){
                FamilyMember ft = new FamilyMember();
                ft.setType(1);
                ft.setNickname(AppEngine.getInstance().getContext()
                        .getResources().getString(R.string.management));
                mFamilyMemberList.add(ft);
            }
            if (mFamilyMemberAdapter != null)
                mFamilyMemberAdapter.notifyDataSetChanged();
        }
    }

    // 更新头像
    public void updateHead() {
        // Index 0 is always the "me" entry. loadCache leaves at least that entry, so the list is
        // never empty here.
        mFamilyMemberList.get(0).setUser_head(HomeActivity.USER_HEAD);
        if (mFamilyMemberAdapter != null)
            mFamilyMemberAdapter.notifyDataSetChanged();
    }

    public void setFamilyMessageData(List<FamilyMessage> list, int totalPage,
            int page) {
        // A non-empty page records its page numbers, clears the feed first if it is page 0, and
        // appends its rows. Example with totalPage 3: pages 0 and 1 leave load-more enabled, and
        // page 2 meets 2 >= 3 - 1 and turns it off. With totalPage 1, page 0 turns it off at once.
        if (list != null && list.size() != 0) {// 有数据
            mTotalPage = totalPage;
            mPage = page;
            if (mPage == 0) {
                mFamilyMessageList.clear();
                if (mPtrFrame != null)
                    mPtrFrame.refreshComplete();
                // a first page turns load more on again (the last page turned it off)
                mLoadMoreListViewContainer.loadMoreFinish(false, true);
            } else {// 加载下一页
                if (mPtrFrame != null)
                    mPtrFrame.refreshComplete();
                mLoadMoreListViewContainer.loadMoreFinish(false, true);
            }
            mFamilyMessageList.addAll(list);
            // This test runs after the branch above, so on the last page it overrides the "has
            // more" flag that was just set.
            if (mPage >= mTotalPage - 1) {
                if (mPtrFrame != null)
                    mPtrFrame.refreshComplete();
                mLoadMoreListViewContainer.loadMoreFinish(false, false);
            }
            if (mFamilyMessageAdapter != null)
                mFamilyMessageAdapter.notifyDataSetChanged();
        } else if (page > 0) {// 下一页无数据
            // An empty later page ends load-more and keeps the pages already shown.
            if (mPtrFrame != null)
                mPtrFrame.refreshComplete();
            mLoadMoreListViewContainer.loadMoreFinish(false, false);
        } else {// 无数据
            // An empty first page under the "all" filter shows two placeholder rows instead of a
            // blank feed. Under any other filter the feed is simply cleared.
            if (msgType == 8) {
                FamilyMessage fm = new FamilyMessage();
                FamilyMessage fm1 = new FamilyMessage();
                // This nickname is matched in MessageItemAdapter, which shows the d5home string
                // for it.
                fm.setContent("胖豆管家");
                fm1.setContent("胖豆管家");
                fm.setNickname("胖豆管家");
                fm1.setNickname("胖豆管家");
                fm.setType("8");
                fm1.setType("8");
                // These two user ids are matched in MessageItemAdapter, which shows the pandou_m1
                // and pandou_m2 texts for them in place of the content.
                fm.setUser_id("123456789");
                fm1.setUser_id("1234567890");
                // The adapter calls getTime().isEmpty(), so the time must be a string. An empty
                // string is shown as the "just" text.
                fm.setTime("");
                fm1.setTime("");
                if (mPtrFrame != null)
                    mPtrFrame.refreshComplete();
                mLoadMoreListViewContainer.loadMoreFinish(false, true);
                mFamilyMessageList.clear();
                mFamilyMessageList.add(fm);
                mFamilyMessageList.add(fm1);
                if (mFamilyMessageAdapter != null)
                    mFamilyMessageAdapter.notifyDataSetChanged();
            } else {
                if (mPtrFrame != null)
                    mPtrFrame.refreshComplete();
                mLoadMoreListViewContainer.loadMoreFinish(false, true);
                mFamilyMessageList.clear();
                // list is null or empty on this path, so the feed ends up empty either way.
                if (list != null)
                    mFamilyMessageList.addAll(list);
                if (mFamilyMessageAdapter != null)
                    mFamilyMessageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // A failure to start the add-member screen is caught and ignored, leaving the fragment as
        // it was.
        case R.id.ivPlus:
            try {
                startActivity(new Intent(getActivity(),
                        AddFamilyMemberActivity.class));
            } catch (Exception e) {
            }
            break;
        case R.id.ivSX:
            // Anchors a new filter popup under ivSX and switches the header background to its
            // pressed state. myOnDismissListener restores the background when the popup closes.
            sx = new SXPopupWindow(getActivity(),
                    1, onSXItemClick);
            sx.showAsDropDown(ivSX);
            rlSxMessage.setBackgroundResource(R.drawable.sx_message_down);
            sx.setOnDismissListener(myOnDismissListener);
            break;
        case R.id.tvDynamic:
            sx = new SXPopupWindow(getActivity(),
                    1, onSXItemClick);
            sx.showAsDropDown(ivSX);
            rlSxMessage.setBackgroundResource(R.drawable.sx_message_down);
            sx.setOnDismissListener(myOnDismissListener);
            break;
        case R.id.ivPhoto:
            try {
                // The analytics event id "3" is logged only after the start call returns without
                // an exception.
                startActivity(new Intent(getActivity(), AddDynamicActivity.class));
                MobclickAgent.onEvent(getActivity(), "3");
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case R.id.tvPhoto:
            try {
                startActivity(new Intent(getActivity(), AddDynamicActivity.class));
                MobclickAgent.onEvent(getActivity(), "3");
            } catch (Exception e) {
                e.printStackTrace();
            }
                break;
        }
    }

    /**
     * Restores the header background that the filter taps changed.
     */
    private PopupWindow.OnDismissListener myOnDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            rlSxMessage.setBackgroundResource(R.drawable.trans);
        }
    };
    /**
     * Each filter option updates the label and msgType, then requests page 0 of that type. mPage
     * is not reset here; it is reset when the page-0 reply arrives in setFamilyMessageData. Taps
     * on any other id only dismiss the popup.
     */
    private OnClickListener onSXItemClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.llXSAll:
                tvDynamic.setText(R.string.home_dynamic);
                msgType = 8;
                AppEngine
                        .getInstance()
                        .getProtocolSendUtil().getNews(0, 8);
                break;
            case R.id.llXSLiuYan:
                tvDynamic.setText(R.string.home_sx_liuyan);
                msgType = 6;
                AppEngine
                        .getInstance()
                        .getProtocolSendUtil().getNews(0, 6);
                break;
            case R.id.llXSPhoto:
                tvDynamic.setText(R.string.home_sx_photo);
                msgType = 3;
                AppEngine
                        .getInstance()
                        .getProtocolSendUtil().getNews(0, 3);
                break;
            case R.id.llXSDevice:
                tvDynamic.setText(R.string.home_sx_device);
                msgType = 2;
                AppEngine
                        .getInstance()
                        .getProtocolSendUtil().getNews(0, 2);
                break;
            }
            // Dismissing also runs myOnDismissListener, which resets the header background.
            sx.dismiss();
        }
    };

    /**
     * Changes the filter without a request or a label update; the next refresh or load-more uses
     * the new value.
     */
    public void setMsgType(int type) {
        msgType = type;
    }

    public int getMsgType() {
        return msgType;
    }

    /**
     * Binds the member grid. A new row view is inflated on every call and convertView is never
     * reused, so position 3 always gets the "more" layout, left unbound.
     */
    private class FamilyItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFamilyMemberList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFamilyMemberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FamilyMember item = mFamilyMemberList.get(position);
            View view;
            if (position == 3) {
                view = LayoutInflater.from(AppEngine.getInstance().getContext())
                        .inflate(R.layout.family_list_item_more, parent, false);
            } else {
                view = LayoutInflater.from(AppEngine.getInstance().getContext())
                        .inflate(R.layout.family_list_item, parent, false);
                TextView tvName = (TextView) view.findViewById(R.id.tvName);
                ImageView ivNamePic = (ImageView) view.findViewById(R.id.ivNamePic);
                // A type-0 member (the primary account) is drawn in orange through an HTML font
                // tag, and the extra icon ivNamePic is shown. This branch calls contains on the
                // nickname directly, so it requires a non-null nickname; the other branch allows
                // null.
                if (item.getType() == 0) {
                    String nickName = item.getNickname();
                    // A nickname containing both "+" and "-" is shown from just after the first
                    // "-". Example: "a+b-Tom" shows "Tom".
                    if (nickName.contains("-") && nickName.contains("+")) {
                        nickName = nickName.substring(nickName
                                .indexOf("-") + 1);
                    }
                    tvName.setText(Html.fromHtml("<font color=\"#ef6c00\">"
                            + nickName + "</font>"));
                    ivNamePic.setVisibility(View.VISIBLE);
                } else {
                    String nickName = item.getNickname();
                    if (nickName != null && nickName.contains("-") && nickName.contains("+")) {
                        nickName = nickName.substring(nickName
                                .indexOf("-") + 1);
                    }
                    tvName.setText(nickName);
                }

                ImageView ivHead = (ImageView) view.findViewById(R.id.ivHead);
                // Head paths are relative: the server file URL is prefixed. An empty path shows
                // the bundled default head.
                if (!TextUtils.isEmpty(item.getUser_head())) {
                    String imgUrl = RestClient.getServerFileUrl()
                            + item.getUser_head();
                    ImageLoader.getInstance()
                            .displayImage(imgUrl, ivHead, options);
                } else {
                    ivHead.setImageResource(R.drawable.defult_head);
                }
            }
            return view;
        }

    }

    /**
     * Binds the feed rows. Like the grid adapter, it inflates a fresh row on every call. The type
     * string and, for type "2", the opcode choose how the content text is built.
     */
    private class MessageItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFamilyMessageList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFamilyMessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FamilyMessage item = mFamilyMessageList.get(position);
            View view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.message_list_item, parent, false);
            TextView tvNickname = (TextView) view
                    .findViewById(R.id.tvNickname);
            String nickName = item.getNickname();
            // The trimmed name is used only in the final branch. The two special cases compare the
            // untrimmed nickname and map it to localized strings instead.
            if (nickName.contains("+") && nickName.contains("-")) {
                nickName = nickName.substring(nickName
                        .indexOf("-") + 1);
            }
            if (item.getNickname().equalsIgnoreCase("我")) {
                tvNickname.setText(AppEngine.getInstance().getContext()
                        .getResources().getString(R.string.home_me));
            } else if (item.getNickname().equalsIgnoreCase("胖豆管家")) {
                tvNickname.setText(AppEngine.getInstance().getContext()
                        .getResources().getString(R.string.d5home));
            } else {
                tvNickname.setText(nickName);
            }

            TextView tvAddress = (TextView) view
                    .findViewById(R.id.tvAddress);
            // Type "1" rows draw the address in red. Their content is an integer code, which
            // RecodeUtil turns into text.
            if (item.getType().equals("1")) {
                tvAddress.setText(Html.fromHtml("<font color=\"#FF0000\">"
                        + item.getAddress() + "</font>"));
            } else {
                tvAddress.setText(item.getAddress());
            }
            if (StringUtils.isNull(item.getAddress())) {
                tvAddress.setVisibility(View.GONE);
            } else {
                tvAddress.setVisibility(View.VISIBLE);
            }
            TextView tvContent = (TextView) view
                    .findViewById(R.id.tvContent);
            if (item.getType().equals("1")) {
                // If the content is not a number, the exception is caught and tvContent keeps its
                // layout text.
                try {
                    int code = Integer.parseInt(item.getContent());
                    tvContent.setText(Html
                            .fromHtml("<font color=\"#FF0000\">"
                                    + RecodeUtil.getStringByCode(
                                            getActivity(), code, "")
                                    + "</font>"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(item.getType().equals("3")){
            	// The content is inserted into the upload_image format string.
            	tvContent.setText(String.format(AppEngine.getInstance().getContext()
                        .getResources().getString(R.string.upload_image), item
                        .getContent()));
            } else if (item.getType().equals("2")) {// 设备
                // Device rows choose a format string by opcode: 2 added, 3 renamed, 4 deleted, 5
                // reset. Any other opcode shows the raw content.
                if (item.getOpcode() == 2) {
                    tvContent.setText(String.format(AppEngine.getInstance()
                            .getContext().getResources()
                            .getString(R.string.add_xx_device_succ), item
                            .getContent()));
                } else if (item.getOpcode() == 3) {
                    try {
                        // Rename content holds two names separated by a comma. Example:
                        // "Lamp,Desk" fills the format as ("Lamp", "Desk"). Content with no comma
                        // throws, which is caught and leaves the text unset.
                        tvContent.setText(String.format(AppEngine
                                .getInstance().getContext().getResources()
                                .getString(R.string.device_xx_rename), item
                                .getContent().split(",")[0], item
                                .getContent().split(",")[1]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (item.getOpcode() == 4) {
                    tvContent.setText(String.format(AppEngine
                            .getInstance().getContext().getResources()
                            .getString(R.string.del_xx_device), item
                            .getContent()));
                } else if (item.getOpcode() == 5) {
                    tvContent.setText(String.format(AppEngine
                            .getInstance().getContext().getResources()
                            .getString(R.string.device_xx_reset), item
                            .getContent()));
                } else {
                    tvContent.setText(item.getContent());
                }
            } else {
                // The two placeholder rows built by setFamilyMessageData are recognized by their
                // user ids and get fixed resource texts.
                if(item.getUser_id().equalsIgnoreCase("123456789")){
                    tvContent.setText(AppEngine.getInstance().getContext().getResources().getString(R.string.pandou_m1));
                } else if(item.getUser_id().equalsIgnoreCase("1234567890")){
                    tvContent.setText(AppEngine.getInstance().getContext().getResources().getString(R.string.pandou_m2));
                } else {
                    tvContent.setText(item.getContent());
                }
            }
            // Visibility follows the raw content, not the text built above. An empty content hides
            // the line even when a format string would have produced text.
            if (StringUtils.isNull(item.getContent())) {
                tvContent.setVisibility(View.GONE);
            } else {
                tvContent.setVisibility(View.VISIBLE);
            }
            TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
            // getTime must not return null here. An empty time shows the "just" text, and anything
            // else is formatted by Utils.getFormatTime.
            if (item.getTime().isEmpty()) {
                tvTime.setText(AppEngine.getInstance().getContext()
                        .getResources().getString(R.string.just));
            } else {
                tvTime.setText(Utils.getFormatTime(item.getTime()));
            }
            ImageView ivHead = (ImageView) view.findViewById(R.id.ivHead);
            if (!TextUtils.isEmpty(item.getUser_head())) {
                String imgUrl = RestClient.getServerFileUrl()
                        + item.getUser_head();
                ImageLoader.getInstance()
                        .displayImage(imgUrl, ivHead, options);
            } else {
                ivHead.setImageResource(R.drawable.defult_head);
            }
            // The tag always carries the prefixed URL, even when the head path is empty.
            ivHead.setTag(RestClient.getServerFileUrl() + item.getUser_head());
            ImageView ivImg = (ImageView) view.findViewById(R.id.ivImg);
            // The image click handler reads this full URL back from the tag. The video branch
            // below overwrites the tag with the message itself.
            ivImg.setTag(RestClient.getServerFileUrl() + item.getImage());
            // Attachments take precedence in order: image, then video, then audio. A row shows at
            // most one of them.
            if (!TextUtils.isEmpty(item.getImage())) {
            	ivImg.setVisibility(View.VISIBLE);
            	if (!TextUtils.isEmpty(item.getImage())) {
                    String imgUrl = RestClient.getServerFileUrl()
                            + item.getImage();
                    ImageLoader.getInstance()
                            .displayImage(imgUrl, ivImg, options1);
                } else {
                	ivImg.setImageResource(R.drawable.default_pic);
                }
                ivImg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String url = (String) v.getTag();
                            Intent i = new Intent(getActivity(), ImageViewActivity.class);
                            // The full server URL is passed under the "fileName" extra, and launch
                            // failures are ignored.
                            i.putExtra("fileName", url);
                            getActivity().startActivity(i);
                        } catch (Exception e) {

                        }
                    }
                });
			} else if (!TextUtils.isEmpty(item.getVide())) {
            	ivImg.setVisibility(View.VISIBLE);
            	ivImg.setImageResource(R.drawable.video);
            	ivImg.setTag(item);
                ivImg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            FamilyMessage i = (FamilyMessage) v.getTag();
                            // Hands the video URL to any app that can view "video/mp4". If none is
                            // installed, the exception is caught and printed.
                            Intent it = new Intent("android.intent.action.VIEW");  
                            it.setDataAndType(Uri.parse(RestClient.getServerFileUrl() + i.getVide()), "video/mp4");  
                            startActivity(it); 
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
			} else if ((!TextUtils.isEmpty(item.getAudio()))) {
				// For an audio message the image view is hidden and the audio strip is shown. The
				// clip length in seconds is read from the part of the file name after its last
				// underscore.
				ivImg.setVisibility(View.GONE);
				LinearLayout llAudio = (LinearLayout) view
						.findViewById(R.id.llAudio);
				llAudio.setVisibility(View.VISIBLE);
				llAudio.setTag(item);
				llAudio.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView tvLen = (TextView) v.findViewById(R.id.tvLen);
						FamilyMessage i = (FamilyMessage) v.getTag();
						toPlayAudio(RestClient.getServerFileUrl()
								+ i.getAudio());
						// Example: an audio file whose name without extension is "rec_12" gives
						// miao = 12, so the countdown runs 12000 ms in one-second ticks. A suffix
						// that does not parse leaves 0, and the timer ends at once.
						String name = Utils.getNameByPathNoExt(item.getAudio());
						int miao = 0;
						try {
							miao = Integer.parseInt(name.substring(name
									.lastIndexOf("_") + 1));
						} catch (Exception e) {
							e.printStackTrace();
						}
						ImageView audioPlay = (ImageView) v
								.findViewById(R.id.audioPlay);
						// The play icon's background must be an AnimationDrawable, or this cast
						// fails. The animation is set to loop and is stopped by
						// AudioTimeCount.onFinish.
						AnimationDrawable ani = (AnimationDrawable) audioPlay
								.getBackground();
						ani.setOneShot(false);
						ani.start();
						// The countdown only drives the label and the animation; it does not track
						// the MediaPlayer's actual progress.
						AudioTimeCount atc = new AudioTimeCount(miao * 1000,
								1000, tvLen, ani, audioPlay);
						atc.start();
					}
				});
				TextView tvLen = (TextView) view.findViewById(R.id.tvLen);
				String name = Utils.getNameByPathNoExt(item.getAudio());
				// Shows the seconds with a closing quote mark, so "rec_12" becomes 12".
				tvLen.setText(name.substring(name
						.lastIndexOf("_") + 1) + "\"");
			} else {
				ivImg.setVisibility(View.GONE);
			}
            RelativeLayout r = (RelativeLayout) view
                    .findViewById(R.id.rlItem4Msg);
            r.setTag(item);
            return view;
        }

    }
    

    /**
     * Counts down one audio clip's length in one-second ticks, showing the remaining seconds in
     * the row's length label. When it ends it stops the play animation and shows the full length
     * again.
     */
    private class AudioTimeCount extends CountDownTimer {
		private TextView tvLen;
		private long timeCount;
		private ImageView ivImg;
		private AnimationDrawable ani;

		public AudioTimeCount(long millisInFuture, long countDownInterval,
				TextView tv, AnimationDrawable ad, ImageView iv) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			tvLen = tv;
			ani = ad;
			timeCount = millisInFuture;
			ivImg = iv;
		}

		public void onFinish() {
			if (ani != null) {
				ani.stop();
			}
            // timeCount keeps the starting length, so the label returns to the full clip length.
            // Example: 12000 ms shows 12".
            tvLen.setText(timeCount / 1000 + "\"");
            // Puts back the audio_play animation resource as the background; the next tap reads
            // and casts it again.
            ivImg.setBackgroundResource(R.anim.audio_play);
		}

		public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 11999 ms remaining shows 11.
            int time = (int) (millisUntilFinished / 1000);
            tvLen.setText(time + "\"");
		}
	}

    private void toPlayAudio(String url) {
        try {
            // Each call creates a new player and overwrites the field. Preparing is asynchronous:
            // playback starts in onPrepared, and the player releases itself in onCompletion.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer
                    .setOnPreparedListener(new OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });

            mediaPlayer
                    .setOnCompletionListener(new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 主账号提示
    private void showMainAccountDialog(String phone) {
        // Menu for the primary account's own tile: the phone number as a header, change head,
        // disband the family, and hand over the admin role.
        final MemberMenuDialog dialog = new MemberMenuDialog(getActivity());
        dialog.setMenu0(phone);
        dialog.setMenu1(R.string.modify_head);
        dialog.setMenu2(R.string.disband_familys);
        // the admin hands the role to another member
        dialog.setMenu3(R.string.select_admin, new OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SelectMemberActivity.class));
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setMenu1Onclick(new OnClickListener() {
            public void onClick(View arg0) {
                try {
                    // Opens the system picker for images in external storage, using
                    // RESULT_LOAD_IMAGE as the request code.
                    Intent i = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Started from the activity, like the other head pickers, so the picked image
                    // comes back to HomeActivity.onActivityResult.
                    getActivity().startActivityForResult(i, RESULT_LOAD_IMAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.setMenu2Onclick(new OnClickListener() {
            public void onClick(View arg0) {
                // The confirmation dialog opens before this menu closes; disbanding happens only
                // if the user confirms there.
                sureDisbandDialog();
                dialog.dismiss();
            }
        });
        dialog.setCanclOnclick(new OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void sureDisbandDialog() {
        // Sends disbandFamily only when the right button is pressed. The lists shown here stay
        // unchanged until a new member list arrives through setFamilyMemberData.
        final HAlertDialog dialog = new HAlertDialog(getActivity());
        dialog.setMessage(R.string.home_disbind_tips);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setLeftButton(R.string.cancel, new OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.setRightButton(R.string.home_disbind, new OnClickListener() {
            public void onClick(View arg0) {
                // 解散
                AppEngine.getInstance().getProtocolSendUtil()
                        .disbandFamily();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showDeleteMemberDialog(final String memberId, String phone) {
        // Menu the primary account sees on another member's tile: rename that member, or delete
        // them after a confirmation.
        final MemberMenuDialog dialog = new MemberMenuDialog(getActivity());
        dialog.setMenu0(phone);
        dialog.setMenu1(R.string.fm_modify_name);
        dialog.setMenu2(R.string.delete_members);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setMenu1Onclick(new OnClickListener() {
            public void onClick(View arg0) {
                final ModifyNameAlertDialog emDialog = new ModifyNameAlertDialog(
                        getActivity());
                emDialog.setMessage(R.string.fm_modify_name);
                emDialog.setRightButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        emDialog.dismiss();
                        nickName = emDialog.getNickName();
                        // The rename is sent only when the entered text is not empty, and memberId
                        // is the one captured from the tapped tile.
                        if (!nickName.isEmpty()) {
                            // 修改昵称
                            AppEngine
                                    .getInstance()
                                    .getProtocolSendUtil()
                                    .modifyNickname(
                                            nickName,
                                            memberId);
                        }
                    }
                });
                emDialog.show();
                // The menu closes right after the rename dialog opens; the rename dialog stays up
                // on its own.
                dialog.dismiss();
            }
        });
        dialog.setMenu2Onclick(new OnClickListener() {
            public void onClick(View arg0) {
                // 删除成员
                sureDeleteDialog(memberId);
                dialog.dismiss();
            }
        });
        dialog.setCanclOnclick(new OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void sureDeleteDialog(final String memberId) {
        // Sends delFamilyMember for the captured id only on confirmation; cancel or a touch
        // outside sends nothing.
        final HAlertDialog dialog = new HAlertDialog(getActivity());
        dialog.setMessage(R.string.home_del_tips);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setLeftButton(R.string.cancel, new OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.setRightButton(R.string.ok, new OnClickListener() {
            public void onClick(View arg0) {
                // 删除成员
                AppEngine.getInstance().getProtocolSendUtil()
                        .delFamilyMember(memberId);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 退出家庭提示
    private void showMemberExitDialog(String phone) {
        // Menu a managed member sees on their own tile: change head, or quit the family after a
        // confirmation.
        final MemberMenuDialog dialog = new MemberMenuDialog(getActivity());
        dialog.setMenu0(phone);
        dialog.setMenu1(R.string.modify_head);
        dialog.setMenu2(R.string.quite_familys);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setMenu1Onclick(new OnClickListener() {
            public void onClick(View arg0) {
                try {
                    Intent i = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    getActivity().startActivityForResult(i, RESULT_LOAD_IMAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.setMenu2Onclick(new OnClickListener() {
            public void onClick(View arg0) {
                sureMemberExitDialog();
                dialog.dismiss();
            }
        });
        dialog.setCanclOnclick(new OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void sureMemberExitDialog() {
        final HAlertDialog dialog = new HAlertDialog(getActivity());
        dialog.setMessage(R.string.home_quit_tips);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setLeftButton(R.string.cancel, new OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.setRightButton(R.string.ok, new OnClickListener() {
            public void onClick(View arg0) {
                // The quit request carries the user id of the last type-0 entry in the full member
                // list. The "me" entry is type 1 for a managed user, so it is not chosen. If no
                // entry is type 0, an empty id is sent.
                String primaryId = "";
                for (FamilyMember fm : mFamilyMemberListAll) {
                    if (fm.getType() == 0) {
                        primaryId = fm.getUser_id();
                    }
                }
                AppEngine.getInstance().getProtocolSendUtil()
                        .quitFamily(primaryId);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void modifyHeadDialog(String phone) {
        // Used when the grid holds only "me": menu 2 is hidden, so changing the head is the only
        // action.
        final MemberMenuDialog dialog = new MemberMenuDialog(getActivity());
        dialog.setMenu0(phone);
        dialog.setMenu1(R.string.modify_head);
        dialog.setCanceledOnTouchOutside(true);
        dialog.hideMenu2(true);
        dialog.setMenu1Onclick(new OnClickListener() {
            public void onClick(View arg0) {
                try {
                    Intent i = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    getActivity().startActivityForResult(i, RESULT_LOAD_IMAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.setMenu2Onclick(new OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.setCanclOnclick(new OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showModifyNameDialog(final String memberId, String phone) {
        // Menu a managed member sees on another member's tile: rename only, since menu 2 is
        // hidden.
        final MemberMenuDialog dialog = new MemberMenuDialog(getActivity());
        dialog.setMenu0(phone);
        dialog.setMenu1(R.string.fm_modify_name);
        dialog.setCanceledOnTouchOutside(true);
        dialog.hideMenu2(true);
        dialog.setMenu1Onclick(new OnClickListener() {
            public void onClick(View arg0) {
                final ModifyNameAlertDialog emDialog = new ModifyNameAlertDialog(
                        getActivity());
                emDialog.setMessage(R.string.fm_modify_name);
                emDialog.setRightButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        emDialog.dismiss();
                        nickName = emDialog.getNickName();
                        // Spaces and newlines are removed only for the emptiness test; the
                        // untrimmed text is what gets sent. Example: "  " sends nothing, while "
                        // Ann " is sent as " Ann ".
                        String temp = nickName.replace(" ", "");
                        temp = temp.replace("\n", "");
                        if (!temp.isEmpty()) {
                            // 修改昵称
                            AppEngine
                                    .getInstance()
                                    .getProtocolSendUtil()
                                    .modifyNickname(
                                            nickName,
                                            memberId);
                        }
                    }
                });
                emDialog.show();
                dialog.dismiss();
            }
        });
        dialog.setCanclOnclick(new OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 复制图片后上传新头像
    public void toModifyHead(String picturePath) {
        // Copies the picked file through D5FileUtil under the name taken from its path. Only if
        // the copy succeeds does it request a head upload from the D5Home folder of external
        // storage, passing the app's version number. An empty path does nothing.
        if (!TextUtils.isEmpty(picturePath)) {
            String fileName = Utils.getNameByPath(picturePath);
            String smallName = Utils.getNameByPath(picturePath);
            boolean copied = D5FileUtil.copyFileAndRename(picturePath,
                    smallName);
            if (copied) {
                File sdCard = Environment.getExternalStorageDirectory();
                mFileName = fileName;
                int ver = Utils.getVersionNum(getActivity());
                AppEngine
                        .getInstance()
                        .getProtocolSendUtil()
                        .modifyHead(
                                sdCard.getPath() + "/D5Home/"
                                        + fileName, ver);
            }
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Sets the support Fragment's private child-manager field to null after detaching, so
            // this retained instance carries no child manager into its next attach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // The support library in use (r7) has no child fragment manager: nothing to clear.
        } catch (IllegalAccessException e) {
            // Any other reflection access failure is rethrown unchecked and ends the detach with
            // an error.
            throw new RuntimeException(e);
        }
    }
}
