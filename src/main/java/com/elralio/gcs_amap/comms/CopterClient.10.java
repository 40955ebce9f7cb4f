package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.util.Log;

import com.elralio.gcs_amap.comms.ballcam.BallCamParam;
import com.elralio.gcs_amap.comms.ballcam.BallCamParamTransfer;
import com.elralio.gcs_amap.comms.ballcam.BallCamVersion;
import com.elralio.gcs_amap.comms.ballcam.PhotoQuality;
import com.elralio.gcs_amap.comms.ballcam.PhotoResolution;
import com.elralio.gcs_amap.comms.ballcam.SdCardCapacity;
import com.elralio.gcs_amap.comms.ballcam.SetISO;
import com.elralio.gcs_amap.comms.ballcam.VideoQuality;
import com.elralio.gcs_amap.comms.ballcam.VideoResolution;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressLint("DefaultLocale")
public class CopterClient {
    static long Rc = 6378137;//赤道半径(单位m)
    static long Rj = 6356725;//极半径(单位m)

    private boolean alreadySetTime = false;
    private int setTimeCountOut = 8;
    private Map<BallCamParam, BallCamParamTransfer> ballcamParams;

    /**
     * The Ballcam scheduled future.
     */
    private ScheduledFuture commonBallcamScheduledFuture;
    /**
     * The Is performing ball cam command.
     */
    private boolean isPerformingBallCamCommand = false;
    private boolean pauseGetCameraStatus = false;
    /**
     * The Is requesting start video.
     */

    private boolean isRequestingStartVideo = false;
    /**
     * The Is requesting stop video.
     */
    private boolean isRequestingStopVideo = false;
    /**
     * The Test log.
     */
    public TestLog testLog = new TestLog() {

        @Override
        public void onPrint(String content) {
            Log.d("CopterClient", content);
        }
    };


    private boolean isWritingBallParam = false;
    private boolean isReadBallParamParam = false;
    private List<BallCamParamTransfer> needReadBallcamParams = new ArrayList<BallCamParamTransfer>();
    private int indexOfReadBallcamParam = 0;
    /**
     * The Timer.
     */
    private Timer readBallCamParamTimer;
    /**
     * The Timer task.
     */
    private TimerTask readBallCamParamTimerTask;
    /**
     * The Already init ballcam params.
     */
    private boolean alreadyInitBallcamParams = true;
    /**
     * The Is ballcam initialed.
     */
    private boolean isBallcamInitialed = false;
    /**
     * The Ballcam seq.
     */
    private byte ballcamSeq = 1;

    private OnReadedListener ballCamVersionReadedListener;
    /**
     * The Current ball cam param transfer.
     */
    private BallCamParamTransfer currentBallCamParamTransfer;
    /**
     * The Common ballcam command count out.
     */
    private int commonBallcamCommandCountOut = 20;
    private ScheduledFuture getBallcamStatusFuture;

    /**
     * 根据枚举得到模式
     *
     * @param modein 模式枚举
     * @return string string
     */
    public static String GetModeStr(FlightMode modein) {
        String msg = "";
        switch (modein) {


            case NORMAL:
                msg = "";
                break;
            case ACRO:
                msg = "";
                break;
            case ALT_HOLD:
                msg = "";
                break;
            case AUTO:
                msg = "";
                break;
            case GUIDED:
                msg = "";
                break;
            case LOITER:
                msg = "";
                break;
            case RTL:
                msg = "";
                break;
            case CIRCLE:
                msg = "";
                break;
            case POSITION:
                msg = "";
                break;
            case LAND:
                msg = "";
                break;
            case OF_LOITER:
                msg = "";
                break;
            case TOY:
                msg = "";
                break;


            default:
                msg = "";
                break;
        }
        return msg;
    }

    /**
     * Gets ac2modes.
     *
     * @param flightmode the flightmode
     * @return the ac2modes
     */
    public static FlightMode get_ac2modes(int flightmode) {
        for (FlightMode flightMode : FlightMode.values()) {
            if (flightMode.getValue() == flightmode)
                return flightMode;
        }
        return null;

    }

    /**
     * 解析坐标系
     *
     * @param coordinate 坐标系枚举值
     * @return the matching frame, or null
     */
    protected static GhostFrame get_MAV_FRAME(int coordinate) {
        for (GhostFrame mavFrame : GhostFrame.values()) {
            if (mavFrame.getValue() == coordinate)
                return mavFrame;
        }
        return null;

    }


