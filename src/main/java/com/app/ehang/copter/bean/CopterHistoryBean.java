/*
 * Holds a user's flight totals and records as strings, and caches one instance as Gson JSON in
 * preferences. cacheCopterHistory writes the entry, getCopterHistoryCache reads it back and
 * CleanCopterHistoryBean removes it.
 */
package com.app.ehang.copter.bean;

import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.StringUtil;

import java.util.List;

public class CopterHistoryBean {
    private static final String COPTER_HISTORY_BEAN_KEY = "copter_history_bean_key";

    private String distance;     //总距离
    private String seconds;      //总时间
    private String height;        //总高度
    /**
     * Kept as text; CopterData.isShowGuide parses it with Integer.parseInt, so a non-numeric value
     * throws there.
     */
    private String times;         //飞行总次数

    private List<RecordBean> record;

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getSeconds() {
        return seconds;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public List<RecordBean> getRecord() {
        return record;
    }

    public void setRecord(List<RecordBean> record) {
        this.record = record;
    }

    //缓存到共享参数
    public static void cacheCopterHistory(CopterHistoryBean bean) {
        String json = GsonUtil.getGson().toJson(bean);
        // Blank JSON is not stored, leaving any earlier cache in place.
        if (!StringUtil.isBlank(json)) {
            PreferenceUtil.putString(COPTER_HISTORY_BEAN_KEY, json);
        }

    }

    //获取缓存中的历史记录
    public static CopterHistoryBean getCopterHistoryCache() {
        String json = PreferenceUtil.getString(COPTER_HISTORY_BEAN_KEY);
        // Stays null when nothing is cached or parsing fails; the exception is dropped, so callers
        // only ever see null.
        CopterHistoryBean bean = null;
        if (!StringUtil.isBlank(json)) {
            try {
                bean = GsonUtil.getGson().fromJson(json, CopterHistoryBean.class);
            } catch (Exception e) {

            }
        }

        return bean;
    }

    /**
     * After removal, getCopterHistoryCache returns null until a new bean is cached.
     */
    public static void CleanCopterHistoryBean() {
        PreferenceUtil.removeString(COPTER_HISTORY_BEAN_KEY);
    }

}
