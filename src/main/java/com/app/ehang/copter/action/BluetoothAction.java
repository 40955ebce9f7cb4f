package com.app.ehang.copter.action;

import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.event.Command;

import java.util.List;

/**
 * What a flight screen can ask of the copter over the Bluetooth link. GhostBaseActivity answers
 * each one; the screens override the ones they handle their own way.
 */
public interface BluetoothAction {
	void connect(String mac);

	void Reconnect(String mac);

	void Disconnect();

	void lock();

	void unLock();

	void takeOff();

	void RTL();

	void Loiter();

	void setLoiter();

	void Land();

	void setAltHold();

	void follow();

	void flyTo(LatLng latLng);

	void setChannel(Command.Channel channel);

	void setChannel(List<Command.Channel> channels);

	void writePoints();

	void writeTakeOffHeight();

	void getPoints();

	void setTheHeight();

	void setTheYaw();

	void microControl();

	void cameraX();

	void cameraY();
}
