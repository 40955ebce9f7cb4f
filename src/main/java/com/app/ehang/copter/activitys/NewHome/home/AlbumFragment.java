/*
 * Hosts a two-page album screen: a pager holding a local album page and a camera album page, plus
 * a top bar that switches between a browse layout and a selection layout. The child pages receive
 * this fragment as their listener and call back through the OnNumOfAlbumItemsSelected methods to
 * report selection counts, empty or non-empty lists, and the end of a selection. The fields
 * holding the two child fragments are shared state: the pager adapter writes them, and the click,
 * page-change, resume and result handlers read and change flags on them. Views are looked up and
 * the download-details broadcast receiver is registered in onCreateView, so every other handler
 * depends on it having run first; onDestroy unregisters that receiver. The receiver counts
 * downloading missions and shows the count as a badge, and a double tap on the action bar posts a
 * scroll-to-top event on the default EventBus.
 */
package com.app.ehang.copter.activitys.NewHome.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.album.CameraAlbumFragment;
import com.app.ehang.copter.activitys.NewHome.album.LocalAlbumFragment;
import com.app.ehang.copter.activitys.NewHome.service.DMission;
import com.app.ehang.copter.activitys.camera.activitys.DownloadActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.activitys.camera.widget.NoScrollViewPager;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.listener.OnNumOfAlbumItemsSelected;
import com.app.ehang.copter.utils.ResourceManager;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * The bar has two layouts. In browse mode the tabs, cursor and download entry are visible and the
 * select button reads "select". In select mode swiping is locked and the selected-count and
 * select-all controls are visible. A child's first-step flag being true means that page is in
 * browse mode.
 */
