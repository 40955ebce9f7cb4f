package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressLint("DefaultLocale")
public class CopterClient {

    public TestLog testLog = new TestLog() {

        @Override
        public void onPrint(String log) {
            Log.d("CopterClient", log);
        }
    };
	
	private static int CURRENT_SYSID = 1000;
	private static int EHANGCOPTER_COMPONENT_ID = 0;
	public static float alt=0;
    public enum UploadErrorType{DISCONNECTED,TIMEOUT,FAILED};


    public interface OnUploadListener {
        void onProgress(long total, long current);

        void onSuccess();

        void onFailure(UploadErrorType type);

    }

    /**
     * The ordinals are sent as the file type parameter of the TELLCOPTER command. The constants
     * must keep their order, and that includes the unUse placeholders.
     */
    public enum FileType {
        unUse,
        firmware,
        bootload,
        gimbal,
        paramList,
        unUse2,
        battery
    }

    /**
     * The ordinals are sent as the command parameter of TELLCOPTER, so the order of these
     * constants must not change.
     */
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

	public void returnToPersonLocation(double lat, double lng) {

		msg_mission_item pointitem = new msg_mission_item();
		pointitem.target_system = CURRENT_SYSID;
		pointitem.target_component = EHANGCOPTER_COMPONENT_ID;

		pointitem.command = (short) GhostCmd.DO_SET_HOME.getValue();
		pointitem.current = 4;
		pointitem.autocontinue = 0;
		pointitem.frame = GhostFrame.GLOBAL_RELATIVE_ALT.getValue();

		pointitem.x = (float) lat;
		pointitem.y = (float) lng;
		pointitem.z = alt;
		pointitem.param1 = 1f;
		pointitem.param2 = 0f;
		pointitem.param3 = 0f;
		pointitem.param4 = 0f;
		pointitem.seq = 0;
		testLog.onPrint("返航到操作者位置"+pointitem.toString());
		sendString(createMessage(pointitem));
	}

    public void returnToPerson(double lat, double lng) {
        msg_rally_point Rally_point = new msg_rally_point();

        // Degrees are scaled by 10^7 into an int, so 22.5 becomes 225000000. The int range holds
        // values up to about 214.7 degrees.
        Rally_point.lat = (int) (lat*10000000);
        Rally_point.lng = (int) (lng*10000000);
        Rally_point.idx = 0;
        Rally_point.count = 1;

        sendBytesToComm(createMessage(Rally_point));
        testLog.onPrint("returnToPerson");
    }
    public void returnToPerson(double lat, double lng,int index,int totalCount) {
        msg_rally_point Rally_point = new msg_rally_point();

        Rally_point.lat = (int) (lat*10000000);
        Rally_point.lng = (int) (lng*10000000);
        Rally_point.idx = index;
        Rally_point.count = totalCount;

        sendBytesToComm(createMessage(Rally_point));
    }
	public void connect(String address) {
		connect(address, null);
	}

	public boolean isConnected() {
		return module != null && module.isConnected();
	}

