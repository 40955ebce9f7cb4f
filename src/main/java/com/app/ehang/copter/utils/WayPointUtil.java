package com.app.ehang.copter.utils;

import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.WayPoint;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.GhostCmd;
import com.elralio.gcs_amap.comms.GhostFrame;
import com.elralio.gcs_amap.comms.Locationwp;
import com.elralio.gcs_amap.comms.WayPointBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the mission items written with SetWP from the points drawn on the map.
 */
public class WayPointUtil {

    /**
     * Item 0 is home (the drone's position), items 1..n fly the points at their heights.
     */
    public static List<WayPointBean> getPoints(List<WayPoint> points) {
        List<WayPointBean> list = new ArrayList<>();
        list.add(home());
        for (WayPoint p : points) {
            LatLng at = MapUtil.getInstance().OrgLatLng(p.latLng); // the map's datum to the drone's
            list.add(item(GhostCmd.WAYPOINT, at.latitude, at.longitude, p.height));
        }
        return list;
    }

    /**
     * A whole flight from the ground, 2 * points.size() + 4 items: 0 home, 1 take-off to
     * takeoffHeight, then for each point its speed (DO_CHANGE_SPEED) and the point, then back
     * over home at takeoffHeight, and land there.
     */
    public static List<WayPointBean> getPoints(List<WayPoint> points, int takeoffHeight) {
        List<WayPointBean> list = new ArrayList<>();
        list.add(home());
        list.add(item(GhostCmd.TAKEOFF, CopterClient.CopterLat, CopterClient.CopterLng, takeoffHeight));
        for (WayPoint p : points) {
            list.add(speed(p.speed));
            LatLng at = MapUtil.getInstance().OrgLatLng(p.latLng); // the map's datum to the drone's
            list.add(item(GhostCmd.WAYPOINT, at.latitude, at.longitude, p.height));
        }
        list.add(item(GhostCmd.WAYPOINT, CopterClient.CopterLat, CopterClient.CopterLng, takeoffHeight));
        list.add(item(GhostCmd.LAND, CopterClient.CopterLat, CopterClient.CopterLng, 0));
        return list;
    }

    private static WayPointBean home() {
        Locationwp loc = new Locationwp();
        loc.id = GhostCmd.WAYPOINT;
        loc.lat = CopterClient.CopterLat;
        loc.lng = CopterClient.CopterLng;
        return new WayPointBean(loc, GhostFrame.GLOBAL);
    }

    /**
     * The speed in m/s of the legs that follow (param1 1: ground speed, param2 the speed).
     */
    private static WayPointBean speed(int speed) {
        Locationwp loc = new Locationwp();
        loc.id = GhostCmd.DO_CHANGE_SPEED;
        loc.p1 = 1;
        loc.p2 = speed;
        return new WayPointBean(loc, GhostFrame.GLOBAL_RELATIVE_ALT);
    }

    private static WayPointBean item(GhostCmd cmd, double lat, double lng, double alt) {
        Locationwp loc = new Locationwp();
        loc.id = cmd;
        loc.lat = lat;
        loc.lng = lng;
        loc.alt = alt;
        return new WayPointBean(loc, GhostFrame.GLOBAL_RELATIVE_ALT);
    }
}
