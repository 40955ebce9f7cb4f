package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.util.Log;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DefaultLocale")
public class CopterClient {
    /**
     * 航向
     */
    public static float bearing;
    private static int EHANGCOPTER_COMPONENT_ID = 0;
    /**
     * 载体系统编号
     */
    private static int CURRENT_SYSID = 1000;


    /**
     * These values are static, so every CopterClient instance shares them. The setters cast int to
     * short, so values outside the short range wrap.
     */
    public static short ch1out = 1500;
    public static short ch2out = 1500;
    public static short ch3out = 0;
    public static short ch4out = 1500;
    public static short ch5out = 0;
    public static short ch6out = 1500;
    public static short ch7out = 1500;
    public static short ch8out = 0;


    /***
     * 存储油门，在地面站
     */
    public static short ch3in;


    public static int throttle;
    private static boolean armed = false;
    public static FlightMode mode;
    private DataReceiveEvent dataReceiveEvent;
    private OnSdkCallback doArmCallback;
    private OnRequestErrorListener requestErrorListener;
    private OnAccCalibrationListener accCalibrationListener;
    private OnFileUploadListener fileUploadListener;

    private boolean isCopterConnected = false;
    private boolean isPerformingTakeoff = false;
    public boolean isTakingOff = false;


    public static int gps_appraisement;


    public interface OnRequestErrorListener {
        void onError(RequestError error);
    }


    public interface OnAccCalibrationListener {
        void onCalibration();
    }


    /**
     * These are bit values that can be combined. ENUM_END is one above the highest flag.
     */
    protected enum MAV_MODE_FLAG {
        CUSTOM_MODE_ENABLED(1),
        TEST_ENABLED(2),
        AUTO_ENABLED(4),
        GUIDED_ENABLED(8),
        STABILIZE_ENABLED(16),
        HIL_ENABLED(32),
        MANUAL_INPUT_ENABLED(64),
        SAFETY_ARMED(128),
        ENUM_END(129);

        private int intnum;

        MAV_MODE_FLAG(int num) {
            this.intnum = num;
        }

        public int getValue() {
            return intnum;
        }
    }


    public enum MAV_DATA_SPEED {
        /**
         * Values are rates in Hz, as the request comments show. ratestatus, ratesensors and raterc
         * share the value 2.
         */
        rateattitude(10), rate9(9), rate8(8), rate7(7), rate6(6), rate5(5), rate4(4), rateposition(3), ratestatus(2), ratesensors(2), raterc(2), rateslow(1), rate0(0);

        private int intnum;

        MAV_DATA_SPEED(int num) {
            this.intnum = num;
        }

        public int getValue() {
            return intnum;
        }
    }

    /**
     * 数据流类型
     */
    public enum MAV_DATA_STREAM {

        /**
         * These numbers are sent as stream ids. There are no entries for 5 or for 7 to 9.
         */
        ALL(0),
        RAW_SENSORS(1),
        EXTENDED_STATUS(2),
        RC_CHANNELS(3),
        RAW_CONTROLLER(4),
        POSITION(6),
        EXTRA1(10),
        EXTRA2(11),
        EXTRA3(12),
        ENUM_END(13);

        private int intnum;

        MAV_DATA_STREAM(int num) {
            this.intnum = num;
        }

        public int getValue() {
            return intnum;
        }
    }


    public TestLog testLog = new TestLog() {
        @Override
        public void onPrint(String info) {
            Log.d("CopterClient", info);
        }
    };


    private FlightMode lastSetMode = null;

    private long lastSetModeTime = 0;


    private Timer tSetModeTimer = null;
    private TimerTask tSetModeTask = null;
    private int iSetModeNumber = 0;//多次发起设置模式的命令

    private boolean alreadyChangeGpsMode = false;


