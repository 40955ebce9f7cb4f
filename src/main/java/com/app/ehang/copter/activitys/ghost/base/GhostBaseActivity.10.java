package com.app.ehang.copter.activitys.ghost.base;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.thread.FollowMeThread;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.EhError;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.OnTakeOffFinish;
import com.elralio.gcs_amap.comms.OnWriteListener;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener, GpsStatus.Listener, LocationListener, CopterClient.OnRequestErrorListener{
    /**
     * These statics are shared by every instance of this activity and its subclasses, and they
     * keep their values when an activity is recreated.
     */
    public static CopterSetting copterSetting=null;
    public static LatLng takeoffLatLng;
    public static double bp;
    public static int CURRENT_VERSION = -1;
    public static boolean photoMode=false;
    public static boolean isShowGuide = true;
    protected static boolean isTakeoffFinish =true;
    public static boolean canTakeoff;
    protected static int currentStep;
    protected static boolean hasHeartbeat =false;
    public static boolean isLowBatteryRtl =false;
    public static boolean isLowBattery =false;
    protected static boolean isShowBadSearched =false;
    protected static boolean isShowSearched =false;
    protected static boolean showSearching =false;
    public static boolean isShowDraw8Tips =false;
    public static int isShowDraw8TipsTime=3;
    public static float firmwareVersionValue =0;
    public static boolean isInterruptFollowMe=false;
    public static boolean isInterruptFollowMeAndTip=false;
    static boolean prevIsRecording=false;
    public static boolean landPush=false;
    private boolean isEverDisconnect=false;
    /**
     * Every instance works on the same CopterData singleton.
     */
    protected CopterData data = CopterData.getInstance();

    public static LatLng phoneLocation;

    private boolean isCamNotBusy=true;
    private long photoSuccessTime=0L;



    protected void setMapType() {

        // Network, centre and map layer messages are sent only when copterSetting is set. The
        // connection status below is sent regardless.
        if (copterSetting!=null){
            VoiceUtil.MaxVolume(this);
            //设置网络环境

            if (CommonUtils.isCurrentNetworkChinese()){
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setnetEnvironmet", "1", true)));
            }else{
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setnetEnvironmet", "2", true)));
            }

            //设置地图中心
            String lat= PreferenceUtil.getString("copter_last_lat_key");
            String lng=PreferenceUtil.getString("copter_last_lng_key");
            if(!StringUtil.isBlank(lat)&&!StringUtil.isBlank(lng)){
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setLastCenter", lng + "," + lat, true)));
            }else if(phoneLocation!=null){
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setLastCenter", phoneLocation.longitude + "," + phoneLocation.latitude, true)));
            }else{
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setLastCenter", ResourceManager.getString(R.string.copter_lng_text) + "," + ResourceManager.getString(R.string.copter_lat_text), true)));
            }

            switch (copterSetting.getMapType()){
                case SatelliteMap:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", "1", true)));
                    break;
                case _2dMap:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", "2", true)));
                    break;
                case _3dMap:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", "3", true)));
                    break;
                default:
                    break;
            }
        }

        //设置连接状态
        if(isConnectBluetooth()){
            if(copterClient!=null&&!copterClient.isCopterConnected()){
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "0", true)));
            }
        }else{
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "1", true)));
        }

    }

    @Override
    public void setModeTimeout(FlightMode mode) {


    }

    @Override
    public void setChannelTimeout() {

    }

    @Override
    public void getStatusText(String message) {

    }

    @Override
    public void GetMissionRequest(int seq) {
        // The requested mission sequence number is forwarded as the WP_COUNT payload.
        EventBus.getDefault().post(new MessageEvent(EventType.WP_COUNT, seq));
    }

    @Override
    public void onError(EhError error) {

    }

    @Override
    public void getCommandAck(short command, int result, int seq) {

    }

    @Override
    public void getCameraAck(boolean isBall, int isRecord, boolean isSuccess) {
        if (isSuccess) {
            if (isBall) {
                ToastUtil.showLongToast(getApplicationContext(), R.string.take_photo_successfully_text);
            } else {
                // On success, only isRecord 0 (stopped) and 1 (started) are handled. Other values
                // do nothing.
                if(isRecord==0){
                    ToastUtil.showLongToast(getApplicationContext(), R.string.stop_recording_text);
                    MessageEvent me=new MessageEvent();
                    me.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    me.setArgs(getMessage("photoMode", "0", true));
                    EventBus.getDefault().post(me);
                    photoMode=false;
                }else if(isRecord==1) {
                    ToastUtil.showLongToast(getApplicationContext(), R.string.start_recording_text);
                    MessageEvent me=new MessageEvent();
                    me.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    me.setArgs(getMessage("photoMode", "1", true));
                    EventBus.getDefault().post(me);
                    photoMode=true;
                }
            }

        } else {
            if (isBall) {
                ToastUtil.showLongToast(getApplicationContext(), R.string.taking_photo_failure_text);
            } else {
                // A failed video command resets the UI to "0" but leaves the static photoMode as
                // it was.
                MessageEvent msgVideo = new MessageEvent();
                msgVideo.setEventType(EventType.SEND_MESSAGE_TO_UI);
                msgVideo.setArgs(getMessage("photoMode", "0", true));
                EventBus.getDefault().post(msgVideo);
                ToastUtil.showLongToast(getApplicationContext(), R.string.recording_failure_text);
            }

        }
    }


    protected void newUnlock() {
        unLock();
    }

    protected void newTakeoff(){
        // The no-fly check answers through the callback, so takeoff starts later, not in this
        // call. Results inside a zone go to elralioNoflyBan. A null or unlisted result starts
        // nothing.
        if (App.needJudgeForbiddenArea){
            LatLng copterLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
            copterUtil.isNotFlyZone(copterLatLng, GhostBaseActivity.phoneLocation, canTakeoff, new CopterUtil.onFlyZoneCallBack() {
                @Override
                public void success(CopterUtil.onFlyZoneCallBack.FlyZoneData flyZone) {

                    if (flyZone!=null){
                        switch (flyZone){
                            case polygon_in:
                            case polygon_in_but_allow:
                            case in_but_allow:
                            case in:

                                elralioNoflyBan("1", flyZone, OperateType.newTakeoff);
                                break;
                            case polygon_out:
                            case out:

                                startNewTakeoff();

                                break;
                            default:
                                break;
                        }
                    }

                }
            });
        }else {
            startNewTakeoff();
        }
    }


    private void startNewTakeoff(){
        // Does nothing, with no message, unless the copter is connected and not armed.
        if (copterClient.isCopterConnected()&&!CopterClient.isArmed()){
            // Both the static low-battery flag and the live check must be clear. On refusal the
            // message is spoken and shown, and the takeoff button reappears after 500 ms.
            if (!isLowBattery && !isLowBattery()) {
                // Firmware support decides between the single takeoff command and the older
                // unlock-then-takeoff path.
                boolean isNewFirmware = isSupportNewTakeoff( firmwareVersionValue);
                if(isNewFirmware){
                    LogUtils.d("takeoff--新起飞");
                    int alt = CopterUtil.newInstance().getTakeOffAlt();
                    copterClient.takeoff(alt, new OnTakeOffFinish() {
                        @Override
                        public void onSuccess() {
                            takeoffSuccess();
                            //上传数据到服务器
                            String userId = UserBean.getUser() == null ? "" : UserBean.getUser().getId();
                            CommonUtils.uploadUnlockStatus(userId, firmwareVersionValue, CopterClient.gps_appraisement);
                        }

                        @Override
                        public void onFailure() {
                            takeoffFailed();
                        }

                        @Override
                        public void onFinish() {
                            takeoffFinish();
                        }
                    });
                }else{
                    LogUtils.d("takeoff--老起飞");
                    unLockandTakeoff();
                }
            }else {
                String message = getString(R.string.low_battery_unable_to_fly_text);
                VoiceUtil.getInstance().speak(message);
                showCopterMessage(message);
                showTakeoffBtnDelay(500);
            }
        }
    }

    public void CopterConnect() {
        // While isEverDisconnect is false, the stored user flight time is added to fly_time on
        // each call. The long is cast to int.
        if (!isEverDisconnect){
            long flightTime= UserFlightDataUtil.getInstance().getUserFlightTime();
            data.setFly_time(data.getFly_time()+(int)flightTime);
        }
        logger.writeLog("onConnect===========");
        hasHeartbeat = true;
        CopterUtil.newInstance().resetBatteryBuff();
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("connectsuccess", "", true)));

        if(isConnectBluetooth()){
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "1", true)));
        }else{
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "0", true)));
        }
        isShowDraw8Tips = false;
        isShowDraw8TipsTime = 3;
        isLowBatteryRtl =false;

        resumeGuide();

        // The guide tip is decided after 6 s from the state at that moment. It is shown only at
        // step 1 while disarmed. bp above 69 sends "true"; exactly 69 or below sends "false".
        // CURRENT_VERSION 1 uses the avatar tip.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(6000);
                    if ( isShowGuide&& currentStep == 1&&!CopterClient.isArmed()){//引导
                        MessageEvent msg = new MessageEvent();
                        String type="teachTip1";
                        if (CURRENT_VERSION==1){
                            type="avatarTip1";
                        }
                        if (bp > 69d){
                            msg.setEventType(EventType.SEND_MESSAGE_TO_UI);
                            msg.setArgs(getMessage(type, "true", true));
                        }else {
                            msg.setEventType(EventType.SEND_MESSAGE_TO_UI);
                            msg.setArgs(getMessage(type, "false", true));
                        }
                        EventBus.getDefault().post(msg);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    // This runs 2 s after connect, so it sees the state at that moment. If the
                    // copter is already armed and in RTL, takeoff counts as finished and any
                    // loiter is cancelled.
                    if (CopterClient.isArmed() && CopterClient.mode == FlightMode.RTL ) {
						isTakeoffFinish =true;
						MessageEvent msgCancel = new MessageEvent();
						msgCancel.setEventType(EventType.CANCEL_LOITER);
						EventBus.getDefault().post(msgCancel);

					}
                    if(isShowGuide&&!CopterClient.isArmed()&&canTakeoff){
                        showTakeoffBtn();//显示一键起飞
                    }else if(isShowGuide&&!canTakeoff){
                        showSearching();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();


        if (CopterClient.isArmed()&&CURRENT_VERSION==1){
            MessageEvent msg = new MessageEvent();
            msg.setEventType(EventType.SEND_MESSAGE_TO_UI);
            msg.setArgs(getMessage("hideModeMask", "", true));
            EventBus.getDefault().post(msg);
            EventBus.getDefault().post(new MessageEvent(EventType.VR_MODE_VIBRATE, ResourceManager.getString(R.string.speak_click_rtl_text)));
            if (!isShowGuide){
                switch (copterSetting.getPointingMode()){
                    case On:
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setpointtogo", "1", true)));
                        break;
                    case Off:
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setpointtogo", "0", true)));
                        break;
                    default:
                        break;
                }
            }
        }

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setNoPoint", "0", true)));

        if(isInterruptFollowMe&&copterClient.isCopterConnected()&& CopterClient.isArmed()){
            // The flag is cleared before acting, so a later reconnect does not repeat the loiter.
            // Versions other than 0, 1 and 5 clear it without any loiter.
            isInterruptFollowMe =false;
            isInterruptFollowMeAndTip =true;
            switch (CURRENT_VERSION){
                case 0:
                    VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
                    Loiter();
                    break;
                case 1:
                    logger.writeLog("CopterConnect isInterruptFollowMe AVATAR_LOITER");
                    EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER));
                    break;
                case 5:
                    logger.writeLog("CopterConnect isInterruptFollowMe AVATAR_LOITER");
                    EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER));
                    break;
                default:
                    break;
            }
        }


        // The takeoff point is reloaded only when none is held in memory. A parse failure is
        // logged and leaves it null.
        if(takeoffLatLng==null){
            String takeOffPointJson = PreferenceUtil.getString("take_off_point_catch_key");
            if(takeOffPointJson!=null){
                try {
                    takeoffLatLng = GsonUtil.getGson().fromJson(takeOffPointJson, LatLng.class);
                }catch (Throwable e){
                    logger.writeLog(e.getMessage());
                }
            }
        }
        // Unlike the takeoff point, the last phone location is replaced on every connect whenever
        // a saved value exists.
        String lastPhoneLocationPointJson=PreferenceUtil.getString("last_phone_location_point_catch_key");
        if(lastPhoneLocationPointJson!=null){
            try {
                FollowMeThread.lastPhoneLocation=GsonUtil.getGson().fromJson(lastPhoneLocationPointJson, LatLng.class);
            }catch (Exception e){
                logger.writeLog(e.getMessage());
            }
        }

        // The mode change and hiding the start button happen only while disarmed. The camera
        // setting mode is reset to "1" on every connect.
        if(!CopterClient.isArmed()){
            setChangeMode();
            hideStartBtn();
        }
        setCameraSettingMode("1");

        // After 200 ms the search notice flags are reset only if the copter is still disarmed, so
        // the search notices can show again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                    if(!CopterClient.isArmed()){
                        isShowSearched =false;
                        showSearching =false;
                        isShowBadSearched =false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    protected void stopVideo() {
        if(isCamNotBusy&&copterClient.isCopterConnected()&&copterClient.getCameraStatus()== CopterClient.CameraStatus.recording){
            LogUtils.d("------停止录像");
            // The busy flag is cleared before the command and restored only in onSuccess or
            // onFailure. So at most one camera command from this instance is pending at a time. If
            // neither callback runs, later start, stop and photo requests here are ignored.
            isCamNotBusy=false;
            copterClient.stopVideo(new OnWriteListener() {
                @Override
                public void onProgress(long l, long l1) {

                }

                @Override
                public void onSuccess() {
                    LogUtils.d("------停止录像成功");
                    musicPlayer.playSound(R.raw.video_stop);
                    isCamNotBusy=true;
                }

                @Override
                public void onFailure() {
                    LogUtils.d("------停止录像失败");
                    String message = getString(R.string.recording_stop_failure_text);
                    VoiceUtil.getInstance().speak(message);
                    ToastUtil.showLongToast(getApplicationContext(), message);
                    isCamNotBusy=true;
                }
            });
        }
    }

    protected void startVideo(){
        // Unlike stopVideo, starting needs the ball camera initialised and the camera in standby.
        if(isCamNotBusy&&copterClient.isCopterConnected()&&copterClient.isBallcamInitialed()&&copterClient.getCameraStatus()== CopterClient.CameraStatus.standby){
            LogUtils.d("------开始录像");
            isCamNotBusy=false;
            copterClient.startVideo(new OnWriteListener() {
                @Override
                public void onProgress(long l, long l1) {

                }

                @Override
                public void onSuccess() {
                    LogUtils.d("------录像成功");
                    prevIsRecording=true;
                    musicPlayer.playSound(R.raw.video_start);
                    setPhotoMode("1");
                    isCamNotBusy=true;

                }

                @Override
                public void onFailure() {
                    LogUtils.d("------录像失败");
                    prevIsRecording=false;
                    shake(100L);
                    String message = getString(R.string.recording_failure_text);
                    VoiceUtil.getInstance().speak(message);
                    ToastUtil.showShortToast(getApplicationContext(), message);
                    setPhotoMode("0");
                    isCamNotBusy=true;
                }
            });
        }
    }

    private void setPhotoMode(String mode){
        LogUtils.d("setPhotoMode==="+mode);
        // Mode "0" (not recording) sets the camera setting to "1", and any other mode sets it to
        // "0". The UI receives the mode string unchanged.
        if (StringUtil.equals(mode,"0")){
            setCameraSettingMode("1");
        }else {
            setCameraSettingMode("0");
        }
        MessageEvent msg=new MessageEvent();
        msg.setEventType(EventType.SEND_MESSAGE_TO_UI);
        msg.setArgs(getMessage("photoMode", mode, true));
        EventBus.getDefault().post(msg);

    }

    protected void takePhoto() {
        if(isCamNotBusy&&copterClient.isCopterConnected()&&copterClient.isBallcamInitialed()&&copterClient.getCameraStatus()== CopterClient.CameraStatus.standby){
            LogUtils.d("------开始拍照");
            isCamNotBusy=false;
            prevIsRecording=false;
            copterClient.takePhoto(new OnWriteListener() {
                @Override
                public void onProgress(long l, long l1) {

                }

                @Override
                public void onSuccess() {
                    LogUtils.d("------拍照成功");
                    musicPlayer.playSound(R.raw.photo);
                    photoSuccessTime=System.currentTimeMillis();
                    MessageEvent msg=new MessageEvent();
                    msg.setArgs(getMessage("photoSuccess", "", true));
                    msg.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    EventBus.getDefault().post(msg);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // After a successful photo the busy flag is released only 300 ms
                            // later, after disableCamStatus, so no new camera command can start
                            // inside that window.
                            disableCamStatus();
                            isCamNotBusy=true;
                        }
                    }).start();
                }

                @Override
                public void onFailure() {
                    LogUtils.d("------拍照失败");
                    shake(100L);
                    String message = getString(R.string.taking_photo_failure_text);
                    ToastUtil.showLongToast(getApplicationContext(), message);
                    VoiceUtil.getInstance().speak(message);
                    isCamNotBusy=true;
                }
            });
        }
    }

    protected void landPushing() {
        landPush=true;
        // Version 5 clears the avatar urgent loiter flag as soon as land is pressed.
        if (CURRENT_VERSION==5){
            AvatarThread.isUrgentLoiter=false;
        }

        //长时间按着降落时，如果电量严重低，则停止再回到低电安全流程。
        if (CopterClient.mode== FlightMode.RTL&&(hasBmsError()||isLowBattery()||copterClient.isLowBatteryRTL())){
            if (!copterClient.isLandingOnRtlMode()){
                copterClient.stopLowBatteryRTL();
            }

            elralioSetRtlPause(PushBtnType.set_rtl_pause);
        }
    }

    protected void landPushEnd() {
        // On release all four channel outputs go back to the same value, 1500. The low-battery RTL
        // is resumed only outside its landing stage. Only a low-battery condition sends
        // set_rtl_pause_done here.
        CopterClient.ch1out=1500;
        CopterClient.ch2out=1500;
        CopterClient.ch3out=1500;
        CopterClient.ch4out=1500;
        landPush=false;
        if (!copterClient.isLandingOnRtlMode()){
            copterClient.resumeLowBatteryRTL();
            if (isLowBattery()||copterClient.isLowBatteryRTL()){
                elralioSetRtlPause(PushBtnType.set_rtl_pause_done);
            }
        }

    }

    public enum OperateType{
        unlock,
        takeoff,
        newTakeoff,
        unLockandTakeoff,
        other
    }

    /**
     * Each constant carries the "0"/"1" string sent for its state. Several constants share a
     * value, so compare the constants rather than their values when the state matters.
     */
    public enum PushBtnType{
        bms_normal("0"),
        bms_error("1"),
        battery_low("1"),
        battery_normal("0"),
        rtl_vertical("1"),
        rtl_vertical_done("0"),
        set_rtl_pause("1"),
        set_rtl_pause_done("0");
        private String value;

        public String getValue() {
            return value;
        }

        /**
         * This changes the enum constant itself, so the new value is seen by every later use of
         * that constant anywhere in the app, not only by this caller. It returns the constant so
         * the call can be chained.
         */
        public PushBtnType setValue(String value) {
            this.value = value;
            return this;
        }

        PushBtnType(String value){
            this.value=value;
        }

    }

}
