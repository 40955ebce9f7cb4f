/*
 * Gives every DataReceiveEvent callback an empty body, so a bare instance ignores all events. A
 * subclass overrides only the callbacks it needs.
 */
package com.elralio.gcs_amap.comms;

public class SimpleDataReceiveEventImpl implements DataReceiveEvent {


	/**
	 * The class is concrete, so it must keep a body for each interface method. A method added to
	 * DataReceiveEvent needs a matching stub here.
	 */
	@Override
	public void heartbeat(FlightMode acmode, boolean armstatus) {

	}

	@Override
	public void sysStatus(float voltage_battery, int battery_remaining, long sensors_health) {

	}

	@Override
	public void gpsStatus(double CopterLat, double CopterLng, int GPS_Fix_Status, int satellites) {

	}

	@Override
	public void attitude(float CopterRoll, float CopterPitch, float CopterYaw) {

	}

	@Override
	public void hudInfo(float airspeed, float groundspeed, float alt, float climb, int heading, int throttle) {

	}

	@Override
	public void channels(short ch1in, short ch2in, short ch3in, short ch4in, short ch5in, short ch6in, short ch7in, short ch8in) {

	}

	@Override
	public void getWpCount(short count) {

	}

	@Override
	public void getWP(short index, Locationwp wp) {

	}

	@Override
	public void getParamValue(String param_id, float param_value) {

	}

	@Override
	public void paired() {

	}

	@Override
	public void getCompassData(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag) {

	}

	@Override
	public void getSensorOffsets(float mag_ofs_x, float mag_ofs_y, float mag_ofs_z) {

	}

	@Override
	public void getCompassData2(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag) {

	}

	@Override
	public void setModeTimeout(FlightMode acmode) {

	}

	@Override
	public void setChannelTimeout() {

	}

	@Override
	public void getStatusText(String text) {

	}

	@Override
	public void GetMissionRequest(int seq) {

	}

	/**
	 * Both error overloads are empty, so errors reported to a bare instance are dropped without
	 * any trace.
	 */
	@Override
	public void onError(EhError error) {

	}

	@Override
	public void onError(String errorInfo) {

	}

	/**
	 * Command and camera acknowledgements reach no handler unless a subclass overrides these.
	 */
	@Override
	public void getCommandAck(short comand, int result, int progress) {

	}

	@Override
	public void getCameraAck(boolean isVideo, int recordingTimeMs, boolean isCapturing) {

	}

	/**
	 * Declared last but still required by the interface; removing it would stop the class from
	 * compiling.
	 */
	@Override
	public void onReceivedBmsInfo(long bms_info) {

	}
}
