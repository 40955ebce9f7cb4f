package com.app.ehang.copter.activitys.ghost.base;

import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.Convert_XY;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.NotFlyZone;
import com.app.ehang.copter.bean.NotFlyZoneUserData;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.MapUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.Locationwp;
import com.elralio.net.UserClass;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class GhostBaseActivity extends BaseActivity
        implements BluetoothAction, DataReceiveEvent,SensorEventListener, GpsStatus.Listener, LocationListener,CopterClient.OnRequestErrorListener {

    public static int CURRENT_VERSION = -1;
    public static boolean isFlying = false;
    private static UserClass.TUDPDataEh dataEh = new UserClass.TUDPDataEh();
    public static boolean isShowGuide = true;
    public static SmartAerialMode currentAerialMode = null;
    protected static float targetAlt = 0;
    protected static long heartbeatTime = 0;
    private static boolean isSetChannel = false;
    protected static OperateType operateType = null;
    public static boolean bFollowMe = false, isStartCount11 = true;
    protected static int currentStep;
    protected CopterData data = CopterData.getInstance();
    public static float copterInBear;
    public static float phoneInBear;
    public static LatLng phoneLocation;
    public static boolean canTakeoff;

    @Override
    public void attitude(float roll, float pitch, float inBear) {
        MessageEvent copter_3d_event = new MessageEvent();
        copter_3d_event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        // The builder is reused across updates, so it must be cleared before appending.
        attitudeBuilder.setLength(0);
        copter_3d_event.setArgs(getMessage("copter_3d", attitudeBuilder.append(pitch).append(",").append(roll).append(",").append(inBear).toString(), true));
        EventBus.getDefault().post(copter_3d_event);
        this.copterInBear = inBear;
        // dataEh attitude changes only while armed, so after disarm it keeps the last armed
        // values.
        if (CopterClient.isArmed()) {
            dataEh.Roll = roll;
            dataEh.Pitch = pitch;
            dataEh.Yaw = inBear;
        }
        // Heartbeat and isFlying refresh at most once per second. isFlying follows throttle above
        // 5, not the armed state.
        if (System.currentTimeMillis() - heartbeatTime > 1000) {
            MessageEvent setheartbeatEvent = new MessageEvent();
            setheartbeatEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
            setheartbeatEvent.setArgs(getMessage("setheartbeat", "", true));
            EventBus.getDefault().post(setheartbeatEvent);
            heartbeatTime = System.currentTimeMillis();

            if (copterClient.throttle > 5) {
                isFlying = true;
            } else {
                isFlying = false;
            }
        }
    }

    private StringBuilder attitudeBuilder = new StringBuilder();

    private long lastSendTime = 0;
    private long lastSendSayTime = 0;
    private long lastPullChannelSayTime = 0;
    private long hideMaxHeightTipsTime = 0;
    private int flyAltitudeLimit = 0;

    List<LatLng> noflyZoomList = null;

    @Override
    public void hudInfo(float airspeed, float speed, float alt, float climbRate, int throttle, int heading) {

        // Outside GUIDED the target follows the current altitude. In GUIDED the last value is
        // kept.
        if (CopterClient.mode != FlightMode.GUIDED) {
            targetAlt = copterClient.alt;
        }
        if (copterClient.isArmed()) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showspeed", "" + speed, true)));
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showheight", "" + Math.round(alt), true)));
            if (copterClient.isArmed()) {
                dataEh.Speed = (byte) speed;
                dataEh.Altitude = (int) alt;
                if (data.getFly_height() < alt) {
                    data.setFly_height((int) alt);
                }
                // A climb above flyAltitudeLimit is cut to neutral 1500 on every update. The tip
                // is resent at most every 3 s and the voice at most every 6 s, so repeated updates
                // do not flood them.
                if (copterClient.ch3out > 1500 && copterClient.alt > flyAltitudeLimit) {
                    copterClient.ch3out = 1500;
                    if (System.currentTimeMillis() - lastSendTime > 3000) {
                        lastSendTime = System.currentTimeMillis();
                        maxHeightTip("1");
                    }
                    if (currentAerialMode != null) {
                        smartStop(true, "hudInfo1");
                    }
                    if (System.currentTimeMillis() - lastSendSayTime > 6000) {
                        lastSendSayTime = System.currentTimeMillis();
                        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
                    }
                } else if (copterClient.alt < flyAltitudeLimit && System.currentTimeMillis() - hideMaxHeightTipsTime > 1500) {
                    hideMaxHeightTipsTime = System.currentTimeMillis();
                    maxHeightTip("0");
                }
            }
            // This keeps the same 1350 floor as setChannel. At or below 20 m, a throttle output
            // under 1350 is raised back to 1350.
            if (alt <= 20 && copterClient.ch3out < 1350) {
                copterClient.ch3out = 1350;
            }

            // Guide tips depend on version and fire only at step 10. Version 0 shows tip 12 at 50
            // m, and version 1 shows avatar tip 11 at 30 m.
            if (CURRENT_VERSION == 0) {
                if (isShowGuide && currentStep == 10 && copterClient.alt >= 50) {
                    callBackTeachTip12();
                }
            } else if (CURRENT_VERSION == 1) {
                if (isShowGuide && currentStep == 10 && copterClient.alt >= 30) {
                    logger.writeLog("当拉高到30米之后调用");
                    callBackAvatarTip11();
                }
            }


            if (currentAerialMode != null) {
                switch (currentAerialMode) {
                    case XZ_mode:
                    case CZ_mode:
                        // XZ and CZ stop once altitude reaches the mode's own value plus 100. LY
                        // stops at flyAltitudeLimit.
                        if (alt >= currentAerialMode.getValue() + 100) {
                            smartStop(false, "hudInfo2");
                        }
                        break;
                    case LY_mode:
                        if (alt >= flyAltitudeLimit) {
                            smartStop(false, "hudInfo2");
                            maxHeightTip("1");
                            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
                        }
                        break;
                }
            }
        }
    }

    /**
     * 如果拉高到30米弹出新手教程11
     */
    protected void callBackAvatarTip11() {
        // hudInfo calls this on every update at or above 30 m. While counting at step 11 it
        // returns early so the tip is not reposted.
        if (isStartCount11 && currentStep == 11) {
            logger.writeLog("callBackAvatarTip11 return");
            return;
        }
        logger.writeLog("callBackAvatarTip11");
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("avatarTip11", "", true));
        EventBus.getDefault().post(event);
        avatarTip11();
    }
    
    @Override
    public void channels(short ch1in, short ch2in, short ch3in, short ch4in, short ch5in, short ch6in, short ch7in, short ch8in) {
        // isSetChannel is static, so this runs once per process. The first ch3in received raises
        // ch3out if it is higher and never lowers it.
        if (!isSetChannel) {
            if (ch3in > copterClient.ch3out) {
                copterClient.ch3out = ch3in;
            }
            isSetChannel = true;
        }
    }

    @Override
    public void getWpCount(short i) {

    }

    @Override
    public void getWP(short i, Locationwp locationwp) {
        // The waypoint index travels as the parameter name string.
        Parameter parameter = new Parameter(Parameter.Type.WAY_POINT, "" + i, locationwp);
        EventBus.getDefault().post(new MessageEvent(EventType.GET_PARAMETER, parameter));
    }

    @Override
    public void setAltHold() {
        if (copterClient.isCopterConnected()) {
            // Follow-me is closed first so its stick values are centred before the mode changes.
            closeFollowMe();
            copterClient.setMode(FlightMode.ALT_HOLD, !(this instanceof AvatarActivity));
            // Speaks unless a low-battery RTL is active without low-battery land.
            if (!copterClient.isLowBatteryRTL() || copterClient.isLowBatteryLand()) {
                VoiceUtil.getInstance().speak(getString(R.string.speak_AltHold_text));
            }
        }
    }

    // 设置飞机的 RC 值
    @Override
    public void setChannel(Command.Channel channel) {
        if (channel != null && isConnectBluetooth()) {
            if (copterClient.isArmed()) {
                switch (channel) {
                    case ch1:
                        // While armed, each channel accepts only 1100..1900. Out-of-range values,
                        // and ch5 and ch8, are ignored without notice.
                        if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                            copterClient.ch1out = (short) channel.getValue();

                            if (isShowGuide && currentStep == 2) {
                                callBackTeachTip4();
                            }
                        }
                        break;
                    case ch2:
                        if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                            copterClient.ch2out = (short) channel.getValue();

                            if (isShowGuide && currentStep == 4) {
                                callBackTeachTip5();
                            }
                        }
                        break;
                    case ch3:
                        if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {

                            // Throttle input is used only in ALT_HOLD, LOITER and CIRCLE. In any
                            // other mode ch3 input is dropped.
                            if (copterClient.mode == FlightMode.ALT_HOLD
                                    || copterClient.mode == FlightMode.LOITER
                                    || copterClient.mode == FlightMode.CIRCLE) {
                                isFlying = true;
                                // The 1495..1505 dead band snaps to exactly 1500.
                                if (channel.getValue() >= 1495 && channel.getValue() <= 1505) {
                                    copterClient.ch3out = 1500;
                                } else {
                                    int value = channel.getValue();
                                    if (value < 1500 && value >= 1100 && copterClient.alt < 20) {
                                        // Below 20 m, descent input is compressed so that
                                        // 1100..1499 maps to 1350..1499. Example: 1100 gives 1500
                                        // - 400/400*150 = 1350, and 1300 gives 1500 - 75 = 1425.
                                        value = (short) ((float) (1500 - (1500 - value) / 400.0f * 150.0f));
                                    }
                                    // A climb request above flyAltitudeLimit becomes neutral. The
                                    // tip is shown every time, the voice at most every 3 s.
                                    if (value > 1500 && copterClient.alt > flyAltitudeLimit) {
                                        value = 1500;
                                        maxHeightTip("1");
                                        if (System.currentTimeMillis() - lastPullChannelSayTime > 3000) {
                                            lastPullChannelSayTime = System.currentTimeMillis();
                                            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
                                        }
                                    }
                                    copterClient.ch3out = (short) value;
                                }
                            }
                        }
                        break;
                    case ch4:
                        if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                            copterClient.ch4out = (short) channel.getValue();
                        }
                        break;
                    case ch6:
                        if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                            copterClient.ch6out = (short) channel.getValue();
                        }
                        break;
                    case ch7:
                        if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                            copterClient.ch7out = (short) channel.getValue();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // While disarmed, only ch6 and ch7 are stored, with no range check.
                if (channel == Command.Channel.ch6) {
                    copterClient.ch6out = (short) channel.getValue();
                    if (isShowGuide && currentStep == 4) {
                        callBackTeachTip5();
                    }
                } else if (channel == Command.Channel.ch7) {
                    copterClient.ch7out = (short) channel.getValue();
                    if (isShowGuide && currentStep == 5) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The step is advanced before sleeping, so further ch7 events
                                    // during the 2.5 s wait do not start another thread. teachTip6
                                    // then runs on this background thread.
                                    currentStep = 6;
                                    Thread.sleep(2500);
                                    teachTip6();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    }

    @Override
    public void setChannel(List<Command.Channel> channels) {
        // Only a pair (ch1 first, then ch2) is handled. Any other list size is ignored.
        if (channels.size() == 2) {
            Command.Channel ch1=channels.get(0);
            Command.Channel ch2=channels.get(1);
            // When both sticks are inside the 1495..1505 dead band they are sent as exactly 1500,
            // skipping the rotation.
            if (ch1.getValue()>=1495&&ch1.getValue()<=1505&&
                    ch2.getValue()>=1495&&ch2.getValue()<=1505){
                copterClient.SetChannel12(1500,1500);
            }else {
                // The copter heading minus the phone heading, less 90 degrees, drives the
                // rotation. ch2 is passed as X and ch1 as Y.
                double noheadAngle =  copterInBear- phoneInBear -90F;
                Convert_XY noheadXY = NoheadConvert(ch2.getValue(), ch1.getValue(), noheadAngle);
                copterClient.SetChannel12(noheadXY.X, noheadXY.Y);
            }
        }
    }

    /**
     * Headless stick conversion. It rotates the offset from centre 1500 by angle degrees, then
     * clamps each axis to ±250, so both results stay in 1250..1750. Example: X=1700, Y=1500, angle
     * 90 gives offset 200 and angle_Now π/2, so X becomes 1500 and Y becomes 1500-200=1300. With
     * angle 0 the same input comes back unchanged.
     */
    protected Convert_XY NoheadConvert(int X, int Y, double angle) {
        int offset_x, offset_y;
        offset_x = X - 1500;
        offset_y = Y - 1500;
        double Hypotenuse = Math.sqrt(offset_x * offset_x + offset_y * offset_y);
        double angle_Now = angle / 180 * Math.PI - Math.atan2(offset_y, offset_x);
        int temp_x = (int) (Hypotenuse * Math.cos(angle_Now));
        // Subtracting π negates the sine, so Y is mirrored relative to X.
        int temp_y = (int) (Hypotenuse * Math.sin(angle_Now - Math.PI));

        if (temp_x < -250) {
            temp_x = -250;
        } else if (temp_x > 250) {
            temp_x = 250;
        }
        if (temp_y < -250) {
            temp_y = -250;
        } else if (temp_y > 250) {
            temp_y = 250;
        }
        Convert_XY result = new Convert_XY();
        result.X = temp_x + 1500;
        result.Y = temp_y + 1500;
        return result;
    }

    protected void closeFollowMe() {
        // Does nothing unless following. Otherwise it centres ch1..ch4 at 1500 and, in version 1,
        // also clears the aerial mode.
        if (bFollowMe) {
            bFollowMe = false;
            if (CURRENT_VERSION == 1) {
                currentAerialMode = null;
            }
            logger.writeLog("closeFollowMe 1500 ========");
            copterClient.ch1out = 1500;
            copterClient.ch2out = 1500;
            copterClient.ch3out = 1500;
            copterClient.ch4out = 1500;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setfollowed", "0", true)));
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + copterClient.mode.getValue(), true)));
        }
    }

    private void showUnlockTips() {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideSearching", "", true)));
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showUnlockTip", "", true)));
        // The unlock tip is hidden again after 2 s, from a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideUnlockTip", "", true)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void unLock() {
        // With the area check on, unlocking happens later in the callback. A null result or an
        // unlisted zone value leaves the copter locked.
        if (App.needJudgeForbiddenArea) {
            final LatLng copterLatLng = new LatLng(copterClient.CopterLat, copterClient.CopterLng);
            copterUtil.isNotFlyZone(copterLatLng, phoneLocation,canTakeoff,new CopterUtil.onFlyZoneCallBack() {
                @Override
                public void success(CopterUtil.onFlyZoneCallBack.FlyZoneData flyZoneData) {
                    if (flyZoneData != null) {
                        switch (flyZoneData) {
                            case in:
                            case in_but_allow:
                            case polygon_in:
                            case polygon_in_but_allow:
                                //如果在禁飞区,以提示解锁 elralio_noflye_ban:1
                                elralioNoflyBan("1",flyZoneData,OperateType.unlock);
                                break;
                            case out:
                            case polygon_out:
                                //不在禁飞区内，执行解锁
                                startUnlock();
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        } else {
            startUnlock();
        }
    }

    protected void setNoflyZoom(NotFlyZone.AirportsBean bean) {
        if (bean != null) {
            // Category 1 zones are polygons. Every vertex is pushed before setNoFlyPolygon closes
            // the shape. A null or empty vertex list draws nothing.
            if (bean.getCategory() == 1) {
                List<LatLng> latLngList = bean.getPolygon();
                if (latLngList != null && latLngList.size() > 0) {
                    for (LatLng l : latLngList) {
                        LatLng latLng = MapUtil.getInstance().AntiLatLng(l);
                        pushPolygonArr(latLng);
                    }
                    setNoFlyPolygon();
                }
            } else {
                LatLng latLng = MapUtil.getInstance().AntiLatLng(bean.getLatLng());
                // Circle zones are deduplicated through noflyZoomList. While that list is null,
                // nothing is drawn or recorded. The message order is longitude, latitude, radius.
                if (noflyZoomList != null && !noflyZoomList.contains(latLng) && latLng != null) {
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setNoflyZoom", latLng.longitude + "," + latLng.latitude + "," + bean.getRadius(), true)));
                    noflyZoomList.add(latLng);
                }
            }
        }
    }

    protected void pushPolygonArr(LatLng latLng) {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("pushPolygonArr", latLng.longitude + "," + latLng.latitude, true)));
    }

    protected void setNoFlyPolygon() {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setNoFlyPolygon", "", true)));
    }

    public static enum OperateType {
        unlock,
        takeoff,
        newTakeoff,
        unLockandTakeoff,
        other
    }

    protected void stillWantToFly() {
        final UserBean userBean = UserBean.getUser();
        if (userBean != null) {
            final NotFlyZoneUserData userData = new NotFlyZoneUserData(userBean.getSimpleId(), new LatLng(copterClient.CopterLat, copterClient.CopterLng), new Date());
            EhHttpUtils.post(PropertiesUtils.NO_FLY_ZONE_RECORD_RUL.value(),
                    new HttpCallback() {
                        @Override
                        public void onSuccess(String result) {
                            if (StringUtil.equals(EhHttpUtils.PARAMS_1, result)) {
                                LogUtils.d("上传禁飞区用户数据成功");
                                logger.writeLog("上传禁飞区用户数据成功");
                            }
                        }

                        @Override
                        public void onFailure(HttpException exception, String message) {
                            try {
                                LogUtils.d("上传禁飞区用户数据失败,缓存到本地");
                                logger.writeLog("上传禁飞区用户数据失败,缓存到本地");
                                userData.putCopterData();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    , userData.getUserId(), userData.getLatLng(), userData.getTime());
        }
        // The stored operation runs immediately, not after the upload finishes. A failed upload is
        // cached locally instead. A missing user skips the upload but still resumes. other and
        // null do nothing.
        if (operateType != null) {
            switch (operateType) {
                case takeoff:
                    startTakeOff();
                    break;
                case unlock:
                    startUnlock();
                    break;
                case newTakeoff:
                    startNewTakeoff();
                    break;
                case unLockandTakeoff:
                    startUnLockandTakeoff();
                    break;
            }
        }
    }

    /*	是否允许解锁:elralio_noflye_ban 0 不允许 */
    protected void elralioNoflyBan(String value, CopterUtil.onFlyZoneCallBack.FlyZoneData flyZoneData,OperateType type) {
        // "0" shows both prompts and leaves operateType unchanged, so this call stores no
        // operation to resume.
        if (StringUtil.equals("0", value)) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioNoflyBan", value, true)));
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("ehangNoflyBan1", value, true)));
        } else {
            operateType=type;
            if (flyZoneData != null) {
                switch (flyZoneData) {
                    case in:
                    case polygon_in:
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioNoflyBan", value, true)));
                        break;
                    case in_but_allow:
                    case polygon_in_but_allow:
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("ehangNoflyBan1", value, true)));
                        break;
                }
            }
        }
    }
}
