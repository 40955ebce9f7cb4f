package com.elralio.gcs_amap.comms;

/*
Message define for Ghost SDK
Ghost_MSG_ID_DEVICE_VERSION,208
Fields: version, device, num_instances, instance
 */
public class msg_device_version extends GhostMessage {
	/**
	 * These fields are package-private, so only code in this package can read them.
	 */
	int version;
	int device;
	int num_instances;
	int instance;

	public static final int MessageLength = 7;
	public static final int Ghost_MSG_ID_DEVICE_VERSION = 208;
	/**
	 * Reuses message id 208 as the serialization version.
	 */
	private static final long serialVersionUID = Ghost_MSG_ID_DEVICE_VERSION;

	public msg_device_version() {
		this.messageType = Ghost_MSG_ID_DEVICE_VERSION;
		this.messageLength = MessageLength;
	}
}
