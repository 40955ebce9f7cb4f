package com.app.ehang.copter.thread;

import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.thread.base.BaseThread;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.GhostCmd;
import com.elralio.gcs_amap.comms.GhostFrame;
import com.elralio.gcs_amap.comms.Locationwp;
import com.lidroid.xutils.util.LogUtils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends the queued parameter and take-off-height requests to the drone, one at a time. Answers
 * come back through the drone link's callbacks (GET_PARAMETER events).
 * READ_PARAMETER / WRITE_PARAMETER: read or set the named parameter. GET_WP: ask for mission
 * item wp_index. SET_WAP_POINT_COUNT, SET_FIRST_WP, SET_SECOND_WP: the two-item mission that
 * holds the take-off height: item 0 home (the drone's position), item 1 take-off to value metres.
 */
public class ParameterThread extends BaseThread {

    public static LinkedBlockingQueue<Parameter> Parameter_queue = new LinkedBlockingQueue<>();

    /** pause after each send, so that the link is not flooded by queued repeats */
    private static final long SEND_INTERVAL_MS = 50;

    @Override
    public void run() {
        while (flag) {
            try {
                Parameter p = Parameter_queue.take();
                CopterClient client = BaseActivity.copterClient;
                switch (p.getType()) {
                    case READ_PARAMETER:
                        client.request_read(p.getKey());
                        break;
                    case WRITE_PARAMETER:
                        client.setParamA(p.getKey(), p.getValue());
                        break;
                    case GET_WP:
                        client.GetWP((short) p.getWp_index());
                        break;
                    case SET_WAP_POINT_COUNT:
                        client.setWPCount((short) p.getWay_point_count());
                        break;
                    case SET_FIRST_WP:
                        client.SetWP(location(GhostCmd.WAYPOINT, 0), (short) 0, GhostFrame.GLOBAL);
                        break;
                    case SET_SECOND_WP:
                        client.SetWP(location(GhostCmd.TAKEOFF, p.getValue()), (short) 1, GhostFrame.GLOBAL_RELATIVE_ALT);
                        break;
                    default:
                        break;
                }
                Thread.sleep(SEND_INTERVAL_MS);
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
            }
        }
    }

    private static Locationwp location(GhostCmd cmd, float alt) {
        Locationwp loc = new Locationwp();
        loc.id = cmd;
        loc.lat = CopterClient.CopterLat;
        loc.lng = CopterClient.CopterLng;
        loc.alt = alt;
        return loc;
    }
}
