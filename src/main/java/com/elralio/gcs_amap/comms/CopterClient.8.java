package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.util.Log;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressLint("DefaultLocale")
public class CopterClient {

	private boolean isCopterConnected = false;

    public static FlightMode mode;
    private static int CURRENT_SYSID = 1000;
    private static int EHANGCOPTER_COMPONENT_ID = 0;
    private DataReceiveEvent dataReceiveEvent;
    public static float alt = 0F;
    private Map<CopterParams, Float> readParamMap;
    private Boolean isNeedAccCalibration = null;

    private Timer gimbalVersionTimer;
    private TimerTask gimbalVersionTimerTask;
    private OnReadedListener gimbalVersionReadListenr;

    private String[] gimbalVersion;
    private int gimbalSeq = 0;
    private int gimbalRequestSeq = 1;
    private boolean isGetAllGimbalVersions = false;

    private boolean isPerformingBallCamCommand = false;

    private ScheduledFuture getBallcamStatusFuture;
    private boolean pauseGetCameraStatus = false;

    byte isRecordingSeq = (byte) (lastCameraSeq + 5);
    byte lastIsRecordingSeq = 0;
    int sameSeqRequestCount = 0;

    private boolean isWritingBallParam = false;
    private boolean alreadyInitBallcamParams = true;
    public boolean isGimbalGyroInitialed = false;
    private boolean isForcingGimbalInitial = false;

    public TestLog testLog = new TestLog() {

        @Override
        public void onPrint(String str) {
            Log.d("CopterClient", str);
        }
    };

    private Timer circleTimer;
    private TimerTask circleTimerTask;
    private boolean isCircling;

    public interface OnReadedListener {
        void onReaded();
    }


    private void checkDroneError(String info) {
        if (dataReceiveEvent != null) {
            // Two GPS texts map to one error code, and every other text is forwarded as is.
            // Nothing is reported without a listener.
            if (info.contains("3D Fix Failed") || info.contains("High GPS HDOP")) {
                dataReceiveEvent.onError(EhError.highGpsHdop);
            } else {
                testLog.onPrint("error : " + info);
                dataReceiveEvent.onError(info);
            }
        }
    }

    private Timer pullToFarTimer;
    private TimerTask pullToFarTimerTask;

    private void startGetGimbalVersion() {
        isGetAllGimbalVersions = false;
        gimbalSeq = 0;
        gimbalRequestSeq = 1;
        // One slot per type; "0" marks a type not yet received.
        gimbalVersion = new String[]{"0", "0", "0", "0"};
        startGetSpecialGimbalFile();
    }

    private void startGetSpecialGimbalFile() {
        cancelGimbalVersionTask();
        gimbalVersionTimerTask = new TimerTask() {

            int gimbalCountOut = 15;

            @Override
            public void run() {

                // Every new task starts at 15 tries, 200 ms apart, which gives about 3 s per type
                // before moving to the next one.
                if (gimbalCountOut-- > 0) {
                    getGimbalVersionInter(gimbalRequestSeq, gimbalSeq);
                } else if (gimbalSeq + 1 < 4) {
                    gimbalSeq++;
                    gimbalRequestSeq++;
                    gimbalCountOut = 10;
                    // java.util.Timer allows a task to cancel its own timer; this run finishes and
                    // a new Timer takes over the next type.
                    startGetSpecialGimbalFile();
                } else {
                    cancelGimbalVersionTask();
                    isGetAllGimbalVersions = true;
                    alreadyInitBallcamParams = false;
                    testLog.onPrint("获取失败 ： " + Arrays.toString(gimbalVersion));
                    if (gimbalVersionReadListenr != null) {
                        gimbalVersionReadListenr.onReaded();
                    }
                    // The status poll only starts if getGimbalVersion is non-null, that is, at
                    // least one type reported a version.
                    startGetBallCamStatusTimer();
                }
            }
        };
        gimbalVersionTimer = new Timer();
        gimbalVersionTimer.schedule(gimbalVersionTimerTask, 0, 200);
    }

