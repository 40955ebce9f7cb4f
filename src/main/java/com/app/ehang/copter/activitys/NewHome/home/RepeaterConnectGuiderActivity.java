/*
 * Guides the user through linking the phone to the GBox over Bluetooth and then to the drone, and
 * closes itself once the drone link is up. onResume picks the starting step from the current link
 * state and registers copter and GBox listeners; onPause removes them. The listeners switch the
 * page between two layouts, the Bluetooth-connected step and the disconnected step, and record the
 * current one in pageType. The connected step shows a looping video in a SurfaceView; its surface
 * callbacks create and release the MediaPlayer as the view becomes visible or gone.
 */
package com.app.ehang.copter.activitys.NewHome.home;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.pair.PairActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.dialog.BluetoothDialog;
import com.app.ehang.copter.thread.UploadUserActionThread;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.UserActionUtil;
import com.elralio.gcs_amap.comms.CopterClient;

public class RepeaterConnectGuiderActivity extends BaseActivity
        implements SurfaceHolder.Callback {

    private ImageView ivPhone;
    private ImageView ivVRGlass;
    private TextView tvDrone;
    private ImageView ivArrowFromePhoneToVRGlass;
    private ImageView ivArrowFromVRGlassToDrone;


    private TextView tvSwitchTipTitle;
    private ImageView ivSwitchTip;
    private SurfaceView sfPleaseTurnonYourAircraft;
    private TextView tvSwitchTipBottomText;
    private TextView btnSearchBluetooth;
    private TextView tvSwitchTipBottomTextGrayText;
    private TextView btnRepairDrone;

    private TextView tvConnectVRGlassText;
    private BluetoothDialog bluetoothDialog = null;



    private SurfaceHolder sfHodler;
    private MediaPlayer mp;


    /**
     * Starts as reserve, which is neither step, so the first switch to the disconnected step shows
     * no alert. onResume also reads it to redraw the disconnected step after a GBox drop that
     * happened while paused.
     */
    private PageType pageType = PageType.reserve;

    /**
     * Both listeners are new objects on every onResume and are removed in onPause. Removal works
     * because these fields still hold the instances registered in the same resume.
     */
    private CopterClient.ConnectionListener copterConnectListener;
    private CopterClient.ConnectionListener gboxConnectListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeater_connect_guider);
        initActionBar(ActionBarBean.build()
                .setTitle(ResourceManager.getString(R.string.connect_drone))
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACC3);
                        finish();
                    }
                }));



        ivPhone = (ImageView) findViewById(R.id.ivPhone);
        ivVRGlass = (ImageView) findViewById(R.id.ivVRGlass);
        tvDrone = (TextView) findViewById(R.id.tvDrone);
        ivArrowFromePhoneToVRGlass = (ImageView) findViewById(R.id.ivArrowFromePhoneToVRGlass);
        ivArrowFromVRGlassToDrone = (ImageView) findViewById(R.id.ivArrowFromVRGlassToDrone);
        tvSwitchTipTitle = (TextView) findViewById(R.id.tvSwitchTipTitle);
        ivSwitchTip = (ImageView) findViewById(R.id.ivSwitchTip);
        sfPleaseTurnonYourAircraft = (SurfaceView) findViewById(R.id.sfPleaseTurnonYourAircraft);
        tvSwitchTipBottomText = (TextView) findViewById(R.id.tvSwitchTipBottomText);
        btnSearchBluetooth = (TextView) findViewById(R.id.btnSearchBluetooth);
        tvSwitchTipBottomTextGrayText = (TextView) findViewById(R.id.tvSwitchTipBottomTextGrayText);
        btnRepairDrone = (TextView) findViewById(R.id.btnRepairDrone);
        tvConnectVRGlassText = (TextView) findViewById(R.id.tvConnectVRGlassText);

        btnRepairDrone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the pairing screen with request code 1 and then records the re-pair
                // action.
                startActivityForResult(new Intent(RepeaterConnectGuiderActivity.this, PairActivity.class), 1);
                UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACUC1);

            }
        });

        // The video in this SurfaceView is started and stopped only by the surface callbacks
        // below, not by the state methods.
        sfHodler = sfPleaseTurnonYourAircraft.getHolder();
        sfHodler.addCallback(this);

        btnSearchBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACSB);
                // A new dialog is built on each tap. Making it non-cancelable means only code
                // closes it, and the connection listeners below dismiss it when a link comes up.
                bluetoothDialog =  new BluetoothDialog(RepeaterConnectGuiderActivity.this);
                bluetoothDialog.show();
                bluetoothDialog.setCancelable(false);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACC2);

    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().enableAutoConnectBluetooth(true);

        // Already linked to the copter, so there is nothing to guide. If only the GBox link is up,
        // show its step. If the GBox link dropped while paused, show the disconnected step.
        // Otherwise the layout's default state stays.
        if (copterClient.isCopterConnected()) {
            finish();
        } else {
            if (copterClient.isConnected()) {
                bluetoothConnectedState();
            } else if (pageType == PageType.bluetoothConnected) {
                bluetoothDisConnectedState();
            }
        }


        // Reaching the copter ends the guide, so any open Bluetooth search dialog is closed first
        // to avoid leaving it on a finished activity.
        copterConnectListener = new CopterClient.ConnectionListener() {
            @Override
            public void onConnect() {
                if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
                    bluetoothDialog.dismiss();
                }
                finish();
            }

            @Override
            public void onDisconnect() {

            }
        };
        copterClient.addCopterConnectionListener(copterConnectListener);

        // The GBox can connect while the copter is already linked. In that case the guide finishes
        // rather than showing the turn-on-drone step.
        gboxConnectListener = new CopterClient.ConnectionListener() {
            @Override
            public void onConnect() {
                if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
                    bluetoothDialog.dismiss();
                }
                if (!copterClient.isCopterConnected()) {
                    bluetoothConnectedState();
                } else {
                    finish();
                }
            }

            @Override
            public void onDisconnect() {
                // bluetoothDisConnectedState shows the error alert only if the page was on the
                // connected step.
                bluetoothDisConnectedState();
            }
        };
        copterClient.addGBoxConnectionListener(gboxConnectListener);
    }

    /**
     * 连接状态是 蓝牙已连接飞机连接(GBOX连接上，但是还为连接上飞机）
     */
    private void bluetoothConnectedState() {
        // The link is back, so any Bluetooth error alert from an earlier drop is closed.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // Recorded first, so a later GBox drop knows the page left the connected step and raises
        // the alert.
        pageType = PageType.bluetoothConnected;
        tvConnectVRGlassText.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
        tvDrone.setTextColor(ResourceManager.getResources().getColor(R.color.c9));

        tvSwitchTipTitle.setText(ResourceManager.getString(R.string.please_turn_on_your_drone));
        ivArrowFromePhoneToVRGlass.setBackgroundResource(R.mipmap.homepage_img_connect_ok);
        ivArrowFromVRGlassToDrone.setBackgroundResource(R.mipmap.homepage_img_connecting);
        ivSwitchTip.setVisibility(View.GONE);
        // Making the SurfaceView visible creates its surface, which starts the looping video in
        // surfaceCreated.
        sfPleaseTurnonYourAircraft.setVisibility(View.VISIBLE);
        tvSwitchTipBottomText.setText(ResourceManager.getString(R.string.turn_on_your_drone_drone_will_be_connected_automatelly));
        btnSearchBluetooth.setVisibility(View.GONE);
        tvSwitchTipBottomTextGrayText.setVisibility(View.VISIBLE);
        btnRepairDrone.setVisibility(View.VISIBLE);

        // Replaces the static image set just above with the frame animation. stop() before start()
        // restarts it, because AnimationDrawable.start() does nothing while the animation is
        // already running.
        ivArrowFromVRGlassToDrone.setBackgroundResource(R.drawable.animation_connecting);
        AnimationDrawable anim = (AnimationDrawable) ivArrowFromVRGlassToDrone.getBackground();
        anim.setOneShot(false);
        anim.stop();
        anim.start();


    }

    /**
     * 连接状态是 蓝牙断开连接
     */
    private void bluetoothDisConnectedState() {
        // The alert appears only on a real drop from the connected step. The first entry from
        // reserve, and repeated disconnect callbacks, change the layout silently.
        if (pageType == PageType.bluetoothConnected) {
            showAlertDialog(ResourceManager.getString(R.string.bluetooth_connection_goes_wrong),
                    ResourceManager.getString(R.string.please_turn_on_your_gbox_and_then_connect_its_bluetooth_short_version));
        }
        pageType = PageType.bluetoothDisconnected;

        tvSwitchTipTitle.setText(ResourceManager.getString(R.string.position_of_switch));
        tvConnectVRGlassText.setTextColor(ResourceManager.getResources().getColor(R.color.c9));
        tvDrone.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
        ivArrowFromePhoneToVRGlass.setBackgroundResource(R.mipmap.homepage_img_connect_arrow_ok);
        ivArrowFromVRGlassToDrone.setBackgroundResource(R.mipmap.homepage_img_connect_arrow_unok);
        ivSwitchTip.setVisibility(View.VISIBLE);
        // Hiding the SurfaceView destroys its surface, so surfaceDestroyed stops and releases the
        // video player.
        sfPleaseTurnonYourAircraft.setVisibility(View.GONE);
        tvSwitchTipBottomText.setText(ResourceManager.getString(R.string.please_turn_on_your_bluetooth_device));
        btnSearchBluetooth.setVisibility(View.VISIBLE);
        tvSwitchTipBottomTextGrayText.setVisibility(View.GONE);
        btnRepairDrone.setVisibility(View.GONE);

    }

    /**
     * Created once on first use and reused. bluetoothConnectedState dismisses it when the link
     * returns.
     */
    Dialog alertDialog = null;

    /**
     * The dialog is shown before its window content is set, and the layout is set again on every
     * call. Each call therefore rebuilds the title, tip and button binding on the one shared
     * Dialog.
     */
    private void showAlertDialog(String title, String content) {
        if (alertDialog == null) {
            alertDialog = new Dialog(this, R.style.myDialog);
        }
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.dialog_error);
        TextView tvTips = (TextView) window.findViewById(R.id.tvTips);
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
        tvTips.setText(content);
        window.findViewById(R.id.tvEnter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Removes the same instances onResume registered, so callbacks stop reaching the page
        // while it is in the background.
        copterClient.removeCopterConnectionListener(copterConnectListener);
        copterClient.removeGBoxConnectionListener(gboxConnectListener);

    }


    /**
     * Runs each time the SurfaceView becomes visible and gets a surface. The new looping player
     * draws onto this holder and plays its audio on the music stream.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("=======", "surfaceCreated()");
        mp = MediaPlayer
                .create(ResourceManager.getContext(), R.raw.turnon_your_drone);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setLooping(true);
        mp.setDisplay(sfHodler);
        mp.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d("=======", "surfaceChanged()");
    }

    /**
     * Setting mp to null lets a later surfaceCreated build a fresh player, and stops a second
     * destroy from releasing the same one again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("=======", "surfaceDestroyed()");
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
     * Tracks which guide step the page shows. The disconnect alert and onResume's redraw both
     * depend on it.
     */
    public enum PageType {
        reserve,  //占位
        bluetoothConnected,//蓝牙连接上，请打开飞机电源，以连接飞机
        bluetoothDisconnected//蓝牙没有连接上，请打开蓝牙
    }

}