    private void initBallcamParams() {
        testLog.onPrint("");
        pauseGetCameraStatus = true;
        alreadyInitBallcamParams = true;
        needReadBallcamParams = Arrays.asList(new PhotoQuality(), new PhotoResolution(), new SetISO(), new VideoQuality(), new VideoResolution(), new BallCamVersion(), new SdCardCapacity());
        if (getGimbalVersion() != null) {
            indexOfReadBallcamParam = 0;
            readNextBallcamParam();
        }
    }

    private void setBallcamDefaultParams() {
        Map<BallCamParam, BallCamParamTransfer> params = new HashMap<BallCamParam, BallCamParamTransfer>(5);
        params.put(BallCamParam.PhotoQuality, new PhotoQuality(PhotoQuality.Value.high));
        params.put(BallCamParam.PhotoResolution, new PhotoResolution(PhotoResolution.Value.R12M));
        params.put(BallCamParam.SetISO, new SetISO(SetISO.Value.ISO_100));
        params.put(BallCamParam.VideoQuality, new VideoQuality(VideoQuality.Value.high));
        params.put(BallCamParam.VideoResolution, new VideoResolution(VideoResolution.Value.Q4K2KP24));
        params.put(BallCamParam.BallcamVersion, new BallCamVersion());
        params.put(BallCamParam.SdCardCapacity, new SdCardCapacity());
        ballcamParams = params;
    }

    private void cancelReadBallcamParamTimer() {
        if (readBallCamParamTimer != null) {
            readBallCamParamTimer.cancel();
            readBallCamParamTimer = null;
        }

        if (readBallCamParamTimerTask != null) {
            readBallCamParamTimerTask.cancel();
            readBallCamParamTimerTask = null;
        }
    }

    private void readNextBallcamParam() {

        isReadBallParamParam = true;
        cancelReadBallcamParamTimer();
        if (indexOfReadBallcamParam < needReadBallcamParams.size()) {
            final msg_ballcam_cmd cmd = needReadBallcamParams.get(indexOfReadBallcamParam).createReadPacket(ballcamSeq);
            testLog.onPrint("" + needReadBallcamParams.get(indexOfReadBallcamParam).getRelativeEnum());
            final byte[] data = createMessage(cmd);
            readBallCamParamTimer = new Timer();
            readBallCamParamTimerTask = new TimerTask() {
                private int count = 10;

                @Override
                public void run() {

                    // resend the read request up to 10 times, then skip to the next parameter
                    if (count-- > 0) {
                        testLog.onPrint("" + cmd.toString());
                        sendString(data);
                    } else {
                        indexOfReadBallcamParam++;
                        ballcamSeq++;
                        isReadBallParamParam = false;
                        readNextBallcamParam();
                    }
                }
            };

            readBallCamParamTimer.schedule(readBallCamParamTimerTask, 0, 200);
        } else {
            isReadBallParamParam = false;
            testLog.onPrint("所有球机参数都获取完成");
            if (isSupportHeartbeat()) {
                ThreadHelper.removeScheduledThread(getBallcamStatusFuture);
            }


            if (((BallCamVersion) getBallcamParam(BallCamParam.BallcamVersion)).getValue() > 1.8f)
                startSetTimeTask();
            else
                startGetGimbalGyroInitialStatus();

        }

    }

