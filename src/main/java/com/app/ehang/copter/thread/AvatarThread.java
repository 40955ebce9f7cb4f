/*
 * Turns phone tilt samples into stick and heading commands. The endless run loop blocks on
 * Sensor_queue and uses a SensorBean only while the copter is armed and no aerial mode is set. It
 * then writes CopterClient's static channel fields (ch1out roll, ch2out pitch, ch3out throttle,
 * ch4out yaw) and sends a bearing through SetMobileOutHead. Roll and pitch are clamped to ±45,
 * scaled to at most 400 units, subtracted from a 1500 centre and bounded to 1100..1900. The guide
 * screen, the urgent-loiter flag and the flight mode choose which channels follow the tilt, while
 * the static inBear and landInBear carry a latched heading between samples.
 */
package com.app.ehang.copter.thread;

import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.SensorBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.base.BaseThread;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 重力感应线程
 *
 */
public class AvatarThread extends BaseThread {

    /**
     * Unbounded queue filled by the tilt producers; run blocks on take until a sample arrives and
     * handles samples in arrival order.
     */
    public static LinkedBlockingQueue<SensorBean> Sensor_queue = new LinkedBlockingQueue<>();
    /**
     * While true and follow-me is off, samples no longer steer: roll, pitch and yaw are held at
     * 1500 and the heading latched in inBear is resent.
     */
    public static boolean isUrgentLoiter = false;//紧急悬停机制
    private long writeLogTime = 0L;
    /**
     * Raw roll or pitch magnitude above which an AVATAR_VIBRATE event is posted; the check reads
     * the unclamped sample.
     */
    private static final double angle_cut = 60;
    /**
     * Tilt is clamped to ±45, and 45 maps to full stick, so a sample of 30 gives (short)(30 / 45 *
     * 400) = 266 units off centre on the full scale.
     */
    private static final double angle_max = 45;
    /**
     * Above this raw tilt on either axis, both stick inputs are zeroed, whatever the clamp
     * produced.
     */
    private static final double angle_85 = 85;

    /**
     * Marker meaning no bearing is latched; -999 lies outside the -180..180 range that WrapPI
     * returns.
     */
    private static final float INBEAR_INDEX = -999;
    /**
     * Heading latched for urgent loiter. Each ordinary stick sample resets it to the marker, so
     * the next urgent loiter latches a fresh bearing; the guide branch overwrites it with every
     * sample's bearing.
     */
    private static float inBear = INBEAR_INDEX;

    /**
     * Heading frozen during a low-battery return, an RTL descent or a landing without landPush;
     * such samples have their bearing replaced by it, and paths that give the sticks back reset it
     * to the marker.
     */
    private static float landInBear = INBEAR_INDEX;