    /**
     * 发送当前各通道的遥控覆盖值
     */
    public void SetChannel() {
        bearing = -1.0f;
        // Every call sends all eight channels from the static fields, so the single-channel
        // setters resend the others at their last values.
        msg_rc_channels_override rc = new msg_rc_channels_override();
        rc.target_component = EHANGCOPTER_COMPONENT_ID;
        rc.target_system = CURRENT_SYSID;
        rc.chan1_raw = ch1out;
        rc.chan2_raw = ch2out;
        // Channel 3 goes out adjusted for low-battery landing, but ch3out itself keeps the
        // caller's value.
        rc.chan3_raw = getLbThrottle(ch3out);
        rc.chan4_raw = ch4out;
        rc.chan5_raw = ch5out;
        rc.chan6_raw = ch6out;
        rc.chan7_raw = ch7out;
        rc.chan8_raw = ch8out;
        sendBytesToComm(createMessage(rc));
    }

    /**
     * 低电量降落时压低油门，最低 1350
     */
    private short getLbThrottle(short ch3outOrig) {
        if (isLowBatteryLand()) {
            // Maps the throttle around 1400 at 0.625 gain, truncating toward zero. For example,
            // 1900 gives 1650, 1500 gives 1400, and 1000 gives 1087, which is then raised to 1350.
            // Any input below 1420 ends at the 1350 floor, including the default ch3out of 0.
            ch3outOrig = (short) ((ch3outOrig - 1500) * 0.625 + 1400);
            if (ch3outOrig < 1350) {
                ch3outOrig = 1350;
            }
        }
        return ch3outOrig;
    }

    public void SetChannel(int ch1, int ch2, int ch3, int ch4) {
        ch1out = (short) ch1;
        ch2out = (short) ch2;
        ch3out = (short) ch3;
        ch4out = (short) ch4;
        SetChannel();
    }

    public void SetChannel(int ch1, int ch2, int ch3, int ch4, int ch5, int ch6, int ch7, int ch8) {
        ch1out = (short) ch1;
        ch2out = (short) ch2;
        ch3out = (short) ch3;
        ch4out = (short) ch4;
        ch5out = (short) ch5;
        ch6out = (short) ch6;
        ch7out = (short) ch7;
        ch8out = (short) ch8;
        SetChannel();
    }

    public void SetChannel12(int ch1, int ch2) {
        ch1out = (short) ch1;
        ch2out = (short) ch2;
        SetChannel();
    }

    public void SetChannel1(int ch1) {
        ch1out = (short) ch1;
        SetChannel();
    }

    public void SetChannel2(int ch2) {
        ch2out = (short) ch2;
        SetChannel();
    }

    public void SetChannel3(int ch3) {
        ch3out = (short) ch3;
        SetChannel();
    }

    public void SetChannel4(int ch4) {
        ch4out = (short) ch4;
        SetChannel();
    }

    public void SetChannel5(int ch5) {
        ch5out = (short) ch5;
        SetChannel();
    }

    public void SetChannel6(int ch6) {
        ch6out = (short) ch6;
        SetChannel();
    }

    public void SetChannel7(int ch7) {
        ch7out = (short) ch7;
        SetChannel();
    }

    public void SetChannel8(int ch8) {
        ch8out = (short) ch8;
        SetChannel();
    }


