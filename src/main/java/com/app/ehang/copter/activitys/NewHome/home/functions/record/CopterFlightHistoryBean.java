/*
 * Holds one flight-history entry as display strings plus a Type tag, and compares entries by their
 * field values.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.record;

public class CopterFlightHistoryBean {
    /**
     * Defaults to reserve until a caller sets the kind of entry.
     */
    public Type type = Type.reserve;

    public String timeStamp = "";
    public String date = "";
    public String distance = "";
    public String height = "";
    public String seconds = "";
    public String details = "";
    public String city = "";

    public boolean isNoUploadRecord=false;

    public CopterFlightHistoryBean() {
    }

    public enum Type {
        reserve,
        record,
        timestamp,
        empty
    }

    /**
     * Compares timeStamp, date, distance, height, seconds and city only, so entries that differ
     * just in details, type or isNoUploadRecord count as equal; a null field on this object throws
     * NullPointerException.
     */
    public boolean equals(Object object) {
        if (!(object instanceof CopterFlightHistoryBean)) {
            return false;
        }
        CopterFlightHistoryBean bean = (CopterFlightHistoryBean) object;
        return timeStamp.equals(bean.timeStamp) && date.equals(bean.date) && distance.equals(bean.distance) && height.equals(bean.height) && seconds.equals(bean.seconds) && city.equals(bean.city);
    }

}
