package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

/**
 * This class uploads files through an ack-driven step machine and timed 125-byte packet sends, and
 * holds shared RC channel state.
 */
@SuppressLint("DefaultLocale")
public class CopterClient {
    private boolean isCopterWriteConnected = false;
    private boolean isReceivedAck = false;
    private int lastFirmwareAck = -1;

    private long lastAckTime = 0;
    private byte[] firmwareData;
    private FileType fileType;
    private OnUploadListener uploadListener;
    private int packetCount = 0;
    /**
     * The handshake starts here. The first result-0 ack moves it to tellcopter1.
     */
    private WriteStep step = WriteStep.tellcopter5;
    private boolean isFailure = false;
    /**
     * The defaults describe a window of 245 packets, numbered 0 to 244 inclusive.
     */
    int currentPacketCount = 245;
    int minPacket = 0;
    int maxPacket = 244;
    private Timer tellCopterTimer;
    private Timer sendTimer;
    private Timer takeOffTimer;
    private TimerTask tellCopterTimeTask;
    private TimerTask sendTimerTask;
    private TimerTask takeOffTimerTask;
    /**
     * 1500 is the centre of the usual 1000–2000 RC pulse range. These values are shared across all
     * instances.
     */
    public static short ch1out = 1500,ch2out = 1500,ch3out = 0,ch4out = 1500;
    public static short ch3in ;
    public static FlightMode mode;
    private static boolean armed = false;
    public static float alt = 0.0F;
    private boolean isBufferMode = false;
    private boolean isUploading = false;
    /**
     * -1 means no packet has been sent yet. Buffer mode compares against it to detect a repeat.
     */
    private int lastSeq = -1;

    public TestLog testLog = new TestLog() {
        @Override
        public void onPrint(String s) {
            Log.d("CopterClient", s);
        }
    };

    public enum UploadErrorType {
        DISCONNECTED,
        TIMEOUT,
        FAILED
    }

    public enum FileType {
        unUse,
        firmware,
        bootload,
        gimbal,
        paramList,
        unUse2,
        battery
    }

    enum WriteCommand {
        tellcopter0,
        tellcopter1,
        tellcopter2,
        tellcopter3,
        tellcopter4,
        tellcopter5,
        tellcopter6,
        fileTransMode,
        checkSeatsInfo,
        socketInfo,
        checkSocketInfo
    }

    enum WriteStep {
        tellcopter5,
        tellcopter6,
        transmode,
        tellcopter1,
        socketInfo,
        startSend,
        tellcopter4,
        tellcopter2,
        tellcopter3,
        done,
        specialSend,
        checkSeats,
        checkSocketInfo
    }

    private void dealFirmwareAck(msg_command_ack msgCommandAck) {
        testLog.onPrint("command " + msgCommandAck.command + " result " + msgCommandAck.result);
        // Acks are dropped when no upload is running or one has already failed. Buffer mode is
        // handled entirely by dealFirmwareAck1.
        if (!isUploading) {
            return;
        }

        if (isFailure) {
            testLog.onPrint("已经失败，不再处理新请求");
            return;
        }
        if (isBufferMode) {
            dealFirmwareAck1(msgCommandAck);
            return;
        }

        if (msgCommandAck.command == 23) {
            if (msgCommandAck.result == 0) {
                // This latch lets only the first result-0 ack advance a step. Branches that send a
                // new request clear it again. After tellcopter1 it stays set while data streams.
                if (!isReceivedAck) {
                    isReceivedAck = true;
                    cancelRomUpdate();
                    if (step == WriteStep.tellcopter5) {
                        step = WriteStep.tellcopter1;
                        isReceivedAck = false;
                        tellcopter(WriteCommand.tellcopter1, fileType);
                    } else if (step == WriteStep.tellcopter1) {
                        step = WriteStep.startSend;
                        startSend(-1);
                    } else if (step == WriteStep.tellcopter4) {
                        step = WriteStep.tellcopter2;
                        isReceivedAck = false;
                        tellcopter(WriteCommand.tellcopter2, fileType);
                    } else if (step == WriteStep.tellcopter2) {
                        isUploading = false;
                        uploadListener.onSuccess();
                    }
                }
            } else if (msgCommandAck.result == 4) {
                // Result 4 only counts as a failure during tellcopter4. In other steps it is
                // ignored.
                if (step == WriteStep.tellcopter4) {
                    step = WriteStep.done;
                    isFailure = true;
                    cancelRomUpdate();
                    isUploading = false;
                    uploadListener.onFailure(UploadErrorType.FAILED);
                    testLog.onPrint("上传失败");
                    return;
                }
            }
        }

        // A result of 23 carries the acknowledged packet sequence in the command field
        if (msgCommandAck.result == 23) {
            isReceivedAck = true;
            cancelRomUpdate();
            int packetSeq = msgCommandAck.command;
            // An ack for packetCount - 1 ends the data phase and starts the tellcopter4 step. Any
            // earlier sequence resends from the packet after it.
            if (packetSeq == packetCount - 1) {
                isReceivedAck = false;
                step = WriteStep.tellcopter4;
                tellcopter(WriteCommand.tellcopter4, fileType);
            } else {
                startSendSinglePacket(msgCommandAck.command);
            }
        }
        if (msgCommandAck.result == 131) {
            testLog.onPrint("收到回复 " + msgCommandAck.command);
            // The same sequence acked again within 3000 ms is treated as a duplicate and does not
            // restart sending.
            if (msgCommandAck.command == lastFirmwareAck && System.currentTimeMillis() - lastAckTime < 3000) {
                testLog.onPrint("收到相同回复 " + msgCommandAck.command + ",直接返回");
                return;
            }
            cancelRomUpdate();
            // A difference of exactly 1 means acks are arriving in order, so fast streaming
            // resumes after the acked packet. Any gap or step back falls back to repeating the
            // single next packet. Because lastFirmwareAck starts at -1, an ack for packet 0 counts
            // as in order.
            if (msgCommandAck.command - lastFirmwareAck == 1) {
                testLog.onPrint("收到下一个包的回复 " + msgCommandAck.command + ",开始快速写入");
                startSend(msgCommandAck.command);
            } else {
                startSendSinglePacket(msgCommandAck.command);
            }
            lastFirmwareAck = msgCommandAck.command;
            lastAckTime = System.currentTimeMillis();

        }
    }

