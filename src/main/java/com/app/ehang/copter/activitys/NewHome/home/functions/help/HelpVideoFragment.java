/*
 * Shows two grids of help videos, basic and advanced, and gates two guided-flight buttons behind a
 * chain of copter checks. Each grid is filled first from JSON cached in preferences, then
 * refreshed by an HTTP post; a response that parses replaces the grid's cells and overwrites the
 * cache. The adapters keep references to the fragment's two VideoBean lists, so edits made in
 * place appear after notifyDataSetChanged. The guide buttons check connection, armed state,
 * firmware, gimbal, calibration, model, battery and network in a fixed order, then launch
 * StandardActivity or AvatarActivity. If the firmware version string is still blank, the target
 * class is stored in startActivity and a progress dialog is shown; a later START_ACTIVITY event
 * launches that class and dismisses the dialog.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.help;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.album.VideoPlayActivity;
import com.app.ehang.copter.activitys.NewHome.home.FlyFragment;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.UpdateFirmwareGuideActivity;
import com.app.ehang.copter.activitys.NewHome.update.FirmwareActivity;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.adapter.PropertiesAdapter;
import com.app.ehang.copter.animation.AnimationUtil;
import com.app.ehang.copter.bean.HelpVideoBean;
import com.app.ehang.copter.bean.ListItem;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.dialog.MyProgressDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.NetworkUtils;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.app.ehang.copter.widget.VideoGridView;
import com.bumptech.glide.Glide;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HelpVideoFragment extends BaseFragment {

    @ViewInject(R.id.touch_to_go_guide)
    TextView touch_to_go_guide;
    @ViewInject(R.id.avater_guide)
    TextView avater_guide;
    @ViewInject(R.id.id_gridview)
    VideoGridView gridView;
    @ViewInject(R.id.id_gridview2)
    VideoGridView gridView2;
    @ViewInject(R.id.video_loading)
    View video_loading;
    @ViewInject(R.id.advance_loading)
    View advance_loading;
    @ViewInject(R.id.iv_video_loading)
    View iv_video_loading;
    @ViewInject(R.id.iv_advance_video_loading)
    View iv_advance_video_loading;
    @ViewInject(R.id.video_reload)
    View video_reload;
    @ViewInject(R.id.advance_video_reload)
    View advance_video_reload;
    @ViewInject(R.id.scroll_content)
    ScrollView scroll_content;
    /**
     * Read and cleared by saveBitmap, so only its first call on this fragment instance tries to
     * delete and recreate the thumbnail directory.
     */
    private boolean isFirstTimeBufferBipmap = true;
    /**
     * Sent as the request type by getVideoMsg; getVideoMsg also compares against it to decide
     * which reload button to hide.
     */
    private static final String VIDEO = "video";
    private static final String ADVANCED_VIDEO = "advanced";
    /**
     * Preference keys that hold the raw JSON of the last response that parsed, one key per grid.
     */
    private static final String VIDEO_CACHE_KEY = "helpVideoMsg";
    private static final String ADVANCED_VIDEO_CACHE_KEY = "advancedHelpVideoMsg";
    /**
     * Written by getCacheVideo for whichever cache it read last; initAdapter parses into its own
     * local list and does not touch this field.
     */
    private List<HelpVideoBean> helpVideoMsgList = null;
    private ImageAdapter myAdapter;
    private ImageAdapter advancedAdapter;
    /**
     * The lists backing the two grids; each ImageAdapter holds a reference to the same list
     * object, so clear/add on it is what the grid displays.
     */
    private List<VideoBean> mThumbIds = new ArrayList<>();
    private List<VideoBean> advancedThumbIds = new ArrayList<>();


    /**
     * One grid cell. ImageAdapter.getView uses type to choose the layout: VIDEO gets a thumbnail
     * with a play button and title, BOTTOM_TAB gets the bottom-tab layout.
     */
    class VideoBean {
        public static final int VIDEO = 0;
        public static final int BOTTOM_TAB = 1;
        public static final int LOADING = 2;
        private String pitcureUrl;
        private String title;
        private String url;
        private int type;

        public VideoBean(String pitcureUrl, String title, String url, int type) {
            this.pitcureUrl = pitcureUrl;
            this.title = title;
            this.url = url;
            this.type = type;
        }


        public String getPitcureUrl() {
            return pitcureUrl;
        }

        public void setPitcureUrl(String pitcureUrl) {
            this.pitcureUrl = pitcureUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * Compares all four fields, treating two nulls as equal, so beans built from the same
         * entry are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            VideoBean videoBean = (VideoBean) o;

            if (type != videoBean.type)
                return false;
            if (pitcureUrl != null ? !pitcureUrl.equals(videoBean.pitcureUrl) : videoBean.pitcureUrl != null)
                return false;
            if (title != null ? !title.equals(videoBean.title) : videoBean.title != null)
                return false;
            return url != null ? url.equals(videoBean.url) : videoBean.url == null;

        }

        @Override
        public int hashCode() {
            // Mixes the same four fields with a factor of 31 and counts a null as 0, so beans that
            // are equal always get the same hash.
            int result = pitcureUrl != null ? pitcureUrl.hashCode() : 0;
            result = 31 * result + (title != null ? title.hashCode() : 0);
            result = 31 * result + (url != null ? url.hashCode() : 0);
            result = 31 * result + type;
            return result;
        }
    }


    /**
     * Shared by isCopterConnected and isFlying. While it is showing, START_ACTIVITY launches
     * nothing and hasReadFirmwareVersion opens no progress dialog.
     */
    GlobalDialog promptDialog = null;
    /**
     * Created by hasReadFirmwareVersion; START_ACTIVITY acts only while this dialog is showing.
     */
    MyProgressDialog progressDialog = null;
    /**
     * Activity class waiting to be launched once the firmware version has been read; set only when
     * hasReadFirmwareVersion returned false.
     */
    private Class startActivity = null;
    /**
     * True while the fragment is resumed or marked visible to the user; it gates SCROLL_TO_TOP.
     */
    boolean isResume = false;
    List<ListItem> items;
    PropertiesAdapter adapter;
    @ViewInject(R.id.listView)
    ListView listView;


    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of HelpVideoFragment.
     */
    public static HelpVideoFragment newInstance() {
        HelpVideoFragment fragment = new HelpVideoFragment();
        return fragment;
    }


    /**
     * Makes the container visible, then starts the spinning animation on the inner image that
     * matches the container's id. Any other id only changes visibility.
     */
    private void showLoading(View view) {
        View loading = null;
        view.setVisibility(View.VISIBLE);
        switch (view.getId()) {
            case R.id.video_loading:
                loading = iv_video_loading;
                break;
            case R.id.advance_loading:
                loading = iv_advance_video_loading;
                break;
            default:
                break;
        }
        if (loading != null) {
            loading.startAnimation(AnimationUtil.getCircleAnimation());
        }
    }

    /**
     * Callers pass only video_loading or advance_loading, so a spinner is always found here and
     * its animation stopped.
     */
    private void hideLoading(View view) {
        View loading = null;
        view.setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.video_loading:
                loading = iv_video_loading;
                break;
            case R.id.advance_loading:
                loading = iv_advance_video_loading;
                break;
            default:
                break;
        }
        loading.clearAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ViewUtils.inject must come before initView, which uses the injected grids. afterViews
        // must come after initView, because it needs both adapters to exist.
        View view = inflater.inflate(R.layout.activity_help_video, container, false);

        ViewUtils.inject(this, view);
        initView();
        afterViews();
        return view;
    }


    /**
     * Cached cells load first so the grids fill at once. getVideo and getAdvanceVideo then find
     * non-empty lists and skip the spinner when the cache had entries.
     */
    private void afterViews() {
        getCacheVideo(myAdapter, mThumbIds, VIDEO_CACHE_KEY);
        getCacheVideo(advancedAdapter, advancedThumbIds, ADVANCED_VIDEO_CACHE_KEY);
        getVideo();
        getAdvanceVideo();
    }

    /**
     * The parameters hide the fields of the same names. Cells are appended without clearing. A
     * missing or malformed cache is caught and printed, leaving the list as it was; a cache of
     * three entries adds three VIDEO cells.
     */
    private void getCacheVideo(ImageAdapter myAdapter, List<VideoBean> mThumbIds, String cacheKey) {
        if (myAdapter == null || mThumbIds == null||StringUtil.isBlank(cacheKey)) return;
        try {
            helpVideoMsgList = new Gson().fromJson(PreferenceUtil.getString(cacheKey), new TypeToken<List<HelpVideoBean>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (helpVideoMsgList != null) {
            for (int i = 0; i < helpVideoMsgList.size(); i++) {
                VideoBean videoBean = new VideoBean(helpVideoMsgList.get(i).getPicture(), helpVideoMsgList.get(i).getTitle(), helpVideoMsgList.get(i).getUrl(), VideoBean.VIDEO);
                mThumbIds.add(videoBean);
            }
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Parses the response, caches the raw string and rebuilds the grid's list, then always
     * notifies the adapter. If parsing yields null the current cells stay.
     */
    private void initAdapter(ImageAdapter adapter, List<VideoBean> thumbIds, String result, String cacheKey) {
        if (adapter == null || thumbIds == null) return;
        List<HelpVideoBean> helpVideoMsgList = null;
        try {
            helpVideoMsgList = new Gson().fromJson(result, new TypeToken<List<HelpVideoBean>>() {
            }.getType());
            // This follows fromJson inside the same try, so a response that fails to parse never
            // overwrites the cached copy.
            PreferenceUtil.putString(cacheKey, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (helpVideoMsgList != null) {
            // Clearing before refilling makes the response replace the cached cells rather than
            // add to them. With 3 cached entries and a 4-entry response the grid shows 4 cells,
            // not 7.
            if (thumbIds != null){
                if ( thumbIds.size()>0){
                    thumbIds.clear();
                }
            }
                for (HelpVideoBean video : helpVideoMsgList) {
                    VideoBean videoBean = new VideoBean(video.getPicture(), video.getTitle(), video.getUrl(), VideoBean.VIDEO);
                    thumbIds.add(videoBean);
                }
        }
        adapter.notifyDataSetChanged();
    }

    private boolean loadExistImages(List<HelpVideoBean> helpVideoMsgList) {
        boolean result = false;
        File[] files = new File(StaticValues.sElralioHelpVideoDirPath).listFiles();
        if (helpVideoMsgList == null || helpVideoMsgList.size() == 0 || files.length < helpVideoMsgList.size())
            return result;
        mThumbIds = new ArrayList<>();
        for (int i = 0; i < helpVideoMsgList.size(); i++) {
            String uri = helpVideoMsgList.get(i).getPicture();
            VideoBean videoBean = new VideoBean("file://" + StaticValues.sElralioHelpVideoDirPath + uri.substring(uri.lastIndexOf("/") + 1), helpVideoMsgList.get(i).getTitle(), helpVideoMsgList.get(i).getUrl(), VideoBean.VIDEO);
            // Inserting at index 0 reverses the order: the last entry in the list becomes the
            // first cell.
            mThumbIds.add(0, videoBean);
        }
        myAdapter.notifyDataSetChanged();
        result = true;
        return result;
    }


    /**
     * Hides the reload button for this type before the request so a retry cannot be tapped again
     * while it runs. The post sends the configured help-video URL, the type and the language code
     * from VoiceUtil.
     */
    private void getVideoMsg(String type, HttpCallback callback) {
        if (StringUtil.equals(ADVANCED_VIDEO, type)) advance_video_reload.setVisibility(View.GONE);
        if (StringUtil.equals(VIDEO, type)) video_reload.setVisibility(View.GONE);
        EhHttpUtils.post(PropertiesUtils.HELP_VIDEO_URL.value(), callback, type, VoiceUtil.getInstance().getChineseCode());

    }

    private void initView() {
        // Each adapter receives the fragment's list object itself, not a copy. That is why
        // initAdapter and getCacheVideo change these lists in place.
        myAdapter = new ImageAdapter(getActivity(), gridView, mThumbIds);
        gridView.setAdapter(myAdapter);
        advancedAdapter = new ImageAdapter(getActivity(), gridView2, advancedThumbIds);
        gridView2.setAdapter(advancedAdapter);

    }

    private void call() {
        // ACTION_CALL dials right away, unlike ACTION_DIAL, and needs the CALL_PHONE permission;
        // the number URI comes from a string resource.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(getString(R.string.customer_service_phone_number_text)));
        startActivity(intent);
    }

    /**
     * A needed calibration is announced on EventBus for another subscriber to handle; the returned
     * flag lets the click handler stop.
     */
    private boolean needAccCalibration() {
        boolean flag = GhostBaseActivity.copterClient.isNeedAccCalibration();
        if (flag) {
            EventBus.getDefault().post(new MessageEvent(EventType.NEED_ACC_CALIBRATION));
        }
        return flag;
    }

    /**
     * When the copter is disconnected, shows a prompt with no cancel button and stores it in
     * promptDialog, which then blocks START_ACTIVITY.
     */
    private boolean isCopterConnected() {
        boolean flag = GhostBaseActivity.copterClient.isCopterConnected();
        if (!flag) {
            promptDialog = new GlobalDialog(getActivity());
            promptDialog.setMessage(ResourceManager.getString(R.string.drone_is_not_connected_cannot_use_the_guide_text));
            promptDialog.setTitle(ResourceManager.getString(R.string.dialog_Prompt));
            promptDialog.setShowCancelBtn(false);
            promptDialog.show();
        }
        return flag;
    }

    private boolean isGhost1() {
        // The null check comes before the reference comparison with GHOST1_0; an unread model
        // value counts as not Ghost 1.
        return HomeActivity.isGhost1 != null && HomeActivity.isGhost1 == CopterClient.ReadParamError.GHOST1_0;
    }


    @Override
    public void onResume() {
        isResume = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        isResume = false;
        super.onPause();
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case START_ACTIVITY:
                // Goes on only when no prompt is showing and the progress dialog from
                // hasReadFirmwareVersion is still open, meaning a deferred launch is waiting.
                if ((promptDialog != null && promptDialog.isShowing()) || progressDialog == null || !progressDialog.isShowing())
                    return;
                // With no class pending, the event only dismisses the progress dialog.
                if (startActivity != null) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), startActivity);
                    Bundle bundle = new Bundle();
                    bundle.putString("activity_source", "help_video_activity_source");
                    intent.putExtras(bundle);
                    startActivity(intent);

                }
                progressDialog.dismiss();

                break;
            case SCROLL_TO_TOP:
                // Scrolls only when the fragment is resumed or visible, so a hidden instance keeps
                // its scroll position.
                if (isResume) {
                    scroll_content.fullScroll(ScrollView.FOCUS_UP);
                }
            default:
                break;
        }
    }

    /**
     * The spinner appears only when the grid is empty, so cached cells stay visible during the
     * refresh. On failure the reload button is shown and the cached cells stay.
     */
    private void getAdvanceVideo() {
        if (advancedThumbIds == null || advancedThumbIds.size() == 0) {
            showLoading(advance_loading);
        }
        getVideoMsg(ADVANCED_VIDEO, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // hideLoading runs even if no spinner was shown; it just sets the container to
                // GONE and clears the animation.
                hideLoading(advance_loading);
                initAdapter(advancedAdapter, advancedThumbIds, result, ADVANCED_VIDEO_CACHE_KEY);
            }

            @Override
            public void onFailure(HttpException exception, String msg) {
                LogUtils.d("========  onFailed()");
                hideLoading(advance_loading);
                advance_video_reload.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same flow as getAdvanceVideo, for the basic grid, its cache key and its reload button.
     */
    private void getVideo() {
        if (mThumbIds == null || mThumbIds.size() == 0) {
            showLoading(video_loading);
        }
        getVideoMsg(VIDEO, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                hideLoading(video_loading);
                initAdapter(myAdapter, mThumbIds, result, VIDEO_CACHE_KEY);
            }

            @Override
            public void onFailure(HttpException exception, String msg) {
                LogUtils.d("========  onFailed()");
                hideLoading(video_loading);
                video_reload.setVisibility(View.VISIBLE);

            }
        });
    }


    /**
     * Adapter over one VideoBean list; it keeps the grid only to clear that grid's focusability
     * each time a cell is built.
     */
    private class ImageAdapter extends BaseAdapter {

        private Context mContext;
        private List<VideoBean> mThumbIds;
        private VideoGridView gridView;

        public ImageAdapter(Context c, VideoGridView gridView, List<VideoBean> mThumbIds) {
            mContext = c;
            this.gridView = gridView;
            this.mThumbIds = mThumbIds;

        }

        @Override
        public int getCount() {
            return mThumbIds.size();
        }

        @Override
        public Object getItem(int position) {
            return mThumbIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * BaseAdapter expects getItemViewType to return a value from 0 to this count minus one;
         * VIDEO and BOTTOM_TAB are 0 and 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mThumbIds.get(position).getType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for each position and convertView is not reused, so every
            // cell is built from scratch.
            int type = getItemViewType(position);
            ViewHolder viewHolder = new ViewHolder();
            final VideoBean videoBean = mThumbIds.get(position);
            switch (type) {
                case VideoBean.VIDEO:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_help_video, null);
                    viewHolder.image = (ImageButton) convertView.findViewById(R.id.image);
                    viewHolder.ibtnPlay = (ImageButton) convertView.findViewById(R.id.ibtnPlay);
                    // Glide loads the thumbnail URL, center-crops it, fades it in, and shows
                    // bg_default when loading fails.
                    Glide.with(ResourceManager.getContext()).load(videoBean.getPitcureUrl())
                            .error(R.mipmap.bg_default)
                            .centerCrop()
                            .crossFade().into(viewHolder.image);
                    viewHolder.ibtnPlay.setBackgroundResource(R.drawable.btn_broadcase);
                    viewHolder.ibtnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Network is checked first, then the URL. No network and a blank URL
                            // both show the same network toast.
                            if(NetworkUtils.isNetworkAvailable(ResourceManager.getContext())){
                                if (!StringUtil.isBlank(videoBean.getUrl())) {
                                    // "imageUrl" carries the video URL, not a picture, and the
                                    // mode extra is "Album".
                                    Intent intent = new Intent(getActivity().getApplicationContext(), VideoPlayActivity.class);
                                    intent.putExtra("imageUrl", videoBean.getUrl());
                                    intent.putExtra("com.nostra13.example.universalimageloader.MODE", "Album");
                                    startActivity(intent);
                                } else {
                                    ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_unconnect));
                                }
                            }else{
                                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_unconnect));
                            }
                        }
                    });
                    viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                    viewHolder.title.setText(videoBean.getTitle());
                    break;
                case VideoBean.BOTTOM_TAB:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_help_video_bottom_tab, null);
                    break;
                default:
                    break;
            }
            gridView.setFocusable(false);

            return convertView;
        }

        private class ViewHolder {
            public ImageButton image;
            public ImageButton ibtnPlay;
            public TextView title;

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visibility hints also set isResume, so SCROLL_TO_TOP reacts only while this page is
        // visible.
        isResume = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }

    @OnClick({R.id.touch_to_go_guide, R.id.avater_guide, R.id.video_reload, R.id.advance_video_reload})
    @Override
    public void OnClickEvent(View view) {
        super.OnClickEvent(view);
        switch (view.getId()) {
            // Checks run in order and the first failure stops: connected with parameters read, not
            // armed, no forced firmware update, no gimbal update, no calibration needed, not Ghost
            // 1, battery above 40 or charging, internet available and not on camera wifi. Battery
            // 40 and not charging shows a toast; 41 passes.
            case R.id.touch_to_go_guide:
                if (!isCopterConnected() || !GhostBaseActivity.copterClient.isAlreadyReadedParams())
                    break;
                if (isFlying()) {
                    break;
                }
                if (isUpdateFirmware()) {
                    break;
                }
                if (VersionUpdateActivity.isGimbalNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.haveUpdate) {
                    showGimbalFirmwareDialog();
                    break;
                }

                if (needAccCalibration())
                    break;
                if (isGhost1()) {
                    showGhost1Message();
                    break;
                }
                if (HomeActivity.BATTERY_LEVEL <= 40 && !HomeActivity.IS_BATTERY_CHARGING) {
                    ToastUtil.showLongToast(getActivity().getApplicationContext(), ResourceManager.getString(R.string.battery_life_is_more_than_40_text));
                    break;
                }
                if (isNoNetworkAndCameraWifi()) {
                    ToastUtil.showLongToast(BaseActivity.currentActivity, R.string.internet_connectionisrequired_fly_page_text);
                    break;
                }
                // If the firmware version is still unread, the launch is deferred:
                // StandardActivity waits in startActivity until START_ACTIVITY arrives.
                if (hasReadFirmwareVersion()) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), StandardActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("activity_source", "help_video_activity_source");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else
                    startActivity = StandardActivity.class;
                break;
            case R.id.avater_guide:
                // Starts with the same checks as the touch-to-go button, then needs a
                // standard-guide time of at least 3 in guideCacheBean; otherwise a toast points
                // the user to touch-to-go.
                if (!isCopterConnected() || !GhostBaseActivity.copterClient.isAlreadyReadedParams())
                    break;
                if (isFlying()) {
                    break;
                }
                if (isUpdateFirmware()) {
                    break;
                }
                if (VersionUpdateActivity.isGimbalNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.haveUpdate) {
                    showGimbalFirmwareDialog();
                    break;
                }
                if (needAccCalibration())
                    break;


                if (GhostBaseActivity.guideCacheBean != null && GhostBaseActivity.guideCacheBean.getStandardTime() >= 3) {
                    if (isGhost1()) {
                        showGhost1Message();
                        break;
                    }
                    // Boolean.valueOf is true only for the text "true", in any letter case; any
                    // other value or null turns the battery limit off.
                    if (Boolean.valueOf(PropertiesUtils.SWITCH_AVATAR_BATTERY_LIMIT.value()) && HomeActivity.BATTERY_LEVEL <= 40 && !HomeActivity.IS_BATTERY_CHARGING) {
                        ToastUtil.showLongToast(getActivity().getApplicationContext(), ResourceManager.getString(R.string.battery_life_is_more_than_40_text));
                        break;
                    }
                    // Unlike the touch-to-go branch, this check shows the toast but does not stop
                    // the launch.
                    if (isNoNetworkAndCameraWifi()) {
                        ToastUtil.showLongToast(BaseActivity.currentActivity, R.string.internet_connectionisrequired_fly_page_text);
                    }
                    if (hasReadFirmwareVersion()) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), AvatarActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("activity_source", "help_video_activity_source");
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else
                        startActivity = AvatarActivity.class;
                    // Runs whether the launch happened now or was deferred. The wifi state
                    // returned by closeCameraWifi is kept in AvatarActivity.cameraWifiInfo.
                    if (Boolean.valueOf(PropertiesUtils.SWITCH_IS_CLOSE_CAMERA_WIFI.value())) {
                        AvatarActivity.cameraWifiInfo = CameraUtil.closeCameraWifi();
                    }
                } else {
                    ToastUtil.showLongToast(getActivity().getApplicationContext(), R.string.help_touchToGo);
                }
                break;
            // Both reload buttons hide themselves and send the request again; getVideoMsg also
            // hides them.
            case R.id.video_reload:
                video_reload.setVisibility(View.GONE);
                getVideo();
                break;
            case R.id.advance_video_reload:
                advance_video_reload.setVisibility(View.GONE);
                getAdvanceVideo();
                break;
            default:
                break;
        }
    }

    GlobalDialog gimbalFirmwareDialog = null;

    /**
     * A new dialog is built only when none is showing, so repeated taps don't stack dialogs.
     * Confirm opens FirmwareActivity with FlyFragment's OTA version info and sets the blue-tab
     * flag on HomeActivity.
     */
    private void showGimbalFirmwareDialog() {
        if (gimbalFirmwareDialog == null || !gimbalFirmwareDialog.isShowing()) {
            gimbalFirmwareDialog = new GlobalDialog(BaseActivity.currentActivity);
            gimbalFirmwareDialog.setTitle(R.string.dialog_Prompt);
            gimbalFirmwareDialog.setMessage(R.string.new_gimbal_firmware_found_pls_update);
            gimbalFirmwareDialog.setShowCancelBtn(true);
            gimbalFirmwareDialog.setConfirmBtnText(R.string.goto_update);
            gimbalFirmwareDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                @Override
                public void OnClick(View view) {
                    HomeActivity.isShowedOTAUpgradeBlueTab = true;
                    Intent intent = new Intent(BaseActivity.currentActivity, FirmwareActivity.class);
                    intent.putExtra("updateInfo", FlyFragment.newOTAVersionInfo);
                    BaseActivity.currentActivity.startActivity(intent);
                }
            });
            gimbalFirmwareDialog.show();
        }

    }

    GlobalDialog dialog = null;

    /**
     * Built once and reused on later calls. It cannot be dismissed with back. Confirm opens the
     * download URL from resources in a browser, and cancel dismisses it.
     */
    private void showGhost1Message() {
        if (dialog == null) {
            dialog = new GlobalDialog(BaseActivity.currentActivity);
            dialog.setTitle(R.string.dialog_Prompt);
            dialog.setMessage(R.string.cannot_enter_fly_page_because_of_your_ghost_1);
            dialog.setConfirmBtnText(getString(R.string.download));
            dialog.setCancelable(false);
            dialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {

                @Override
                public void OnClick(View v) {
                    CopterUtil.newInstance().openBrowser(BaseActivity.currentActivity, getString(R.string.ghost_1_download_url));
                }
            });
            dialog.setCancelBtnText(getString(R.string.dialog_cancel));
            dialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
                @Override
                public void OnClick(View v) {
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                }
            });
        }
        if (!dialog.isShowing()) dialog.show();
    }

    /**
     * True when there is no internet connection or the phone is on the camera's wifi; either one
     * blocks the guides.
     */
    private boolean isNoNetworkAndCameraWifi() {
        boolean flag = false;
        if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi)
            flag = true;
        return flag;
    }

    private boolean isUpdateFirmware() {
        boolean flag = false;
        // A null cached version skips the whole check and returns false. Otherwise the value is
        // also stored in GhostBaseActivity.firmwareVersionValue.
        Float version = GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
        if (version != null) {
            GhostBaseActivity.firmwareVersionValue = version;
            // An update is forced only when versionInfo has forced equal to 1 and a code above the
            // copter's version. With version 12000, code 13000 and forced 1, the dialog shows and
            // this method returns true.
            if (VersionUpdateActivity.versionInfo != null && VersionUpdateActivity.versionInfo.forced == 1 && VersionUpdateActivity.versionInfo.code > GhostBaseActivity.firmwareVersionValue) {
                //强制升级
                GlobalDialog globalDialog = new GlobalDialog(GhostBaseActivity.currentActivity);
                String message = ResourceManager.getString(R.string.drone_firmware_is_too_old_please_upgrade_your_firmware_using_PC_before_flying_text);
                String confirmStr = ResourceManager.getString(R.string.go_to_upgrade);
                // newer firmware can be upgraded from the app instead of a PC
                if (GhostBaseActivity.firmwareVersionValue >= 12544.0f) {
                    message = ResourceManager.getString(R.string.drone_firmware_is_too_old_please_upgrade_before_flying_text);
                    confirmStr = ResourceManager.getString(R.string.go_to_upgrade);
                }
                globalDialog.setMessage(message);
                globalDialog.setConfirmBtnText(confirmStr);
                globalDialog.setShowCancelBtn(true);
                globalDialog.setCancelBtnText(ResourceManager.getString(R.string.dialog_cancel));
                globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                    @Override
                    public void OnClick(View view) {
                        // The same threshold as above picks the target: at or above it
                        // FirmwareActivity opens with versionInfo, below it
                        // UpdateFirmwareGuideActivity opens.
                        if (GhostBaseActivity.firmwareVersionValue >= 12544.0f) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), FirmwareActivity.class);
                            intent.putExtra("updateInfo", VersionUpdateActivity.versionInfo);
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(getActivity().getApplicationContext(), UpdateFirmwareGuideActivity.class));
                        }
                    }
                });
                globalDialog.show();
                flag = true;
            }
        }

        return flag;
    }

    private boolean hasReadFirmwareVersion() {
        // A blank version string means the version has not been read yet. The method then opens
        // the progress dialog, unless a prompt is showing, clears the stored version and returns
        // false.
        boolean flag = StringUtil.isBlank(GhostBaseActivity.firmwareVersion);
        if (flag) {
            if (promptDialog == null || !promptDialog.isShowing()) {
                progressDialog = new MyProgressDialog(getActivity(), ResourceManager.getString(R.string.reading_copter_setting_text));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                GhostBaseActivity.cleanFirmwareVersion();
            }
        }
        return !flag;
    }

    private boolean isFlying() {
        // If a prompt is already showing, that dialog is reused; the return value reads the armed
        // state again rather than keeping the first result.
        if (CopterClient.isArmed()) {
            if (promptDialog == null || !promptDialog.isShowing()) {
                promptDialog = new GlobalDialog(getActivity());
                promptDialog.setMessage(ResourceManager.getString(R.string.drone_is_currently_flying_cannot_use_the_guide_text));
                promptDialog.setTitle(ResourceManager.getString(R.string.dialog_Prompt));
                promptDialog.show();
            }
        }
        return CopterClient.isArmed();
    }

    /**
     * Creates the thumbnail directory when it is missing. Any existing file with the same name is
     * deleted first. The bitmap is written as PNG; PNG is lossless, so the quality value 90 has no
     * effect. File errors are printed, and the thumbnail is then not saved.
     */
    public void saveBitmap(String picName, Bitmap bitmap) {
        File destDir = new File(StaticValues.sElralioHelpVideoDirPath);

        //noinspection ResultOfMethodCallIgnored
        if (!destDir.exists())
            destDir.mkdirs();
        else if (isFirstTimeBufferBipmap) {
            destDir.delete();
            destDir.mkdirs();
        }
        isFirstTimeBufferBipmap = false;

        File file = new File(StaticValues.sElralioHelpVideoDirPath, picName);
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