    @Override
    public void run() {

        while (true) {
            try {
                SensorBean sensorBean = Sensor_queue.take();

                //飞机解锁后才发送控制，否则不发送
                // A sample is queued only while no smart flight runs; one taken after a smart
                // flight has started is dropped, so it does not recentre the sticks that flight set.
                if (CopterClient.isArmed() && GhostBaseActivity.currentAerialMode == null) {
                    //在新手引导页面只处理引导页面的控制
                    if (GhostBaseActivity.isShowGuide) {
                        // The guide screen sends each sample's own bearing and never latches it.
                        inBear = sensorBean.getInbear();
                        float roll = sensorBean.getmRoll();
                        float pitch = sensorBean.getmPitch();

                        //限幅处理
                        if (Math.abs(roll) > angle_max) {
                            if (roll > 0)
                                roll = (float) angle_max;
                            else
                                roll = (float) -angle_max;
                        }
                        if (Math.abs(pitch) > angle_max) {
                            if (pitch > 0)
                                pitch = (float) angle_max;
                            else
                                pitch = (float) -angle_max;
                        }

                        // Both checks read the raw sample, so a tilt of 70 is sent as full stick
                        // (clamped to 45) and also triggers vibration, while 90 centres the stick.
                        if (Math.abs(sensorBean.getmRoll()) > angle_cut || Math.abs(sensorBean.getmPitch()) > angle_cut) {
                            EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_VIBRATE));
                        }

                        if (Math.abs(sensorBean.getmRoll()) > angle_85 || Math.abs(sensorBean.getmPitch()) > angle_85) {
                            //超过一定幅度后飞机悬停
                            roll = 0;
                            pitch = 0;
                        }

                        short ch1out = (short) (roll / angle_max * 400);
                        short ch2out = (short) (pitch / angle_max * 400);

                        // guide_control picks the one axis the guide screen lets through, at half
                        // scale: in case 1 pitch 45 gives ch2out 400 and CopterClient.ch2out =
                        // 1500 - 200 = 1300, with roll at 1500; case 2 does the same for roll.
                        // Cases 1 and 2 leave ch4out as it was, while 3 and any other value centre
                        // roll, pitch and yaw.
                        switch (GhostBaseActivity.guide_control) {
                            case 1:
                                CopterClient.ch1out = 1500;
                                CopterClient.ch2out = (short) (1500 - ch2out / 2);
                                break;
                            case 2:
                                CopterClient.ch1out = (short) (1500 - ch1out / 2);
                                CopterClient.ch2out = 1500;
                                break;
                            case 3:
                                CopterClient.ch1out = 1500;
                                CopterClient.ch2out = 1500;
                                CopterClient.ch4out = 1500;
                                break;
                            default:
                                CopterClient.ch1out = 1500;
                                CopterClient.ch2out = 1500;
                                CopterClient.ch4out = 1500;
                                break;
                        }

                        if (CopterClient.ch1out > 1900) CopterClient.ch1out = 1900;
                        if (CopterClient.ch1out < 1100) CopterClient.ch1out = 1100;
                        if (CopterClient.ch2out > 1900) CopterClient.ch2out = 1900;
                        if (CopterClient.ch2out < 1100) CopterClient.ch2out = 1100;

                        BaseActivity.copterClient.SetMobileOutHead(inBear);
                        // Guide samples stop here and never reach the follow-me or flight-mode
                        // handling below.
                        continue;
                    }


                    // With bFollowMe set, the sample is discarded and no channel or heading is
                    // written.
                    if (!GhostBaseActivity.bFollowMe) {
                        //为紧急悬停时动作
                        if (isUrgentLoiter) {
                            // A null mode skips the sample; in NORMAL mode nothing is written, so
                            // the channels keep their last values.
                            if (CopterClient.mode == null) continue;
                            if (CopterClient.mode != FlightMode.NORMAL) {
                                if (inBear == INBEAR_INDEX) {
                                    inBear = sensorBean.getInbear();  //防止未开始就有视角变化
                                    // In rear view the latched bearing is turned by 180.
                                    if (AvatarActivity.isFrontFly)
                                        inBear = WrapPI(inBear + 180);
                                }
                                CopterClient.ch1out = 1500;//横滚
                                CopterClient.ch2out = 1500;//俯仰
                                CopterClient.ch4out = 1500;//航向
                                BaseActivity.copterClient.SetMobileOutHead(inBear);
                            }
                        } else {//遥感模式动作
                            // Clearing the latch here means an urgent loiter started later takes
                            // the bearing of its first sample.
                            inBear = INBEAR_INDEX;

                            float roll = sensorBean.getmRoll();
                            float pitch = sensorBean.getmPitch();

                            //视角朝后时反向输入控制
                            if (AvatarActivity.isFrontFly) {
                                roll = -roll;
                                pitch = -pitch;
                            }
                            //限幅处理
                            if (Math.abs(roll) > angle_max) {
                                if (roll > 0)
                                    roll = (float) angle_max;
                                else
                                    roll = (float) -angle_max;
                            }
                            if (Math.abs(pitch) > angle_max) {
                                if (pitch > 0)
                                    pitch = (float) angle_max;
                                else
                                    pitch = (float) -angle_max;
                            }


                            if (Math.abs(sensorBean.getmRoll()) > angle_cut || Math.abs(sensorBean.getmPitch()) > angle_cut) {
                                EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_VIBRATE));
                            }

                            if (Math.abs(sensorBean.getmRoll()) > angle_85 || Math.abs(sensorBean.getmPitch()) > angle_85) {
                                //超过一定幅度后飞机悬停
                                roll = 0;
                                pitch = 0;
                            }


                            short ch1out, ch2out;
                            // Each case writes CopterClient's static channels directly as 1500
                            // minus the scaled tilt, so roll 45 at full scale gives 1100 and roll
                            // -45 gives 1900. AUTO centres every stick, throttle included, so tilt
                            // has no effect.
                            switch (CopterClient.mode) {
                                case AUTO:
                                    CopterClient.ch1out = 1500;//横滚
                                    CopterClient.ch2out = 1500;//俯仰
                                    CopterClient.ch3out = 1500;//油门
                                    CopterClient.ch4out = 1500;//航向
                                    break;
                                case ALT_HOLD:
                                case LOITER:
                                    ch1out = (short) (roll / angle_max * 400);
                                    ch2out = (short) (pitch / angle_max * 400);
                                    // During a low-battery return the sticks stay centred and the
                                    // bearing stays frozen until landPush is set or the copter
                                    // reports a low-battery landing. From then on, full-scale ±400
                                    // control returns, skipping the LOITER pause and the ALT_HOLD
                                    // speed limits.
                                    if (GhostBaseActivity.isLowBatteryRtl) {
                                        if (!GhostBaseActivity.landPush
                                                && !GhostBaseActivity.copterClient.isLowBatteryLand()) {
                                            //低电返航途中锁定视角，摇杆置中
                                            if (landInBear == INBEAR_INDEX) {
                                                landInBear = sensorBean.getInbear();
                                            }
                                            // Overwriting the sample's bearing makes the heading
                                            // sent at the end of the loop the latched one, not the
                                            // phone's current one.
                                            sensorBean.setInbear(landInBear);
                                            CopterClient.ch1out = 1500;
                                            CopterClient.ch2out = 1500;
                                            break;
                                        }

                                        landInBear = INBEAR_INDEX;
                                        CopterClient.ch1out = (short) (1500 - ch1out);
                                        CopterClient.ch2out = (short) (1500 - ch2out);
                                        break;
                                    }

                                    //当进入LOITER模式是在恢复遥感控制前把遥感摇杆置中
                                    if (CopterClient.mode == FlightMode.LOITER) {
                                        // In LOITER, while LY_UnPaused is set the sticks stay
                                        // centred; otherwise LOITER uses the full ±400 scale.
                                        if (AvatarActivity.LY_UnPaused) {
                                            CopterClient.ch1out = 1500;
                                            CopterClient.ch2out = 1500;
                                        } else {
                                            CopterClient.ch1out = (short) (1500 - ch1out);
                                            CopterClient.ch2out = (short) (1500 - ch2out);
                                        }
                                    } else {
                                        //限速处理
                                        if (sensorBean.getAltHoldSpeedLevel() == CopterSetting.AltHoldSpeedLevel.fast) {
                                            // ALT_HOLD caps the swing by speed level: at tilt 45,
                                            // fast gives 350 and CopterClient.ch1out 1150, any
                                            // other level gives 250 and 1250.
                                            ch1out = (short) (roll / angle_max * 350);
                                            ch2out = (short) (pitch / angle_max * 350);
                                        } else {
                                            ch1out = (short) (roll / angle_max * 250);
                                            ch2out = (short) (pitch / angle_max * 250);
                                        }
                                        CopterClient.ch1out = (short) (1500 - ch1out);
                                        CopterClient.ch2out = (short) (1500 - ch2out);
                                    }

                                    // Normal stick control clears the landing latch, so a later
                                    // return or landing freezes a fresh bearing.
                                    landInBear = INBEAR_INDEX;
                                    break;
                                case RTL:
                                    landInBear = INBEAR_INDEX;
                                    ch1out = (short) (roll / angle_max * 400);
                                    ch2out = (short) (pitch / angle_max * 400);

                                    // Until isLandingOnRtlMode reports the descent, roll, pitch
                                    // and throttle are centred and the heading follows the sample.
                                    // Once the copter is descending, landPush restores full-scale
                                    // sticks; without it the sticks stay centred under the latched
                                    // bearing.
                                    if (!GhostBaseActivity.copterClient.isLandingOnRtlMode()) {
                                        CopterClient.ch1out = 1500;
                                        CopterClient.ch2out = 1500;
                                        CopterClient.ch3out = 1500;
                                        break;
                                    }
                                    if (GhostBaseActivity.landPush) { // 降落的时候没有设置角度
                                        landInBear = INBEAR_INDEX;
                                        CopterClient.ch1out = (short) (1500 - ch1out);
                                        CopterClient.ch2out = (short) (1500 - ch2out);
                                        break;
                                    }

                                    if (landInBear == INBEAR_INDEX) {
                                        landInBear = sensorBean.getInbear();
                                    }
                                    sensorBean.setInbear(landInBear);
                                    CopterClient.ch1out = 1500;
                                    CopterClient.ch2out = 1500;
                                    break;
                                case LAND:
                                    ch1out = (short) (roll / angle_max * 400);
                                    ch2out = (short) (pitch / angle_max * 400);
                                    // Before isAlreadyChangeGpsMode is true the tilt steers at
                                    // full scale; after that, the same landPush rule as in RTL
                                    // applies.
                                    if (!GhostBaseActivity.copterClient.isAlreadyChangeGpsMode()) {
                                        landInBear = INBEAR_INDEX;
                                        CopterClient.ch1out = (short) (1500 - ch1out);
                                        CopterClient.ch2out = (short) (1500 - ch2out);
                                        break;
                                    }
                                    if (GhostBaseActivity.landPush) { // 降落的时候没有设置角度
                                        landInBear = INBEAR_INDEX;
                                        CopterClient.ch1out = (short) (1500 - ch1out);
                                        CopterClient.ch2out = (short) (1500 - ch2out);
                                        break;
                                    }

                                    if (landInBear == INBEAR_INDEX) {
                                        landInBear = sensorBean.getInbear();
                                    }
                                    sensorBean.setInbear(landInBear);
                                    CopterClient.ch1out = 1500;
                                    CopterClient.ch2out = 1500;
                                    break;
                                default:
                                    // Other modes write no channels, so the previous stick values
                                    // stay in place, but the heading below is still sent.
                                    break;
                            }

                            // Full-scale output already spans exactly 1100..1900, so these bounds
                            // only bite when a channel holds a value from outside this pass.
                            if (CopterClient.ch1out > 1900) CopterClient.ch1out = 1900;
                            if (CopterClient.ch1out < 1100) CopterClient.ch1out = 1100;
                            if (CopterClient.ch2out > 1900) CopterClient.ch2out = 1900;
                            if (CopterClient.ch2out < 1100) CopterClient.ch2out = 1100;


                            if (!GhostBaseActivity.bFollowMe) {
                                float bear;
                                bear = sensorBean.getInbear();
                                // In rear view the heading is turned by 180 and wrapped: a bearing
                                // of 90 becomes 270 and then -90.
                                if (AvatarActivity.isFrontFly) {
                                    //视角朝后时航向加180度

                                    bear = WrapPI(sensorBean.getInbear() + 180f);

                                }
                                BaseActivity.copterClient.SetMobileOutHead(bear);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure, such as a null mode reaching the switch, is logged and the loop
                // goes on with the next sample.
                LogUtils.d(e.getLocalizedMessage());
                BaseActivity.logger.writeLog(e.getLocalizedMessage());
            }

        }
    }

    /**
     * Brings an angle into -180..180 by whole turns of 360, looping as often as needed: 190
     * becomes -170, -200 becomes 160, and 180 and -180 are left unchanged.
     */
    private float WrapPI(float angle) {
        while (angle > 180)
            angle -= 360;
        while (angle < -180)
            angle += 360;
        return angle;
    }
}
