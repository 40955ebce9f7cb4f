package com.elralio.gcs_amap.comms;

import java.io.Serializable;

/**
 * Base of every message: its id (byte 5 of a frame) and its payload length (byte 1). Serializable,
 * because received messages travel to the handler in a Bundle.
 */
public class GhostMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    public int messageType;
    public int messageLength;
}