    private void cancelTellCopterTask() {
        // A cancelled Timer cannot be reused, so the field is nulled to let the next schedule
        // create a new one.
        if (tellCopterTimer != null) {
            tellCopterTimer.cancel();
            tellCopterTimer = null;
        }
        if (tellCopterTimeTask != null) {
            tellCopterTimeTask.cancel();
            tellCopterTimeTask = null;
        }
    }

    /**
     * This stops both the handshake retry timer and the packet sender. Ack handling calls it
     * before acting so that only one sender runs.
     */
    public void cancelRomUpdate() {
        cancelTellCopterTask();
        cancelSendTimer();
    }

    private void startSend(int startPos) {
        // Nothing new is scheduled while a timer exists. Callers run cancelRomUpdate first so a
        // fresh task and Timer are created, because a TimerTask can be scheduled only once.
        if (sendTimerTask == null) {
            sendTimerTask = new SendTimerTask(startPos);
        }
        if (sendTimer == null) {
            sendTimer = new Timer();
            // At 125 bytes every 53 ms this streams about 2358 bytes per second.
            int internal = 53;
            if (fileType == FileType.bootload) {
                internal = 53;
            }
            sendTimer.schedule(sendTimerTask, 0, internal);
        }

    }


    private void startSendSpecialPacket(int[] packetSeqs) {
        if (sendTimerTask == null) {
            sendTimerTask = new SpecialSendTimerTask(packetSeqs);
        }
        if (sendTimer == null) {
            sendTimer = new Timer();
            int internal = 53;
            if (fileType == FileType.bootload) {
                internal = 53;
            }
            sendTimer.schedule(sendTimerTask, 0, internal);
        }

    }


    private class SendTimerTask extends TimerTask {

        public SendTimerTask(int startPos) {
            currentSeq = startPos;
        }

        @Override
        public void run() {
            // This is a pre-increment, so startPos is the last acknowledged sequence. Passing -1
            // starts at packet 0.
            currentSeq++;
            if (sendPacket(currentSeq)) {
                cancelSendTimer();
            }
        }
    }

    private class SpecialSendTimerTask extends TimerTask {
        private int[] packetSeqs;

        public SpecialSendTimerTask(int[] packetSeq) {
            this.packetSeqs = packetSeq;
        }

        private int seq;

        @Override
        public void run() {
            // packetSeqs must be non-empty. Once the list is used up, the last entry is resent on
            // every tick until the timer is cancelled.
            if (seq < packetSeqs.length) {
                sendPacket(packetSeqs[seq++]);
            } else {
                sendPacket(packetSeqs[packetSeqs.length - 1]);
            }
        }
    }