    /**
     * 配对
     */
    public void startpair() {
        final msg_set_pair Msg_set_pair = new msg_set_pair();
        Msg_set_pair.pair = 1;

        // One immediate send followed by 10 more at 100 ms intervals gives 11 pair requests over
        // about 1 s, all on a separate thread.
        sendBytesToComm(createMessage(Msg_set_pair));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 10;
                while (i-- > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendBytesToComm(createMessage(Msg_set_pair));
                }
            }
        });
        thread.start();
    }

    /**
     * 停止配对
     */
    public void stoppair() {
        final msg_set_pair Msg_set_pair = new msg_set_pair();
        Msg_set_pair.pair = 0;
        // Sent once. It does not end a pairing loop that is still running.
        sendBytesToComm(createMessage(Msg_set_pair));
    }


    /**
     * 设置错误监听
     */
    public void setOnRequstErrorListener(OnRequestErrorListener listener) {
        this.requestErrorListener = listener;
    }


    /***
     * 设置模式
     * @param repeat  是否是重复发送
     */
    public void setMode(FlightMode mode, boolean repeat) {
        testLog.onPrint("设置模式 ： mode = " + mode + " , repeat = " + repeat);
        isTakingOff = false;
        // During a low-battery landing only LAND, LOITER and ALT_HOLD are accepted. During a
        // low-battery return only LAND and RTL are accepted. Other modes are reported through the
        // listener, if one is set, and never sent.
        if (isLowBatteryLand()) {
            if (mode != FlightMode.LAND && mode != FlightMode.LOITER && mode != FlightMode.ALT_HOLD) {
                if (requestErrorListener != null) {
                    requestErrorListener.onError(RequestError.forbiddenChangeModeInLBLand);
                }
                return;
            }
        } else if (isLowBatteryRTL()) {
            if (mode != FlightMode.LAND && mode != FlightMode.RTL) {
                if (requestErrorListener != null) {
                    requestErrorListener.onError(RequestError.forbiddenChangeModeInLBRTL);
                }
                return;
            }
        }
        // NORMAL passes the low-battery checks but is never sent and leaves the channels
        // untouched.
        if (mode == FlightMode.NORMAL) return;
        // The four sticks are recentred to 1500 before the duplicate checks. A request for the
        // current mode, or a repeat within 500 ms, still recentres them.
        ch1out = 1500;
        ch2out = 1500;
        ch3out = 1500;
        ch4out = 1500;
        if (repeat) SetChannelTimes(1500, 1500, 1500, 1500, null);

        //避免重复执行模式切换
        if (CopterClient.mode == mode) return;

        //屏蔽0.5s内相同模式的请求
        if (lastSetMode == mode && System.currentTimeMillis() - lastSetModeTime < 500) {
            return;
        }
        lastSetMode = mode;
        lastSetModeTime = System.currentTimeMillis();
        setModeInter(mode);
    }

    private void setModeInter(FlightMode modeIn) {
        setModeInter(modeIn, false);
    }

    private void setModeInter(FlightMode modeIn, boolean isArm) {
        try {
            setModeTimer(modeIn, isArm);
        } catch (Throwable e) {
            e.printStackTrace();
            testLog.onPrint(e.getMessage());
        }

    }

    /**
     * 设置模式   对结果不关注
     */
    private void setModeDontCareResult(FlightMode flightMode) {
        // Sent once with no retry and no check that the mode changed.
        msg_set_mode value = new msg_set_mode();
        value.target_system = CURRENT_SYSID;
        value.base_mode = MAV_MODE_FLAG.CUSTOM_MODE_ENABLED.getValue();
        value.custom_mode = flightMode.getValue();
        sendBytesToComm(createMessage(value));
    }

    /**
     * Resends the set-mode packet every 500 ms until the static mode field equals the requested
     * mode. The first send is immediate. After 10 sends, the 11th tick (about 5 s in) gives up and
     * reports setModeTimeout. Each call cancels any earlier retry, so only the latest request is
     * retried.
     */
    private void setModeTimer(final FlightMode modein, final boolean isArm) {
        cancelModeTimer();
        msg_set_mode msg_mode = new msg_set_mode();
        msg_mode.target_system = CURRENT_SYSID;
        msg_mode.base_mode = MAV_MODE_FLAG.CUSTOM_MODE_ENABLED.getValue();
        msg_mode.custom_mode = modein.getValue();
        final byte[] packet = createMessage(msg_mode);
        iSetModeNumber = 0;
        // cancelModeTimer has just nulled both fields, so a fresh task and Timer are always built
        // here. A cancelled java.util.Timer cannot be scheduled again.
        if (tSetModeTask == null) {
            tSetModeTask = new TimerTask() {
                @Override
                public void run() {
                    //模式已切换成功，停止重发
                    if (modein == mode) {
                        // Cancelling from inside the task's own run makes this execution the last
                        // one. The code after it still runs once.
                        cancelModeTimer();
                        if (isArm && (mode == FlightMode.ALT_HOLD)) {
                            if (armed) return;
                            // Arming happens only when ch3in is exactly 1100 and the copter is not
                            // already armed. Any other stored throttle leaves the mode switched
                            // but unarmed.
                            if (ch3in == 1100) {
                                doCommand(GhostCmd.COMPONENT_ARM_DISARM, 1, 0, 0, 0, 0, 0, 0);
                                if (doArmCallback != null)
                                    checkArmResult(true, doArmCallback);
                            }
                        } else if (mode == FlightMode.AUTO) {
                            ch1out = 1500;
                            ch2out = 1500;
                            ch3out = 1500;
                            ch4out = 1500;
                        }
                    } else {
                        // The post-increment counts sends 0 to 9, so exactly 10 packets go out
                        // before the timeout branch.
                        if (iSetModeNumber++ < 10) {
                            sendBytesToComm(packet);
                        } else {
                            cancelModeTimer();
                            iSetModeNumber = 0;
                            if (dataReceiveEvent != null) dataReceiveEvent.setModeTimeout(modein);
                        }
                    }
                }
            };

            if (tSetModeTimer == null) {
                tSetModeTimer = new Timer();
                tSetModeTimer.schedule(tSetModeTask, 0, 500);
            }

        }
    }

    private void cancelModeTimer() {
        if (tSetModeTimer != null) {
            tSetModeTimer.cancel();
            tSetModeTimer = null;
        }
        if (tSetModeTask != null) {
            tSetModeTask.cancel();
            tSetModeTask = null;
        }
    }


    /**
     * 设置参数
     *
     * @param param_id 参数名
     * @param value    参数值
     */
    private void setParam(String param_id, float value) {
        testLog.onPrint("写入参数 " + param_id + " : " + value);
        msg_param_set req = new msg_param_set();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        // Copies the low byte of each char into param_id. A name longer than that buffer throws
        // IndexOutOfBoundsException before anything is sent.
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        req.param_value = value;
        req.param_type = 4;
        sendBytesToComm(createMessage(req));
    }


    public void setParamA(String param_id, float value) {
        msg_param_set req = new msg_param_set();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        req.param_value = value;
        req.param_type = 4;
        sendBytesToComm(createMessage(req));
        // The local copy is stored right after sending, whether or not the copter accepts the
        // value.
        Global.ParamList.put(param_id, value);
    }


    private void setParamB(String param_id, float value) {
        msg_param_set req = new msg_param_set();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        req.param_value = value;
        req.param_type = 4;
        sendBytesToComm(createMessage(req));

    }


    public void setCompassParam(final Map<String, Float> map) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> set = map.keySet();
                // The cached compass list is cleared before the first send. While the loop runs,
                // it holds only the parameters sent so far.
                Global.CompassParamList.clear();
                for (Iterator<String> iterator = set.iterator(); iterator.hasNext(); ) {
                    String name = iterator.next();
                    // A null value in the map throws NullPointerException on unboxing and ends the
                    // thread. The map is read on this background thread, so it must not change
                    // while the thread is running.
                    float value = map.get(name);
                    msg_param_set req = new msg_param_set();
                    req.target_system = CURRENT_SYSID;
                    req.target_component = EHANGCOPTER_COMPONENT_ID;
                    name.getBytes(0, name.length(), req.param_id, 0);
                    req.param_value = value;
                    req.param_type = 4;
                    sendBytesToComm(createMessage(req));

                    Global.CompassParamList.put(name, value);
                    try {
                        // Sends are spaced 50 ms apart, so n parameters take about n × 50 ms.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }


    public void request_read(String param_id) {
        testLog.onPrint("request_read : " + param_id);
        msg_param_request_read req = new msg_param_request_read();
        // In MAVLink, an index of -1 tells the receiver to look the parameter up by param_id.
        req.param_index = -1;
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        sendBytesToComm(createMessage(req));
    }


    public void GetWPCount() {
        msg_mission_request_list req = new msg_mission_request_list();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        sendBytesToComm(createMessage(req));
    }

    public void GetWP(short index) {
        msg_mission_request req = new msg_mission_request();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.seq = index;
        sendBytesToComm(createMessage(req));
    }


    public void SetWP(Locationwp loc, short index, GhostFrame frame) {
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        // The Locationwp coordinates are narrowed from double to float.
        req.command = (short) loc.id.getValue();
        req.current = (short) 0;
        req.autocontinue = (short) 1;
        req.frame = frame.getValue();
        req.x = (float) (loc.lat);
        req.y = (float) (loc.lng);
        req.z = (float) (loc.alt);

        req.param1 = loc.p1;
        req.param2 = loc.p2;
        req.param3 = loc.p3;
        req.param4 = loc.p4;
        req.seq = index;
        sendBytesToComm(createMessage(req));
    }


    public void SetWP(double destlat, double destlng, short index, float alt, short command, short frame) {
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.command = command;
        req.current = (short) 0;
        req.autocontinue = (short) 1;
        req.frame = frame;
        req.x = (float) (destlat);
        req.y = (float) (destlng);
        req.z = (float) (alt);
        req.param1 = 0;
        req.param2 = 0;
        req.param3 = 0;
        req.param4 = 0;
        req.seq = index;


        sendBytesToComm(createMessage(req));
    }


    public void setWPCount(short wp_total) {
        msg_mission_count req = new msg_mission_count();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.count = wp_total;
        sendBytesToComm(createMessage(req));
    }


    /**
     * 飞向某点，目前只用单个航点
     */
    private void FlyTo(double destlat, double destlng, short index, float alt, float p1, float p2, float p3, float p4, int currect) {
        if (isLowBatteryLand()&&requestErrorListener!=null) {
            requestErrorListener.onError(RequestError.forbiddenChangeModeInLBLand);
            return;
        } else if (isLowBatteryRTL()&&requestErrorListener!=null) {
            requestErrorListener.onError(RequestError.forbiddenChangeModeInLBRTL);
            return;
        }
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.command = (short) GhostCmd.WAYPOINT.getValue();
        req.current = currect;
        req.autocontinue = (short) 1;
        req.frame = GhostFrame.GLOBAL_RELATIVE_ALT.getValue();
        req.x = (float) (destlat);
        req.y = (float) (destlng);
        req.z = (float) (alt);

        req.param1 = p1;
        req.param2 = p2;
        req.param3 = p3;
        req.param4 = p4;
        req.seq = index;
        sendBytesToComm(createMessage(req));
    }


    /**
     * Sends a single waypoint at index 0 with current set to 2.
     */
    public void FlyTo(double destlat, double destlng, float alt) {
        FlyTo(destlat, destlng, (short) 0, alt, 0, 0, 0, 0, 2);
    }

    /**
     * FollowMe 模式 时要发的航点
     */
    public void followMe(double destlat, double destlng, float alt) {
        // Like FlyTo, but with param4 set to 1 and current set to 6.
        FlyTo(destlat, destlng, (short) 0, alt, 0, 0, 0, 1, 6);
        testLog.onPrint("call followMe================");
    }


    /**
     * 发送命令请求数据流
     */
    private void getDatastream(MAV_DATA_STREAM data_stream_id, MAV_DATA_SPEED hzrate, int bstart) {
        msg_request_data_stream req = new msg_request_data_stream();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.req_message_rate = hzrate;
        req.start_stop = bstart;
        req.req_stream_id = data_stream_id;
        sendBytesToComm(createMessage(req));
    }


    private void getCopterData() {
        Log.d("=====", "getCopterData");
        // Each stream is requested only while its bit is still clear: bit 0 is EXTENDED_STATUS,
        // bit 1 EXTRA1, bit 2 EXTRA2, bit 3 RC_CHANNELS. Requests are spaced 60 ms apart, so one
        // pass takes at most about 240 ms.
        if ((signFlag & 1) == 0) {
            getDatastream(MAV_DATA_STREAM.EXTENDED_STATUS, MAV_DATA_SPEED.rate5, 1);//rate ＝ 5
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if ((signFlag & 2) == 0) {
            getDatastream(MAV_DATA_STREAM.EXTRA1, MAV_DATA_SPEED.rate4, 1);   //rate ＝ 4
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if ((signFlag & 4) == 0) {
            getDatastream(MAV_DATA_STREAM.EXTRA2, MAV_DATA_SPEED.rate5, 1);   //rate ＝ 5
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if ((signFlag & 8) == 0) {
            getDatastream(MAV_DATA_STREAM.RC_CHANNELS, MAV_DATA_SPEED.raterc, 1);  //rate ＝ 2
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopCopterData() {
        // The stop request is sent twice, so a single dropped packet does not leave the streams
        // running.
        getDatastream(MAV_DATA_STREAM.ALL, MAV_DATA_SPEED.rate0, 0);
        getDatastream(MAV_DATA_STREAM.ALL, MAV_DATA_SPEED.rate0, 0);
    }

    public void getCopterSENSORSData() {
        //sensors
        getDatastream(MAV_DATA_STREAM.RAW_SENSORS, MAV_DATA_SPEED.rateattitude, 1);    //rate ＝ 10
    }


    /**
     * 起飞
     */
    public void takeoff(OnTakeOffFinish callback) {
        // Runs only while throttle is at most 5. Otherwise nothing is sent and the callback is
        // never passed on.
        if (throttle <= 5) {
            testLog.onPrint("doCommand TAKEOFF");
            isPerformingTakeoff = true;
            // Any earlier takeoff check is cancelled before AUTO is requested, so only one result
            // check runs.
            cancelTakeoffTask();
            setModeInter(FlightMode.AUTO);
            checkTakeOffResult2(callback);
        }
    }


    public static boolean isArmed() {
        return armed;
    }


    private boolean canReceiverAllData = false;
    private boolean isInitial = false;

    public void reGetStreamData() {
        isInitial = false;
        signFlag = 0;
        canReceiverAllData = false;
    }


    /**
     * 设置加速度计硬件 校准监听, 当得到加速度计校准后 就会回调
     */
    public void setOnAccCalibrationListener(OnAccCalibrationListener listener) {
        this.accCalibrationListener = listener;
    }


    /**
     * 按位标识各类数据流是否已经获取
     */
    private int signFlag = 0;


    /**
     * 设置标识
     */
    private void setSignFlag(int bit) {
        // bit is a 0-based position. For example, setSignFlag(2) sets the value 4, which marks
        // EXTRA2 as received.
        signFlag |= (1 << bit);
    }


    private boolean isReceivedAllData() {
        // Latches true once bits 0 to 3 are all set. It stays true until reGetStreamData or
        // initCopterData clears it.
        if (!canReceiverAllData && (signFlag & 0b1111) == 0b1111) {//目前需要receive的数据
            canReceiverAllData = true;
        }
        return canReceiverAllData;
    }


    /**
     * 初始化飞机数据
     */
    private void initCopterData() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 1 s wait comes before signFlag is reset, so bits set during that second
                    // are discarded.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                signFlag = 0;
                canReceiverAllData = false;
                // Repeats the outstanding stream requests once a second. It stops when all four
                // streams have arrived or when either connection flag drops.
                while (!isReceivedAllData() && isConnected() && isCopterConnected) {
                    getCopterData();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }


    public boolean isAlreadyChangeGpsMode() {
        return alreadyChangeGpsMode;
    }


    /**************************************   文件上传    ****************************/

    private StringBuffer hdopDataCollector = new StringBuffer();
    private long hdopStartRecordTime = 0;
    private boolean isNeedCollectHdopData = false;

    private void resetHdopCollector(boolean isConnected) {
        hdopDataCollector.setLength(0);
        hdopStartRecordTime = System.currentTimeMillis();
        // The header is "<start millis>_c;" when connected, otherwise "<start millis>_l;".
        // appendHdopData then adds "<ms since start>_<text>;". For example, a start at 1000 gives
        // "1000_c;", and an entry 250 ms later adds "250_x;".
        hdopDataCollector.append(hdopStartRecordTime).append("_").append(isConnected? "c" : "l").append(";");
        isNeedCollectHdopData = true;
    }

    private void appendHdopData(final String str) {
        hdopDataCollector.append(System.currentTimeMillis() - hdopStartRecordTime).append("_").append(str).append(";");
    }


    /**
     * hdop 数据采集上传
     */
    public void setOnHdopDataUploadListener(OnFileUploadListener fileUploadListener) {
        this.fileUploadListener = fileUploadListener;
    }


    private void uploadHdopCollectedData() {
        isNeedCollectHdopData = false;
        // Java assertions are not enforced on Android, so a null listener fails at onUpload with
        // NullPointerException.
        assert fileUploadListener != null;
        // The upload always ends with an "f:" entry holding the GPS appraisement.
        appendHdopData("f:" + gps_appraisement);
        fileUploadListener.onUpload(hdopDataCollector.toString());
    }

}
