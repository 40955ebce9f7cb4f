/*
 * Declares the callbacks through which received data is delivered: heartbeat, battery, position,
 * attitude, HUD values, RC channels, waypoints, parameters, calibration data, timeouts, status
 * text, errors, and command and camera acknowledgements. Any implementor must provide every
 * method; SimpleDataReceiveEventImpl gives empty bodies for all of them.
 */
package com.elralio.gcs_amap.comms;

public interface DataReceiveEvent {

	// 心跳包信息更新
	void heartbeat(FlightMode acmode, boolean armstatus);

	// 电池信息更新
	void sysStatus(float voltage_battery,
				   int battery_remaining,
				   long sensors_health);

	// 位置信息更新
	void gpsStatus(double CopterLat, double CopterLng,
				   int GPS_Fix_Status, int satellites);

	// 姿态信息更新
	void attitude(float CopterRoll, float CopterPitch,
				  float CopterYaw);

	// 高度，空速等信息更新
	void hudInfo(float airspeed,
				 float groundspeed,
				 float alt,
				 float climb,
				 int heading,
				 int throttle);

	// 遥控器通道信息更新
	void channels(short ch1in, short ch2in, short ch3in,
				  short ch4in, short ch5in, short ch6in,
				  short ch7in, short ch8in);

	// 航点数量更新
	void getWpCount(short count);

	// 航点信息更新
	void getWP(short index, Locationwp wp);

	// 返回飞行器的参数值
	void getParamValue(String param_id, float param_value);

	// 配对成功
	void paired();

	// 接收到罗盘校准参数
	void getCompassData(short xacc, short yacc, short zacc,
						short xmag, short ymag, short zmag);

	// 接收到传感器偏移参数
	void getSensorOffsets(float mag_ofs_x, float mag_ofs_y, float mag_ofs_z);

	// 接收到罗盘2校准参数
	void getCompassData2(short xacc, short yacc, short zacc,
						 short xmag, short ymag, short zmag);

	// 飞行模式的超时事件
	void setModeTimeout(FlightMode acmode);

	// 遥感信号的超时事件
	void setChannelTimeout();

	// 接收到状态字串
	void getStatusText(String text);

	/**
	 * Receives a single int sequence number.
	 */
	void GetMissionRequest(int seq);

	/**
	 * There are two onError overloads, one taking an EhError value and one taking a plain message
	 * string, and an implementor must handle both.
	 */
	void onError(EhError error);

	void onError(String errorInfo);

	/**
	 * Receives a single long carrying the bms_info bits.
	 */
	void onReceivedBmsInfo(long bms_info);

	// 指令回复
	void getCommandAck(short comand, int result, int progress);

	/**
	 * Camera acknowledgement: flags for video mode and capture in progress, plus a recording time
	 * in milliseconds.
	 */
	void getCameraAck(boolean isVideo, int recordingTimeMs, boolean isCapturing);
}