    private void startSetTimeTask() {
        setTimeCountOut = 4;
        alreadySetTime = false;
        new Thread(new Runnable() {
            public void run() {
                while (!alreadySetTime && --setTimeCountOut > 0) {
                    try {
                        setTime(null);
                        Thread.sleep(1000);
                        getTime(null);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!alreadySetTime) {
                    alreadySetTime = true;
                    startGetGimbalGyroInitialStatus();
                }

            }
        }).start();
    }


    /**
     * Gets ballcam param.
     *
     * @param ballCamParam the ball cam param
     * @return the ballcam param
     */
    public BallCamParamTransfer getBallcamParam(BallCamParam ballCamParam) {
        return ballcamParams.get(ballCamParam);
    }

    /**
     * Is ballcam initialed.
     *
     * @return the boolean
     */
    public boolean isBallcamInitialed() {
        return isBallcamInitialed;
    }


    private void dealBallcamParamReadResult(ballcam_trans_rpy_t ballcam_trans_rpy) {
        testLog.onPrint(ballcam_trans_rpy.toString());
        if (ballcam_trans_rpy.len == 0 || ballcam_trans_rpy.id == 0)
            return;
        if (ballcam_trans_rpy.data[1] == (byte) 0xC1 && isBallcamInitialed) {
            parseBallcamHeartbeat(ballcam_trans_rpy);
            return;
        }

        if (ballcam_trans_rpy.data[1] == (byte) 0xC1 || ballcam_trans_rpy.seq != ballcamSeq) {
            return;
        }
        if (ballcam_trans_rpy.data[0] == (byte) 0x90 || ballcam_trans_rpy.data[1] == 0x22) {
            testLog.onPrint("dealBallcamParamReadResult 1");
            if (isReadBallParamParam) {
                isReadBallParamParam = false;
                testLog.onPrint("dealBallcamParamReadResult 2");

                dealReadBallCamParamResult(ballcam_trans_rpy);
            } else if (isWritingBallParam) {
                isWritingBallParam = false;
                testLog.onPrint("dealBallcamParamReadResult 3");
                dealWriteBallCamParamResult();

            }
        }
        if (isPerformingBallCamCommand) {
            isPerformingBallCamCommand = false;
            testLog.onPrint("dealBallcamParamReadResult 4");
            dealBallCamCommand(ballcam_trans_rpy);
        }
    }

    private void dealReadBallCamParamResult(ballcam_trans_rpy_t ballcam_trans_rpy) {
        cancelReadBallcamParamTimer();
        if (indexOfReadBallcamParam < needReadBallcamParams.size()) {
            BallCamParamTransfer newTransfer = needReadBallcamParams.get(indexOfReadBallcamParam);
            newTransfer.parsePacket(ballcam_trans_rpy);
            testLog.onPrint("保存到参数列表" + newTransfer.getValue());
            ballcamParams.put(newTransfer.getRelativeEnum(), newTransfer);

            if (ballCamVersionReadedListener != null && (
                    (newTransfer.getRelativeEnum() == BallCamParam.BallcamVersion && ((BallCamVersion) newTransfer).getValue() < 2)


                            || newTransfer.getRelativeEnum() == BallCamParam.SdCardCapacity)) {
                ballCamVersionReadedListener.onReaded();
                testLog.onPrint("所有球机参数都获取完成");


                indexOfReadBallcamParam += 10;
                if (isSupportHeartbeat()) {
                    ThreadHelper.removeScheduledThread(getBallcamStatusFuture);
                }
                if (((BallCamVersion) getBallcamParam(BallCamParam.BallcamVersion)).getValue() > 1.8f)
                    startSetTimeTask();
                else
                    startGetGimbalGyroInitialStatus();

            } else {
                indexOfReadBallcamParam += 1;
                ballcamSeq += 1;
                readNextBallcamParam();
            }
        }
    }

    private void dealBallCamCommand(final ballcam_trans_rpy_t ballcam_trans_rpy) {

        if (commonBallcamScheduledFuture != null) {
            ThreadHelper.removeScheduledThread(commonBallcamScheduledFuture);
            commonBallcamScheduledFuture = null;
        }
        if (ballcam_trans_rpy.data[1] == 0x22) {

            testLog.onPrint("dealBallCamCommand 1");
            long totalCap = Global.bytesToInt64H2L(ballcam_trans_rpy.data, 5);
            long currentCap = Global.bytesToInt64H2L(ballcam_trans_rpy.data, 13);
            SdCardCapacity sdCardCapacity = new SdCardCapacity();
            sdCardCapacity.value = currentCap + "/" + totalCap;
            ballcamParams.put(BallCamParam.SdCardCapacity, sdCardCapacity);
            if (cameraListener != null) cameraListener.onProgress(currentCap, totalCap);
        } else if (ballcam_trans_rpy.data[1] == (byte) 0xC4 || ballcam_trans_rpy.data[1] == 0x07) {
            testLog.onPrint("dealBallCamCommand 2");
            if (cameraListener != null) cameraListener.onSuccess();
        } else if (ballcam_trans_rpy.data[1] == 0x23) {
            testLog.onPrint("dealBallCamCommand 4");
            String version = "" + (char) ballcam_trans_rpy.data[4] + (char) ballcam_trans_rpy.data[5] + "." + (char) ballcam_trans_rpy.data[6] + (char) ballcam_trans_rpy.data[7];
            BallCamVersion ballCamVersion = new BallCamVersion();
            ballCamVersion.value = Float.valueOf(version);
            ballcamParams.put(BallCamParam.BallcamVersion, ballCamVersion);
            if (cameraListener != null) cameraListener.onSuccess();
        } else if (ballcam_trans_rpy.data[1] == 0x01 || ballcam_trans_rpy.data[1] == 0x02 || ballcam_trans_rpy.data[1] == 0x0B || ballcam_trans_rpy.data[1] == (byte) 0xC2) {
            testLog.onPrint("dealBallCamCommand 3");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (ballcam_trans_rpy.data[3] == 0 || ballcam_trans_rpy.data[1] == (byte) 0xC2) {
                        if (ballcam_trans_rpy.data[1] == 0x01 || ballcam_trans_rpy.data[1] == 0x02) {
                            try {
                                Thread.sleep(1200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        sendHandlerMessage(26);
                    } else {
                        sendHandlerMessage(27);
                    }
                    isRequestingStartVideo = false;
                    isRequestingStopVideo = false;
                }
            }).start();

        }
    }

    private void dealWriteBallCamParamResult() {
        testLog.onPrint("");

        cancelBallcamWriteTimer();
        if (currentBallCamParamTransfer != null) {
            ballcamParams.put(currentBallCamParamTransfer.getRelativeEnum(), currentBallCamParamTransfer);
        }
        sendHandlerMessage(24);
    }


    /**
     * Gets ballcam sd card capacity.
     *
     * @param interfaceListener the interface listener
     */
    public void getBallcamSdCardCapacity(OnWriteListener interfaceListener) {
        performCommonBallcamCommand(new byte[]{}, interfaceListener);
    }

    /**
     * Format ballcam sd card.
     *
     * @param interfaceListener the interface listener
     */
    public void formatBallcamSdCard(OnWriteListener interfaceListener) {
        performCommonBallcamCommand(new byte[]{}, interfaceListener);
    }

    /**
     * Gets ball cam version async.
     *
     * @param interfaceListener the interface listener
     */
    public void getBallCamVersionAsync(OnWriteListener interfaceListener) {
        performCommonBallcamCommand(new byte[]{}, interfaceListener);
    }

    private void performCommonBallcamCommand(byte[] data, final OnWriteListener interfaceListener) {
        if (!isBallcamInitialed) {
            if (interfaceListener != null) interfaceListener.onFailure();
        } else {
            this.cameraListener = interfaceListener;
            commonBallcamCommandCountOut = 20;
            isPerformingBallCamCommand = true;
            final msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
            ballcam_cmd.seq_info = ++ballcamSeq;
            ballcam_cmd.cmd = 82;
            ballcam_cmd.data = data;
            ballcam_cmd.len = ballcam_cmd.data.length;
            final byte[] msg = createMessage(ballcam_cmd);
            if (commonBallcamScheduledFuture != null) {
                ThreadHelper.removeScheduledThread(commonBallcamScheduledFuture);
                commonBallcamScheduledFuture = null;
            }
            commonBallcamScheduledFuture = ThreadHelper.addScheduledThread(new Runnable() {
                public void run() {
                    // resend until a reply arrives or the retry count runs out
                    if (commonBallcamCommandCountOut-- > 0) {
                        sendString(msg);
                    } else {
                        testLog.onPrint("removeScheduledThread commonBallcamScheduledFuture");
                        isPerformingBallCamCommand = false;
                        isRequestingStartVideo = false;
                        isRequestingStopVideo = false;
                        ThreadHelper.removeScheduledThread(commonBallcamScheduledFuture);
                        sendHandlerMessage(32);
                    }

                }
            }, 0, 300, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * The interface Sdcard status changed listener.
     */
    public interface OnSdcardStatusChangedListener {
        /**
         * On changed.
         *
         * @param hasSdCard the has sd card
         */
        public void onChanged(boolean hasSdCard);
    }

    private OnSdcardStatusChangedListener sdCardStatusChangedListener;

    /**
     * Sets on sd card status changed listener.
     *
     * @param sdCardStatusChangedListener the sd card status changed listener
     */
    public void setOnSdCardStatusChangedListener(OnSdcardStatusChangedListener sdCardStatusChangedListener) {
        this.sdCardStatusChangedListener = sdCardStatusChangedListener;
    }


    private OnWriteListener cameraListener;

    /**
     * 两个坐标之间的距离(单位m)
     *
     * @param pos1lat the pos 1 lat
     * @param pos1lng the pos 1 lng
     * @param pos2lat the pos 2 lat
     * @param pos2lng the pos 2 lng
     * @return the double
     */
    public static double CalcDistance(double pos1lat, double pos1lng, double pos2lat, double pos2lng) {
        double a, b;
        double A_Ec, A_Ed;
        double A_RadLo, A_RadLa;
        double B_RadLo, B_RadLa;
        double dLo, dLa;
        double dDis;

        double dJiao;
        double dJiaoOut;

        A_Ec = Rj + (Rc - Rj) * (90 - pos1lat) / 90;
        A_RadLo = Math.PI * pos1lng / 180;
        A_RadLa = Math.PI * pos1lat / 180;
        A_Ed = A_Ec * Math.cos(A_RadLa);

        B_RadLo = Math.PI * pos2lng / 180;
        B_RadLa = Math.PI * pos2lat / 180;

        a = (B_RadLo - A_RadLo) * A_Ed;
        b = (B_RadLa - A_RadLa) * A_Ec;
        dDis = Math.sqrt(a * a + b * b);

        dJiao = Math.atan(Math.abs(a / b)) * 180 / Math.PI;

        dLo = pos1lng - pos1lng;
        dLa = pos2lat - pos1lat;

        if (dLo > 0 && dLa <= 0) {
            dJiaoOut = dJiao;
            dJiaoOut = (90 - dJiao) + 90;
        } else if (dLo <= 0 && dLa < 0) {
            dJiaoOut = dJiao;
            dJiaoOut = dJiaoOut + 180;
        } else if (dLo < 0 && dLa >= 0) {
            dJiaoOut = dJiao;
            dJiaoOut = (90 - dJiaoOut) + 270;
        } else
            dJiaoOut = dJiao;

        return dDis;
    }

    /**
     * 从一个坐标指向另一个坐标与正北方向的夹角
     *
     * @param pos1lat the pos 1 lat
     * @param pos1lng the pos 1 lng
     * @param pos2lat the pos 2 lat
     * @param pos2lng the pos 2 lng
     * @return the double
     */
    public static double CalcAngle(double pos1lat, double pos1lng, double pos2lat, double pos2lng) {
        double a, b;
        double A_Ec, A_Ed;
        double A_RadLo, A_RadLa;
        double B_RadLo, B_RadLa;
        double dLo, dLa;

        double dJiao;
        double dJiaoOut;

        A_Ec = Rj + (Rc - Rj) * (90 - pos1lat) / 90;
        A_RadLo = Math.PI * pos1lng / 180;
        A_RadLa = Math.PI * pos1lat / 180;
        A_Ed = A_Ec * Math.cos(A_RadLa);

        B_RadLo = Math.PI * pos2lng / 180;
        B_RadLa = Math.PI * pos2lat / 180;

        a = (B_RadLo - A_RadLo) * A_Ed;
        b = (B_RadLa - A_RadLa) * A_Ec;

        dJiao = Math.atan(Math.abs(a / b)) * 180 / Math.PI;

        dLo = pos2lng - pos1lng;
        dLa = pos2lat - pos1lat;

        if (dLo > 0 && dLa <= 0) {
            dJiaoOut = dJiao;
            dJiaoOut = 180 - dJiaoOut;
        } else if (dLo <= 0 && dLa < 0) {
            dJiaoOut = dJiao;
            dJiaoOut = dJiaoOut + 180;
        } else if (dLo < 0 && dLa >= 0) {
            dJiaoOut = dJiao;
            dJiaoOut = (90 - dJiaoOut) + 270;
        } else
            dJiaoOut = dJiao;

        return dJiaoOut;
    }

    /**
     * 从一个坐标指向另一个坐标与正北方向的夹角(弧度)
     */
    public static double CalcAngleD(double pos1lat, double pos1lng, double pos2lat, double pos2lng) {
        double a, b;
        double A_Ec, A_Ed;
        double A_RadLo, A_RadLa;
        double B_RadLo, B_RadLa;
        double dLo, dLa;

        double dJiao;
        double dJiaoOut;

        A_Ec = Rj + (Rc - Rj) * (90 - pos1lat) / 90;
        A_RadLo = Math.PI * pos1lng / 180;
        A_RadLa = Math.PI * pos1lat / 180;
        A_Ed = A_Ec * Math.cos(A_RadLa);

        B_RadLo = Math.PI * pos2lng / 180;
        B_RadLa = Math.PI * pos2lat / 180;

        a = (B_RadLo - A_RadLo) * A_Ed;
        b = (B_RadLa - A_RadLa) * A_Ec;

        dJiao = Math.atan(Math.abs(a / b));

        dLo = pos2lng - pos1lng;
        dLa = pos2lat - pos1lat;

        if (dLo > 0 && dLa <= 0) {
            dJiaoOut = dJiao;
            dJiaoOut = Math.PI - dJiaoOut;
        } else if (dLo <= 0 && dLa < 0) {
            dJiaoOut = dJiao;
            dJiaoOut = dJiaoOut + Math.PI;
        } else if (dLo < 0 && dLa >= 0) {
            dJiaoOut = dJiao;
            dJiaoOut = (2 * Math.PI - dJiaoOut);
        } else
            dJiaoOut = dJiao;

        return dJiaoOut;
    }


}
