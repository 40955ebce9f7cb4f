/*
 * Keeps flight totals (distance, time, height) in a lazily created shared instance, fetches a
 * user's totals and flight counts from the server, and reports results through EventBus
 * MessageEvents. Replies are parsed with Gson; on success the raw JSON is kept in preferences by
 * setCopterData, while failures fall back to the cached CopterHistoryBean. Totals that could not
 * be uploaded are kept as a JSON list in preferences, where equals and hashCode let write and
 * remove match entries by value. The flight-count request also fills the shared guide cache on
 * GhostBaseActivity and marks the user as logged in.
 */
package com.app.ehang.copter.bean;

import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterDataUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Description:    成就
 */
public class CopterData implements Serializable {
    /**
     * Preference key for the raw totals JSON written by setCopterData.
     */
    private static final String COPTER_DATA_KEY = "copter_data_key";
    /**
     * Preference key holding the JSON array of totals read by getUpdateFailedData.
     */
    private static final String UPDATE_COPTER_DATA_FAILED_KEY = "update_copter_data_failed_key";
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static CopterData data = null;

    private double fly_distance;   //总距离
    private int fly_time;          //总时间
    private int fly_height;        //总高度

    private CopterData() {
    }

    public double getFly_distance() {
        return fly_distance;
    }

    public CopterData setFly_distance(double fly_distance) {
        this.fly_distance = fly_distance;
        return this;
    }

    public int getFly_time() {
        return fly_time;
    }

    public void setFly_time(int fly_time) {
        this.fly_time = fly_time;
    }

    public int getFly_height() {
        return fly_height;
    }

    public void setFly_height(int fly_height) {
        this.fly_height = fly_height;
    }

    /**
     * Zeroes the three totals in place; getInstance still returns this same instance afterwards.
     */
    public void cleanData() {
        this.fly_distance = 0d;
        this.fly_time = 0;
        this.fly_height = 0;
    }

