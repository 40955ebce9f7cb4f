/*
 * Drives a connection-guide screen that walks the user from linking to the ground box to linking
 * to the aircraft. Each onResume reads both link states from GhostBaseActivity.copterClient and
 * registers two connection listeners, which onPause removes again. The static status field keeps
 * the current state: -1 none, 0 connecting to the aircraft, 1 ground box failed, 2 aircraft
 * failed, 3 connected. A Handler counts down the aircraft connection attempt one second at a time
 * and falls into the failure state at zero. Success replaces the activity's fgMainContext
 * container with FlyFragment.
 */
package com.app.ehang.copter.activitys.NewHome.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.functions.help.UserHelpActivity;
import com.app.ehang.copter.activitys.NewHome.pair.PairActivity;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.dialog.BluetoothDialog;
import com.app.ehang.copter.dialog.SettingMenuDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.elralio.gcs_amap.comms.CopterClient;

import de.greenrobot.event.EventBus;

import io.vov.vitamio.Vitamio;

public class ConnectGuiderFragment extends BaseFragment implements View.OnClickListener, SurfaceHolder.Callback {

    private static final String TAG = "ConnectGuiderFragment";
    private CopterClient.ConnectionListener copterConnectListener;
    private CopterClient.ConnectionListener gboxConnectListener;
    /**
     * Request code passed with the PairActivity launch from the repair button.
     */
    private final int PAIR_REQUEST = 1;
    /**
     * Length of one aircraft connection attempt in seconds; onCreateView lowers it to 5 when the
     * test repair switch is on.
     */
    private int connectingSecondsLimit = 30;//连接飞机的倒计时时间
    /**
     * Seconds still shown; connectPlane resets it to the limit and each countdown tick takes one
     * off.
     */
    private int secondsLeftNow = connectingSecondsLimit;//剩余时间
    /**
     * Static, so it outlives the instance; onCreate and connectGbox zero it, and onResume only
     * repeats the status check when it is non-zero.
     */
    private static int enterTimes = 0;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    //---------------------------------------

    private ImageView gifPlaneConnection;//动态连接中的gif
    private TextView tvBluetoothConnectState;//蓝牙连接成功/失败状态
    private TextView tvPlaneConnectState;//飞机连接成功/失败状态
    private TextView tvState;//连接失败的时候要显示，连接飞机/gbox成功和失败状态
    private ImageView ivIcPleaseMentionThis;//飞机连接中变成叹号，失败也是叹号
    private TextView tvPleaseMentionThis;//飞机连接中要显示文字
    private TextView btnReConnect;//重连按钮
    private LinearLayout llRepairPlane;//飞机连接失败时出现，修复飞机按钮
    private ImageView btnDrawLayout;//抽屉
    private ViewPager vpGudier;//引导界面的滑动viewpager
    private ImageView btnHelp;
    private ImageView ivGboxSign, ivVRGlassSign;
    private LinearLayout llPagePoint;//引导界面的小点布局
    private SurfaceView sfPleaseTurnonYourAircraft;//飞机提示用电池音频文件
    private SurfaceHolder sfHodler;//飞机提示用电池音频文件
    private MediaPlayer mp;//飞机提示用电池音频文件
    private LinearLayout llTipPart;//提示框
    private TextView btnRepairPlane;
    private TextView btnChangeBluetoothDevice;//修改蓝牙设备，飞机连接成功就隐藏
    private TextView tvPlane;
    private TextView tvCountingDown;//剩余时间
    /**
     * Static, so a value set by one instance is seen by the next until onDetach or onResume sets
     * it back to -1.
     */
    private static int status = -1;//0:正在连接飞机，1：gbox连接失败，2：飞机连接失败 3:飞机连接成功  -1：默认值
    private static boolean isPause = false;
    /**
     * While true, both connection listeners ignore their events, so the screen does not switch
     * states during pairing; the repair button sets it before opening PairActivity.
     */
    public static boolean isPairingCopter = false;
    /**
     * Carries only message 1, the one-second countdown tick; every state change except
     * connectPlane removes pending ticks.
     */
    private Handler handler;