    private void startSendSinglePacket(short packetId) {
        if (sendTimerTask == null) {
            sendTimerTask = new SingleSendTimerTask(packetId);
        }
        if (sendTimer == null) {
            sendTimer = new Timer();
            int internal = 159;
            if (fileType == FileType.bootload) {
                internal = 159;
            }
            sendTimer.schedule(sendTimerTask, 0, internal);
        }

    }

    private class SingleSendTimerTask extends TimerTask {

        private short startPos;

        private int count = 40;

        public SingleSendTimerTask(short startPos) {
            this.startPos = startPos;
        }

        @Override
        public void run() {
            // The pre-decrement allows 39 sends. The 40th tick, about 39 × 159 = 6201 ms after the
            // first, fails the upload with TIMEOUT.
            if (--count > 0) {
                // Every tick resends startPos + 1, the packet after the acknowledged one, until an
                // ack cancels the timer.
                currentSeq = startPos;
                currentSeq++;
                sendPacket(currentSeq);
            } else {
                testLog.onPrint("发送单个包超时，上传失败");
                isFailure = true;
                cancelRomUpdate();
                isUploading = false;
                uploadListener.onFailure(UploadErrorType.TIMEOUT);
            }
        }
    }

    private void cancelSendTimer() {
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
        if (sendTimerTask != null) {
            sendTimerTask.cancel();
            sendTimerTask = null;
        }
    }

    // Sends the 125-byte chunk at the given sequence; returns true when sending should stop
    private boolean sendPacket(int seq) {
        if (isBufferMode) {
            // This runs before the connection check. Going past maxPacket, or repeating the last
            // sent sequence, ends the burst and asks for seats info.
            if (seq > maxPacket || seq == lastSeq) {
                step = WriteStep.checkSeats;
                tellcopter(WriteCommand.checkSeatsInfo, fileType);
                return true;
            }
        }
        // A disconnect is reported as TIMEOUT, and all timers are stopped.
        if (!isCopterWriteConnected || !isConnected()) {
            testLog.onPrint("飞机断开");
            isFailure = true;
            cancelRomUpdate();
            isUploading = false;
            uploadListener.onFailure(UploadErrorType.TIMEOUT);
            return true;
        }
        if (isFailure) {
            cancelRomUpdate();
            return true;
        }
        // The byte offset is seq * 125. For a 1010-byte file, seq 7 sends bytes 875–999, seq 8
        // sends the last 10 bytes, and seq 9 gives a negative avaLength, which ends the transfer.
        int avaLength = firmwareData.length - seq * 125;
        if (avaLength > 0) {
            if (avaLength > 125) {
                avaLength = 125;
            } else {
                testLog.onPrint("最后长度：" + avaLength);
            }
            byte[] data = new byte[avaLength];
            System.arraycopy(firmwareData, seq * 125, data, 0, avaLength);
            lastSeq = seq;
            sendFirmwareData(seq, data);
            // Progress counts the bytes before this chunk, so it reaches the full length only in
            // the completion branch.
            uploadListener.onProgress(seq * 125, firmwareData.length);
        } else {
            testLog.onPrint("写入完成");

            uploadListener.onProgress(firmwareData.length, firmwareData.length);
            // This is cleared before tellcopter3 so the next result-0 ack is not swallowed by the
            // latch.
            isReceivedAck = false;
            step = WriteStep.tellcopter3;
            tellcopter(WriteCommand.tellcopter3, fileType);

            return true;
        }
        return false;
    }

    static short packetSeq = 0;

    public void sendFirmwareData(int seq, byte[] data) {
        // sendPacket chunks are at most 125 bytes, so they always pass this check. Longer arrays
        // are dropped without sending. seqnr is a short, so a seq above 32767 (about 4 MB at 125
        // bytes per packet) wraps negative.
        if (data.length < 127) {
            msg_encapsulated_data curData = new msg_encapsulated_data();
            curData.seqnr = (short) seq;
            curData.data = data;
            curData.length = data.length;

            byte[] sendData = createMessage(curData);
            sendBytesToComm(sendData);
            testLog.onPrint("写入：" + seq);
        }
    }

    public boolean fileTransMode(boolean bufferMode) {
        testLog.onPrint("FILE_TRANS_MODE : " + bufferMode);
        return doCommand(GhostCmd.FILE_TRANS_MODE, bufferMode ? 1 : 0, 0, 0, 0, 0, 0, 0);
    }