    /**
     * On the first call only, seeds distance and height from the record returned by
     * getUserFlightDataDBGroupWithinAnHour(0) when that record has a positive id; fly_time is not
     * seeded. A DbException is printed and the instance is kept with zero totals, and later calls
     * never reload from the database.
     */
    public static CopterData getInstance() {
        if (data == null) {
            data = new CopterData();
            try {
                UserFlightDataDBGroup group = UserFlightDataUtil.getInstance().getUserFlightDataDBGroupWithinAnHour(0);
                if (group != null && group.getId() > 0) {
                    data.setFly_distance(group.getDistance());
                    data.setFly_height(group.getHeight());
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Returns null when nothing is cached or the cached text cannot be parsed.
     */
    public static CopterHistoryBean getLocalCopterData() {
        return CopterHistoryBean.getCopterHistoryCache();
    }

    /**
     * 获取成就信息
     */
    public void getCopterDataByNet() {
        // A stored user with a blank simple id sends no request and posts no event; only a missing
        // user gets the local fallback event.
        final UserBean user = UserBean.getUser();
        //判断是否登录过
        if (user != null) {
            //是否登录成功
            if (!StringUtil.isBlank(user.getSimpleId())) {
                post(user.getSimpleId());
            }

        } else {
            //没有登录过的用户，获取本地数据
            EventBus.getDefault().post(new MessageEvent(EventType.GET_COPTER_DATA, getLocalCopterData()));
        }
    }

    /**
     * 获取System 登录信息
     */
    public void getCopterFlyTimesByNet(final boolean isLogin) {

        // Nothing happens unless a stored user with a non-blank simple id exists.
        final UserBean user = UserBean.getUser();
        //判断是否登录过
        if (user != null) {
            if (!StringUtil.isBlank(user.getSimpleId())) {
                EhHttpUtils.post(PropertiesUtils.GET_FLIGHT_TIMES_URL.value(), new HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        if (!StringUtil.isBlank(result)) {
                            // Parse errors are swallowed, leaving times null, so the guide cache
                            // is still created but not updated.
                            FlyTimesBean times = null;
                            try {
                                times = GsonUtil.getGson().fromJson(result, FlyTimesBean.class);
                            } catch (Exception e) {
                            }
                            // Loads the guide cache once, from CopterDataUtil if possible and
                            // otherwise as a fresh GuideCacheBean, so the updates below never hit
                            // null.
                            if (GhostBaseActivity.guideCacheBean == null) {
                                try {
                                    GhostBaseActivity.guideCacheBean = CopterDataUtil.getInstance().getGuideCache();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (GhostBaseActivity.guideCacheBean == null) {
                                    GhostBaseActivity.guideCacheBean = new GuideCacheBean();
                                }
                            }
                            if (times != null) {
                                GhostBaseActivity.guideCacheBean.setUserId(user.getSimpleId());
                                GhostBaseActivity.guideCacheBean.setStandardTime(times.getWaypoint());
                                // The standard guide counts as done when any waypoint flight was
                                // recorded, e.g. waypoint 0 gives false and 2 gives true.
                                if (times.getWaypoint() == 0) {
                                    GhostBaseActivity.guideCacheBean.setStandardDone(false);
                                } else {
                                    GhostBaseActivity.guideCacheBean.setStandardDone(true);
                                }
                                GhostBaseActivity.guideCacheBean.setAvatarTime(times.getAvatar());
                                try {
                                    CopterDataUtil.getInstance().putGuideCache(GhostBaseActivity.guideCacheBean);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                        //保存用户信息
                        UserBean.save(user);
                        // Runs on every successful reply, even a blank or unparsable body, so the
                        // login success event is posted whenever the server answers.
                        PreferenceUtil.putBoolean("AUTO_LOGIN_KEY", true);
                        EventBus.getDefault().post(new MessageEvent(EventType.USER_LOGIN_SUCCESS));
                    }

                    @Override
                    public void onFailure(HttpException e, String msg) {
                        // A failed request only logs; no login event is posted and the user is not
                        // saved.
                        LogUtils.d("var2=" + msg);
                    }
                }, user.getSimpleId());
            }
        }
    }

    /**
     * Parses the count with Integer.parseInt, so a null or non-numeric times throws to the caller.
     * At three or more flights, e.g. "5", the cache is replaced with a default bean marked done
     * with standard time 5 and saved; below three nothing changes.
     */
    private void isShowGuide(CopterHistoryBean bean, String userId) throws Exception {
        if (bean != null) {
            int times = Integer.parseInt(bean.getTimes());
            if (times >= 3) {
                GhostBaseActivity.guideCacheBean = new GuideCacheBean().getDefault(userId);
                GhostBaseActivity.guideCacheBean.setStandardDone(true);
                GhostBaseActivity.guideCacheBean.setStandardTime(times);
                CopterDataUtil.getInstance().putGuideCache(GhostBaseActivity.guideCacheBean);
            }
        }
    }

    private void post(String id) {
        // Raw offset in seconds, without daylight saving, e.g. UTC+8 gives 28800000 ms / 1000 =
        // 28800; it is sent as text along with the id and language code.
        int time = TimeZone.getDefault().getRawOffset() / 1000;
        EhHttpUtils.post(PropertiesUtils.GET_FLIGHT_TOTAL_URL.value(), new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                LogUtils.d(s);
                try {
                    // If parsing throws, the exception is logged and no event is posted, nor is
                    // the JSON cached.
                    CopterHistoryBean bean = GsonUtil.getGson().fromJson(s, CopterHistoryBean.class);
                    EventBus.getDefault().post(new MessageEvent(EventType.GET_COPTER_DATA, bean));
                    setCopterData(s);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.d(e.getMessage());
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                LogUtils.d(s);
                // On failure the listener receives the cached bean, which may be null.
                EventBus.getDefault().post(new MessageEvent(EventType.GET_COPTER_DATA, getLocalCopterData()));
            }
        }, id, VoiceUtil.getInstance().getChineseCode(), time + "");
    }

    /**
     * Sends the same request as post(id) but posts GET_USER_DATA with the reply decoded as a
     * generic Map instead of a CopterHistoryBean.
     */
    public void post(final String id, final boolean decide) {
        int time = TimeZone.getDefault().getRawOffset() / 1000;
        EhHttpUtils.post(PropertiesUtils.GET_FLIGHT_TOTAL_URL.value(), new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                LogUtils.d(s);
                // An unparsable body falls back to the local data, as a failure does. The event
                // then carries a CopterHistoryBean rather than a Map, so GET_USER_DATA listeners
                // must handle both payload types.
                Map<String, Object> dataRefreshUiMap;
                try {
                    dataRefreshUiMap = GsonUtil.getGson().fromJson(s,
                            new TypeToken<Map<String, Object>>() {
                            }.getType());
                } catch (JsonSyntaxException e) {
                    LogUtils.d(e.getMessage());
                    EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_DATA, getLocalCopterData()));
                    return;
                }
                EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_DATA, dataRefreshUiMap));
                // The raw JSON is cached only after the body parsed as a map.
                setCopterData(s);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                LogUtils.d(s);
                EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_DATA, getLocalCopterData()));
            }
        }, id, VoiceUtil.getInstance().getChineseCode(), time + "");

    }

    /**
     * Blank input is ignored, so a previously stored value survives an empty reply.
     */
    public static void setCopterData(String decode) {
        LogUtils.d("copterData Json=" + decode);
        if (!StringUtil.isBlank(decode)) {
            PreferenceUtil.putString(COPTER_DATA_KEY, decode);
        }
    }

    /**
     * Returns a new empty list when nothing is stored or the stored text is not valid JSON for the
     * list.
     */
    public static List<CopterData> getUpdateFailedData() {
        String data = PreferenceUtil.getString(UPDATE_COPTER_DATA_FAILED_KEY);
        List<CopterData> list;
        if (StringUtil.isBlank(data)) {
            list = new ArrayList<>();
        } else {
            try {
                list = GsonUtil.getGson().fromJson(data, new TypeToken<List<CopterData>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                list = new ArrayList<>();
            }
        }
        return list;
    }

    /**
     * Builds a probe with the given values and removes the first stored entry equal to it, e.g.
     * distance 150 becomes 150.0 and matches an entry stored as 150.0; preferences are rewritten
     * only when a match was found.
     */
    public static void removeUpdateFailedData(int distance, int time, int height) {
        List<CopterData> copterDatas = getUpdateFailedData();
        CopterData d = new CopterData();
        d.setFly_height(height);
        d.setFly_distance(distance);
        d.setFly_time(time);
        if (copterDatas.contains(d)) {
            copterDatas.remove(d);
            PreferenceUtil.putString(UPDATE_COPTER_DATA_FAILED_KEY, GsonUtil.getGson().toJson(copterDatas));
        }
    }

    /**
     * Appends the values only when no equal entry is stored, so writing the same totals twice
     * keeps one entry.
     */
    public static void writeUpdateFailedData(int distance, int time, int height) {
        List<CopterData> list = getUpdateFailedData();
        CopterData d = new CopterData();
        d.setFly_height(height);
        d.setFly_distance(distance);
        d.setFly_time(time);
        if (!list.contains(d)) {
            list.add(d);
            PreferenceUtil.putString(UPDATE_COPTER_DATA_FAILED_KEY, GsonUtil.getGson().toJson(list));
        }
    }

    @Override
    public String toString() {
        return "CopterData{" +
                "fly_distance=" + fly_distance +
                ", fly_time=" + fly_time +
                ", fly_height=" + fly_height +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CopterData that = (CopterData) o;

        // Double.compare treats NaN as equal to itself and 0.0 and -0.0 as different, matching the
        // bit-based hash below.
        if (Double.compare(that.fly_distance, fly_distance) != 0) return false;
        if (fly_time != that.fly_time) return false;
        return fly_height == that.fly_height;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds the 64 bits of the distance into 32 by xoring the halves, then mixes in time and
        // height with factor 31, so equal objects hash alike.
        temp = Double.doubleToLongBits(fly_distance);
        result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + fly_time;
        result = 31 * result + fly_height;
        return result;
    }
}
