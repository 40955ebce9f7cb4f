package com.app.ehang.copter.activitys.ghost.base;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.MapUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.elralio.gcs_amap.comms.OnSendResultListener;

import de.greenrobot.event.EventBus;
import java.util.HashMap;
import java.util.Map;

public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener,
        GpsStatus.Listener, LocationListener, CopterClient.OnRequestErrorListener
{
    static LatLng copterLocation;

    public static CopterSetting copterSetting = null;
    public static int CURRENT_VERSION = -1;

    /**
     * With the default of 0, every altitude at or above zero counts as over the limit, which
     * blocks orbit and all the mode starts.
     */
    private int flyAltitudeLimit = 0;

    protected static boolean isShowSmartChooseDiv = false;

    /**
     * Shared static state read by smartStop and by the start threads. null means no smart mode is
     * active.
     */
    public static SmartAerialMode currentAerialMode = null;
    protected static boolean isCountingdown = false;
    protected static boolean isInterruptEasyShoot = false;
    /**
     * 是否低电量
     */
    public static boolean isLowBattery = false;
    protected static ElralioMode currentElralioMode = null;


    /**
     * 环绕
     *
     * @param center
     */
    protected void setOrbitCenter(final LatLng center)
    {
        // The checks run in this order: connection or countdown, then altitude, then a null
        // centre. At the height limit the tip and voice play even if the centre is null.
        if (!copterClient.isCopterConnected() || isCountingdown)
        {
            return;
        }
        if (CopterClient.alt >= flyAltitudeLimit)
        {
            logger.writeLog("超过高度");
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }
        if (center == null)
        {
            logger.writeLog("setOrbitCenter center==null");
            return;
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LatLng centerLatlng = (MapUtil.getInstance().OrgLatLng(center));
                LatLng copterLocation = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);

                // The cast to long drops the fraction before scaling by 100, so a distance of 12.7
                // becomes 12 and then 1200. That value is written as CIRCLE_RADIUS.
                int distant = Math.round((long) copterUtil.CalcDistance(centerLatlng, copterLocation)) * 100;

                logger.writeLog("distant=" + distant);
                Map<String, Float> map = new HashMap<>();
                map.put("CIRCLE_RADIUS", (float) distant);
                // The parameter write runs off the calling thread. Only on success are the gimbal
                // pitch and ch7 synchronised and setCircle called. On failure nothing happens.
                copterClient.writeParameters(map, new OnSdkCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        logger.writeLog("写入环绕成功");
                        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);

                        CopterClient.ch7out = CopterClient.ch7in;

                        setCircle();
                    }

                    @Override
                    public void onFailure()
                    {
                    }
                });
            }
        }).start();

    }

    /**
     * 环绕
     *
     * @param center
     */
    protected void setHrYaw(final LatLng center)
    {
        if (!copterClient.isCopterConnected())
        {
            return;
        }
        LatLng centerLatlng = (MapUtil.getInstance().OrgLatLng(center));
        LatLng copterLocation = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
        // SmartAerialMode constants are shared instances. The centre and copter locations stored
        // on set_Yaw stay there until they are overwritten.
        currentAerialMode = SmartAerialMode.set_Yaw;
        currentAerialMode.setHrCenterLocation(centerLatlng);
        currentAerialMode.setHrCopterLocation(copterLocation);
    }

    protected void initAerialMode()
    {
        /**
         * reset common
         */
        currentAerialMode = null;
        isShowSmartChooseDiv = false;
        AvatarActivity.LY_UnPaused = false;
        currentElralioMode = null;
    }

    /**
     * send UI
     *
     * @param index
     */
    protected void showCancelHover(String index)
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showCancelHover", index, true)));
    }

    /**
     * 停止当前智能航拍模式
     *
     * @param isInterruptSmart 是否打断智能指令
     */
    protected void smartStop(boolean isInterruptSmart, String source)
    {
        try
        {
            logger.writeLog(source + " 调用了 smartStop");
            closeCountdown();

            // Start threads that are still in their countdown sleep read this flag after waking
            // and return without starting. It must be set before the mode is cleared below.
            isInterruptEasyShoot = true;


            /**
             * 配置起停
             */
            if (currentAerialMode != null)
            {
                // This first pass stops the flight behaviour of the active mode. The second pass
                // below handles the UI. Both read currentAerialMode, so initAerialMode may only
                // run after both.
                switch (currentAerialMode)
                {
                    case GS_mode:
                        if (!isLowBattery() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected())
                        {
                            setAerialModeLoiter();
                        }
                        closeFollowMe();
                        VoiceUtil.getInstance().speak(getString(R.string.stop_follow_text));
                        break;
                    case QJ_mode:
                        elralioQjStop();
                        break;
                    case CZ_mode:
                        elralioCzStop(isInterruptSmart);
                        break;
                    case XZ_mode:
                        elralioXzStop(isInterruptSmart);
                        break;
                    case XZN_mode:
                        elralioXzNStop(isInterruptSmart);
                        break;
                    case SPL_mode:
                    case SPR_mode:
                        elralioSpStop(isInterruptSmart);
                        break;
                    case LY_mode:
                        elralioLYStop();
                        break;
                    case HR_mode:
                        logger.writeLog("ehangQuitOrbiting=====");
                        elralioQuitOrbiting();
                        break;
                    default:
                        break;
                }
            }

            /**
             * 配置解绑
             */
            if (currentAerialMode != null)
            {
                // Orbit is unbound through quitOrbitCenter, except when the source is
                // "backToMain". Every other mode maps to an ElralioMode for the UI.
                if (currentAerialMode == SmartAerialMode.HR_mode)
                {
                    if (!StringUtil.equals("backToMain", source))
                    {
                        logger.writeLog("停止环绕====");
                        quitOrbitCenter();
                    }
                }
                else
                {
                    /**
                     * 自定义销毁逻辑
                     */
                    ElralioMode elralioMode = null;
                    switch (currentAerialMode)
                    {
                        case GS_mode:
                            elralioMode = ElralioMode.Follow;
                            break;
                        case CZ_mode:
                            elralioMode = ElralioMode.VerticalPull;
                            break;
                        case XZ_mode:
                            elralioMode = ElralioMode.RotatePull1;
                            break;
                        case SPL_mode:
                        case SPR_mode:
                            elralioMode = ElralioMode.HorizontalPull;
                            break;
                        case LY_mode:
                            elralioMode = ElralioMode.PullFat;
                            break;
                        default:
                            break;
                    }
                    // QJ_mode, XZN_mode and any other unmapped mode leave elralioMode null.
                    // showActionDiv then returns without posting anything.
                    elralioShowMode(elralioMode);

                    showActionDiv(elralioMode, false);
                }
            }
            // Clears the mode, the smart-choose flag, LY_UnPaused and currentElralioMode. This runs
            // even when no mode was active.
            initAerialMode();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    protected void quitOrbitCenter()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioQuitOrbiting", "", true)));
        if (!hasBmsError() && !isLowBattery() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected())
        {
            showOrbitDiv();
        }
    }

    protected void showRecording()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showRecording", "", true)));
    }

    protected void hideRecording()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideRecording", "", true)));
    }

    protected void showEshootChoose(final boolean isSay)
    {
        if (CopterClient.isArmed())
        {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showEshootChoose", "", true)));
        }
        AvatarActivity.isFrontFly = false;

        logger.writeLog("showEshootChoose AVATAR_LOITER");

        // Both the static isLowBattery flag and isLowBattery() must be false before the loiter
        // prompt is posted.
        if (!hasBmsError() && !isLowBattery && !isLowBattery())
        {
            /**
             * 播放悬停语音
             */
            EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER, isSay));
        }

        hideMap();

        closeCountdown();

        isInterruptEasyShoot = true;

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioQuitOrbiting", "", true)));
    }

    protected void hideEshootChoose()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideEshootChoose", "", true)));
    }

    protected void hideMap()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideMap", "", true)));
    }

    protected void showActionDiv(ElralioMode mode, boolean isSay)
    {
        if (mode == null || !copterClient.isCopterConnected())
        {
            return;
        }

        // Only these five modes show the action panel and post AVATAR_LOITER. Every other mode is
        // ignored.
        switch (mode)
        {
            case VerticalPull:
            case RotatePull1:
            case HorizontalPull:
            case Follow:
            case PullFat:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showActionDiv", mode.getIndex(), true)));
                logger.writeLog("showActionDiv AVATAR_LOITER");
                EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER, isSay));
                break;
            default:
                break;
        }
    }


    protected void showOrbitDiv()
    {
        if (copterClient.isCopterConnected())
        {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showOrbitDiv", "", true)));
        }
    }

    private void elralioQuitOrbiting()
    {
        copterSetting = copterUtil.getCopterSetting();

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioQuitOrbiting", "", true)));
        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.finish_circle_text));
        if (!hasBmsError() && !isLowBattery() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected())
        {
            logger.writeLog("停止环绕........");
            // The flag is set before the mode change so that it is already true when LOITER is
            // requested.
            AvatarThread.isUrgentLoiter = true;
            copterClient.setMode(FlightMode.LOITER, true);
        }
    }

    protected void showNoTfCard()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showNoTfCard", "", true)));
    }

    protected void hideNoTfCard()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideNoTfCard", "", true)));
    }


    /**
     * 启动 QJ 模式
     */
    protected void elralioQjStart()
    {
        if (CopterClient.alt >= flyAltitudeLimit)
        {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }

        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby)
        {
            startVideo();
        }

        setAerialModeLoiter();

        currentAerialMode = SmartAerialMode.QJ_mode;
        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
        CopterClient.ch7out = CopterClient.ch7in;
        CopterClient.ch4out = 1550;
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.qj_mode_start));

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("smartStartSuccess", "", true)));
    }

    /**
     * 关闭 QJ 模式
     */
    protected void elralioQjStop()
    {
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        if (!hasBmsError() && !isLowBattery() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected())
        {
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
        }
        copterSetting = copterUtil.getCopterSetting();
        String str = ResourceManager.getString(R.string.qj_mode_stop);
        VoiceUtil.getInstance().speak(str);
    }

    /**
     * mode choose 垂直拉飞
     */
    protected void elralioCzStart()
    {
        if (isCountingdown)
        {
            return;
        }
        if (!copterClient.isCopterConnected())
        {
            return;
        }

        if (CopterClient.alt >= flyAltitudeLimit)
        {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }

        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
        CopterClient.ch7out = CopterClient.ch7in;
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        CopterClient.ch7out = 1900;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    /**
                     * 开始相机倒计时
                     */
                    countdown();
                    // Three-second camera countdown. A smartStop during this sleep sets
                    // isInterruptEasyShoot, and the check after it aborts the start.
                    Thread.sleep(3000);
                    closeCountdown();
                    /**
                     * 如果没有被打断则启动
                     */
                    if (!isInterruptEasyShoot)
                    {
                        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby)
                        {
                            startVideo();
                        }
                    }
                    else
                    {
                        return;
                    }
                    // The sticks are re-centred here because they may have changed during the
                    // sleep.
                    CopterClient.ch1out = 1500;
                    CopterClient.ch2out = 1500;
                    CopterClient.ch3out = 1500;
                    CopterClient.ch4out = 1500;
                    CopterClient.ch7out = 1900;
                    currentAerialMode = SmartAerialMode.CZ_mode;
                    currentAerialMode.setValue(CopterClient.alt);
                    VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.cz_mode_start));
                    // ch3out is raised only after currentAerialMode is CZ_mode. A later smartStop
                    // therefore reaches elralioCzStop, which resets it to 1500.
                    CopterClient.ch3out = 1900;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * mode choose 向前拉飞
     */
    protected void elralioLYStart()
    {
        if (isCountingdown)
        {
            return;
        }
        if (!copterClient.isCopterConnected())
        {
            return;

        }

        if (CopterClient.alt >= flyAltitudeLimit)
        {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // This thread waits 4000 ms against the countdown thread's 3000 ms. Video
                    // therefore starts about one second after the pull is sent, and only if the
                    // run was not interrupted.
                    Thread.sleep(4000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (isInterruptEasyShoot)
                {
                    copterSetting = copterUtil.getCopterSetting();
                    return;
                }
                if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby)
                {
                    startVideo();
                }
            }
        }).start();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
                /**
                 * 倒计时
                 */
                currentAerialMode = SmartAerialMode.counting_down;

                // While counting down, the mode is counting_down. smartStop's switches have no
                // case for it, so only the interrupt flag and initAerialMode stop this path.
                countdown();
                try
                {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                closeCountdown();
                if (isInterruptEasyShoot)
                {
                    copterSetting = copterUtil.getCopterSetting();
                    return;
                }
                currentAerialMode = SmartAerialMode.LY_mode;
                elralioShowMode(ElralioMode.PullFat);

                // The pull is sent with urgent loiter cleared. elralioQuitOrbiting sets the same
                // flag to true before switching to LOITER.
                AvatarThread.isUrgentLoiter = false;
                float ly_angle = 30;
                if (!StringUtil.isBlank(copterClient.getGimbalVersion()))
                {
                    // Maps the gimbal channel linearly onto an angle, with 1500 as 0° and 1900 as
                    // 90°. For example, ch7in = 1700 gives 45°. Without a gimbal version, the 30°
                    // default is kept.
                    ly_angle = (CopterClient.ch7in - 1500.0F) / 400.0F * 90F;
                }
                // Angles at or below zero fall back to 30°. Angles are capped at 89° so the
                // tangent below stays finite; tan 89° is about 57.3.
                if (ly_angle <= 0)
                {
                    ly_angle = 30F;
                }
                else if (ly_angle >= 89F)
                {
                    ly_angle = 89F;
                }
                // Climb over a 20000 pull distance at the chosen angle. 30° gives about 11547, 45°
                // gives 20000 and 89° gives about 1145800. The result is added to the current
                // altitude for pullToFar.
                double height = Math.tan(CommonUtils.degToRad(ly_angle)) * 20000;

                logger.writeLog("height=" + height + " ly_angle=" + ly_angle + " ch7in=" + (int) CopterClient.ch7in);
                if (height <= 0)
                {
                    height = Math.tan(CommonUtils.degToRad(30F)) * 20000;
                }

                // The pull result is not acted on. The voice prompt and the smartStartSuccess
                // message follow whether or not the send succeeds.
                copterClient.pullToFar(20000, (float) (CopterClient.alt + height), new OnSendResultListener()
                {
                    @Override
                    public void onSuccess()
                    {
                    }

                    @Override
                    public void onFinish()
                    {

                    }

                    @Override
                    public void onFailure()
                    {

                    }
                });

                VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.ly_mode_start));

                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("smartStartSuccess", "", true)));
            }
        }).start();
    }

    protected void elralioLYStop()
    {
        copterClient.cancelOneKeySelfRecord();
        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.ly_mode_completed));
        copterSetting = copterUtil.getCopterSetting();
    }

    protected void setLyCamera(String index)
    {
        String msg = getMessage("setLyCamera", index, true);
        logger.writeLog("msg=" + msg);
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, msg));
    }

    protected void elralioCzStop(boolean isInterrupt)
    {
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        // Loiter is requested only when there is no BMS error, no low battery, no low-battery
        // return and the copter is connected. This keeps a stop from overriding a low-battery
        // return. QJ, XZ and orbit exit use the same guard.
        if (!hasBmsError() && !isLowBattery() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected())
        {
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
        }
        copterSetting = copterUtil.getCopterSetting();
        String str = ResourceManager.getString(R.string.cz_mode_stop);
        if (!isInterrupt)
        {
            str = ResourceManager.getString(R.string.xz_mode_completed);
        }
        VoiceUtil.getInstance().speak(str);
    }

    /**
     * mode choose 旋转拉飞
     */
    protected void elralioXzStart()
    {
        if (CopterClient.alt >= flyAltitudeLimit)
        {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }
        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
        CopterClient.ch7out = CopterClient.ch7in;
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch7out = 1900;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    /**
                     * 开始相机倒计时
                     */
                    countdown();
                    Thread.sleep(3000);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                closeCountdown();
                if (!isInterruptEasyShoot)
                {
                    if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby)
                    {
                        startVideo();
                    }
                }
                else
                {
                    return;
                }
                currentAerialMode = SmartAerialMode.XZ_mode;
                currentAerialMode.setValue(CopterClient.alt);
                // As in CZ, the channels are changed only after XZ_mode is set, so smartStop's XZ
                // branch resets them.
                CopterClient.ch3out = 1800;
                CopterClient.ch4out = 1425;
                VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.xz_mode_start));

                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("smartStartSuccess", "", true)));
            }
        }).

                start();

    }

    /**
     * 切换为定高定点模式
     */
    private void setAerialModeLoiter()
    {
        // Only versions 0, 1 and 5 switch to loiter. The default of -1 and any other value do
        // nothing.
        switch (CURRENT_VERSION)
        {
            case 0:
                setLoiter();
                VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
                break;
            case 1:
            case 5:
                logger.writeLog("setAerialModeLoiter");
                EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER, false));
                break;
        }
    }

    protected void elralioXzStop(boolean isInterrupt)
    {
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        if (!hasBmsError() && !isLowBattery() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected())
        {
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
        }

        copterSetting = copterUtil.getCopterSetting();

        String str = ResourceManager.getString(R.string.xz_mode_stop);

        if (!isInterrupt)
        {
            str = ResourceManager.getString(R.string.xz_mode_completed);
        }
        VoiceUtil.getInstance().speak(str);
    }


}
