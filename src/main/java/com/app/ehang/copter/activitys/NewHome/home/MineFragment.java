/*
 * Builds a profile screen as a list: the header shows the user's nickname, signature, portrait and
 * lifetime flight totals, and the rows open rankings, events, feedback, about, a version check,
 * password reset and logout. onCreateView builds the list and starts a silent version check, while
 * onResume shows the locally saved profile at once and then replaces it with the server copy.
 * EventBus events drive the rest: flight totals are cached and shown, and version-check results
 * swap the update row at appItemID between a plain form and a red-dot form. The static profile
 * field is shared by the portrait download, the preview dialog and logout, which blanks it and
 * posts FRAG_CHANGE.
 */
package com.app.ehang.copter.activitys.NewHome.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.AboutActivity;
import com.app.ehang.copter.activitys.EditProfileActivity;
import com.app.ehang.copter.activitys.FeedbackActivity;
import com.app.ehang.copter.activitys.FindPasswordActivity2;
import com.app.ehang.copter.activitys.NewHome.home.functions.OfficialFunctionsActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.ranking.FlightRankingsActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.record.FlightRecordActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.share.ShareUtils;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.adapter.PropertiesAdapter;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterHistoryBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.ListItem;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.bean.VerticalImageSpan;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterDataUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.NetworkUtils;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.app.ehang.copter.utils.http.Netroid;
import com.bumptech.glide.Glide;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MineFragment extends BaseFragment {

    /**
     * Placeholder text that an image span is laid over; at 7 characters, every icon span built
     * from offset 0 covers exactly this text, and the click handler and getItemID still see it in
     * the raw string.
     */
    private static final String SPAN_INDEX = "[smile]";
    private ListView listView;
    private GlobalDialog globalDialog;
    private PropertiesAdapter adapter;
    private ArrayList<ListItem> items;
    /**
     * Static, so it outlives this fragment; it is assigned in getProfileInfo and read by
     * downloadUserPortrait, portraitPreviewDialog and the logout confirmation.
     */
    public static ProfileBean profile;

    private static int EDITINFO_PAGE_REQ_CODE = 100;
    private String iconString;
    private TextView nickName, signature;
    private ImageButton editProfile;
    private ImageView ivPortrait;
    private LinearLayout llTotalDistance;
    private TextView totalHeight;
    private TextView totalSortie;
    private TextView totalDistance;
    private TextView totalTime;
    private RelativeLayout rlFlyRecord;
    private LinearLayout llFlyRecord;
    private Context context;
    /**
     * Set to true only when the portrait file download succeeds.
     */
    public static boolean isGetProfile = false;
    private String TAG = "MineFragment";
    /**
     * Five spaces placed between an icon placeholder and its label, so every row label string is
     * SPAN_INDEX, then these spaces, then the label.
     */
    private String emptySpaceBetweenIconAndText = "     ";
    /**
     * While true, an APP_NONE_UPDATE result is silent; it goes false after any version result or a
     * manual check, so later "no update" results show a toast.
     */
    private boolean isFirstTimeCheckAppVersion = true;
    /**
     * Index in items of the app-update row, found in initView; every red-dot swap replaces the
     * element at this index.
     */
    private int appItemID = 0;

    /**
     * Both parameters are ignored; the fragment is created with no arguments.
     */
    public static MineFragment newInstance(String param1, String param2) {
        MineFragment fragment = new MineFragment();
        return fragment;
    }

    GlobalDialog logoutDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        // Fields are injected before initView runs, and the profile portrait download comes last,
        // so it only starts when the static profile was already filled by an earlier onResume.
        ViewUtils.inject(this, view);
        initView(view);
        getInfos();
        downloadUserPortrait();
        return view;
    }

    private void initView(View view) {
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_head, null);
        View footView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_foot, null);
        // Header views are looked up on the inflated header, not the fragment root, because the
        // header is attached to the ListView rather than to the fragment layout.
        llTotalDistance = (LinearLayout) headView.findViewById(R.id.llTotalDistance);
        totalHeight = (TextView) headView.findViewById(R.id.totalHeight);
        editProfile = (ImageButton) headView.findViewById(R.id.editProfile);
        totalDistance = (TextView) headView.findViewById(R.id.totalDistance);
        totalTime = (TextView) headView.findViewById(R.id.totalTime);
        totalSortie = (TextView) headView.findViewById(R.id.totalSortie);
        ivPortrait = (ImageView) headView.findViewById(R.id.ivPortrait);
        signature = (TextView) headView.findViewById(R.id.signature);
        nickName = (TextView) headView.findViewById(R.id.nickName);
        rlFlyRecord = (RelativeLayout) headView.findViewById(R.id.rlFlyRecord);
        llFlyRecord = (LinearLayout) headView.findViewById(R.id.llFlyRecord);
        // Three areas of the header all open the same flight record screen.
        rlFlyRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseActivity.currentActivity, FlightRecordActivity.class));
            }
        });
        llFlyRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseActivity.currentActivity, FlightRecordActivity.class));
            }
        });
        llTotalDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseActivity.currentActivity, FlightRecordActivity.class));
            }
        });
        // Fills the totals from the cached history before the network data arrives, so the header
        // has values at once when a cache exists.
        setCopterHistory(CopterHistoryBean.getCopterHistoryCache());
        listView = (ListView) view.findViewById(R.id.list1);
        // Header and footer are added before setList installs the adapter; on older Android
        // versions a header added after setAdapter is rejected. The footer is passed as not
        // selectable, so it never reaches the click listener.
        listView.addHeaderView(headView);
        listView.addFooterView(footView, null, false);
        items = new ArrayList<ListItem>();
        setList();
        editProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseActivity.currentActivity, EditProfileActivity.class));
            }
        });
        ivPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portraitPreviewDialog();
            }
        });

        // Replaces the adapter that setList created over the same items list, so the rows built
        // there are kept.
        adapter = new PropertiesAdapter(items, getActivity());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are dispatched by their visible text rather than by position, so header
                // rows and blank rows do not shift the mapping. A row counts only when its root is
                // a FrameLayout whose first child is a TextView; any other row does nothing.
                if (view instanceof FrameLayout) {
                    view = ((FrameLayout) view).getChildAt(0);
                    if (view instanceof TextView) {
                        String clickText = ((TextView) view).getText().toString();
                        // Matching uses contains on the full label text, which still includes the
                        // placeholder and the spacing, so only the localized label has to be
                        // present.
                        if (clickText.contains(ResourceManager.getString(R.string.feedback))) {
                            startActivity(new Intent(getActivity(), FeedbackActivity.class));
                        } else if (clickText.contains(ResourceManager.getString(R.string.about))) {
                            startActivity(new Intent(getActivity(), AboutActivity.class));
                        } else if (clickText.contains(ResourceManager.getString(R.string.reset_password))) {
                            Intent intent = new Intent(getActivity(), FindPasswordActivity2.class);
                            // With no logged-in user the password row does nothing. A user whose
                            // simple name is "third_login_key" gets a prompt dialog instead of the
                            // reset screen; any other user's simple name is passed on under
                            // "user_name_key".
                            UserBean userBean = UserBean.getUser();
                            if (null != userBean) {
                                if (StringUtil.equals("third_login_key", userBean.getSimpleName())) {
                                    GlobalDialog dialog = new GlobalDialog(getActivity());
                                    dialog.setTitle(ResourceManager.getString(R.string.dialog_Prompt));
                                    dialog.setMessage(ResourceManager.getString(R.string.third_find_pw_error_text));
                                    dialog.setShowCancelBtn(false);
                                    dialog.show();
                                } else {
                                    intent.putExtra("user_name_key", userBean.getSimpleName());
                                    startActivity(intent);
                                }
                            }
                        } else if (clickText.contains(ResourceManager.getString(R.string.logout))) {
                            logout();
                        } else if (clickText.contains(ResourceManager.getString(R.string.app_update))) {
                            // The red dot is cleared both here and, through the event, elsewhere;
                            // setting the HomeActivity flag stops a later APP_HAVE_UPDATE event
                            // from putting the dot back on this row.
                            EventBus.getDefault().post(new MessageEvent(EventType.DISAPPEAR_RED_POINT));
                            if (items.get(appItemID).isShowingRedSIgn()) {
                                if (!HomeActivity.isShowedAppUpgradeRedSign) {
                                    HomeActivity.isShowedAppUpgradeRedSign = true;
                                }
                            }

                            // The row is rebuilt without the dot before the check runs, so the dot
                            // does not remain while the result is pending.
                            items.set(appItemID, getRedPointAppItem(false));
                            adapter.notifyDataSetChanged();

                            if (NetworkUtils.isNetworkAvailable(ResourceManager.getContext())) {
                                // Cleared before the manual check, so a "no update" result from it
                                // shows a toast instead of staying silent.
                                isFirstTimeCheckAppVersion = false;
                                VersionUpdateActivity.checkAppVersion(getActivity(), true,true);
                            } else {
                                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_unconnect));
                            }

                        }
                        // Activity
                        else if (clickText.contains(ResourceManager.getString(R.string.minefragment_activity_text))) {
                            startActivity(new Intent(BaseActivity.currentActivity, OfficialFunctionsActivity.class));

                        } else if (clickText.contains(ResourceManager.getString(R.string.fly_ranking))) {
                            startActivity(new Intent(BaseActivity.currentActivity, FlightRankingsActivity.class));
                        }
                    }
                }
            }
        });
        setActionBar(false);

        // Reset to true because getInfos, which runs right after initView, starts a silent check
        // whose "no update" result should show no toast.
        isFirstTimeCheckAppVersion = true;
        // With the ten rows from setList the update label sits at index 6, so the scan returns 6
        // unless a later row also contains the label. The row is then rebuilt through
        // getRedPointAppItem, so it starts without a dot and carries the version name on its
        // right.
        appItemID = getItemID(ResourceManager.getString(R.string.app_update));
        items.set(appItemID, getRedPointAppItem(false));
        adapter.notifyDataSetChanged();

    }

    private void downloadUserPortrait() {
        if (profile != null) {
            if (profile.ico != null) {
                // Downloads to a fixed local path, and only when the profile has a non-null icon
                // value; download progress and errors are not acted on.
                Netroid.addFileDownload(StaticValues.sElralioUserProfilePath,
                        profile.ico,
                        new Listener<Void>() {

                            @Override
                            public void onSuccess(Void response) {
                                isGetProfile = true;
                            }

                            @Override
                            public void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            public void onProgressChange(long fileSize,
                                                         long downloadedSize) {
                                super.onProgressChange(fileSize, downloadedSize);
                            }

                            @Override
                            public void onError(NetroidError error) {
                            }
                        });
            }
        }
    }

    private void getInfos() {
        // The two false flags make this the silent launch check; its result comes back as an
        // APP_NONE_UPDATE or APP_HAVE_UPDATE event handled in onEventMainThread.
        VersionUpdateActivity.checkAppVersion(ResourceManager.getContext(), false, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void portraitPreviewDialog() {
        Dialog dialog = new Dialog(getActivity(), R.style.myDialog);
        // The dialog is shown before its content is set, so the window lookup happens on a dialog
        // that is already showing.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_portrait_preview);
        ImageView pre_portrait = (ImageView) window.findViewById(R.id.pre_portrait);
        // With no profile, or an icon that is null or empty, a bundled avatar is used: male for a
        // missing profile or sex 0, the other avatar for any other sex value.
        if (profile == null || profile.ico == null || profile.ico.equals("")) {
            if (profile == null || profile.sex == 0) {
                pre_portrait.setImageResource(R.mipmap.icon_head_portrait_male);
            } else {
                pre_portrait.setImageResource(R.mipmap.icon_head_portrait_woman);
            }
        } else {
            String ico = profile.ico;
            // A set icon is turned into a full URL by ShareUtils. While it loads, a placeholder is
            // shown, and if it fails, the avatar chosen by sex is shown instead.
            ico = ShareUtils.getPortraitUrl(ico);
            int defaultPic = 0;
            // The sex for the fallback image is read from ProfileBean.getProfile(), not from the
            // static profile field checked above.
            if (ProfileBean.getProfile().sex == 0) {
                defaultPic = R.mipmap.icon_head_portrait_male;
            } else {
                defaultPic = R.mipmap.icon_head_portrait_woman;
            }
            Glide.with(this).load(ico).centerCrop().crossFade().error(defaultPic).placeholder(R.mipmap.bg_default).into(pre_portrait);
        }
    }

    /**
     * Builds ten rows in a fixed order: 0 blank title, 1 ranking, 2 blank, 3 events, 4 feedback, 5
     * about, 6 app update, 7 blank, 8 reset password, 9 logout. getItemID and appItemID rely on
     * these positions.
     */
    private void setList() {
        // 标题
        ListItem itemTitle = new ListItem();
        // Type 4 marks a blank separator row; its empty label never matches a click branch.
        itemTitle.setType(4).setLeftText("");
        items.add(itemTitle);

        //排行榜
        ListItem ranking = new ListItem();

        SpannableString sRankingUpdate = new SpannableString(SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.fly_ranking));
        VerticalImageSpan spannableRanking = new VerticalImageSpan(getActivity(), R.mipmap.icon_flight_charts, DynamicDrawableSpan.ALIGN_BASELINE);
        // The icon covers offsets 0 to 7, exactly the placeholder, and leaves the spacing and
        // label as plain text.
        sRankingUpdate.setSpan(spannableRanking, 0, SPAN_INDEX.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ranking.setLeftText(sRankingUpdate)
                .setRightText(ResourceManager.getString(R.string.global_flight_ranking_gray_text));
        items.add(ranking);


        // 空的Item
        ListItem item2 = new ListItem();

        item2.setType(4).setLeftText("");


        items.add(item2);

        //活动
        ListItem itemActivity = new ListItem();
        SpannableString activity = new SpannableString(SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.minefragment_activity_text));
        VerticalImageSpan spannableActivity = new VerticalImageSpan(getActivity(), R.mipmap.icon_official_events, DynamicDrawableSpan.ALIGN_BASELINE);
        activity.setSpan(spannableActivity, 0, SPAN_INDEX.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        itemActivity.setLeftText(activity);
        items.add(itemActivity);


        //反馈、关于、更新

        // 反馈
        ListItem itemFeedback = new ListItem();
        SpannableString sFeedBack = new SpannableString(SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.feedback));
        VerticalImageSpan spannableFeedback = new VerticalImageSpan(getActivity(), R.mipmap.icon_user_feedback, DynamicDrawableSpan.ALIGN_BASELINE);
        sFeedBack.setSpan(spannableFeedback, 0, SPAN_INDEX.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        itemFeedback.setLeftText(sFeedBack);
        items.add(itemFeedback);

        // 关于
        ListItem itemAbout = new ListItem();
        SpannableString sAbout = new SpannableString(SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.about));
        VerticalImageSpan spannableAbout = new VerticalImageSpan(getActivity(), R.mipmap.icon_about_software, DynamicDrawableSpan.ALIGN_BASELINE);
        sAbout.setSpan(spannableAbout, 0, SPAN_INDEX.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        itemAbout.setLeftText(sAbout);
        items.add(itemAbout);


        // 软件更新
        ListItem itemAppUpdate = new ListItem();
        SpannableString sAppUpdate = new SpannableString(SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.app_update));
        VerticalImageSpan spannableAppUpdate = new VerticalImageSpan(getActivity(), R.mipmap.icon_software_update, DynamicDrawableSpan.ALIGN_BASELINE);
        sAppUpdate.setSpan(spannableAppUpdate, 0, SPAN_INDEX.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        itemAppUpdate.setLeftText(sAppUpdate);
        items.add(itemAppUpdate);

        // 空的Item
        ListItem itemTitle2 = new ListItem();
        itemTitle2.setType(4).setLeftText("");
        items.add(itemTitle2);

        // 修改密码
        ListItem itemResetPassword = new ListItem();
        // This row has no placeholder and no icon, only the spacing, so its label lines up with
        // the rows that have icons.
        itemResetPassword.setLeftText(emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.reset_password));
        items.add(itemResetPassword);

        // 注消
        ListItem itemLogout = new ListItem();
        String logoutText = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.logout);
        SpannableString sLogout = new SpannableString(logoutText);

        VerticalImageSpan spannableLogout = new VerticalImageSpan(getActivity(), R.mipmap.icon_log_out, DynamicDrawableSpan.ALIGN_BASELINE);
        sLogout.setSpan(spannableLogout, 0, SPAN_INDEX.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);


        ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                getResources().getColor(R.color.c1));
        // The color starts right after the placeholder, at offset 7, and runs to the end, so both
        // the spacing and the logout label are tinted while the icon is not.
        sLogout.setSpan(colorSpan, SPAN_INDEX.length(), logoutText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        itemLogout.setLeftText(sLogout);
        items.add(itemLogout);

        adapter = new PropertiesAdapter(items, getActivity());

        listView.setAdapter(adapter);
        // Starts a network request for copter data; GET_COPTER_DATA events carrying a
        // CopterHistoryBean are handled in onEventMainThread, which caches the totals and shows
        // them.
        CopterData.getInstance().getCopterDataByNet();
        adapter.notifyDataSetChanged();
    }

    private void showTipDialog(final String title, final String msg,
                               String comfirmBtnText, boolean isShowCancelBtn,
                               GlobalDialog.OnConfirmClick onConfirmClick) {
        // A new dialog is built only when none exists or the last one was closed, so a second call
        // while a tip is showing is dropped. A null title hides the title area, and cancel only
        // dismisses.
        if (globalDialog == null || !globalDialog.isShowing()) {
            globalDialog = new GlobalDialog(getActivity());
            if (title != null) {
                globalDialog.setTitle(title);
            } else {
                globalDialog.setTitleGone();
            }
            globalDialog.setMessage(msg);
            globalDialog.setConfirmBtnText(comfirmBtnText);
            globalDialog.setOnConfirmClick(onConfirmClick);

            globalDialog.setShowCancelBtn(isShowCancelBtn);
            globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
                @Override
                public void OnClick(View view) {
                    globalDialog.dismiss();
                }
            });
            globalDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to the screen, so changes made in the edit profile screen appear
        // when the user comes back.
        getProfileInfo();
    }

    private void logout() {
        // A new confirmation dialog is built on each call; only the confirm button clears the
        // session.
        logoutDialog = new GlobalDialog(getActivity());

        logoutDialog.setTitle(ResourceManager.getString(R.string.confirm_logout));
        logoutDialog.setMessage(ResourceManager.getString(R.string.confirm_logout_message));
        logoutDialog.setShowCancelBtn(true);
        logoutDialog.setCancelBtnText(ResourceManager.getString(R.string.dialog_no));
        logoutDialog.setConfirmBtnText(ResourceManager.getString(R.string.dialog_yes));
        logoutDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
            @Override
            public void OnClick(View view) {
                // The static profile is created when missing so that the field resets below cannot
                // throw. The resets include sex 1, which later gives the non-male default avatar.
                if (profile == null) {
                    profile = new ProfileBean();
                }
                CopterUtil.newInstance().clearElralioNet();
                UserBean.clearUser();
                profile.id = "";
                profile.nick = "";
                profile.sex = 1;
                profile.location = "";
                profile.last_location = "";
                profile.last_time = "";
                profile.ico = "";
                profile.account = "";
                profile.birthday = "";
                profile.sign = "";
                ProfileBean.cleanProfile();

                CopterHistoryBean.CleanCopterHistoryBean();
                // Clears the saved offline record list along with the flight history cache.
                PreferenceUtil.putString("getOfflineRecordList", null);

                // 清除本地缓存的教程
                try {
                    GhostBaseActivity.guideCacheBean = null;
                    CopterDataUtil.getInstance().cleanGuideCache();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MessageEvent event = new MessageEvent();
                event.setEventType(EventType.FRAG_CHANGE);
                EventBus.getDefault().post(event);
            }
        });
        logoutDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
            @Override
            public void OnClick(View view) {
                logoutDialog.dismiss();
            }
        });
        logoutDialog.show();

        // 显示一次活动通告
        HomeActivity.activeGuiderShowTimes = 0;
    }

    @Override
    protected void dismissProgressDialog() {
        super.dismissProgressDialog();
    }

    // 获取个人资料信息
    private void getProfileInfo() {
        LogUtils.d("getProfileInfo=====");
        dismissProgressDialog();
        UserBean userBean = UserBean.getUser();
        // Without a logged-in user nothing is loaded and the header keeps what it already shows.
        // Otherwise the saved profile is shown first and the server copy replaces it when it
        // arrives.
        if (userBean != null) {
            /** 先显示本地保存的资料 */
            profile = ProfileBean.getProfile();
            setProfile(profile);
            EhHttpUtils.post(PropertiesUtils.GET_PROFILE.value(),
                    new HttpCallback() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(String result) {
                            dismissProgressDialog();
                            // A body of "-2" shows the no-such-user toast and leaves the saved
                            // profile on screen.
                            if (result.equals("-2")) {
                                ToastUtil
                                        .showMidToast(
                                                ResourceManager.getContext(),
                                                ResourceManager.getString(R.string.haveNotThisUser));
                            } else {
                                try {
                                    // A body that Gson cannot parse is only logged, and the saved
                                    // profile stays on screen.
                                    profile = new Gson().fromJson(result,
                                            ProfileBean.class);
                                    setProfile(profile);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(HttpException exception,
                                              String message) {
                            ToastUtil
                                    .showMidToast(
                                            App.getInstance(),
                                            ResourceManager
                                                    .getString(R.string.poor_internet_connection_please_check_your_network_text));
                            dismissProgressDialog();
                        }
                    }, userBean.getSimpleId(),
                    VoiceUtil.getInstance().getChineseCode());
        }
    }

    /**
     * A null profile changes nothing. A null nick or icon leaves that view as it was, and every
     * profile passed in is saved through ProfileBean.saveProfile, including the one just read from
     * it in getProfileInfo.
     */
    private void setProfile(ProfileBean profile) {
        if (profile != null) {
            if (profile.nick != null) {
                nickName.setText(profile.nick);
            }
            if (profile.ico != null) {
                if (StringUtil.isBlank(profile.ico)) {
                    if (profile.sex == 0) {
                        ivPortrait
                                .setImageResource(R.mipmap.icon_head_portrait_male);
                    } else {
                        ivPortrait
                                .setImageResource(R.mipmap.icon_head_portrait_woman);
                    }
                } else {
                    // Icons that are already absolute http or https URLs load as they are. Any
                    // other value is treated as a path and appended to PORTRAIT_BASE_URL, with the
                    // resulting URL kept in iconString.
                    if (profile.ico.startsWith("http://") || profile.ico.startsWith("https://")) {
                        int defaultPic = 0;
                        if (profile.sex == 0) {
                            defaultPic = R.mipmap.icon_head_portrait_male;
                        } else {
                            defaultPic = R.mipmap.icon_head_portrait_woman;
                        }
                        Glide.with(this).load(profile.ico).centerCrop().error(defaultPic).crossFade().into(ivPortrait);
                    } else {
                        iconString = PropertiesUtils.PORTRAIT_BASE_URL.value()
                                + profile.ico;
                        int defaultPic = 0;
                        if (profile.sex == 0) {
                            defaultPic = R.mipmap.icon_head_portrait_male;
                        } else {
                            defaultPic = R.mipmap.icon_head_portrait_woman;
                        }
                        Glide.with(this).load(iconString).centerCrop().crossFade().error(defaultPic).into(ivPortrait);
                    }
                }
            }
            if (StringUtil.isBlank(profile.sign)) {
                signature
                        .setText(ResourceManager.getString(R.string.blank_signature));
            } else {
                signature.setText(profile.sign);
            }
            ProfileBean.saveProfile(profile);

            String timeText = profile.last_time;
            // The length check guarantees that substring(5, 10) is in range; it keeps characters 5
            // through 9 of last_time.
            if (!StringUtil.isBlank(timeText) && timeText.length() > 9) {
                timeText = timeText.substring(5, 10);
                String locationText = profile.last_location;
                SpannableString sLocation = new SpannableString(timeText + " " + SPAN_INDEX + " " + locationText);
                VerticalImageSpan locationSpan = new VerticalImageSpan(getActivity(), R.mipmap.icon_location_2, DynamicDrawableSpan.ALIGN_BASELINE);
                // The location icon covers the placeholder that follows the time and a space: for
                // a 5-character time it spans offsets 6 to 13.
                sLocation.setSpan(locationSpan, timeText.length() + 1, timeText.length() + SPAN_INDEX.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                SpannableString sPerTime = new SpannableString(SPAN_INDEX + ResourceManager.getString(R.string.mine_fragment_15_min));
                VerticalImageSpan spannablePerTime = new VerticalImageSpan(getActivity(), R.mipmap.icon_per_time, DynamicDrawableSpan.ALIGN_BASELINE);

                sPerTime.setSpan(spannablePerTime, 0, SPAN_INDEX.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                ListItem itemLastTime = new ListItem();

                itemLastTime.setLeftText(sLocation).setRightText(sPerTime);

            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null bean leaves the totals as they are. Meter and Kilometer units, or no saved setting,
     * give metric text; any other unit gives miles and feet.
     */
    private void setCopterHistory(CopterHistoryBean bean) {
        if (bean != null) {
            CopterSetting copterSetting = CopterUtil.newInstance().getCopterSetting();
            if (copterSetting != null) {
                if ((copterSetting.getUnit() == CopterSetting.Unit.Meter)
                        || (copterSetting.getUnit() == CopterSetting.Unit.Kilometer)) {
                    setMeterHistory(bean);
                } else {
                    setMileHistory(bean);
                }
            } else {
                setMeterHistory(bean);
            }
        }
    }

    private void setMileHistory(CopterHistoryBean bean) {
        // Height is first made an integer and then converted to feet; the seconds string must
        // parse as an int, or parseInt throws NumberFormatException.
        String distance = StringUtil.meterToMiles(bean.getDistance());
        String times = StringUtil.floatToInt(bean.getTimes());
        String height = StringUtil.meterToFt(StringUtil.floatToInt(bean
                .getHeight()));
        // Whole minutes from total seconds. Under 60 minutes the count goes into the template;
        // otherwise 4000 s gives 66 min, which is shown as "1h 6min".
        int time = Integer.parseInt(bean.getSeconds()) / 60;
        if (time < 60) {
            totalTime.setText(ResourceManager.getString(R.string.home_page_2_text).replace(
                    "--", String.valueOf(time))
                    + "min");
        } else {
            int hour = (int) Math.floor(time / 60);
            int min = time % 60;
            if (hour != 0) {
                totalTime.setText(hour + "h " + min + "min");
            } else {
                totalTime.setText(min + "min");
            }
        }
        totalDistance
                .setText(ResourceManager.getString(R.string.home_page_1_text).replace(
                        "--", distance) + "mi");
        totalHeight
                .setText(ResourceManager.getString(R.string.home_page_3_text).replace(
                        "--", height) + "ft");
        totalSortie.setText(times);
    }

    private void setMeterHistory(CopterHistoryBean bean) {
        // Distance goes through meterToKMinFloatIfSmallerThan1 and always gets a "km" suffix.
        // Height keeps meters, and the time text follows the same rules as setMileHistory.
        String distance = StringUtil.meterToKMinFloatIfSmallerThan1(bean
                .getDistance());
        String times = StringUtil.floatToInt(bean.getTimes());
        String height = StringUtil.floatToInt(bean.getHeight());
        int time = Integer.parseInt(bean.getSeconds()) / 60;
        if (time < 60) {
            totalTime.setText(ResourceManager.getString(R.string.home_page_2_text).replace(
                    "--", String.valueOf(time))
                    + "min");
        } else {
            int hour = (int) Math.floor(time / 60);
            int min = time % 60;
            if (hour != 0) {
                totalTime.setText(hour + "h " + min + "min");
            } else {
                totalTime.setText(min + "min");
            }
        }
        totalDistance
                .setText(ResourceManager.getString(R.string.home_page_1_text).replace(
                        "--", distance) + "km");
        totalHeight.setText(ResourceManager.getString(R.string.home_page_3_text)
                .replace("--", height) + "m");
        totalSortie.setText(times);
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case GET_COPTER_DATA:
                // The bean is cached before it is shown, so the next initView can fill the header
                // from CopterHistoryBean.getCopterHistoryCache().
                CopterHistoryBean bean = (CopterHistoryBean) event.getArgs();
                if (bean != null) {
                    CopterHistoryBean.cacheCopterHistory(bean);
                    setCopterHistory(bean);
                    adapter.notifyDataSetChanged();
                }
                break;
            case APP_NONE_UPDATE:

                // The "no update" toast appears only for checks after the first; the launch check
                // from getInfos stays silent because the flag is still true at that point.
                items.set(appItemID, getRedPointAppItem(false));

                if (!isFirstTimeCheckAppVersion) {
                    ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.none_app_update_text));
                }
                adapter.notifyDataSetChanged();
                isFirstTimeCheckAppVersion = false;
                break;
            case APP_HAVE_UPDATE:
                // The dot is added only while HomeActivity has not recorded that the user already
                // opened the update row.
                if (!HomeActivity.isShowedAppUpgradeRedSign) {
                    items.set(appItemID, getRedPointAppItem(true));
                }

                adapter.notifyDataSetChanged();
                isFirstTimeCheckAppVersion = false;
                break;
            default:
                break;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgressDialog();
        // Redraws the list when the fragment pauses.
        adapter.notifyDataSetChanged();
    }

    /**
     * Scans from the last row down to index 1, so index 0 (the title row) is never checked and the
     * match nearest the end wins. The search runs on the raw text, which includes SPAN_INDEX and
     * the spacing. If nothing matches, it returns size - 2, which is 8 for the ten rows built by
     * setList.
     */
    public int getItemID(String itemName) {
        for (int count = items.size() - 1; count > 0; count--) {
            String text = items.get(count).getLeftText().toString();
            if (text.contains(itemName)) {
                return count;
            }
        }
        return items.size() - 2;
    }

    /**
     * Both forms start with the update icon over offsets 0 to 7 and show the version name on the
     * right. The red-dot form adds a space and a second placeholder, which the dot covers: with a
     * label of length L, frontStr has 12+L characters and the dot spans 13+L to 20+L. The
     * isShowingRedSIgn flag that the click handler reads is set to match the form.
     */
    public ListItem getRedPointAppItem(boolean isHaveRedPoint) {
        ListItem item = new ListItem();
        String smile = SPAN_INDEX;
        String frontStr = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.app_update);
        String wholeStr = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.app_update) + " " + SPAN_INDEX;

        if (isHaveRedPoint) {
            SpannableString sUpdate = new SpannableString(wholeStr);
            VerticalImageSpan spannableUpdate = new VerticalImageSpan(getActivity(), R.mipmap.icon_software_update, DynamicDrawableSpan.ALIGN_BASELINE);

            VerticalImageSpan redPoint = new VerticalImageSpan(getActivity(), R.mipmap.img_dot, DynamicDrawableSpan.ALIGN_BASELINE);

            sUpdate.setSpan(spannableUpdate, 0, smile.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            //前面自带一个空格，+1
            sUpdate.setSpan(redPoint, frontStr.length() + 1, wholeStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            item.setLeftText(sUpdate).setRightText(VersionUpdateActivity.getVerName(ResourceManager.getContext()));

            item.setShowingRedSIgn(true);
        } else {
            SpannableString sUpdate = new SpannableString(frontStr);
            VerticalImageSpan spannableUpdate = new VerticalImageSpan(getActivity(), R.mipmap.icon_software_update, DynamicDrawableSpan.ALIGN_BASELINE);
            sUpdate.setSpan(spannableUpdate, 0, smile.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            item.setLeftText(sUpdate).setRightText(VersionUpdateActivity.getVerName(ResourceManager.getContext()));

            item.setShowingRedSIgn(false);
        }

        return item;
    }


}
