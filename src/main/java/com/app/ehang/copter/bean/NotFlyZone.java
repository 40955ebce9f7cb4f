/*
 * Holds two lists of area entries, fly and nofly, plus a version number, and stores the whole
 * object with Java serialization in one file in the app's private files directory.
 * cacheNotFlyZoneData writes the current instance over that file, and getCacheNotFlyData reads it
 * back, so a cache round-trip returns the lists and version as last written. Each AirportsBean
 * describes an area either as a centre "lat,lng" string with a radius or as a polygon string. It
 * parses those strings into LatLng values on demand, and both parsers return null when the string
 * has the wrong shape.
 */
package com.app.ehang.copter.bean;

import com.app.ehang.copter.app.App;
import com.app.ehang.copter.utils.StringUtil;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotFlyZone implements Serializable{
    /**
     * File name shared by the writer and the reader; changing it leaves any cache already on the
     * device unread.
     */
    private final static String NOT_FLY_ZONE_NAME = "aaa.data";
    private List<AirportsBean> fly;
    private List<AirportsBean> nofly;
    private int version;

    public List<AirportsBean> getFly() {
        return fly;
    }

    public NotFlyZone setFly(List<AirportsBean> fly) {
        this.fly = fly;
        return this;
    }

    public List<AirportsBean> getNofly() {
        return nofly;
    }

    public NotFlyZone setNofly(List<AirportsBean> nofly) {
        this.nofly = nofly;
        return this;
    }

    public int getVersion() {
        return version;
    }

    public NotFlyZone setVersion(int version) {
        this.version = version;
        return this;
    }

    /**
     * 缓存禁飞区数据
     */
    public void cacheNotFlyZoneData(){
        // Replaces any earlier cache file, writing the lists and every AirportsBean in them, so
        // the element type must stay Serializable. Any exception, including an I/O failure, is
        // only logged, and the caller gets no signal that the write failed.
        try {
            String filePath = App.getInstance().getFilesDir() + File.separator + NOT_FLY_ZONE_NAME;
            LogUtils.d("保存禁飞区数据到包目录下 filePath="+filePath);
            File file = new File(filePath);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            ObjectOutputStream objectOutputStream =  new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(this);
            objectOutputStream.close();
            fileOutputStream.close();
        }catch (Exception e){
            LogUtils.d(e.getMessage());
        }
    }

    /**
     * Returns null when the file does not exist and also when opening, reading or casting fails,
     * so callers cannot tell a missing cache from a damaged one. The finally block closes the file
     * stream on both the return path and the exception path.
     */
    public static NotFlyZone getCacheNotFlyData(){
        try {
            String filePath = App.getInstance().getFilesDir() +File.separator + NOT_FLY_ZONE_NAME;
            LogUtils.d("开始读取数据包的禁飞区数据 filePath="+filePath);
            File file = new File(filePath);
            if (!file.exists()){
                return null;
            }
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                return (NotFlyZone) objectInputStream.readObject();
            } finally {
                fileInputStream.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One area entry: allow is compared with ALLOW_TAKE_OFF or NOT_ALLOW_TAKE_OFF, and the shape
     * comes from latlng plus radius or from polygon.
     */
    public static class AirportsBean implements Serializable{
        /**
         * 经纬度
         */
        private String latlng;
        /**
         * 半径
         */
        private int radius;
        /**
         * 效期
         */
        private String endTime;
        /**
         * 是否允许,1:允许飞行
         */
        private int allow;

        private int category;

        /**
         * Static fields are not written by serialization, so these constants never appear in the
         * cache file.
         */
        public final transient static int ALLOW_TAKE_OFF= 1;
        public final transient static int NOT_ALLOW_TAKE_OFF = 0;

        private String polygon;

        public String getLatlng() {
            return latlng;
        }

        public AirportsBean setLatlng(String latlng) {
            this.latlng = latlng;
            return this;
        }

        public String getEndTime() {
            return endTime;
        }

        public AirportsBean setEndTime(String endTime) {
            this.endTime = endTime;
            return this;
        }

        /**
         * Splits the stored string on commas and builds a LatLng only when exactly two parts
         * result. "22.5,113.9" gives one point, while a blank string, a string with no comma, or
         * "1,2,3" gives null. The parts are passed on as strings.
         */
        public LatLng getLatLng(){
            LatLng latLng = null;
            if (!StringUtil.isBlank(latlng)){
                if (latlng.indexOf(",")!=-1){
                    String[] s = latlng.split(",");
                    if (s.length==2){
                        latLng = new LatLng(s[0],s[1]);
                    }
                }
            }
            return latLng;
        }

        /**
         * 解析以 "|" 分隔、每点为 "lat,lng" 的多边形顶点
         */
        public List<LatLng> getPolygon() {
            // A polygon needs at least one "|": "1,2|3,4" yields two points, while "1,2" alone
            // returns null rather than a one-point list. Pieces without a comma are skipped, so
            // "1,2|x" yields one point, and a blank string returns null.
            if (!StringUtil.isBlank(polygon)){
                if (polygon.contains("|")){
                    List<String> asList = Arrays.asList(polygon.split("\\|"));
                    List<LatLng> newArray = new ArrayList<>();

                    for (String item : asList) {
                        if (item.contains(",")){
                            String[] split = item.split(",");
                            LatLng latLng = new LatLng(split[0],split[1]);
                            newArray.add(latLng);
                        }
                    }
                    return newArray;
                }
            }
            return null;
        }

        public AirportsBean setPolygon(String polygon) {
            this.polygon = polygon;
            return this;
        }

        public int getCategory() {
            return category;
        }

        public AirportsBean setCategory(int category) {
            this.category = category;
            return this;
        }

        public int getRadius() {
            return radius;
        }

        public AirportsBean setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public int getAllow() {
            return allow;
        }

        public AirportsBean setAllow(int allow) {
            this.allow = allow;
            return this;
        }

        @Override
        public String toString() {
            return "AirportsBean{" +
                    "latlng='" + latlng + '\'' +
                    ", radius=" + radius +
                    ", endTime='" + endTime + '\'' +
                    ", allow=" + allow +
                    ", category=" + category +
                    ", polygon=" + polygon +
                    '}';
        }
    }
}