    public void socketInfo() {
        msg_socket_info Msg_id_socket_info = new msg_socket_info();
        Msg_id_socket_info.packet_count = currentPacketCount;
        Msg_id_socket_info.min_packet_num = (short) minPacket;
        Msg_id_socket_info.max_packet_num = (short) maxPacket;
        Msg_id_socket_info.last_max_seq = 0;
        Msg_id_socket_info.check_result = 0;
        sendBytesToComm(createMessage(Msg_id_socket_info));
        testLog.onPrint("发送SOCKET_INFO : packet_count=" + currentPacketCount + " ,min_packet=" + minPacket + " ,max_packet=" + maxPacket);
    }

    public void checkSocketInfo() {
        Log.d("===", "发送 check socket info");
        msg_socket_info Msg_id_socket_info = new msg_socket_info();
        Msg_id_socket_info.packet_count = 0;
        Msg_id_socket_info.min_packet_num = 0;
        Msg_id_socket_info.max_packet_num = 0;
        // Unlike socketInfo, the counts are zero and both flags are set to 1.
        Msg_id_socket_info.last_max_seq = 1;
        Msg_id_socket_info.check_result = 1;
        sendBytesToComm(createMessage(Msg_id_socket_info));
    }

    public void checkSeatsInfo() {
        Log.d("===", "check seats info");
        msg_seats_info Msg_id_seats_info = new msg_seats_info();
        Msg_id_seats_info.seats = new byte[32];
        Msg_id_seats_info.filled_seats = 0;
        sendBytesToComm(createMessage(Msg_id_seats_info));
    }

    private void pullToFarPlace(double lat, double lng, float alt, final OnWriteListener callback) {
        testLog.onPrint("开始执行拉远");
        callback.onProgress(0, 0);
        FlyTo(lat, lng, alt);
        testLog.onPrint("lat : " + lat + " lng :" + lng + " alt : " + alt);
    }

