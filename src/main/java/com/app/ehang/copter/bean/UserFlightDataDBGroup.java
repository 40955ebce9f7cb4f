/*
 * Persistent row of tb_user_flight_data_group, mapped with the xUtils @Table annotation, that
 * describes one flight: when it happened, whose it is, where it happened as longitude and latitude
 * strings, category, time zone, three integer totals and an upload state. Rows of
 * tb_user_flight_data point back to a group through their groupId. Setters return this for
 * chaining, and identity rests on id alone, so copies loaded at different times count as the same
 * group.
 */
package com.app.ehang.copter.bean;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.Date;

@Table(name = "tb_user_flight_data_group")
public class UserFlightDataDBGroup implements Serializable {

    private int id;

    private Date flightTime;

    /**
     * The setter does not check the value, so any int can be stored here; the constants below name
     * the known states.
     */
    private int isUpload;//2表示待上传，0表示没上传过，1表示已经上传

    private String userId;

    private String lng;

    private String lat;

    private String category;

    private String timeZone;

    private int distance;
    private int time;
    private int height;

    public final static int ALREADY_UPLOAD = 1;
    public final static int NO_UPLOAD = 0;
    public final static int WAITING_UPLOAD = 2;
    /**
     * A fourth state, 3, besides the three listed in the comment on isUpload.
     */
    public final static int NONE_UPLOAD = 3;

    public int getId() {
        return id;
    }

    public UserFlightDataDBGroup setId(int id) {
        this.id = id;
        return this;
    }

    public Date getFlightTime() {
        return flightTime;
    }

    public UserFlightDataDBGroup setFlightTime(Date flightTime) {
        this.flightTime = flightTime;
        return this;
    }

    public int getIsUpload() {
        return isUpload;
    }

    public UserFlightDataDBGroup setIsUpload(int isUpload) {
        this.isUpload = isUpload;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public UserFlightDataDBGroup setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getLng() {
        return lng;
    }

    public UserFlightDataDBGroup setLng(String lng) {
        this.lng = lng;
        return this;
    }

    public String getLat() {
        return lat;
    }

    public UserFlightDataDBGroup setLat(String lat) {
        this.lat = lat;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public UserFlightDataDBGroup setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public UserFlightDataDBGroup setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public int getDistance() {
        return distance;
    }

    public UserFlightDataDBGroup setDistance(int distance) {
        this.distance = distance;
        return this;
    }

    public int getTime() {
        return time;
    }

    public UserFlightDataDBGroup setTime(int time) {
        this.time = time;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public UserFlightDataDBGroup setHeight(int height) {
        this.height = height;
        return this;
    }

    /**
     * Only id is compared, so two objects with the same id but different flight data are equal.
     * Groups that have not been given an id yet all keep 0 and so all equal one another.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserFlightDataDBGroup group = (UserFlightDataDBGroup) o;

        // Every other field is ignored on purpose of this rule, which keeps equals in step with
        // hashCode.
        if (id != group.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which matches equals: equal ids give equal hashes, for example id
        // 7 always hashes to 7.
        return id;
    }

    @Override
    public String toString() {
        return "UserFlightDataDBGroup{" +
                "id=" + id +
                ", flightTime=" + flightTime +
                ", isUpload=" + isUpload +
                ", userId='" + userId + '\'' +
                ", lng='" + lng + '\'' +
                ", lat='" + lat + '\'' +
                ", category='" + category + '\'' +
                ", timeZone='" + timeZone + '\'' +
                ", distance=" + distance +
                ", time=" + time +
                ", height=" + height +
                '}';
    }
}