public class AlbumFragment extends BaseFragment implements View.OnClickListener,
        OnNumOfAlbumItemsSelected {


    private TextView mBtnLocalAlbum;
    private TextView mBtnCameraOnlineAlbum;
    private TextView mBtnSelect;
    private TextView mTvNumOfDownloadingMissions;
    private RelativeLayout mRlNumOfDownloadingMissions;
    private RadioGroup mRgTab;
    private ImageView mIvCursor;
    private ImageView mBtnDownloadList;
    private RelativeLayout mRlDownloadList;
    private NoScrollViewPager mViewPager;
    private TextView mTvNumOfSelectedItems;
    private TextView mTvAllSelected;
    private RelativeLayout mGlobalActionBar;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Null means no receiver is currently registered. It is reset to null after unregistering in
     * onDestroy.
     */
    private myReceiver mBroDownDetailsReceiver = null;
    private IntentFilter mFilterDownloadReceiver;
    /**
     * Both child references stay null until the adapter creates or restores that page. The
     * page-change listener can also fill them with a bare instance.
     */
    private LocalAlbumFragment mLocalAlbumFragment;
    private CameraAlbumFragment mCameraAlbumFragment;
    /**
     * Created in onCreateView on the thread that runs it. It only reacts to message 1, which
     * onClick sends 100 ms after a select toggle on the camera page.
     */
    private Handler mHandler = null;
    GestureDetector gestureDetector = null;

    /**
     * Neither argument is stored. Each call returns a new fragment with no arguments bundle.
     */
    public static AlbumFragment newInstance(String param1, String param2) {
        AlbumFragment fragment = new AlbumFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_album, container, false);
        // The child fragment manager ties both pages to this fragment's lifecycle. Passing this
        // lets the adapter hand the fragment to each child as its listener.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), this);
        mViewPager = (NoScrollViewPager) v.findViewById(R.id.viewpager);
        mBtnLocalAlbum = (TextView) v.findViewById(R.id.btnLocalAlbum);
        mBtnCameraOnlineAlbum = (TextView) v.findViewById(R.id.btnCameraOnlineAlbum);

        mBtnSelect = (TextView) v.findViewById(R.id.btnSelect);
        mTvNumOfDownloadingMissions = (TextView) v.findViewById(R.id.tvNumOfDownloadingMissions);
        mRlNumOfDownloadingMissions = (RelativeLayout) v.findViewById(R.id.rlNumOfDownloadingMissions);
        mRlDownloadList = (RelativeLayout) v.findViewById(R.id.rlDownloadList);
        mIvCursor = (ImageView) v.findViewById(R.id.ivCursor);
        mBtnDownloadList = (ImageView) v.findViewById(R.id.btnDownloadList);
        mTvNumOfSelectedItems = (TextView) v.findViewById(R.id.tvNumOfSelectedItems);
        mTvAllSelected = (TextView) v.findViewById(R.id.tvAllSelected);
        mRgTab = (RadioGroup) v.findViewById(R.id.rgTab);

        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While a swipe is in progress, positionOffset runs from 0 to 1, so the cursor
                // slides in proportion to the drag.
                moveCursor(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // If the pager has not produced page 0 yet, a bare instance is created so the flag
                // and list reads below do not hit null.
                if (position == 0) {
                    if (mLocalAlbumFragment == null) {
                        mLocalAlbumFragment = new LocalAlbumFragment();
                    }
                    if (mLocalAlbumFragment.isFirstStep) {
                        setUnSeletcMode();
                    } else {
                        setSelectMode();
                    }
                    // This runs after the mode is set because disableBtnSelect also forces browse
                    // mode. An empty local list therefore always ends with the bar in browse mode
                    // and select disabled.
                    if (mLocalAlbumFragment.localPhotoesList.size() == 0) {
                        disableBtnSelect();
                    } else {
                        enableBtnSelect();
                    }
                    mBtnLocalAlbum.setTextColor(ResourceManager.getResources().getColor(R.color.c8));
                    mBtnCameraOnlineAlbum.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
                } else if (position == 1) {
                    if (mCameraAlbumFragment == null) {
                        mCameraAlbumFragment = new CameraAlbumFragment();
                    }
                    if (mCameraAlbumFragment.mCameraPhotoList.size() == 0) {
                        disableBtnSelect();
                    } else {
                        enableBtnSelect();
                    }
                    if (mCameraAlbumFragment.mIsFirstStep) {
                        setUnSeletcMode();
                    } else {
                        setSelectMode();
                    }

                    // This runs after the list check, so being off the camera's wifi can still
                    // disable a select button the non-empty list just enabled.
                    checkCamera();

                    mBtnCameraOnlineAlbum.setTextColor(ResourceManager.getResources().getColor(R.color.c8));
                    mBtnLocalAlbum.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mBtnLocalAlbum.setOnClickListener(this);
        mBtnCameraOnlineAlbum.setOnClickListener(this);
        mBtnSelect.setOnClickListener(this);
        mTvAllSelected.setOnClickListener(this);
        mRlDownloadList.setOnClickListener(this);
        // This needs getActivity() to be non-null. That holds here because onCreateView only runs
        // while the fragment is attached.
        RegisteDownloadingDetailsReceiver();
        mGlobalActionBar = (RelativeLayout) v.findViewById(R.id.global_action_bar);
        initActionBarDoubleTap();

        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Clears the busy flag that onClick sets on the camera page before
                        // refreshing it, 100 ms after the toggle.
                        mCameraAlbumFragment.mIsChangingStatus = false;
                        break;
                }
                return true;
            }
        });
        return v;
    }

    /**
     * The action bar's touch listener returns whatever the detector returns for each event. The
     * detector recognises double taps from the raw touch stream.
     */
    private void initActionBarDoubleTap() {
        gestureDetector = new GestureDetector(App.getInstance(), new
                GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                EventBus.getDefault().post(new MessageEvent(EventType.SCROLL_TO_TOP));
                return super.onDoubleTap(e);
            }
        });
        mGlobalActionBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * offset is the distance between the two buttons' centres. For example, with the local button
     * at left 0 and width 100 and the camera button at left 100 and width 100, offset = 100 + 50 -
     * 0 - 50 = 100, and a drag from page 0 with positionOffset 0.4 puts the cursor at 40 plus the
     * tab group's left edge.
     */
    private void moveCursor(int position, float positionOffset) {
        int width = mBtnLocalAlbum.getWidth();
        int x = (mBtnLocalAlbum.getWidth() - width) / 2;
        int offset = mBtnCameraOnlineAlbum.getLeft()
                + (mBtnCameraOnlineAlbum.getWidth() / 2)
                - mBtnLocalAlbum.getLeft()
                - (mBtnLocalAlbum.getWidth() / 2);
        // On page 1 the factor is position itself (1), so the cursor sits a full offset to the
        // right. On page 0 the factor is the drag fraction.
        mIvCursor.setLeft((int) ((position == 1 ? position : positionOffset) * offset
                + x) + mRgTab.getLeft());
        mIvCursor.setRight(mIvCursor.getLeft()
                + width);
        // setLeft and setRight only shift the view until the next layout pass. Once the pager
        // settles (offset 0), the cursor is therefore pinned by layout rules instead.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (positionOffset == 0) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // When settled, the cursor takes the current tab button's width and aligns with the
            // left or right edge of the tab group.
            if (position == 0) {
                params.width = mBtnLocalAlbum.getWidth();
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.rgTab);
                params.setMargins(0, 0, 0, 0);
            } else {
                params.width = mBtnCameraOnlineAlbum.getWidth();
                params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.rgTab);
                params.setMargins(0, 0, x, 0);
            }
            mIvCursor.setLayoutParams(params); //指定滚动条宽度重新设置滚动条


        }
    }


    /**
     * Reports only whether the wifi adapter is switched on, not whether it is connected. The
     * system service is looked up through the application context.
     */
    public boolean isWifiEnabled() {
        getActivity();
        WifiManager wifiMgr = (WifiManager) ResourceManager.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * This method can only disable the select button; it never enables it. Re-enabling is left to
     * the list-based callers.
     */
    public void checkCamera() {
        if (isWifiEnabled()) {
            WifiManager wifiMgr = (WifiManager) ResourceManager.getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiMgr.getConnectionInfo();
            String wifiId;
            if (info != null) {
                wifiId = info.getSSID();
            } else {
                wifiId = null;
            }
            // Selection is only allowed while connected to the ball camera's wifi
            if (wifiId == null || (!wifiId.contains(StaticValues.sBallCameraWifiSSID1) && !wifiId.contains(StaticValues.sBallCameraWifiSSID2) &&
                    !wifiId.contains(StaticValues.sBallCameraWifiSSID3))) {
                disableBtnSelect();
            }

        } else {
            disableBtnSelect();
        }
    }

    public void enableBtnSelect() {
        mBtnSelect.setEnabled(true);
        mBtnSelect.setTextColor(ResourceManager.getResources().getColor(R.color.c8));
    }

    /**
     * Forces browse mode as well as greying out the button. Callers that disable selection rely on
     * this to leave any half-finished selection layout.
     */
    public void disableBtnSelect() {

        mBtnSelect.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
        mBtnSelect.setEnabled(false);
        setUnSeletcMode();
    }

    /**
     * Any earlier receiver is unregistered first, so repeated calls keep exactly one registration.
     * Only broadcasts from senders holding App.BROADCAST_PERMISSION are delivered.
     */
    public void RegisteDownloadingDetailsReceiver() {
        if (mBroDownDetailsReceiver != null) {
            getActivity().unregisterReceiver(mBroDownDetailsReceiver);
        }
        mBroDownDetailsReceiver = new myReceiver();
        mFilterDownloadReceiver = new IntentFilter();
        mFilterDownloadReceiver.addAction("com.elralio.downloadingdetails");
        getActivity().registerReceiver(mBroDownDetailsReceiver, mFilterDownloadReceiver, App.BROADCAST_PERMISSION, null);
    }

    @Override
    public void OnNumChanged(int num) {
        // Children call this on every selection change. num is formatted into the "select n items"
        // string.
        mTvNumOfSelectedItems.setText(String.format(ResourceManager.getString(R.string.select_n_items),
                num));
    }

    @Override
    public void OnSelectFinish() {
        // Returns the current page to browse mode by setting its first-step flag and asking the
        // child to redraw. Any other page position is ignored.
        if (mViewPager.getCurrentItem() == 0) {
            setUnSeletcMode();
            mLocalAlbumFragment.isFirstStep = true;
            mLocalAlbumFragment.reFlush();
        } else if (mViewPager.getCurrentItem() == 1) {
            setUnSeletcMode();
            mCameraAlbumFragment.mIsFirstStep = true;
            mCameraAlbumFragment.reFlush();
        }
    }

    @Override
    public void OnSelectState() {
        setSelectMode();
    }

    @Override
    public void OnNoFiles() {
        disableBtnSelect();
    }

    @Override
    public void OnFilesExist() {
        enableBtnSelect();
    }

    @Override
    public void showAllSelectBtn() {
        mTvAllSelected.setText(ResourceManager.getString(R.string.all_photoes_items_select));
    }

    @Override
    public void showAllUnselectBtn() {
        mTvAllSelected.setText(ResourceManager.getString(R.string.all_photoes_items_unselect));
    }

    /**
     * True when the local page is showing. onActivityResult uses it to choose which page's data to
     * reload.
     */
    @Override
    public boolean isShowOnePage() {
        return mViewPager.getCurrentItem() == 0;
    }

    /**
     * Counts only missions whose status is downloading. For example, with three missions of which
     * two are downloading, the badge shows "2"; with zero, the badge is hidden. A null list throws
     * at list.size().
     */
    public void reFlushDownloadingSum(List<DMission> list) {
        int downloadingSum = 0;
        for (int count = 0; count != list.size(); count++) {
            if (list.get(count).getStatus() == DMission.DownloadStatus.downloading) {
                downloadingSum++;
            }
        }
        if (downloadingSum == 0) {
            mRlNumOfDownloadingMissions.setVisibility(View.INVISIBLE);
        } else {
            mRlNumOfDownloadingMissions.setVisibility(View.VISIBLE);
            mTvNumOfDownloadingMissions.setText(String.valueOf(downloadingSum));
        }
    }


    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSelect:
                // The camera album's static memory-cache skip flag is cleared on every select
                // press, whichever page is current.
                CameraAlbumFragment.mIsSkipMemoryCache = false;
                if (mViewPager.getCurrentItem() == 0) {
                    // On the local page the button toggles mode. Leaving select mode also clears
                    // all-selected, resets choices and disables delete before the redraw.
                    if (mLocalAlbumFragment.isFirstStep) {
                        setSelectMode();
                        mLocalAlbumFragment.isFirstStep = false;
                        mLocalAlbumFragment.reFlush();
                    } else {
                        setUnSeletcMode();
                        mLocalAlbumFragment.isAllSelected = false;
                        mLocalAlbumFragment.resetChoose();
                        mLocalAlbumFragment.disableBtnDelete();
                        mLocalAlbumFragment.isFirstStep = true;
                        mLocalAlbumFragment.reFlush();
                    }

                } else if (mViewPager.getCurrentItem() == 1) {
                    // Both camera branches mark the page as changing status before refreshing. The
                    // delayed message 1 clears that mark 100 ms later.
                    if (mCameraAlbumFragment.mIsFirstStep) {
                        setSelectMode();
                        mCameraAlbumFragment.resetChoose();
                        mCameraAlbumFragment.disableBtnMenu();
                        mCameraAlbumFragment.unselectAllItems();
                        mCameraAlbumFragment.mIsFirstStep = false;
                        mCameraAlbumFragment.mIsChangingStatus = true;
                        mCameraAlbumFragment.reFlush();
                        mHandler.sendEmptyMessageDelayed(1, 100);
                    } else {
                        setUnSeletcMode();
                        mCameraAlbumFragment.mIsAllSelected = false;
                        mCameraAlbumFragment.resetChoose();
                        mCameraAlbumFragment.disableBtnMenu();
                        mCameraAlbumFragment.mIsFirstStep = true;
                        mCameraAlbumFragment.mIsChangingStatus = true;
                        mCameraAlbumFragment.reFlush();
                        mHandler.sendEmptyMessageDelayed(1, 100);
                    }
                }
                break;
            case R.id.tvAllSelected:
                if (mViewPager.getCurrentItem() == 0) {
                    // Each child decides whether to select or clear everything. It reports back
                    // through showAllSelectBtn or showAllUnselectBtn to relabel this control.
                    mLocalAlbumFragment.selectOrUnselectAllItems();
                } else if (mViewPager.getCurrentItem() == 1) {
                    mCameraAlbumFragment.selectOrUnselectAllItems();
                }
                break;
            case R.id.btnLocalAlbum:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.btnCameraOnlineAlbum:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.rlDownloadList:
                // Opens the download list screen, started from this fragment.
                Intent intent = new Intent(getActivity(), DownloadActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Locks pager swiping so the selection stays on one page, and starts the counter at 0. The
     * downloading badge is hidden only when its text is empty or "0"; otherwise it keeps its
     * state.
     */
    private void setSelectMode() {
        mViewPager.setNoScroll(true);
        if (mTvNumOfDownloadingMissions.getText().equals("") || mTvNumOfDownloadingMissions.getText().equals("0")) {
            mRlNumOfDownloadingMissions.setVisibility(View.INVISIBLE);
        }
        mTvAllSelected.setText(ResourceManager.getString(R.string.all_photoes_items_select));
        mBtnSelect.setVisibility(View.VISIBLE);
        mBtnSelect.setText(ResourceManager.getString(R.string.cancel));

        mRgTab.setVisibility(View.INVISIBLE);
        mIvCursor.setVisibility(View.INVISIBLE);

        mTvNumOfSelectedItems.setVisibility(View.VISIBLE);
        mTvAllSelected.setVisibility(View.VISIBLE);

        mRlDownloadList.setVisibility(View.INVISIBLE);
        mBtnDownloadList.setVisibility(View.INVISIBLE);

        mTvNumOfSelectedItems.setText(String.format(ResourceManager.getString(R.string.select_n_items), 0));
    }

    /**
     * This is the inverse of setSelectMode, except for the badge. The badge is never made visible
     * here; only reFlushDownloadingSum shows it.
     */
    private void setUnSeletcMode() {
        mViewPager.setNoScroll(false);
        if (mTvNumOfDownloadingMissions.getText().equals("") || mTvNumOfDownloadingMissions.getText().equals("0")) {
            mRlNumOfDownloadingMissions.setVisibility(View.INVISIBLE);
        }
        mBtnSelect.setVisibility(View.VISIBLE);
        mBtnSelect.setText(ResourceManager.getString(R.string.select));

        mRgTab.setVisibility(View.VISIBLE);
        mIvCursor.setVisibility(View.VISIBLE);

        mTvNumOfSelectedItems.setVisibility(View.INVISIBLE);
        mTvAllSelected.setVisibility(View.INVISIBLE);

        mBtnDownloadList.setVisibility(View.VISIBLE);
        mRlDownloadList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the camera page, wifi is rechecked only while the child's first-time flag is set. On
        // the local page, every resume forces browse mode and redraws.
        if (mViewPager.getCurrentItem() == 1 && mCameraAlbumFragment != null && mCameraAlbumFragment.mIsFirstTime) {
            checkCamera();
        } else if (mViewPager.getCurrentItem() == 0 && mLocalAlbumFragment != null) {
            setUnSeletcMode();
            mLocalAlbumFragment.isFirstStep = true;
            mLocalAlbumFragment.reFlush();
        }

        Log.d("AlbumFragment", "!!!!!!  Stop Search Bluetooth");
        // Turns off automatic Bluetooth connecting whenever this screen resumes, whichever page is
        // showing.
        App.getInstance().enableAutoConnectBluetooth(false);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made from onCreateView.
        getActivity().unregisterReceiver(mBroDownDetailsReceiver);
        mBroDownDetailsReceiver = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with an OK result reloads anything, and only the page currently
        // showing.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (isShowOnePage()) {
                mLocalAlbumFragment.initListData();
            } else {
                mCameraAlbumFragment.reflushListFromBallCamara();
            }
        }
    }

    public interface OnFragmentInteractionListener {

    }

    /**
     * FragmentPagerAdapter calls getItem only when its manager holds no fragment for a position.
     * instantiateItem then writes back the instance the pager really uses, including one restored
     * by the manager, so the outer fields match the visible pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        AlbumFragment albumFragment;
        public SectionsPagerAdapter(FragmentManager fm, AlbumFragment parentFragment) {
            super(fm);
            albumFragment = parentFragment;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment baseFragment = null;
            // Position 0 is the local album. Any other position maps to the camera album.
            if (position == 0) {
                if (mLocalAlbumFragment == null) {
                    mLocalAlbumFragment = LocalAlbumFragment.newInstance(albumFragment);
                }
                baseFragment = mLocalAlbumFragment;
            } else {
                if (mCameraAlbumFragment == null) {
                    mCameraAlbumFragment = CameraAlbumFragment.newInstance(albumFragment);
                }
                baseFragment = mCameraAlbumFragment;
            }
            return baseFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                mLocalAlbumFragment = (LocalAlbumFragment) item;
            } else {
                mCameraAlbumFragment = (CameraAlbumFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            // The page count is fixed at two, matching the 0 and 1 branches used throughout the
            // outer class.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Local";
                case 1:
                    return "CameraOnline";
            }
            return null;
        }
    }

    public class myReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is read as a serializable List of DMission with an unchecked cast. A wrong
            // element type would only fail when reFlushDownloadingSum reads each element.
            if (intent.getAction().equals("com.elralio.downloadingdetails")) {
                List<DMission> list =
                        (List<DMission>) intent.getSerializableExtra("DownloadingMissionsDetail");
                reFlushDownloadingSum(list);
            }
        }

    }
}