	public void clearAllWayPoints(OnSdkCallback onSdkCallback) {
		clearAllWaypointsCallback = onSdkCallback;
		isClearingWaypoints = true;
		// Clear-all is sent at once and then every 200 ms until this future is cancelled.
		clearAllWayPointsRunnable=ThreadHelper.addScheduledThread(new Runnable() {

            @Override
            public void run() {
                try {
                    testLog.onPrint("清除航点");
                    // 清除航点
                    sendString(createMessage(new msg_mission_clear_all()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
	}
	
	public BluetoothDevice getRomoteDevice() {
		return module != null ? module.getRomoteDevice() : null;
	}


	protected void notifyDeviceDisconnected() {
		try {
			mMessenger.send(Message
					.obtain(null, 12));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	protected void notifyDeviceConnected() {
		try {
			mMessenger.send(Message
					.obtain(null, 11));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A RemoteException is only printed, and the caller is not told.
	 */
	private void sendHandlerMessage(int msg){
		try {
			mMessenger.send(Message.obtain(null, msg));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	private void sendHandlerMessage(Message msg){
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	

	public void disconnect() {
		if (receive != null) {
			receive.running = false;
			receive = null;
		}
		if (HeartTimer != null) {
			HeartTimer.cancel();
			HeartTimer = null;
		}
		if (module != null) {
			module.disconnect();
		}
		
		
		notifyDeviceDisconnected();
		
		// Reset so that a later connection runs its initialisation again.
		startedInit = false;
	}
	
	private Context activity;
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	private boolean startedInit = false;
	private ICommunicationModule module = null;
	private Timer HeartTimer;// 心跳
	private ScheduledFuture clearAllWayPointsRunnable;
	private OnSdkCallback clearAllWaypointsCallback;
	private int[] failedPakcetSeq;
	private FileType fileType;
	private byte[] firmwareData;
	private OnUploadListener uploadListener;
	
	private boolean isCopterWriteConnected = false;
	private boolean isNeedCheckHeartbeat = true;
	ReceiveThread receive = null;
	private boolean isClearingWaypoints = false;
	private boolean isReceivedAck = false;
	private boolean isStart = false;
	private int packetCount = 0;
	private WriteStep step = WriteStep.tellcopter5;
	private boolean isFailure = false;
	int currentPacketCount = 245;
	int minPacket = 0;
	int maxPacket = 244;
	boolean isSpecialSendMode = false;
	int currentSendSeq = 0;
	private boolean isBufferMode = false;
	private boolean isUploading = false;
	private long[] gimbalFileLength = new long[4];
	private int lastSeq = -1;

	public void uploadGimbalFile(boolean isBufferMode,File[] files,OnUploadListener listener){

		File cacheFile=new File(activity.getFilesDir(),"gimbalTemp");
		if(cacheFile.exists()){
			cacheFile.delete();
		}
		try {
			FileOutputStream fos=new FileOutputStream(cacheFile);
			// At most four files are allowed, because gimbalFileLength has four slots. Each slot
			// holds one file's length, in the order the files are joined into gimbalTemp.
			for(int i=0;i<files.length;i++){
				gimbalFileLength[i]=files[i].length();
				FileInputStream fin=new FileInputStream(files[i]);
				byte buff[]=new byte[4096];
				int length=0;
				while( (length=fin.read(buff))!=-1){
					fos.write(buff,0,length);
				}
				fin.close();
			}
			fos.close();
			uploadFile(isBufferMode,FileType.gimbal,cacheFile,listener);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void uploadGimbalFile(boolean isBufferMode,InputStream[] inputStreams,OnUploadListener listener){

		File cacheFile=new File(activity.getFilesDir(),"gimbalTemp");
		if(cacheFile.exists()){
			cacheFile.delete();
		}
		try {
			FileOutputStream fos=new FileOutputStream(cacheFile);
			for(int i=0;i<inputStreams.length;i++){
				// available() is taken as each stream's length, and these lengths are what
				// tellcopter6 sends.
				gimbalFileLength[i]=inputStreams[i].available();
				byte buff[]=new byte[4096];
				int length=0;
				while( (length=inputStreams[i].read(buff))!=-1){
					fos.write(buff,0,length);
				}
				inputStreams[i].close();
			}
			fos.close();
			uploadFile(isBufferMode,FileType.gimbal,cacheFile,listener);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void uploadFile(boolean isBufferMode,FileType fileType,File file, OnUploadListener onUploadListener) throws IOException{
		isUploading=true;
		// Copter data is stopped before the transfer starts, and every per-upload flag is reset so
		// a new upload does not inherit a previous failure or ack.
		stopCopterData();
		this.fileType = fileType;
		this.uploadListener = onUploadListener;
		// firmwareData must be loaded before tellcopter5, because its task derives the packet
		// count from the data length.
		copyFile2Memery(file);
		this.isStart=false;
		this.isBufferMode=isBufferMode;
		isReceivedAck = false;
		isFailure=false;
		this.step = WriteStep.tellcopter5;
		tellcopter(WriteCommand.tellcopter5, fileType);
	}

	public void uploadFile(boolean isBufferMode,FileType fileType, InputStream file, OnUploadListener onUploadListener) throws IOException{
		isUploading=true;
		stopCopterData();
		this.fileType = fileType;
		this.uploadListener = onUploadListener;
		copyFile2Memery(file);
		this.isStart=false;
		this.isBufferMode=isBufferMode;
		isReceivedAck = false;
		isFailure=false;
		this.step = WriteStep.tellcopter5;
		tellcopter(WriteCommand.tellcopter5, fileType);
	}

	private void copyFile2Memery(File file) throws IOException{
		FileInputStream fin=new FileInputStream(file);
		int lenght=fin.available();//文件长度
		firmwareData=new byte[lenght];
		fin.read(firmwareData);
		fin.close(); //将文件内容放到内存中
	}
	private void copyFile2Memery(InputStream inputStream) throws IOException{
		//文件长度
		int lenght=inputStream.available();
		firmwareData=new byte[lenght];
		inputStream.read(firmwareData);
		inputStream.close(); //将文件内容放到内存中
	}
	private void tellcopter(WriteCommand command, FileType fileType) {
		cancelRomUpdate();
		
		if (isCopterWriteConnected && isConnected()) {
			// The task captures the command of the call that created it. While this field stays
			// non-null, later calls reuse that task and its command.
			if (this.tellCopterTimeTask == null){
				this.tellCopterTimeTask = new TimerTask() {

					int count = 20;

					@Override
					public void run() {// 最多重发20次
						// count starts at 20, so the command is sent at most 20 times and the 21st
						// run reports TIMEOUT. If isFailure is set elsewhere, the task also stops
						// on its next run.
						if (isFailure || count-- <= 0) {
							testLog.onPrint("发送tellcopter超时，上传失败");
							isFailure = true;
							cancelRomUpdate();
							isUploading=false;
							uploadListener.onFailure(UploadErrorType.TIMEOUT);
							return;
						}

						switch (command) {
						case fileTransMode:
							testLog.onPrint("buffer缓存方式发送");
							fileTransMode(true);
							break;
						case checkSeatsInfo:
							checkSeatsInfo();
							break;
						case checkSocketInfo:
							checkSocketInfo();
							break;
						case socketInfo:
							socketInfo();
							break;
						default:
							if (command == WriteCommand.tellcopter5) {
								// Each packet carries 125 bytes and the count is rounded up. 1000
								// bytes give 8 packets and 1001 bytes give 9.
								packetCount = firmwareData.length / 125;
								if (firmwareData.length % 125 > 0)
									packetCount++;

								// The length is split at 65536. For 70000 bytes, l_length is 4464
								// and h_length is 1.
								int h_length = firmwareData.length / 0x10000;
								int l_length = firmwareData.length % 0x10000;
								testLog.onPrint("tellcopter : " + fileType.name() + " ," + command + (command == WriteCommand.tellcopter5 ? " packetCount : " + packetCount : ""));
								doCommand(GhostCmd.TELLCOPTER, fileType.ordinal(), command.ordinal(), packetCount, l_length, h_length, 0.0f, 0.0f);
							}else if(command == WriteCommand.tellcopter6){
								testLog.onPrint("tellcopter : " + fileType.name() + " ," + command + " ," +
                                    "lenght1= "+ gimbalFileLength[0]+" ,lenght2= "+ gimbalFileLength[1]+" ," +
                                        "lenght3= "+ gimbalFileLength[2]+" ,lenght4= "+ gimbalFileLength[3]);
                            doCommand(GhostCmd.TELLCOPTER, fileType.ordinal(), command.ordinal(), gimbalFileLength[0], gimbalFileLength[1], gimbalFileLength[2],gimbalFileLength[3], 0.0f);
                        } else {
                                testLog.onPrint("tellcopter : " + fileType.name() + " ," + command + (command == WriteCommand.tellcopter5 ? " packetCount : " + packetCount : ""));
                                doCommand(GhostCmd.TELLCOPTER, fileType.ordinal(), command.ordinal(), 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                            }
                            break;
				        }
			        }

		        };
			}
			
			int internal = 795;// 159*5;
			if (command == WriteCommand.tellcopter2) {
				// The compound assignment truncates 1192.5, so tellcopter2 repeats every 1192 ms
				// instead of every 795 ms.
				internal *= 1.5;
			}
			
			if (tellCopterTimer == null) {
				tellCopterTimer = new Timer();
				tellCopterTimer.schedule(tellCopterTimeTask, 0, internal);
			}
		} else {
			testLog.onPrint("飞机断开");
			cancelRomUpdate();
			// Losing the link at step tellcopter4 counts as success. At any other step it is a
			// DISCONNECTED failure.
			if (step == WriteStep.tellcopter4) {
				isUploading = false;
				uploadListener.onSuccess();
			} else {
				isFailure = true;
				isUploading = false;
				uploadListener.onFailure(UploadErrorType.DISCONNECTED);
			}
		}
	}

	// 每个字节的每一位代表一个包，位为0表示该包未收到
	private int[] getFailedPakcetSeq(msg_seats_info msgSeatsInfo) {
		// Returns null when every packet of the current round is filled.
		if (msgSeatsInfo.filled_seats != currentPacketCount) {
			int[] failedSeqs = new int[currentPacketCount - msgSeatsInfo.filled_seats];
			int seq = 0;
			for (int i = 0; i < msgSeatsInfo.seats.length; i++) {
				// A byte of 255 means all eight of its packets arrived, so it is skipped.
				if (msgSeatsInfo.seats[i] != 255) {
					for (int j = 0; j < 8; j++) {
						// Bit j of byte i stands for packet minPacket + i*8 + j, and a clear bit
						// means that packet was not received. With minPacket 245, a clear bit 3 in
						// byte 1 gives packet 256.
						if ((msgSeatsInfo.seats[i] & 1 << j) == 0) {
							failedSeqs[seq] = minPacket + j + i * 8;
							seq++;
							// The array is sized to the reported number of missing packets, so the
							// scan stops once it is full.
							if (seq >= failedSeqs.length) {
								return failedSeqs;
							}
						}
					}
				}
			}
		}
		return null;
	}

	private void dealSocketInfoAck(msg_socket_info msgSocketInfo) {
		testLog.onPrint("收到" + msgSocketInfo.toString());
		cancelRomUpdate();
		// These locals shadow the fields of the same names. Only this.maxPacket refers to the
		// current round.
		int packetCount = msgSocketInfo.packet_count;
		int maxPacket = msgSocketInfo.max_packet_num;
		int minPacket = msgSocketInfo.min_packet_num;
		if (step == WriteStep.checkSocketInfo) {
			// The round advances only when the reported upper bound matches the local one.
			// Otherwise the same round is announced again.
			if (this.maxPacket == maxPacket) {
				currentSendSeq++;
				testLog.onPrint("所有包发送成功，下一轮 currentSendSeq = " + currentSendSeq);
			} else {
				testLog.onPrint("所有包发送失败，重新发送 currentSendSeq = " + currentSendSeq);
			}
			calcCurrentPacketInfo(currentSendSeq);
			step = WriteStep.socketInfo;
			testLog.onPrint("socketinfo 0");
			tellcopter(WriteCommand.socketInfo, fileType);
		} else if (packetCount == maxPacket - minPacket + 1) {
			step = WriteStep.startSend;
			testLog.onPrint("开始依次发送 startPos = " + minPacket);
			startSend(minPacket - 1);
		} else if (failedPakcetSeq != null) {
			step = WriteStep.specialSend;
			testLog.onPrint("开始发送错误的包 failedPakcetSeq = " + Arrays.toString(failedPakcetSeq));
			startSendSpecialPacket(failedPakcetSeq);
		} else {
			isFailure = true;
			cancelRomUpdate();
			isUploading = false;
			uploadListener.onFailure(UploadErrorType.FAILED);
		}
	}

	private void dealSeatsInfoAck(msg_seats_info msgSeatsInfo) {
		Log.d("===", "收到" + msgSeatsInfo.toString());
		cancelRomUpdate();
		if (msgSeatsInfo.filled_seats == 0) {
			testLog.onPrint("所有包都发送成功");
			// maxPacket equal to packetCount - 1 means this was the last round, so the upload
			// moves on to tellcopter2.
			if (maxPacket == packetCount - 1) {
				testLog.onPrint("发送完成,重命名文件");
				cancelRomUpdate();
				uploadListener.onProgress(firmwareData.length, firmwareData.length);
				isReceivedAck = false;
				step = WriteStep.tellcopter2;
				tellcopter(WriteCommand.tellcopter2, fileType);
				// 暂停心跳检测20秒
				new Thread(new Runnable() {
					@Override
					public void run() {
						isNeedCheckHeartbeat = false;
						try {
							Thread.sleep(20000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						isNeedCheckHeartbeat = true;
					}
				}).start();
			} else {
				step = WriteStep.socketInfo;
				// The round advances only when lastSeq has reached this round's first packet.
				if (lastSeq >= minPacket) {
					currentSendSeq++;
				}
				calcCurrentPacketInfo(currentSendSeq);
				isSpecialSendMode = false;
				tellcopter(WriteCommand.socketInfo, fileType);
			}
		} else if (msgSeatsInfo.filled_seats == currentPacketCount) {
			testLog.onPrint("所有包都发送成功");
			step = WriteStep.socketInfo;
			currentSendSeq++;
			calcCurrentPacketInfo(currentSendSeq);
			isSpecialSendMode = false;
			// Resetting lastSeq to -1 stops a later zero filled_seats report from advancing the
			// round through that test.
			lastSeq = -1;
			tellcopter(WriteCommand.socketInfo, fileType);
		} else {
			int[] failedSeq = getFailedPakcetSeq(msgSeatsInfo);
			testLog.onPrint(Arrays.toString(failedSeq) + " 发送失败");
			failedPakcetSeq = failedSeq;
			step = WriteStep.specialSend;
			testLog.onPrint("开始发送错误的包 failedPakcetSeq = " + Arrays.toString(failedPakcetSeq));
			lastSeq = -1;
			startSendSpecialPacket(failedPakcetSeq);
		}
	}

	// 每轮最多245个包，计算当前轮的包数和包序号范围
	private boolean calcCurrentPacketInfo(int currentSendSeq) {
		// With packetCount 600, round 0 covers packets 0..244 and round 1 covers 245..489. Round 2
		// covers 490..599, which is 110 packets.
		if (packetCount > (currentSendSeq + 1) * 245) {
			currentPacketCount = 245;
			minPacket = currentSendSeq * 245;
			maxPacket = (currentSendSeq + 1) * 245 - 1;
		} else {
			currentPacketCount = packetCount - currentSendSeq * 245;
			minPacket = currentSendSeq * 245;
			maxPacket = packetCount - 1;
		}
		return true;
	}

	private void dealFirmwareAck1(msg_command_ack msgCommandAck) {
		testLog.onPrint("command " + (int) msgCommandAck.command + " result " + msgCommandAck.result);
		if (isFailure) {
			testLog.onPrint("已经失败，不再处理新请求");
		} else if (msgCommandAck.command == 23) {
			if (msgCommandAck.result == 0) {
				// isReceivedAck drops repeated acks for the same step. It is cleared before each
				// next command so that command's ack is accepted.
				if (!isReceivedAck) {
					isReceivedAck = true;
					cancelRomUpdate();
					if (step == WriteStep.tellcopter5) {
						// Gimbal uploads take an extra tellcopter6 step, which sends the four file
						// lengths before the transfer mode.
						if (fileType == FileType.gimbal) {
							step = WriteStep.tellcopter6;
							isReceivedAck = false;
							tellcopter(WriteCommand.tellcopter6, fileType);
						} else {
							step = WriteStep.transmode;
							isReceivedAck = false;
							tellcopter(WriteCommand.fileTransMode, fileType);
						}
					} else if (step == WriteStep.tellcopter6) {
						step = WriteStep.transmode;
						isReceivedAck = false;
						tellcopter(WriteCommand.fileTransMode, fileType);
					} else if (step == WriteStep.transmode) {
						step = WriteStep.startSend;
						startSend(-1);
					} else if (step == WriteStep.tellcopter2) {
						isUploading = false;
						uploadListener.onSuccess();
						if (fileType == FileType.gimbal) {
							startGetGimbalVersion();
						} else {
							List<CopterParams> readList = Arrays.asList(new CopterParams[]{CopterParams.BL_NUM,
									CopterParams.FIRMWARE_VERSION});
							readParameters(readList, null);
						}
					}
				}
			} else if (msgCommandAck.result == 4 && step == WriteStep.tellcopter2) {
				isUploading = false;
				uploadListener.onFailure(UploadErrorType.FAILED);
			}
		} else if (msgCommandAck.command == 24) {
			testLog.onPrint("收到回复 " + (int) msgCommandAck.command);
			if (msgCommandAck.result == 0 && !isReceivedAck) {
				isReceivedAck = true;
				cancelRomUpdate();
				step = WriteStep.socketInfo;
				// This ack starts the transfer at round 0.
				currentSendSeq = 0;
				calcCurrentPacketInfo(currentSendSeq);
				tellcopter(WriteCommand.socketInfo, fileType);
			}
		}
	}

    private TimerTask tellCopterTimeTask;
    private Timer tellCopterTimer;
}