    private void pullToFarPlace2(final double lat, final double lng, final float alt, final OnWriteListener callback) {
        testLog.onPrint("开始执行拉远");
        startVideo(new OnWriteListener() {
            @Override
            public void onProgress(long current, long total) {
                testLog.onPrint("录像ack");
            }

            @Override
            public void onSuccess() {
                testLog.onPrint("录像开始成功");
                callback.onProgress(0, 0);
                FlyTo(lat, lng, alt);
                testLog.onPrint("lat : " + lat + " lng :" + lng + " alt : " + alt);
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        if (isTaskCompleted()) {
                            testLog.onPrint("指点完成");
                            timer.cancel();
                            cancel();
                            stopVideo(new OnWriteListener() {
                                @Override
                                public void onProgress(long current, long total) {
                                    testLog.onPrint("录像停止ack");
                                }

                                @Override
                                public void onSuccess() {
                                    testLog.onPrint("录像停止成功");
                                }

                                @Override
                                public void onFailure() {
                                    testLog.onPrint("录像停止失败");
                                }

                            });

                            setModeInter(FlightMode.RTL);
                            checkModeResult(FlightMode.RTL, new OnSdkCallback() {
                                @Override
                                public void onSuccess() {
                                    testLog.onPrint("返航模式切换成功");
                                    callback.onSuccess();
                                }

                                @Override
                                public void onFailure() {
                                    testLog.onPrint("返航模式切换失败");
                                    callback.onFailure();
                                }
                            });
                        }
                    }
                };
                // isTaskCompleted is polled every 70 ms. The outcome passed to the callback
                // follows the RTL mode check only.
                timer.schedule(task, 0, 70);
            }

            @Override
            public void onFailure() {
                testLog.onPrint("录像开始失败");
                callback.onFailure();
            }
        });
    }

    private void pullToFarPlace1(final float distance, final float targetDistance,
                                 final DistanceCallback distanceCallback, final OnWriteListener callback) {
        testLog.onPrint("开始执行拉远");


        // BigDecimal rounds the distance to one decimal, half up. For example, 12.25 becomes 12.3.
        final float orignDistance = new BigDecimal(distance).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        startVideo(new OnWriteListener() {
            @Override
            public void onProgress(long current, long total) {
                testLog.onPrint("录像ack");
            }

            @Override
            public void onSuccess() {
                testLog.onPrint("录像开始成功");
                callback.onProgress(0, 0);
                // Example: distance 20.0 at alt 10 gives 1500 + 2 × 200 = 1900. alt is read once
                // here. With alt 0 the quotient is infinite, and the narrowing cast yields -1.
                final short channel2 = (short) (1500 + (orignDistance / alt) * 200);
                ch1out = 1500;
                testLog.onPrint("distance : " + orignDistance + " alt : " + alt);
                ch3out = 1700;
                ch2out = channel2;
                ch4out = 1500;
                final long startTime = System.currentTimeMillis();
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // ch2out and ch3out are public statics, so they are rewritten on every 70
                        // ms tick in case other code changes them.
                        ch3out = 1700;
                        ch2out = channel2;
                        testLog.onPrint("ch2out : " + ch2out + " ch3out : " + ch3out);
                        // -1 from the distance source stops the loop. Recording, channel outputs
                        // and the callback are left as they are.
                        if (distanceCallback.getDistance() == -1) {
                            testLog.onPrint("退出avatar界面，停止");
                            timer.cancel();
                            cancel();
                        } else {
                            // After 18 s, roll and pitch are centred while ch3out stays at 1700,
                            // recording is stopped, and RTL is requested. The callback reports the
                            // RTL check, not the video stop.
                            if (System.currentTimeMillis() - startTime > 18000) {
                                testLog.onPrint("飞行时间超过18秒, 停止录像并返航");
                                timer.cancel();
                                cancel();
                                ch1out = 1500;
                                ch2out = 1500;
                                stopVideo(new OnWriteListener() {
                                    @Override
                                    public void onProgress(long current, long total) {
                                        testLog.onPrint("录像停止ack");
                                    }

                                    @Override
                                    public void onSuccess() {
                                        testLog.onPrint("录像停止成功");
                                    }

                                    @Override
                                    public void onFailure() {
                                        testLog.onPrint("录像停止失败");
                                    }

                                });

                                setModeInter(FlightMode.RTL);
                                checkModeResult(FlightMode.RTL, new OnSdkCallback() {
                                    @Override
                                    public void onSuccess() {
                                        testLog.onPrint("返航模式切换成功");
                                        callback.onSuccess();
                                    }

                                    @Override
                                    public void onFailure() {
                                        testLog.onPrint("返航模式切换失败");
                                        callback.onFailure();
                                    }
                                });
                            }
                        }
                    }
                };
                timer.schedule(task, 0, 70);
            }

            @Override
            public void onFailure() {
                testLog.onPrint("录像开始失败");
                callback.onFailure();
            }

        });
    }

    public interface DistanceCallback {
        float getDistance();
    }

    private OnSdkCallback doArmCallback;

    public void doARM(boolean armit, OnSdkCallback callback) {
        if (armit) {
            if (armed) {
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                ch1out = 1500;
                ch2out = 1500;
                ch3out = 1100;
                ch4out = 1500;
                doArmCallback = callback;
                // The arm command is sent only when throttle input already reads 1100 and the mode
                // is ALT_HOLD. Otherwise the mode or channels are set first, and doArmCallback is
                // kept for later.
                if (ch3in == 1100) {
                    if (mode == FlightMode.ALT_HOLD) {
                        doCommand(GhostCmd.COMPONENT_ARM_DISARM, 1, 0, 0, 0, 0, 0, 0);
                        if (doArmCallback != null) {
                            checkArmResult(true, doArmCallback);
                        }
                    } else {
                        setModeInter(FlightMode.ALT_HOLD, true);
                    }
                } else {
                    SetChannelTimes(1500, 1500, 1100, 1500, true, null);
                }
            }
        } else {
            // Disarm is sent without a state check. With a null callback, no result polling is
            // done.
            doCommand(GhostCmd.COMPONENT_ARM_DISARM, 0, 0, 0, 0, 0, 0, 0);
            if (callback != null) {
                checkArmResult(false, callback);
            }
        }
    }

    private void checkArmResult(final boolean armit, final OnSdkCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // This polls up to 30 × 200 ms, about 6 s. onPostExecute delivers the result on
                // the main thread. An interrupt ends polling early and reports the current state.
                for (int i = 0; i < 30; i++) {
                    try {
                        Thread.sleep(200);
                        if (armed == armit) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                return armed == armit;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private void checkModeResult(final FlightMode targetMode, final OnSdkCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // This uses the same 6 s polling as checkArmResult, but compares the shared mode
                // field.
                for (int i = 0; i < 30; i++) {
                    try {
                        Thread.sleep(200);
                        if (mode == targetMode) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                return mode == targetMode;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private void cancelTakeoffTask() {
        testLog.onPrint("cancelTakeoffTask");
        if (takeOffTimerTask != null) {
            takeOffTimerTask.cancel();
            takeOffTimerTask = null;
        }
        if (takeOffTimer != null) {
            takeOffTimer.cancel();
            takeOffTimer = null;
        }
    }

}