    public static ConnectGuiderFragment newInstance(String param1, String param2) {
        ConnectGuiderFragment fragment = new ConnectGuiderFragment();
        return fragment;
    }
    public ConnectGuiderFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls Vitamio.isInitialized with the application context from ResourceManager and
        // discards the result.
        Vitamio.isInitialized(ResourceManager.getContext());
        Log.d("===","onCreate");
        // Zeroed so the first onResume after creation does not run its second status check.
        enterTimes = 0;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Log.d("===","onCreateView");
         View v = inflater.inflate(R.layout.new_home_fragment_connect_guider, container, false);
        initView(v);
        // Under the test repair switch the attempt lasts 5 seconds instead of 30; secondsLeftNow
        // is reset too because its initializer already copied 30.
        if(Boolean.valueOf(PropertiesUtils.SWITCH_REPAIR_FOR_TEST.value())){
            connectingSecondsLimit = 5;
            secondsLeftNow = connectingSecondsLimit;
        }
        return v;
    }
    /**
     * Chooses the screen state from the live links: ground box and aircraft both up gives success.
     * Ground box up without the aircraft starts a countdown only on the first visit, flagged by
     * HomeActivity.isFirstTime, which is then cleared, and shows failure otherwise. No ground box
     * link shows the ground box failure.
     */
    private void checkStatus() {
        if (GhostBaseActivity.copterClient.isConnected()){
            if (GhostBaseActivity.copterClient.isCopterConnected()){
                planeConnectSuccess();
            }else {
                if (HomeActivity.isFirstTime){
                    HomeActivity.isFirstTime = false;
                    connectPlane();
                }else {
                planeConnectFailure();
                }
            }
        }else {
            connectGbox();
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("===","onViewCreated");
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.d("===","onStart");
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("===","onActivityCreated");
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.d("===","onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("===","onDestroyView");
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("===","onLowMemory");
    }
    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag means a later checkStatus with the ground box up but no aircraft shows
        // failure instead of starting a new countdown.
        HomeActivity.isFirstTime = false;
        isPause = true;
        // Stops the countdown so it cannot call planeConnectFailure while the fragment is paused.
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        Log.d("===","onPause");
        // New listener objects are made on every onResume, so they are removed here to keep only
        // one pair registered.
        GhostBaseActivity.copterClient.removeCopterConnectionListener(copterConnectListener);
        GhostBaseActivity.copterClient.removeGBoxConnectionListener(gboxConnectListener);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("===","onDestroy");
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("===","onAttach");
    }

    @Override
    public void onResume() {
        super.onResume();
        //isPairingCopter 为false 可以正常连接gbox和飞机  为true是pair的时候调用到这里，不需要自动连接
        Log.d("===","onResume");
        // Turns the app's automatic Bluetooth reconnect back on each time the screen comes to the
        // front.
        App.getInstance().enableAutoConnectBluetooth(true);
        Log.d(TAG, "!!!!!!  Restart Search Bluetooth");
        isPause = false;
        // Runs before the listeners are added, so it reflects link state that changed while the
        // fragment was paused.
        checkStatus();
        copterConnectListener = new CopterClient.ConnectionListener() {
            @Override
            public void onConnect() {
                if (!isPairingCopter){
                    planeConnectSuccess();
                }
            }
            @Override
            public void onDisconnect() {
                // Reports aircraft failure only while the ground box link is still up; when the
                // ground box drops, its own listener shows the ground box failure.
                if (!isPairingCopter&&GhostBaseActivity.copterClient.isConnected()){
                    planeConnectFailure();
                }
            }

        };
        GhostBaseActivity.copterClient.addCopterConnectionListener(copterConnectListener);

        gboxConnectListener = new CopterClient.ConnectionListener() {
            @Override
            public void onConnect() {
                if (!isPairingCopter){
                    // Once the ground box is up, start the aircraft countdown unless the aircraft
                    // link is already up, in which case go straight to the flight screen.
                    if (!GhostBaseActivity.copterClient.isCopterConnected()) {
                        connectPlane();
                    } else {
                        planeConnectSuccess();
                    }
                }
            }
            @Override
            public void onDisconnect() {
                if (!isPairingCopter){
                    connectGbox();
                }
            }

        };
        GhostBaseActivity.copterClient.addGBoxConnectionListener(gboxConnectListener);
        // On a return visit, setting status to -1 lets connectPlane pass its status != 0 guard, so
        // a new countdown can start instead of keeping the previous state.
        if(enterTimes != 0){
            status = -1;
            checkStatus();
        }
        enterTimes++;
    }

    private void initView(View v) {
        gifPlaneConnection = (ImageView) v.findViewById(R.id.gifPlaneConnection);
        tvBluetoothConnectState = (TextView) v.findViewById(R.id.tvBluetoothConnectState);
        tvPlaneConnectState = (TextView) v.findViewById(R.id.tvPlaneConnectState);
        tvState = (TextView) v.findViewById(R.id.tvState);
        ivIcPleaseMentionThis = (ImageView) v.findViewById(R.id.ivIcPleaseMentionThis);
        tvPleaseMentionThis = (TextView) v.findViewById(R.id.tvPleaseMentionThis);
        btnReConnect = (TextView) v.findViewById(R.id.btnReConnect);
        llRepairPlane = (LinearLayout) v.findViewById(R.id.llRepairPlane);
        btnDrawLayout = (ImageView) v.findViewById(R.id.btnDrawLayout);
        vpGudier = (ViewPager) v.findViewById(R.id.vpGudier);
        btnHelp = (ImageView) v.findViewById(R.id.btnHelp);
        ivGboxSign = (ImageView) v.findViewById(R.id.ivGboxSign);
        llPagePoint = (LinearLayout) v.findViewById(R.id.llPagePoint);
        ivVRGlassSign = (ImageView) v.findViewById(R.id.ivVRGlassSign);
        sfPleaseTurnonYourAircraft = (SurfaceView) v.findViewById(R.id.sfPleaseTurnonYourAircraft);
        // The holder callback ties the prompt audio to the surface: surfaceCreated starts it and
        // surfaceDestroyed releases it.
        sfHodler = sfPleaseTurnonYourAircraft.getHolder();
        sfHodler.addCallback(this);
        llTipPart = (LinearLayout) v.findViewById(R.id.llTipPart);
        btnRepairPlane = (TextView) v.findViewById(R.id.btnRepairPlane);
        btnChangeBluetoothDevice = (TextView) v.findViewById(R.id.btnChangeBluetoothDevice);
        tvPlane = (TextView) v.findViewById(R.id.tvPlane);
        tvCountingDown = (TextView) v.findViewById(R.id.tvCountingDown);

        gifPlaneConnection.setBackgroundResource(R.drawable.animation_connecting);
        AnimationDrawable anim = (AnimationDrawable) gifPlaneConnection.getBackground();
        // Loops the connecting animation; stop before start makes it run again from its first
        // frame.
        anim.setOneShot(false);
        anim.stop();
        anim.start();
        // The change-device button is shown only when the test repair switch is on.
        if(Boolean.valueOf(PropertiesUtils.SWITCH_REPAIR_FOR_TEST.value())){
            btnChangeBluetoothDevice.setVisibility(View.VISIBLE);
        }
        btnReConnect.setVisibility(View.INVISIBLE);
        llRepairPlane.setVisibility(View.GONE);
        sfPleaseTurnonYourAircraft.setVisibility(View.GONE);
        llRepairPlane.setOnClickListener(this);
        btnReConnect.setOnClickListener(this);
        btnDrawLayout.setOnClickListener(this);
        btnHelp.setOnClickListener(this);
        btnChangeBluetoothDevice.setOnClickListener(this);
        btnRepairPlane.setOnClickListener(this);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        // Trace with the 30-second limit: connectPlane shows 30, and ticks 1 to 30
                        // show 29 down to 0 and repost. Tick 31 finds 0 and calls
                        // planeConnectFailure without reposting, so failure shows about 31 seconds
                        // after the start.
                        if (secondsLeftNow > 0) {
                            secondsLeftNow--;
                            tvCountingDown.setText(String.format(ResourceManager.getString(R.string.seconds_left), secondsLeftNow));
                            handler.sendEmptyMessageDelayed(1, 1000);
                        } else {
                            planeConnectFailure();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        //ViewPager
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        vpGudier.setAdapter(mSectionsPagerAdapter);
        vpGudier.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page 0 darkens ivGboxSign and greys ivVRGlassSign; page 1 does the opposite.
                // Only two positions exist, so there is no other case.
                if (i == 0) {
                    ivGboxSign.setBackgroundResource(R.mipmap.icon_dot_black);
                    ivVRGlassSign.setBackgroundResource(R.mipmap.icon_dot_gray);
                } else if (i == 1) {
                    ivGboxSign.setBackgroundResource(R.mipmap.icon_dot_gray);
                    ivVRGlassSign.setBackgroundResource(R.mipmap.icon_dot_black);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        TextView centerTitle = (TextView) v.findViewById(R.id.center_title);
        centerTitle.setText(ResourceManager.getString(R.string.fly));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("=======", "surfaceCreated()");
        // The raw resource is played through MediaPlayer with its display set to this holder. The
        // surface is VISIBLE only in the connecting state, so the looping prompt plays only while
        // the aircraft attempt is shown.
        mp = MediaPlayer.create(ResourceManager.getContext(), R.raw.turnon_your_drone);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setLooping(true);
        mp.setDisplay(sfHodler);
        mp.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("=======", "surfaceChanged()");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("=======", "surfaceDestroyed()");
        // Stops and releases the player when the surface goes away, such as when a state change
        // sets the SurfaceView to GONE. Nulling it means a second destroy callback does nothing.
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            mp = null;
            Log.d("======", "PairingFragment  MediaPlayer.release()");
        }
    }

    /**
     * Supplies the two guide pages shown while the ground box is not connected.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {


        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the VR glasses guide and any other position is the ground box guide.
            return position == 0 ? new VRGlassConnectGuiderFragment() : new GboxConnectGuiderFragment();
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "VRGlass";
                case 1:
                    return "GBOX";
            }
            // Positions other than 0 and 1 have no title.
            return null;
        }
    }

    //--------------------------------------

    //0:正在连接飞机，1:gbox连接失败,2：飞机连接失败，3：飞机连接成功

    private void planeConnectSuccess() {
        // Entering state 3 stops any running countdown before the screen is replaced.
        status = 3;
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        gifPlaneConnection.setVisibility(View.GONE);
        tvBluetoothConnectState.setBackgroundResource(R.mipmap.icon_connect_succeed);
        tvPlaneConnectState.setBackgroundResource(R.mipmap.icon_connect_succeed);
        tvPlane.setBackgroundResource(R.mipmap.icon_ghost_connected);
        tvPlaneConnectState.setVisibility(View.VISIBLE);
        btnChangeBluetoothDevice.setVisibility(View.GONE);
        tvCountingDown.setVisibility(View.GONE);
        // Swaps this screen for FlyFragment in the activity's fgMainContext container.
        // commitAllowingStateLoss does not throw if the activity has already saved its state,
        // which can happen because this runs from connection callbacks.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = new FlyFragment();
        fragmentTransaction.replace(R.id.fgMainContext, fragment);
        Log.d(TAG, "planeConnectSuccess: fgMainContext");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void planeConnectFailure() {
        // State 2 stops the countdown and shows the repair and reconnect controls; the ground box
        // is still marked as connected.
        status = 2;
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        ivIcPleaseMentionThis.setBackgroundResource(R.mipmap.icon_note);
        gifPlaneConnection.setVisibility(View.GONE);
        tvPlaneConnectState.setBackgroundResource(R.mipmap.icon_connect_flied);
        tvPlaneConnectState.setVisibility(View.VISIBLE);
        btnReConnect.setVisibility(View.INVISIBLE);
        llRepairPlane.setVisibility(View.VISIBLE);
        sfPleaseTurnonYourAircraft.setVisibility(View.GONE);
        // Ends VISIBLE; a tap on it in state 2 restarts the aircraft attempt in onClick.
        btnReConnect.setVisibility(View.VISIBLE);
        llTipPart.setVisibility(View.GONE);
        tvPlane.setBackgroundResource(R.mipmap.icon_ghost_connected);
        tvState.setText(ResourceManager.getString(R.string.copter_connect_failure));
        tvBluetoothConnectState.setBackgroundResource(R.mipmap.icon_connect_succeed);
        tvBluetoothConnectState.setVisibility(View.VISIBLE);
        tvCountingDown.setVisibility(View.GONE);
        tvPleaseMentionThis.setText(ResourceManager.getString(R.string.please_repair_device));
        btnChangeBluetoothDevice.setVisibility(View.GONE);
    }

    public void connectPlane() {
        // The guard means repeated calls while already connecting, such as a second ground box
        // onConnect, do not restart the countdown or reset secondsLeftNow.
        if (status != 0) {
            status = 0;
            // The Bluetooth dialog is closed once the ground box link is up, unless it was opened
            // from the change-device button to pick another device.
            if(!isRechoosingBluetooth){
                if(bluetoothDialog!=null){
                    bluetoothDialog.dismiss();
                }
            }
            secondsLeftNow = connectingSecondsLimit;
            tvBluetoothConnectState.setBackgroundResource(R.mipmap.icon_connect_succeed);
            tvBluetoothConnectState.setVisibility(View.VISIBLE);
            gifPlaneConnection.setVisibility(View.VISIBLE);
            tvPlaneConnectState.setVisibility(View.GONE);
            tvPlane.setBackgroundResource(R.mipmap.icon_ghost_connected);
            ivIcPleaseMentionThis.setBackgroundResource(R.mipmap.icon_note);
            tvPleaseMentionThis.setText(ResourceManager.getString(R.string.attention_please_turn_on_your_aircraft));
            tvState.setText(ResourceManager.getString(R.string.connecting_plane));
            llTipPart.setVisibility(View.VISIBLE);
            vpGudier.setVisibility(View.GONE);
            llPagePoint.setVisibility(View.GONE);
            // Making the surface visible creates it and starts the looping prompt audio in
            // surfaceCreated.
            sfPleaseTurnonYourAircraft.setVisibility(View.VISIBLE);
            btnReConnect.setVisibility(View.GONE);
            tvCountingDown.setVisibility(View.VISIBLE);
            llRepairPlane.setVisibility(View.GONE);
            if(Boolean.valueOf(PropertiesUtils.SWITCH_REPAIR_FOR_TEST.value())){
                btnChangeBluetoothDevice.setVisibility(View.VISIBLE);
            }
            tvCountingDown.setText(String.format(ResourceManager.getString(R.string.seconds_left), secondsLeftNow));
            // Posts the first tick only if none is pending, so two ticks never run at once.
            if (!handler.hasMessages(1)) {
                handler.sendEmptyMessageDelayed(1, 1000);
            }

        }
    }

    public void connectGbox() {
        // State 1 also zeroes enterTimes, so the next onResume does not run the extra status
        // check.
        status = 1;
        enterTimes = 0;
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        gifPlaneConnection.setVisibility(View.GONE);
        tvBluetoothConnectState.setBackgroundResource(R.mipmap.icon_connect_flied);
        tvBluetoothConnectState.setVisibility(View.VISIBLE);
        tvPlaneConnectState.setBackgroundResource(R.mipmap.icon_noconnect);
        tvPlaneConnectState.setVisibility(View.VISIBLE);
        tvPlane.setBackgroundResource(R.mipmap.icon_ghost_not_connected);
        tvState.setText(ResourceManager.getString(R.string.connect_gbox_failed));
        ivIcPleaseMentionThis.setBackgroundResource(R.mipmap.icon_note);
        tvPleaseMentionThis.setText(ResourceManager.getString(R.string.attention_please_turn_on_your_gbox));
        llTipPart.setVisibility(View.VISIBLE);
        vpGudier.setVisibility(View.VISIBLE);
        llPagePoint.setVisibility(View.VISIBLE);
        sfPleaseTurnonYourAircraft.setVisibility(View.GONE);
        // In this state the button reopens the Bluetooth dialog instead of retrying the aircraft;
        // onClick chooses by status.
        btnReConnect.setText(ResourceManager.getString(R.string.reconnect));
        btnReConnect.setVisibility(View.VISIBLE);
        llRepairPlane.setVisibility(View.GONE);
        tvCountingDown.setVisibility(View.GONE);
        btnChangeBluetoothDevice.setVisibility(View.GONE);

    }

    /**
     * Kept in a field so the cancel handler can dismiss the same dialog it was created with.
     */
    AlertDialog ad = null;
    private void showStartCheckDialog() {
        ad = new AlertDialog.Builder(getActivity()).create();
        ad.show();
        ad.setCanceledOnTouchOutside(false);
        Window window = ad.getWindow();
        // The layout replaces the dialog's window content after show(), so the tvCancel lookup
        // must come after this call.
        window.setContentView(R.layout.dialog_checking);
        TextView tvCancel = (TextView) window.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel posts a STOP_PAIR event on the default EventBus and then closes the
                // dialog.
                EventBus.getDefault().post(new MessageEvent(EventType.STOP_PAIR));
                ad.dismiss();
            }
        });
    }


    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resets the static state so the next instance starts without a saved state.
        status = -1;
        Log.d("===","onDetach");
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRepairPlane) {
            // Set before launching pairing so the connection listeners ignore link changes caused
            // by it.
            isPairingCopter = true;
            startActivityForResult(new Intent(getActivity(), PairActivity.class), PAIR_REQUEST);
        } else if (v.getId() == R.id.btnReConnect) {
            // Outside state 2 the ground box is the missing link, so the button opens the
            // Bluetooth device dialog. In state 2 it starts a new aircraft countdown, which
            // connectPlane allows because status is 2, not 0.
            if (status != 2) {
                isRechoosingBluetooth = false;
                OpenBluetoothDialog();
            }else{
                connectPlane();
            }
        } else if (v.getId() == R.id.btnDrawLayout) {
            SettingMenuDialog settingMenuDialog = new SettingMenuDialog(getActivity());
            settingMenuDialog.show();
        } else if (v.getId() == R.id.btnHelp) {
            startActivity(new Intent(getActivity(), UserHelpActivity.class));
        } else if (v.getId() == R.id.btnChangeBluetoothDevice) {
            // Marks the dialog as a deliberate device change so connectPlane does not dismiss it
            // when a ground box connects.
            isRechoosingBluetooth = true;
            OpenBluetoothDialog();
        } else if (v.getId() == R.id.sfPleaseTurnonYourAircraft) {
        }

    }

    BluetoothDialog bluetoothDialog = null;
    private boolean isRechoosingBluetooth = false;

    /**
     * Replaces the field with a new dialog on each call; it cannot be cancelled by back or outside
     * touch, so only the dialog's own controls or connectPlane close it.
     */
    public void OpenBluetoothDialog() {
        bluetoothDialog = new BluetoothDialog(getActivity());
        bluetoothDialog.show();
        bluetoothDialog.setCancelable(false);
    }

}
