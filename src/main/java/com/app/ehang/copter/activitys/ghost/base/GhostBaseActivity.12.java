package com.app.ehang.copter.activitys.ghost.base;

import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.VoiceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.RequestError;

import de.greenrobot.event.EventBus;
import java.util.Timer;
import java.util.TimerTask;

public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener, GpsStatus.Listener, LocationListener, CopterClient.OnRequestErrorListener {
    /**
     * Static, so the tutorial step is shared across all instances of this activity and its
     * subclasses. Several methods here overwrite it, some from timer or worker threads.
     */
    protected static int currentStep = 0;
    public static int avatarTip12NewThreadCounter = 0;
    public static int avatarTip13NewThreadCounter = 0;

    /**
     * Static tilt values, read every 500 ms by the avatarTip12/13 polling threads.
     */
    protected static float mPitch = 0;
    protected static float mRoll = 0;


    //低电量
    public static boolean isLowBattery = false;

    /**
     * Each isStartCountN keeps one polling loop alive. Setting it to false lets that loop end
     * after its current 500 ms sleep.
     */
    public static boolean isStartCount11 = true;
    public static boolean isStartCount14 = true;
    public static boolean isStartCount12 = true;
    public static boolean isStartCount13 = true;
    public java.lang.Thread tempThread = null;

    //提示11黑线是否回调了
    boolean isCallbackTips11 = false;
    //虚拟人提示14黑线是否回调了
    boolean isCallBackAvatarTip14 = false;
    //跳过[新手指点] 12步的Timer{ 30秒后自动进入 14步}
    Timer skipTeachTip12Timer = null;
    //新手指点12黑线是否回调了
    boolean isCallbackTips12 = false;
    //新手指点13黑线是否回调了
    boolean isCallbackTips13 = false;
    //新手指点14黑线是否回调了
    boolean isCallbackTips14 = false;

    LatLng lastPoint = new LatLng( 0, 0 );
    /**
     * Despite the name, this holds the last sampled altitude (CopterClient.alt), not a latitude.
     */
    float  lastLat = 0;
    long   lastRtlRecordTime = 0;
    //teachTip23 线程 句柄
    Thread teachTip23Thread = null;
    //新手指点10黑线是否回调了
    boolean isCallbackTips10 = false;
    //指点10的Timer
    Timer allBackTeachTip10Timer = null;
    //新手指点4黑线是否回调了
    boolean isCallbackTips4 = false;
    //新手指点5黑线是否回调了
    boolean isCallbackTips5 = false;

    int[] bmsCount = new int[]{0,0,0,0,0,0,0,0,0};
    long[] bmsTime = new long[]{0,0,0,0,0,0,0,0,0};
    long   bmsDisplayTime = 0;


    public enum PushBtnType {
        bms_normal("0"),    // 所有bms返回正常 复位
        bms_error("1"),     // 有bms异常
        battery_low("1"),   // 电量低
        battery_normal("0"),// 电量恢复正常
        rtl_vertical("1"),        // RTL降落，垂直降落
        rtl_vertical_done("0"),   //RTL降落，垂直降落完成
        set_rtl_pause("1"),       //设置暂停
        set_rtl_pause_done("0");  //暂停已经进行完成

        public String getValue() {
            return value;
        }

        /**
         * This mutates the shared enum constant, so a new value stays in place for every later
         * getValue() on that constant anywhere in the app.
         */
        public PushBtnType setValue(String value) {
            this.value = value;
            return this;
        }

        private String value;

        PushBtnType(String value) {
            this.value = value;
        }
    }

    /**
     * One-shot per instance. The UI message is posted before the speech, and step 11 is set last.
     */
    protected void callBackTeachTip11() {
        if ( !isCallbackTips11 ) {
            logger.writeLog( "callBackTeachTip11" );
            isCallbackTips11 = true;
            MessageEvent countMessage = new MessageEvent();
            countMessage.setEventType( EventType.SEND_MESSAGE_TO_UI );
            countMessage.setArgs(  getMessage( "teachTip11", "", true ) );
            EventBus.getDefault().post( countMessage );
            teachTip11();
            currentStep = 11;
        }
    }
    //虚拟人提示12黑线回调
    protected void callBackAvatarTip12(){
        // Returns early only when step 12 is already current and isStartCount11 is still true. Any
        // other state re-posts the tip and re-speaks it.
        if (isStartCount11 && currentStep == 12) {//提示12已说过
            return;
        }
        logger.writeLog("callBackAvatarTip12");
        currentStep = 12;
        MessageEvent avatarTip12Event = new MessageEvent();
        avatarTip12Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        avatarTip12Event.setArgs(getMessage("avatarTip12", "", true));
        EventBus.getDefault().post(avatarTip12Event);
        //执行语音提示
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.tilt_the_mobile_device_leftward));
        // All loop flags are cleared first so that any avatarTip13 loop stops. Only the tip-12
        // flag is then raised again.
        isStartCount11 = false;
        isStartCount12 = false;
        isStartCount13 = false;
        isStartCount14 = false;
        tempThread = null;
        isStartCount12 = true;
        // The counter is raised inside the new thread, so this check only sees threads that have
        // already started running.
        if (avatarTip12NewThreadCounter < 1) {
            tempThread = new java.lang.Thread(new Runnable() {
                @Override
                public void run() {
                    avatarTip12NewThreadCounter++;
                    logger.writeLog("========= run: avatarTip12 start new thread!!!! avatarTip12NewThreadCounter = " + avatarTip12NewThreadCounter);
                    //判断手机是否保持水平, 状态变化时通知界面
                    boolean isFirstTime = true;
                    boolean isPeaceLastTime = false;
                    while (isStartCount12) {
                        try {
                            float roll = Math.abs(mRoll);
                            float pitch = Math.abs(mPitch);
                            // Counts as level only when both |roll| and |pitch| are under 15
                            // degrees. Exactly 15 counts as tilted.
                            if (roll < 15f && pitch < 15f) {
                                // Posts "1" (level) or "0" (tilted) on the first pass and after
                                // that only when the state flips. This keeps the UI from getting a
                                // message every 500 ms.
                                if (isFirstTime || (!isFirstTime && !isPeaceLastTime)) {
                                    MessageEvent avatarTip12Event = new MessageEvent();
                                    avatarTip12Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                    avatarTip12Event.setArgs(getMessage("avatarTip12", "1", true));
                                    EventBus.getDefault().post(avatarTip12Event);
                                    isPeaceLastTime = true;
                                }
                            } else {
                                if (isFirstTime || (!isFirstTime && isPeaceLastTime)) {
                                    MessageEvent avatarTip12Event = new MessageEvent();
                                    avatarTip12Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                    avatarTip12Event.setArgs(getMessage("avatarTip12", "0", true));
                                    EventBus.getDefault().post(avatarTip12Event);
                                    isPeaceLastTime = false;
                                }
                            }
                            Thread.sleep(500);
                            isFirstTime = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            avatarTip12NewThreadCounter--;
                            logger.writeLog("run: avatarTip12 thread InterruptedException!!!! e.getCause() = " + e.getCause() + " avatarTip12NewThreadCounter = " + --avatarTip12NewThreadCounter);
                        }
                    }
                    avatarTip12NewThreadCounter--;
                    logger.writeLog("run: avatarTip12 destroy thread!!!! avatarTip12NewThreadCounter = " + avatarTip12NewThreadCounter);
                }
            });
            tempThread.start();
        }
        currentStep = 12;
    }
    /**
     * Same polling pattern as callBackAvatarTip12 but with no early-return guard, so every call
     * posts the tip and speaks again.
     */
    protected void callBackAvatarTip13(){
        logger.writeLog("callBackAvatarTip13");
        MessageEvent avatarTip13Event = new MessageEvent();
        avatarTip13Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        avatarTip13Event.setArgs(getMessage("avatarTip13", "", true));
        EventBus.getDefault().post(avatarTip13Event);
        //执行语音提示
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.turn_your_body));

        // Clears the other loops' flags, including tip 12, then keeps only the tip-13 loop
        // running.
        isStartCount11 = false;
        isStartCount12 = false;
        isStartCount13 = false;
        isStartCount14 = false;
        tempThread = null;
        isStartCount13 = true;
        if (avatarTip13NewThreadCounter < 1) {
            tempThread = new java.lang.Thread(new Runnable() {
                @Override
                public void run() {
                    avatarTip13NewThreadCounter++;
                    logger.writeLog("======== run: avatarTip13 start new thread!!!! avatarTip13NewThreadCounter = " + avatarTip13NewThreadCounter);
                    boolean isFirstTime = true;
                    boolean isPeaceLastTime = false;
                    while (isStartCount13) {
                        try {
                            float roll = Math.abs(mRoll);
                            float pitch = Math.abs(mPitch);
                            if (roll < 15f && pitch < 15f) {
                                if (isFirstTime || (!isFirstTime && !isPeaceLastTime)) {
                                    MessageEvent avatarTip13Event = new MessageEvent();
                                    avatarTip13Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                    avatarTip13Event.setArgs(getMessage("avatarTip13", "1", true));
                                    EventBus.getDefault().post(avatarTip13Event);
                                    isPeaceLastTime = true;
                                }
                            } else {
                                if (isFirstTime || (!isFirstTime && isPeaceLastTime)) {
                                    MessageEvent avatarTip13Event = new MessageEvent();
                                    avatarTip13Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                    avatarTip13Event.setArgs(getMessage("avatarTip13", "0", true));
                                    EventBus.getDefault().post(avatarTip13Event);
                                    isPeaceLastTime = false;
                                }
                            }
                            Thread.sleep(500);
                            isFirstTime = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            avatarTip13NewThreadCounter--;
                            logger.writeLog("run: avatarTip13 thread InterruptedException!!!! e.getCause() = " + e.getCause() + " avatarTip13NewThreadCounter = " + --avatarTip13NewThreadCounter);
                        }
                    }
                    avatarTip13NewThreadCounter--;
                    logger.writeLog("run: avatarTip13 destroy thread!!!! avatarTip13NewThreadCounter = " + avatarTip13NewThreadCounter);
                }
            });
            tempThread.start();
        }
        currentStep = 13;
    }
    //虚拟人提示14黑线回调
    protected void callBackAvatarTip14(){
        // One-shot per instance. The tip is posted 10 s after the first call, on a Timer thread.
        if(isCallBackAvatarTip14) {
            return;
        }
        isCallBackAvatarTip14 = true;
        logger.writeLog("callBackAvatarTip14");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MessageEvent avatarTip14Event = new MessageEvent();
                avatarTip14Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                avatarTip14Event.setArgs(getMessage("avatarTip14", "", true));
                EventBus.getDefault().post(avatarTip14Event);}
            },
            10000);
    }


    //教学12黑线回调
    protected void callBackTeachTip12(){
        // One-shot per instance. The teachTip12 UI message and speech happen right away.
        if (isCallbackTips12) {
            return;
        }
        logger.writeLog("callBackTeachTip12");
        isCallbackTips12 = true;
        MessageEvent tips12Message = new MessageEvent();
        tips12Message.setEventType(EventType.SEND_MESSAGE_TO_UI);
        tips12Message.setArgs(getMessage("teachTip12", "", true));
        EventBus.getDefault().post(tips12Message);
        teachTip12();
        //启动一个定时器,30秒后进入教学14
        currentStep = 12;
        // After 30 s the teachTip14 UI message is posted even if the user never finished step 12.
        skipTeachTip12Timer = new Timer("跳过新手指点12步timer");
        skipTeachTip12Timer.schedule( new TimerTask() {
                @Override
                public void run() {
                    MessageEvent tips12Message = new MessageEvent();
                    tips12Message.setEventType( EventType.SEND_MESSAGE_TO_UI );
                tips12Message.setArgs(getMessage("teachTip14", "", true));
                    EventBus.getDefault().post( tips12Message );
                }
            },
            30 * 1000);
    }
    //指点8语音提示
    protected void teachTip8() {
        logger.writeLog("teachTip8");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip8_text));
    }
    //指点9语音提示
    protected void teachTip9(){
        logger.writeLog("teachTip9");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip9_text));
    }
    //指点10语音提示
    protected void teachTip10(){
        logger.writeLog("teachTip10");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip10_text));
    }
    //指点11语音提示
    protected void teachTip11(){
        logger.writeLog("teachTip11");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip11_text));
    }
    //指点12语音提示
    protected void teachTip12(){
        logger.writeLog("teachTip12");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip12_text));
    }
    //指点13语音提示
    protected void teachTip13(){
        logger.writeLog("teachTip13");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip13_text));
    }


    /**
     * One-shot per instance. The message is posted 10 s later from a new thread. If the sleep is
     * interrupted, it is posted at once instead of being dropped.
     */
    protected void callBackTeachTip13(){
        if ( isCallbackTips13 ) {
            return;
        }

        logger.writeLog("callBackTeachTip13");
        isCallbackTips13 = true;
        new java.lang.Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MessageEvent tips13Message = new MessageEvent();
                tips13Message.setEventType(EventType.SEND_MESSAGE_TO_UI );
                tips13Message.setArgs( getMessage( "teachTip13", "", true ) );
                EventBus.getDefault().post( tips13Message );
            }
        }).start();

    }

    //指点14语音提示
    protected void teachTip14(){
        logger.writeLog("teachTip14");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip14_text));
    }
    //指点15语音提示
    protected void teachTip15(){
        logger.writeLog("teachTip15");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip15_text));
    }
    //指点16语音提示
    protected void teachTip16(){
        logger.writeLog("teachTip16");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip16_text));
    }
    //指点17语音提示
    protected void teachTip17(){
        logger.writeLog("teachTip17");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip17_text));
    }
    //指点18语音提示
    protected void teachTip18(){
        logger.writeLog("teachTip18");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip18_text));
    }
    //指点19语音提示
    protected void teachTip19(){
        logger.writeLog("teachTip19");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip19_text));
    }
    //指点20语音提示
    protected void teachTip20(){
        logger.writeLog("teachTip20");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip20_text));
    }
    //指点21语音提示
    protected void teachTip21(){
        logger.writeLog("teachTip21");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip21_text));
    }
    //指点22语音提示
    protected void teachTip22(){
        logger.writeLog("teachTip22");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip22_text));
    }
    //指点23语音提示
    protected void teachTip23(){
        logger.writeLog("teachTip23");
        currentStep = 23;
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip23_text));
    }
    //指点24语音提示
    protected void teachTip24(){
        logger.writeLog("teachTip24");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip24_text));
    }
    //语音提示:请等待返航
    protected void pleaseWaitRtl(){
        logger.writeLog("pleaseWaitRtl");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string. say_pleaseWaitRtl_text ));
    }
    //教学22黑线回调
    protected void callBackTeachTip22() {
        logger.writeLog("callBackTeachTip22");
        MessageEvent tips22Message = new MessageEvent();
        tips22Message.setEventType(EventType.SEND_MESSAGE_TO_UI);
        tips22Message.setArgs(getMessage("teachTip22", "", true));
        EventBus.getDefault().post(tips22Message);
        currentStep = 22;
        teachTip22();
    }
    //虚拟人提示10
    protected void callBackAvatarTip10() {
        logger.writeLog("callBackAvatarTip10");
        MessageEvent avatarTip10Event = new MessageEvent();
        avatarTip10Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        avatarTip10Event.setArgs(getMessage("avatarTip10", "", true));
        EventBus.getDefault().post(avatarTip10Event);
    }
    //提示14黑线回调
    protected void callBackTeachTip14() {
        // One-shot per instance. Same as tip 13 but with a 15 s delay, and an interrupt still
        // leads to the post.
        if(isCallbackTips14) {
            return;
        }
        isCallbackTips14 = true;
        logger.writeLog( "callBackTeachTip14" );
        new java.lang.Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(15 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                MessageEvent tips14Message = new MessageEvent();
                tips14Message.setEventType(EventType.SEND_MESSAGE_TO_UI );
                tips14Message.setArgs( getMessage( "teachTip14", "", true ) );
                EventBus.getDefault().post( tips14Message );
            }
        }).start();
    }
    //教学23黑线回调
    protected void callBackTeachTip23() {
        logger.writeLog("callBackTeachTip23");
        // At most one tip-23 watcher runs at a time. The field goes back to null when the watcher
        // ends, so a later call can start a new one.
        if ( teachTip23Thread == null ) {
            logger.writeLog( "teachTip23Thread = null " );

            teachTip23Thread = new Thread( new Runnable() {

                public boolean done = false;
                boolean alreadySetRltMode = false;

                @Override
                public void run() {
                    logger.writeLog( "done = " + done );
                    // Polls every 300 ms. If the copter never enters RTL, the loop keeps running.
                    while ( !done ) {
                        try {
                            Thread.sleep( 300 );
                        } catch ( InterruptedException e ) {
                            e.printStackTrace();
                        }
                        logger.writeLog( "mode = " + CopterClient.mode );

                        if ( CopterClient.mode == FlightMode.RTL ) {
                            alreadySetRltMode = true;
                            // Position and altitude are sampled at most every 5 s. The first
                            // sample compares against the (0,0) baseline, so it normally only
                            // records a baseline.
                            if ( System.currentTimeMillis() - lastRtlRecordTime > 5 * 1000 ) {
                                LatLng currentPoint = new LatLng( CopterClient.CopterLat, CopterClient.CopterLng );
                                double distanceD = CopterUtil.newInstance().CalcDistance( currentPoint, lastPoint );
                                // 间隔5秒 观察距离差是否小于3米
                                if ( distanceD < 3 ) {
                                    // 间隔5秒 观察高度差是否小于1.1米
                                    if ( Math.abs( lastLat - CopterClient.alt ) < 1.1 ) {
                                        done = true;
                                        MessageEvent tips23Message = new MessageEvent();
                                        tips23Message.setEventType( EventType.SEND_MESSAGE_TO_UI );
                                        tips23Message.setArgs( getMessage( "teachTip23", "", true ) );
                                        EventBus.getDefault().post( tips23Message );
                                    }
                                }
                                lastRtlRecordTime = System.currentTimeMillis();
                                lastPoint = currentPoint;
                                lastLat = CopterClient.alt;
                            }
                        } else if ( alreadySetRltMode ) {
                            logger.writeLog( "alreadySetRltMode = " + alreadySetRltMode );
                            done = true;
                        }
                    }
                    // The baseline is reset so that a later watcher starts from a fresh first
                    // sample.
                    teachTip23Thread = null;
                    lastPoint = new LatLng( 0, 0 );
                    lastLat = 0;
                    lastRtlRecordTime = 0;
                    logger.writeLog( "teachTip23Thread = " + teachTip23Thread );
                }
            });
            teachTip23Thread.start();
        }
        logger.writeLog("callBackTeachTip23 end");
    }






    //指点10
    protected void callBackTeachTip10() {
        // One-shot per instance. The speech and step 10 are set 3 s later on a Timer thread.
        if(isCallbackTips10) {
            return;
        }
        logger.writeLog( "callBackTeachTip10" );
        isCallbackTips10 = true;
        allBackTeachTip10Timer = new Timer();
        allBackTeachTip10Timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        teachTip10();
                        currentStep = 10;
                    }
                },
                3000
        );
    }

    //新手指点4回调
    protected void callBackTeachTip4() {
        // One-shot per instance. The speech and step 4 are inside the try, so an interrupted sleep
        // skips both. Tips 13 and 14 behave differently and still post.
        if ( isCallbackTips4 ) {
            return;
        }
        logger.writeLog( "callBackTeachTip4" );
        isCallbackTips4 = true;
        new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep( 3000 );
                    teachTip4();
                    currentStep = 4;
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                }
            }
        } ).start();
    }

    //新手指点5回调
    protected void callBackTeachTip5() {
        // Same as tip 4: there is a 3 s delay, and an interrupt skips both the speech and step 5.
        if ( isCallbackTips5 ) {
            return;
        }
        logger.writeLog( "callBackTeachTip5" );
        isCallbackTips5 = true;
        new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep( 3000 );
                    teachTip5();
                    currentStep = 5;
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                }
            }
        } ).start();
    }

    //请跟着教学操作
    protected void pleaseFollow(){
        VoiceUtil.getInstance().speak( getString( R.string.please_follow_the_tutorial_text ) );
    }

    @Override
    public void onError( RequestError requestError ) {
        // Only reacts while armed. Mode-change refusals during low-battery RTL or landing are
        // shown to the user, and other errors are ignored.
        if ( CopterClient.isArmed() ) {
            switch ( requestError ) {
                case forbiddenChangeModeInLBRTL:
                    String sayString = getString( R.string.auto_low_battery_auto_rtl_text );
                    showCopterMessage( sayString );
                    break;
                case forbiddenChangeModeInLBLand:
                    // Reuses the variable declared in the previous case. All cases of a switch
                    // share one scope.
                    sayString = getString( R.string.auto_low_battery_auto_land_text );
                    showCopterMessage( sayString );
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onReceivedBmsInfo(long bmsInfo) {
        // Bit i of bmsInfo flags BMS slot i, for 9 slots (0 to 8). A slot's count grows only when
        // its flag repeats within 10 s of the previous sighting. After a longer gap it restarts at
        // 1, and a cleared bit resets it to 0. Example: a flag at t=0 s gives count 1, and again
        // at t=4 s gives count 2.
        for ( int i = 0; i < 9; i++ ) {
            if ( ( (1 << i) & bmsInfo) != 0 ) {
                long currentTime = System.currentTimeMillis();
                if ( currentTime - bmsTime[i] < 10 * 1000 ) {
                    bmsCount[i]++;
                    if ( bmsCount[i] > 0 ) {
                        // 显示错误信息
                        if (currentTime - bmsDisplayTime > 10 * 1000) {
                            showBmsString(i);
                            bmsDisplayTime = currentTime;
                        }
                    }
                } else {
                    bmsCount[i] = 1;
                }
                // This is refreshed on every sighting, so the 10 s window in hasBmsError() and
                // isLowBattery() runs from the latest flag, not the first.
                bmsTime[i] = currentTime;

            } else {
                bmsCount[i] = 0;
            }
        }
    }

    /**
     * True while any slot has a non-zero count and was last flagged less than 10 s ago. A slot
     * that stops reporting drops out after 10 s, even if its count was never reset.
     */
    public boolean hasBmsError() {
        for ( int i = 0; i < bmsCount.length; i++ ) {
            if ( bmsCount[i] > 0 && System.currentTimeMillis() - bmsTime[i] < 10 * 1000 ) {
                return true;
            }
        }
        return false;
    }

    public boolean isLowBattery() {
        // && binds tighter than ||, so this means (slot 0 flagged within 10 s) OR copterClient
        // reports a low-battery RTL. Slot 0 is the only slot treated as low battery here.
        return bmsCount[0] > 0 && System.currentTimeMillis() - bmsTime[0] < 10 * 1000 || copterClient.isLowBatteryRTL();
    }
    public boolean isBMSLowBattery() {
        // Same slot-0 test as isLowBattery() without the copterClient check.
        return bmsCount[0] > 0 && System.currentTimeMillis() - bmsTime[0] < 10 * 1000;
    }

    protected void elralioSetBMS ( PushBtnType value ) {
        String msg = getMessage( "elralioSetBMS", value.getValue(), true );
        EventBus.getDefault().post( new MessageEvent( EventType.SEND_MESSAGE_TO_UI, msg ) );
    }
    protected void elralioSetLowBattery (PushBtnType value) {
        String msg = getMessage( "elralioSetLowBattery", value.getValue(), true );
        EventBus.getDefault().post( new MessageEvent( EventType.SEND_MESSAGE_TO_UI, msg ) );
    }
    protected void elralioSetRtlVertical ( PushBtnType value )  {
        String msg = getMessage( "elralioSetRtlVertical", value.getValue(), true );
        EventBus.getDefault().post( new MessageEvent( EventType.SEND_MESSAGE_TO_UI, msg ) );
    }

}
