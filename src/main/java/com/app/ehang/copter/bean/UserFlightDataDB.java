/*
 * Persistent row of the tb_user_flight_data table, mapped through the xUtils @Table annotation,
 * holding one record string, the time it was added and the id of the group row it belongs to. Each
 * setter returns this, so a row can be filled in one chained expression before it is saved.
 */
package com.app.ehang.copter.bean;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.Date;

@Table(name = "tb_user_flight_data")
public class UserFlightDataDB implements Serializable {

    private int id;
    private String record;
    private Date addTime;

    /**
     * 表明该tb_user_flight_data 对应于哪个 tb_user_flight_data_group
     */
    private int groupId;

    public int getId() {
        return id;
    }

    public UserFlightDataDB setId(int id) {
        this.id = id;
        return this;
    }

    public String getRecord() {
        return record;
    }

    public UserFlightDataDB setRecord(String record) {
        this.record = record;
        return this;
    }

    public Date getAddTime() {
        return addTime;
    }

    public UserFlightDataDB setAddTime(Date addTime) {
        this.addTime = addTime;
        return this;
    }

    public int getGroupId() {
        return groupId;
    }

    public UserFlightDataDB setGroupId(int groupId) {
        this.groupId = groupId;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field, including the record string as it is stored.
        return "UserFlightDataDB{" +
                "id=" + id +
                ", record='" + record + '\'' +
                ", addTime=" + addTime +
                ", groupId=" + groupId +
                '}';
    }
}
