/*
 * Pushes the phone's position to the copter so that it follows the phone. Each item taken from
 * Follow_queue is only a trigger, and its text is ignored. A trigger acts when Bluetooth is
 * connected, the copter is armed, more than 600 ms have passed since the last send, and
 * GetShortDistance puts the phone more than 0.5 from the last sent point. It then sends
 * returnToPerson, saves the point as a JSON preference, and sends followMe with the phone position
 * plus the static offsets at the current altitude. It also sets gimbal pitch on ch7out and a
 * heading from CalcAngle between copter and phone.
 */
package com.app.ehang.copter.thread;

import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.CalculateDistance;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.elralio.gcs_amap.comms.CopterClient;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 跟随我的线程
 * 当手机位置移动一定距离后飞机移动跟随手机位置。
 */
public class FollowMeThread extends BaseThread {
    public static LinkedBlockingQueue<String> Follow_queue = new LinkedBlockingQueue<String>();
    private long lastSendTime = 0;
    /**
     * Starts at -500, before any heading has been sent from here, and afterwards holds the last
     * yaw passed to SetMobileOutHead.
     */
    public static float lastSetYaw = -500.f;
    private long lastSendPhoneLocationTime = 0;
    private float lastCopterAlt = 0.0f;
    private long calRtlTime = 0;
    public static LatLng lastPhoneLocation = new LatLng(0,0);

    public static final int NO_USE_FOLLOWME_MODE = -1;//未开启跟随我
    public static final int ALREADY_USE_FOLLOWME_MODE = 0;//开启了跟随我
    public static int isAlreadyUseFollowMe = NO_USE_FOLLOWME_MODE; //-1 --未开启跟随我 0---开启了跟随我

    double cameraPitch;

    @Override
    public void run() {
        while (true) {
            try {
                Follow_queue.take();
                //判断连接了蓝牙且已起飞则发送控制，否则不发送
                if (GhostBaseActivity.isConnectBluetooth() && CopterClient.isArmed()) {
                    if (lastPhoneLocation == null)
                        lastPhoneLocation = new LatLng(0.0, 0.0);
                    double distance = CalculateDistance.GetShortDistance(lastPhoneLocation, GhostBaseActivity.phoneLocation);
                    // A trigger that fails either test is simply dropped; it is not kept for a
                    // later pass.
                    if ((System.currentTimeMillis() - lastSendTime) > 600 && distance > 0.5) {
                        //发送返回人的坐标信息
                        BaseActivity.copterClient.returnToPerson(GhostBaseActivity.phoneLocation.latitude, GhostBaseActivity.phoneLocation.longitude);
                        lastPhoneLocation = GhostBaseActivity.phoneLocation;
                        PreferenceUtil.putString("last_phone_location_point_catch_key", GsonUtil.getGson().toJson(lastPhoneLocation));

                        //发送跟随我的信息
                        BaseActivity.copterClient.followMe(GhostBaseActivity.phoneLocation.latitude + GhostBaseActivity.Latoffset, GhostBaseActivity.phoneLocation.longitude + GhostBaseActivity.Longoffset, CopterClient.alt);
                        lastSendTime = System.currentTimeMillis();

                        LatLng copterLocation = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
                        double tg_angle = CopterUtil.newInstance().CalcAngle(copterLocation, GhostBaseActivity.phoneLocation);

                        //根据飞机高度与水平距离计算云台俯仰
                        double distance_final = CopterUtil.newInstance().CalcDistance(copterLocation, GhostBaseActivity.phoneLocation);
                        // atan(alt / distance) divided by π/2 maps to 0..1 for a positive
                        // altitude, times 400: alt 30 at distance 30 gives atan(1) = π/4, so 0.5 *
                        // 400 = 200 and ch7out 1700. At distance 0 the double division gives
                        // infinity and atan gives π/2, so 400.
                        cameraPitch = Math.atan(CopterClient.alt / distance_final) / (Math.PI / 2) * 400;

                        if (cameraPitch > 400){
                            cameraPitch = 400;
                        }

                        CopterClient.ch7out = (short) (1500 + (cameraPitch));
                        // The angle from CalcAngle is scaled by CopterClient.rad2deg before it is
                        // sent as the heading.
                        float yaw = (float) (tg_angle * CopterClient.rad2deg);
                        BaseActivity.copterClient.SetMobileOutHead(yaw);
                        lastSetYaw = yaw;
                        lastCopterAlt = CopterClient.alt;
                    }

                }
            } catch (Throwable e) {
                // Any failure is written to the log and the loop waits for the next trigger.
                BaseActivity.logger.writeLog(e.getMessage());
            }
        }
    }
}