    private void startGetBallCamStatusTimer() {
        isPerformingBallCamCommand = false;
        if (getGimbalVersion() != null) {
            getBallcamStatusFuture = ThreadHelper.addScheduledThread(new Runnable() {
                @Override
                public void run() {
                    testLog.onPrint("pauseGetCameraStatus=" + pauseGetCameraStatus + ", isPerformingBallCamCommand=" + isPerformingBallCamCommand);
                    if (!pauseGetCameraStatus && !isPerformingBallCamCommand && !isWritingBallParam) {
                        if (isRecordingSeq == lastIsRecordingSeq) {
                            sameSeqRequestCount++;
                            if (sameSeqRequestCount > 3) {
                                // Once the same seq has been seen on more than 3 polls in a row,
                                // it is raised by 2. Example: seq 10 repeats, the count goes
                                // 1,2,3,4, and on the 4th repeat it becomes 12. The next poll sees
                                // 12 != 10, so it resets the count and records 12. As a byte it
                                // wraps from 127 to -128.
                                isRecordingSeq += 2;
                            }
                        } else {
                            sameSeqRequestCount = 0;
                            lastIsRecordingSeq = isRecordingSeq;
                        }
                        SendedCameraPacket packet = new SendedCameraPacket(isRecordingSeq, 2, CameraCommand.isRecording);
                        sendString(createMessage(packet));
                    }
                }
            }, 0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    private void dealBallcamMessage(msg_ballcam_rpy msgBallcamRpy) {
        testLog.onPrint("msgBallcamRpy = " + msgBallcamRpy.toString());

        if (gimbalVersion != null && !isGetAllGimbalVersions && msgBallcamRpy.id == gimbalSeq) { //返回gimbal版本
            // An id 0 reply whose data[2] is 0 is ignored, so the retry timer keeps asking for
            // type 0.
            if (msgBallcamRpy.id == 0 && msgBallcamRpy.data[2] == 0) {
                return;
            }
            if (msgBallcamRpy.id < 4) {
                // Builds "a.b.n" from data[2], data[3] and a uint32 at data[4..7]. Example: 1, 2,
                // 345 gives "1.2.345".
                gimbalVersion[msgBallcamRpy.id] = msgBallcamRpy.data[2] + "." + msgBallcamRpy.data[3] + "." + Global.bytesToUInt32(msgBallcamRpy.data, 4);
                testLog.onPrint("id : " + msgBallcamRpy.id + " code : " + gimbalVersion[msgBallcamRpy.id]);
            }
            // 50 is the same code getGimbalVersionInter puts in cmd; only this reply moves on to
            // the next type.
            if (msgBallcamRpy.data[0] == 50) { // 文件传输完毕
                if (gimbalSeq == 3) { //所有types发完
                    cancelGimbalVersionTask();
                    isGetAllGimbalVersions = true;
                    alreadyInitBallcamParams = false;
                    if (gimbalVersionReadListenr != null) {
                        testLog.onPrint("获取完成 ： " + Arrays.toString(gimbalVersion));
                        gimbalVersionReadListenr.onReaded();
                    }
                    startGetBallCamStatusTimer();
                } else {
                    gimbalSeq++;
                    gimbalRequestSeq++;
                    startGetSpecialGimbalFile();
                }
            }
        } else if (isWritingBCCommonParam && msgBallcamRpy.seq_info == writeBCCommonParamSeq) {
            // during gimbal calibration only the calibration reply counts
            if (isGimbalCalibrating && !(msgBallcamRpy.data[0] == 65 && msgBallcamRpy.data[2] == 1)) {
                return;
            }
            if (isGimbalCalibrating) {
                isGimbalCalibrating = false;
            }
            // The retry timer is cancelled before the flag is cleared, so no further write is
            // resent after the reply.
            cancelWriteCommonBCParamTimer();
            isWritingBCCommonParam = false;
            if (writeBCCommonParamCallback != null) {
                if (isForcingGimbalInitial) {
                    isForcingGimbalInitial = false;
                }
                writeBCCommonParamCallback.onSuccess();
            }
        } else if (isReadingBCCommonParam && msgBallcamRpy.seq_info == readBCCommonParamSeq && msgBallcamRpy.len == 2) {
            cancelReadCommonBCParamTimer();
            isReadingBCCommonParam = false;
            if (msgBallcamRpy.data[1] == 1) { //陀螺仪已经校准
                testLog.onPrint("isGimbalGyroInitialed = true");
                isGimbalGyroInitialed = true;
                if (gimbalGyroInitialedListener != null) {
                    gimbalGyroInitialedListener.onReaded();
                }
            }
        }
    }

    private void cancelGimbalVersionTask() {
        if (gimbalVersionTimer != null) {
            gimbalVersionTimer.cancel();
            gimbalVersionTimer = null;
        }
        if (gimbalVersionTimerTask != null) {
            gimbalVersionTimerTask.cancel();
            gimbalVersionTimerTask = null;
        }
    }

    public void setOnGimbalVersionReadedListenr(OnReadedListener listener) {
        gimbalVersionReadListenr = listener;
    }


    public String getGimbalVersion() {
        if (gimbalVersion != null) {
            // Sorts a copy so the stored array keeps its index-by-type layout, which
            // dealBallcamMessage writes into.
            String[] temp = Arrays.copyOf(gimbalVersion, 4);
            Arrays.sort(temp);
            // Strings sort lexicographically, so "0" sorts first and "10.x" sorts before "9.x".
            // Only four "0" entries give null. {"0","1.2.3","0","0"} sorts to
            // {"0","0","0","1.2.3"} and returns "0".
            if (temp[3].equals("0")) { //gimbal版本没获取玩
                return null;
            }
            return temp[0];
        }
        return null;
    }


    private void getGimbalVersionInter(int seq_info, int type) {
        msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
        ballcam_cmd.seq_info = seq_info;
        // cmd 50 asks for the version of the type in data[0]; len 1 means only that byte is used.
        ballcam_cmd.cmd = 50;
        ballcam_cmd.len = 1;
        byte[] data = new byte[8];
        data[0] = (byte) type;
        ballcam_cmd.data = data;
        sendBytesToComm(createMessage(ballcam_cmd));
    }

    public void leanBack(int seq, float distance, float height) {
        msg_lean_back lean_back = new msg_lean_back();
        lean_back.distance = distance;
        lean_back.height = height;
        lean_back.wp_speed_cms = 500;
        lean_back.wp_speed_up_cms = 300;
        lean_back.wp_speed_down_cms = 300;
        lean_back.wp_accel_cms = 300;
        lean_back.wp_accel_z_cms = 300;
        lean_back.use_param = 1;
        lean_back.seq = seq;
        testLog.onPrint(lean_back.toString());
        sendBytesToComm(createMessage(lean_back));
    }

    public void pullToFar(final float distance, final float height, final OnSendResultListener callback) {
        testLog.onPrint("开始拉远,distance = " + distance + " ,height = " + height);

        // Cleared before the task starts, so an ack from an earlier pull cannot count as success
        // here.
        isReceivedPullAck = false;
        // Post-increment gives each pull its own seq, and every resend within this pull carries
        // the same value.
        final int seq = msg_lean_back.baseSeq++;
        cancelPullToFarTask();

        pullToFarTimerTask = new TimerTask() {
            @Override
            public void run() {
                // A lost link fails the pull and stops the timer; onFinish is then never called.
                if (!isConnected() || !isCopterConnected()) {
                    cancelPullToFarTask();
                    callback.onFailure();
                    return;
                }
                if (isReceivedPullAck) {
                    // onSuccess fires on every tick after the ack until the task completes, not
                    // only once.
                    callback.onSuccess();
                    if (isTaskCompleted()) {
                        testLog.onPrint("拉远完成");
                        cancelPullToFarTask();
                        callback.onFinish();
                    }
                } else {
                    leanBack(seq, distance, height);
                }

            }
        };
        pullToFarTimer = new Timer();
        pullToFarTimer.schedule(pullToFarTimerTask, 0, 1000);
    }

    private boolean isReceivedPullAck = false;

    private void cancelPullToFarTask() {
        if (pullToFarTimer != null) {
            pullToFarTimer.cancel();
            pullToFarTimer = null;
        }
        if (pullToFarTimerTask != null) {
            pullToFarTimerTask.cancel();
            pullToFarTimerTask = null;
        }
    }

    public void circleRecord(final int roundCount, final int radius, final float latitude, final float longitude, final OnSendResultListener callback) {
        testLog.onPrint("开始环绕");

        cancelCircleTask();
        msg_mission_item msgMissionItem = new msg_mission_item();
        msgMissionItem.target_system = CURRENT_SYSID;
        msgMissionItem.target_component = EHANGCOPTER_COMPONENT_ID;
        msgMissionItem.command = (short) GhostCmd.LOITER_TURNS.getValue();
        msgMissionItem.current = 5;
        msgMissionItem.autocontinue = 0;
        msgMissionItem.frame = GhostFrame.GLOBAL_RELATIVE_ALT.getValue();
        msgMissionItem.x = latitude;
        msgMissionItem.y = longitude;
        msgMissionItem.z = alt;
        msgMissionItem.param1 = roundCount;
        msgMissionItem.param2 = 0;
        msgMissionItem.param3 = radius;
        msgMissionItem.param4 = 0;
        msgMissionItem.seq = 0;
        isCircling = false;
        testLog.onPrint(msgMissionItem.toString());
        // Built once, so each resend carries identical bytes, and z is the alt value at call time.
        final byte[] packet = createMessage(msgMissionItem);

        circleTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (!isConnected() || !isCopterConnected()) {
                    isCircling = false;
                    cancelCircleTask();
                    callback.onFailure();
                    return;
                }
                if (!isCircling) {
                    // The mission is resent each second until mode reports AUTO. Then onSuccess
                    // fires once, and a later LOITER mode ends the circle.
                    if (mode != FlightMode.AUTO) {
                        sendBytesToComm(packet);
                    } else {
                        isCircling = true;
                        testLog.onPrint("正在环绕");
                        callback.onSuccess();
                    }
                } else if (mode == FlightMode.LOITER) {
                    testLog.onPrint("环绕完成");
                    cancelCircleTask();
                    isCircling = false;
                    callback.onFinish();
                }
            }
        };
        circleTimer = new Timer();
        circleTimer.schedule(circleTimerTask, 0, 1000);
    }

    private void cancelCircleTask() {
        if (circleTimer != null) {
            circleTimer.cancel();
            circleTimer = null;
        }
        if (circleTimerTask != null) {
            circleTimerTask.cancel();
            circleTimerTask = null;
        }
    }

    public void cancelOneKeySelfRecord() {
        cancelCircleTask();
        cancelPullToFarTask();

        // Both tasks stop without any callback, so callers get neither onFailure nor onFinish.
        this.setMode(FlightMode.LOITER, false);
    }

    private OnChangedGpsModeListener onChangedGpsModeListener;

    public interface OnChangedGpsModeListener {
        void onChanged();
    }

    public void setOnChangedGpsMode(OnChangedGpsModeListener listener) {
        this.onChangedGpsModeListener = listener;
    }

    private int notBalanceCount = 0;

    private boolean checkIsGhostBalance(int value) {
        byte[] ints = new byte[4];
        for (int i = 0; i < ints.length; ++i) {
            ints[i] = (byte)((15 << (i * 4)) & value);
        }
        Arrays.sort(ints); //正序
        // Balanced when the spread between the largest and smallest of the four masked values is
        // at most 6.
        return ints[ints.length - 1] - ints[0] <= 6;
    }

    private void checkNotBalanceError(float roll, float pitch, int value) {
        // Only samples with roll and pitch both under 5 count. Tilted samples neither add to nor
        // reset the counter.
        if ((Math.abs(roll) < 5F) && (Math.abs(pitch) < 5F)) {
            if (!checkIsGhostBalance(value)) {
                ++notBalanceCount;
                // The error needs more than 5 unbalanced level samples in a row, then repeats on
                // every further one.
                if (notBalanceCount > 5 && dataReceiveEvent != null) {
                    dataReceiveEvent.onError(EhError.notBalance);
                }
            } else {
                notBalanceCount = 0;
            }
        }
    }

    public void beginCalAcc(final OnCalcAccStepListener step) {
        isCalcAccing = true;
        calcAccStepListener = step;
        calcAccStep = CalcAccStep.reserve;
        Log.d("CopterClient", "beginCalAcc");
        Float version = getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
        // Firmware 12548 and later gets a retried command with param 2, 300 ms apart for 30 tries,
        // about 9 s. Older firmware gets one send with param 1 and no timeout.
        if (version != null && version >= 12548.0F) {
            Log.d("CopterClient", "新校准方式");
            // Only one calibration timer may run; a new one replaces any earlier one.
            cancelCalcAcc();
            calcAccCountOut = 30;
            calAccTimer = new Timer();
            calAccTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (calcAccCountOut-- > 0) {
                        doCommand(GhostCmd.PREFLIGHT_CALIBRATION, 0, 0, 0, 0, 2, 0, 0);
                    } else {
                        cancelCalcAcc();
                        isCalcAccing = false;
                        Log.d("CopterClient", "CalcAccStep timeout");
                        // A timeout is reported only once, even if the timer path is reached
                        // again.
                        if (calcAccStep != CalcAccStep.timeout) {
                            calcAccStep = CalcAccStep.timeout;
                            step.onStep(calcAccStep);
                        }
                    }
                }
            };
            calAccTimer.schedule(calAccTimerTask, 0, 300);
        } else {
            doCommand(GhostCmd.PREFLIGHT_CALIBRATION, 0, 0, 0, 0, 1, 0, 0);
        }
    }

    private Timer calAccTimer;
    private TimerTask calAccTimerTask;
    private OnCalcAccStepListener calcAccStepListener;
    private boolean isCalcAccing = false;
    private int calcAccCountOut = 6;
    private CalcAccStep calcAccStep = CalcAccStep.reserve;

    public void doCalacc(final CalcAccStep step) {
        Float version = getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
        if (version != null && version >= 12548.0F) {
            Log.d("CopterClient", "新校准方式");
            cancelCalcAcc();
            // 10 sends, 1 s apart, so about 10 s before a step times out.
            calcAccCountOut = 10;
            calAccTimer = new Timer();
            calAccTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (calcAccCountOut-- > 0) {
                        sendCalAccCommandToCopter(step);
                    } else {
                        cancelCalcAcc();
                        Log.d("CopterClient", "CalcAccStep timeout");
                        isCalcAccing = false;
                        if (calcAccStep != CalcAccStep.timeout) {
                            calcAccStep = CalcAccStep.timeout;
                            calcAccStepListener.onStep(calcAccStep);
                        }
                    }
                }
            };
            calAccTimer.schedule(calAccTimerTask, 0, 1000);
        } else {
            sendCalAccCommandToCopter(step);
        }
    }

    private void sendCalAccCommandToCopter(CalcAccStep step) {
        msg_command_ack req = new msg_command_ack();
        req.command = 1;
        // The step goes out as its ordinal, so reordering CalcAccStep changes what the copter
        // receives.
        req.result = step.ordinal();
        Log.d("CopterClient", "doCalacc: " + step.ordinal());
        sendBytesToComm(createMessage(req));
    }

    public void cancelCalcAcc() {
        if (calAccTimer != null) {
            calAccTimer.cancel();
            calAccTimer = null;
        }
        if (calAccTimerTask != null) {
            calAccTimerTask.cancel();
            calAccTimerTask = null;
        }
    }

    public enum CalcAccStep {
        /**
         * Order matters: sendCalAccCommandToCopter sends ordinal(), so reserve is 0, front is 1,
         * and so on.
         */
        reserve, front, left, right, down, up, back, success, failure, timeout
    }

    public interface OnCalcAccStepListener {
        void onStep(CalcAccStep step);
    }

    public enum CopterType {
        GHOST2_0, SKYWAY2_0, BAT2_0, STG, BAT1_0
    }

    public CopterType getCopterType() {
        CopterType type = CopterType.GHOST2_0;
        if (readParamMap != null && readParamMap.containsKey(CopterParams.PRODUCT_SERIES)) {
            // The float value is truncated to int. Unknown or missing series falls back to
            // GHOST2_0.
            switch (readParamMap.get(CopterParams.PRODUCT_SERIES).intValue()) {
                case 2:
                    type = CopterType.SKYWAY2_0;
                    break;
                case 4:
                    type = CopterType.BAT2_0;
                    break;
                case 8:
                    type = CopterType.STG;
                    break;
                case 16:
                    type = CopterType.BAT1_0;
                    break;
                default:
                    type = CopterType.GHOST2_0;
                    break;
            }
        }

        return type;
    }

    private void checkAccStep(String str) {
        if (isCalcAccing) {
            Log.d("CopterClient", "checkAccStep");
            if (calcAccStepListener != null) {
                if (str.contains("Place vehicle level and press any key")) {
                    Log.d("CopterClient", "Place vehicle level and press any key");
                    if (calcAccStep != CalcAccStep.front) {
                        // A matching status text is what stops the retry timer; each step is
                        // reported once when it changes.
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.front;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                } else if (str.contains("vehicle on its LEFT side")) {
                    Log.d("CopterClient", "vehicle on its LEFT side");
                    if (calcAccStep != CalcAccStep.left) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.left;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                } else if (str.contains("vehicle on its RIGHT side")) {
                    Log.d("CopterClient", "vehicle on its RIGHT side");
                    if (calcAccStep != CalcAccStep.right) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.right;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                } else if (str.contains("vehicle nose DOWN")) {
                    Log.d("CopterClient", "vehicle nose DOWN");
                    if (calcAccStep != CalcAccStep.down) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.down;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                } else if (str.contains("vehicle nose UP")) {
                    Log.d("CopterClient", "vehicle nose UP");
                    if (calcAccStep != CalcAccStep.up) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.up;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                } else if (str.contains("vehicle on its BACK")) {
                    Log.d("CopterClient", "vehicle on its BACK");
                    if (calcAccStep != CalcAccStep.back) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.back;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                } else if (str.contains("Calibration successful")) {
                    Log.d("CopterClient", "Calibration successful");
                    if (calcAccStep != CalcAccStep.success) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.success;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                    // Only success clears the need-calibration flag; a failure leaves it as it
                    // was.
                    isNeedAccCalibration = false;
                    isCalcAccing = false;
                } else if (str.contains("Calibration FAILED")) {
                    Log.d("CopterClient", "Calibration FAILED");
                    if (calcAccStep != CalcAccStep.failure) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.failure;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                    isCalcAccing = false;
                }
            }
        }
    }

    private boolean isWritingBCCommonParam = false;
    private boolean isReadingBCCommonParam = false;
    private boolean isGimbalCalibrating = false; // 陀螺仪校准过程中
    private OnSdkCallback writeBCCommonParamCallback;
    /**
     * Write and read use different seq values, so their replies can be told apart by seq_info.
     */
    private byte writeBCCommonParamSeq = 70;
    private byte readBCCommonParamSeq = 80;
    private OnReadedListener gimbalGyroInitialedListener;

}
